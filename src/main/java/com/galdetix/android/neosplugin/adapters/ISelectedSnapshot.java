package com.galdetix.android.neosplugin.adapters;

import com.galdetix.android.neosplugin.objects.SelectableFile;

/**
 * Allows the the Caller to be notified when a snapshot has been selected
 */
public interface ISelectedSnapshot {

    /**
     * Called to indicate that a snapshot has been selected
     * @param file The snapshot image
     * @param position The position of the snapshot within the ListView
     */
    void onSnapshotSelected(SelectableFile file, int position);

}
