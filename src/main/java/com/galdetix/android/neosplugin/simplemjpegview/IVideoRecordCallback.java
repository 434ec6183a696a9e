package com.galdetix.android.neosplugin.simplemjpegview;

/**
 * Implemented by listeners told when a video recording has ended.
 */
public interface IVideoRecordCallback {
    void onVideoRecordingDone();
}
