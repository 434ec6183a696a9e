/*
 * Starts and stops the NEOS plugin inside the host map. onCreate fills in missing preference
 * defaults, registers NeosDropDownReceiver for the show, close and display-video actions,
 * initializes the singleton utility, network, sensor-metadata and location managers, and adds a
 * preference screen. A map-event listener keeps SensorMetaDataManager in step with sensor items
 * whose UID ends in -neos-spi. A preference listener and the IOnVideoStart callback install a
 * video overlay when the overlay preference is on. onDestroyImpl removes the listener
 * registrations and stops the manager loops, and it depends on fields that only onCreate sets.
 */
package com.galdetix.android.neosplugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import atak.core.ud;

import com.atak.plugins.impl.PluginLayoutInflater;
import com.galdetix.android.dropdown.DropDownMapComponent;
import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.ai;
import com.galdetix.android.maps.aj;
import com.galdetix.android.maps.am;
import com.galdetix.android.neosplugin.controllers.VideoControlOverlayController;
import com.galdetix.android.neosplugin.network.NetworkManager;
import com.galdetix.android.neosplugin.network.TCPIPAddressManager;
import com.galdetix.android.neosplugin.objects.IOnVideoStart;
import com.galdetix.android.neosplugin.objects.LocationManager;
import com.galdetix.android.neosplugin.objects.NeosConstants;
import com.galdetix.android.neosplugin.objects.SensorMetaData;
import com.galdetix.android.neosplugin.objects.SensorMetaDataManager;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.android.neosplugin.ui.NEOSPreferenceFragment;
import com.galdetix.android.neosplugin.utils.CrashReporterExceptionHandler;
import com.galdetix.android.neosplugin.utils.NeosUtils;
import com.galdetix.android.video.VideoDropDownReceiver;
import com.galdetix.android.video.b_2;
import com.galdetix.android.video.j_2;
import com.galdetix.app.preferences.ToolsPreferenceFragment;
import com.galdetix.coremap.log.Log;

import java.util.ArrayList;
import java.util.UUID;

/**
 * This is a map component.
 */
public class NeosMapComponent extends DropDownMapComponent implements IOnVideoStart {

    /**
     * Passed to NetworkManager.init in onCreate; nothing in this class assigns it, so it is null
     * at that call.
     */
    Location initialLoc;
    public static final String TAG = "NeosPluginMapComponent";
    // pluginContext is the Context you created the original plugin with
    public Context pluginContext;
    public MapView mapView;

    private NeosDropDownReceiver dropDownReceiver;

    private SharedPreferences sharedPreferences;

    /**
     * Each enableVideoOverlayControls call replaces this field, so only the latest layer is kept
     * here.
     */
    private j_2 videoViewLayer;

    private NEOSPreferenceFragment preferenceFragment;


