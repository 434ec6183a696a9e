/*
 * Lazily creates one shared instance that, once init is given a MapView, registers a broadcast
 * receiver for the PICTURE_TRANSFER action on that view's context. unregister reaches the same
 * context through the stored MapView, so init must run before unregister.
 */
package com.galdetix.android.neosplugin.objects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.maps.MapView;

/**
 * Listens for picture transfer broadcasts.
 */
public class NeosFileTransferResolver {
    private static NeosFileTransferResolver instance;

    private NeosFileTransferResolver(){}

    private static final String TAG = "TransferResolver";

    public static final String PICTURE_TRANSFER = "com.galdetix.android.neosplugin.PICTURE_TRANSFER";

    private MapView mapView;

    public static NeosFileTransferResolver getInstance(){

        if(instance == null){
            instance = new NeosFileTransferResolver();
        }

        return instance;
    }

    public void init(MapView mapView){
        this.mapView = mapView;
        AtakBroadcast.DocumentedIntentFilter intentFilter = new AtakBroadcast.DocumentedIntentFilter();
        intentFilter.addAction(PICTURE_TRANSFER);
        intentFilter.addAction(PICTURE_TRANSFER);

        // Android 13 (TIRAMISU) and later take an explicit exported flag here; earlier versions
        // only offer the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mapView.getContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            mapView.getContext().registerReceiver(receiver, intentFilter);
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(PICTURE_TRANSFER)){
                intent.getExtras();
            }
        }
    };

    /**
     * Android throws IllegalArgumentException for a receiver that is not registered, so call this
     * once per init.
     */
    public void unregister(){
        mapView.getContext().unregisterReceiver(receiver);
    }
}
