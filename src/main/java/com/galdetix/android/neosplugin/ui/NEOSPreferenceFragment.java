/*
 * Builds the plugin's settings screen in code. onCreate registers a listener on the shared
 * preferences, creates a PreferenceScreen on the static plugin context and installs it with
 * setPreferenceScreen. It then adds three categories holding a gesture checkbox, snapshot format
 * and compression entries, guide and about links, and a board configuration entry. Click handlers
 * hand off to NEOSDialogUtils, passing the map view and preferences stored by initialize, so
 * initialize must run before onCreate. The compression entry gets a callback that refreshes its
 * summary once the dialog has stored a value.
 */
package com.galdetix.android.neosplugin.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.galdetix.android.gui.PanCheckBoxPreference;
import com.galdetix.android.gui.PanListPreference;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.neosplugin.objects.IOnPreferenceChangedCallback;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.android.neosplugin.utils.NEOSDialogUtils;
import com.galdetix.android.preference.PluginPreferenceFragment;

public class NEOSPreferenceFragment extends PluginPreferenceFragment {

    public String a() {
        return super.a("Tool Preferences", "NEOS Preferences");
    }

    /**
     * Shared by every instance. It is written only by the Context constructor and read by the
     * no-argument constructor, by most of the preference construction in onCreate and by the guide
     * handlers.
     */
    private static Context staticPluginContext;
    private static final String TAG = "NEOSPreferenceFragment";
    /**
     * Supplied by initialize. onCreate dereferences it immediately, so it must be set before the
     * fragment is created.
     */
    private SharedPreferences sharedPreferences;
    private Preference streampref;
    /**
     * Also supplied by initialize and forwarded to the compression and board configuration
     * dialogs.
     */
    private MapView mapView;

    private Preference userGuidePreference, setupGuidePreference, aboutPreference, boardConfiguration, snapShotCompressionPreference;
    private PanListPreference snapShotFormatPreference;
    private PanCheckBoxPreference overlayVideoOverlayControlsPreference;

    public static final String ASSOCIATION_STRING = "NEOSPreferences";


    /**
     * Stores the collaborators used by onCreate and the click handlers. It must be called before
     * onCreate, which registers a listener on these preferences and reads current values from
     * them.
     */
    public void initialize(MapView mapView, SharedPreferences sharedPreferences){
        this.mapView = mapView;
        this.sharedPreferences = sharedPreferences;
    }


    /**
     * Records the plugin context in the static field, which the no-argument constructor depends on
     * for any later instance.
     */
    @SuppressLint("ValidFragment")
    public NEOSPreferenceFragment(final Context pluginContext) {
        super(pluginContext, R.xml.preferences);
        staticPluginContext = pluginContext;
    }


    /**
     * Relies on staticPluginContext having been set by an earlier call to the Context constructor;
     * if none has run, null is passed to the superclass.
     */
    public NEOSPreferenceFragment() {
        super(staticPluginContext, R.xml.preferences);
    }

