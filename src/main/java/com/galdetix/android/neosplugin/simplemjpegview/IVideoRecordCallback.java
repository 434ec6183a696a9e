package com.galdetix.android.neosplugin.simplemjpegview;

/**
 * Implemented by listeners told when a video recording has ended, or could not be made.
 */
public interface IVideoRecordCallback {
    void onVideoRecordingDone();
    void onVideoRecordingError();
}
