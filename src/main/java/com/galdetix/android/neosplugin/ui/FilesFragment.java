/*
 * Lists the .mp4 recordings and the .jpg/.png snapshots from two directories in two adapters and
 * shows one list at a time as a tab. The user can then delete, rename, send, play or view the
 * selected item. initialize must run before the view is created, because onCreateView uses the
 * inflater, map view and resources it stores. The adapters report taps through the
 * ISelectedRecording and ISelectedSnapshot callbacks, which record the file and index and enable
 * the action buttons; switching tabs or finishing a delete or rename clears them again. currentTab
 * decides which adapter and directory each action works on.
 */
package com.galdetix.android.neosplugin.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import atak.core.mv;

import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.missionpackage.file.MissionPackageManifest;
import com.galdetix.android.neosplugin.adapters.ISelectedRecording;
import com.galdetix.android.neosplugin.adapters.ISelectedSnapshot;
import com.galdetix.android.neosplugin.adapters.RecordingsAdapter;
import com.galdetix.android.neosplugin.adapters.SnapshotsAdapter;
import com.galdetix.android.neosplugin.objects.SelectableFile;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.android.neosplugin.utils.NeosUtils;

import java.io.File;
import java.util.UUID;

public class FilesFragment extends Fragment implements View.OnClickListener,
        ISelectedRecording, ISelectedSnapshot {


    private ListView snapshots, videoRecordings;
    private Button recordingsBtn, snapshotsBtn;
    private Button deleteBtn, sendBtn, renameBtn, playBtn, viewBtn;
    private SnapshotsAdapter snapshotsAdapter;
    private RecordingsAdapter videoAdapter;
    private Context pluginContext;
    private LayoutInflater pluginInflater = null;
    private View view;
    private MapView mapView;
    private Resources resources;
    /**
     * Set by the selection callbacks and read by delete, rename, send, play and view; those
     * callbacks are what enable the buttons that use it.
     */
    private SelectableFile currentlySelectedFile;
    /**
     * initialTab stays as passed to initialize; currentTab follows whichever list is shown and is
     * handed on to the play and view fragments.
     */
    private TabState initialTab, currentTab;
    /**
     * Position reported by the adapter, passed with the full list to the playback or snapshot
     * viewer.
     */
    private int currentlySelectedFileIndex;
    private SharedPreferences sharedPreferences;
    private final static String TAG = "FilesFragment";

    /**
     * Must be called before the fragment is attached; currentTab starts out equal to initialTab.
     */
    public void initialize(Context pluginContext, MapView mapView, LayoutInflater pluginInflater, Resources resources,
    SharedPreferences sharedPreferences, TabState initialTab) {
        this.pluginContext = pluginContext;
        this.resources = resources;
        this.mapView = mapView;
        this.pluginInflater = pluginInflater;
        this.sharedPreferences = sharedPreferences;
        this.initialTab = initialTab;
        currentTab = initialTab;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Drops whatever the container already holds; the layout is inflated with the stored
        // pluginInflater, not the inflater argument, and with no root.
        container.removeAllViews();
        view = pluginInflater.inflate(R.layout.files_fragment_view, null);
        deleteBtn = view.findViewById(R.id.delete);
        renameBtn = view.findViewById(R.id.rename);
        sendBtn = view.findViewById(R.id.send);
        playBtn = view.findViewById(R.id.play);
        viewBtn = view.findViewById(R.id.view);
        recordingsBtn = view.findViewById(R.id.videoRecordingsBtn);
        snapshotsBtn = view.findViewById(R.id.snapShotBtn);
        Button backBtn = view.findViewById(R.id.back);

        playBtn.setOnClickListener(this);
        viewBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        renameBtn.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        recordingsBtn.setOnClickListener(this);
        snapshotsBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);

        videoAdapter = new RecordingsAdapter(pluginInflater, mapView, resources, this);

        // Only names ending in .mp4 are added; listing order is whatever the directory returns.
        File[] recordingsList = NeosUtils.getVideoRecordingsDir().listFiles();
        for (File f : recordingsList) {
            if (f.getName().endsWith(".mp4")) {
                videoAdapter.addVideoRecording(new SelectableFile(f));
            }
        }
        videoRecordings = view.findViewById(R.id.neosRecordings);
        videoRecordings.setAdapter(videoAdapter);

        snapshotsAdapter = new SnapshotsAdapter(pluginInflater, mapView, resources, this);
        File[] snapshotsList = NeosUtils.getSnapshotDir().listFiles();
        for (File f: snapshotsList) {
            // The match is case-sensitive, so "shot.JPG" is skipped while "shot.jpg" is listed.
            if (f.getName().endsWith(".jpg") || f.getName().endsWith(".png")) {
                snapshotsAdapter.addSnapshot(new SelectableFile(f));

            }
        }
        snapshots = view.findViewById(R.id.neosSnapShots);
        snapshots.setAdapter(snapshotsAdapter);

        // For RECORDINGS1 nothing is called here, so list visibility and button states are
        // whatever the layout defines.
        if (initialTab == TabState.SNAPSHOTS1) {
            showSnapShots();
        }

        Log.d(TAG, "View Created");
        return view;
    }

    @Override
    public void onClick(View view) {
        // Dispatch by view id; clicks from any other id fall through with no effect.
        switch(view.getId()) {
            case R.id.videoRecordingsBtn:
                showRecordings();
                break;
            case R.id.snapShotBtn:
                showSnapShots();
                break;
            case R.id.delete:
                showDeleteDialog();
                break;
            case R.id.rename:
                showRenameDialog();
                break;
            case R.id.send:
                sendSelectedFile();
                break;
            case R.id.play:
                showPlaybackView();
                break;
            case R.id.view:
                showSnapshotView();
                break;
            case R.id.back:
                back();
                break;
        }
    }

    @Override
    public void onSnapshotSelected(SelectableFile file, int index) {
        // A snapshot selection enables view but leaves play as it was.
        deleteBtn.setEnabled(true);
        renameBtn.setEnabled(true);
        sendBtn.setEnabled(true);
        viewBtn.setEnabled(true);
        currentlySelectedFile = file;
        currentlySelectedFileIndex = index;
    }

    @Override
    public void onVideoRecordingSelected(SelectableFile file, int index) {
        // A recording selection enables play but leaves view as it was.
        deleteBtn.setEnabled(true);
        renameBtn.setEnabled(true);
        sendBtn.setEnabled(true);
        playBtn.setEnabled(true);
        currentlySelectedFile = file;
        currentlySelectedFileIndex = index;
    }

    /**
     * These lifecycle overrides only call the superclass.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Which list is showing; also passed to the play and view fragments.
     */
    public enum TabState {
        RECORDINGS1,
        SNAPSHOTS1
    }

    /**
     * The tab's own button is disabled so it can't be pressed again, play replaces view, and
     * setSelectedPosition(-1) clears the adapter selection so all actions stay off until a new
     * item is picked.
     */
    private void showRecordings() {
        videoRecordings.setVisibility(View.VISIBLE);
        recordingsBtn.setEnabled(false);
        snapshots.setVisibility(View.GONE);
        snapshotsBtn.setEnabled(true);
        playBtn.setVisibility(View.VISIBLE);
        viewBtn.setVisibility(View.GONE);
        videoAdapter.setSelectedPosition(-1);
        deleteBtn.setEnabled(false);
        renameBtn.setEnabled(false);
        sendBtn.setEnabled(false);
        playBtn.setEnabled(false);
        currentTab = TabState.RECORDINGS1;
    }

    /**
     * Mirror of showRecordings for the snapshot list, with view shown instead of play.
     */
    private void showSnapShots() {
        videoRecordings.setVisibility(View.GONE);
        recordingsBtn.setEnabled(true);
        snapshots.setVisibility(View.VISIBLE);
        snapshotsBtn.setEnabled(false);
        playBtn.setVisibility(View.GONE);
        viewBtn.setVisibility(View.VISIBLE);
        snapshotsAdapter.setSelectedPosition(-1);
        deleteBtn.setEnabled(false);
        renameBtn.setEnabled(false);
        sendBtn.setEnabled(false);
        viewBtn.setEnabled(false);
        currentTab = TabState.SNAPSHOTS1;
    }

    private void showDeleteDialog() {

        // The dialog is built on the map view's context, and it can't be cancelled, so only No or
        // Yes closes it.
        AlertDialog alertDialog = new AlertDialog.Builder(mapView.getContext()).create();
        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources,
                R.drawable.neos_official_logo_80_80_white));

        alertDialog.setTitle("Delete");
        alertDialog.setMessage("Are you sure you want to delete: " + currentlySelectedFile.getFile().getName() + "?");
        alertDialog.setIcon(drawable);
        alertDialog.setCancelable(false);

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The adapter for the current tab handles its own selected entry; the other list
                // is left alone.
                if (currentTab == TabState.RECORDINGS1) {
                    videoAdapter.deleteSelectedFile();

                } else {
                    snapshotsAdapter.deleteSelectedFile();
                }

                // With the selection consumed, all five actions are turned off until another item
                // is selected.
                deleteBtn.setEnabled(false);
                sendBtn.setEnabled(false);
                renameBtn.setEnabled(false);
                playBtn.setEnabled(false);
                viewBtn.setEnabled(false);
            }
        });

        alertDialog.show();
    }

    /**
     * The user types only the base name; the extension label beside the field is fixed from the
     * tab and the old name.
     */
    private void showRenameDialog() {

        AlertDialog alertDialog = new AlertDialog.Builder(mapView.getContext()).create();
        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources,
                R.drawable.neos_official_logo_80_80_white));
        View v = pluginInflater.inflate(resources.getLayout(R.layout.rename_dialog), null);
        final TextView message = v.findViewById(R.id.message);
        final TextView extension = v.findViewById(R.id.extension);
        final EditText renameET = v.findViewById(R.id.rename);

        message.setText("Rename " + currentlySelectedFile.getFile().getName());
        final File oldFile = currentlySelectedFile.getFile();

        // Recordings always take .mp4; snapshots keep whichever of .jpg or .png the old name ends
        // in.
        if (currentTab == TabState.RECORDINGS1) {
            extension.setText(".mp4");
        } else {
            if (oldFile.getName().endsWith(".jpg")) {
                extension.setText(".jpg");
            } else if (oldFile.getName().endsWith(".png")) {
                extension.setText(".png");
            }
        }

        alertDialog.setTitle("Rename");
        alertDialog.setView(v);
        alertDialog.setIcon(drawable);
        alertDialog.setCancelable(false);

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
            }
        });

        // A positive button has to be registered here for the dialog to create it; this empty
        // listener is swapped out in onShow.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Replace the positive button's listener so the dialog stays open when the name is invalid
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog alertDialog = (AlertDialog) dialogInterface;
                Button posBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                posBtn.setText("Confirm");
                posBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String newFileName = renameET.getText().toString();
                        // Stays "error" only when a snapshot's old name ends in neither .jpg nor
                        // .png.
                        String compareToFileName = "error";

                        if (currentTab == TabState.RECORDINGS1) {
                            compareToFileName = newFileName + ".mp4";
                        } else {
                            if (oldFile.getName().endsWith(".jpg")) {
                                compareToFileName = newFileName + ".jpg";
                            } else if (oldFile.getName().endsWith(".png")) {
                                compareToFileName = newFileName + ".png";
                            }
                        }

                        Log.d(TAG, "new files name: " + newFileName);

                        // An empty entry shows a toast and returns, and the dialog stays open for
                        // another try.
                        if (newFileName.length() <= 0) {
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(pluginContext,
                                            "Enter a new file name",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                        // The directory is scanned for the full target name: typing "clip" on the
                        // recordings tab checks "clip.mp4". A match, including the old file's own
                        // name, shows a toast and keeps the dialog open.
                        if (currentTab == TabState.RECORDINGS1) {
                            for (File file : NeosUtils.getVideoRecordingsDir().listFiles()) {
                                if (file.getName().equals(compareToFileName)) {
                                    mapView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(pluginContext,
                                                    "Recording already exists with this name",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    return;
                                }
                            }
                        } else {
                            for (File file : NeosUtils.getSnapshotDir().listFiles()) {
                                if (file.getName().equals(compareToFileName)) {
                                    mapView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(pluginContext,
                                                    "Snapshot already exists with this name",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    return;
                                }
                            }
                        }

                        // The dialog is closed before the rename is tried, so a failure toast
                        // appears after it is gone.
                        alertDialog.dismiss();
                        if (currentTab == TabState.RECORDINGS1) {
                            // The new path is in the same directory as the old file: old "a.mp4"
                            // with input "clip" becomes "clip.mp4" beside it.
                            File newFile = new File(oldFile.getParentFile().getAbsoluteFile(), newFileName + ".mp4");
                            // A rename that fails on disk leaves the list as it is.
                            if (!oldFile.renameTo(newFile)) {
                                Toast.makeText(pluginContext, "Rename failed", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The selected entry is replaced by one for the renamed path, and the
                            // list refresh is posted to the map view.
                            videoAdapter.removeSelectedListItem();
                            videoAdapter.addVideoRecording(new SelectableFile(newFile));
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    videoAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            // Adds the same extension used in the collision check; for example,
                            // "pic" for old "a.png" becomes "pic.png".
                            if (oldFile.getName().endsWith(".jpg")) {
                                newFileName += ".jpg";
                            } else if (oldFile.getName().endsWith(".png")) {
                                newFileName += ".png";
                            }

                            File newFile = new File(oldFile.getParentFile().getAbsoluteFile(), newFileName);
                            if (!oldFile.renameTo(newFile)) {
                                Toast.makeText(pluginContext, "Rename failed", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            snapshotsAdapter.removeSelectedListItem();
                            snapshotsAdapter.addSnapshot(new SelectableFile(newFile));
                            mapView.post(new Runnable() {
                                @Override
                                public void run() {
                                    snapshotsAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                        // The renamed item is no longer selected, so every action is disabled
                        // again.
                        deleteBtn.setEnabled(false);
                        sendBtn.setEnabled(false);
                        renameBtn.setEnabled(false);
                        playBtn.setEnabled(false);
                        viewBtn.setEnabled(false);
                    }
                });

            }
        });

        alertDialog.show();

    }

    private void sendSelectedFile() {
        Log.d(TAG, "SelectedFile to send: " + currentlySelectedFile.getFile().getAbsolutePath());
        // The choice of send path depends only on whether the absolute path ends in .mp4.
        if (currentlySelectedFile.getFile().getAbsolutePath().endsWith(".mp4")) {
            // Recordings go out as a contact-list intent carrying the file path and
            // disableBroadcast set to true.
            Intent sendIntent = new Intent("mil.arl.atak.CONTACT_LIST");
            sendIntent.putExtra("disableBroadcast", true);
            sendIntent.putExtra("filename", currentlySelectedFile.getFile().getAbsolutePath());
            AtakBroadcast.a().a(sendIntent);
        } else {
            Log.d(TAG, "else");
            // Other files are packaged in a manifest titled with the current date and time, and
            // the file is added under a fresh random UUID string; the boolean result of mv.a is
            // only logged.
            String title = "NeosFileTransfer " + NeosUtils.getDateTime();
            MissionPackageManifest manifest = mv.a(title, true,
            false, "com.galdetix.android.neosplugin.PICTURE_TRANSFER");
            manifest.addFile(currentlySelectedFile.getFile(), UUID.randomUUID().toString());
            boolean success = mv.a(manifest, null, false);
            Log.d(TAG, "was success? " + success);
        }
    }

    /**
     * Hands the whole recording list and the selected index to the new fragment, then replaces the
     * contents of parentFragmentContainer with it.
     */
    private void showPlaybackView() {
        PlayBackFragment playBack = new PlayBackFragment();
        playBack.initialize(pluginContext, mapView, pluginInflater, resources, sharedPreferences,
                currentlySelectedFile.getFile(), videoAdapter.getVideos(),
                currentlySelectedFileIndex, currentTab);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.parentFragmentContainer, playBack);
        transaction.commit();
    }

    /**
     * Same as showPlaybackView, but using the snapshot list and ViewSnapshotFragment.
     */
    private void showSnapshotView() {
        ViewSnapshotFragment viewSnapshot = new ViewSnapshotFragment();
        viewSnapshot.initialize(pluginContext, mapView, pluginInflater, resources, sharedPreferences,
                currentlySelectedFile.getFile(), snapshotsAdapter.getSnapshots(),
                currentlySelectedFileIndex, currentTab);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.parentFragmentContainer, viewSnapshot);
        transaction.commit();
    }

    /**
     * Puts a fresh ParentFragment into filesFragmentContainer, a different container from the one
     * play and view use.
     */
    private void back() {
        ParentFragment parent = new ParentFragment();
        parent.initialize(pluginContext, mapView, pluginInflater, resources, sharedPreferences, false);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.filesFragmentContainer, parent);
        transaction.commit();

    }

}
