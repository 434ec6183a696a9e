// Stand-in for the map host's point-with-metadata result of a screen-to-map conversion.
package com.galdetix.coremap.maps.coords;

public class GeoPointMetaData {

    private final GeoPoint point;

    public GeoPointMetaData(GeoPoint point) {
        this.point = point;
    }

    public GeoPoint get() {
        return point;
    }
}
