// Stand-in for the map host's copy of the video library's seekable channel: hands on to jcodec's SeekableByteChannel.
package org.jcodec.common.io;

public interface h_2 extends SeekableByteChannel {
}
