// Stand-in for the map host's network input controller: adds a network input.
package com.galdetix.comms;

import android.content.Context;
import android.os.Bundle;

public class f_2 {

    public f_2(Context context) {
    }

    public void a(String connectString, Bundle extras) {
        CommsMapComponent.inputs.put(connectString, extras);
    }
}
