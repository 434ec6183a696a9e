/*
 * Declares one callback receiving latitude and longitude as strings, which LocationManager formats
 * to eight decimals.
 */
package com.galdetix.android.neosplugin.objects;

public interface IOnLocationUpdated {

    public void onLocationUpdated(String lat, String lon);
}
