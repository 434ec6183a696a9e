// Stand-in for the map host's in-app broadcast: delivers intents to the registered receivers on the calling thread.
package com.galdetix.android.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AtakBroadcast {

    public static class DocumentedIntentFilter extends IntentFilter {
    }

    private static final AtakBroadcast INSTANCE = new AtakBroadcast();

    // Every intent sent through a(Intent), in order.
    public final List<Intent> sentIntents = Collections.synchronizedList(new ArrayList<>());

    private final List<Registration> registrations = new ArrayList<>();

    private AtakBroadcast() {
    }

    public static AtakBroadcast a() {
        return INSTANCE;
    }

    public synchronized void register(Context context, BroadcastReceiver receiver,
            IntentFilter filter) {
        registrations.add(new Registration(context, receiver, filter));
    }

    public synchronized void unregister(BroadcastReceiver receiver) {
        registrations.removeIf(r -> r.receiver == receiver);
    }

    public void a(Intent intent) {
        sentIntents.add(intent);
        List<Registration> current;
        synchronized (this) {
            current = new ArrayList<>(registrations);
        }
        for (Registration r : current) {
            if (r.filter.match(intent.getAction(), intent.getType(), intent.getScheme(),
                    intent.getData(), intent.getCategories(), "AtakBroadcast") >= 0) {
                r.receiver.onReceive(r.context, intent);
            }
        }
    }

    private static final class Registration {
        final Context context;
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(Context context, BroadcastReceiver receiver, IntentFilter filter) {
            this.context = context;
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
