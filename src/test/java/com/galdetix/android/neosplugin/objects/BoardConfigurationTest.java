package com.galdetix.android.neosplugin.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.android.neosplugin.utils.ISSHListener;
import com.galdetix.android.neosplugin.utils.ssh.SSHUtils;
import com.galdetix.comms.CommsMapComponent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Configure NEOS Board dialog against the board stand-in. */
public class BoardConfigurationTest extends BoardDialogTestBase {

    /**
     * Three refusals come in order: no address chosen, an address with an octet of 256, and a
     * valid address that nothing answers on. After that, a stored lastIpAddress prefills a new
     * dialog, which connects.
     */
    @Test
    public void connectReadsTheFiveConfigurationsAndRefusesMissingBadOrUnreachableAddresses()
            throws Exception {
        AlertDialog dialog = openBoardDialog();
        dialog.findViewById(R.id.connectToNEOS).performClick();
        idle();
        assertEquals("Select a NEOS System", ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.ipAddressTV, "127.0.0.256");
        dialog.findViewById(R.id.connectToNEOS).performClick();
        idle();
        assertEquals("Invalid IP Address", ShadowToast.getTextOfLatestToast());
        // A refused address is not saved as lastIpAddress.
        assertNull(prefs.getString("lastIpAddress", null));
        type(dialog, R.id.ipAddressTV, "127.0.0.3");
        dialog.findViewById(R.id.connectToNEOS).performClick();
        // The unreachable address fails asynchronously, so the toast is polled for up to 10000 ms
        // instead of being read after idle.
        waitFor(() -> "Could not connect.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        dialog.dismiss();

        // Storing lastIpAddress before reopening shows that the dialog fills the address field
        // from this preference.
        prefs.edit().putString("lastIpAddress", "127.0.0.1").commit();
        AlertDialog again = openBoardDialog();
        assertEquals("127.0.0.1", text(again, R.id.ipAddressTV));
        again.findViewById(R.id.connectToNEOS).performClick();
        // The factory defaults button is enabled only after the readings have arrived, so 20000 ms
        // are allowed for all five.
        waitFor(() -> again.findViewById(R.id.factoryDefaultsBtn).isEnabled(), 20000);
        assertEquals("Connected", text(again, R.id.cameraConnectionStatus));

        // Each list holds the board's values for one option in order. For example,
        // overwatchConfigs index 0 is the board name the general text starts with.
        List<String> general = stored("overwatchConfigs");
        List<String> camera = stored("camConfigs");
        List<String> sa = stored("saNetwork");
        List<String> network = stored("network");
        List<String> camSA = stored("camSA");
        assertTrue(text(again, R.id.configValues).startsWith("Board Name: " + general.get(0)));
        assertTrue(text(again, R.id.camSettingsValue1).startsWith("Framerate: " + camera.get(0)));
        assertTrue(text(again, R.id.saNetworkValues).endsWith("ATAK TCP Port: " + sa.get(8)));
        assertTrue(text(again, R.id.networkSettingsValues).startsWith("IP Address: " + network.get(0)));
        // Besides showing values, the dialog copies chosen ones into preferences, for example
        // general index 4 into video_port and camSA index 7 into location_mode.
        assertEquals(general.get(4), prefs.getString("video_port", null));
        assertEquals(camera.get(6), prefs.getString("res_width", null));
        assertEquals(sa.get(6), prefs.getString("atak_udp_group", null));
        assertEquals(network.get(1), prefs.getString("netmask", null));
        assertEquals(camSA.get(7), prefs.getString("location_mode", null));
        assertTrue(CommsMapComponent.inputs.containsKey("0.0.0.0:" + sa.get(8) + ":tcp"));
    }

    @Test
    public void settingChangesThatCannotReachTheBoardReportTheFailure() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // A dynamic proxy logs every listener call as the method name plus Arrays.toString of its
        // arguments, and returns null from each.
        ISSHListener listener = (ISSHListener) Proxy.newProxyInstance(
                ISSHListener.class.getClassLoader(), new Class<?>[] {ISSHListener.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                });
        // CopyOnWriteArrayList lets the proxy append entries while waitFor reads the list, with no
        // locking.
        SSHUtils ssh = new SSHUtils(listener, prefs);
        ssh.sendCheckForNEOSConnectionCommand("127.0.0.3");
        ssh.sendChangeNetworkNetmaskCommand("255.255.0.0");
        ssh.sendChangeNetworkIpAddressCommand("127.0.0.9");
        ssh.sendChangeAuthDHCPCommand("Enabled");
        ssh.sendChangeLeftLabelCommand("Mast", 1);
        ssh.sendChangeLTEMode(true, "127.0.0.1", ssh);
        // Collections.frequency counts only exact "onConnectionIssue" entries, which are calls
        // with no arguments. Five of the six commands must report that way, and the LTE change
        // must report onChangeLTEFinished with false.
        waitFor(() -> Collections.frequency(calls, "onConnectionIssue") == 5
                && calls.contains("onChangeLTEFinished[false]"), 10000);
    }

