// Stand-in for the map host's video connection registry.
package atak.core;

import com.galdetix.android.video.b_2;

import java.util.ArrayList;

public class ud {

    private static final ud INSTANCE = new ud();

    private final ArrayList<b_2> entries = new ArrayList<>();

    private ud() {
    }

    public static ud a() {
        return INSTANCE;
    }

    // A copy, so callers may remove entries while going through it.
    public synchronized ArrayList<b_2> c() {
        return new ArrayList<>(entries);
    }

    public synchronized void a(b_2 entry) {
        entries.add(entry);
    }

    public synchronized void b(b_2 entry) {
        entries.remove(entry);
    }
}
