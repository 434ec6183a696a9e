/*
 * Rewrites a remote host's netmask settings over SSH by running four sudo sed edits, each in its
 * own session on one password-authenticated connection. The edits change the netmask and network
 * lines of /etc/network/interfaces, and the subnet and broadcast-address lines of
 * /etc/dhcp/dhcpd.conf. The subnet and broadcast values come from NeosUtils, using the conf's
 * stored network IP and the new netmask's octets. The listener hears started first, then either
 * finished with the netmask or one failure callback.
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

public class RunChangeNetmaskTask {
    private static final String TAG = "RunChangeNetmaskTask";

    /**
     * Runs on the calling thread and blocks through connect, login and every command. ip is only
     * the SSH host; the address used for derived values is read from conf.
     */
    public void runChangeNetmask(String netmask, String ip, ISSHListener callback,
                                 NEOSConfs conf, SSHResponseParser sshParse, String username, String password) {
        // Started fires before validation. Rejected input or any exception ends with a failure
        // callback instead of finished.
        callback.onChangeNetmaskStarted();
        // The netmask is placed in a sudo shell command, so only accept a dotted IPv4 value
        if (!isDottedQuad(netmask)) {
            Log.e(TAG, "Invalid netmask: " + netmask);
            callback.onScriptFail("netmask", "Invalid Netmask");
            return;
        }
        // Declared outside the try so the finally block can close whatever was opened, even when
        // connect fails partway.
        Connection conn = null;
        BufferedReader stdOut = null;
        try {
            Log.d(TAG, "starting connection with: " + ip);
            // An IOException from connect or login is outside the inner try, so it reaches the
            // outer catch and is reported as a connection issue, not a script failure.
            conn = new Connection(ip);
            Log.d(TAG, "Connection object created");
            conn.connect();
            conn.authenticateWithPassword(username, password);

            try {
                //Change the netmask
                Session sess = conn.openSession();
                // StreamGobbler reads stdout on its own thread, so the remote command's output is
                // drained while the session runs.
                InputStream stdoutAux = new StreamGobbler(sess
                        .getStdout());
                stdOut = new BufferedReader(new InputStreamReader(stdoutAux));

                String cmd = "sudo sed -i '/netmask/c\\        netmask " + netmask + "' /etc/network/interfaces";
                Log.d(TAG, "sending command: " + cmd);

                sess.execCommand(cmd);
                SSHUtils.checkExitStatus(sess);
                sess.close();

                // Pairs the stored network IP with the new netmask, not the old one, and splits
                // both into octet strings for NeosUtils.
                String[] networkIpDigits = conf.getNetworkIpAddress().split("\\.");
                String[] netmaskDigits = netmask.split("\\.");

                String subnetIp = NeosUtils.getSubnetAddress(networkIpDigits, netmaskDigits);

                //Change the subnet in dhcpd.conf
                Session session2 = conn.openSession();
                InputStream stdoutAux2 = new StreamGobbler(session2
                        .getStdout());
                stdOut = new BufferedReader(new InputStreamReader(stdoutAux2));

                cmd = "sudo sed -i '/netmask/c\\subnet " + subnetIp
                        + " netmask " + netmask + " {' /etc/dhcp/dhcpd.conf";
                Log.d(TAG, "sending command: " + cmd);

                session2.execCommand(cmd);
                SSHUtils.checkExitStatus(session2);
                session2.close();

                String broadcastIp = NeosUtils.getBroadcastAddress(networkIpDigits, netmaskDigits);

                //Change the broadcast address
                Session session3 = conn.openSession();
                InputStream stdoutAux3 = new StreamGobbler(session3
                        .getStdout());
                stdOut = new BufferedReader(new InputStreamReader(stdoutAux3));

                cmd = "sudo sed -i '/broadcast-address/c\\  option broadcast-address " + broadcastIp + ";' /etc/dhcp/dhcpd.conf";
                Log.d(TAG, "sending command: " + cmd);

                session3.execCommand(cmd);
                SSHUtils.checkExitStatus(session3);
                session3.close();

                //Change the network on interfaces
                Session session4 = conn.openSession();
                InputStream stdoutAux4 = new StreamGobbler(session4
                        .getStdout());
                stdOut = new BufferedReader(new InputStreamReader(stdoutAux4));

                // The pattern 'network ' with a trailing space matches the line whether it is
                // active or already commented, so either form is swapped for the other. A disabled
                // network keeps the value behind a leading '#'.
                if (conf.isNetworkEnabled()) {
                    cmd = "sudo sed -i '/network /c\\        network " + subnetIp + "' /etc/network/interfaces";
                } else {
                    cmd = "sudo sed -i '/network /c\\#       network " + subnetIp + "' /etc/network/interfaces";
                }
                Log.d(TAG, "sending command: " + cmd);

                session4.execCommand(cmd);
                SSHUtils.checkExitStatus(session4);
                session4.close();

                // Reached only when all four sessions returned without exception. On failure the
                // conf keeps the old netmask, even if some files were already edited.
                conf.setNetmask(netmask);
                callback.onChangeNetmaskFinished(netmask);
            } catch (IOException e) {
                Log.e(TAG, "Error setting the time: " + e);
                callback.onScriptFail("netmask", "Failed to Change");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception change netmask: " + e);
            callback.onConnectionIssue();
        } finally {
            // Closing the connection also ends any session left open. The reader closed afterwards
            // is only the last one assigned.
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
