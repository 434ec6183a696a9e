/*
 * Declares one no-argument callback, onRebooting, for implementers to supply.
 */
package com.galdetix.android.neosplugin.objects;

public interface IRebootCallback {
    public void onRebooting();
}
