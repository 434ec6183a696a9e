package com.galdetix.android.neosplugin.adapters;

import com.galdetix.android.neosplugin.objects.SelectableFile;

/**
 * Allows the the Caller to be notified when a video recording
 * has been selected
 */
public interface ISelectedRecording {

    /**
     * Called to indicate that a video recording has been selected
     * @param file The video file
     * @param position The position of the video within the ListView
     */
    void onVideoRecordingSelected(SelectableFile file, int position);

}
