/*
 * Shows one row per sensor feed with its callsign, address and port, a stale or active colour, a
 * hand-jam icon and a delete button. A row is highlighted only when its address and port match the
 * stored "neos_camera_url" and "neos_camera_port" preferences and its sensor UID matches the
 * sensor SensorMetaDataManager reports as currently selected. Tapping a row writes that feed into
 * those preferences and then notifies the IChangeStreamCallback, so the next bind moves the
 * highlight. Status changes arrive through onSensorStatusChanged, which redraws every row.
 */
package com.galdetix.android.neosplugin.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.neosplugin.objects.SensorMetaData;
import com.galdetix.android.neosplugin.objects.SensorMetaDataManager;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.android.neosplugin.ui.IChangeStreamCallback;
import com.galdetix.android.neosplugin.utils.NEOSDialogUtils;
import com.galdetix.android.neosplugin.utils.SetupDialogUtil;

import java.util.ArrayList;

/**
 * Displays the list of available video feeds with the video
 * properties and whether it is the one selected.
 */
public class FeedAdapter extends BaseAdapter implements IOnSensorStatusUpdated {

    private static final String TAG = "FeedAdapter";

    private MapView mapView;
    private LayoutInflater inflater;
    private Context context;
    private Resources resources;
    private SharedPreferences sharedPreferences;
    private IChangeStreamCallback callback;
    /**
     * The adapter holds the caller's list itself, so entries the owner adds or removes show up on
     * the next notifyDataSetChanged.
     */
    private ArrayList<SensorMetaData> sensors;
    /**
     * Picks which delete dialog the trash button opens: the settings dialog when true, the map
     * dialog when false.
     */
    private boolean isFromSettings;

    // Only for use in plugin settings
    private Context prefContext;

    /**
     * Leaves prefContext null, so it suits callers passing isFromSettings false; the settings
     * delete dialog gets its context only from the other constructor.
     */
    public FeedAdapter(LayoutInflater inflater, Context context, MapView mapView, Resources resources,
                       SharedPreferences sharedPreferences, IChangeStreamCallback callback, ArrayList<SensorMetaData> sensors,
                       boolean isFromSettings) {
        this.mapView = mapView;
        this.inflater = inflater;
        this.resources = resources;
        this.context = context;
        this.sharedPreferences = sharedPreferences;
        this.callback = callback;
        this.sensors = sensors;
        this.isFromSettings = isFromSettings;
    }

    // Only for use in plugin settings
    public FeedAdapter(LayoutInflater inflater, Context context, Context prefContext, MapView mapView, Resources resources,
                       SharedPreferences sharedPreferences, IChangeStreamCallback callback, ArrayList<SensorMetaData> sensors,
                       boolean isFromSettings) {
        // prefContext is what the settings delete dialog receives when isFromSettings is true.
        this.prefContext = prefContext;
        this.mapView = mapView;
        this.inflater = inflater;
        this.resources = resources;
        this.context = context;
        this.sharedPreferences = sharedPreferences;
        this.callback = callback;
        this.sensors = sensors;
        this.isFromSettings = isFromSettings;
    }

    @Override
    public int getCount() {
        return sensors.size();
    }

    @Override
    public Object getItem(int position) {
        return sensors.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;

        if (view == null) {
            view = this.inflater.inflate(R.layout.feed_list_item_view, parent, false);
            holder = new ViewHolder();
            // Only the trash button is cached in the holder; the other child views are looked up
            // again on each bind.
            holder.imageButton = view.findViewById(R.id.trashBtn);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final TextView contactCallsignTextView = view.findViewById(R.id.feedCallsignTV);
        final TextView videoUrlTextView = view.findViewById(R.id.feedAddressTV);
        final View staleIndicatorView = view.findViewById(R.id.staleIndicator);
        final LinearLayout linearLayout = view.findViewById(R.id.feedContainer);
        final ImageView handJamImage = view.findViewById(R.id.handjam);

        holder.imageButton.setImageResource(R.drawable.trash_can_red_48_48);

        // A recycled row may have shown another sensor, so every text, listener, colour and
        // visibility below is set on each bind, not only after inflating.
        final SensorMetaData sensor = this.sensors.get(position);
        contactCallsignTextView.setText("Feed Callsign: " + sensor.getContactCallsign());

        String videoUrl = sensor.getVideoAddress();
        String videoPort = sensor.getVideoPort();

        videoUrlTextView.setText("Feed Address: " + videoUrl + ":" + videoPort);

        // With null defaults, no row is highlighted before any feed has been chosen, because the
        // equals checks below fail.
        String sharedPreferencesVideoUrl = sharedPreferences.getString("neos_camera_url", null);
        String sharedPreferencesVideoPort = sharedPreferences.getString("neos_camera_port", null);

        Log.d(TAG, "URL: " + sharedPreferencesVideoUrl);
        Log.d(TAG, "PORT: " + sharedPreferencesVideoPort);

        // All three conditions must hold, so two sensors with the same address and port are told
        // apart by UID. Because && short-circuits, the selected-sensor lookup runs only when both
        // address and port already match.
        if (videoUrl.equals(sharedPreferencesVideoUrl) && videoPort.equals(sharedPreferencesVideoPort)
                && sensor.getSensorUID().equals(SensorMetaDataManager.getInstance().getCurrentlySelectedSensor().getSensorUID())) {
            linearLayout.setBackgroundColor(Color.parseColor("#000080"));
        } else {
            // Colour 0 is fully transparent, which clears a highlight a recycled row may still
            // carry.
            linearLayout.setBackgroundColor(0);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On select set corresponding values in SharedPreferences

                sharedPreferences.edit()
                        .putString("neos_camera_url", sensor.getVideoAddress())
                        .putString("neos_camera_port", sensor.getVideoPort())
                        .putString("camera_label", sensor.getContactCallsign())
                        .commit();

                // commit() writes the preferences synchronously, so both callbacks already see the
                // new address, port and label. onChangeStreamCallback runs before
                // onSensorSelected.
                callback.onChangeStreamCallback();
                callback.onSensorSelected(sensor.getVideoAddress());

            }
        });

        holder.imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read when the button is clicked; only the settings path passes
                // prefContext.
                if (isFromSettings) {
                    SetupDialogUtil.showNEOSFeedsDeleteDialogConfig(prefContext, mapView, resources, sensor);
                } else {
                    NEOSDialogUtils.showNEOSFeedsDeleteDialog(mapView, resources, sensor);
                }
            }
        });

        if (sensor.isStale()) {
            staleIndicatorView.setBackgroundColor(resources.getColor(R.color.dark_grey));
        } else {
            staleIndicatorView.setBackgroundColor(resources.getColor(R.color.green));
        }

        // INVISIBLE keeps the icon's space in the layout, so rows with and without the icon keep
        // the same layout.
        if (sensor.isHandJam()) {
            handJamImage.setVisibility(View.VISIBLE);
        } else {
            handJamImage.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void onSensorStatusChanged() {
        // Posting through mapView runs notifyDataSetChanged from mapView's message queue rather
        // than from whichever thread reports the status change.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });

    }

    /**
     * Stored in the row's tag, so a recycled row reuses the trash button lookup instead of
     * searching for it again.
     */
    static class ViewHolder {
        ImageButton imageButton;
    }

}
