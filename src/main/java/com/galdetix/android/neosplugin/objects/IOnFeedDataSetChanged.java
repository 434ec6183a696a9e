/*
 * Declares one no-argument callback for implementers to supply when notified.
 */
package com.galdetix.android.neosplugin.objects;

public interface IOnFeedDataSetChanged {

    public void onFeedDataSetChanged();
}
