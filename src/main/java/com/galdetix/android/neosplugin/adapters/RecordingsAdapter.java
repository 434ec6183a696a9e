/*
 * Lists video recording files and reads each file's duration and first frame with
 * MediaMetadataRetriever on every bind. The owner fills the list with addVideoRecording or clear
 * and then refreshes it. A row tap reports the file and its position to ISelectedRecording and
 * records selectedPosition, which decides the highlighted row. deleteSelectedFile and
 * removeSelectedListItem both act on selectedPosition, so a row must be selected before either is
 * called; afterwards both reset the selection to -1.
 */
package com.galdetix.android.neosplugin.adapters;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.util.Log;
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
import java.io.IOException;
import java.util.ArrayList;

/**
 * Displays a listing of video recordings with video properties
 * and whether it is the one selected.
 */
public class RecordingsAdapter extends BaseAdapter {

    private static final String TAG = "RecordingsAdapter";
    private static final int THUMBNAIL_SIZE = 64;

    /**
     * -1 means no row is selected. Any other value is an index into videoRecordings and must be in
     * range when the delete or remove methods run.
     */
    private int selectedPosition = -1;

    private ArrayList<SelectableFile> videoRecordings = new ArrayList<>();

    private LayoutInflater pluginInflater;
    private MapView mapView;
    private Resources resources;

    private ISelectedRecording listener;

    public RecordingsAdapter(LayoutInflater pluginInflater, MapView mapView, Resources resources,
                             ISelectedRecording listener) {
        this.pluginInflater = pluginInflater;
        this.mapView = mapView;
        this.resources = resources;
        this.listener = listener;
    }

    /**
     * Deletes the selected file from storage and removes it from the list
     */
    public void deleteSelectedFile() {

        // Delete the file from storage
        File videoRecordingFile = getItem(selectedPosition).getFile();
        // delete() returns false instead of throwing when the file cannot be removed. In that case
        // the row stays in the list, but the selection is still cleared.
        boolean deleted = videoRecordingFile.delete();

        if (deleted) {
            // Delete the file from the list
            videoRecordings.remove(selectedPosition);
        }

        // Cleared in both cases, so a later delete needs a fresh selection first, or getItem(-1)
        // throws IndexOutOfBoundsException.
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
        return videoRecordings.size();
    }

    @Override
    public SelectableFile getItem(int position) {
        return videoRecordings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, final View recordingView, final ViewGroup parent) {

        View view = recordingView;

        if (view == null) {
            view = pluginInflater.inflate(resources.getLayout(R.layout.recording_list_item),
                    parent, false);
        }

        final SelectableFile videoRecording = videoRecordings.get(position);

        final TextView nameTextView = view.findViewById(R.id.videoName);
        final ImageView thumbnailImage = view.findViewById(R.id.thumbnail);
        final TextView fileSizeTextView = view.findViewById(R.id.filesize);
        final TextView videoLengthTextView = view.findViewById(R.id.videoLength);

        // A new retriever is made for each bind and released after the try, so rows never share
        // one.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

        // A reused row may hold another file's listener, thumbnail and hidden size line: each bind
        // sets them afresh. A file still being written fails below, so the catch labels it in
        // progress and it keeps no click listener.
        view.setOnClickListener(null);
        thumbnailImage.setImageBitmap(null);
        fileSizeTextView.setVisibility(View.VISIBLE);
        try {
            // setDataSource throws for a file it cannot open or parse, which jumps to the catch
            // before any click listener is set.
            mediaMetadataRetriever.setDataSource(videoRecording.getFile().getAbsolutePath());

            // The duration comes back as a string of milliseconds. For example, "65000" is parsed
            // to 65000 and passed to NeosUtils for display. If the key is absent, the value is
            // null and Long.parseLong throws, which also lands in the catch.
            String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The thumbnail is the frame nearest the start (time 0 microseconds).
            Bitmap thumbnail = mediaMetadataRetriever.getFrameAtTime(0);

            thumbnailImage.setImageBitmap(thumbnail);
            videoLengthTextView.setText(NeosUtils.convertMillisecondsToHoursMinutesSeconds(Long.parseLong(time)));
            videoLengthTextView.setTextColor(Color.GREEN);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onVideoRecordingSelected(videoRecording, position);

                    // The selection is recorded after the listener returns. The posted refresh
                    // then repaints the visible rows, so the old highlight clears and this one
                    // appears.
                    selectedPosition = position;
                    mapView.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });

                }
            });

        } catch (Exception e) {
            Log.d(TAG, "Video not Ready Yet" + e);
            fileSizeTextView.setVisibility(View.GONE);
            videoLengthTextView.setText("Recording in Progress");
            videoLengthTextView.setTextColor(Color.RED);
        }

        try {
            // Runs whether or not the reads above succeeded, freeing the retriever on every bind.
            mediaMetadataRetriever.release();
        } catch (IOException ioe) {
            Log.d(TAG, "mediaMetadataRetriever IOException: " + ioe);
        }

        nameTextView.setText(videoRecording.getFile().getName());

        // The comparison is by index, so if rows are added or removed without resetting the
        // selection, the highlight follows the position rather than the file.
        if (position == selectedPosition) {
            view.setBackgroundColor(Color.parseColor("#000080"));
        } else {
            view.setBackgroundColor(0);
        }

        // The size is set even for an in-progress file; the catch has already hidden the size view
        // in that case.
        fileSizeTextView.setText(NeosUtils.getSizeString(videoRecording.getFile().length(), false));

        return view;
    }

    /**
     * Removes the selected item from the list
     */
    public void removeSelectedListItem() {

        // Drops only the list entry and leaves the file on disk, unlike deleteSelectedFile. A
        // valid selectedPosition is still required.
        videoRecordings.remove(selectedPosition);
        selectedPosition = -1;
        mapView.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Passing -1 clears the highlight. The refresh is posted, so it shows after mapView's queue
     * reaches it.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        mapView.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void addVideoRecording(SelectableFile videoRecording) {
        // Does not refresh the list; the caller must call notifyDataSetChanged after adding.
        videoRecordings.add(videoRecording);
    }

    public ArrayList<SelectableFile> getVideos() {
        // Returns the live list, so changes made through it act on the adapter directly.
        return videoRecordings;
    }

    public void clear() {
        // Does not refresh the list and leaves selectedPosition unchanged.
        videoRecordings.clear();
    }
}
