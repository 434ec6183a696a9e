package com.galdetix.android.neosplugin.adapters;

/**
 * Implemented by Classes that want to be notified of Changes to the Stale and Active Status of the Sensors
 */

public interface IOnSensorStatusUpdated {

    /**
     * Carries no arguments, so implementers re-read sensor state themselves.
     */
    void onSensorStatusChanged();

}
