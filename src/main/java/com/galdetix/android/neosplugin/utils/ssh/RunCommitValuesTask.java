/*
 * Commits a named setting on the remote device by running updateConfigs.sh over SSH, with the
 * values passed as single-quoted arguments. The command is built before connecting. One connection
 * then serves up to two sessions: if the first run does not print exactly done, the same command
 * is sent once more. On success the listener receives the original values through
 * onParseStringArray, and every failure path reports onScriptFail with the value name.
 */
package com.galdetix.android.neosplugin.utils.ssh;

import android.text.TextUtils;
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

//runs the update configs script on the device, retrying once if it does not report done
public class RunCommitValuesTask {
    private static final String TAG = "RunCommitValuesTask";

    // wraps a value in single quotes so the remote shell passes it to the script as one literal argument
    private static String quoteArgument(String arg) {
        // Example: a'b becomes 'a'\''b'. The shell ends the quote, adds an escaped quote and
        // reopens it, so the script receives a'b.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    public void runCommitValues(String ip, String userName, String passWord, ISSHListener listener, String valueName, String[] value, @Nullable String valueType) {
        listener.onCommitValuesStarted(valueName);
        BufferedReader br = null;
        Connection conn = null;
        // Each value is quoted on its own, so a value containing spaces stays a single argument,
        // while valueName and valueType are added unquoted.
        String[] quotedValue = new String[value.length];
        for (int i = 0; i < value.length; i++) {
            // String.valueOf turns a null element into the text null before quoting.
            quotedValue[i] = quoteArgument(String.valueOf(value[i]));
        }
        // Without a type the arguments are the name followed by the values, so name res with
        // values {1,2} gives updateConfigs.sh res '1' '2'.
        String command = "/etc/checkpoint/checkpoint/updateConfigs.sh " + valueName + " " + TextUtils.join(" ", quotedValue);

        if (valueType != null) {
            // With a type, it sits between the name and the values, so type int gives
            // updateConfigs.sh res int '1' '2'.
            command = "/etc/checkpoint/checkpoint/updateConfigs.sh " + valueName + " " + valueType + " " + TextUtils.join(" ", quotedValue);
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
                    String response = SSHUtils.getOutPut(br);
                    // Removing every newline lets output such as done followed by a line break
                    // compare equal to done.
                    response = response.replace("\n","");
                    Log.d(TAG, "update configs script returned status: " + response);
                    sess.close();
                    boolean scriptComplete = response.equals("done");
                    if (!scriptComplete) {
                        // There is only one retry. An IOException here is logged and leaves
                        // scriptComplete false, so the failure callback below still fires.
                        try {
                            sess = conn.openSession();
                            stdout = new StreamGobbler(sess.getStdout());
                            br = new BufferedReader(new InputStreamReader(stdout));

                            Log.d(TAG, "Resending command: " + command);
                            sess.execCommand(command);
                            response = SSHUtils.getOutPut(br);
                            response = response.replace("\n","");
                            Log.d(TAG, "update configs script returned status: " + response);
                            sess.close();
                            scriptComplete = response.equals("done");
                        } catch (IOException e) {
                            Log.e(TAG, "Error recommit configs: " + e);
                        }
                    }
                    if (scriptComplete) {
                        // The listener gets the unquoted values as passed in, not the quoted
                        // arguments.
                        listener.onParseStringArray(valueName, value);
                    } else {
                        listener.onScriptFail(valueName, "Failed to Commit");
                    }
                } catch (IOException e) {
                    // Reached when opening the first session or reading its output fails after
                    // login.
                    Log.e(TAG, "Error commit configs: " + e);
                    listener.onScriptFail(valueName, "Failed to Commit");
                }

        } catch (Exception e) {
            Log.e(TAG, "Exception making connection: " + e);
            listener.onScriptFail(valueName, "Failed to Commit");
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
