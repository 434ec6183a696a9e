// Stand-in for the map host's point placing tool: its builder creates a point item and puts it on the map.
package com.galdetix.android.user;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.am;
import com.galdetix.android.maps.ar;
import com.galdetix.coremap.maps.coords.GeoPoint;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class i_2 {

    private i_2() {
    }

    public static class a_2 {

        private final GeoPoint point;
        private final Map<String, String> meta = new LinkedHashMap<>();
        private String uid;
        private String type;
        private String callsign;

        public a_2(GeoPoint point) {
            this.point = point;
        }

        public a_2 g(boolean flag) {
            return this;
        }

        public a_2 e(boolean flag) {
            return this;
        }

        public a_2 d(boolean flag) {
            return this;
        }

        public a_2 a(String type) {
            this.type = type;
            return this;
        }

        public a_2 e(String callsign) {
            this.callsign = callsign;
            return this;
        }

        public a_2 b(String uid) {
            this.uid = uid;
            return this;
        }

        public a_2 a(String key, String value) {
            meta.put(key, value);
            return this;
        }

        // Adding to the root group tells the dispatcher with an "item_added" event.
        public am a() {
            ar item = new ar(uid != null ? uid : UUID.randomUUID().toString(), point);
            item.set("type", type);
            item.set("callsign", callsign);
            for (Map.Entry<String, String> entry : meta.entrySet()) {
                item.set(entry.getKey(), entry.getValue());
            }
            MapView.getMapView().getRootGroup().addItem(item);
            return item;
        }
    }
}
