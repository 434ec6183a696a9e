/*
 * Lists the regular files ending in ".png" that are in the reticle directory when the adapter is
 * built, showing a 256×256 preview and the file name for each. The row whose name equals the
 * stored "neos_reticle_file" preference (default "No Reticle.png") is highlighted. A tap passes
 * that File to ISelectedReticleFile. Both the file list and the current reticle name are read once
 * in the constructor, so later changes on disk or in preferences appear only in a new adapter.
 */
package com.galdetix.android.neosplugin.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.android.neosplugin.utils.NeosUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Displays a listing of the PNG reticle files in the reticle directory.
 */
public class ReticleFilesAdapter extends BaseAdapter {

    private static final String TAG = "ReticleFilesAdapter";

    private ArrayList<File> reticleFiles = new ArrayList<>();

    private LayoutInflater inflater;
    private Context pluginContext;
    private String currentReticleFile;
    private Resources resources;
    private SharedPreferences sharedPreferences;
    private ISelectedReticleFile listener;

    public ReticleFilesAdapter(LayoutInflater inflater,
                               SharedPreferences sharedPreferences, Resources resources, Context pluginContext,
                               ISelectedReticleFile listener) {
        this.inflater = inflater;
        this.resources = resources;
        this.pluginContext = pluginContext;
        this.sharedPreferences = sharedPreferences;
        this.listener = listener;
        // Compared with each file's bare name in getView, so the stored value must be a file name,
        // not a path.
        currentReticleFile = sharedPreferences.getString("neos_reticle_file", "No Reticle.png");

        // listFiles returns null when the directory is missing or unreadable, so the directory
        // must exist before the adapter is constructed.
        File downloadDir = NeosUtils.getInstance().getReticleDir();

        // The order follows listFiles and is not sorted. The suffix test is case-sensitive, so a
        // file named "cross.PNG" is skipped.
        for (File file: downloadDir.listFiles()) {
            if (file.isFile() && file.getName().endsWith(".png")) {
                reticleFiles.add(file);
            }
        }

    }

    @Override
    public int getCount() {
        return reticleFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return reticleFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.reticle_file_list_item, parent, false);
        }

        final File reticleFile = reticleFiles.get(position);

        TextView nameTextView = view.findViewById(R.id.reticleFileNameTV);
        final ImageView imageView = view.findViewById(R.id.thumbnail);
        final RelativeLayout reticleFileContainer = view.findViewById(R.id.reticleFileContainer);

        // try-with-resources closes the stream after decoding. An IOException raised on close is
        // logged under "Closing the file".
        try (FileInputStream stream = new FileInputStream(reticleFile)) {
            // Decodes the whole image on every bind and stretches it to 256×256 without filtering,
            // ignoring aspect ratio. A file that does not decode shows no thumbnail.
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            imageView.setImageBitmap(bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, 256, 256, false));
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File Not Found: " + e);
        } catch (IOException e) {
            Log.e(TAG, "Closing the file: " + e);
        }

        nameTextView.setText(reticleFile.getName());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only notifies; the highlight does not move, since currentReticleFile is set only
                // in the constructor.
                listener.onReticleFileSelected(reticleFile);
            }
        });

        // An exact, case-sensitive name match: with the default "No Reticle.png", a file named "no
        // reticle.png" would not be highlighted.
        if (reticleFile.getName().equals(currentReticleFile)) {
            reticleFileContainer.setBackgroundColor(Color.parseColor("#000080"));
        } else {
            // A transparent background clears a highlight left on a recycled row.
            reticleFileContainer.setBackgroundColor(0);
        }

        return view;
    }

}
