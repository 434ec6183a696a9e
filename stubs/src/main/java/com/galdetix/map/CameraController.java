// Stand-in for the map host's camera controller: pans and zooms by setting the renderer's focus and resolution.
package com.galdetix.map;

import com.galdetix.coremap.maps.coords.GeoPoint;

public final class CameraController {

    private CameraController() {
    }

    public static final class c_2 {

        private c_2() {
        }

        public static void a(MapRenderer renderer, GeoPoint point, boolean animate) {
            renderer.setFocus(point);
        }

        public static void c(MapRenderer renderer, double gsd, boolean animate) {
            renderer.setGsd(gsd);
        }
    }
}
