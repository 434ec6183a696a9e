/*
 * Hosts the plugin's main panel. onCreateView inflates a button bar through the plugin inflater,
 * shows or hides it according to first_time_configure, and either opens the video stream at once
 * or first asks for a feed. Clicks are dispatched in onClick to the feed, reticle, color, files
 * and camera setup flows, most of which run through NEOSDialogUtils and call back into this
 * fragment through its callback interfaces. onChangeStreamCallback, onPreferenceChanged and the
 * color picker's OK button each rebuild the stream by replacing the video container with a new
 * ViewStreamFragment. Files and camera setup replace a separate parent container instead.
 */
package com.galdetix.android.neosplugin.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.neosplugin.colorpicker.ColorPickerView;
import com.galdetix.android.neosplugin.colorpicker.OnColorSelectedListener;
import com.galdetix.android.neosplugin.colorpicker.builder.ColorPickerClickListener;
import com.galdetix.android.neosplugin.colorpicker.builder.ColorPickerDialogBuilder;
import com.galdetix.android.neosplugin.objects.IOnPreferenceChangedCallback;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.android.neosplugin.utils.NEOSDialogUtils;

public class ParentFragment extends Fragment implements View.OnClickListener, IChangeStreamCallback, IOnPreferenceChangedCallback, IOnReleaseButton {

    private static final String TAG = "ParentFragment";
    private SharedPreferences sharedPreferences;
    private Context pluginContext;
    private MapView mapView;
    private Resources resources;
    private View view;
    private ImageButton feedsBtn, settingBtn, palletBtn, reticleBtn, filesBtn, cameraSetupBtn;
    private LinearLayout container;
    private boolean configureReticle;

    /**
     * Set by initialize and used in place of the inflater Android passes to onCreateView.
     */
    private LayoutInflater pluginInflater = null;


    /**
     * Must be called before the view is created, since onCreateView uses the inflater and
     * preferences stored here. The reticle mode later passed to ViewStreamFragment is chosen per
     * call rather than taken from the flag stored here.
     */
    public void initialize(Context context, MapView mapView, LayoutInflater pluginInflater, Resources resources, SharedPreferences sharedPreferences, boolean configureReticle) {
        this.pluginContext = context;
        this.resources = resources;
        this.mapView = mapView;
        this.pluginInflater = pluginInflater;
        this.sharedPreferences = sharedPreferences;
        this.configureReticle = configureReticle;
    }