    // Registered on the plugin preferences; no changes are handled here yet
    private final SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
        }
    };

    /**
     * Registers the listener, then builds and installs a fresh screen. Items appear in the order
     * of the addPreference calls, so each category is added just before the entries shown under
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences.registerOnSharedPreferenceChangeListener(prefChangeListener);

        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(staticPluginContext);
        setPreferenceScreen(screen);


        PreferenceCategory firstCategory = new PreferenceCategory(staticPluginContext);
        firstCategory.setTitle("General Plugin Settings");
        screen.addPreference(firstCategory);

        // Stored under aero_video_overlay_controls with a default of true, so the box starts
        // checked until the user clears it.
        overlayVideoOverlayControlsPreference = new PanCheckBoxPreference(staticPluginContext);
        overlayVideoOverlayControlsPreference.setTitle("Gesture Controls");
        overlayVideoOverlayControlsPreference.setSummary("Enable Reticle on Native Video Player?");
        overlayVideoOverlayControlsPreference.setKey("aero_video_overlay_controls");
        overlayVideoOverlayControlsPreference.setDefaultValue(true);
        screen.addPreference(overlayVideoOverlayControlsPreference);

        //Other Settings
        PreferenceCategory preferenceCategory = new PreferenceCategory(g);
        preferenceCategory.setTitle("Other Settings");
        screen.addPreference(preferenceCategory);

        // Read once while the screen is built. If the key is unset, getString returns null and
        // string concatenation prints it as the text null in the summary.
        String snapShotFormat = sharedPreferences.getString("snap_shot_format", null);

        snapShotFormatPreference = new PanListPreference(staticPluginContext);
        snapShotFormatPreference.setTitle("Snap Shot File Type");
        snapShotFormatPreference.setKey("snap_shot_format");
        snapShotFormatPreference.setSummary("Set The Format For Snap Shot Images.\n\nFormat: " +snapShotFormat);
        // Entries and entry values are parallel arrays: choosing JPG stores jpg and choosing PNG
        // stores png.
        snapShotFormatPreference.setEntries(new String[] {"JPG", "PNG"});
        snapShotFormatPreference.setEntryValues(new String[] {"jpg", "png"});
        snapShotFormatPreference.setDefaultValue("jpg");
        screen.addPreference(snapShotFormatPreference);

        // Like the format, this is read only once here; later changes reach the summary only
        // through the dialog callback below.
        final String ssCompressionAmount = sharedPreferences.getString("snap_shot_compression_amount", null);
        snapShotCompressionPreference = new Preference(staticPluginContext);
        snapShotCompressionPreference.setTitle("Snap Shot JPG Compression Amount");
        snapShotCompressionPreference.setKey("snap_shot_compression_amount");
        snapShotCompressionPreference.setSummary("Set The Compression Amount For Snap Shot JPG Images.\n\nAmount: " +ssCompressionAmount);
        // This is a plain Preference with a click handler rather than an editable preference, so
        // its stored value changes only through the dialog opened here.
        snapShotCompressionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Called back by the dialog. It re-reads the key and leaves the summary as it was
                // when no value is stored.
                IOnPreferenceChangedCallback callback = new IOnPreferenceChangedCallback() {
                    @Override
                    public void onPreferenceChanged() {
                        String newValue = sharedPreferences.getString("snap_shot_compression_amount", null);
                        if(newValue != null){
                            snapShotCompressionPreference.setSummary("Set The Compression Amount For Snap Shot JPG Images.\n\nAmount: " + newValue);
                        }
                    }
                };
                NEOSDialogUtils.showCompressionAmountDialog(g, getActivity(), mapView, getResources(), sharedPreferences, callback);
                // Returning true marks the click as handled; every handler in this screen does the
                // same.
                return true;
            }
        });
        screen.addPreference(snapShotCompressionPreference);


        //User Manual
        userGuidePreference = new Preference(staticPluginContext);
        userGuidePreference.setTitle("User Guide");
        userGuidePreference.setKey("guide");
        userGuidePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Both guide entries open their documents through NEOSDialogUtils with the plugin
                // context and the hosting activity.
                NEOSDialogUtils.showPDF(staticPluginContext, getActivity());
                return true;
            }
        });
        screen.addPreference(userGuidePreference);

        setupGuidePreference = new Preference(staticPluginContext);
        setupGuidePreference.setTitle("Setup Guide");
        setupGuidePreference.setKey("guide");
        setupGuidePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                NEOSDialogUtils.showSetupPDF(staticPluginContext, getActivity());
                return true;
            }
        });
        screen.addPreference(setupGuidePreference);


        //Create About Dialog
        aboutPreference = new Preference(staticPluginContext);
        aboutPreference.setTitle("About NEOS");
        aboutPreference.setKey("about");
        aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                NEOSDialogUtils.showAboutDialog(getActivity(), getResources());
                return true;
            }
        });
        screen.addPreference(aboutPreference);

        //NEOS Board Configuration
        PreferenceCategory userSettingsCategory = new PreferenceCategory(g);
        userSettingsCategory.setTitle("NEOS Board Configuration Settings");
        screen.addPreference(userSettingsCategory);

        // Hands the whole board configuration flow to showConfirmBoardConfigurationDialog, along
        // with the map view, resources and preferences.
        boardConfiguration = new Preference(staticPluginContext);
        boardConfiguration.setTitle("Configure NEOS Board");
        boardConfiguration.setKey("configure");
        boardConfiguration.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                NEOSDialogUtils.showConfirmBoardConfigurationDialog(g, getActivity(), mapView, getResources(), sharedPreferences);
                return true;
            }
        });
        screen.addPreference(boardConfiguration);
    }





}
