package com.galdetix.android.neosplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.galdetix.android.neosplugin.objects.SensorMetaDataManager;
import com.galdetix.android.neosplugin.plugin.NeosPluginLifecycle;
import com.galdetix.app.MapActivity;
import com.galdetix.app.PluginServiceController;

import neos.board.NeosBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Plays the map host's part: the NEOS board stand-in, the host's map screen, the plug-in loaded
 * and started, its tool pressed; the host window with the open drop-down (and the dialog on top
 * of it) is written to target/start/host-window.png. Run with build/start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        NeosBoard board = new NeosBoard(8011);
        board.start();
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        NeosPluginLifecycle plugin = new NeosPluginLifecycle(new PluginServiceController(activity));
        plugin.onStart();
        try {
            // The board announces its feed over multicast; wait until the plug-in lists it
            // (the main looper's clock is moved on with real time: the listener starts late).
            long end = System.currentTimeMillis() + 20000;
            while (SensorMetaDataManager.getInstance().getCurrentSensors().isEmpty()
                    && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            System.out.println("feeds announced: "
                    + SensorMetaDataManager.getInstance().getCurrentSensors().size());
            activity.getTools().get(0).press();
            shadowOf(Looper.getMainLooper()).idle();

            View window = activity.getWindow().getDecorView();
            Bitmap picture = draw(window, 1280, 800, View.MeasureSpec.EXACTLY);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                // A dialog is a window of its own: draw it centred over the host window.
                Bitmap top = draw(dialog.getWindow().getDecorView(), 640, 700,
                        View.MeasureSpec.AT_MOST);
                new Canvas(picture).drawBitmap(top, (1280 - top.getWidth()) / 2f,
                        (800 - top.getHeight()) / 2f, null);
            }
            File png = new File(System.getProperty("user.dir"), "target/start/host-window.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("host window written to " + png);
        } finally {
            plugin.onStop();
            board.stop();
        }
    }

    // Lays the view out to the size (or within it: a dialog wraps its content) and draws it.
    private static Bitmap draw(View view, int width, int height, int mode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, mode),
                View.MeasureSpec.makeMeasureSpec(height, mode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
