/*
 * Checks that MjpegInputStream splits a multipart body into decoded frames: one part with a
 * Content-Length header, one without, then the closing boundary, after which readMjpegFrame
 * returns null. The two frames are told apart by the colour of a single pixel.
 */
package com.galdetix.android.neosplugin.simplemjpegview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MjpegInputStreamTest {

    @Test
    public void readsPartsWithAndWithoutContentLengthThenEnds() throws IOException {
        byte[] white = jpeg(Color.WHITE);
        byte[] black = jpeg(Color.BLACK);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + white.length
                + "\r\n\r\n").getBytes());
        body.write(white);
        // The second part carries no Content-Length, so no header gives the length of its JPEG
        // data.
        body.write("\r\n--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
        body.write(black);
        body.write("\r\n--frame--\r\n".getBytes());

        MjpegInputStream stream = new MjpegInputStream(new ByteArrayInputStream(body.toByteArray()));

        assertEquals(Color.WHITE, stream.readMjpegFrame().getPixel(4, 4));
        assertEquals(Color.BLACK, stream.readMjpegFrame().getPixel(4, 4));
        // Reading past the closing boundary yields null instead of a frame.
        assertNull(stream.readMjpegFrame());
    }

    /**
     * A 16x16 bitmap filled with one colour and compressed at quality 100, so the sampled pixel at
     * (4, 4) still compares equal after decoding.
     */
    private static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}
