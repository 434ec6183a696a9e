/*
 * Builds the plugin's configuration dialogs as static AlertDialog factories: camera, general,
 * network and SA network settings, factory reset, reboot confirmation, the TCP alert address list,
 * and the video feed list with its hand-entry and delete dialogs. Each settings dialog fills its
 * views from SharedPreferences, checks the input when its positive button is pressed, sends the
 * values to the board through SSHUtils.commitValues, and then opens showRebootConfirmDialog, whose
 * callbacks close the calling dialog. Radio group listeners write choices into the shared static
 * currentNEOSPrefs, and the commit handlers read them back, so each listener must be attached
 * before the saved state is restored by checking buttons. The feed dialogs work through the
 * SensorMetaDataManager singleton and build themselves inside mapView.post.
 */
package com.galdetix.android.neosplugin.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.neosplugin.adapters.FeedAdapter;
import com.galdetix.android.neosplugin.adapters.TCPAddressAdapter;
import com.galdetix.android.neosplugin.objects.IOnFeedDataSetChanged;
import com.galdetix.android.neosplugin.objects.IOnPreferenceChangedCallback;
import com.galdetix.android.neosplugin.objects.IRebootCallback;
import com.galdetix.android.neosplugin.objects.ITCPCallback;
import com.galdetix.android.neosplugin.objects.ITCPListCallback;
import com.galdetix.android.neosplugin.objects.NEOSConfs;
import com.galdetix.android.neosplugin.objects.SensorMetaData;
import com.galdetix.android.neosplugin.objects.SensorMetaDataManager;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.android.neosplugin.ui.IChangeStreamCallback;
import com.galdetix.android.neosplugin.utils.ssh.SSHUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Every member is static and each show method builds a fresh dialog on every call. Apart from
 * SharedPreferences, the only state carried from one opening to the next is the currentNEOSPrefs
 * object below.
 */
public class SetupDialogUtil {

    /**
     * Log tag for the factory-reset error message and the network dialog's diagnostic lines.
     */
    private static final String TAG = "SetupDialogUtil";
    /**
     * One instance shared by every dialog in this class for the life of the process. Radio group
     * listeners write the resolution, publish state, gateway flag, DHCP flag and network type into
     * it, and the Commit handlers read them back instead of querying the radio buttons. A value
     * set in one dialog therefore stays visible to later dialogs until a listener overwrites it.
     */
    final static NEOSConfs currentNEOSPrefs = new NEOSConfs();

