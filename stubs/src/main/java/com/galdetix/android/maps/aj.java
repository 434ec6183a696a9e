// Stand-in for the map host's map event dispatcher: a listener list that can be saved, cleared and restored.
package com.galdetix.android.maps;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class aj {

    public interface a_2 {
        void onMapEvent(ai event);
    }

    private List<a_2> listeners = new ArrayList<>();
    private final Deque<List<a_2>> saved = new ArrayDeque<>();

    public synchronized void a(a_2 listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void b(a_2 listener) {
        listeners.remove(listener);
    }

    // Saves the current listener list.
    public synchronized void a() {
        saved.push(new ArrayList<>(listeners));
    }

    // Clears the listener list (the flag is not needed here).
    public synchronized void a(boolean flag) {
        listeners.clear();
    }

    // Restores the listener list saved last, if any.
    public synchronized void b() {
        if (!saved.isEmpty()) {
            listeners = saved.pop();
        }
    }

    public void dispatch(ai event) {
        List<a_2> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        for (a_2 listener : current) {
            listener.onMapEvent(event);
        }
    }
}
