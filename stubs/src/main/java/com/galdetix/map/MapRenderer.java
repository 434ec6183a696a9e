// Stand-in for the map host's map renderer: holds the map's focus point and ground sample distance.
package com.galdetix.map;

import com.galdetix.coremap.maps.coords.GeoPoint;

public class MapRenderer {

    private volatile GeoPoint focus = new GeoPoint(0, 0);
    private volatile double gsd = 10.0;

    public GeoPoint getFocus() {
        return focus;
    }

    public void setFocus(GeoPoint focus) {
        this.focus = focus;
    }

    // Metres per screen pixel.
    public double getGsd() {
        return gsd;
    }

    public void setGsd(double gsd) {
        this.gsd = gsd;
    }
}
