// Stand-in for the map host's list preference.
package com.galdetix.android.gui;

import android.content.Context;
import android.preference.ListPreference;

public class PanListPreference extends ListPreference {

    public PanListPreference(Context context) {
        super(context);
    }
}