    /**
     * Dialog to Add an TCP IP address
     *
     * @param pluginContext The plugin's context
     * @param prefContext   Dialog Context
     * @param res           The plugin's res
     * @param mapView       The map view
     * @param callback      Callback for adding the address
     */
    public static void showAddTCPIpAddressDialog(
            Context pluginContext,
            Context prefContext,
            Resources res,
            MapView mapView,
            ITCPCallback callback) {
        // The builder uses the dialog context, which owns the window, while the layout is inflated
        // through the plugin context so that the plugin's R.layout and R.id values resolve against
        // the plugin's resources. Every dialog in this class uses the same split.
        AlertDialog.Builder builder = new AlertDialog.Builder(prefContext);
        final AlertDialog ad = builder.create();
        LayoutInflater inflater = LayoutInflater.from(pluginContext);
        View view = inflater.inflate(R.layout.add_tcp_ip_address_dialog, null);

        final EditText addIPAddressET = view.findViewById(R.id.tcpIpAddressET);

        // The header icon is decoded from the plugin's own Resources object, so the drawable id
        // must exist in the plugin package and not in the host.
        final BitmapDrawable drawable = new BitmapDrawable(
                BitmapFactory.decodeResource(
                        res,
                        R.drawable.neos_official_logo_80_80_white));

        ad.setTitle("TCP Alert IP Address");
        ad.setView(view);
        ad.setIcon(drawable);
        // Non-cancelable means the back key and outside taps do nothing, so the only ways out are
        // the two buttons.
        ad.setCancelable(false);
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // The empty listener is still needed because it is what makes the dialog create a positive
        // button at all. The real handler is attached in onShow, because getButton returns the
        // button only after show(). A View.OnClickListener set directly on the button also skips
        // the automatic dismiss, so the dialog stays open when validation fails.
        ad.setButton(AlertDialog.BUTTON_POSITIVE, "Confirm",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        ad.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                Button button = ((AlertDialog) dialog)
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                // The button's label is set again here because the Button object is only reachable
                // after the dialog has been shown.
                button.setText("Confirm");
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String ipAddress = addIPAddressET.getText().toString();
                        // Two separate messages: empty text asks for an address, and non-empty
                        // text that fails isValidIpAddress asks for a valid one. In both cases the
                        // dialog stays open. Only a valid address closes it and reaches the
                        // callback.
                        if (ipAddress != null && !(ipAddress.equals(""))) {
                            if (NeosUtils.isValidIpAddress(ipAddress)) {
                                // The dialog is dismissed before the callback runs, so the
                                // receiving dialog (for example the address list in
                                // showTCPAddresses) is what remains on screen when the callback
                                // updates it.
                                dialog.dismiss();
                                callback.onAddAddress(ipAddress);
                            } else {
                                // Toasts are queued through mapView.post, so they run on the map
                                // view's thread and use its context instead of the plugin context.
                                mapView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mapView.getContext(), "Enter a valid TCP IP Address",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                        } else {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mapView.getContext(), "Enter a TCP IP address to receive alerts.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        });

        ad.show();
    }

    /**
     * Dialog for Camera configurations
     *
     * @param context  The plugin's context
     * @param cxt      Dialog Context
     * @param res      The plugin's res
     * @param mapView  The map view
     * @param prefs    The shared preferences
     * @param sshUtil  The ssh utils
     * @param callback Callback for rebooting
     */
    public static void showCameraConfigsDialog(Context context,
                                               Context cxt,
                                               Resources res,
                                               MapView mapView,
                                               SharedPreferences prefs,
                                               SSHUtils sshUtil,
                                               IRebootCallback callback) {

        // Same builder pattern as the other settings dialogs. The window exists right after
        // create(), so requireNonNull is expected to pass here; it would throw only if create()
        // produced no window.
        AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
        final AlertDialog ad = builder.create();
        // ADJUST_RESIZE makes the dialog shrink when the keyboard opens, so the lower text fields
        // stay reachable instead of being covered.
        Objects.requireNonNull(ad.getWindow()).setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.camera_configuration, null);

        // Passed to showRebootConfirmDialog as its defaultsCallback. Both buttons of that dialog
        // call it, so this settings dialog stays open behind the reboot question and closes only
        // once the user answers it.
        IRebootCallback localCallback = new IRebootCallback() {

            @Override
            public void onRebooting() {
                ad.dismiss();
            }
        };

        final EditText framerateET = view.findViewById(R.id.framerateValue);
        final EditText qualityET = view.findViewById(R.id.qualityValue);

        // Null means the key was never saved; the matching field is then left with whatever its
        // layout provides.
        String framerate = prefs.getString("stream_framerate", null);
        String quality = prefs.getString("stream_quality", null);

        RadioGroup resRG = view.findViewById(R.id.resolution_options);
        final RadioButton lowRes = view.findViewById(R.id.low_resolution);
        final RadioButton medRes = view.findViewById(R.id.medium_resolution);
        final RadioButton highRes = view.findViewById(R.id.high_resolution);

        // The listener is attached before the saved width is restored below. This order matters
        // because setChecked on a button inside a RadioGroup fires this listener, which seeds
        // currentNEOSPrefs with the saved resolution even if the user never touches the group.
        resRG.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.high_resolution:
                                // Each choice stores a fixed pair of strings. The Commit handler
                                // later reads them through getResolutionWidth and
                                // getResolutionHeight.
                                currentNEOSPrefs.setResolution("360", "480");
                                break;
                            case R.id.medium_resolution:
                                currentNEOSPrefs.setResolution("240", "360");
                                break;
                            case R.id.low_resolution:
                                currentNEOSPrefs.setResolution("120", "240");
                                break;
                        }
                    }
                });

        // The literal default acts as a "never saved" marker. The saved width is matched against
        // 240, 360 and 480, which are the second arguments of the low, medium and high
        // setResolution calls above. For example, a saved 360 checks medium, and the listener then
        // stores ("240", "360"). Any other saved value checks nothing, and currentNEOSPrefs keeps
        // whatever resolution it already held.
        String savedResWidth = prefs.getString("res_width", "res_width_value");
        if (!savedResWidth.equals("res_width_value")) {
            if (savedResWidth.equals("240")) {
                lowRes.setChecked(true);
            } else if (savedResWidth.equals("360")) {
                medRes.setChecked(true);
            } else if (savedResWidth.equals("480")) {
                highRes.setChecked(true);
            }
        }

        // Saved framerate and quality strings are shown as they are. Nothing here parses or
        // range-checks them.
        if (framerate != null) {
            framerateET.setText(framerate);
        }
        if (quality != null) {
            qualityET.setText(quality);
        }

        final BitmapDrawable drawable = new BitmapDrawable(
                BitmapFactory.decodeResource(
                        res,
                        R.drawable.neos_official_logo_80_80_white));
        // A TextView is used as a custom title to get centered, bold, colored text, which setTitle
        // cannot give. setPadding takes raw pixels, so the 5-pixel spacing does not scale with
        // screen density.
        TextView title = new TextView(cxt);
        title.setText("Enter Camera Configurations");
        title.setGravity(Gravity.CENTER);
        title.setTextSize(16);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, 5, 0, 5);
        title.setTextColor(Color.parseColor("#39B4E0"));

        ad.setCustomTitle(title);
        ad.setView(view);
        ad.setIcon(drawable);
        ad.setCancelable(false);
        // The keyboard is hidden through the inflated view's window token before dismissing.
        // Otherwise the soft keyboard opened for these fields could stay on screen after the
        // dialog closes.
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        InputMethodManager imm = (InputMethodManager) mapView.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }

                        dialog.dismiss();
                    }
                });

        ad.setButton(AlertDialog.BUTTON_POSITIVE, "Commit",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        ad.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                Button button = ((AlertDialog) dialog)
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                button.setText("Commit");
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // These locals shadow the preference values read earlier, so the text
                        // fields' current contents are what gets committed. Width and height come
                        // from the shared currentNEOSPrefs and not from the radio buttons. If no
                        // resolution button was checked in this process, they hold whatever
                        // NEOSConfs had before.
                        String framerate = framerateET.getText().toString();
                        String quality = qualityET.getText().toString();
                        String resolutionWidth = currentNEOSPrefs.getResolutionWidth();
                        String resolutionHeight = currentNEOSPrefs.getResolutionHeight();

                        // Only emptiness is checked. A non-numeric framerate or quality passes and
                        // is sent to the board as typed.
                        if (framerate.equals("") || quality.equals("")) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mapView.getContext(), "Enter values for all fields",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // commit new configs and ask for a reboot
                            String[] cameraConfigs = {framerate, quality, "off", "50", "32", "redbox", resolutionWidth,
                                    resolutionHeight };
                            // An eight-entry array: the typed framerate and quality, four fixed
                            // values, then the width and height from currentNEOSPrefs. The
                            // positions are what commitValues receives under the "camConfigs" key,
                            // so reordering them changes what the board gets. The commit happens
                            // before the reboot question, so declining the reboot does not undo
                            // it.
                            sshUtil.commitValues("camConfigs", cameraConfigs, null);

                            InputMethodManager imm = (InputMethodManager) mapView.getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }

                            // The caller's callback and this dialog's localCallback are handed on
                            // together. The reboot dialog decides when this one closes.
                            showRebootConfirmDialog(cxt, res, sshUtil, callback, localCallback,
                                    "Reboot Required",
                                    "These changes require a board reboot to take affect.\nYou will lose " +
                                            "connection for a minute while it reboots\nWould you like to " +
                                            "reboot now?");
                        }
                    }
                });
            }
        });

        ad.show();
    }

    /**
     * Dialog for overall NEOS Configs
     *
     * @param context  The plugin's context
     * @param cxt      Dialog Context
     * @param res      The plugin's res
     * @param mapView  The map view
     * @param prefs    The shared preferences
     * @param sshUtil  The ssh utils
     * @param callback Callback for rebooting
     */
    public static void showConfigsDialog(Context context,
                                         Context cxt,
                                         Resources res,
                                         MapView mapView,
                                         SharedPreferences prefs,
                                         SSHUtils sshUtil,
                                         IRebootCallback callback) {

        // Built the same way as the camera dialog: keyboard-resize window mode, plugin-inflated
        // layout, and a localCallback that closes this dialog once the reboot dialog is answered.
        AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
        final AlertDialog ad = builder.create();
        Objects.requireNonNull(ad.getWindow()).setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.configuration_dialog, null);

        IRebootCallback localCallback = new IRebootCallback() {

            @Override
            public void onRebooting() {
                ad.dismiss();
            }
        };

        final EditText callsignET = view.findViewById(R.id.callsignValue);
        final EditText cam1NameET = view.findViewById(R.id.camValue1);
        final EditText port1ET = view.findViewById(R.id.portValue1);

        RadioGroup saRG = view.findViewById(R.id.sa_publish_options);
        final RadioButton turnOffSA = view.findViewById(R.id.off_sa);
        final RadioButton publishAtak = view.findViewById(R.id.atak_sa);
        final RadioButton publishMch = view.findViewById(R.id.mch_sa);
        final RadioButton publishBoth = view.findViewById(R.id.both_sa);

        // Each choice stores a two-element array. Index 0 is the MCH flag and index 1 is the ATAK
        // flag, which is the order the Commit handler reads as publishMch and publishATAK. For
        // example, choosing the ATAK-only button stores {"false", "true"}.
        saRG.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.off_sa:
                                currentNEOSPrefs.setPublishState(new String[]{"false", "false"});
                                break;
                            case R.id.atak_sa:
                                currentNEOSPrefs.setPublishState(new String[]{"false", "true"});
                                break;
                            case R.id.mch_sa:
                                currentNEOSPrefs.setPublishState(new String[]{"true", "false"});
                                break;
                            case R.id.both_sa:
                                currentNEOSPrefs.setPublishState(new String[]{"true", "true"});
                                break;
                        }
                    }
                });

        // get the SA
        String savedPublishMch = prefs.getString("publish_mch", null);
        // Restoration happens only when both keys are saved; if either is missing, no button is
        // checked and currentNEOSPrefs keeps its previous publish state. Each of the four
        // combinations checks exactly one button. For example, publish_mch "true" with
        // publish_atak "false" checks the MCH button, and the listener then stores {"true",
        // "false"}.
        String savedPublishAtak = prefs.getString("publish_atak", null);
        if (savedPublishMch != null && savedPublishAtak != null) {
            if (savedPublishMch.equals("false") && savedPublishAtak.equals("false")) {
                turnOffSA.setChecked(true);
            } else if (savedPublishMch.equals("true") && savedPublishAtak.equals("false")) {
                publishMch.setChecked(true);
            } else if (savedPublishMch.equals("false") && savedPublishAtak.equals("true")) {
                publishAtak.setChecked(true);
            } else if (savedPublishMch.equals("true") && savedPublishAtak.equals("true")) {
                publishBoth.setChecked(true);
            }
        }

        // camName1 and camPort1 are captured here and compared against the typed values at commit
        // time to decide whether a reboot is needed.
        String callsign = prefs.getString("callsign", null);
        String camName1 = prefs.getString("camera_label", null);
        String camPort1 = prefs.getString("video_port", null);

        if (callsign != null) {
            callsignET.setText(callsign);
        }
        if (camName1 != null) {
            cam1NameET.setText(camName1);
        }
        if (camPort1 != null) {
            port1ET.setText(camPort1);
        }

        final BitmapDrawable drawable = new BitmapDrawable(
                BitmapFactory.decodeResource(
                        res,
                        R.drawable.neos_official_logo_80_80_white));

        TextView title = new TextView(cxt);
        title.setText("Enter NEOS Configurations");
        title.setGravity(Gravity.CENTER);
        title.setTextSize(16);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, 5, 0, 5);
        title.setTextColor(Color.parseColor("#39B4E0"));

        ad.setCustomTitle(title);
        ad.setView(view);
        ad.setIcon(drawable);
        ad.setCancelable(false);
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        InputMethodManager imm = (InputMethodManager) mapView.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }

                        dialog.dismiss();
                    }
                });

        ad.setButton(AlertDialog.BUTTON_POSITIVE, "Commit",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        ad.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                Button button = ((AlertDialog) dialog)
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                button.setText("Commit");
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Determine if we are publishing MCH location or ATAK
                        String publishMch = currentNEOSPrefs.getPublishState()[0];
                        // getPublishState is called twice and indexed separately. Both calls read
                        // the array most recently stored by the SA listener.
                        String publishATAK = currentNEOSPrefs.getPublishState()[1];

                        String callsign = callsignET.getText().toString();
                        final String cameraName1 = cam1NameET.getText().toString();
                        String port1 = port1ET.getText().toString();

                        // Checks run in order (callsign, camera name, port), and only the first
                        // failure is reported. The port must be non-empty and pass
                        // NeosUtils.isValidPort. The callsign and camera name are only checked for
                        // emptiness.
                        if (callsign.equals("")) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mapView.getContext(), "Enter a Callsign",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (cameraName1.equals("")) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mapView.getContext(), "Enter Camera Name",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (port1.equals("") || !NeosUtils.isValidPort(port1)) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mapView.getContext(), "Enter Valid Port",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });

                        } else {
                            // determine if we need to reboot or not
                            boolean rebootRequired = false;
                            // Only the camera name and port trigger a reboot. Callsign and SA
                            // publish changes are committed without one. For example, if the saved
                            // name is "cam1" and port "5000" and the user changes just the
                            // callsign, rebootRequired stays false. If a key was never saved, the
                            // captured value is null, equals returns false, and a reboot is asked
                            // for.
                            if (!cameraName1.equals(camName1) || !port1.equals(camPort1)) {
                                rebootRequired = true;
                            }

                            // With no reboot, the dialog closes right away, before the commit.
                            // With a reboot, it stays open until the reboot dialog's localCallback
                            // closes it.
                            if (!rebootRequired) {
                                ad.dismiss();
                            }

                            // A five-entry array in the order callsign, camera name, MCH flag,
                            // ATAK flag, port, sent under the "overwatchConfigs" key.
                            String[] neosConfigs = {callsign, cameraName1, publishMch, publishATAK, port1};
                            sshUtil.commitValues("overwatchConfigs", neosConfigs, null);

                            InputMethodManager imm = (InputMethodManager) mapView.getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }

                            if (rebootRequired) {
                                showRebootConfirmDialog(cxt, res, sshUtil, callback, localCallback, "Reboot Required",
                                        "These changes require a board reboot to take affect.\nYou will lose " +
                                                "connection for a minute while it reboots\nWould you like to " +
                                                "reboot now?");
                            }
                        }
                    }
                });
            }
        });

        ad.show();
    }

    /**
     * Confirmation Dialog for rebooting
     *
     * @param cxt               Dialog context
     * @param res               Plugin's res
     * @param sshUtil           ssh utils
     * @param callback          Callback object for rebooting
     * @param defaultsCallback  Callback that closes the calling dialog
     * @param title             Title of reboot dialog
     * @param message           Message of reboot dialog
     */
    public static void showRebootConfirmDialog(Context cxt,
                                               Resources res,
                                               SSHUtils sshUtil,
                                               IRebootCallback callback,
                                               IRebootCallback defaultsCallback,
                                               String title,
                                               String message) {
        // Shows a yes/no reboot prompt for the settings dialogs. callback tells the caller a
        // reboot was sent, while defaultsCallback closes the settings dialog that opened this
        // prompt. The values have already been committed when this shows, so the answer only
        // decides whether the reboot command follows.
        AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
        final AlertDialog ad = builder.create();

        BitmapDrawable drawable = new BitmapDrawable(
                BitmapFactory.decodeResource(
                        res,
                        R.drawable.neos_official_logo_80_80_white));

        ad.setTitle(title);
        ad.setMessage(message);
        ad.setIcon(drawable);
        ad.setCancelable(false);
        // Cancel closes this prompt and then calls defaultsCallback, so the settings dialog behind
        // it closes too even though no reboot is sent.
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        defaultsCallback.onRebooting();
                    }
                });

        // Confirm uses a DialogInterface listener, so this prompt dismisses itself automatically.
        // The reboot command is sent first, then the caller's callback runs, then defaultsCallback
        // closes the settings dialog.
        ad.setButton(AlertDialog.BUTTON_POSITIVE, "Confirm",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        sshUtil.sendRebootCommand();
                        callback.onRebooting();
                        defaultsCallback.onRebooting();
                    }
                });

        ad.show();
    }

    /**
     * Dialog for factory defaults
     *
     * @param context The plugin's context
     * @param cxt     Dialog conntext
     * @param res     Plugin's resources
     * @param sshUtil SSH Utils
     */
    public static void showFactoryDefaultDialog(Context context,
                                                Context cxt,
                                                Resources res,
                                                SSHUtils sshUtil) {
        // A confirm-only dialog. Its layout from the plugin context carries the explanatory
        // content, and nothing is read from preferences.
        AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
        final AlertDialog ad = builder.create();

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.factory_defaults_dialog, null);

        BitmapDrawable drawable = new BitmapDrawable(
                BitmapFactory.decodeResource(
                        res,
                        R.drawable.neos_official_logo_80_80_white));

        ad.setTitle("Reset Board to Factory Defaults");
        ad.setView(view);
        ad.setIcon(drawable);
        ad.setCancelable(false);
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        ad.setButton(AlertDialog.BUTTON_POSITIVE, "Confirm",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        ad.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                Button button = ((AlertDialog) dialog)
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                button.setText("Confirm");
                // The Confirm handler is installed in onShow like the others, but here the dialog
                // is closed in every case, including after a failed send.
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // An IOException from sendFactoryDefaults is only logged at debug
                            // level. The user sees no message and the dialog still closes.
                            sshUtil.sendFactoryDefaults();
                        } catch (IOException e) {
                            Log.d(TAG, "Issue sendFactoryDefaults(): " + e);
                        }

                        ad.dismiss();
                    }
                });
            }
        });

        ad.show();
    }

    /**
     * Dialog for network settings
     *
     * @param context The plugin's context
     * @param cxt     Dialog conntext
     * @param res     Plugin's resources
     * @param mapView MapView
     * @param prefs   Shared Preferences
     * @param sshUtil SSH Utils
     * @param callback Reboot callback object
     */
    public static void showNetworkDialog(Context context,
                                         Context cxt,
                                         Resources res,
                                         MapView mapView,
                                         SharedPreferences prefs,
                                         SSHUtils sshUtil,
                                         IRebootCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
        final AlertDialog ad = builder.create();
        Objects.requireNonNull(ad.getWindow()).setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.network_settings, null);

        // The same role as in the other settings dialogs: the reboot prompt calls it from either
        // button to close this network dialog.
        IRebootCallback localCallback = new IRebootCallback() {

            @Override
            public void onRebooting() {
                ad.dismiss();
            }
        };

        final EditText ipAddressET = view.findViewById(R.id.ipAddressValue);
        // Two inputs hold the same mask in different forms: cidrET takes a prefix length and
        // subnetMaskET takes a dotted mask. Only the one matching the selected mode is visible at
        // a time.
        final EditText cidrET = view.findViewById(R.id.cidrET);
        final EditText subnetMaskET = view.findViewById(R.id.manualNetmaskET);
        final EditText gatewayET = view.findViewById(R.id.gatewayValue);

        // The helper text for the prefix field is hidden and shown together with cidrET.
        final TextView cidrTextDescription = view.findViewById(R.id.netmaskInfoText);

        final RadioGroup networkMaskRG = view.findViewById(R.id.netmask_options);
        final RadioButton networkMaskMANUAL = view.findViewById(R.id.netmaskManual);
        final RadioButton networkMaskSLASH = view.findViewById(R.id.netmaskSlash);

        RadioGroup gatewayRG = view.findViewById(R.id.gateway_options);
        final RadioButton enableGateway = view.findViewById(R.id.gateway_on);
        final RadioButton disableGateway = view.findViewById(R.id.gateway_off);

        RadioGroup authRG = view.findViewById(R.id.dhcp_options);
        final RadioButton authOn = view.findViewById(R.id.dhcpOn);
        final RadioButton authOff = view.findViewById(R.id.dhcpOff);

        RadioGroup protocolRG = view.findViewById(R.id.protocol_options);
        final RadioButton protocolOff = view.findViewById(R.id.offProtocols);
        final RadioButton multicastRB = view.findViewById(R.id.udp);
        final RadioButton unicastRB = view.findViewById(R.id.tcp);
        final RadioButton bothMulticastUnicastRB = view.findViewById(R.id.bothProtocols);

        // Behavior for if statement tied to radio buttons on subnet input mode
        networkMaskRG.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Switching mode swaps which mask field is visible and converts the
                        // current value into the field being shown, so the user keeps what they
                        // typed. The chosen mode is written to preferences on every change.
                        switch (checkedId) {
                            case R.id.netmaskManual: {
                                cidrTextDescription.setVisibility(View.GONE);
                                cidrET.setVisibility(View.GONE);
                                subnetMaskET.setVisibility(View.VISIBLE);
                                // The prefix is converted into the dotted field only when cidrET
                                // has text. An empty prefix leaves whatever the dotted field
                                // already held.
                                if (cidrET.getText().toString().length() > 0) {
                                    subnetMaskET.setText(NeosUtils.cidr2netmask(cidrET.getText().toString()));
                                }
                                // commit() writes synchronously, so the mode is saved before the
                                // listener returns. The programmatic restore below also fires this
                                // listener, which rewrites the value that was just read.
                                prefs.edit().putBoolean("netmask_input_manual", true).commit();
                                break;
                            }
                            case R.id.netmaskSlash: {
                                subnetMaskET.setVisibility(View.GONE);
                                cidrET.setVisibility(View.VISIBLE);
                                cidrTextDescription.setVisibility(View.VISIBLE);
                                // The dotted mask is converted only when its text is longer than
                                // two characters. Shorter text leaves the prefix field unchanged.
                                if (subnetMaskET.getText().toString().length() > 2) {
                                    cidrET.setText(NeosUtils.netmaskToCIDR(subnetMaskET.getText().toString()));
                                }
                                prefs.edit().putBoolean("netmask_input_manual", false).commit();
                                break;
                            }
                        }
                    }
                });

        // Behavior for if statement tied to radio buttons on gateway server
        gatewayRG.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            // Disabling the gateway field blocks editing, and the flag stored in
                            // currentNEOSPrefs decides whether Commit validates the gateway at
                            // all.
                            case R.id.gateway_on: {
                                gatewayET.setClickable(true);
                                gatewayET.setEnabled(true);
                                currentNEOSPrefs.setGatewayEnabled(true);
                                break;
                            }
                            case R.id.gateway_off: {
                                gatewayET.setClickable(false);
                                gatewayET.setEnabled(false);
                                currentNEOSPrefs.setGatewayEnabled(false);
                                break;
                            }
                        }
                    }
                });

        // Behavior for if statement tied to radio buttons on authoritative DHCP
        authRG.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.dhcpOn: {
                                // The DHCP choice is kept as the strings "true" and "false", which
                                // are committed unchanged unless TCP overrides them at commit
                                // time.
                                currentNEOSPrefs.setAuthoritativeDHCP("true");
                                break;
                            }
                            case R.id.dhcpOff: {
                                currentNEOSPrefs.setAuthoritativeDHCP("false");
                                break;
                            }
                        }
                    }
                });

        // Behavior for if statement tied to radio buttons on network protocols
        protocolRG.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The network type is a two-element array: index 0 is UDP (multicast) and
                        // index 1 is TCP (unicast). Commit reads them in that order as udp and
                        // tcp.
                        switch (checkedId) {
                            case R.id.offProtocols: {
                                currentNEOSPrefs.setNetworkType(new String[]{"false", "false"});
                                break;
                            }
                            case R.id.udp: {
                                currentNEOSPrefs.setNetworkType(new String[]{"true", "false"});
                                break;
                            }
                            case R.id.tcp: {
                                currentNEOSPrefs.setNetworkType(new String[]{"false", "true"});
                                break;
                            }
                            case R.id.bothProtocols: {
                                currentNEOSPrefs.setNetworkType(new String[]{"true", "true"});
                                break;
                            }
                        }
                    }
                });

        // Both booleans default to true when never saved, so a first opening shows manual mask
        // entry with the gateway enabled.
        boolean gatewayEnabled = prefs.getBoolean("gateway_input_toggled", true);
        boolean netmaskTypeManual = prefs.getBoolean("netmask_input_manual", true);
        String authDHCP = prefs.getString("authoritative_dhcp", null);
        String multicast = prefs.getString("multicast", null);
        String unicast = prefs.getString("unicast", null);

        Log.d(TAG, "PREFERENCES Gateway Toggle: " + gatewayEnabled +
                " Netmask Manual: " + netmaskTypeManual + " AuthDHCP: " + authDHCP);

        // Radio buttons are restored before the text fields are filled. When the netmask listener
        // fires here, both mask fields are still empty, so its conversion is skipped and the
        // fields are filled directly from the saved netmask further down.
        if (netmaskTypeManual) {
            networkMaskMANUAL.setChecked(true);
        } else {
            networkMaskSLASH.setChecked(true);
        }

        // Checking a gateway button fires its listener, which both enables or disables the field
        // and sets the gateway flag in currentNEOSPrefs.
        if (gatewayEnabled) {
            enableGateway.setChecked(true);
        } else {
            disableGateway.setChecked(true);
        }

        // Four separate checks, of which at most one can match because each pair of values is
        // distinct. If either key is missing or holds another string, no protocol button is
        // checked and the shared network type keeps its previous value.
        if (multicast != null && unicast != null) {
            if (multicast.equals("false") && unicast.equals("false")) {
                protocolOff.setChecked(true);
            }
            if (multicast.equals("true") && unicast.equals("false")) {
                multicastRB.setChecked(true);
            }
            if (multicast.equals("false") && unicast.equals("true")) {
                unicastRB.setChecked(true);
            }
            if (multicast.equals("true") && unicast.equals("true")) {
                bothMulticastUnicastRB.setChecked(true);
            }
        }

        // Only the exact strings "true" and "false" select a button. Any other saved text leaves
        // both unchecked.
        if (authDHCP != null) {
            if (authDHCP.equals("true")) {
                authOn.setChecked(true);
            } else if (authDHCP.equals("false")) {
                authOff.setChecked(true);
            }
        }

        String ip = prefs.getString("board_ip", null);
        String netmask = prefs.getString("netmask", null);
        String gateway = prefs.getString("gateway", null);

        if (ip != null) {
            ipAddressET.setText(ip);
        }
        // The saved netmask fills both fields at once, the prefix through netmaskToCIDR, so
        // switching mode later starts from matching values.
        if (netmask != null) {
            cidrET.setText(NeosUtils.netmaskToCIDR(netmask));
            subnetMaskET.setText(netmask);
        }
        if (gateway != null) {
            gatewayET.setText(gateway);
        }

        final BitmapDrawable drawable = new BitmapDrawable(
                BitmapFactory.decodeResource(
                        res,
                        R.drawable.neos_official_logo_80_80_white));

        TextView title = new TextView(cxt);
        title.setText("Enter Network Settings");
        title.setGravity(Gravity.CENTER);
        title.setTextSize(16);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, 5, 0, 5);
        title.setTextColor(Color.parseColor("#39B4E0"));

        ad.setCustomTitle(title);
        ad.setView(view);
        ad.setIcon(drawable);
        ad.setCancelable(false);
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        InputMethodManager imm = (InputMethodManager) mapView.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }

                        dialog.dismiss();
                    }
                });

        ad.setButton(AlertDialog.BUTTON_POSITIVE, "Commit",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        ad.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                Button button = ((AlertDialog) dialog)
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                button.setText("Commit");
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Protocol flags come from currentNEOSPrefs, so they reflect the last
                        // protocol radio event in this process, whether from a click or from the
                        // restore above.
                        String udp = currentNEOSPrefs.getNetworkType()[0];
                        String tcp = currentNEOSPrefs.getNetworkType()[1];

                        String authDHCP = currentNEOSPrefs.getAuthoritativeDHCP();
                        boolean gatewayStatus = currentNEOSPrefs.isGatewayEnabled();
                        // Enabling TCP forces the committed DHCP flag to "false" whatever the
                        // radio shows. For example, DHCP on with TCP only commits "false", while
                        // DHCP on with UDP only commits "true".
                        authDHCP = tcp.equals("true") ? "false" : authDHCP;
                        String gatewayStatusString = gatewayStatus ? "true" : "false";
                        String subnetIP = ipAddressET.getText().toString();
                        String subnetCIDR = cidrET.getText().toString();
                        String subnetGateway = gatewayET.getText().toString();
                        String subnetNetmask;

                        // In slash mode the committed mask is converted from the prefix field; in
                        // manual mode it is the dotted text as typed. With neither mode checked it
                        // is empty and fails the check below, which checks the mask of either mode.
                        if (networkMaskSLASH.isChecked()) {
                            Log.d(TAG, "netMask using slash netmask method");
                            subnetNetmask = NeosUtils.cidr2netmask(subnetCIDR);
                        } else if (networkMaskMANUAL.isChecked()) {
                            Log.d(TAG, "netMask using manual method");
                            subnetNetmask = subnetMaskET.getText().toString();
                        } else {
                            Log.w(TAG, "No method selected");
                            subnetNetmask = "";
                        }

                        // Checked in order: the board IP, then the mask, then the gateway; only
                        // the first failure is reported. The mask counts as valid only when it is
                        // non-empty and netmaskToCIDR returns a non-empty prefix for it.
                        if (subnetIP.equals("")
                                || !NeosUtils.isValidIpAddress(subnetIP)) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mapView.getContext(), "Enter Valid IP Address",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (subnetNetmask.equals("") || NeosUtils.netmaskToCIDR(subnetNetmask).equals("")) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mapView.getContext(), "Enter Valid CIDR",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (gatewayStatus && (subnetGateway.equals("") || !NeosUtils.isValidIpAddress(subnetGateway))) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mapView.getContext(), "Enter Valid Gateway IP",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // split takes a regex, so the dot is escaped to split on literal dots.
                            // The octet arrays of IP and mask feed the network and broadcast
                            // calculations, while the DHCP range is derived from the IP alone.
                            String[] subnetIPSplit = subnetIP.split("\\.");
                            String[] subnetMaskSplit = subnetNetmask.split("\\.");
                            String[] dhcpRange = NeosUtils.getDHCPRange(subnetIP);
                            String dhcpStart = dhcpRange[0];
                            String dhcpEnd = dhcpRange[1];
                            String networkAddress = NeosUtils.getNetworkAddress(subnetIPSplit, subnetMaskSplit);
                            String broadcast = NeosUtils.getBroadcastAddress(subnetIPSplit, subnetMaskSplit);

                            // An eleven-entry array: IP, mask, DHCP flag, UDP flag, TCP flag,
                            // gateway, network address, broadcast, DHCP start, DHCP end, gateway
                            // status. It is sent under the "network" key, so the order must match
                            // what commitValues expects for that key.
                            String[] networkConfigs = {subnetIP, subnetNetmask, authDHCP, udp, tcp, subnetGateway,
                                    networkAddress, broadcast, dhcpStart, dhcpEnd, gatewayStatusString};
                            sshUtil.commitValues("network", networkConfigs, null);

                            // The default reboot message; it is replaced below when TCP is on, to
                            // mention the forced camera values.
                            String rebootMessage = "These Network changes require a board reboot to take affect.\n" +
                                    "You will lose connection for a minute while it reboots\n" +
                                    "Would you like to reboot now?";

                            if (tcp.equals("true")) {
                                // TCP mode forces framerate and quality to fixed values
                                String height = prefs.getString("res_height",
                                        "res_height_value");
                                String width = prefs.getString("res_width",
                                        "res_width_value");

                                // commit new configs
                                String[] cameraConfigs = {"5", "70", "off", "50", "32", "redbox",
                                        width, height};
                                // A second commit after the network one. It uses the same
                                // eight-entry camera layout as the camera dialog, with fixed
                                // framerate and quality in the first two positions.
                                sshUtil.commitValues("camConfigs", cameraConfigs, null);
                                rebootMessage = "These Network changes require a board reboot to take affect.\n" +
                                        "Framerate will automatically be set to 5 fps and Quality will be set " +
                                        "to 70.\nYou will lose connection for a minute while it reboots\n" +
                                        "Would you like to reboot now?";
                            }

                            InputMethodManager imm = (InputMethodManager) mapView.getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }

                            // Both commits are already sent when the prompt appears. Its answer
                            // only decides whether the board is rebooted now.
                            showRebootConfirmDialog(cxt, res, sshUtil, callback, localCallback, "Reboot Required",
                                    rebootMessage);
                        }
                    }
                });
            }
        });

        ad.show();
    }

    /**
     * Dialog for all SA Network Settings (UDP/TCP Ports protocols)
     *
     * @param context The plugin's context
     * @param cxt     Dialog conntext
     * @param res     Plugin's resources
     * @param mapView Map view
     * @param prefs   Shared Preferences
     * @param sshUtil SSH Utils
     * @param callback Reboot callback object
     */
    public static void showSANetworkDialog(Context context,
                                           Context cxt,
                                           Resources res,
                                           MapView mapView,
                                           SharedPreferences prefs,
                                           SSHUtils sshUtil,
                                           IRebootCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
        final AlertDialog ad = builder.create();
        Objects.requireNonNull(ad.getWindow()).setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.sa_network_settings, null);

        IRebootCallback localCallback = new IRebootCallback() {

            @Override
            public void onRebooting() {
                ad.dismiss();
            }
        };

        // Nine fields grouped as three timing values, then MCH group and ports, then ATAK group
        // and ports. Each is filled from its own preference key below when that key is saved.
        final EditText udpSleepET = view.findViewById(R.id.udpSleepValue);
        final EditText tcpSleepET = view.findViewById(R.id.tcpSleepValue);
        final EditText timeoutET = view.findViewById(R.id.timeoutValue);

        final EditText mchGroupET = view.findViewById(R.id.mchGroupValue);
        final EditText mchUdpPortET = view.findViewById(R.id.mchUdpPortValue);
        final EditText mchTcpPortET = view.findViewById(R.id.mchTcpPortValue);

        final EditText atakGroupET = view.findViewById(R.id.atakGroupValue);
        final EditText atakUdpPortET = view.findViewById(R.id.atakUdpPortValue);
        final EditText atakTcpPortET = view.findViewById(R.id.atakTcpPortValue);

        String udpSeconds = prefs.getString("udp_interval", null);
        String tcpSeconds = prefs.getString("tcp_interval", null);
        String timeoutSec = prefs.getString("timeout", null);

        String mchMulticastAddress = prefs.getString("mch_udp_group", null);
        String mchMulticastPort = prefs.getString("mch_udp_port", null);
        String mchUnicastPort = prefs.getString("mch_tcp_port", null);

        String atakMulticastAddress = prefs.getString("atak_udp_group", null);
        String atakMulticastPort = prefs.getString("atak_udp_port", null);
        String atakUnicastPort = prefs.getString("atak_tcp_port", null);

        if (udpSeconds != null) {
            udpSleepET.setText(udpSeconds);
        }
        if (tcpSeconds != null) {
            tcpSleepET.setText(tcpSeconds);
        }
        if (timeoutSec != null) {
            timeoutET.setText(timeoutSec);
        }
        if (mchMulticastAddress != null) {
            mchGroupET.setText(mchMulticastAddress);
        }
        if (mchMulticastPort != null) {
            mchUdpPortET.setText(mchMulticastPort);
        }
        if (mchUnicastPort != null) {
            mchTcpPortET.setText(mchUnicastPort);
        }
        if (atakMulticastAddress != null) {
            atakGroupET.setText(atakMulticastAddress);
        }
        if (atakMulticastPort != null) {
            atakUdpPortET.setText(atakMulticastPort);
        }
        if (atakUnicastPort != null) {
            atakTcpPortET.setText(atakUnicastPort);
        }

        final BitmapDrawable drawable = new BitmapDrawable(
                BitmapFactory.decodeResource(
                        res,
                        R.drawable.neos_official_logo_80_80_white));

        TextView title = new TextView(cxt);
        title.setText("Enter SA Network Settings");
        title.setGravity(Gravity.CENTER);
        title.setTextSize(16);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, 5, 0, 5);
        title.setTextColor(Color.parseColor("#39B4E0"));

        ad.setCustomTitle(title);
        ad.setView(view);
        ad.setIcon(drawable);
        ad.setCancelable(false);
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        InputMethodManager imm = (InputMethodManager) mapView.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }

                        dialog.dismiss();
                    }
                });

        ad.setButton(AlertDialog.BUTTON_POSITIVE, "Commit",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        ad.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                Button button = ((AlertDialog) dialog)
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                button.setText("Commit");
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String udpSeconds = udpSleepET.getText().toString();
                        String tcpSeconds = tcpSleepET.getText().toString();
                        String timeout = timeoutET.getText().toString();

                        String mchMulticastAddress = mchGroupET.getText().toString();
                        String mchMulticastPort = mchUdpPortET.getText().toString();
                        String mchUnicastPort = mchTcpPortET.getText().toString();

                        String atakMulticastAddress = atakGroupET.getText().toString();
                        String atakMulticastPort = atakUdpPortET.getText().toString();
                        String atakUnicastPort = atakTcpPortET.getText().toString();

                        // Checked in field order, and only the first failure is reported. The
                        // three timing fields only need to be non-empty. The two groups must pass
                        // isValidMulticastIpAddress, and the four ports must pass isValidPort.
                        if (udpSeconds.equals("")) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mapView.getContext(), "Enter UDP Interval",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (tcpSeconds.equals("")) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mapView.getContext(), "Enter TCP Interval",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (timeout.equals("")) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mapView.getContext(), "Enter TCP Network Timeout",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (mchMulticastAddress.equals("")
                                || !NeosUtils.isValidMulticastIpAddress(mchMulticastAddress)) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mapView.getContext(), "Enter Valid MCH UDP Group",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (mchMulticastPort.equals("") || !NeosUtils.isValidPort(mchMulticastPort)) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mapView.getContext(), "Enter Valid MCH UDP Port",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (mchUnicastPort.equals("") || !NeosUtils.isValidPort(mchUnicastPort)) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mapView.getContext(), "Enter Valid MCH TCP Alert Port",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (atakMulticastAddress.equals("")
                                || !NeosUtils.isValidMulticastIpAddress(atakMulticastAddress)) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mapView.getContext(), "Enter Valid ATAK UDP Group",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (atakMulticastPort.equals("") || !NeosUtils.isValidPort(atakMulticastPort)) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mapView.getContext(), "Enter Valid ATAK UDP Port",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (atakUnicastPort.equals("") || !NeosUtils.isValidPort(atakUnicastPort)) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mapView.getContext(), "Enter Valid ATAK TCP Alert Port",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // Assemble the SA network settings and commit them
                            String[] networkVals = {udpSeconds, tcpSeconds, timeout, mchMulticastAddress,
                                    mchMulticastPort, mchUnicastPort,
                                    atakMulticastAddress, atakMulticastPort, atakUnicastPort};
                            // Nine values in field order under the "saNetwork" key. This is the
                            // only commit in this class that passes a non-null third argument,
                            // "both".
                            sshUtil.commitValues("saNetwork", networkVals, "both");

                            InputMethodManager imm = (InputMethodManager) mapView.getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }

                            // As with the other settings dialogs, values are committed before the
                            // reboot prompt, and this dialog closes through localCallback once the
                            // prompt is answered.
                            showRebootConfirmDialog(cxt, res, sshUtil, callback, localCallback, "Reboot Required",
                                    "These SA Network changes require a board reboot to take affect." +
                                    "\nYou will lose connection for a minute while it reboots\n" +
                                            "Would you like to reboot now?");
                        }
                    }
                });
            }
        });

        ad.show();
    }

    /**
     * Show the list of TCP IP Addresses that receive alerts from MCH
     *
     * @param context The plugin's context
     * @param cxt     Dialog conntext
     * @param res     The plugin's resources
     * @param mapView The map view
     * @param prefs   Shared preferences
     * @param sshUtil The SSH Util object
     */
    public static void showTCPAddresses(Context context,
                                        Context cxt,
                                        Resources res,
                                        MapView mapView,
                                        SharedPreferences prefs,
                                        SSHUtils sshUtil) {
        // Shows and edits the list of addresses that receive TCP alerts. All add and delete
        // actions change only the adapter's working list; nothing reaches the board or preferences
        // until the nested Commit confirmation.
        AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
        final AlertDialog ad = builder.create();

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.tcp_addresses_dialog, null);

        // The adapter holds the working copy of the addresses and is given prefs and res for its
        // rows. Its list is what the Commit handler writes out.
        final TCPAddressAdapter addressAdapter = new TCPAddressAdapter(
                LayoutInflater.from(context),
                prefs,
                res);

        // The progress bar stays up until addressesCallback runs. That callback also shows the
        // list and enables the delete-all and add buttons.
        final ProgressBar progressBar = view.findViewById(R.id.tcp_address_progressbar);
        final ListView listView = view.findViewById(R.id.tcp_address_listview);
        final Button deleteAllTCP = view.findViewById(R.id.tcpDeleteAllBtn);
        final Button addTCP = view.findViewById(R.id.tcpAddBtn);

        // The callback may be called from a non-UI thread, so all view work is posted to the map
        // view. It can run twice, once for the board fetch and once for the preferences fetch
        // below, and each call passes its list to addTCPAddresses and sets the adapter again.
        ITCPListCallback addressesCallback = new ITCPListCallback() {

            @Override
            public void onTCPAddressesFound(final ArrayList<String> ipAddresses) {
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);

                        deleteAllTCP.setEnabled(true);
                        addTCP.setEnabled(true);

                        addressAdapter.addTCPAddresses(ipAddresses);

                        listView.setAdapter(addressAdapter);
                    }
                });
            }
        };

        // Remove All asks first, and on confirmation clears only the adapter. Per its message,
        // leaving through Cancel afterwards discards the removal, because nothing has been written
        // yet.
        deleteAllTCP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog deleteAlertDialog = new AlertDialog.Builder(cxt).create();
                deleteAlertDialog.setTitle("REMOVE All");
                deleteAlertDialog.setMessage(
                        "Are you sure you want to remove all TCP IP Addresses?\n\n" +
                                "You can undo this action by canceling instead of committing.");
                deleteAlertDialog.setIcon(R.drawable.neos_official_logo_80_80_white);
                deleteAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteAlertDialog.dismiss();
                            }
                        });
                deleteAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "REMOVE ALL",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                addressAdapter.deleteAllTCPAddresses();
                            }
                        });

                deleteAlertDialog.show();
            }
        });

        // Each tap opens the add dialog with a fresh callback. A non-null address is appended to
        // the adapter's working list, which the add dialog has already validated as an IP address.
        addTCP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ITCPCallback addressCallback = new ITCPCallback() {
                    @Override
                    public void onAddAddress(String address) {
                        if (address != null) {
                            addressAdapter.addTCPAddress(address);
                        }
                    }
                };

                showAddTCPIpAddressDialog(context, cxt, res, mapView, addressCallback);
            }
        });

        final BitmapDrawable drawable = new BitmapDrawable(
                BitmapFactory.decodeResource(
                        res,
                        R.drawable.neos_official_logo_80_80_white));

        ad.setTitle("TCP Alert IP Addresses");
        ad.setView(view);
        ad.setIcon(drawable);
        ad.setCancelable(false);
        // Both buttons get empty placeholders because their real handlers are set in onShow. Each
        // handler opens a confirmation first, so neither button closes the dialog directly.
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        ad.setButton(AlertDialog.BUTTON_POSITIVE, "Commit",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        ad.setOnShowListener(new DialogInterface.OnShowListener() {


            @Override
            public void onShow(final DialogInterface dialog) {
                final AlertDialog mDialog = (AlertDialog) dialog;
                Button button = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setText("Commit");

                // Commit asks for confirmation. On CONFIRM COMMIT, the adapter's list is sent to
                // the board when a last known board IP is saved, is always stored in preferences,
                // and then the list dialog closes.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final AlertDialog dialog = new AlertDialog.Builder(cxt).create();
                        dialog.setTitle("Confirm COMMIT");
                        dialog.setMessage("Are you sure you want to commit your changes?");
                        dialog.setIcon(R.drawable.neos_official_logo_80_80_white);
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "BACK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "CONFIRM COMMIT",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Without a saved lastIpAddress, the board is skipped but
                                        // the preferences copy is still written.
                                        String lastKnownIP = prefs.getString("lastIpAddress", null);
                                        if (lastKnownIP != null) {
                                            sshUtil.setTCPIpAddresses(addressAdapter.getTCPAddresses(),
                                                    lastKnownIP);
                                        }
                                        NeosUtils.setTCPIpAddresses(addressAdapter.getTCPAddresses(), prefs);
                                        ad.dismiss();
                                    }
                                });

                        dialog.show();
                    }
                });

                Button cancelButton = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setText("Cancel");

                // Cancel also asks first. Confirming closes the list dialog without writing
                // anything, which discards every add and delete made since it opened.
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final AlertDialog cancelDialog = new AlertDialog.Builder(cxt).create();
                        cancelDialog.setTitle("Confirm CANCEL");
                        cancelDialog.setMessage("Are you sure you want to cancel your changes?");
                        cancelDialog.setIcon(R.drawable.neos_official_logo_80_80_white);
                        cancelDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "BACK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        cancelDialog.setButton(AlertDialog.BUTTON_POSITIVE, "CONFIRM CANCEL",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        ad.dismiss();
                                    }
                                });

                        cancelDialog.show();
                    }
                });
            }

        });


        // The dialog is shown before the fetches start, so the progress bar is visible while
        // addresses load. Results arrive later through the posted callback.
        ad.show();

        // The board is queried only when a last known board IP is saved. The stored list from
        // preferences is always requested, so the callback can run once or twice.
        String lastKnownIP = prefs.getString("lastIpAddress", null);
        if (lastKnownIP != null) {
            sshUtil.getTCPIpAddresses(addressesCallback, lastKnownIP);
        }

        NeosUtils.getTCPIpAddresses(addressesCallback, prefs);
    }

    /**
     * Shows the hand jam dialog
     *
     * @param pluginContext Plugin's context
     * @param cxt           Dialog context
     * @param mapView       Map view
     * @param res           Plugin's resources
     * @param callback      Callback invoked after a hand jam feed is added
     */
    public static void showHandJamNEOSFeedDialogConfig(
            final Context pluginContext,
            final Context cxt,
            final MapView mapView,
            final Resources res,
            final IOnPreferenceChangedCallback callback) {

        // The whole build runs inside mapView.post, so callers on any thread can open this dialog;
        // the dialog itself is created on the map view's thread.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
                final AlertDialog ad = builder.create();

                BitmapDrawable drawable = new BitmapDrawable(
                        BitmapFactory.decodeResource(
                                res,
                                R.drawable.neos_official_logo_80_80_white));

                LayoutInflater inflater = LayoutInflater.from(pluginContext);
                View view = inflater.inflate(R.layout.streams_settings_dialog, null);

                final EditText cameraNameET = view.findViewById(R.id.camera1NameET);
                final EditText urlET = view.findViewById(R.id.url);
                final EditText portET = view.findViewById(R.id.port);

                ad.setTitle("Hand Jam Feed Setup");
                ad.setView(view);
                ad.setIcon(drawable);
                ad.setCancelable(false);
                ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                ad.setButton(AlertDialog.BUTTON_POSITIVE, "Confirm",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                ad.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(final DialogInterface dialog) {

                        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setText("Confirm");
                        button.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                final String neosName = cameraNameET.getText().toString();
                                final String videoAddress = urlET.getText().toString();
                                String videoPort = portET.getText().toString();

                                // Name, address and port are checked in that order, and only the
                                // first failure is reported. The address must pass
                                // isValidIpAddress and the port isValidPort. Host names are
                                // rejected.
                                if (neosName.equals("")) {
                                    mapView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mapView.getContext(), "Enter the name of the camera.",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else if (videoAddress.equals("") || !NeosUtils.isValidIpAddress(videoAddress)) {
                                    mapView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mapView.getContext(), "Enter a valid IP Address.",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else if (videoPort.equals("") || !NeosUtils.isValidPort(videoPort)) {
                                    mapView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mapView.getContext(), "Enter a valid Port.",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    // Closes before the hand jam sensor is added and callback
                                    // is notified.
                                    ad.dismiss();

                                    // The new sensor records the typed name, address and port, the
                                    // current time in milliseconds, and a false flag, and is
                                    // registered with the manager as a hand-entered feed.
                                    SensorMetaData metaData = new SensorMetaData(neosName,
                                            videoAddress,
                                            videoPort,
                                            System.currentTimeMillis(),
                                            false);
                                    SensorMetaDataManager.getInstance().addHandJam(metaData);
                                    // The caller's callback runs after the sensor is added. In
                                    // showNEOSFeedsConfig it closes and rebuilds the feed list so
                                    // the new entry appears.
                                    callback.onPreferenceChanged();
                                }
                            }
                        });
                    }
                });

                ad.show();
            }
        });
    }

    /**
     * NEOS Feed Configuration
     *
     * @param context      Plugin's context
     * @param cxt          Dialog context
     * @param mapView      Map view
     * @param res          Plugin's resources
     * @param prefs        Shared preferences
     * @param callback     Stream change callback
     */
    public static void showNEOSFeedsConfig(final Context context,
                                           final Context cxt,
                                           final MapView mapView,
                                           final Resources res,
                                           final SharedPreferences prefs,
                                           final IChangeStreamCallback callback) {
        // The public entry point always opens the list as if from settings. The package-level
        // overload below lets other callers pass false to get the map-view delete behavior.
        showNEOSFeedsConfig(context, cxt, mapView, res, prefs, callback, true);
    }

    /**
     * The feed list; isFromSettings picks the adapter's delete dialog (settings or map view).
     */
    static void showNEOSFeedsConfig(final Context context,
                                    final Context cxt,
                                    final MapView mapView,
                                    final Resources res,
                                    final SharedPreferences prefs,
                                    final IChangeStreamCallback callback,
                                    final boolean isFromSettings) {
        // Posted to the map view so the dialog is built on that thread whatever thread the caller
        // is on.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
                final AlertDialog ad = builder.create();

                BitmapDrawable drawable = new BitmapDrawable(
                        BitmapFactory.decodeResource(
                                res,
                                R.drawable.neos_official_logo_80_80_white));

                LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.feeds_dialog, null);
                final ListView feedsListView = view.findViewById(R.id.feedsLV);

                // This view is looked up under that id as a ProgressBar and is shown in place of
                // the list while the manager has no sensors, acting as the empty-state indicator.
                ProgressBar pb = view.findViewById(R.id.noFeedsTV);
                if (SensorMetaDataManager.getInstance().getCurrentSensors().isEmpty()) {
                    feedsListView.setVisibility(View.GONE);
                    pb.setVisibility(View.VISIBLE);
                } else {
                    feedsListView.setVisibility(View.VISIBLE);
                    pb.setVisibility(View.GONE);
                }

                // Wraps the caller's callback so that changing the stream or selecting a sensor
                // forwards the event first and then closes this dialog, which in turn unregisters
                // the data-set listener.
                IChangeStreamCallback changeStreamCallback = new IChangeStreamCallback() {

                    @Override
                    public void onChangeStreamCallback() {
                        callback.onChangeStreamCallback();
                        ad.dismiss();
                    }

                    @Override
                    public void onSensorSelected(String sensorUID) {
                        callback.onSensorSelected(sensorUID);
                        ad.dismiss();
                    }
                };

                // The adapter gets both contexts, the map view, the plugin resources, prefs, the
                // wrapping callback and the manager's current sensor list, plus isFromSettings to
                // pick its delete dialog.
                final FeedAdapter feedAdapter = new FeedAdapter(LayoutInflater.from(context),
                        context, cxt, mapView, context.getResources(), prefs, changeStreamCallback,
                        SensorMetaDataManager.getInstance().getCurrentSensors(), isFromSettings);

                // The manager is pointed at this adapter for sensor status changes, so status
                // updates reach the rows of the list currently open.
                SensorMetaDataManager.getInstance().setStatusChangeListener(feedAdapter);
                feedsListView.setAdapter(feedAdapter);


                // Called by the manager when the sensor set changes. It refreshes the adapter and
                // flips between the list and the empty-state view on the map view's thread, using
                // the same empty test as the initial setup.
                final IOnFeedDataSetChanged onFeedDataSetChanged = new IOnFeedDataSetChanged() {
                    @Override
                    public void onFeedDataSetChanged() {
                        mapView.post(new Runnable() {
                            @Override
                            public void run() {
                                feedAdapter.notifyDataSetChanged();
                                if (SensorMetaDataManager.getInstance().getCurrentSensors().isEmpty()) {
                                    feedsListView.setVisibility(View.GONE);
                                    pb.setVisibility(View.VISIBLE);

                                } else {

                                    feedsListView.setVisibility(View.VISIBLE);
                                    pb.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                };

                // Registration happens per dialog instance. The dismiss listener below is the only
                // place it is undone, so every path that closes the dialog must go through
                // dismiss.
                SensorMetaDataManager.getInstance().registerFeedDataSetChangedListener(onFeedDataSetChanged);
                // A feed picked or a hand jam feed added closes the dialog too, so the listener is
                // removed on every close.
                ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SensorMetaDataManager.getInstance().unregisterFeedDataSetChangedListener(onFeedDataSetChanged);
                    }
                });

                ad.setTitle("Select NEOS Feed");
                ad.setView(view);
                ad.setIcon(drawable);
                ad.setCancelable(false);
                // Here Cancel sits in the positive slot and Hand Jam in the negative slot, the
                // reverse of the other dialogs. The Hand Jam handler is therefore looked up with
                // BUTTON_NEGATIVE in onShow.
                ad.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                // The dismiss listener removes the listener registered when
                                // this dialog was built.
                                dialog.dismiss();
                            }
                        });

                // An empty placeholder so the button exists. The handler set in onShow replaces
                // it, so tapping Hand Jam leaves this list open underneath the hand-jam dialog.
                ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Hand Jam",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                ad.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                        button.setText("Hand Jam");
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // After a feed is added, this list is closed, which unregisters
                                // its listener, and a new one is built with the same arguments,
                                // including isFromSettings, so it starts from the manager's
                                // updated sensor list.
                                showHandJamNEOSFeedDialogConfig(context, cxt, mapView, res,
                                        new IOnPreferenceChangedCallback() {
                                            @Override
                                            public void onPreferenceChanged() {
                                                ad.dismiss();
                                                showNEOSFeedsConfig(context,
                                                        cxt,
                                                        mapView,
                                                        res,
                                                        prefs,
                                                        callback,
                                                        isFromSettings);
                                            }
                                        });
                            }
                        });
                    }
                });

                ad.show();
            }
        });
    }

    /**
     * NEOS Feed Delete Dialog Config
     *
     * @param cxt  Dialog context
     * @param mapView Map View
     * @param res     Plugin's resources
     * @param sensorToDelete The sensor to delete
     */
    public static void showNEOSFeedsDeleteDialogConfig(final Context cxt,
                                                       final MapView mapView,
                                                       final Resources res,
                                                       final SensorMetaData sensorToDelete) {
        // Posted to the map view like the other feed dialogs. The message shows the sensor's
        // callsign and video address so the user can tell which feed will be removed.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                final AlertDialog ad = new AlertDialog.Builder(cxt).create();

                BitmapDrawable drawable = new BitmapDrawable(
                        BitmapFactory.decodeResource(
                                res,
                                R.drawable.neos_official_logo_80_80_white));

                ad.setTitle("Delete NEOS Feed");
                ad.setMessage("Are you sure you want to delete: "
                        + sensorToDelete.getContactCallsign() + " (" + sensorToDelete.getVideoAddress()
                        + ")?");
                ad.setIcon(drawable);
                ad.setCancelable(false);
                // As in the feed list, Cancel is in the positive slot and Delete in the negative
                // slot.
                ad.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Delete",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The sensor is removed from the manager by its UID, not by object
                                // identity, and the dialog is then closed.
                                SensorMetaDataManager.getInstance().deleteSensorByUID(sensorToDelete.getSensorUID());
                                ad.dismiss();
                            }
                        });

                ad.show();
            }
        });
    }

}
