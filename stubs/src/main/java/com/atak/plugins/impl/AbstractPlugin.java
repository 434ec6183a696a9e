// Stand-in for the map host's plug-in base: starts the plug-in's map component and puts its tool on the toolbar.
package com.atak.plugins.impl;

import android.content.Context;
import android.content.Intent;

import com.galdetix.android.dropdown.DropDownMapComponent;
import com.galdetix.android.maps.MapView;
import com.galdetix.app.MapActivity;

import gov.tak.api.plugin.a_2;

public abstract class AbstractPlugin {

    private final a_2 serviceController;
    private final AbstractPluginTool tool;
    private final DropDownMapComponent component;
    private Context pluginContext;
    private MapView mapView;

    public AbstractPlugin(a_2 serviceController, AbstractPluginTool tool,
            DropDownMapComponent component) {
        this.serviceController = serviceController;
        this.tool = tool;
        this.component = component;
    }

    public void onStart() {
        pluginContext = serviceController.getService(PluginContextProvider.class)
                .getPluginContext();
        mapView = MapView.getMapView();
        component.onCreate(pluginContext, new Intent(), mapView);
        ((MapActivity) mapView.getContext()).addTool(tool);
    }

    public void onStop() {
        ((MapActivity) mapView.getContext()).removeTool(tool);
        component.onDestroy(pluginContext, mapView);
    }
}
