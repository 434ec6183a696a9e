package com.galdetix.android.neosplugin.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.neosplugin.objects.SelectableFile;
import com.galdetix.android.neosplugin.plugin.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows one snapshot of the list, steps through the list with Previous and Next (wrapping at
 * either end) and goes back to the file list on the tab it came from.
 */
public class ViewSnapshotFragment extends Fragment implements View.OnClickListener {

    private Context context;
    private MapView mapView;
    private LayoutInflater pluginInflater;
    private Resources resources;
    private SharedPreferences sharedPreferences;
    private File snapshotToView;
    private ArrayList<SelectableFile> snapshots;
    private int currentIndex;
    private FilesFragment.TabState currentTab;

    private ImageView image;
    private TextView title, index;

    /**
     * Must be called before the view is created. currentIndex is the zero-based position of
     * snapshotToView in snapshots.
     */
    public void initialize(Context context, MapView mapView, LayoutInflater pluginInflater, Resources resources, SharedPreferences sharedPreferences, File snapshotToView, ArrayList<SelectableFile> snapshots, int currentIndex, FilesFragment.TabState currentTab) {
        this.context = context;
        this.mapView = mapView;
        this.pluginInflater = pluginInflater;
        this.resources = resources;
        this.sharedPreferences = sharedPreferences;
        this.snapshotToView = snapshotToView;
        this.snapshots = snapshots;
        this.currentIndex = currentIndex;
        this.currentTab = currentTab;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // As in PlayBackFragment: the container's earlier view goes, the plugin inflater is used.
        container.removeAllViews();
        View view = pluginInflater.inflate(R.layout.view_snapshot_fragment_view, null);
        image = view.findViewById(R.id.snapshotImage);
        title = view.findViewById(R.id.title);
        index = view.findViewById(R.id.index);
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.previous).setOnClickListener(this);
        view.findViewById(R.id.next).setOnClickListener(this);
        show(snapshotToView);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                showNewFilesView();
                break;
            case R.id.previous:
                currentIndex = (currentIndex - 1 + snapshots.size()) % snapshots.size();
                show(snapshots.get(currentIndex).getFile());
                break;
            case R.id.next:
                currentIndex = (currentIndex + 1) % snapshots.size();
                show(snapshots.get(currentIndex).getFile());
                break;
        }
    }

    private void show(File snapshot) {
        image.setImageBitmap(BitmapFactory.decodeFile(snapshot.getAbsolutePath()));
        title.setText(snapshot.getName());
        index.setText((currentIndex + 1) + " of " + snapshots.size());
    }

    /**
     * Mirrors PlayBackFragment's back: the file list, reopened on currentTab, goes into this
     * fragment's own container.
     */
    private void showNewFilesView() {
        FilesFragment frag = new FilesFragment();
        frag.initialize(context, mapView, pluginInflater, resources, sharedPreferences, currentTab);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.viewSnapshotFragmentContainer, frag);
        transaction.commit();
    }
}