    /**
     * Tracks NEOS sensors added to or removed from the map and keeps the
     * sensor metadata in sync with them.
     */
    private aj.a_2 mapEventDispatchListener = new aj.a_2() {
        @Override
        public void onMapEvent(ai event) {
            // Only the item_added and item_removed strings are handled; an event whose a() matches
            // neither is ignored.
            if (event.a()
                    .equals("item_added")) {
                // MapItem has been added
                am item = event.b();
                // A null item ends handling of this event without touching sensor metadata.
                if (item == null) {
                    Log.d(TAG, "MapItem is null in the mapEventDispatchListener - ITEM_ADDED");
                    return;
                }
                // Only items whose UID ends in -neos-spi are treated as sensors. The item's
                // videoUID meta value links it to a video entry, and when that value is absent the
                // literal text null is used instead.
                if (item.getUID().endsWith("-neos-spi")) {
                    String sensorName = (String) item.get("callsign");
                    String videoUID = item.getMetaString("videoUID", "null");
                    Log.d(TAG, "A NEOS has been added to the map - " + sensorName + ":" + videoUID);
                    ArrayList<b_2> videos = ud.a()
                            .c();
                    // Every entry from ud.a().c() whose e() equals that videoUID yields a
                    // SensorMetaData stamped with the current time, so with several matches
                    // addOrUpdateMetaData is called once for each.
                    for (b_2 video : videos) {
                        if (video.e().equals(videoUID)) {
                            Log.d(TAG, "Adding sensor: " + sensorName);
                            SensorMetaData metaData =
                                    new SensorMetaData(videoUID, sensorName, video.f(),
                                            String.valueOf(video.h()),
                                            System.currentTimeMillis(), true);
                            SensorMetaDataManager.getInstance()
                                    .addOrUpdateMetaData(metaData);
                        }
                    }
                }
            } else if (event.a()
                    .equals("item_removed")) {
                // MapItem has been removed

                am item = event.b();
                if (item == null) {
                    Log.d(TAG, "MapItem is null in the mapEventDispatchListener - ITEM_REMOVED");
                    return;
                }
                if (item.getUID()
                        .endsWith("-neos-spi")) {
                    String sensorName = (String) item.get("callsign");
                    String videoUID = item.getMetaString("videoUID", "null");
                    Log.d(TAG, "A NEOS has been removed from the map - " + sensorName + ":"
                            + videoUID);
                    // The loop walks a copy of the current sensors, so deleteSensorByUID can
                    // change the manager's collection while the loop runs; each sensor whose UID
                    // equals the item's videoUID triggers a delete by that UID.
                    for (SensorMetaData sensor : new ArrayList<>(SensorMetaDataManager.getInstance()
                            .getCurrentSensors())) {
                        if (sensor.getSensorUID()
                                .equals(videoUID)) {
                            Log.d(TAG, "Removing sensor: " + sensorName);
                            SensorMetaDataManager.getInstance()
                                    .deleteSensorByUID(videoUID);
                        }
                    }
                }
            }
        }
    };

