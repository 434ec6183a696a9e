// Stand-in for the map host's check box preference.
package com.galdetix.android.gui;

import android.content.Context;
import android.preference.CheckBoxPreference;

public class PanCheckBoxPreference extends CheckBoxPreference {

    public PanCheckBoxPreference(Context context) {
        super(context);
    }
}
