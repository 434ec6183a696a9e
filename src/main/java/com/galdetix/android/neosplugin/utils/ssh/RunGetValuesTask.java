/*
 * Reads a named setting from the remote device by running getConfigs.sh over SSH. The
 * space-separated first line of output goes to the listener as a string array. One connection and
 * one session are used, and each failure path reports onScriptFail with the value name.
 */
package com.galdetix.android.neosplugin.utils.ssh;

import android.util.Log;

import androidx.annotation.Nullable;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.galdetix.android.neosplugin.utils.ISSHListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

//runs the get configs script on the device and passes the returned values to the listener
public class RunGetValuesTask {
    private static final String TAG = "RunGetValuesTask";

    public void runGetValues(String ip, String userName, String passWord, ISSHListener listener, String valueName, @Nullable String valueType) {
        listener.onCommitValuesStarted(valueName);
        BufferedReader br = null;
        Connection conn = null;
        String command = "/etc/checkpoint/checkpoint/getConfigs.sh " + valueName;

        if (valueType != null) {
            // With a type the command is getConfigs.sh name type, for example getConfigs.sh res
            // int; without one, only the name is passed.
            command = command + " " + valueType;
        }

        try {
            Log.d(TAG, "starting connection with: " + ip);
            conn = new Connection(ip);
            Log.d(TAG, "Connection object created");
            conn.connect();
            conn.authenticateWithPassword(userName, passWord);
            try {
                Session sess = conn.openSession();
                InputStream stdout = new StreamGobbler(sess.getStdout());
                br = new BufferedReader(new InputStreamReader(stdout));

                Log.d(TAG, "Sending command: " + command);
                sess.execCommand(command);

                // Only the first output line is used. If the script prints nothing, readLine
                // returns null, split throws, and the outer catch reports the failure.
                String values = br.readLine();

                // Splits on single spaces, so 1 2 3 gives three elements, while a doubled space
                // produces an empty element between its neighbours.
                String[] valueArray = values.split(" ");

                Log.d(TAG, "get configs script returned status: " + Arrays.toString(valueArray));
                sess.close();
                // The array is sent as read, with no check of its length or contents.
                listener.onParseStringArray(valueName, valueArray);
            } catch (IOException e) {
                Log.e(TAG, "Error get configs: " + e);
                listener.onScriptFail(valueName, "Failed to Get Values");
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception making connection: " + e);
            listener.onScriptFail(valueName, "Failed to Get Values");
        } finally {
            if (conn != null) {
                conn.close();
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception while trying to close the connection");
                }
            }
        }
    }
}
