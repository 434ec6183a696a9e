/*
 * Drives the camera setup screen of the opened plug-in against a NeosBoard built with port 0,
 * started and stopped around each test. Each helper press, type or click idles the main looper
 * afterwards, so queued work has run before anything is asserted. openCameraSetup sets the camera
 * URL preference, opens the plug-in, moves the looper's clock on and waits for the form to show.
 * The placed camera marker is found under the camera_id preference. Results are read from views,
 * toasts, the map's focus and the board's stored camSA values.
 */
package com.galdetix.android.neosplugin.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galdetix.android.maps.ai;
import com.galdetix.android.maps.ar;
import com.galdetix.android.neosplugin.PluginTestBase;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.coremap.maps.coords.GeoPoint;

import neos.board.NeosBoard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class CameraSetupFragmentTest extends PluginTestBase {

    /**
     * JUnit makes a new test instance per method, so each test gets its own board. A test may also
     * stop and restart it itself.
     */
    private final NeosBoard board = new NeosBoard(0);

    @Before
    public void startBoard() throws Exception {
        board.start();
    }

    @After
    public void stopBoard() {
        board.stop();
    }

    @Test
    public void openFillsTheFormFromTheBoardOrGoesBackWithoutIt() throws Exception {
        openPlugin();
        press(R.id.cameraSetupButton);
        // With no camera URL set, pressing setup only shows a toast, and the main screen stays.
        assertEquals("Camera URL is not set up yet", ShadowToast.getTextOfLatestToast());
        assertMainScreen();

        prefs.edit().putString("neos_camera_url", "127.0.0.1").commit();
        // The URL is set but the board is stopped. The failure toast comes asynchronously, and the
        // form must then close, leaving the main screen.
        board.stop();
        press(R.id.cameraSetupButton);
        waitFor(() -> "Could Not Connect to Board.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        waitFor(() -> view(R.id.commitCamera1) == null, 5000);
        assertMainScreen();

        board.start();
        // The first two values are the location, shown below as MGRS. Index 7 ('tw') and index 8
        // (the radio IP) must appear as the checked tw mode and the radio IP field.
        board.execute("/etc/checkpoint/checkpoint/updateConfigs.sh camSA '37.7749' '-122.4194'"
                + " 'null' 'null' 'null' 'null' 'null' 'tw' '127.0.0.2' '5'");
        press(R.id.cameraSetupButton);
        waitFor(() -> view(R.id.scrollViewContainer).getVisibility() == View.VISIBLE, 10000);
        assertTrue(((RadioButton) view(R.id.twMode)).isChecked());
        assertEquals("127.0.0.2", text(R.id.radioIPValue));
        assertEquals("MGRS: 10SEG5113080998", text(R.id.saMGRSValue));
        assertTrue(view(R.id.saMGRSValue).isShown() && view(R.id.checkRadioBtn).isShown());

        // a reply too short for the form leaves what the full one stored
        ((CameraSetupFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.parentFragmentContainer))
                .onParseStringArray("camSA", new String[] {"37.7749", "-122.4194", "null"});
        assertEquals("tw", prefs.getString("location_mode", null));
    }

    @Test
    public void checkRadioShowsItsStateAndPlacesTheMarkerAtAnActiveRadio() throws Exception {
        openCameraSetup();
        press(R.id.twMode);
        // Three octets are refused before any request is made: a toast appears and the radio info
        // stays empty.
        type(R.id.radioIPValue, "127.0.0");
        press(R.id.checkRadioBtn);
        assertEquals("Enter a valid IP for the Radio", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.radioInfoValue));

        // A well-formed address with no active radio gives INACTIVE, no MGRS source and a disabled
        // commit button.
        type(R.id.radioIPValue, "127.0.0.9");
        press(R.id.checkRadioBtn);
        waitFor(() -> text(R.id.radioInfoValue).equals("Radio Status: INACTIVE"), 10000);
        assertEquals("MGRS: No Radio Source", text(R.id.saMGRSValue));
        assertFalse(view(R.id.commitCamera1).isEnabled());

        // KNOWN_RADIO is reported ACTIVE. The marker then moves to that radio's position, gets the
        // type b-m-p-s-p-loc, and commit is enabled.
        type(R.id.radioIPValue, NeosBoard.KNOWN_RADIO);
        press(R.id.checkRadioBtn);
        waitFor(() -> text(R.id.radioInfoValue).equals("Radio Status: ACTIVE"), 10000);
        assertEquals("MGRS: 18SUJ2347806483", text(R.id.saMGRSValue));
        assertAt(38.8895, -77.0353, marker().getPoint());
        assertEquals("b-m-p-s-p-loc", marker().get("type"));
        assertTrue(view(R.id.commitCamera1).isEnabled());
    }

    @Test
    public void placeAtOwnPositionOrOnTheNextMapClickAndPanToIt() throws Exception {
        // The self position is set before the screen opens, so the position polling in
        // openCameraSetup has read it by then.
        mapView.getSelfMarker().setPoint(new GeoPoint(38.5, -77.5));
        openCameraSetup();
        // Auto place puts the marker at the self position, fills lat and lon, centres the map
        // there and enables commit.
        press(R.id.auto_place_cam_btn);
        assertAt(38.5, -77.5, marker().getPoint());
        assertEquals("38.5", text(R.id.latET));
        assertEquals("-77.5", text(R.id.lonET));
        assertAt(38.5, -77.5, mapView.getRenderer3().getFocus());
        assertTrue(view(R.id.commitCamera1).isEnabled());

        press(R.id.manually_place_cam_btn);
        // The expected point is read for the same screen coordinates before clicking. The later
        // click at (10, 10) must not move the marker, so only the first click after manual place
        // counts.
        GeoPoint clicked = mapView.a(300, 400).get();
        click(300, 400);
        click(10, 10);
        assertAt(clicked.getLatitude(), clicked.getLongitude(), marker().getPoint());
        assertEquals(String.valueOf(clicked.getLatitude()), text(R.id.latET));
        assertEquals(String.valueOf(clicked.getLongitude()), text(R.id.lonET));
        // Pan centres the map on the manually placed marker.
        press(R.id.pan_btn);
        assertAt(clicked.getLatitude(), clicked.getLongitude(), mapView.getRenderer3().getFocus());
    }

    @Test
    public void mgrsFillsLatLonAndLatLonFillMgrs() throws Exception {
        openCameraSetup();
        // Lower-case MGRS without spaces is rewritten as grouped upper case, and lat and lon are
        // filled with eight decimals.
        type(R.id.mgrsET, "18suj2337106519");
        assertEquals("18S UJ 23371 06519", text(R.id.mgrsET));
        assertEquals("38.88980070", text(R.id.latET));
        assertEquals("-77.03654290", text(R.id.lonET));
        assertTrue(view(R.id.commitCamera1).isEnabled());

        // The reverse direction: editing lat and lon rewrites the MGRS field.
        type(R.id.latET, "37.7749");
        type(R.id.lonET, "-122.4194");
        assertEquals("10S EG 51130 80998", text(R.id.mgrsET));
    }

    @Test
    public void commitStoresTheValuesOnTheBoardPansAndGoesBack() throws Exception {
        openCameraSetup();
        // camSA must end up as lat and lon as typed, five null fields, user mode, none in place of
        // a radio IP, then 5 and 0.
        type(R.id.latET, "37.7749");
        type(R.id.lonET, "-122.4194");
        press(R.id.commitCamera1);
        waitFor(() -> board.values("camSA")[0].equals("37.7749"), 10000);
        assertArrayEquals(new String[] {"37.7749", "-122.4194", "null", "null", "null", "null",
                "null", "user", "none", "5", "0"}, board.values("camSA"));
        assertAt(37.7749, -122.4194, mapView.getRenderer3().getFocus());
        // After commit the map is centred on the location with a gsd of exactly 0.1, since the
        // delta is 0.
        assertEquals(0.1, mapView.getRenderer3().getGsd(), 0);
        assertMainScreen();
    }

    @Test
    public void commitRefusesABadLocationAMissingRadioIpOrAnUnplacedMarker() throws Exception {
        openCameraSetup();
        // Latitude 95 is out of range. The toast repeats the values as typed, with two spaces
        // after the comma.
        type(R.id.latET, "95");
        type(R.id.lonET, "10");
        press(R.id.commitCamera1);
        assertEquals("Please enter a valid location 95,  10", ShadowToast.getTextOfLatestToast());
        // Next come tw mode with an empty radio IP, then user mode with manual placement but no
        // map click, and each is refused with its own toast.
        press(R.id.twMode);
        press(R.id.commitCamera1);
        assertEquals("Enter a valid Radio IP", ShadowToast.getTextOfLatestToast());
        press(R.id.userMode);
        press(R.id.manually_place_cam_btn);
        press(R.id.commitCamera1);
        assertEquals("Place your camera first", ShadowToast.getTextOfLatestToast());
        // After all three refusals the form is still showing.
        assertTrue(view(R.id.commitCamera1).isShown());
    }

    @Test
    public void backRemovesTheMarkerAndThePlacingListener() throws Exception {
        openCameraSetup();
        press(R.id.manually_place_cam_btn);
        click(30, 40);
        assertNotNull(marker());
        // Manual place is pressed a second time before back.
        press(R.id.manually_place_cam_btn);
        press(R.id.back);
        // Back removes the placed marker.
        assertNull(marker());
        // A click after back creates no marker, which shows the placing listener was removed too.
        click(50, 50);
        assertNull(marker());
        assertMainScreen();
    }

    private void openCameraSetup() throws Exception {
        prefs.edit().putString("neos_camera_url", "127.0.0.1").commit();
        openPlugin();
        // the plug-in has polled the own position before the screen opens, and goes on doing so
        tick(1000);
        // The form counts as open once its scroll container is visible.
        press(R.id.cameraSetupButton);
        waitFor(() -> view(R.id.scrollViewContainer).getVisibility() == View.VISIBLE, 10000);
        // A further 500 ms lets timed work scheduled by the opened screen run before the test goes
        // on.
        tick(500);
    }

    /**
     * Moves the main looper's clock on by millis, sleeps 100 ms so work on other threads can
     * finish, then idles so anything they posted to the main thread runs.
     */
    private void tick(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(100);
        idle();
    }

    /**
     * Gives the map's event dispatcher an event built from "map_click" and the screen point (x,
     * y), then idles.
     */
    private void click(int x, int y) {
        mapView.getMapEventDispatcher().dispatch(new ai("map_click", null, new PointF(x, y)));
        idle();
    }

    /**
     * The lookup goes through the root group using the camera_id preference. Tests expect null
     * once back has removed the marker.
     */
    private ar marker() {
        return (ar) mapView.getRootGroup().b(prefs.getString("camera_id", null));
    }

    /**
     * On the main screen the setup button is shown and there is no commit button in the activity's
     * views.
     */
    private void assertMainScreen() {
        assertTrue(view(R.id.cameraSetupButton).isShown());
        assertNull(view(R.id.commitCamera1));
    }

    /**
     * Coordinates are compared to within 1e-9 degrees.
     */
    private static void assertAt(double lat, double lon, GeoPoint point) {
        assertEquals(lat, point.getLatitude(), 1e-9);
        assertEquals(lon, point.getLongitude(), 1e-9);
    }

    private void press(int id) {
        view(id).performClick();
        idle();
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
        idle();
    }

    /**
     * Views are looked up in the whole activity, so a view of a closed screen gives null.
     */
    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
