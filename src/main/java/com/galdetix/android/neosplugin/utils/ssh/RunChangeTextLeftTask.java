/*
 * Sets the text_left line in one camera's motion config on the remote device over SSH, then reads
 * that line back. runChangeTextLeft does the whole exchange in one call. It tells the listener
 * that camera 1, 2 or 3 has started, then connects and authenticates. It runs a sed replace in one
 * session and a grep in a second, and hands the grep output to the response parser. Finally it
 * stores the new label in configs and signals that the camera has finished. IOExceptions after
 * login go to onScriptFail, while other exceptions, including those from connect, go to
 * onConnectionIssue.
 */
package com.galdetix.android.neosplugin.utils.ssh;

import android.util.Log;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.galdetix.android.neosplugin.objects.NEOSConfs;
import com.galdetix.android.neosplugin.utils.ISSHListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

//changes one of the label left on motion
public class RunChangeTextLeftTask {
    private static final String TAG = "RunChangeTextLeft";

    /**
     * Blocks the calling thread for the whole SSH exchange. cameraNumber picks both the listener
     * callbacks and the file /etc/motion/cameraN.conf, and only 1, 2 and 3 are handled.
     */
    public void runChangeTextLeft(String textLeft, int cameraNumber, String ip, ISSHListener listener, NEOSConfs configs, SSHResponseParser responseParser, String userName, String passWord) {
        BufferedReader br = null;
        Connection conn = null;
        String command = "";
        if (cameraNumber == 1) {
            listener.onChangeTextLeftLabel1Started();
        } else if (cameraNumber == 2) {
            listener.onChangeTextLeftLabel2Started();
        } else if (cameraNumber == 3) {
            listener.onChangeTextLeftLabel3Started();
        }
        try {
            if ((cameraNumber == 1) || (cameraNumber == 2) || (cameraNumber == 3)) {
                Log.d(TAG, "starting connection with: " + ip);
                conn = new Connection(ip);
            }
            Log.d(TAG, "Connection object created");
            conn.connect();
            conn.authenticateWithPassword(userName, passWord);
            try {
                Session sess = conn.openSession();
                // StreamGobbler reads the remote stdout into a buffer in the background, and br
                // reads the command output from that buffer.
                InputStream stdout = new StreamGobbler(sess.getStdout());
                br = new BufferedReader(new InputStreamReader(stdout));
                // keeps a quote in the label from ending the single-quoted shell argument
                String escapedText = textLeft == null ? null : textLeft.replace("'", "'\\''");
                if (cameraNumber == 1) {
                    // sed's c command replaces every line containing text_left with the new line,
                    // so the label Front door makes camera 1's file hold text_left Front door.
                    command = "sudo sed -i '/text_left/c\\text_left " + escapedText + "' /etc/motion/camera1.conf";
                } else if (cameraNumber == 2) {
                    command = "sudo sed -i '/text_left/c\\text_left " + escapedText + "' /etc/motion/camera2.conf";
                } else if (cameraNumber == 3) {
                    command = "sudo sed -i '/text_left/c\\text_left " + escapedText + "' /etc/motion/camera3.conf";
                }
                Log.d(TAG, "sending command: " + command);
                sess.execCommand(command);
                SSHUtils.checkExitStatus(sess);
                sess.close();

                // A fresh session is opened because a ganymed Session can run only one
                // execCommand.
                sess = conn.openSession();
                stdout = new StreamGobbler(sess.getStdout());
                br = new BufferedReader(new InputStreamReader(stdout));
                if (cameraNumber == 1) {
                    command = "sudo grep \"text_left\" /etc/motion/camera1.conf";
                } else if (cameraNumber == 2) {
                    command = "sudo grep \"text_left\" /etc/motion/camera2.conf";
                } else if (cameraNumber == 3) {
                    command = "sudo grep \"text_left\" /etc/motion/camera3.conf";
                }
                Log.d(TAG, "sending command: " + command);
                sess.execCommand(command);
                String response = SSHUtils.getOutPut(br);
                // The grep output shows what the file now holds for this camera, and the parser
                // receives it along with cameraNumber.
                responseParser.parseGetTextLeftResponse(response, cameraNumber);
                sess.close();
                // configs and the finished callback get the requested label, not the text read
                // back by grep.
                if (cameraNumber == 1) {
                    configs.setTextLeftCamera1(textLeft);
                    listener.onChangeTextLeftLabel1Finished(textLeft);
                } else if (cameraNumber == 2) {
                    configs.setTextLeftCamera2(textLeft);
                    listener.onChangeTextLeftLabel2Finished(textLeft);
                } else if (cameraNumber == 3) {
                    configs.setTextLeftCamera3(textLeft);
                    listener.onChangeTextLeftLabel3Finished(textLeft);
                }
            } catch (IOException e) {
                Log.e(TAG, "Error setting the time: " + e);
                listener.onScriptFail("textLeft", "Failed to Change");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception change motion alerts: " + e);
            listener.onConnectionIssue();
        } finally {
            // Runs on every path, so the connection is released after success and after each kind
            // of failure.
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
