// Stand-in for the map host's video player drop-down: keeps the overlay layers added to the player.
package com.galdetix.android.video;

import java.util.ArrayList;
import java.util.List;

public final class VideoDropDownReceiver {

    // The player's overlay layers; a layer replaces one of the same id.
    public static final List<j_2> layers = new ArrayList<>();

    private VideoDropDownReceiver() {
    }

    public static synchronized void a(j_2 layer) {
        layers.removeIf(l -> l.getId().equals(layer.getId()));
        layers.add(layer);
    }

    public static synchronized j_2 getLayer(String id) {
        for (j_2 layer : layers) {
            if (layer.getId().equals(id)) {
                return layer;
            }
        }
        return null;
    }
}
