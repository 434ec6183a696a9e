// Stand-in for the map host's tool preferences list: keeps the entries plug-ins register and opens one by key.
package com.galdetix.app.preferences;

import android.graphics.drawable.Drawable;
import android.preference.PreferenceFragment;

import com.galdetix.app.MapActivity;

import java.util.ArrayList;
import java.util.List;

public final class ToolsPreferenceFragment {

    public static class a_2 {

        private final String title;
        private final String key;
        private final PreferenceFragment fragment;

        // The summary and icon are not needed here.
        public a_2(String title, String summary, String key, Drawable icon,
                PreferenceFragment fragment) {
            this.title = title;
            this.key = key;
            this.fragment = fragment;
        }

        public String getTitle() {
            return title;
        }

        public String getKey() {
            return key;
        }

        public PreferenceFragment getFragment() {
            return fragment;
        }
    }

    // The registered entries; an entry replaces one of the same key.
    public static final List<a_2> entries = new ArrayList<>();

    private ToolsPreferenceFragment() {
    }

    public static synchronized void b(a_2 entry) {
        entries.removeIf(e -> e.getKey().equals(entry.getKey()));
        entries.add(entry);
    }

    public static synchronized a_2 getEntry(String key) {
        for (a_2 entry : entries) {
            if (entry.getKey().equals(key)) {
                return entry;
            }
        }
        return null;
    }

    // Shows the entry's preference screen in the map screen's preference pane; false if no such key.
    public static boolean open(MapActivity activity, String key) {
        a_2 entry = getEntry(key);
        if (entry == null) {
            return false;
        }
        activity.showPreferences(entry.getFragment());
        return true;
    }
}
