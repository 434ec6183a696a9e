// Stand-in for the map host's copy of the video library's I/O helpers: hands on to jcodec's NIOUtils.
package org.jcodec.common.io;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public final class k_2 {

    private k_2() {
    }

    public static l_2 U(String path) throws FileNotFoundException {
        return new l_2(new FileOutputStream(path).getChannel());
    }

    public static void g(l_2 channel) {
        NIOUtils.closeQuietly(channel);
    }
}
