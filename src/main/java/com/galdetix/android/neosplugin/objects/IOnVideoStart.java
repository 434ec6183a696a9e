/*
 * Declares one no-argument callback, onVideoStarting, for implementers to supply.
 */
package com.galdetix.android.neosplugin.objects;

public interface IOnVideoStart {
    public void onVideoStarting();
}
