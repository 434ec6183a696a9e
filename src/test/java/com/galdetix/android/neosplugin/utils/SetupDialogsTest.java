/*
 * Drives each settings dialog opened from the connected board dialog by typing values and pressing
 * its buttons, then checks that the values reach the board's stored lists, the shared preferences
 * and the summary shown when the board dialog is opened again. Entries that should be refused are
 * checked by the latest toast text, and prompts by the latest alert dialog. Writes to the board
 * and preferences arrive after the click, so each of those checks polls with waitFor for up to ten
 * seconds instead of asserting at once.
 */
package com.galdetix.android.neosplugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.galdetix.android.neosplugin.network.TCPIPAddressManager;
import com.galdetix.android.neosplugin.objects.BoardDialogTestBase;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.comms.CommsMapComponent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The board dialog's settings dialogs, each committed to the board stand-in. */
public class SetupDialogsTest extends BoardDialogTestBase {

    @Test
    public void generalSettingsReachTheBoardAndANewNameAsksForTheReboot() throws Exception {
        AlertDialog dialog = connect();
        AlertDialog general = press(dialog, R.id.configsBtn);
        // The callsign field opens filled with the first entry of the board's overwatchConfigs
        // list.
        assertEquals(stored("overwatchConfigs").get(0), text(general, R.id.callsignValue));
        type(general, R.id.callsignValue, "Hawk");
        general.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Saving only a new callsign closes the dialog without a reboot prompt being checked; the
        // board list and the callsign preference both end up as Hawk.
        assertFalse(general.isShowing());
        waitFor(() -> "Hawk".equals(prefs.getString("callsign", null)), 10000);
        assertEquals("Hawk", stored("overwatchConfigs").get(0));

        // A second save changes the camera label and clicks the mch_sa control, and this save
        // raises the Reboot Required prompt.
        general = press(dialog, R.id.configsBtn);
        type(general, R.id.camValue1, "Mast");
        general.findViewById(R.id.mch_sa).performClick();
        general.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog reboot = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reboot Required", title(reboot));
        waitFor(() -> "Mast".equals(prefs.getString("camera_label", null)), 10000);
        // The first four entries are the callsign, the camera label and two flags held as strings;
        // Hawk stays at index 0 from the first save.
        assertEquals(List.of("Hawk", "Mast", "true", "false"),
                stored("overwatchConfigs").subList(0, 4));
        // Accepting the reboot closes the settings dialog and the board dialog, and the board
        // counts exactly one reboot.
        reboot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(general.isShowing());
        assertFalse(dialog.isShowing());
        waitFor(() -> board.reboots() == 1, 10000);

        // A new connection reads the names back, so the summary starting with both of them shows
        // they came from the board.
        assertTrue(text(connect(), R.id.configValues).startsWith("Board Name: Hawk\nCam Name: Mast"));
    }

    @Test
    public void cameraSettingsReachTheBoardAndTheRebootCanBeDeclined() throws Exception {
        AlertDialog dialog = connect();
        AlertDialog camera = press(dialog, R.id.camSettingBtn1);
        type(camera, R.id.framerateValue, "12");
        camera.findViewById(R.id.low_resolution).performClick();
        camera.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog reboot = ShadowAlertDialog.getLatestAlertDialog();
        // Declining the reboot still closes the camera dialog but keeps the board dialog open, and
        // the values are stored although the board is not rebooted.
        reboot.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(camera.isShowing());
        assertTrue(dialog.isShowing());
        waitFor(() -> "12".equals(stored("camConfigs").get(0)), 10000);
        // Indices 2 to 7 of camConfigs; the last two, 240 and 120, match the low_resolution choice
        // that the summary at reconnect shows as 240x120.
        assertEquals(List.of("off", "50", "32", "redbox", "240", "120"),
                stored("camConfigs").subList(2, 8));
        assertEquals(0, board.reboots());

        assertTrue(text(connect(), R.id.camSettingsValue1).endsWith("Resolution: 240x120"));
        assertEquals("12", prefs.getString("stream_framerate", null));
    }

    @Test
    public void cameraSettingsTheBoardFailsToStoreShowTheFailureAndKeepTheOldValues()
            throws Exception {
        AlertDialog dialog = connect();
        // The framerate preference is saved before the board is made read-only, so the final
        // assertion can show that the refused commit left it unchanged.
        String framerate = prefs.getString("stream_framerate", null);
        board.setReadOnly(true);
        AlertDialog camera = press(dialog, R.id.camSettingBtn1);
        type(camera, R.id.framerateValue, "12");
        camera.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The reboot prompt is declined so that the board dialog stays open and its camera summary
        // can be read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE)
                .performClick();
        waitFor(() -> "Failed to Commit".equals(text(dialog, R.id.camSettingsValue1)), 10000);
        assertEquals(framerate, prefs.getString("stream_framerate", null));
    }

    @Test
    public void saNetworkReachesTheBoardAndMovesTheHostInputToTheNewPort() throws Exception {
        AlertDialog dialog = connect();
        String oldInput = "0.0.0.0:" + stored("saNetwork").get(8) + ":tcp";
        assertTrue(CommsMapComponent.inputs.containsKey(oldInput));
        AlertDialog sa = press(dialog, R.id.saNetworkBtn);
        type(sa, R.id.atakGroupValue, "240.1.1.1");
        sa.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Enter Valid ATAK UDP Group", ShadowToast.getTextOfLatestToast());
        type(sa, R.id.atakGroupValue, "239.5.5.5");
        type(sa, R.id.atakTcpPortValue, "4343");
        sa.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Reboot Required", title(ShadowAlertDialog.getLatestAlertDialog()));
        // In saNetwork the TCP port sits at index 8 and the UDP group at index 6.
        waitFor(() -> "4343".equals(stored("saNetwork").get(8)), 10000);
        assertEquals("239.5.5.5", stored("saNetwork").get(6));
        // The input under the new port appears and the one under the old port is gone, so the host
        // input moved rather than being added.
        waitFor(() -> CommsMapComponent.inputs.containsKey("0.0.0.0:4343:tcp"), 10000);
        assertFalse(CommsMapComponent.inputs.containsKey(oldInput));

        assertTrue(text(connect(), R.id.saNetworkValues).endsWith("ATAK TCP Port: 4343"));
    }

