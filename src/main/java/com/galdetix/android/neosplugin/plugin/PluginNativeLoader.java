package com.galdetix.android.neosplugin.plugin;

import android.content.Context;

/**
 * The plug-in has no native library: there is nothing to load.
 */
public class PluginNativeLoader {

    private PluginNativeLoader() {
    }

    public static synchronized void init(Context context) {
    }
}
