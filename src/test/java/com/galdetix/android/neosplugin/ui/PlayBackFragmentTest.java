/*
 * Drives the recordings player through one long scenario: play, pause, seek, next and previous
 * with wrap-around, recreation of the surface, and back to the list. Every MediaPlayer the code
 * creates is added to players in creation order by the create listener, so prepared(n) checks the
 * n-th player built. Each fake video lasts LENGTH ms and takes 100 ms to prepare, which is why
 * prepared() first advances the looper clock by 100 ms. The looper clock only moves through
 * advance() and idle(), so timings in the assertions are exact. ShadowSpeedMediaPlayer is
 * installed through @Config for every player in the class.
 */
package com.galdetix.android.neosplugin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdetix.android.neosplugin.PluginTestBase;
import com.galdetix.android.neosplugin.ShadowSpeedMediaPlayer;
import com.galdetix.android.neosplugin.objects.SelectableFile;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.android.neosplugin.utils.NeosUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@Config(shadows = ShadowSpeedMediaPlayer.class)
public class PlayBackFragmentTest extends PluginTestBase {

    /**
     * The length in ms used for both the duration metadata and the player's media info; at 60000,
     * one percent of the seek bar is 600 ms.
     */
    private static final int LENGTH = 60000;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Test
    public void playPauseSeekStepThroughTheListAndGoBack() throws Exception {
        for (String name : new String[] {"a.mp4", "b.mp4", "c.mp4"}) {
            String path = new File(NeosUtils.getVideoRecordingsDir(), name).getAbsolutePath();
            // An empty file is enough to appear in the list; playback data comes from the
            // registered media info.
            new FileOutputStream(path).close();
            ShadowMediaMetadataRetriever.addMetadata(path,
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "" + LENGTH);
            // MediaInfo(LENGTH, 100) gives a 60000 ms video whose preparation completes 100 ms
            // after it starts.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                    new ShadowMediaPlayer.MediaInfo(LENGTH, 100));
        }
        // A call the player's state does not allow throws, as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
            // players collects every MediaPlayer in creation order, so prepared() can pick the
            // n-th one by index.
            players.add(player);
        });
        openPlugin().getView().findViewById(R.id.filesButton).performClick();
        idle();
        ListView list = activity.findViewById(R.id.neosRecordings);
        // Reads the list's own order instead of assuming one, so later title checks follow
        // whatever order the screen uses.
        File[] videos = new File[3];
        for (int i = 0; i < 3; i++) {
            videos[i] = ((SelectableFile) list.getItemAtPosition(i)).getFile();
        }
        list.getChildAt(1).performClick();
        idle();
        activity.findViewById(R.id.play).performClick();
        idle();
        // The second row is shown as "2 of 3".
        assertShowing(videos[1], "2 of 3");

        // The device creates the surface once the view is on screen; the player is built then.
        SurfaceView surface = activity.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Iterates over a copy so callbacks that register or unregister during the call do not
        // disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        MediaPlayer player = prepared(0, videos[1]);
        View playPause = activity.findViewById(R.id.playStopPlay);
        assertTrue(playPause.isEnabled());
        SeekBar seekBar = activity.findViewById(R.id.videoSeek);
        // 15000 ms of a 60000 ms video puts the seek bar at 25, so the bar's range is 0 to 100.
        advance(LENGTH / 4);
        assertEquals(25, seekBar.getProgress());

        playPause.performClick();
        assertEquals(State.PAUSED, shadowOf(player).getState());
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
        // One DPAD_RIGHT step moves the bar from 25 to 26, and the player seeks to 26 × 60000 /
        // 100 = 15600 ms while paused.
        assertEquals(26 * LENGTH / 100, player.getCurrentPosition());
        playPause.performClick();
        assertEquals(State.STARTED, shadowOf(player).getState());

        activity.findViewById(R.id.next).performClick();
        idle();
        // Moving to the next video releases the old player, which the ASSERT behaviour would catch
        // if it were still used.
        assertEquals(State.END, shadowOf(player).getState());
        assertShowing(videos[2], "3 of 3");
        // play pressed while the next video prepares waits for it
        assertFalse(playPause.isEnabled());
        playPause.performClick();
        prepared(1, videos[2]);
        // Next from the last video wraps to the first, and previous from the first wraps back to
        // the last.
        activity.findViewById(R.id.next).performClick();
        idle();
        assertShowing(videos[0], "1 of 3");
        prepared(2, videos[0]);
        activity.findViewById(R.id.previous).performClick();
        idle();
        assertShowing(videos[2], "3 of 3");
        player = prepared(3, videos[2]);

        // The app goes to the background and comes back: the surface is made again.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            // Each callback sees the destroy before the create, as a real surface does; this
            // releases player 3 and builds player 4 for the same video.
            callback.surfaceDestroyed(holder);
            callback.surfaceCreated(holder);
        }
        assertEquals(State.END, shadowOf(player).getState());
        player = prepared(4, videos[2]);

        activity.findViewById(R.id.back).performClick();
        idle();
        // Back releases the player; after another 1000 ms, no task from the player screen remains
        // queued.
        assertEquals(State.END, shadowOf(player).getState());
        advance(1000);
        assertEquals(0, playbackTasks());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.neosRecordings).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.neosSnapShots).getVisibility());
    }

    /** The player made n-th, once prepared: it plays the given video from the start. */
    private MediaPlayer prepared(int n, File video) {
        // 100 ms matches the preparation delay registered for every video.
        advance(100);
        MediaPlayer player = players.get(n);
        assertEquals(DataSource.toDataSource(video.getAbsolutePath()),
                shadowOf(player).getDataSource());
        assertEquals(State.STARTED, shadowOf(player).getState());
        return player;
    }

    /** Tasks of the player screen still waiting on the main looper. */
    private static int playbackTasks() {
        int tasks = 0;
        // Walks the main queue's linked list of messages through its private mMessages and next
        // fields.
        Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; m != null; m = ReflectionHelpers.getField(m, "next")) {
            Runnable task = m.getCallback();
            // A class name that starts with PlayBackFragment's name covers both its inner classes
            // and its lambdas.
            tasks += task != null && task.getClass().getName()
                    .startsWith(PlayBackFragment.class.getName()) ? 1 : 0;
        }
        return tasks;
    }

    private void assertShowing(File video, String index) {
        assertEquals(video.getName(), ((TextView) activity.findViewById(R.id.title)).getText());
        assertEquals(index, ((TextView) activity.findViewById(R.id.index)).getText());
    }

    private void advance(long millis) {
        // Runs every main-looper task due within the given span of the paused clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
