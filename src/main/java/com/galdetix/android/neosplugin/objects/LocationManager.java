package com.galdetix.android.neosplugin.objects;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.galdetix.android.maps.MapView;
import com.galdetix.coremap.maps.coords.GeoPoint;

import java.text.DecimalFormat;

/**
 * Lazily created singleton that polls the self marker every 500 ms after init and forwards lat and
 * lon to a single callback.
 */
public class LocationManager {

    private static LocationManager instance;
    private static final String TAG = "LocationManager";

    private LocationManager(){}

    private MapView mapView;
    private Context pluginContext;
    private Resources resources;
    private final Handler locationHandler = new Handler();
    /**
     * Always eight decimals, e.g. 12.5 becomes "12.50000000".
     */
    private DecimalFormat df = new DecimalFormat("0.00000000");

    String selfLat;
    String selfLon;
    GeoPoint selfPosition;


    public static LocationManager getInstance(){

        if(instance == null){
            instance = new LocationManager();
        }

        return instance;
    }

    IOnLocationUpdated callback;

    private final Runnable locationRunnable = new Runnable() {
        @Override
        public void run() {
            // The read runs on its own thread, so the callback below can see the previous tick's
            // values, or nulls on the first tick. The lock keeps lat and lon from the same read.
            getLocation();
            synchronized (LocationManager.this) {
                if(callback != null) {
                    callback.onLocationUpdated(selfLat, selfLon);
                }
            }

            locationHandler.postDelayed(this, 500);//Runnable will be called every 500 milliseconds.
        }
    };


    private void getLocation(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (LocationManager.this) {
                    selfPosition = mapView.getSelfMarker().getPoint();
                    selfLat = df.format(selfPosition.getLatitude());
                    selfLon = df.format(selfPosition.getLongitude());
                }
            }
        }).start();

    }


    /**
     * Must run before the first tick, because the runnable dereferences mapView; each call starts
     * the polling chain again, replacing one that is still posted.
     */
    public void init(Resources resources, Context context, MapView mapView) {
        this.resources = resources;
        this.pluginContext = context;
        this.mapView = mapView;

        startLocationRunnable();
    }


    private void startLocationRunnable() {
        stopLocationRunnable();
        locationHandler.postDelayed(locationRunnable, 1000);//First run after one second.
    }


    public void stopLocationRunnable() {
        locationHandler.removeCallbacks(locationRunnable);
    }



    /**
     * Holds one callback; a later registration replaces the earlier one, and null is ignored.
     */
    public void registerLocationCallback(IOnLocationUpdated callback) {
        if(callback != null) {
            this.callback = callback;
        }

    }



    public void unregisterLocationCallback(IOnLocationUpdated callback) {
        if(callback != null && callback == this.callback) {
            this.callback = null;
        }
    }


}
