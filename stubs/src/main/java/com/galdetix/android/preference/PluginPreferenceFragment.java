// Stand-in for the map host's plug-in preference screen base: keeps the plug-in context and preference xml.
package com.galdetix.android.preference;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;

public class PluginPreferenceFragment extends PreferenceFragment {

    protected Context g;
    private int xmlRes;

    // The platform re-creates fragments with this constructor.
    public PluginPreferenceFragment() {
    }

    public PluginPreferenceFragment(Context pluginContext, int xmlRes) {
        this.g = pluginContext;
        this.xmlRes = xmlRes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Plug-in and host share resources here, so the activity can inflate the plug-in's xml.
        if (xmlRes != 0) {
            try {
                addPreferencesFromResource(xmlRes);
            } catch (RuntimeException e) {
                android.util.Log.d("PluginPreferenceFragment", "cannot inflate preferences: " + e);
            }
        }
    }

    // The breadcrumb subtitle, e.g. "Tool Preferences > Plug-in Preferences".
    protected String a(String parent, String title) {
        return parent + " > " + title;
    }
}
