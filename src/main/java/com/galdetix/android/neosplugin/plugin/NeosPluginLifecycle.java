/*
 * Builds the plugin from the a_2 it is given: it pulls the plugin context through
 * PluginContextProvider, passes it to NeosPluginTool along with a new NeosMapComponent, and then
 * initialises native loading with that same context.
 */
package com.galdetix.android.neosplugin.plugin;

import com.atak.plugins.impl.AbstractPlugin;
import com.atak.plugins.impl.PluginContextProvider;
import com.galdetix.android.neosplugin.NeosMapComponent;

import gov.tak.api.plugin.a_2;

public class NeosPluginLifecycle extends AbstractPlugin{
    private static final String TAG = "NeosPluginLifecycle";

    public NeosPluginLifecycle(a_2 pluginContext) {
        super(pluginContext, new NeosPluginTool(pluginContext.getService(PluginContextProvider.class).getPluginContext()), new NeosMapComponent());
        PluginNativeLoader.init(pluginContext.getService(PluginContextProvider.class).getPluginContext());
    }
}
