// Stand-in for the map host's communications component: keeps the network inputs, by connect string.
package com.galdetix.comms;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommsMapComponent {

    // The network inputs: connect string to the bundle given when adding it.
    public static final Map<String, Bundle> inputs =
            Collections.synchronizedMap(new LinkedHashMap<>());

    private static final CommsMapComponent INSTANCE = new CommsMapComponent();

    private CommsMapComponent() {
    }

    public static CommsMapComponent c() {
        return INSTANCE;
    }

    public void a(String connectString) {
        inputs.remove(connectString);
    }
}
