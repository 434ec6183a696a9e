/*
 * Declares one no-argument callback for implementers to run on notification.
 */
package com.galdetix.android.neosplugin.objects;

public interface IOnPreferenceChangedCallback {

    void onPreferenceChanged();
}
