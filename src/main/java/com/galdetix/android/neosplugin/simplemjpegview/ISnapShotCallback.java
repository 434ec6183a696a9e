/*
 * Listener told whether a still was saved, along with its timestamp.
 */
package com.galdetix.android.neosplugin.simplemjpegview;

public interface ISnapShotCallback {
    void onSnapShotDone(String time);
    void onSnapShotError(String time);
}
