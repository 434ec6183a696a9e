// Stand-in for the map host's drop-down receiver: shows a fragment in the map screen's side pane.
package com.galdetix.android.dropdown;

import android.content.BroadcastReceiver;

import androidx.fragment.app.Fragment;

import com.galdetix.android.maps.MapView;
import com.galdetix.app.MapActivity;

public abstract class DropDownReceiver extends BroadcastReceiver {

    private final MapView mapView;
    private Fragment fragment;
    private a_2.b_2 listener;
    private String associationKey;
    private boolean retain;
    private boolean visible;

    protected DropDownReceiver(MapView mapView) {
        this.mapView = mapView;
    }

    protected abstract void disposeImpl();

    public void dispose() {
        if (visible) {
            closeDropDown();
        }
        disposeImpl();
    }

    public void setAssociationKey(String associationKey) {
        this.associationKey = associationKey;
    }

    public void setRetain(boolean retain) {
        this.retain = retain;
    }

    public Fragment getFragment() {
        return fragment;
    }

    // Width fraction lw is used (the pane sits beside the map); the other sizes are not needed here.
    public void showDropDown(Fragment fragment, double lw, double lh, double pw, double ph,
            boolean ignoreBack, boolean switchable, a_2.b_2 listener) {
        MapActivity activity = (MapActivity) mapView.getContext();
        DropDownReceiver open = activity.getOpenDropDown();
        if (open != null && open != this) {
            open.closeDropDown();
        }
        this.fragment = fragment;
        this.listener = listener;
        activity.getSupportFragmentManager().beginTransaction()
                .replace(activity.getDropDownPane().getId(), fragment)
                .commitNowAllowingStateLoss();
        activity.showDropDownPane(lw);
        activity.setOpenDropDown(this);
        visible = true;
        if (listener != null) {
            listener.onDropDownVisible(true);
        }
    }

    public void closeDropDown() {
        if (!visible) {
            return;
        }
        MapActivity activity = (MapActivity) mapView.getContext();
        activity.getSupportFragmentManager().beginTransaction()
                .remove(fragment)
                .commitNowAllowingStateLoss();
        activity.hideDropDownPane();
        if (activity.getOpenDropDown() == this) {
            activity.setOpenDropDown(null);
        }
        visible = false;
        if (listener != null) {
            listener.onDropDownClose();
        }
    }

    protected boolean onBackButtonPressed() {
        return false;
    }

    public boolean backButtonPressed() {
        return onBackButtonPressed();
    }
}
