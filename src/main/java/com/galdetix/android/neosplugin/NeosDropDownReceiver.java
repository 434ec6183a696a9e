/*
 * Receives the plugin's broadcast intents and turns them into drop-down actions: it shows a single
 * ParentFragment, closes it, or passes a video display request to the IOnVideoStart callback given
 * at construction. The constructor builds and initializes the fragment once, and later intents
 * show it, destroy it and show it again.
 */
package com.galdetix.android.neosplugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;

import com.galdetix.android.dropdown.DropDownReceiver;
import com.galdetix.android.dropdown.a_2;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.neosplugin.objects.IOnVideoStart;
import com.galdetix.android.neosplugin.ui.ParentFragment;
import com.galdetix.coremap.log.Log;

public class NeosDropDownReceiver extends DropDownReceiver implements
        a_2.b_2 {

    public static final String TAG = "NeosDropDownReceiver";

    public static final String SHOW_PLUGIN = "com.galdetix.android.neosplugin.SHOW_PLUGIN";

    public static final String DISPLAY_VIDEO = "com.galdetix.maps.video.DISPLAY";

    public static final String CLOSE_PLUGIN = "com.galdetix.android.neosplugin.CLOSE_PLUGIN";

    private final Context pluginContext;
    private final MapView mapView;

    /**
     * Created once per receiver. CLOSE_PLUGIN destroys it, but the next SHOW_PLUGIN shows this
     * same instance again.
     */
    private ParentFragment parentFragment;
    private SharedPreferences sharedPreferences;
    private IOnVideoStart callback;

    /**************************** CONSTRUCTOR *****************************/

    public NeosDropDownReceiver(final MapView mapView,
            final Context context,
            IOnVideoStart callback) {
        super(mapView);

        this.pluginContext = context;
        this.mapView = mapView; //not used
        // The preferences come from the map view's context, not the plugin context, so this is the
        // same store that NeosMapComponent seeds and listens to.
        sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(mapView
                        .getContext());
        this.callback = callback;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        parentFragment = new ParentFragment();
        parentFragment.initialize(context, mapView, inflater,
                context.getResources(), sharedPreferences, true);
    }

    /**************************** PUBLIC METHODS *****************************/

    public void disposeImpl() {
    }

    /**************************** INHERITED METHODS *****************************/

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "showing plugin drop down with intent = " + intent.getAction());

        // Any other action falls through all three branches and is ignored.
        if (intent.getAction().equals(SHOW_PLUGIN)) {
            // This is the same key that the NEOS preference screen is registered under in
            // NeosMapComponent.
            setAssociationKey("NEOSPreferences");
            showDropDown(parentFragment, 0.625, 1.0, 1.0,
                    0.625, false,
                    false, this);

            setRetain(false);

        } else if (intent.getAction().equals(DISPLAY_VIDEO)) {
            Log.d(TAG, "intent = DISPLAY VIDEO");
            // This only forwards the request; the callback decides whether an overlay appears.
            callback.onVideoStarting();

        } else if (intent.getAction().equals(CLOSE_PLUGIN)) {
            // The fragment is torn down before the drop-down closes.
            parentFragment.onDestroy();
            closeDropDown();
        }
    }

    @Override
    public void onDropDownSelectionRemoved() {
    }

    @Override
    public void onDropDownVisible(boolean v) {
    }

    @Override
    public void onDropDownSizeChanged(double width, double height) {
    }

    @Override
    public void onDropDownClose() {
    }

    @Override
    protected boolean onBackButtonPressed() {
        // Back presses are forwarded to the fragment, and the method returns true on every call.
        parentFragment.handleBackPressed();
        return true;
    }
}
