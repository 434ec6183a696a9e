/*
 * Moves a remote host to a new IPv4 address over SSH by running six sudo sed edits, each in its
 * own session on one connection. They rewrite the address and network lines of
 * /etc/network/interfaces, then the subnet, range, routers and broadcast-address lines of
 * /etc/dhcp/dhcpd.conf. Network, subnet and broadcast values come from NeosUtils, using the new
 * address's octets and the conf's current netmask. The conf's network-enabled flag and
 * authoritative-DHCP setting decide whether the network and range lines are written active or
 * commented out with '#'. The listener hears started, then either finished or one failure
 * callback.
 */
package com.galdetix.android.neosplugin.utils.ssh;

import android.util.Log;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.galdetix.android.neosplugin.objects.NEOSConfs;
import com.galdetix.android.neosplugin.utils.ISSHListener;
import com.galdetix.android.neosplugin.utils.NeosUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RunChangeNetworkIpAddressTask {
    private static final String TAG = "RunChangeNetworkIpAddr";

    /**
     * ip is the new address written into the files, while serverIp is where SSH connects. Blocks
     * the calling thread until every edit finishes or one throws.
     */
    public void runChangeNetworkIpAddress(String ip, String serverIp, ISSHListener callback,
                                          NEOSConfs conf, SSHResponseParser sshParse, String username, String password) {
        // Started fires before validation. Rejected input or any exception ends with a failure
        // callback instead of finished.
        callback.onChangeNetworkIpAddressStarted();
        // The address is placed in sudo shell commands, so only accept a dotted IPv4 value
        if (!isDottedQuad(ip)) {
            Log.e(TAG, "Invalid network IP address: " + ip);
            callback.onScriptFail("networkIpAddress", "Invalid IP Address");
            return;
        }
        // Kept outside the try so the finally block can release them after any outcome, including
        // a failed connect.
        Connection conn = null;
        BufferedReader stdOut = null;
        try {
            Log.d(TAG, "starting connection with: " + serverIp);
            // Connect and login failures, IOException included, skip the inner catch and land in
            // the outer one as a connection issue.
            conn = new Connection(serverIp);
            Log.d(TAG, "Connection object created");
            conn.connect();
            conn.authenticateWithPassword(username, password);

            try {
                //Change the network IP Address
                String[] ipDigits = ip.split("\\.");
                String[] maskDigits = conf.getNetmask().split("\\.");

                Session sess = conn.openSession();
                InputStream stdoutAux = new StreamGobbler(sess
                        .getStdout());
                stdOut = new BufferedReader(new InputStreamReader(stdoutAux));

                String cmd = "sudo sed -i '/address/c\\        address " + ip + "' /etc/network/interfaces";
                Log.d(TAG, "sending command: " + cmd);

                sess.execCommand(cmd);
                SSHUtils.checkExitStatus(sess);
                sess.close();

                //Change the network address
                String subnetIp = NeosUtils.getNetworkAddress(ipDigits, maskDigits);

                Session sess1 = conn.openSession();
                InputStream stdoutAux1 = new StreamGobbler(sess1
                        .getStdout());
                stdOut = new BufferedReader(new InputStreamReader(stdoutAux1));


                // The trailing space in 'network ' lets the pattern match the active or the
                // commented form, so toggling works in both directions.
                if (conf.isNetworkEnabled()) {
                    cmd = "sudo sed -i '/network /c\\        network " + subnetIp + "' /etc/network/interfaces";
                } else {
                    cmd = "sudo sed -i '/network /c\\#       network " + subnetIp + "' /etc/network/interfaces";
                }
                Log.d(TAG, "sending command: " + cmd);

                sess1.execCommand(cmd);
                SSHUtils.checkExitStatus(sess1);
                sess1.close();

                //Change the subnet
                String subIp = NeosUtils.getSubnetAddress(ipDigits,maskDigits);

                Session sess2 = conn.openSession();
                InputStream stdoutAux2 = new StreamGobbler(sess2
                        .getStdout());
                stdOut = new BufferedReader(new InputStreamReader(stdoutAux2));

                cmd = "sudo sed -i '/subnet/c\\subnet " + subIp + " netmask " + conf.getNetmask() + " {' /etc/dhcp/dhcpd.conf";
                Log.d(TAG, "sending command: " + cmd);

                sess2.execCommand(cmd);
                SSHUtils.checkExitStatus(sess2);
                sess2.close();

                String ipWithoutLastDigits = ipDigits[0] + "." + ipDigits[1] + "." + ipDigits[2];
                String range1 = ipWithoutLastDigits + ".50";
                String range2 = ipWithoutLastDigits + ".75";

                //Change the range of IPs
                Session sess3 = conn.openSession();
                InputStream stdoutAux3 = new StreamGobbler(sess3
                        .getStdout());
                stdOut = new BufferedReader(new InputStreamReader(stdoutAux3));

                // A null authoritative-DHCP value throws here, after three files were already
                // changed. The outer catch logs it and tells the listener, and the conf keeps the
                // old IP.
                if (conf.getAuthoritativeDHCP().equals("Enabled")) {
                    // Only the exact string 'Enabled' writes an active range; any other value
                    // writes it commented, with '#' after the indent.
                    cmd = "sudo sed -i '/range/c\\  range " + range1 + " " + range2 + ";' /etc/dhcp/dhcpd.conf";
                } else {
                    cmd = "sudo sed -i '/range/c\\  #range " + range1 + " " + range2 + ";' /etc/dhcp/dhcpd.conf";
                }
                Log.d(TAG, "sending command: " + cmd);

                sess3.execCommand(cmd);
                SSHUtils.checkExitStatus(sess3);
                sess3.close();

                //Change the router address
                Session sess4 = conn.openSession();
                InputStream stdoutAux4 = new StreamGobbler(sess4
                        .getStdout());
                stdOut = new BufferedReader(new InputStreamReader(stdoutAux4));

                cmd = "sudo sed -i '/option routers/c\\  option routers " + ip + ";' /etc/dhcp/dhcpd.conf";
                Log.d(TAG, "sending command: " + cmd);

                sess4.execCommand(cmd);
                SSHUtils.checkExitStatus(sess4);
                sess4.close();

                //Change the broadcast address
                String brIp = NeosUtils.getBroadcastAddress(ipDigits, maskDigits);

                Session sess5 = conn.openSession();
                InputStream stdoutAux5 = new StreamGobbler(sess5
                        .getStdout());
                stdOut = new BufferedReader(new InputStreamReader(stdoutAux5));

                // The broadcast address comes from the new IP's octets and the current netmask,
                // e.g. 'option broadcast-address <brIp>;'.
                cmd = "sudo sed -i '/broadcast-address/c\\  option broadcast-address " + brIp + ";' /etc/dhcp/dhcpd.conf";
                Log.d(TAG, "sending command: " + cmd);

                sess5.execCommand(cmd);
                SSHUtils.checkExitStatus(sess5);
                sess5.close();

                // The conf changes only after all six commands succeeded.
                conf.setNetworkIpAddress(ip);
                callback.onChangeNetworkIpAddressFinished(ip);
            } catch (IOException e) {
                // Session or command I/O failures after login are reported against the
                // 'networkIpAddress' field; the conf keeps its old address.
                Log.e(TAG, "Error setting the time: " + e);
                callback.onScriptFail("networkIpAddress", "Failed to Change");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception change motion alerts: " + e);
            callback.onConnectionIssue();
        } finally {
            // Closing the connection ends any open session. Only the last assigned reader is
            // closed here.
            if (conn != null) {
                conn.close();
            }
            if (stdOut != null) {
                try {
                    stdOut.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception while trying to close the connection");
                }
            }
        }
    }

    private static boolean isDottedQuad(String value) {
        return value != null && value.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }
}
