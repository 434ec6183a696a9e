/*
 * Listener for numeric stream states, such as 3 for an error.
 */
package com.galdetix.android.neosplugin.simplemjpegview;

public interface MjpegCallback {
    void onStateChange(int state);

}
