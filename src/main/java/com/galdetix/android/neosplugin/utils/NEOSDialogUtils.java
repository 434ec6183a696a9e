package com.galdetix.android.neosplugin.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.neosplugin.adapters.ISelectedReticleFile;
import com.galdetix.android.neosplugin.adapters.ReticleFilesAdapter;
import com.galdetix.android.neosplugin.objects.ConfigurationAlertDialogBuilder;
import com.galdetix.android.neosplugin.objects.IOnPreferenceChangedCallback;
import com.galdetix.android.neosplugin.objects.SensorMetaData;
import com.galdetix.android.neosplugin.plugin.BuildConfig;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.android.neosplugin.ui.IChangeStreamCallback;
import com.galdetix.android.neosplugin.ui.IOnReleaseButton;

import java.io.File;

/**
 * The plugin's own dialogs, opened from the plugin screens rather than from the board settings
 * (those are in SetupDialogUtil). Dialogs are built on the map view's context, or on the activity
 * where one is given, and must be opened on the UI thread.
 */
public class NEOSDialogUtils {

    private static final DialogInterface.OnClickListener DISMISS =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            };

    /**
     * Gives the value to store, or null (or throws NumberFormatException) to refuse it.
     */
    private interface ValueRule {
        String toStored(String text);
    }

    /**
     * The feed list of the main screen: SetupDialogUtil's list whose delete goes through
     * showNEOSFeedsDeleteDialog. A picked row stores its address and closes the list.
     *
     * @param context  The plugin's context
     * @param mapView  The map view
     * @param res      The plugin's resources
     * @param prefs    Shared preferences
     * @param callback Opens the stream of the picked feed
     */
    public static void showNEOSFeeds(Context context, MapView mapView, Resources res,
                                     SharedPreferences prefs, IChangeStreamCallback callback) {
        SetupDialogUtil.showNEOSFeedsConfig(context, mapView.getContext(), mapView, res, prefs,
                callback, false);
    }

    /**
     * Confirms, then deletes the feed (the main screen's twin of the settings delete dialog).
     *
     * @param mapView        The map view
     * @param res            The plugin's resources
     * @param sensorToDelete The feed to delete
     */
    public static void showNEOSFeedsDeleteDialog(MapView mapView, Resources res,
                                                 SensorMetaData sensorToDelete) {
        SetupDialogUtil.showNEOSFeedsDeleteDialogConfig(mapView.getContext(), mapView, res,
                sensorToDelete);
    }

    /**
     * Lists the reticle files. A pick stores its name and calls callback; any close calls
     * releaseButton.
     *
     * @param context       The plugin's context
     * @param mapView       The map view
     * @param res           The plugin's resources
     * @param prefs         Shared preferences
     * @param callback      Told once a reticle is stored
     * @param releaseButton Told when the list closes
     */
    public static void showSelectReticleFileView(Context context, MapView mapView, Resources res,
                                                 SharedPreferences prefs,
                                                 IOnPreferenceChangedCallback callback,
                                                 IOnReleaseButton releaseButton) {
        final AlertDialog ad = new AlertDialog.Builder(mapView.getContext()).create();
        ListView listView = new ListView(mapView.getContext());
        listView.setAdapter(new ReticleFilesAdapter(LayoutInflater.from(context), prefs, res, context,
                new ISelectedReticleFile() {
                    @Override
                    public void onReticleFileSelected(File file) {
                        prefs.edit().putString("neos_reticle_file", file.getName()).commit();
                        ad.dismiss();
                        callback.onPreferenceChanged();
                    }
                }));

        ad.setTitle("Select Reticle");
        ad.setView(listView);
        ad.setIcon(icon(res));
        ad.setCancelable(false);
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", DISMISS);
        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                releaseButton.releaseButton();
            }
        });
        ad.show();
    }

    /**
     * Asks for the playback speed, a number above 0 (MediaPlayer refuses a negative speed and
     * 0 pauses), stores it as a float string and calls callback.
     *
     * @param context  The plugin's context
     * @param mapView  The map view
     * @param res      The plugin's resources
     * @param prefs    Shared preferences
     * @param callback Told once the speed is stored
     */
    public static void showPlayBackSpeedDialog(Context context, MapView mapView, Resources res,
                                               SharedPreferences prefs,
                                               IOnPreferenceChangedCallback callback) {
        showValueDialog(new AlertDialog.Builder(mapView.getContext()), mapView, res, prefs,
                "Playback Speed", "playback_speed",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                new ValueRule() {
                    @Override
                    public String toStored(String text) {
                        float speed = Float.parseFloat(text);
                        return speed > 0 && !Float.isInfinite(speed) ? String.valueOf(speed) : null;
                    }
                },
                "Enter a playback speed greater than 0", callback);
    }

    /**
     * Asks for the snapshot JPG compression amount, a whole number from 0 to 100, and calls
     * callback once it is stored.
     *
     * @param context  The plugin's context
     * @param activity Dialog activity
     * @param mapView  The map view
     * @param res      The plugin's resources
     * @param prefs    Shared preferences
     * @param callback Told once the amount is stored
     */
    public static void showCompressionAmountDialog(Context context, Activity activity,
                                                   MapView mapView, Resources res,
                                                   SharedPreferences prefs,
                                                   IOnPreferenceChangedCallback callback) {
        showValueDialog(new AlertDialog.Builder(activity), mapView, res, prefs,
                "Snap Shot JPG Compression Amount", "snap_shot_compression_amount",
                InputType.TYPE_CLASS_NUMBER,
                new ValueRule() {
                    @Override
                    public String toStored(String text) {
                        int amount = Integer.parseInt(text);
                        return amount >= 0 && amount <= 100 ? String.valueOf(amount) : null;
                    }
                },
                "Enter a whole number from 0 to 100", callback);
    }

    /**
     * One EditText for one stored value. A value that rule refuses gets a Toast asking again,
     * and the dialog stays open.
     */
    private static void showValueDialog(AlertDialog.Builder builder, MapView mapView,
                                        Resources res, SharedPreferences prefs, String title,
                                        String key, int inputType, ValueRule rule,
                                        String refusal, IOnPreferenceChangedCallback callback) {
        final AlertDialog ad = builder.create();
        final EditText valueET = new EditText(builder.getContext());
        valueET.setInputType(inputType);
        valueET.setText(prefs.getString(key, ""));

        ad.setTitle(title);
        ad.setView(valueET);
        ad.setIcon(icon(res));
        ad.setCancelable(false);
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", DISMISS);
        // Replaced in onShow, so that a refused value leaves the dialog open.
        ad.setButton(AlertDialog.BUTTON_POSITIVE, "Confirm",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String stored;
                        try {
                            stored = rule.toStored(valueET.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            stored = null;
                        }
                        if (stored == null) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mapView.getContext(), refusal,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            prefs.edit().putString(key, stored).commit();
                            ad.dismiss();
                            callback.onPreferenceChanged();
                        }
                    }
                });
            }
        });
        ad.show();
    }

    /**
     * Opens the user guide in the device's PDF viewer.
     *
     * @param context  The plugin's context
     * @param activity The activity that starts the viewer
     */
    public static void showPDF(Context context, Activity activity) {
        openPdf(activity, "NEOS-ATAK_Plugin_User_Guide.pdf");
    }

    /**
     * Opens the setup guide in the device's PDF viewer.
     *
     * @param context  The plugin's context
     * @param activity The activity that starts the viewer
     */
    public static void showSetupPDF(Context context, Activity activity) {
        openPdf(activity, "neos_setup_mil.pdf");
    }

    /**
     * Starts a viewer on a PDF copied into the PdfFiles folder at start-up. No FileProvider is
     * declared, so the Uri is a file:// one; Android 7 and later want a content Uri instead.
     */
    private static void openPdf(Activity activity, String name) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(NeosUtils.getPdfFilesDir(), name)),
                "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No PDF viewer found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the plugin's version and build.
     *
     * @param activity Dialog activity
     * @param res      The plugin's resources
     */
    public static void showAboutDialog(Activity activity, Resources res) {
        AlertDialog ad = new AlertDialog.Builder(activity).create();
        ad.setTitle("About NEOS");
        ad.setMessage("Version: " + BuildConfig.VERSION_NAME
                + "\nVersion code: " + BuildConfig.VERSION_CODE
                + "\nApplication id: " + BuildConfig.APPLICATION_ID
                + "\nBuild: " + BuildConfig.BUILD_TYPE + " (" + BuildConfig.FLAVOR + ")");
        ad.setIcon(icon(res));
        ad.setButton(AlertDialog.BUTTON_POSITIVE, "OK", DISMISS);
        ad.show();
    }

    /**
     * Confirms, then opens the board configuration dialog.
     *
     * @param context  The plugin's context
     * @param activity Dialog activity
     * @param mapView  The map view
     * @param res      The plugin's resources
     * @param prefs    Shared preferences
     */
    public static void showConfirmBoardConfigurationDialog(Context context, Activity activity,
                                                           MapView mapView, Resources res,
                                                           SharedPreferences prefs) {
        AlertDialog ad = new AlertDialog.Builder(activity).create();
        ad.setTitle("Configure NEOS Board");
        ad.setMessage("Connect to a NEOS board to read and change its settings?");
        ad.setIcon(icon(res));
        ad.setCancelable(false);
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", DISMISS);
        ad.setButton(AlertDialog.BUTTON_POSITIVE, "Confirm",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // initialize puts its view on the dialog it is given, which is then the
                        // one shown.
                        ConfigurationAlertDialogBuilder builder =
                                new ConfigurationAlertDialogBuilder(activity);
                        AlertDialog configDialog = builder.create();
                        builder.initialize(context, activity, mapView, res, prefs, configDialog);
                        configDialog.show();
                    }
                });
        ad.show();
    }

    private static BitmapDrawable icon(Resources res) {
        return new BitmapDrawable(BitmapFactory.decodeResource(res,
                R.drawable.neos_official_logo_80_80_white));
    }
}