    @Test
    public void networkSettingsInTcpModeAlsoSetTheCameraToFiveFramesAtQuality70()
            throws Exception {
        AlertDialog dialog = connect();
        AlertDialog network = press(dialog, R.id.networkSettingsBtn);
        type(network, R.id.ipAddressValue, "127.0.7.20");
        // Choosing tcp makes the confirm prompt warn that the framerate will be set to 5 fps.
        network.findViewById(R.id.tcp).performClick();
        network.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("Framerate will automatically be set to 5 fps"));
        waitFor(() -> "127.0.7.20".equals(stored("network").get(0)), 10000);
        List<String> stored = stored("network");
        // After the tcp choice, indices 2 to 4 of the network list read false, false, true.
        assertEquals(List.of("false", "false", "true"), stored.subList(2, 5));
        // Indices 8 and 9 hold two addresses sharing the 127.0.7 prefix of the typed address.
        assertEquals(List.of("127.0.7.50", "127.0.7.75"), stored.subList(8, 10));
        // The first two camConfigs entries become 5 and 70, the framerate and quality the network
        // save imposes.
        waitFor(() -> stored("camConfigs").subList(0, 2).equals(List.of("5", "70")),
                10000);

        AlertDialog again = connect();
        assertTrue(text(again, R.id.networkSettingsValues).startsWith("IP Address: 127.0.7.20"));
        assertEquals("true", prefs.getString("unicast", null));
    }

    @Test
    public void networkSettingsCheckAndCommitATypedDottedMask() throws Exception {
        AlertDialog dialog = connect();
        // no mask saved: the hidden prefix field stays empty
        prefs.edit().remove("netmask").commit();
        AlertDialog network = press(dialog, R.id.networkSettingsBtn);
        type(network, R.id.manualNetmaskET, "255.0.255.0");
        network.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Enter Valid CIDR", ShadowToast.getTextOfLatestToast());
        type(network, R.id.manualNetmaskET, "255.255.0.0");
        network.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Reboot Required", title(ShadowAlertDialog.getLatestAlertDialog()));
        waitFor(() -> "255.255.0.0".equals(stored("network").get(1)), 10000);
    }

    @Test
    public void tcpAlertAddressesLoadEditAndCommitToBoardFileAndManager() throws Exception {
        // The local file holds one address and the board is given two others, so which source the
        // list shows can be told apart.
        File local = new File(NeosUtils.getNeosDir(), "ipAddresses.txt");
        Files.write(local.toPath(), "127.0.1.5\n".getBytes());
        board.execute("/etc/checkpoint/checkpoint/updateConfigs.sh ipAddresses addAll"
                + " '127.0.1.6' '127.0.1.7'");
        AlertDialog dialog = connect();
        // the local file's list shows; the board's replaces it when the board answers
        prefs.edit().putString("lastIpAddress", "127.0.0.3").commit();
        ListView fromFile = press(dialog, R.id.tcpAddresses).findViewById(R.id.tcp_address_listview);
        assertEquals(List.of("127.0.1.5"), addresses(fromFile));
        prefs.edit().putString("lastIpAddress", "127.0.0.1").commit();
        AlertDialog tcp = press(dialog, R.id.tcpAddresses);
        ListView list = tcp.findViewById(R.id.tcp_address_listview);
        waitFor(() -> addresses(list).equals(List.of("127.0.1.6", "127.0.1.7")), 10000);

        // The row's remove button drops the entry at once, with no prompt and no idle needed.
        list.getAdapter().getView(0, null, list).findViewById(R.id.remove_tcp_btn).performClick();
        assertEquals(List.of("127.0.1.7"), addresses(list));
        // Delete-all first asks for confirmation; only accepting it empties the list.
        tcp.findViewById(R.id.tcpDeleteAllBtn).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        idle();
        assertEquals(List.of(), addresses(list));
        tcp.findViewById(R.id.tcpAddBtn).performClick();
        idle();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        // A three-part address is refused with a toast, and the add dialog stays open for a second
        // entry.
        type(add, R.id.tcpIpAddressET, "192.168.1");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Enter a valid TCP IP Address", ShadowToast.getTextOfLatestToast());
        type(add, R.id.tcpIpAddressET, "127.0.1.8");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("127.0.1.8"), addresses(list));

        tcp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        idle();
        assertFalse(tcp.isShowing());
        waitFor(() -> board.ipAddresses().equals(List.of("127.0.1.8")), 10000);
        assertEquals(List.of("127.0.1.8"), Files.readAllLines(local.toPath()));
        assertEquals(List.of("127.0.1.8"), TCPIPAddressManager.getInstance().getTcpIpAddresses());
    }

    /**
     * Reads every adapter item as a string; a list with no adapter yet gives an empty list instead
     * of failing, so it can be polled before the board answers.
     */
    private static List<String> addresses(ListView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            shown.add((String) list.getAdapter().getItem(i));
        }
        return shown;
    }
}
