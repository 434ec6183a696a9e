// Stand-in for the map host's reference ellipsoid; only WGS 84 is used (the MGRS library works on it).
package com.galdetix.coremap.maps.coords;

public final class Ellipsoid {

    public static final Ellipsoid WGS_84 = new Ellipsoid();

    private Ellipsoid() {
    }
}
