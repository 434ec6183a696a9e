/*
 * Checks how the started plug-in reacts to feed announcements on the multicast group and how it
 * syncs the board's clock. Feed state is read from the SensorMetaDataManager singleton's current
 * sensor list. Three tests start a NeosBoard on port 18011. The other two send messages straight
 * to the group, or hand them to the parser. Every check polls with waitFor instead of sleeping for
 * a fixed time. Any board a test starts is stopped after it, so no running board outlives its
 * test.
 */
package com.galdetix.android.neosplugin.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galdetix.android.neosplugin.PluginTestBase;
import com.galdetix.android.neosplugin.objects.IOnSensorMetaDataChanged;
import com.galdetix.android.neosplugin.objects.SensorMetaData;
import com.galdetix.android.neosplugin.objects.SensorMetaDataManager;

import neos.board.NeosBoard;

import org.junit.After;
import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/** The board's feed announcements and its clock, as the started plug-in meets them. */
public class BoardAnnouncementTest extends PluginTestBase {

    private NeosBoard board;

    @After
    public void stopBoard() {
        // board stays null in the tests that never start one, so stop is called only when a board
        // was created.
        if (board != null) {
            board.stop();
        }
    }

    private List<SensorMetaData> feeds() {
        return SensorMetaDataManager.getInstance().getCurrentSensors();
    }

    private static void send(String xml) throws Exception {
        byte[] data = xml.getBytes(StandardCharsets.UTF_8);
        try (MulticastSocket socket = new MulticastSocket()) {
            socket.send(new DatagramPacket(data, data.length,
                    InetAddress.getByName("239.2.3.1"), 6969));
        }
    }

    @Test
    public void announcedFeedAppearsAndIsUpdatedByTheNextAnnouncement() throws Exception {
        board = new NeosBoard(18011);
        board.start();
        // The board's first announcement must produce exactly one feed within 10000 ms.
        waitFor(() -> feeds().size() == 1, 10000);
        SensorMetaData feed = feeds().get(0);
        // Each field comes from the announcement: the board's UID constant, its callsign, the
        // loopback address, and the port the board was built with, as a string.
        assertEquals(NeosBoard.UID, feed.getSensorUID());
        assertEquals("NEOS 1", feed.getContactCallsign());
        assertEquals("127.0.0.1", feed.getVideoAddress());
        assertEquals("18011", feed.getVideoPort());

        // A larger received time later shows that a second announcement updated this same entry,
        // and the size check after it shows no duplicate entry was added.
        long first = feed.getSensorReceivedTime();
        waitFor(() -> feeds().get(0).getSensorReceivedTime() > first, 10000);
        assertEquals(1, feeds().size());
    }

    @Test
    public void stoppedPluginReleasesTheAnnouncementPort() throws Exception {
        board = new NeosBoard(18011);
        board.start();
        waitFor(() -> feeds().size() == 1, 10000);

        // onStop is called directly, and the main looper's clock is then moved on so that work
        // queued on it after the stop has run.
        plugin.onStop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // past the monitor check

        // No assertion is needed here: if a socket still held port 6969, this constructor would
        // throw and fail the test.
        new DatagramSocket(6969).close(); // binds only once no socket of the plug-in holds it
    }