    private final SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences preferences,
                        String key) {
                    Log.d(TAG,
                            "onSharedPreferenceChanged: " + preferences + ", key: " + key);
                    // Only the overlay key is acted on; the value is read from the
                    // sharedPreferences field, which is the same store this listener is registered
                    // on.
                    if ("aero_video_overlay_controls".equals(key)) {
                        Boolean videoOverlayEnabled = sharedPreferences.getBoolean(key,
                                NeosConstants.ENABLE_VIDEO_OVERLAY_CONTROLS_DEFAULT);
                        if (videoOverlayEnabled) {
                            // Enable video controls
                            enableVideoOverlayControls();
                        } else {
                            // Turning the preference off only logs; an overlay that is already
                            // installed is left in place.
                            Log.d(TAG, "Reticle overlay disabled");
                        }

                    }
                }
            };

    /**
     * Builds a fresh full-screen overlay on every call. It inflates video_overlay with the plugin
     * context, wraps it in a j_2 layer named neos_video_overlay with MATCH_PARENT sizing, attaches
     * a VideoControlOverlayController to that view, and hands the layer to
     * VideoDropDownReceiver.a. It is reached from onCreate, from the preference listener and from
     * onVideoStarting.
     */
    private void enableVideoOverlayControls() {
        Log.d(TAG, "Enabling Video Overlay Controls");

        // Initialize the video layer
        View overlayView = PluginLayoutInflater.inflate(pluginContext, R.layout.video_overlay, null);
        RelativeLayout.LayoutParams overlayParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        this.videoViewLayer =
                new j_2("neos_video_overlay",
                        overlayView, overlayParams, true);
        new VideoControlOverlayController(overlayView, mapView, pluginContext,
                pluginContext.getResources(), sharedPreferences);
        VideoDropDownReceiver.a(videoViewLayer);
    }

    private void setupCrashReporting() {
        // The instanceof check stops repeated onCreate calls from installing a second handler;
        // otherwise the current default handler is replaced.
        if (!(Thread.getDefaultUncaughtExceptionHandler()
                instanceof CrashReporterExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporterExceptionHandler());
        }
    }

    @Override
    public void onCreate(final Context context, Intent intent, final MapView view) {
        // The theme is set before super.onCreate runs and before any view is inflated from this
        // context.
        context.setTheme(R.style.ATAKPluginTheme);
        super.onCreate(context, intent, view);
        pluginContext = context;
        mapView = view;

        sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(mapView
                        .getContext());
        // Each key below is written only when it is absent, so values already stored survive a
        // restart; sender_id and camera_id get a random UUID once and then stay fixed.
        String snapShotFormat = sharedPreferences.getString("snap_shot_format", null);
        String snapShotCompressionAmount = sharedPreferences.getString("snap_shot_compression_amount", null);
        String atakUdpGroup = sharedPreferences.getString("atak_udp_group", null);
        String atakUdpPort = sharedPreferences.getString("atak_udp_port", null);
        String atakTcpPort = sharedPreferences.getString("atak_tcp_port", "8089");
        String mchTcpPort = sharedPreferences.getString("mch_tcp_port", null);
        String playbackSpeed = sharedPreferences.getString("playback_speed", null);

        if (snapShotFormat == null) {
            sharedPreferences.edit().putString("snap_shot_format", "jpg").commit();
        }
        if (snapShotCompressionAmount == null) {
            sharedPreferences.edit().putString("snap_shot_compression_amount", "25").commit();
        }
        if (sharedPreferences.getString("neos_selected_camera_number", null) == null) {
            sharedPreferences.edit().putString("neos_selected_camera_number", "neos1").commit();
        }
        if (atakUdpGroup == null) {
            sharedPreferences.edit().putString("atak_udp_group", "224.3.4.6").commit();
        }
        if (atakUdpPort == null) {
            sharedPreferences.edit().putString("atak_udp_port", "23435").commit();
        }
        if (mchTcpPort == null) {
            sharedPreferences.edit().putString("mch_tcp_port", "1777").commit();
        }
        if (atakTcpPort == null) {
            sharedPreferences.edit().putString("atak_tcp_port", "8089").commit();
        }
        if (playbackSpeed == null) {
            sharedPreferences.edit().putString("playback_speed", "1.0").commit();
        }
        if (sharedPreferences.getString("sender_id", null) == null) {
            sharedPreferences.edit().putString("sender_id", UUID.randomUUID().toString()).commit();
        }
        if (sharedPreferences.getString("publish_mch", null) == null) {
            sharedPreferences.edit().putString("publish_mch", "enable").commit();
        }
        if (sharedPreferences.getString("publish_atak", null) == null) {
            sharedPreferences.edit().putString("publish_atak", "enable").commit();
        }
        if (sharedPreferences.getString("network_publish", null) == null) {
            sharedPreferences.edit().putString("network_publish", "UDP").commit();
        }
        if (sharedPreferences.getString("camera_id", null) == null) {
            sharedPreferences.edit().putString("camera_id", UUID.randomUUID().toString()).commit();
        }
        // Created after the defaults are filled in, so the receiver's fragment initializes against
        // a populated preference store.
        dropDownReceiver =
                new NeosDropDownReceiver(view, context, this);

        Log.d(TAG, "registering the plugin filter");

        // Set up the drop down for interacting with this plugin's settings
        AtakBroadcast.DocumentedIntentFilter ddFilter = new AtakBroadcast.DocumentedIntentFilter();
        ddFilter.addAction(NeosDropDownReceiver.SHOW_PLUGIN);
        ddFilter.addAction(NeosDropDownReceiver.CLOSE_PLUGIN);
        ddFilter.addAction(NeosDropDownReceiver.DISPLAY_VIDEO);
        // The receiver is registered for exactly these three actions, which are the ones its
        // onReceive branches on.
        a(dropDownReceiver, ddFilter);


        // Initialize the utils class
        NeosUtils.getInstance().initContext(pluginContext);

        // Initialize the save directory structure
        NeosUtils.ensureDirectoryStructure();
        NeosUtils.ensureDefaultFiles(pluginContext.getResources());

        //Initialize the IP address manager
        TCPIPAddressManager.getInstance().init(sharedPreferences);

        // Attach an exception handler to capture and report crashes
        setupCrashReporting();

        // The Neos group is created only when c("Neos") on the root group returns null, so a
        // repeated onCreate does not add a duplicate group.
        String sensorGroupName = "Neos";
        if (mapView.getRootGroup().c(sensorGroupName) == null) {
            mapView.getRootGroup()
                    .a(sensorGroupName);
        }

        // Initialize the sensor metadata class - used to add sensors/camera's available on the network to the map
        SensorMetaDataManager.getInstance().init(mapView, pluginContext.getResources(),
                pluginContext, sharedPreferences);

        // Initialize the network manager
        NetworkManager.getInstance().init(pluginContext.getResources(),
                pluginContext, mapView, sharedPreferences, initialLoc);

        // Initialize the location manager
        LocationManager.getInstance().init(pluginContext.getResources(),
                pluginContext, mapView);

        // Initialize any stored disconnected sensors
        SensorMetaDataManager.getInstance()
                .getAllStoredSensors();

        // Setup listener for changes to the shared prefs
        sharedPreferences.registerOnSharedPreferenceChangeListener(prefChangeListener);

        // Permit all operations on the current thread
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        // Setup input connection on the ATAK TCP port for CoT based messaging
        String connectString = "0.0.0.0:" + atakTcpPort + ":tcp";
        NeosUtils.addInputMethod(context, connectString, "NEOS_TCP_SA");
        sharedPreferences.edit().putString("input_connect_string", connectString).commit();

        // Initialize the preference fragment
        preferenceFragment = new NEOSPreferenceFragment(context);
        // The fragment gets the map view and the store before it is registered on the tools
        // preference screen.
        preferenceFragment.initialize(view, sharedPreferences);
        // The key NEOSPreferences matches the association key that NeosDropDownReceiver sets when
        // it shows its drop-down.
        ToolsPreferenceFragment.b(new ToolsPreferenceFragment.a_2("NEOS Preferences",
                "Modify The App Settings For NEOS",
                "NEOSPreferences",
                context.getResources()
                        .getDrawable(R.drawable.neos_official_logo_48_48_white),
                preferenceFragment
        ) {
        });

        // The map listener is added only after SensorMetaDataManager has been initialized above,
        // so item add and remove events reach an initialized manager.
        addCoTFilters();

        // If the preference is enabled, initialize the video overlay
        Boolean videoOverlayEnabled = sharedPreferences.getBoolean("aero_video_overlay_controls",
                NeosConstants.ENABLE_VIDEO_OVERLAY_CONTROLS_DEFAULT);
        // At startup the overlay is built if the preference is on; later changes go through
        // prefChangeListener.
        if (videoOverlayEnabled) {
            // Enable video controls
            enableVideoOverlayControls();
        } else {
            Log.d(TAG, "Reticle overlay disabled");
        }
    }

    /**
     * Runs super first, then detaches the listeners and stops the managers. The fields used here
     * are set in onCreate, so this relies on onCreate having run.
     */
    @Override
    protected void onDestroyImpl(Context context, MapView view) {
        super.onDestroyImpl(context, view);
        // Removes the same listener object that addCoTFilters added, so adding and removing stay
        // paired.
        removeCoTFilters();
        NetworkManager.getInstance()
                .onDestroy();
        // The stale and location loops start again in onCreate, through the managers' init.
        SensorMetaDataManager.getInstance()
                .stopStaleChecking();
        LocationManager.getInstance()
                .stopLocationRunnable();
        // Pairs with the registration in onCreate.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
        Log.d(TAG, "Destroy Call");
    }

    /**
     * Called by NeosDropDownReceiver when it receives the DISPLAY_VIDEO action.
     */
    @Override
    public void onVideoStarting() {
        Log.d(TAG, "onVideoStarting: ");
        // If the preference is enabled, initialize the video overlay
        Boolean videoOverlayEnabled = sharedPreferences.getBoolean("aero_video_overlay_controls",
                NeosConstants.ENABLE_VIDEO_OVERLAY_CONTROLS_DEFAULT);
        // Each video start with the preference on builds another overlay through
        // enableVideoOverlayControls.
        if (videoOverlayEnabled) {
            // Enable video controls
            enableVideoOverlayControls();
        }
    }


    private void addCoTFilters() {
        mapView.getMapEventDispatcher()
                .a(mapEventDispatchListener);
    }


    private void removeCoTFilters() {
        mapView.getMapEventDispatcher()
                .b(mapEventDispatchListener);
    }
}
