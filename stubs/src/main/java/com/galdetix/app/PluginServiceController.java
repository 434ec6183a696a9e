// Stand-in for the map host's service controller handed to a plug-in: here it only gives the plug-in context.
package com.galdetix.app;

import android.content.Context;

import com.atak.plugins.impl.PluginContextProvider;

import gov.tak.api.plugin.a_2;

public class PluginServiceController implements a_2 {

    private final PluginContextProvider contextProvider;

    public PluginServiceController(final Context pluginContext) {
        contextProvider = new PluginContextProvider() {
            @Override
            public Context getPluginContext() {
                return pluginContext;
            }
        };
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type == PluginContextProvider.class) {
            return type.cast(contextProvider);
        }
        return null;
    }
}
