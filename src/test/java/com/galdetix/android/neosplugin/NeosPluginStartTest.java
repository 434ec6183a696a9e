/*
 * Exercises the plug-in after PluginTestBase has cleared static state, built the host map screen
 * and started the plug-in. The tests cover what start leaves behind (preferences, folders, a
 * network input, a tools entry), the back-button close confirmation, map items turning into feeds,
 * the reticle overlay on the video player, the preference screen, crash reports and pausing
 * periodic work on stop. The tests share the `prefs` store, the plug-in's singletons and the
 * `handedOn` list. UI steps are followed by `idle()`, because dialogs and clicks only take effect
 * once the main looper runs.
 */
package com.galdetix.android.neosplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;

import atak.core.ud;

import com.galdetix.android.dropdown.DropDownReceiver;
import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.maps.am;
import com.galdetix.android.neosplugin.objects.LocationManager;
import com.galdetix.android.neosplugin.objects.SensorMetaData;
import com.galdetix.android.neosplugin.objects.SensorMetaDataManager;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.android.neosplugin.ui.ParentFragment;
import com.galdetix.android.user.i_2;
import com.galdetix.android.video.VideoDropDownReceiver;
import com.galdetix.android.video.b_2;
import com.galdetix.android.video.j_2;
import com.galdetix.app.preferences.ToolsPreferenceFragment;
import com.galdetix.comms.CommsMapComponent;
import com.galdetix.coremap.maps.coords.GeoPoint;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The plug-in as the map host starts it, opens it and hands it map items, video and back. */
public class NeosPluginStartTest extends PluginTestBase {

    /**
     * Collects every error that reaches the handler installed in `startHost`; JUnit builds a new
     * test instance per test, so it starts empty each time.
     */
    private final List<Throwable> handedOn = new ArrayList<>();

    // The handler the plug-in finds in place when it starts, so a crash must still reach it.
    @Before
    @Override
    public void startHost() throws Exception {
        // Set before `super.startHost()` because the plug-in starts inside that call; set after
        // it, this handler would replace whatever default handler the plug-in installed.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        super.startHost();
    }

