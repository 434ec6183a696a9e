/*
 * Declares one callback that receives a single uid string per call.
 */
package com.galdetix.android.neosplugin.objects;

public interface ITCPCallback {

    void onAddAddress(String uid);
}
