/*
 * Tests the live stream fragment against MjpegServer, a loopback server that sends one 64x48 JPEG
 * about 30 times a second on each connection. Graphics run natively, and DrawingSurfaceView makes
 * every SurfaceView's lockCanvas draw into the static screen bitmap, so tests can read the pixels
 * the view thread painted. Before each test the frame is built, the server started and the screen
 * reset; after each test the server is closed. Tests wait on the background threads with waitFor,
 * read the private state and mjpegViewThread fields by reflection, and check snapshot and
 * recording files in the plug-in's folders, decoding MP4s with jcodec.
 */
package com.galdetix.android.neosplugin.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.galdetix.android.neosplugin.PluginTestBase;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.android.neosplugin.simplemjpegview.MjpegViewThread;
import com.galdetix.android.neosplugin.utils.NeosUtils;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ViewStreamFragmentTest.DrawingSurfaceView.class)
public class ViewStreamFragmentTest extends PluginTestBase {

    /**
     * The colour every served frame carries; pixels are compared with near() because JPEG coding
     * shifts it slightly.
     */
    private static final int FRAME_COLOR = Color.rgb(200, 40, 40);
    /**
     * Matches the timestamp in saved file names: 23 characters such as four year digits, then
     * two-digit month and day, a space, two-digit hour, minute and second separated by
     * underscores, and three millisecond digits.
     */
    private static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d_\\d\\d_\\d\\d_\\d{3}";

    private Bitmap frame;
    private MjpegServer server;

    @Before
    public void serveStream() throws IOException {
        Bitmap source = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        source.eraseColor(FRAME_COLOR);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        byte[] jpeg = bytes.toByteArray();
        // frame holds the decoded JPEG, so the expected snapshot bytes are recompressions of
        // exactly what a decoder gives back.
        frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        server = new MjpegServer(jpeg);
        // 64x48 matches the size that surfaceCreated reports, so the drawn frame fills the screen
        // bitmap.
        DrawingSurfaceView.screen = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    }

    @After
    public void stopStream() {
        // Closing the server also drops every client, which ends each serving thread.
        server.close();
    }

    @Test
    public void liveStreamIsDrawnAndEnablesSnapshotAndRecord() throws Exception {
        ViewStreamFragment stream = showStream(server.port()); // waits for a drawn frame

        assertEquals(State.CONNECTED, state(stream));
        assertTrue(stream.getView().findViewById(R.id.recordStopRecord).isEnabled());
    }

    @Test
    public void unreachableCameraEndsInErrorState() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, and closing the probe leaves nothing listening there.
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        ViewStreamFragment stream = openStream(closedPort);

