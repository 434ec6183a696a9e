// Stand-in for the map host's copy of the video library's file channel: hands on to jcodec's FileChannelWrapper.
package org.jcodec.common.io;

import java.io.FileNotFoundException;
import java.nio.channels.FileChannel;

public class l_2 extends FileChannelWrapper implements h_2 {

    public l_2(FileChannel channel) throws FileNotFoundException {
        super(channel);
    }
}
