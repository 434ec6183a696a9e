// Stand-in for the map host's service giving a plug-in its own context.
package com.atak.plugins.impl;

import android.content.Context;

public interface PluginContextProvider {

    Context getPluginContext();
}
