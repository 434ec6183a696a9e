/*
 * Passes the app name twice, the white 48x48 logo drawable and the
 * NeosDropDownReceiver.SHOW_PLUGIN constant to the base tool class. The given context supplies all
 * of these from the plug-in's resources.
 */
package com.galdetix.android.neosplugin.plugin;

import android.content.Context;

import com.atak.plugins.impl.AbstractPluginTool;
import com.galdetix.android.neosplugin.NeosDropDownReceiver;

/**
 * The plug-in's toolbar tool: pressing it opens the plug-in's drop-down.
 */
public class NeosPluginTool extends AbstractPluginTool {

    public NeosPluginTool(Context context) {
        super(context,
                context.getString(R.string.app_name),
                context.getString(R.string.app_name),
                context.getResources().getDrawable(R.drawable.neos_official_logo_48_48_white),
                NeosDropDownReceiver.SHOW_PLUGIN);
    }
}