    /**
     * Builds a new ViewStreamFragment in normal mode, with this fragment as its callback target,
     * and swaps it into the video container. A retained instance survives configuration changes.
     * commitAllowingStateLoss lets the swap run even when a dialog triggers it after the activity
     * state has been saved, where commit would throw.
     */
    private void showViewStreamFragment() {
        boolean isConfigured = sharedPreferences.getBoolean("first_time_configure", true);

        ViewStreamFragment vsf = new ViewStreamFragment();
        vsf.initialize(pluginContext, mapView, pluginInflater, resources, sharedPreferences, this, false);
        vsf.setRetainInstance(true);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.videoStreamFragmentContainer, vsf);
        ft.commitAllowingStateLoss();
    }

    /**
     * Opens the files view on its RECORDINGS1 tab in the parent container. A plain commit throws
     * if the activity state has already been saved.
     */
    private void showFiles() {
        FilesFragment filesFragment = new FilesFragment();
        filesFragment.initialize(pluginContext, mapView, pluginInflater, resources, sharedPreferences, FilesFragment.TabState.RECORDINGS1);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.parentFragmentContainer, filesFragment);
        ft.commit();
    }

    /**
     * Replaces the parent container with camera setup, then enables the files button.
     */
    private void showCameraSetup() {
        CameraSetupFragment cameraSetupFragment = new CameraSetupFragment();
        cameraSetupFragment.initialize(pluginContext, mapView, pluginInflater, resources, sharedPreferences);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.parentFragmentContainer, cameraSetupFragment);
        ft.commit();
        filesBtn.setEnabled(true);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Clears whatever the container holds before inflating, then points every button at this
     * fragment's onClick.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "creating view");
        if (container != null)
            container.removeAllViews();
        // With a null root, the layout is not attached here; the returned view is attached by the
        // framework.
        view = pluginInflater.inflate(R.layout.parent_fragment_view, null);

        int neosColor = sharedPreferences.getInt("neos_selected_color", 0xFF00FF00);

        this.container = view.findViewById(R.id.settingsLL);
        settingBtn = view.findViewById(R.id.settings);
        feedsBtn = view.findViewById(R.id.feedsButton);
        reticleBtn = view.findViewById(R.id.reticleButton);
        palletBtn = view.findViewById(R.id.palletButton);
        filesBtn = view.findViewById(R.id.filesButton);
        cameraSetupBtn = view.findViewById(R.id.cameraSetupButton);

        feedsBtn.setOnClickListener(this);
        settingBtn.setOnClickListener(this);
        reticleBtn.setOnClickListener(this);
        palletBtn.setOnClickListener(this);
        filesBtn.setOnClickListener(this);
        cameraSetupBtn.setOnClickListener(this);

        // The default is false, so the controls show when the flag is unset. When it is true, the
        // settings row and all six buttons are hidden.
        boolean firstTimeConfigure = sharedPreferences.getBoolean("first_time_configure", false);
        if (firstTimeConfigure) {
            this.container.setVisibility(View.GONE);
            settingBtn.setVisibility(View.GONE);
            feedsBtn.setVisibility(View.GONE);
            reticleBtn.setVisibility(View.GONE);
            palletBtn.setVisibility(View.GONE);
            filesBtn.setVisibility(View.GONE);
            cameraSetupBtn.setVisibility(View.GONE);
        } else {
            this.container.setVisibility(View.VISIBLE);
            settingBtn.setVisibility(View.VISIBLE);
            feedsBtn.setVisibility(View.VISIBLE);
            reticleBtn.setVisibility(View.VISIBLE);
            palletBtn.setVisibility(View.VISIBLE);
            filesBtn.setVisibility(View.VISIBLE);
            cameraSetupBtn.setVisibility(View.VISIBLE);
        }


        // The stream opens immediately only when both URL and port are stored. If either is
        // missing, the feed dialog gets this fragment, whose onChangeStreamCallback and
        // onPreferenceChanged both rebuild the stream.
        String neosCameraURL = sharedPreferences.getString("neos_camera_url", null);
        String neosCameraPort = sharedPreferences.getString("neos_camera_port", null);
        if (neosCameraURL != null && neosCameraPort != null) {
            showViewStreamFragment();
        } else {
            IOnPreferenceChangedCallback callback = new IOnPreferenceChangedCallback() {
                @Override
                public void onPreferenceChanged() {
                    showViewStreamFragment();
                }
            };
            NEOSDialogUtils.showNEOSFeeds(pluginContext, mapView, resources, sharedPreferences, this);
        }

        Log.d(TAG, "View Created");
        return view;
    }

    /**
     * Closing is requested by a broadcast carrying the CLOSE_PLUGIN action rather than by removing
     * fragments here.
     */
    private void close() {
        Intent pluginIntent = new Intent(); // create a new intent
        pluginIntent.setAction("com.galdetix.android.neosplugin.CLOSE_PLUGIN"); // set action for the intent
        AtakBroadcast.a().a(pluginIntent); // call the broadcast method of ATAK's Intent Broadcast Manager
    }

    /**
     * The dialog uses the map view's context and is not cancelable, so back or outside taps cannot
     * dismiss it. The user must choose No, which only dismisses it, or Yes, which broadcasts the
     * close request.
     */
    private void showCloseDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(mapView.getContext()).create();
        Bitmap icon = BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(icon);
        alertDialog.setTitle("Close");
        alertDialog.setMessage("Are you sure you want to close the plugin?");
        alertDialog.setIcon(bitmapDrawable);
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                close();
            }
        });
        alertDialog.show();
    }

    /**
     * Dispatches by view id, and ids not listed reach default and are ignored. Note that the
     * settings button calls configureReticle.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings:
                configureReticle();
                break;
            case R.id.reticleButton:
                // The button stays disabled until releaseButton is called, so further clicks are
                // ignored while the reticle dialog is in use. This fragment is passed twice, once
                // for each callback parameter.
                reticleBtn.setEnabled(false);
                NEOSDialogUtils.showSelectReticleFileView(pluginContext, mapView, resources, sharedPreferences, this, this);
                break;
            case R.id.palletButton:
                showColorPicker();
                break;
            case R.id.feedsButton:
                NEOSDialogUtils.showNEOSFeeds(pluginContext, mapView, resources, sharedPreferences, this);
                break;
            case R.id.filesButton:
                showFiles();
                break;
            case R.id.cameraSetupButton:
                showCameraSetup();
                break;
            default:
                break;
        }
    }

    /**
     * Posts the work to the map view's message queue, so the dialog is built on the UI thread
     * after the current click returns. The initial color comes from neos_selected_color, with the
     * same default used in onCreateView.
     */
    private void showColorPicker() {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                int selected_color = sharedPreferences.getInt("neos_selected_color", 0xFF00FF00);
                ColorPickerDialogBuilder builder = ColorPickerDialogBuilder.with(mapView.getContext()).setTitle("Choose color").initialColor(selected_color).wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE).density(12).setOnColorSelectedListener(new OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {
                        // Only shows a toast; nothing is stored until OK is pressed.
                        Toast.makeText(mapView.getContext(), "Color Selected: 0x" + Integer.toHexString(selectedColor), Toast.LENGTH_SHORT).show();
                    }
                }).setPositiveButton("OK", new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allSelectedColors) {
                        // commit returns only after the write, so the color is stored before the
                        // stream fragment is rebuilt on the next line.
                        sharedPreferences.edit().putInt("neos_selected_color", selectedColor).commit();
                        showViewStreamFragment();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel leaves the stored color unchanged.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.build().show();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    // Hides the control buttons and reopens the stream in reticle configuration mode
    private void configureReticle() {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.GONE);
                settingBtn.setVisibility(View.GONE);
                feedsBtn.setVisibility(View.GONE);
                reticleBtn.setVisibility(View.GONE);
                palletBtn.setVisibility(View.GONE);
                filesBtn.setVisibility(View.GONE);
                cameraSetupBtn.setVisibility(View.GONE);
            }
        });

        // The hiding above is posted and runs later, while this transaction starts at once. The
        // true argument selects configuration mode, where showViewStreamFragment passes false.
        ViewStreamFragment vsf = new ViewStreamFragment();
        vsf.initialize(pluginContext, mapView, pluginInflater, resources, sharedPreferences, this, true);
        vsf.setRetainInstance(true);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.videoStreamFragmentContainer, vsf);
        ft.commitAllowingStateLoss();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Shows the close confirmation; the plugin closes only if the user chooses Yes.
     */
    public void handleBackPressed() {
        showCloseDialog();
    }

    /**
     * The stream and preference callbacks both rebuild the video fragment from current
     * preferences, so any change to feed or settings takes effect through a fresh instance.
     */
    @Override
    public void onChangeStreamCallback() {
        showViewStreamFragment();
    }

    @Override
    public void onPreferenceChanged() {
        showViewStreamFragment();
    }

    @Override
    public void onSensorSelected(String path) {

    }

    /**
     * Undoes the disabling done when the reticle button is clicked; the check makes repeated calls
     * have no further effect.
     */
    @Override
    public void releaseButton() {
        if(!reticleBtn.isEnabled()){
            reticleBtn.setEnabled(true);
        }
    }
}
