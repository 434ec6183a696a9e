// Stand-in for the map host's map view: holds the map's items, event dispatcher, own-position marker and renderer.
package com.galdetix.android.maps;

import android.content.Context;
import android.widget.FrameLayout;

import com.galdetix.coremap.maps.coords.GeoPoint;
import com.galdetix.coremap.maps.coords.GeoPointMetaData;
import com.galdetix.map.MapRenderer;

public class MapView extends FrameLayout {

    private static final double METRES_PER_DEGREE = 111320.0;

    private static MapView current;

    private final aj dispatcher = new aj();
    private final MapGroup rootGroup = new MapGroup("Root", dispatcher);
    private final ar selfMarker = new ar("SELF", new GeoPoint(0, 0));
    private final MapRenderer renderer = new MapRenderer();
    /**
     * The callsign is fixed in this stub; it does not follow any setting, unlike the host's device
     * callsign.
     */
    private final String deviceCallsign = "SELF";

    public MapView(Context context) {
        super(context);
        current = this;
    }

    public static MapView getMapView() {
        return current;
    }

    public MapGroup getRootGroup() {
        return rootGroup;
    }

    public aj getMapEventDispatcher() {
        return dispatcher;
    }

    public am a(String uid) {
        return rootGroup.b(uid);
    }

    // Screen to map: the view's centre is the renderer's focus, one pixel is gsd metres.
    public GeoPointMetaData a(int x, int y) {
        // A flat, north-up estimate with 111320 metres per degree of latitude; map rotation, tilt
        // and terrain play no part in this stub.
        GeoPoint focus = renderer.getFocus();
        double north = (getHeight() / 2.0 - y) * renderer.getGsd();
        double east = (x - getWidth() / 2.0) * renderer.getGsd();
        double lat = focus.getLatitude() + north / METRES_PER_DEGREE;
        double lon = focus.getLongitude()
                + east / (METRES_PER_DEGREE * Math.cos(Math.toRadians(focus.getLatitude())));
        return new GeoPointMetaData(new GeoPoint(lat, lon));
    }

    public String getDeviceCallsign() {
        return deviceCallsign;
    }

    public ar getSelfMarker() {
        return selfMarker;
    }

    public MapRenderer getRenderer3() {
        return renderer;
    }
}
