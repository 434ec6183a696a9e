package com.galdetix.android.neosplugin.utils.ssh;

import android.content.SharedPreferences;
import android.util.Log;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.galdetix.android.neosplugin.objects.NEOSConfs;
import com.galdetix.android.neosplugin.utils.ISSHListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs synchronously on the calling thread with its own SSH connection. Listener callbacks fire on
 * that same thread.
 */
public class RunChangeAuthDHCPTask {
    private static final String TAG = "RunChangeAuthDHCPTask";

    /**
     * Method that changes the authoritative dhcp status of the vehicle brain
     *
     * @param newAuthDHCP     the new authoritative dhcp status
     * @param host            the ip address of the vehicle brain
     * @param listener        the listener notified about the progress of the change
     * @param preferences     the preferences of the plugin (shared preferences)
     * @param neosConfs       the configurations of the vehicle brain
     * @param responseParser  this parser is used to get the information of the configurations.
     * @param username        the ssh user name
     * @param password        the ssh password
     */
    public void runChangeAuthDHCP(String newAuthDHCP, String host, ISSHListener listener, SharedPreferences preferences,
                                  NEOSConfs neosConfs, SSHResponseParser responseParser, final String username,
                                  final String password) {
        // Opens a ssh connection with the vehicle brain to publish the new configuration
        listener.onChangeAuthoritativeDHCPStarted();
        Connection conn = null;
        BufferedReader stdout = null;
        try {
            Log.d(TAG, "starting connection with: " + host);
            conn = new Connection(host);
            Log.d(TAG, "Connection object created");
            conn.connect();
            conn.authenticateWithPassword(username, password);
            Session sess;
            try {
                sess = conn.openSession();
                stdout = new BufferedReader(new InputStreamReader(new StreamGobbler(sess.getStdout())));

                // Setting the authoritative DHCP
                String cmd;
                // Only the exact, case-sensitive "Enabled" switches the feature on. Any other
                // value writes the commented-out form.
                if (newAuthDHCP.equals("Enabled")) {
                    // The address /authoritative;/ matches both "authoritative;" and
                    // "#authoritative;". This lets the c\ command toggle the line in either
                    // direction, replacing every matching line.
                    cmd = "sudo sed -i '/authoritative;/c\\authoritative;' /etc/dhcp/dhcpd.conf";
                } else {
                    cmd = "sudo sed -i '/authoritative;/c\\#authoritative;' /etc/dhcp/dhcpd.conf";
                }

                Log.d(TAG, "sending command: " + cmd);
                sess.execCommand(cmd);
                SSHUtils.checkExitStatus(sess);
                sess.close();

                // Setting the IPs range
                String[] ipParts = neosConfs.getNetworkIpAddress().split("\\.");
                String initialIPRange = ipParts[0] + "." + ipParts[1] + "." + ipParts[2];

                String firstAddr = initialIPRange + ".50";
                String secondAddr = initialIPRange + ".75";

                // A Ganymed session runs only one command, so each execCommand needs a fresh
                // session.
                sess = conn.openSession();
                stdout = new BufferedReader(new InputStreamReader(new StreamGobbler(sess.getStdout())));

                String command;
                if (newAuthDHCP.equals("Enabled")) {
                    // Every line containing "range" is replaced, whether or not it is already
                    // commented out.
                    command = "sudo sed -i '/range/c\\  range " + quoteSedText(firstAddr) + " " + quoteSedText(secondAddr) + ";' /etc/dhcp/dhcpd.conf";
                } else {
                    command = "sudo sed -i '/range/c\\  #range " + quoteSedText(firstAddr) + " " + quoteSedText(secondAddr) + ";' /etc/dhcp/dhcpd.conf";
                }
                Log.d(TAG, "sending command: " + command);
                sess.execCommand(command);
                SSHUtils.checkExitStatus(sess);
                sess.close();

                // Local state and the stored preference change only after both commands succeeded.
                // commit() writes synchronously before the listener is told.
                neosConfs.setAuthoritativeDHCP(newAuthDHCP);
                preferences.edit().putString("authoritative_dhcp", newAuthDHCP).commit();

                listener.onChangeAuthoritativeDHCPFinished(newAuthDHCP);
            } catch (IOException e) {
                Log.e(TAG, "Error setting the time: " + e);
                listener.onScriptFail("authoritativeDHCP", "Failed to Change");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception change authDHCP: " + ex);
            listener.onConnectionIssue();
        } finally {
            if (conn != null) {
                conn.close();
            }
            if (stdout != null) {
                try {
                    stdout.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception while trying to close the connection");
                }
            }
        }
    }

    /**
     * Escapes a value so it can be placed as literal text inside a
     * single-quoted sed "c\" command.
     */
    private static String quoteSedText(String value) {
        // Backslashes are doubled first, so the backslashes added by the later steps are not
        // doubled again. A newline gets a backslash so sed continues the text. A quote becomes
        // '\'' to close, insert and reopen the shell's single-quoted string.
        return value.replace("\\", "\\\\")
                .replace("\n", "\\\n")
                .replace("'", "'\\''");
    }

}