        waitFor(() -> state(stream) == State.CONNECTION_ERROR, 10000);
        assertFalse(stream.getView().findViewById(R.id.snapShot).isEnabled());
    }

    @Test
    public void lostStreamEndsInErrorState() throws Exception {
        ViewStreamFragment stream = showStream(server.port());

        // Drops the listening socket and every open client, so the fragment's connection fails
        // mid-stream.
        server.close();

        waitFor(() -> state(stream) == State.CONNECTION_ERROR, 10000);
    }

    @Test
    public void snapshotButtonSavesShownFrameAsJpeg() throws Exception {
        ViewStreamFragment stream = showStream(server.port());

        stream.getView().findViewById(R.id.snapShot).performClick();

        // String.valueOf guards against a null toast text before any toast has been shown.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith("Snapshot saved: "), 5000);
        File shot = onlyFile(NeosUtils.getSnapshotDir(), ".jpg");
        assertTrue(shot.getName(), shot.getName().matches("M-neos1-" + TIME + "\\.jpg"));
        // "M-neos1-" is 8 characters and the timestamp 23, so characters 8 to 31 are the timestamp
        // that the toast names.
        assertEquals("Snapshot saved: " + shot.getName().substring(8, 31),
                ShadowToast.getTextOfLatestToast());
        // The centre pixel of the saved file matches what was drawn on screen.
        assertNear(DrawingSurfaceView.screen.getPixel(32, 24), decode(shot).getPixel(32, 24));
        // no compression amount set: quality 75
        assertArrayEquals(compress(75), Files.readAllBytes(shot.toPath()));
    }

    @Test
    public void snapshotFollowsFormatAndCompressionPrefs() throws Exception {
        ViewStreamFragment stream = showStream(server.port());
        View button = stream.getView().findViewById(R.id.snapShot);

        prefs.edit().putString("snap_shot_format", "png").commit();
        button.performClick();
        waitFor(button::isEnabled, 5000); // enabled again once saved
        // PNG is lossless, so the saved image equals the decoded frame pixel for pixel.
        assertTrue(frame.sameAs(decode(onlyFile(NeosUtils.getSnapshotDir(), ".png"))));

        prefs.edit().putString("snap_shot_format", "jpg")
                .putString("snap_shot_compression_amount", "90").commit();
        button.performClick();
        waitFor(button::isEnabled, 5000);
        // The earlier snapshot is a .png, so the .jpg found here is the one just saved.
        File jpg = onlyFile(NeosUtils.getSnapshotDir(), ".jpg");
        assertArrayEquals(compress(10), Files.readAllBytes(jpg.toPath()));
    }

    @Test
    public void recordButtonWritesMp4UntilPressedAgain() throws Exception {
        ViewStreamFragment stream = showStream(server.port());
        View record = stream.getView().findViewById(R.id.recordStopRecord);

        record.performClick();
        // Waits until the recorder has made its file before timing the recording.
        waitFor(() -> NeosUtils.getVideoRecordingsDir().list().length > 0, 5000);
        Thread.sleep(1000); // about 30 frames at the stream's rate
        record.performClick();
        idle();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Recording saved: "));
        File video = onlyFile(NeosUtils.getVideoRecordingsDir(), ".mp4");
        assertTrue(video.getName(), video.getName().matches("M-neos1-" + TIME + "\\.mp4"));
        // Reads the frame count from the MP4 video track's metadata.
        int frames = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video))
                .getVideoTrack().getMeta().getTotalFrames();
        // the recorder's own connection is the second one; the last frames may be in flight
        int sent = server.sent.get(1).get();
        // More than 5 frames, more than half of those sent, and never more than were sent.
        assertTrue(frames + " of " + sent, frames > 5 && frames > sent / 2 && frames <= sent);
        Picture first = FrameGrab.getFrameFromFile(video, 0);
        Picture rgb = Picture.create(first.getWidth(), first.getHeight(), ColorSpace.RGB);
        // Converts the first frame into packed RGB so one pixel's channels can be read.
        ColorUtil.getTransform(first.getColor(), ColorSpace.RGB).transform(first, rgb);
        byte[] p = rgb.getPlaneData(0);
        // Offset of pixel (32, 24) in a packed plane with 3 bytes per pixel.
        int i = (24 * rgb.getWidth() + 32) * 3;
        // 128 is added back to each byte because jcodec keeps 8-bit samples shifted down by 128.
        assertNear(FRAME_COLOR, Color.rgb(p[i] + 128, p[i + 1] + 128, p[i + 2] + 128));
    }

    @Test
    public void recordingThatCannotStartIsReported() throws Exception {
        ViewStreamFragment stream = showStream(server.port());
        View record = stream.getView().findViewById(R.id.recordStopRecord);

        server.status = "404 Not Found"; // the recorder's own connection is refused
        record.performClick();
        waitFor(() -> "Could not record video".equals(ShadowToast.getTextOfLatestToast()), 10000);

        server.status = "200 OK";
        File dir = NeosUtils.getVideoRecordingsDir();
        assertTrue(dir.delete() && dir.createNewFile()); // no folder: the file cannot be made
        int shown = ShadowToast.shownToastCount();
        record.performClick(); // a fresh start: the failure ended the last one
        // Requires at least two new toasts, with the latest one being the failure.
        waitFor(() -> ShadowToast.shownToastCount() >= shown + 2
                && "Could not record video".equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void recordingIsKeptWhenTheStreamIsLost() throws Exception {
        ViewStreamFragment stream = showStream(server.port());
        stream.getView().findViewById(R.id.recordStopRecord).performClick();
        // Waits until the recorder's connection, the second one, has sent more than 10 frames.
        waitFor(() -> server.sent.size() > 1 && server.sent.get(1).get() > 10, 5000);

        server.close();

        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith("Recording saved: "), 10000);
        // The file finished after the loss still holds more than 5 frames.
        assertTrue(frames(onlyFile(NeosUtils.getVideoRecordingsDir(), ".mp4")) > 5);
    }

    @Test
    public void viewThreadRecordsIntoTheRecordingsFolder() throws Exception {
        ViewStreamFragment stream = showStream(server.port());
        Field field = ViewStreamFragment.class.getDeclaredField("mjpegViewThread");
        field.setAccessible(true);
        // Takes the fragment's view thread so recording can be started and finished directly.
        MjpegViewThread thread = (MjpegViewThread) field.get(stream);

        File dir = NeosUtils.getVideoRecordingsDir();
        assertTrue(dir.delete() && dir.createNewFile()); // no folder: the stream must go on
        thread.startRecording();
        // Blanking the screen twice and waiting for the frame colour to return each time proves
        // the view keeps drawing after a recording failed to start.
        for (int i = 0; i < 2; i++) {
            DrawingSurfaceView.screen.eraseColor(Color.BLACK);
            waitFor(() -> near(FRAME_COLOR, DrawingSurfaceView.screen.getPixel(32, 24)), 5000);
        }
        // Removes the plain file, so the recordings below must create the folder again themselves.
        assertTrue(dir.delete());

        for (int n = 1; n <= 2; n++) { // each recording gets a finished file of its own
            // A fresh local for each pass, as the lambda needs an effectively final value.
            int files = n;
            thread.startRecording();
            waitFor(() -> NeosUtils.getVideoRecordingsDir().list().length == files, 5000);
            thread.timeToFinishRecording();
            // finished() looks for the MP4 index, so this waits until every file in the folder has
            // been finished.
            waitFor(() -> Arrays.stream(dir.listFiles()).allMatch(f -> finished(f)), 5000);
        }
        for (File video : dir.listFiles()) {
            // Every recording holds at least one frame.
            assertTrue(frames(video) > 0);
        }
    }

    @Test
    public void streamComesBackAfterQuickPauseAndResume() throws Exception {
        ViewStreamFragment stream = showStream(server.port());

        stream.onPause();
        surfaceCreated(stream); // while the pause's stop may still be joining

        // Exactly two connections in all, the second having sent over 30 frames, shows the stream
        // reconnected once after the pause.
        waitFor(() -> server.sent.size() == 2 && server.sent.get(1).get() > 30, 10000);
        DrawingSurfaceView.screen.eraseColor(Color.BLACK);
        // Blanking the screen and waiting for the frame colour proves new frames are being drawn
        // after the resume.
        waitFor(() -> near(FRAME_COLOR, DrawingSurfaceView.screen.getPixel(32, 24)), 5000);
        assertEquals(State.CONNECTED, state(stream));
        // The same fragment instance stays in the container throughout.
        assertSame(stream, streamFragment());
    }

    @Test
    public void fullSizeModeShowsTheMiddleOfTheFrame() throws Exception {
        Bitmap source = Bitmap.createBitmap(128, 96, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 128; x++) {
                // The middle 64x32 block, columns 32 to 95 and rows 32 to 63, is FRAME_COLOR and
                // the rest blue.
                boolean middle = x >= 32 && x < 96 && y >= 32 && y < 64;
                source.setPixel(x, y, middle ? FRAME_COLOR : Color.BLUE);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        server.close();
        // Replaces the default server with one that streams this 128x96 frame.
        server = new MjpegServer(bytes.toByteArray());
        ViewStreamFragment stream = showStream(server.port());

        stream.setDisplayMode(ViewStreamFragment.SIZE_FULL);
        resize(stream, 64, 96); // narrower than the frame: its middle columns fill the view
        // With the heights equal the frame is not scaled, so screen x 8 shows frame column 40 of
        // the middle 64, inside the block.
        waitFor(() -> near(FRAME_COLOR, DrawingSurfaceView.screen.getPixel(8, 48)), 10000);
        resize(stream, 128, 48); // wider: its middle rows fill the view
        // Here 48 middle rows (24 to 71) are shown, so screen (64, 16) is frame (64, 40) inside
        // the block, while (120, 24) is frame (120, 48), outside it and blue.
        waitFor(() -> near(FRAME_COLOR, DrawingSurfaceView.screen.getPixel(64, 16)), 10000);
        assertNear(Color.BLUE, DrawingSurfaceView.screen.getPixel(120, 24));
    }

    @Test
    public void reticleIsMovedScaledResetAndConfirmed() throws Exception {
        // Seeds the reticle file, its colour, the last confirmed position 3, 4 and scale 1.5, and
        // the camera address so the stream connects to the server.
        prefs.edit().putString("neos_reticle_file", "DoubleCircle.png")
                .putInt("neos_selected_color", Color.BLUE)
                .putString("last_known_x_translation", "3")
                .putString("last_known_y_translation", "4")
                .putString("last_known_scale", "1.5")
                .putString("neos_camera_url", "127.0.0.1")
                .putString("neos_camera_port", String.valueOf(server.port())).commit();
        openPlugin().getView().findViewById(R.id.settings).performClick();
        idle();
        View view = streamFragment().getView();
        ImageView reticle = view.findViewById(R.id.reticle);
        Bitmap file = decode(new File(NeosUtils.getReticleDir(), "DoubleCircle.png"));
        // The reticle shows the decoded file tinted with the selected colour.
        assertTrue(file.sameAs(((BitmapDrawable) reticle.getDrawable()).getBitmap()));
        assertEquals(Color.BLUE, ((PorterDuffColorFilter) reticle.getColorFilter()).getColor());

        touch(view.findViewById(R.id.upReticle), MotionEvent.ACTION_DOWN);
        touch(view.findViewById(R.id.upReticle), MotionEvent.ACTION_UP);
        touch(view.findViewById(R.id.rightReticle), MotionEvent.ACTION_DOWN);
        // Holding right for 52 steps of 10 ms lets the repeat tasks posted during the hold run;
        // afterwards the x translation is 15.
        for (int held = 0; held < 520; held += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        touch(view.findViewById(R.id.rightReticle), MotionEvent.ACTION_UP);
        view.findViewById(R.id.upScaleReticleBtn).performClick();
        // One up tap, the hold and one scale step leave y at -1, x at 15 and scale at 1.01, both
        // stored and applied to the view.
        assertEquals("-1", prefs.getString("neos_translation_y", null));
        assertEquals("15", prefs.getString("neos_translation_x", null));
        assertEquals(15f, reticle.getTranslationX(), 0f);
        assertEquals("1.01", prefs.getString("neos_scale", null));
        assertEquals(1.01f, scale(reticle), 1e-6f);

        view.findViewById(R.id.resetReticleBtn).performClick();
        // Reset restores the last confirmed values 3, 4 and 1.5.
        assertEquals("3", prefs.getString("neos_translation_x", null));
        assertEquals(4f, reticle.getTranslationY(), 0f);
        assertEquals(1.5f, scale(reticle), 1e-6f);

        touch(view.findViewById(R.id.downReticle), MotionEvent.ACTION_DOWN);
        touch(view.findViewById(R.id.downReticle), MotionEvent.ACTION_UP);
        view.findViewById(R.id.confirmReticleBtn).performClick();
        idle();
        // One down tap after the reset moves y from 4 to 5, and confirming stores 5, 3 and 1.5 as
        // the last known values.
        assertEquals("5", prefs.getString("last_known_y_translation", null));
        assertEquals("3", prefs.getString("last_known_x_translation", null));
        assertEquals("1.5", prefs.getString("last_known_scale", null));
        ParentFragment main = (ParentFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.parentFragmentContainer);
        // After the confirm, the main fragment's settings button and the stream's snapshot button
        // are visible again.
        assertEquals(View.VISIBLE, main.getView().findViewById(R.id.settings).getVisibility());
        assertEquals(View.VISIBLE,
                streamFragment().getView().findViewById(R.id.snapShot).getVisibility());
    }

    /** Opens the plug-in on the stream at 127.0.0.1:port and lets its surface come up. */
    private ViewStreamFragment openStream(int port) {
        // The camera address is stored before openPlugin, so the fragment connects to the given
        // port.
        prefs.edit().putString("neos_camera_url", "127.0.0.1")
                .putString("neos_camera_port", String.valueOf(port)).commit();
        openPlugin();
        ViewStreamFragment stream = streamFragment();
        surfaceCreated(stream);
        return stream;
    }

    private static void surfaceCreated(ViewStreamFragment stream) {
        SurfaceHolder holder = find(stream.getView(), SurfaceView.class).getHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
            // Reports 64x48, the size of the screen bitmap made before each test.
            callback.surfaceChanged(holder, 0, 64, 48);
        }
    }

    /** The surface changes to the given size, with a new screen of that size. */
    private static void resize(ViewStreamFragment stream, int width, int height) {
        // The new screen is set before the callbacks, so frames drawn at the new size land on a
        // bitmap of that size.
        DrawingSurfaceView.screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        SurfaceHolder holder = find(stream.getView(), SurfaceView.class).getHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceChanged(holder, 0, width, height);
        }
    }

    /** openStream, then waits until a frame has been drawn and the buttons are enabled. */
    private ViewStreamFragment showStream(int port) throws InterruptedException {
        ViewStreamFragment stream = openStream(port);
        View snapshot = stream.getView().findViewById(R.id.snapShot);
        // Both conditions together mean a frame arrived and was painted.
        waitFor(() -> snapshot.isEnabled()
                && near(FRAME_COLOR, DrawingSurfaceView.screen.getPixel(32, 24)), 10000);
        return stream;
    }

    private ViewStreamFragment streamFragment() {
        return (ViewStreamFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.videoStreamFragmentContainer);
    }

    private static State state(ViewStreamFragment stream) {
        try {
            // Reads the fragment's private state field, wrapping reflection failures as a test
            // failure.
            Field state = ViewStreamFragment.class.getDeclaredField("state");
            state.setAccessible(true);
            return (State) state.get(stream);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static File onlyFile(File dir, String suffix) {
        // Filters by suffix and requires exactly one match.
        File[] files = dir.listFiles((d, name) -> name.endsWith(suffix));
        assertEquals(1, files.length);
        return files[0];
    }

    /** Whether the MP4 file has its index yet, which finishing it writes. */
    private static boolean finished(File video) {
        try {
            // ISO-8859-1 maps each byte to one character, so the "moov" box name can be found in
            // binary data.
            return new String(Files.readAllBytes(video.toPath()), StandardCharsets.ISO_8859_1)
                    .contains("moov");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static int frames(File video) throws IOException {
        try (SeekableByteChannel channel = NIOUtils.readableChannel(video)) {
            return MP4Demuxer.createMP4Demuxer(channel).getVideoTrack().getMeta().getTotalFrames();
        }
    }

    private static Bitmap decode(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private byte[] compress(int jpegQuality) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Compresses the decoded frame, so expected bytes match a file only if the fragment
        // encoded the same pixels at that quality.
        frame.compress(Bitmap.CompressFormat.JPEG, jpegQuality, bytes);
        return bytes.toByteArray();
    }

    private static void touch(View button, int action) {
        // A bare event at (0, 0) with time 0 is enough to reach the buttons' touch listeners.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // Reads the X scale of the image matrix, where the reticle's scale is applied.
        return values[Matrix.MSCALE_X];
    }

    private static boolean near(int expected, int actual) {
        // Each colour channel may differ by at most 12; alpha is not compared.
        return Math.abs(Color.red(expected) - Color.red(actual)) <= 12
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 12;
    }

    private static void assertNear(int expected, int actual) {
        // The actual pixel in hex is the failure message.
        assertTrue(Integer.toHexString(actual), near(expected, actual));
    }

    /** A surface that hands the view thread a canvas over {@link #screen}, as a shown view's does. */
    @Implements(SurfaceView.class)
    public static class DrawingSurfaceView extends ShadowSurfaceView {
        /**
         * volatile because the view thread draws into it while the test thread replaces and reads
         * it.
         */
        static volatile Bitmap screen;
        /**
         * Each shadow has its own holder; only lockCanvas is changed, so it returns a canvas over
         * whichever screen bitmap is current.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(screen);
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** Serves one JPEG as a multipart MJPEG stream, about 30 frames a second, to each client. */
    static final class MjpegServer implements Closeable {
        /**
         * Port 0 picks a free port; the backlog is 10 and only loopback is bound.
         */
        final ServerSocket socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        final List<Socket> clients = new CopyOnWriteArrayList<>();
        /** Frames sent, a counter per connection in the order they came. */
        final List<AtomicInteger> sent = new CopyOnWriteArrayList<>();
        /** The status line's code and reason for the next connections. */
        volatile String status = "200 OK";

        MjpegServer(byte[] jpeg) throws IOException {
            // One accept thread per server; each connection gets its own serving thread, counter
            // and a copy of status taken at accept time, so changing status affects only later
            // connections. Closing the socket makes accept throw and ends the loop.
            new Thread(() -> {
                try {
                    while (true) {
                        Socket client = socket.accept();
                        clients.add(client);
                        AtomicInteger count = new AtomicInteger();
                        sent.add(count);
                        String answer = status;
                        new Thread(() -> serve(client, jpeg, count, answer)).start();
                    }
                } catch (IOException closed) {
                    // server closed
                }
            }).start();
        }

        int port() {
            return socket.getLocalPort();
        }

        private static void serve(Socket client, byte[] jpeg, AtomicInteger count, String status) {
            try (OutputStream out = client.getOutputStream()) {
                // The status line and headers announce a multipart stream whose parts are
                // separated by the boundary "frame".
                out.write(("HTTP/1.1 " + status + "\r\nContent-Type: multipart/x-mixed-replace; "
                        + "boundary=frame\r\nConnection: close\r\n\r\n").getBytes());
                while (true) {
                    out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: "
                            + jpeg.length + "\r\n\r\n").getBytes());
                    out.write(jpeg);
                    out.write("\r\n".getBytes());
                    out.flush();
                    // The count rises only after a part has been written and flushed, so it counts
                    // frames put on the socket.
                    count.incrementAndGet();
                    // 33 ms between frames gives about 30 frames a second.
                    Thread.sleep(33);
                }
            } catch (IOException | InterruptedException closed) {
                // client gone
            }
        }

        @Override
        public void close() {
            try {
                // The listening socket closes first so no new client arrives; closing each client
                // then makes its serving thread's next write fail.
                socket.close();
                for (Socket client : clients) {
                    client.close();
                }
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }
}
