/*
 * Tests the reticle colour picker that opens from the palette button on the plug-in's main screen.
 * A touch on the wheel selects a colour and shows a toast. OK stores it as an int preference and
 * tints the reticle in the video stream fragment; Cancel stores nothing.
 */
package com.galdetix.android.neosplugin.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.galdetix.android.neosplugin.PluginTestBase;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.android.neosplugin.ui.ParentFragment;
import com.galdetix.android.neosplugin.ui.ViewStreamFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The reticle colour, picked from the main screen's palette button. */
public class ReticleColorTest extends PluginTestBase {

    private ColorPickerView openPicker() {
        // `commit` writes the camera address and port before the plug-in is opened, so they are in
        // place when its screen is built.
        prefs.edit().putString("neos_camera_url", "127.0.0.1").putString("neos_camera_port", "1")
                .commit();
        ParentFragment parent = openPlugin();
        parent.getView().findViewById(R.id.palletButton).performClick();
        idle();
        ColorPickerView wheel = find(ShadowAlertDialog.getLatestAlertDialog().getWindow()
                .getDecorView(), ColorPickerView.class);
        // The dialog may not be laid out under Robolectric; a fixed 280 by 280 box gives the touch
        // coordinates a wheel to land on.
        if (wheel.getWidth() == 0) {
            wheel.layout(0, 0, 280, 280);
        }
        return wheel;
    }

    private void touch(ColorPickerView wheel, float x, float y) {
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void touchedColourIsStoredOnOkAndTintsTheReticle() {
        ColorPickerView wheel = openPicker();
        // Before any touch the wheel holds opaque green.
        assertEquals(0xFF00FF00, wheel.getSelectedColor());

        // The outermost circle on the right of the wheel is pure red.
        touch(wheel, wheel.getWidth() - 15, wheel.getHeight() / 2f);
        // The toast appears at touch time, before OK, and shows the colour in lowercase hex with
        // alpha.
        assertEquals("Color Selected: 0xffff0000", ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        idle();

        // Stored as an ARGB int; `Color.RED` is 0xFFFF0000, the value shown in the toast.
        assertEquals(Color.RED, prefs.getInt("neos_selected_color", 0));
        ViewStreamFragment stream = (ViewStreamFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.videoStreamFragmentContainer);
        ImageView reticle = stream.getView().findViewById(R.id.reticle);
        // The filter's equality covers both the colour and the `SRC_ATOP` mode.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP),
                reticle.getColorFilter());
    }

    @Test
    public void cancelStoresNothing() {
        ColorPickerView wheel = openPicker();
        // A touch at the centre selects white, as the last check confirms.
        touch(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertFalse(dialog.isShowing());
        // Cancel leaves the key absent even though the wheel still holds white.
        assertFalse(prefs.contains("neos_selected_color"));
        assertEquals(Color.WHITE, wheel.getSelectedColor());
    }
}
