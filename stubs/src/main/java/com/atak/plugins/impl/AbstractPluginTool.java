// Stand-in for the map host's toolbar tool base: a named button that broadcasts its action when pressed.
package com.atak.plugins.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.galdetix.android.ipc.AtakBroadcast;

public abstract class AbstractPluginTool {

    private final String name;
    private final String shortName;
    private final Drawable icon;
    private final String action;

    // The context is not needed here.
    public AbstractPluginTool(Context context, String name, String shortName, Drawable icon,
            String action) {
        this.name = name;
        this.shortName = shortName;
        this.icon = icon;
        this.action = action;
    }

    public void press() {
        AtakBroadcast.a().a(new Intent(action));
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public Drawable getIcon() {
        return icon;
    }
}
