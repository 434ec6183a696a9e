// Stand-in for the map host's logging helper: hands on to android.util.Log.
package com.galdetix.coremap.log;

public final class Log {

    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
