/*
 * Reads the remote host's network, DHCP and camera settings over an open SSH Connection by running
 * sudo grep against /etc/dhcp/dhcpd.conf, /etc/network/interfaces and /etc/motion/cameraN.conf.
 * Each query runs in its own Session, and its output goes through SSHResponseParser before the
 * result is passed to the ISSHListener. Several checks compare two sources and report "mismatched"
 * when they disagree, and some also store the result in NEOSConfs and SharedPreferences. Because
 * the checks share state through NEOSConfs, their order matters: checkNetmask must run before
 * checkIpAddress for the subnet comparison to work, and checkIpAddress sets the network flag that
 * checkLTEMode reads.
 */
package com.galdetix.android.neosplugin.utils.ssh;

import android.content.SharedPreferences;
import android.util.Log;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.galdetix.android.neosplugin.objects.NEOSConfs;
import com.galdetix.android.neosplugin.utils.ISSHListener;
import com.galdetix.android.neosplugin.utils.NeosUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SSHConfigChecker {
    private static final String TAG = "SSHConfigChecker";

    private SharedPreferences sharedPreferences;
    /**
     * Values the parser writes here (camera 1 settings, network and gateway flags) are read back
     * by this class, so the parser must be built with this same NEOSConfs instance for those reads
     * to see fresh data.
     */
    private NEOSConfs currentNEOSConfs;
    private SSHResponseParser responseParser;
    private ISSHListener listener;

    public SSHConfigChecker(SharedPreferences sharedPreferences, NEOSConfs currentNEOSConfs, SSHResponseParser parser, ISSHListener listener) {
        this.sharedPreferences = sharedPreferences;
        this.currentNEOSConfs = currentNEOSConfs;
        this.responseParser = parser;
        this.listener = listener;
    }

    /**
     * Reports authoritative DHCP as "Enabled" or "Disabled" only when the authoritative line and
     * the range lines of dhcpd.conf agree on being commented out; otherwise it reports and stores
     * "mismatched".
     */
    public void checkAuthDHCP(Connection conn) throws IOException {
        Session unused = conn.openSession();
        StreamGobbler streamGobbler;
        streamGobbler = new StreamGobbler(unused.getStdout());
        BufferedReader unusedReader = new BufferedReader(new InputStreamReader(streamGobbler));
        unused.close();

        // A Session runs a single command, so every query below opens a new Session and closes it
        // once its output has been parsed.
        Session sess = conn.openSession();
        streamGobbler = new StreamGobbler(sess.getStdout());
        BufferedReader reader = new BufferedReader(new InputStreamReader(streamGobbler));
        String command = "sudo grep \"authoritative;\" /etc/dhcp/dhcpd.conf";
        Log.d(TAG, "sending command: " + command);
        sess.execCommand(command);
        // The parser returns "Disabled" if any matched line contains '#' and "Enabled" otherwise,
        // including on empty output, so a missing line counts as enabled.
        String auth_dhcpd = responseParser.parseGetAuthDHCPResponse(SSHUtils.getOutPut(reader));
        sess.close();

        sess = conn.openSession();
        streamGobbler = new StreamGobbler(sess.getStdout());
        reader = new BufferedReader(new InputStreamReader(streamGobbler));
        command = "sudo grep \"range\" /etc/dhcp/dhcpd.conf";
        Log.d(TAG, "sending command: " + command);
        sess.execCommand(command);
        // Because grep "range" can match several lines, one commented range line is enough to make
        // this "Disabled"; with "authoritative;" live, that gives "Enabled" against "Disabled" and
        // so "mismatched".
        String auth_range = responseParser.parseGetAuthRangeResponse(SSHUtils.getOutPut(reader));
        sess.close();
        //Update ui
        if (auth_dhcpd.equals(auth_range)) {
            // The listener is called before NEOSConfs is updated, so a listener that reads
            // NEOSConfs still sees the previous value at that point.
            listener.onGetAuthoritativeDHCPValue(auth_dhcpd);
            currentNEOSConfs.setAuthoritativeDHCP(auth_dhcpd);
            // commit() writes synchronously on the calling thread; its boolean result is not
            // checked.
            sharedPreferences.edit().putString("authoritative_dhcp", auth_dhcpd).commit();
        } else {
            listener.onGetAuthoritativeDHCPValue("mismatched");
            currentNEOSConfs.setAuthoritativeDHCP("mismatched");
            sharedPreferences.edit().putString("authoritative_dhcp", "mismatched").commit();
        }
    }

    //Check if address is valid
    public void checkIpAddress(Connection conn) throws IOException {
        //checks address, network, subnet, netmask, range, routers, and broadcast
        String command;
        Session unused = conn.openSession();
        StreamGobbler streamGobbler;
        streamGobbler = new StreamGobbler(unused.getStdout());
        BufferedReader unusedReader = new BufferedReader(new InputStreamReader(streamGobbler));
        unused.close();

        // Seven queries follow, one Session each, and every later comparison uses their parsed
        // strings; any IOException in one of them ends the method before the listener is called.
        Session sess = conn.openSession();
        streamGobbler = new StreamGobbler(sess.getStdout());
        BufferedReader reader = new BufferedReader(new InputStreamReader(streamGobbler));
        command = "sudo grep \"address\" /etc/network/interfaces";
        Log.d(TAG, "sending command: " + command);
        sess.execCommand(command);
        String address = responseParser.parseGetAddressResponse(SSHUtils.getOutPut(reader));
        sess.close();

        sess = conn.openSession();
        streamGobbler = new StreamGobbler(sess.getStdout());
        reader = new BufferedReader(new InputStreamReader(streamGobbler));
        // The trailing space in "network " keeps grep from matching other words that merely start
        // with "network"; the parser also records here whether the line is commented out, which
        // checkLTEMode reads later.
        command = "sudo grep \"network \" /etc/network/interfaces";
        Log.d(TAG, "sending command: " + command);
        sess.execCommand(command);
        String network = responseParser.parseGetNetworkResponse(SSHUtils.getOutPut(reader));
        sess.close();

        sess = conn.openSession();
        streamGobbler = new StreamGobbler(sess.getStdout());
        reader = new BufferedReader(new InputStreamReader(streamGobbler));
        // The parser strips " netmask <value> {" using the netmask already in NEOSConfs, so unless
        // checkNetmask has stored the same netmask first, the suffix stays and the subnet
        // comparison fails.
        command = "sudo grep \"subnet\" /etc/dhcp/dhcpd.conf";
        Log.d(TAG, "sending command: " + command);
        sess.execCommand(command);
        String subnet = responseParser.parseGetSubnetResponse(SSHUtils.getOutPut(reader));
        sess.close();

        sess = conn.openSession();
        streamGobbler = new StreamGobbler(sess.getStdout());
        reader = new BufferedReader(new InputStreamReader(streamGobbler));
        command = "sudo grep \"range\" /etc/dhcp/dhcpd.conf";
        Log.d(TAG, "sending command: " + command);
        sess.execCommand(command);
        // The range comes back as the three octets shared by both ends of the range, e.g.
        // "192.168.1", or as "mismatch" when the two ends differ.
        String range = responseParser.parseGetRangeResponse(SSHUtils.getOutPut(reader));
        sess.close();

        sess = conn.openSession();
        streamGobbler = new StreamGobbler(sess.getStdout());
        reader = new BufferedReader(new InputStreamReader(streamGobbler));
        command = "sudo grep \"routers\" /etc/dhcp/dhcpd.conf";
        Log.d(TAG, "sending command: " + command);
        sess.execCommand(command);
        String routers = responseParser.parseGetRoutersResponse(SSHUtils.getOutPut(reader));
        sess.close();

        sess = conn.openSession();
        streamGobbler = new StreamGobbler(sess.getStdout());
        reader = new BufferedReader(new InputStreamReader(streamGobbler));
        command = "sudo grep \"broadcast\" /etc/dhcp/dhcpd.conf";
        Log.d(TAG, "sending command: " + command);
        sess.execCommand(command);
        String broadcast = responseParser.parseGetBroadcastResponse(SSHUtils.getOutPut(reader));
        sess.close();

        sess = conn.openSession();
        streamGobbler = new StreamGobbler(sess.getStdout());
        reader = new BufferedReader(new InputStreamReader(streamGobbler));
        command = "sudo grep \"netmask\" /etc/network/interfaces";
        Log.d(TAG, "sending command: " + command);
        sess.execCommand(command);
        String netmask = responseParser.parseGetNetmaskInInterfacesResponse(SSHUtils.getOutPut(reader));
        sess.close();

        Log.d(TAG, "debug: " + address);
        Log.d(TAG, "range: " + range);
        Log.d(TAG, "netmask: " + netmask);

        String[] addressSplit = address.split("\\.");
        String[] rangeSplit = range.split("\\.");
        String[] netmaskSplit = netmask.split("\\.");

        // The expected network, subnet and broadcast values come from the address and netmask in
        // interfaces, and each one is checked against what the config files actually hold.
        String validNetwork = NeosUtils.getNetworkAddress(addressSplit, netmaskSplit);
        String validSubnet = NeosUtils.getSubnetAddress(addressSplit, netmaskSplit);
        String validBroadcast = NeosUtils.getBroadcastAddress(addressSplit, netmaskSplit);

        Log.d(TAG, "Network: " + network + " Valid Network: " + validNetwork);

        boolean validRangeValue = false;
        boolean validAddressValue = false;
        boolean validNetworkValue = network.equals(validNetwork);
        boolean validSubnetValue = subnet.equals(validSubnet);

        // A mismatched range comes back without dots and counts as invalid
        if (rangeSplit.length >= 3 && addressSplit.length >= 3
                && rangeSplit[0].equals(addressSplit[0]) && rangeSplit[1].equals(addressSplit[1]) && rangeSplit[2].equals(addressSplit[2]))
            validRangeValue = true;

        // The router that dhcpd hands out must be this host's own address; any other value fails
        // the check.
        if (routers.equals(address))
            validAddressValue = true;

        boolean validBroadcastValue = broadcast.equals(validBroadcast);

        Log.d(TAG, "Values: " + validNetworkValue + ", " + validSubnetValue + ", " + validRangeValue + ", " + validAddressValue + ", " + validBroadcastValue);
        // The address is accepted only if all five checks pass; unlike the other checks, the
        // result goes only into NEOSConfs and is not written to SharedPreferences.
        if (validNetworkValue && validSubnetValue && validRangeValue && validAddressValue && validBroadcastValue) {
            currentNEOSConfs.setNetworkIpAddress(address);
        } else { currentNEOSConfs.setNetworkIpAddress("mismatched"); }

        // The listener is given what was just stored, which is either the address or "mismatched".
        listener.onGetNetworkIpValue(currentNEOSConfs.getNetworkIpAddress());
    }

    /**
     * Reports LTE mode as on only when the gateway line in interfaces and the network line are
     * both uncommented.
     */
    public void checkLTEMode(Connection conn) throws IOException {
        Session sess = conn.openSession();
        StreamGobbler streamGobbler;
        streamGobbler = new StreamGobbler(sess.getStdout());
        BufferedReader unusedReader = new BufferedReader(new InputStreamReader(streamGobbler));
        sess.close();

        // An IOException from the gateway query is logged and swallowed, so the listener gets no
        // call at all in that case; only the first openSession above can still throw to the
        // caller.
        try {
            sess = conn.openSession();
            streamGobbler = new StreamGobbler(sess.getStdout());
            BufferedReader reader = new BufferedReader(new InputStreamReader(streamGobbler));
            String command = "sudo grep \"gateway\" /etc/network/interfaces";
            Log.d(TAG, "sending command: " + command);
            sess.execCommand(command);
            // parseGetGateway also stores the stripped gateway address and its enabled flag in
            // NEOSConfs.
            boolean gateway = responseParser.parseGetGateway(SSHUtils.getOutPut(reader));
            sess.close();

            // This flag comes from the last checkIpAddress run, so a stale or default value is
            // used if that check has not run.
            boolean network = currentNEOSConfs.isNetworkEnabled();
            boolean authDHCP = currentNEOSConfs.getAuthoritativeDHCP().equals("Enabled") ? true : false;

            Log.d(TAG, "LTE values: Gateway " + gateway + ", Network " + network + ", Auth " + authDHCP);


            if (gateway && network) {
                listener.onGetLTEValue(true);
            } else {
                listener.onGetLTEValue(false);
            }
        } catch (IOException e) {
            Log.d(TAG, "Error checking lte mode: " + e);
        }
    }

    /**
     * camera selects camera1.conf, camera2.conf or camera3.conf.
     */
    public void checkMaxStreamFramerate(Connection conn, int camera) throws IOException {
        Session sess = conn.openSession();
        StreamGobbler streamGobbler = new StreamGobbler(sess.getStdout());
        BufferedReader reader = new BufferedReader(new InputStreamReader(streamGobbler));
        String command = "";
        if (camera == 1) {
            command = "sudo grep \"framerate\" /etc/motion/camera1.conf";
        } else if (camera == 2) {
            command = "sudo grep \"framerate\" /etc/motion/camera2.conf";
        } else if (camera == 3) {
            command = "sudo grep \"framerate\" /etc/motion/camera3.conf";
        }
        Log.d(TAG, "sending command: " + command);
        sess.execCommand(command);
        // For camera 1 the parser also stores the value in NEOSConfs and under "stream_framerate"
        // in SharedPreferences.
        String framerate = responseParser.parseGetFramerateResponse(SSHUtils.getOutPut(reader), camera);
        sess.close();
        //UI update
        // The parser writes the framerate into NEOSConfs only for camera 1, so cameras 2 and 3
        // report the value just parsed.
        if (camera == 1) {
            listener.onGetFramerateCamera1Value(currentNEOSConfs.getFramerateCamera1());
        } else if (camera == 2) {
            listener.onGetFramerateCamera2Value(framerate);
        } else if (camera == 3) {
            listener.onGetFramerateCamera3Value(framerate);
        }
        // A failure while closing the reader is only logged, so it never hides a result the
        // listener has already received.
        try {
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception while trying to close the connection");
        }
    }

    /**
     * Checks that the netmask in interfaces equals the one in the subnet declaration of
     * dhcpd.conf, then reports, stores and persists either the shared value or "mismatched".
     */
    public void checkNetmask(Connection conn) throws IOException {
        Session unused = conn.openSession();
        StreamGobbler streamGobbler;
        streamGobbler = new StreamGobbler(unused.getStdout());
        BufferedReader unusedReader = new BufferedReader(new InputStreamReader(streamGobbler));
        unused.close();

        Session sess = conn.openSession();
        streamGobbler = new StreamGobbler(sess.getStdout());
        BufferedReader reader = new BufferedReader(new InputStreamReader(streamGobbler));
        String command = "sudo grep \"netmask\" /etc/network/interfaces";
        Log.d(TAG, "sending command: " + command);
        sess.execCommand(command);
        String netmaskInterfaces = responseParser.parseGetNetmaskInInterfacesResponse(SSHUtils.getOutPut(reader));
        sess.close();

        sess = conn.openSession();
        streamGobbler = new StreamGobbler(sess.getStdout());
        reader = new BufferedReader(new InputStreamReader(streamGobbler));
        // grep "netmask" in dhcpd.conf matches the subnet line, and the parser takes its fourth
        // space-separated word; a line with fewer words throws ArrayIndexOutOfBoundsException,
        // which this method does not catch.
        command = "sudo grep \"netmask\" /etc/dhcp/dhcpd.conf";
        Log.d(TAG, "sending command: " + command);
        sess.execCommand(command);
        String netmaskDHCP = responseParser.parseGetNetmaskInDHCPDResponse(SSHUtils.getOutPut(reader));
        sess.close();

        Log.d(TAG, "Netmask interfaces: " + netmaskInterfaces + " Netmask DHCP: " + netmaskDHCP);
        if (netmaskInterfaces.equals(netmaskDHCP)) {
            listener.onGetNetmaskValue(netmaskInterfaces);
            currentNEOSConfs.setNetmask(netmaskInterfaces);
            sharedPreferences.edit().putString("netmask", netmaskInterfaces).commit();
        } else {
            listener.onGetNetmaskValue("mismatched");
            currentNEOSConfs.setNetmask("mismatched");
            sharedPreferences.edit().putString("netmask", "mismatched").commit();
        }
    }

    /**
     * Only cameras 1 and 2 have a rotate query here.
     */
    public void checkRotate(Connection conn, int camera) throws IOException {
        Session sess = conn.openSession();
        StreamGobbler streamGobbler = new StreamGobbler(sess.getStdout());
        BufferedReader reader = new BufferedReader(new InputStreamReader(streamGobbler));
        String command = "";
        if (camera == 1) {
            command = "sudo grep \"rotate\" /etc/motion/camera1.conf";
        } else if (camera == 2) {
            command = "sudo grep \"rotate\" /etc/motion/camera2.conf";
        }
        Log.d(TAG, "sending command: " + command);
        sess.execCommand(command);
        // The parser stores rotate for both cameras in NEOSConfs and persists it as "rotate_1" or
        // "rotate_2" only when it is "0" or "180".
        String rotate = responseParser.parseGetRotateResponse(SSHUtils.getOutPut(reader), camera);
        sess.close();
        //UI update
        if (camera == 1) {
            // Both branches read back from NEOSConfs, which works because the parser has just
            // written each camera's value there.
            listener.onGetRotateCamera1Value(currentNEOSConfs.getRotateCamera1());
        } else if (camera == 2) {
            listener.onGetRotateCamera2Value(currentNEOSConfs.getRotateCamera2());
        }
        try {
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception while trying to close the connection");
        }
    }

    /**
     * As with framerate, the parser writes only camera 1's quality into NEOSConfs before the
     * listener reads it back; cameras 2 and 3 report the value just parsed.
     */
    public void checkStreamQuality(Connection conn, int camera) throws IOException {
        Session sess = conn.openSession();
        StreamGobbler streamGobbler = new StreamGobbler(sess.getStdout());
        BufferedReader reader = new BufferedReader(new InputStreamReader(streamGobbler));
        String command = "";
        if (camera == 1) {
            command = "sudo grep \"stream_quality\" /etc/motion/camera1.conf";
        } else if (camera == 2) {
            command = "sudo grep \"stream_quality\" /etc/motion/camera2.conf";
        } else if (camera == 3) {
            command = "sudo grep \"stream_quality\" /etc/motion/camera3.conf";
        }
        Log.d(TAG, "sending command: " + command);
        sess.execCommand(command);
        // Camera 1's value is also persisted under "stream_quality".
        String quality = responseParser.parseGetQualityResponse(SSHUtils.getOutPut(reader), camera);
        sess.close();
        //UI update
        if (camera == 1) {
            listener.onGetQualityCamera1Value(currentNEOSConfs.getQualityCamera1());
        } else if (camera == 2) {
            listener.onGetQualityCamera2Value(quality);
        } else if (camera == 3) {
            listener.onGetQualityCamera3Value(quality);
        }
        try {
            // As in the framerate check, a close failure is only logged.
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception while trying to close the connection");
        }
    }

    /**
     * As with framerate, only camera 1's text_left reaches NEOSConfs before the listener reads it
     * back; cameras 2 and 3 report the value just parsed.
     */
    public void checkTextLeft(Connection conn, int camera) throws IOException {
        Session sess = conn.openSession();
        StreamGobbler streamGobbler = new StreamGobbler(sess.getStdout());
        BufferedReader reader = new BufferedReader(new InputStreamReader(streamGobbler));
        String command = "";
        if (camera == 1) {
            command = "sudo grep \"text_left\" /etc/motion/camera1.conf";
        } else if (camera == 2) {
            command = "sudo grep \"text_left\" /etc/motion/camera2.conf";
        } else if (camera == 3) {
            command = "sudo grep \"text_left\" /etc/motion/camera3.conf";
        }
        Log.d(TAG, "sending command: " + command);
        sess.execCommand(command);

        // Camera 1's text is also persisted, under the "camera_label" preference key.
        String textLeft = responseParser.parseGetTextLeftResponse(SSHUtils.getOutPut(reader), camera);
        sess.close();
        //UI update
        if (camera == 1) {
            listener.onGetTextLeftCamera1Value(currentNEOSConfs.getTextLeftLabelCamera1());
        } else if (camera == 2) {
            listener.onGetTextLeftCamera2Value(textLeft);
        } else if (camera == 3) {
            listener.onGetTextLeftCamera3Value(textLeft);
        }
        // As in the framerate check, a close failure is only logged.
        try {
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception while trying to close the connection");
        }
    }
}
