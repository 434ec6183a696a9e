// Stand-in for the map host's map group: named child groups and items; adding or removing an item tells the dispatcher.
package com.galdetix.android.maps;

import java.util.ArrayList;
import java.util.List;

public class MapGroup {

    private final String name;
    private final aj dispatcher;
    private final List<MapGroup> groups = new ArrayList<>();
    private final List<am> items = new ArrayList<>();

    MapGroup(String name, aj dispatcher) {
        this.name = name;
        this.dispatcher = dispatcher;
    }

    public synchronized MapGroup c(String childName) {
        for (MapGroup child : groups) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    public synchronized MapGroup a(String childName) {
        MapGroup child = new MapGroup(childName, dispatcher);
        groups.add(child);
        return child;
    }

    public synchronized am b(String uid) {
        for (am item : items) {
            if (item.getUID().equals(uid)) {
                return item;
            }
        }
        for (MapGroup child : groups) {
            am item = child.b(uid);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    public void addItem(am item) {
        synchronized (this) {
            items.add(item);
            item.group = this;
        }
        dispatcher.dispatch(new ai("item_added", item, null));
    }

    public void removeItem(am item) {
        synchronized (this) {
            if (!items.remove(item)) {
                return;
            }
            item.group = null;
        }
        dispatcher.dispatch(new ai("item_removed", item, null));
    }
}
