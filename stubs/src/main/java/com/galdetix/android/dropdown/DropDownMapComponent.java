// Stand-in for the map host's drop-down map component: a plug-in's map component that registers drop-down receivers.
package com.galdetix.android.dropdown;

import android.content.Context;
import android.content.Intent;

import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

public abstract class DropDownMapComponent {

    private final List<DropDownReceiver> receivers = new ArrayList<>();
    private Context context;

    public void onCreate(Context context, Intent intent, MapView view) {
        this.context = context;
    }

    public void a(DropDownReceiver receiver, AtakBroadcast.DocumentedIntentFilter filter) {
        receivers.add(receiver);
        AtakBroadcast.a().register(context, receiver, filter);
    }

    public void onDestroy(Context context, MapView view) {
        onDestroyImpl(context, view);
    }

    protected void onDestroyImpl(Context context, MapView view) {
        for (DropDownReceiver receiver : receivers) {
            AtakBroadcast.a().unregister(receiver);
            receiver.dispose();
        }
        receivers.clear();
    }
}
