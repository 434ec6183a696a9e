/*
 * Declares one callback that receives a whole list of found address strings at once.
 */
package com.galdetix.android.neosplugin.objects;

import java.util.ArrayList;

public interface ITCPListCallback {
    void onTCPAddressesFound(ArrayList<String> addresses);
}