    @Test
    public void messageWithoutNeosIsIgnored() throws Exception {
        // A well-formed message with -neos- in its uid. The other camera's copy replaces that part
        // with -cam-, so the two messages differ only in that marker.
        String valid = "<event uid=\"CAM9-neos-spi\"><point lat=\"1\" lon=\"2\"/><detail>"
                + "<contact callsign=\"CAM 9\"/><sensor azimuth=\"0\"/><__video uid=\"v\">"
                + "<ConnectionEntry address=\"127.0.0.1\" port=\"9\"/></__video></detail></event>";
        // Each round sends the other camera's message first, so by the time this camera's
        // message is in, the other one has been received too. Rounds are 2 s apart, as the
        // board's are.
        long[] lastRound = {0};
        // lastRound is a one-element array so the lambda can change it. Its start value of 0 makes
        // the first poll send at once.
        waitFor(() -> {
            if (System.currentTimeMillis() - lastRound[0] >= 2000) {
                lastRound[0] = System.currentTimeMillis();
                try {
                    send(valid.replace("CAM9-neos-spi", "CAM8-cam-spi"));
                    send(valid);
                } catch (Exception e) {
                    // The lambda cannot throw checked exceptions, so a send failure is rethrown as
                    // an AssertionError and fails the test.
                    throw new AssertionError(e);
                }
            }
            // True as soon as a feed of either uid exists, so the assertions below decide which
            // message it came from.
            return !feeds().isEmpty();
        }, 10000);
        // The extra 500 ms and the idle give late handling of the -cam- message time to add a
        // second feed before the count is checked.
        Thread.sleep(500);
        idle();
        assertEquals(1, feeds().size());
        assertEquals("CAM 9", feeds().get(0).getContactCallsign());
    }

    @Test
    public void feedAnnouncedWhileTheStaleCheckRunsIsAddedAndTheCheckGoesOn() throws Exception {
        String message = "<event uid=\"CAM9-neos-spi\"><point lat=\"1\" lon=\"2\"/><detail>"
                + "<contact callsign=\"CAM 9\"/><sensor azimuth=\"0\"/><__video uid=\"v\">"
                + "<ConnectionEntry address=\"127.0.0.1\" port=\"9\"/></__video></detail></event>";
        SensorMetaDataManager manager = SensorMetaDataManager.getInstance();
        // The message goes straight to the parser, with no board or socket involved.
        manager.parseNEOSCoTMessage(message);
        waitFor(() -> feeds().size() == 1, 10000);
        // The second feed is announced while the stale check tells listeners of the first one;
        // the listener gives its parse up to 3 s to finish before the check goes on.
        boolean[] announced = {false};
        // The flag makes the listener act only on its first update callback, so later stale checks
        // do not announce again.
        manager.registerSensorMetaDataChangedListener(new IOnSensorMetaDataChanged() {
            @Override
            public void onSensorAdded(String uid) {
            }

            @Override
            public void onSensorStaled(String uid) {
            }

            @Override
            public void onSensorUpdated(String uid) {
                if (announced[0]) {
                    return;
                }
                announced[0] = true;
                // Only the uid contains CAM9, since the callsign is "CAM 9" with a space. The
                // second feed therefore differs from the first in its uid alone.
                manager.parseNEOSCoTMessage(message.replace("CAM9", "CAM7"));
                long end = System.currentTimeMillis() + 3000;
                // Parks in 20 ms steps (20000000 ns) until the second feed is listed or 3 s pass,
                // holding the stale check inside its callback meanwhile.
                while (feeds().size() == 1 && System.currentTimeMillis() < end) {
                    LockSupport.parkNanos(20000000L);
                }
            }
        });
        // The 15000 ms allow for the stale check to reach the listener and for its wait. Reaching
        // two feeds shows the new feed was kept and the check went on.
        waitFor(() -> feeds().size() == 2, 15000);
        // The feed added during the check is listed after the first one.
        assertEquals("CAM7-neos-spi", feeds().get(1).getSensorUID());
    }

    @Test
    public void openingTheStreamSetsTheBoardClock() throws Exception {
        board = new NeosBoard(18011);
        board.start();
        // before is the board's clock at start. The setDateTime command below moves it back, and
        // the assertion confirms the gap is over 300 days before the plug-in opens.
        LocalDateTime before = board.clock();
        prefs.edit().putString("neos_camera_url", "127.0.0.1")
                .putString("neos_camera_port", "18011").commit();
        // The board's clock starts far off the device's, so only the sync brings it back.
        board.execute("/etc/checkpoint/checkpoint/updateConfigs.sh setDateTime 20200101 00:00:00");
        assertTrue(Duration.between(board.clock(), before).toDays() > 300);

        openPlugin();
        // abs makes the check pass when the board clock is within 5 s of the device clock in
        // either direction.
        waitFor(() -> Duration.between(board.clock(), LocalDateTime.now()).abs().getSeconds() < 5,
                10000);
    }
}
