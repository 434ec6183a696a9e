// Stand-in for the map host's map event: a type, the item concerned (if any) and the screen point.
package com.galdetix.android.maps;

import android.graphics.PointF;

public class ai {

    private final String type;
    private final am item;
    private final PointF point;

    public ai(String type, am item, PointF point) {
        this.type = type;
        this.item = item;
        this.point = point;
    }

    public String a() {
        return type;
    }

    public am b() {
        return item;
    }

    public PointF d() {
        return point;
    }
}
