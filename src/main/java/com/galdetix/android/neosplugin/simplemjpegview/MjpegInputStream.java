package com.galdetix.android.neosplugin.simplemjpegview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Reads the JPEG frames of a multipart MJPEG HTTP body. Each part's headers are read up to the
 * JPEG start marker; the frame is Content-Length bytes when the part gives it, else everything up
 * to the JPEG end marker.
 */
public class MjpegInputStream extends DataInputStream {

    private static final int MAX_HEADER_LENGTH = 1024;
    private static final String CONTENT_LENGTH = "content-length:";

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, 64 * 1024));
    }

    /**
     * Returns the next frame, or null when the stream ends or a frame does not decode.
     */
    public Bitmap readMjpegFrame() throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int previous = -1;
        int current;
        // Part boundary and headers, up to the start-of-image marker FF D8
        while ((current = read()) != -1) {
            if (previous == 0xFF && current == 0xD8) {
                break;
            }
            if (previous != -1) {
                header.write(previous);
            }
            if (header.size() > MAX_HEADER_LENGTH) {
                header.reset();
            }
            previous = current;
        }
        if (current == -1) {
            return null;
        }

        byte[] frame;
        int contentLength = parseContentLength(header.toString("ISO-8859-1"));
        if (contentLength > 2) {
            frame = new byte[contentLength];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xD8;
            readFully(frame, 2, contentLength - 2);
        } else {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            jpeg.write(0xFF);
            jpeg.write(0xD8);
            previous = -1;
            while ((current = read()) != -1) {
                jpeg.write(current);
                if (previous == 0xFF && current == 0xD9) {
                    break;
                }
                previous = current;
            }
            if (current == -1) {
                return null;
            }
            frame = jpeg.toByteArray();
        }
        return BitmapFactory.decodeByteArray(frame, 0, frame.length);
    }

    private static int parseContentLength(String header) {
        for (String line : header.split("\r?\n")) {
            String trimmed = line.trim().toLowerCase(Locale.US);
            if (trimmed.startsWith(CONTENT_LENGTH)) {
                try {
                    return Integer.parseInt(trimmed.substring(CONTENT_LENGTH.length()).trim());
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }
}