    @Test
    public void selectPutsTheChosenFeedsAddressInTheDialogAndHandJamAddsAFeed() {
        // A feed is registered with the manager directly, so the select list already has one row
        // before the hand-jammed feed is added.
        SensorMetaDataManager.getInstance().addOrUpdateMetaData(
                new SensorMetaData("feed-1", "NEOS 1", "127.0.0.1", "18011", 0, false));
        AlertDialog dialog = openBoardDialog();
        AlertDialog feeds = press(dialog, R.id.selectNEOS);
        // The negative button of the feeds list opens the hand-jam dialog.
        feeds.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog handJam = ShadowAlertDialog.getLatestAlertDialog();
        type(handJam, R.id.camera1NameET, "Hand 2");
        // An address of five parts is refused with a toast, and the hand-jam dialog stays open.
        type(handJam, R.id.url, "127.0.0.1.2");
        type(handJam, R.id.port, "18012");
        handJam.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Enter a valid IP Address.", ShadowToast.getTextOfLatestToast());
        assertTrue(handJam.isShowing());
        type(handJam, R.id.url, "127.0.0.2");
        handJam.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A valid add closes the first feeds list, and the latest dialog after it is a new list
        // showing both feeds.
        assertFalse(feeds.isShowing());

        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = list.findViewById(R.id.feedsLV);
        // Index 1 is the hand-jammed feed, told apart from the registered one by its visible
        // handjam view.
        assertEquals(2, rows.getAdapter().getCount());
        View added = rows.getAdapter().getView(1, null, rows);
        assertEquals(View.VISIBLE, added.findViewById(R.id.handjam).getVisibility());
        // Clicking that row fills the board dialog's address, stores the feed's port in
        // neos_camera_port and closes the list.
        added.performClick();
        idle();
        assertEquals("127.0.0.2", text(dialog, R.id.ipAddressTV));
        assertEquals("18012", prefs.getString("neos_camera_port", null));
        assertFalse(list.isShowing());
    }

    @Test
    public void factoryDefaultsReturnTheBoardToItsFreshValues() throws Exception {
        // The board's camConfigs are read before they are changed, as the values a reset must
        // bring back.
        List<String> fresh = stored("camConfigs");
        // camConfigs are changed and an extra IP address is added on the board directly, so the
        // reset has something to undo in both.
        board.execute("/etc/checkpoint/checkpoint/updateConfigs.sh camConfigs '30' '90' 'off'"
                + " '50' '32' 'redbox' '240' '120'");
        board.execute("/etc/checkpoint/checkpoint/updateConfigs.sh ipAddresses addAll '127.0.1.9'");
        AlertDialog dialog = connect();
        AlertDialog confirm = press(dialog, R.id.factoryDefaultsBtn);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(confirm.isShowing());
        // The reset is complete once camConfigs equal fresh again, and the board then lists no IP
        // addresses.
        waitFor(() -> fresh.equals(stored("camConfigs")), 10000);
        assertTrue(board.ipAddresses().isEmpty());
    }

    @Test
    public void rebootRestartsTheBoardAndStoresTheFramerateReadAfter() throws Exception {
        AlertDialog dialog = connect();
        // The board never holds this placeholder, so a match below can only come from a framerate
        // read after the reboot.
        prefs.edit().putString("stream_framerate", "unread").commit();
        AlertDialog confirm = press(dialog, R.id.reboot);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the reboot also closes the board dialog itself.
        assertFalse(dialog.isShowing());
        waitFor(() -> stored("camConfigs").get(0)
                .equals(prefs.getString("stream_framerate", null)), 20000);
        // Exactly one reboot was carried out on the board.
        assertEquals(1, board.reboots());
    }
}
