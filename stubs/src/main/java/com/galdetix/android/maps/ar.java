// Stand-in for the map host's point item: a map item with a geographic point.
package com.galdetix.android.maps;

import android.os.Bundle;

import com.galdetix.coremap.maps.coords.GeoPoint;

public class ar extends am {

    private volatile GeoPoint point;

    public ar(String uid, GeoPoint point) {
        super(uid);
        this.point = point;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public void setPoint(GeoPoint point) {
        this.point = point;
    }

    public void persist(aj dispatcher, Bundle extras, Class<?> source) {
        dispatcher.dispatch(new ai("item_persist", this, null));
    }
}
