/*
 * Lists snapshot image files with a centre-cropped thumbnail, name and size, decoding each image
 * in full on every bind. The owner fills the list with addSnapshot or clear and then refreshes it.
 * A row tap reports the file and its position to ISelectedSnapshot and sets selectedPosition,
 * which decides the highlighted row. deleteSelectedFile and removeSelectedListItem act on that
 * position, so a row must be selected before either is called, and both reset it to -1.
 */
package com.galdetix.android.neosplugin.adapters;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.neosplugin.objects.SelectableFile;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.android.neosplugin.utils.NeosUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Displays a listing of snapshots with snapshot properties
 * and whether it is the one selected.
 */
public class SnapshotsAdapter extends BaseAdapter {

    private static final String TAG = "SnapShotsAdapter";
    private static final int THUMBNAIL_SIZE = 64;

    /**
     * -1 means nothing is selected; otherwise the value is an index into snapshots.
     */
    private int selectedPosition = -1;

    private ArrayList<SelectableFile> snapshots = new ArrayList<>();

    private LayoutInflater pluginInflater;
    private MapView mapView;
    private Resources resources;

    private ISelectedSnapshot listener;

    public SnapshotsAdapter(LayoutInflater pluginInflater, MapView mapView, Resources resources, ISelectedSnapshot listener) {
        this.pluginInflater = pluginInflater;
        this.mapView = mapView;
        this.resources = resources;
        this.listener = listener;
    }

    /**
     * Deletes the selected file both from the adapter list and internal storage
     */
    public void deleteSelectedFile() {
        // Delete the file from storage
        File snapshotFile = getItem(selectedPosition).getFile();
        // delete() returns false on failure. The row then stays in the list, but the selection is
        // still cleared below.
        boolean deleted = snapshotFile.delete();

        if (deleted) {
            // Delete the file from the list
            snapshots.remove(selectedPosition);
        }

        selectedPosition = -1;

        // The refresh is posted through mapView and runs from its message queue.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return snapshots.size();
    }

    @Override
    public SelectableFile getItem(int position) {
        return snapshots.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = pluginInflater.inflate(resources.getLayout(R.layout.snapshot_list_item),
                    parent, false);
        }

        final SelectableFile snapShot = snapshots.get(position);

        TextView nameTextView = view.findViewById(R.id.snapshotName);
        ImageView thumbnailImage = view.findViewById(R.id.thumbnail);
        TextView fileSizeTextView = view.findViewById(R.id.filesize);

        // decodeFile loads the whole image, and extractThumbnail scales and centre-crops it to a
        // THUMBNAIL_SIZE square. For example, a 1920×1080 image becomes 64×64 taken from its
        // middle. decodeFile returns null for a file it cannot decode.
        Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(snapShot.getFile().getAbsolutePath()),
                THUMBNAIL_SIZE, THUMBNAIL_SIZE);

        thumbnailImage.setImageBitmap(bitmap);
        nameTextView.setText(snapShot.getFile().getName());
        // The listener is replaced on every bind, so a recycled row never reports a snapshot it
        // showed earlier.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSnapshotSelected(snapShot, position);

                // Set after the listener returns; the posted refresh then moves the highlight to
                // this row.
                selectedPosition = position;
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });

        fileSizeTextView.setText(NeosUtils.getSizeString(snapShot.getFile().length(), false));

        // The comparison is by index, so the highlight follows the position, not the file, if the
        // list changes without resetting the selection.
        if (position == selectedPosition) {
            view.setBackgroundColor(Color.parseColor("#000080"));
        } else {
            view.setBackgroundColor(0);
        }

        return view;
    }

    /**
     * Removes the selected file from the adapter list
     */
    public void removeSelectedListItem() {
        // Removes only the list entry; the file stays on disk.
        snapshots.remove(selectedPosition);
        selectedPosition = -1;
        mapView.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void setSelectedPosition(int selectedPosition) {
        // Passing -1 clears the highlight once the posted refresh runs.
        this.selectedPosition = selectedPosition;
        mapView.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void addSnapshot(SelectableFile snapshot) {
        // Does not refresh the list; the caller must call notifyDataSetChanged after adding.
        snapshots.add(snapshot);
    }

    public ArrayList<SelectableFile> getSnapshots() {
        // Returns the live list, not a copy.
        return snapshots;
    }

    public void clear() {
        // Leaves selectedPosition unchanged and does not refresh the list.
        snapshots.clear();
    }
}
