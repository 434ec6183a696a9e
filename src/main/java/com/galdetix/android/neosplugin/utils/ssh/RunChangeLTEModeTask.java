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
public class RunChangeLTEModeTask {
    private static final String TAG = "RunChangeLTEMode";

    /**
     * Method that enables or disables the gateway and network entries
     * of the vehicle brain network interfaces
     *
     * @param newIsLTE        a flag that indicates if the new mode is LTE or not
     * @param oldNetworkIp    the old network ip
     * @param host            the ip address of the vehicle brain
     * @param listener        the listener notified about the progress of the change
     * @param neosConfs       the configurations of the vehicle brain
     * @param preferences     the preferences of the plugin (shared preferences)
     * @param responseParser  this parser is used to get the information of the configurations.
     * @param utils           this task is used to get some util functions for ssh methods.
     * @param username        the ssh user name
     * @param password        the ssh password
     */
    public void runChangeLTEMode(final boolean newIsLTE, final String oldNetworkIp, String host, ISSHListener listener,
                                 NEOSConfs neosConfs, final SharedPreferences preferences, SSHResponseParser responseParser,
                                 SSHUtils utils, final String username, final String password) {
        new SSHConfigChecker(preferences, neosConfs, responseParser, listener);
        listener.onChangeLTEStarted();
        Connection conn = null;
        BufferedReader stdout = null;
        try {
            Log.d(TAG, "starting connection with: " + host);
            conn = new Connection(host);
            Log.d(TAG, "Connection object created");
            conn.connect();
            conn.authenticateWithPassword(username, password);

            // LTE mode writes the gateway and network lines uncommented. The other branch writes
            // them commented out with '#'.
            if (newIsLTE) {//HANDLES THE NETWORK SETTINGS FOR LTE MODE
                //DISABLE AUTHORITATIVE DHCP (WILL SET FLAG TO RESTART)
                if (neosConfs.getAuthoritativeDHCP().equals("Enabled")) {
                    utils.setNeedToRestartDHCP(true);
                    // Opens a second, separate connection and reports through the same listener,
                    // so the DHCP Started and Finished callbacks arrive nested inside the LTE
                    // change. It catches its own errors and returns normally, so the gateway and
                    // network edits go on either way.
                    RunChangeAuthDHCPTask authDHCP = new RunChangeAuthDHCPTask();
                    authDHCP.runChangeAuthDHCP("Disabled", host, listener, preferences, neosConfs, responseParser, username, password);
                }

                //ENABLE GATEWAY
                Session sess;
                String command;
                try {
                    sess = conn.openSession();
                    stdout = new BufferedReader(new InputStreamReader(new StreamGobbler(sess.getStdout())));

                    // The trailing space in "/gateway /" avoids matching other words that start
                    // with "gateway". Both the enabled and the "#" form match, so the line can
                    // toggle either way. The replacement keeps eight spaces of indentation.
                    command = "sudo sed -i '/gateway /c\\        gateway " + quoteSedText(neosConfs.getGateway()) + "' /etc/network/interfaces";
                    Log.d(TAG, "sending command: " + command);
                    sess.execCommand(command);
                    SSHUtils.checkExitStatus(sess);
                    sess.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error setting the gateway: " + e);
                    // A failed edit reports at once and returns. The finally block still closes
                    // the connection.
                    listener.onChangeLTEFinished(false);
                    return;
                }

                //ENABLE NETWORK
                try {
                    sess = conn.openSession();
                    stdout = new BufferedReader(new InputStreamReader(new StreamGobbler(sess.getStdout())));

                    // Every line containing "network " is replaced, so any other such line in the
                    // interfaces file is rewritten too.
                    command = "sudo sed -i '/network /c\\        network " + quoteSedText(neosConfs.getNetwork()) + "' /etc/network/interfaces";
                    Log.d(TAG, "sending command: " + command);
                    sess.execCommand(command);
                    SSHUtils.checkExitStatus(sess);
                    sess.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error setting the gateway: " + e);
                    listener.onChangeLTEFinished(false);
                    return;
                }
                listener.onChangeLTEFinished(true);
            } else {//HANDLES THE NETWORK SETTINGS FOR NON-LTE MODE
                //DISABLE GATEWAY
                Session sess;
                String command;
                try {
                    sess = conn.openSession();
                    stdout = new BufferedReader(new InputStreamReader(new StreamGobbler(sess.getStdout())));

                    // '#' plus seven spaces keeps the value in the same column as the eight-space
                    // enabled form.
                    command = "sudo sed -i '/gateway /c\\#       gateway " + quoteSedText(neosConfs.getGateway()) + "' /etc/network/interfaces";
                    Log.d(TAG, "sending command: " + command);
                    sess.execCommand(command);
                    SSHUtils.checkExitStatus(sess);
                    sess.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error setting the gateway: " + e);
                    listener.onChangeLTEFinished(true);
                    return;
                }

                //DISABLE NETWORK
                try {
                    sess = conn.openSession();
                    stdout = new BufferedReader(new InputStreamReader(new StreamGobbler(sess.getStdout())));

                    command = "sudo sed -i '/network /c\\#       network " + quoteSedText(neosConfs.getNetwork()) + "' /etc/network/interfaces";
                    Log.d(TAG, "sending command: " + command);
                    sess.execCommand(command);
                    SSHUtils.checkExitStatus(sess);
                    sess.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error setting the gateway: " + e);
                    listener.onChangeLTEFinished(true);
                    return;
                }
                listener.onChangeLTEFinished(false);
            }

        } catch (Exception ex) {
            // A connect or authentication failure lands here and reports the mode left unchanged.
            Log.e(TAG, "Exception change LTEmode: " + ex);
            listener.onChangeLTEFinished(!newIsLTE);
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
        // Same escaping as in RunChangeAuthDHCPTask, e.g. a'b becomes a'\''b.
        return value.replace("\\", "\\\\")
                .replace("\n", "\\\n")
                .replace("'", "'\\''");
    }
}
