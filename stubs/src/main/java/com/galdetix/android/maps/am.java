// Stand-in for the map host's map item: a UID, a meta map and the group holding it.
package com.galdetix.android.maps;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class am {

    private final String uid;
    private final Map<String, Object> meta = new HashMap<>();
    MapGroup group;

    public am(String uid) {
        this.uid = uid;
    }

    public String getUID() {
        return uid;
    }

    public Object get(String key) {
        return meta.get(key);
    }

    public void set(String key, Object value) {
        meta.put(key, value);
    }

    public String getMetaString(String key, String fallback) {
        Object value = meta.get(key);
        return value instanceof String ? (String) value : fallback;
    }

    public void setTitle(String title) {
        meta.put("title", title);
    }

    public void removeFromGroup() {
        if (group != null) {
            group.removeItem(this);
        }
    }

    public void refresh(aj dispatcher, Bundle extras, Class<?> source) {
        dispatcher.dispatch(new ai("item_refresh", this, null));
    }
}