    @Test
    public void startStoresDefaultsMakesFilesRegistersInputAndShowsFeedList() {
        // Start writes the defaults, and all of them are stored as strings, port numbers included.
        assertEquals("jpg", prefs.getString("snap_shot_format", null));
        assertEquals("25", prefs.getString("snap_shot_compression_amount", null));
        assertEquals("neos1", prefs.getString("neos_selected_camera_number", null));
        assertEquals("224.3.4.6", prefs.getString("atak_udp_group", null));
        assertEquals("23435", prefs.getString("atak_udp_port", null));
        assertEquals("1777", prefs.getString("mch_tcp_port", null));
        assertEquals("UDP", prefs.getString("network_publish", null));
        assertNotNull(prefs.getString("sender_id", null));

        // Start creates this tree under external storage, which Robolectric points at a per-test
        // temporary folder.
        File neos = new File(Environment.getExternalStorageDirectory(), "atak/tools/NEOS");
        for (String dir : new String[] {"Crash Logs", "Snapshots", "Video Recordings"}) {
            assertTrue(dir, new File(neos, dir).isDirectory());
        }
        assertTrue(new File(neos, "ipAddresses.txt").isFile());
        // A length above zero shows the bundled file was copied with content, not just created
        // empty.
        assertTrue(new File(neos, "ReticleFiles/No Reticle.png").length() > 0);
        assertTrue(new File(neos, "PdfFiles/NEOS-ATAK_Plugin_User_Guide.pdf").length() > 0);

        // Inputs are keyed by address, port and protocol joined with colons.
        Bundle input = CommsMapComponent.inputs.get("0.0.0.0:8089:tcp");
        assertEquals("NEOS_TCP_SA", input.getString("description"));
        assertEquals("NEOS Preferences",
                ToolsPreferenceFragment.getEntry("NEOSPreferences").getTitle());

        // Opening places the fragment's view in the host's drop-down pane and shows a dialog that
        // holds the feed list at once.
        ParentFragment parent = openPlugin();
        assertSame(activity.getDropDownPane(), parent.getView().getParent());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.feedsLV));
    }

    @Test
    public void backAsksToCloseAndOnlyYesCloses() {
        ParentFragment parent = openPlugin();
        DropDownReceiver dropDown = activity.getOpenDropDown();

        // The first back press is declined, so the same drop-down stays open and the fragment
        // stays added.
        activity.onBackPressed();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE)
                .performClick();
        idle();
        assertSame(dropDown, activity.getOpenDropDown());
        assertTrue(parent.isAdded());

        // A second back press shows the confirmation again; only its positive button closes the
        // plug-in.
        activity.onBackPressed();
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to close the plugin?", shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The close is announced by broadcast, so the last recorded intent must be `CLOSE_PLUGIN`;
        // the pane is then hidden with `GONE`.
        List<Intent> sent = AtakBroadcast.a().sentIntents;
        assertEquals(NeosDropDownReceiver.CLOSE_PLUGIN, sent.get(sent.size() - 1).getAction());
        assertNull(activity.getOpenDropDown());
        assertFalse(parent.isAdded());
        assertEquals(View.GONE, activity.getDropDownPane().getVisibility());
    }

    @Test
    public void neosItemOnTheMapWithItsVideoIsAFeedUntilRemoved() {
        // The feed asserted below takes its address and its port (as the string "8011") from this
        // video entry, which is linked to the map item through the matching "video-7" value.
        b_2 video = new b_2();
        video.b("video-7");
        video.c("127.0.0.7");
        video.b(8011);
        ud.a().a(video);

        am item = new i_2.a_2(new GeoPoint(38.8, -77.0)).b("board7-neos-spi").e("NEOS 7")
                .a("videoUID", "video-7").a();
        // The same list object is checked again after removal, so the test expects a live list
        // rather than a snapshot.
        List<SensorMetaData> feeds = SensorMetaDataManager.getInstance().getCurrentSensors();
        assertEquals(1, feeds.size());
        assertEquals("video-7", feeds.get(0).getSensorUID());
        assertEquals("NEOS 7", feeds.get(0).getContactCallsign());
        assertEquals("127.0.0.7", feeds.get(0).getVideoAddress());
        assertEquals("8011", feeds.get(0).getVideoPort());

        item.removeFromGroup();
        assertTrue(feeds.isEmpty());
    }

    @Test
    public void reticleOverlayOnTheVideoPlayerMovesScalesResetsAndConfirms() {
        // A layer exists from start; `DISPLAY_VIDEO` must swap in a fresh view, which
        // `assertNotSame` checks.
        j_2 atStart = VideoDropDownReceiver.getLayer("neos_video_overlay");
        assertNotNull(atStart);
        AtakBroadcast.a().a(new Intent(NeosDropDownReceiver.DISPLAY_VIDEO));
        View overlay = VideoDropDownReceiver.getLayer("neos_video_overlay").getView();
        assertNotSame(atStart.getView(), overlay);

        // Two right taps store x as 2, one up tap stores y as -1 and one up-scale click stores
        // 1.01, all as strings.
        tap(overlay, R.id.rightReticle);
        tap(overlay, R.id.rightReticle);
        tap(overlay, R.id.upReticle);
        overlay.findViewById(R.id.upScaleReticleBtn).performClick();
        assertEquals("2", prefs.getString("neos_native_translation_x", null));
        assertEquals("-1", prefs.getString("neos_navtive_translation_y", null));
        assertEquals("1.01", prefs.getString("neos_native_scale", null));
        // The reticle view is moved by the same amount as the stored x, here 2 pixels.
        assertEquals(2f, overlay.findViewById(R.id.reticle).getTranslationX(), 0f);

        // Confirming clears the first-time flag and hides the arrow buttons.
        overlay.findViewById(R.id.confirmReticleBtn).performClick();
        assertFalse(prefs.getBoolean("first_time_overlay_configure", true));
        assertEquals(View.GONE, overlay.findViewById(R.id.rightReticle).getVisibility());

        // The touch is dispatched straight to the hidden view and still moves x from 2 to 1. Reset
        // then brings back the values confirmed above (x 2, scale 1.01), not the defaults.
        tap(overlay, R.id.leftReticle);
        overlay.findViewById(R.id.downScaleReticleBtn).performClick();
        assertEquals("1", prefs.getString("neos_native_translation_x", null));
        overlay.findViewById(R.id.resetReticleBtn).performClick();
        assertEquals("2", prefs.getString("neos_native_translation_x", null));
        assertEquals("1.01", prefs.getString("neos_native_scale", null));
    }

    @Test
    public void preferencesFromTheToolPreferencesChangeStoredValues() {
        // `open` returns true only for a registered key, and the preference pane becomes visible.
        assertTrue(ToolsPreferenceFragment.open(activity, "NEOSPreferences"));
        idle();
        PreferenceScreen screen = ((android.preference.PreferenceFragment)
                ToolsPreferenceFragment.getEntry("NEOSPreferences").getFragment())
                .getPreferenceScreen();
        assertEquals(View.VISIBLE, activity.getPreferencePane().getVisibility());

        // The overlay-controls switch starts true, and one click on it stores false.
        assertTrue(prefs.getBoolean("aero_video_overlay_controls", false));
        screen.findPreference("aero_video_overlay_controls").performClick(screen);
        assertFalse(prefs.getBoolean("aero_video_overlay_controls", true));

        Preference format = screen.findPreference("snap_shot_format");
        format.performClick(screen);
        idle();
        // Index 1 of the format list is the entry stored as "png".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("png", prefs.getString("snap_shot_format", null));
    }

    @Test
    public void uncaughtExceptionWritesCrashReportAndReachesThePreviousHandler()
            throws Exception {
        RuntimeException boom = new RuntimeException("boom on a worker");
        // This thread has no handler of its own, so its crash goes to the default handler that the
        // plug-in installed at start.
        Thread worker = new Thread(() -> {
            throw boom;
        });
        worker.start();
        // The handler runs on the worker before that thread ends, so after `join` the report
        // exists and `handedOn` is filled.
        worker.join();

        File[] reports = new File(Environment.getExternalStorageDirectory(),
                "atak/tools/NEOS/Crash Logs").listFiles();
        assertEquals(1, reports.length);
        // The name is a date and a time with underscores in place of colons, followed by
        // "_crash.txt".
        assertTrue(reports[0].getName().matches(
                "\\d{4}-\\d\\d-\\d\\d \\d\\d_\\d\\d_\\d\\d_crash\\.txt"));
        String report = new String(Files.readAllBytes(reports[0].toPath()));
        // The report starts with the exception's `toString()` and then lists frames, including one
        // from this test class, where the lambda threw.
        assertTrue(report.startsWith("java.lang.RuntimeException: boom on a worker"));
        assertTrue(report.contains("at " + getClass().getName()));
        // Exactly the one error was passed on to the previous handler, so it is passed on once and
        // not swallowed.
        assertEquals(List.of(boom), handedOn);
    }

    @Test
    public void stopEndsLocationAndStaleChecksAndStartResumesThemWithTheFeedListedOnce()
            throws Exception {
        // Slot 0 counts location callbacks and slot 1 counts status changes; an array is used so
        // the lambdas can change it.
        int[] calls = {0, 0};
        LocationManager.getInstance().registerLocationCallback((lat, lon) -> calls[0]++);
        SensorMetaDataManager.getInstance().setStatusChangeListener(() -> calls[1]++);
        SensorMetaDataManager.getInstance().addHandJam(new SensorMetaData("NEOS 2", "127.0.0.2",
                "8011", System.currentTimeMillis(), false));
        // `waitFor` moves the looper clock on, so delayed and periodic checks fire and both counts
        // rise.
        waitFor(() -> calls[0] > 0 && calls[1] > 0, 10000);

        plugin.onStop();
        int[] atStop = calls.clone();
        // Ten seconds of looper time with no new calls shows that stop ended both periodic tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertArrayEquals(atStop, calls);

        plugin.onStart();
        waitFor(() -> calls[0] > atStop[0] && calls[1] > atStop[1], 10000);
        // After restart the single hand-jammed feed is still listed once, not added a second time.
        assertEquals(1, SensorMetaDataManager.getInstance().getCurrentSensors().size());
    }

    /**
     * A down and an up at (0, 0) with the same timestamp, sent to the view by id.
     */
    private static void tap(View overlay, int id) {
        View button = overlay.findViewById(id);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }
}
