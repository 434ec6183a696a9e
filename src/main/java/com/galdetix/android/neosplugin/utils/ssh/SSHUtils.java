/*
 * Drives a NEOS board over SSH with the ch.ethz.ssh2 client. Most public methods start a
 * background thread that opens a new connection, logs in with root credentials and runs one shell
 * command. It then reads the command's stdout and reports the result to an ISSHListener or a
 * callback. Camera setting changes go through sendSingleCommand and runCommand with an integer
 * type tag. directOutPut uses that tag to either start a grep that reads the value back, or parse
 * that read and pass it to the listener. Change methods also raise restart flags that
 * sendAutoRestartCommand later acts on and clears; those flags, neosIpAddress and one NEOSConfs
 * instance are shared across all these threads.
 */
package com.galdetix.android.neosplugin.utils.ssh;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.galdetix.android.neosplugin.objects.ITCPListCallback;
import com.galdetix.android.neosplugin.objects.NEOSConfs;
import com.galdetix.android.neosplugin.utils.ISSHListener;
import com.galdetix.android.neosplugin.utils.NeosUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class SSHUtils {

    private static final String TAG = "SSHUtil";
    /**
     * Static and shared by every instance. runCommand, runCheckConnection, commitValues,
     * getValues, sendFactoryDefaults and the change tasks read these two fields, while the time,
     * SA info, radio, SA commit and TCP address methods pass the same literal credentials inline
     * instead.
     */
    private static String userName = "root";
    private static String password = "<password>";
    private ISSHListener listener;
    private SharedPreferences sharedPreferences;

    /**
     * Host used by runCommand, the task objects and sendFactoryDefaults. It starts at a fixed
     * default and is replaced by sendCheckForNEOSConnectionCommand. Worker threads read it when
     * they run rather than when they are created, so a later address change can affect a thread
     * that is already queued.
     */
    private String neosIpAddress = "10.151.53.10";

    /**
     * Created once per SSHUtils. The same reference goes to the parser, the config checker and
     * every change task, and getCurrentNEOSConfs hands out this very object rather than a
     * snapshot.
     */
    private NEOSConfs currentNEOSConfs;

    private SSHResponseParser responseParser;
    private SSHConfigChecker configChecker;

    // Shares its value with CHANGE_FRAMERATE_TYPE, so restart output triggers a framerate read of camera 1.
    private static final int REBOOT_TYPE = 1;
    /**
     * Type tags passed to sendSingleCommand so directOutPut knows what to do with a command's
     * output. Changes use 1 to 3 for camera 1, 4 to 6 for camera 2 and 7 to 9 for camera 3; reads
     * use 10 to 17.
     */
    private static final int CHANGE_QUALITY_TYPE = 2;
    private static final int CHANGE_ROTATE_TYPE = 3;
    private static final int CHANGE_FRAMERATE_TYPE = 1;

    private static final int CHANGE_QUALITY_TYPE_2 = 5;
    private static final int CHANGE_ROTATE_TYPE_2 = 6;
    private static final int CHANGE_FRAMERATE_TYPE_2 = 4;

    private static final int CHANGE_QUALITY_TYPE_3 = 8;
    private static final int CHANGE_ROTATE_TYPE_3 = 9;
    private static final int CHANGE_FRAMERATE_TYPE_3 = 7;

    private static final int GET_QUALITY_TYPE = 11;
    private static final int GET_ROTATE_TYPE = 12;
    private static final int GET_FRAMERATE_TYPE = 10;

    private static final int GET_QUALITY_TYPE_2 = 14;
    private static final int GET_ROTATE_TYPE_2 = 15;
    private static final int GET_FRAMERATE_TYPE_2 = 13;

    private static final int GET_QUALITY_TYPE_3 = 17;
    private static final int GET_FRAMERATE_TYPE_3 = 16;

    /**
     * Network and board flags are raised by the change methods, and the DHCP flag only through
     * setNeedToRestartDHCP. runAutoRestart sends the matching restart commands and then clears all
     * three flags.
     */
    private Boolean needToRestartDHCP = false;
    private Boolean needToRestartNetwork = false;
    private Boolean needToRestartBoard = false;

    public SSHUtils(ISSHListener listener, SharedPreferences sharedPreferences) {
        this.listener = listener;
        this.sharedPreferences = sharedPreferences;
        currentNEOSConfs = new NEOSConfs();
        responseParser = new SSHResponseParser(sharedPreferences, currentNEOSConfs);
        // The parser is built first because the checker takes it as a constructor argument,
        // together with the shared NEOSConfs and the listener.
        configChecker = new SSHConfigChecker(sharedPreferences, currentNEOSConfs, responseParser, listener);
    }

    /**
     * Makes any text a single shell word. It wraps the text in single quotes and turns each
     * embedded quote into '\'' (close, escaped quote, reopen). For example, it's becomes
     * 'it'\''s'. A null value becomes the four letters null via String.valueOf.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Prepares text for sed's c command. Each backslash is doubled and each newline gets a
     * backslash before it, so sed keeps it as part of the replacement line. For example, a\b
     * becomes a\\b. The result is meant to be passed on through shellQuote.
     */
    private static String sedText(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("\n", "\\\n");
    }

    /**
     * Reads the reader to the end and appends a newline to every line. Output "done" therefore
     * comes back as "done\n", and no output gives an empty string. Any IOException is logged and
     * the literal ERROR is returned instead of partial text.
     */
    public static String getOutPut(BufferedReader reader) {
        try {
            StringBuffer stringBuffer = new StringBuffer();
            String outputLine = "";
            while ((outputLine = reader.readLine()) != null) {
                stringBuffer.append(outputLine + "\n");
            }
            return stringBuffer.toString();
        } catch (IOException e) {
            Log.e(TAG, "Exception while grabbing command output: " + e);
            return "ERROR";
        }
    }

    /**
     * Waits until the command run on the session has ended and throws an IOException if it exited
     * with a status other than 0. A server that sends no exit status leaves nothing to check.
     */
    static void checkExitStatus(Session session) throws IOException {
        session.waitForCondition(ChannelCondition.EXIT_STATUS, 0);
        Integer exitStatus = session.getExitStatus();
        if (exitStatus != null && exitStatus != 0) {
            throw new IOException("Command failed with exit status " + exitStatus);
        }
    }


    /**
     * Static, so it needs no instance. It reads the board address from preferences and runs
     * updateConfigs.sh setDateTime with the phone's current date and time on its own thread.
     * Nothing is reported back; every outcome only goes to the log.
     */
    public static void sendSetTimeConfigCommand(final SharedPreferences sharedPreferences) {
        new Thread(new Runnable() {
            @Override public void run() {
                Connection connection = null;
                BufferedReader reader = null;

                String ipAddress = sharedPreferences.getString("neos_camera_url", null);
                Log.d(TAG, "ipAddress = " + ipAddress);

                // Without a saved neos_camera_url the thread ends at once, with no connection and
                // no log beyond the address line.
                if (ipAddress == null) {
                    return;
                }

                String command = "/etc/checkpoint/checkpoint/updateConfigs.sh setDateTime " + NeosUtils.getDate() + " " + NeosUtils.getTime();

                try {
                    Log.d(TAG, "starting connection with: " + ipAddress);
                    connection = new Connection(ipAddress);
                    Log.d(TAG, "Connection object created");
                    connection.connect();
                    connection.authenticateWithPassword("root", "<password>");
                    try {
                        Session session = connection.openSession();
                        StreamGobbler gobbler = new StreamGobbler(session.getStdout());
                        reader = new BufferedReader(new InputStreamReader(gobbler));

                        Log.d(TAG, "Sending command: " + command);

                        session.execCommand(command);
                        String scriptResponse = getOutPut(reader);
                        // Newlines are stripped so that a script that prints done followed by a
                        // newline compares equal to done below.
                        scriptResponse = scriptResponse.replace("\n", "");
                        Log.d(TAG, "update configs script returned status: " + scriptResponse);

                        session.close();

                        // Any reply other than done causes exactly one resend over the same
                        // connection in a fresh session. The retry's reply is only logged, so a
                        // second failure is silent to callers.
                        if (!scriptResponse.equals("done")) {
                            try {
                                Session session2 = connection.openSession();
                                StreamGobbler gobbler2 = new StreamGobbler(session2.getStdout());
                                reader = new BufferedReader(new InputStreamReader(gobbler2));
                                Log.d(TAG, "Resending command: " + command);

                                session2.execCommand(command);
                                String retryResponse = getOutPut(reader);
                                retryResponse = retryResponse.replace("\n", "");
                                Log.d(TAG, "update configs script returned status: " + retryResponse);

                                session2.close();
                            } catch (IOException e) {
                                Log.e(TAG, "Error recommit time: " + e);
                            }

                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Error commit time: " + e);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Exception making connection: " + e);
                } finally {
                    if (connection != null) {
                        connection.close();
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Exception while trying to close the connection");
                        }
                    }
                }
            }
        }).start();
    }


    /**
     * Run a single command on the NEOS board asynchronously. Techincially it runs a single command, but the command can
     * contain multiple chained commands.
     *
     * @param command the command to run
     */
    private void sendSingleCommand(String command, int type) {
        // The return value of runCommand is dropped; results reach the caller only through
        // directOutPut and the listener. Each call gets its own thread and connection, so two
        // commands sent back to back can run at the same time and finish in either order.
        final String finalCommand = command;
        final int finalType = type;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runCommand(finalCommand, finalType);
            }
        });

        thread.start();
    }

    /**
     * Uses a connection the caller has already opened and authenticated. The date is set before
     * the time, each in its own session, and each session is closed right after execCommand
     * without reading output or checking exit status.
     */
    private void setTime(Connection connection) throws IOException {
        Session dateSession = connection.openSession();
        Log.d(TAG, "Current Date: " + NeosUtils.getInstance().getDate());
        String dateCommand = "sudo date +%Y%m%d -s " + NeosUtils.getInstance().getDate();
        Log.d(TAG, "sending command: " + dateCommand);
        dateSession.execCommand(dateCommand);
        dateSession.close();

        Session timeSession = connection.openSession();
        Log.d(TAG, "Current Time: " + NeosUtils.getInstance().getTime());
        String timeCommand = "sudo date +%T -s \"" + NeosUtils.getInstance().getTime() + "\"";
        Log.d(TAG, "sending command: " + timeCommand);
        timeSession.execCommand(timeCommand);
        timeSession.close();
    }

    /**
     * Second stage of the tag scheme. A CHANGE tag starts a grep that reads the edited value back,
     * which runs as another sendSingleCommand with a GET tag. That grep lands here again and is
     * parsed for the camera-specific listener callback. Tags without a case, such as
     * CHANGE_ROTATE_TYPE_3, are ignored.
     */
    private void directOutPut(String rawString, int type) {
        switch (type) {
            case CHANGE_FRAMERATE_TYPE_3:
                getFramerate(3);
                break;
            case CHANGE_QUALITY_TYPE_3:
                getQuality(3);
                break;
            case CHANGE_FRAMERATE_TYPE:
                getFramerate(1);
                break;
            case CHANGE_QUALITY_TYPE:
                getQuality(1);
                break;
            case CHANGE_ROTATE_TYPE:
                getRotate(1);
                break;
            case GET_FRAMERATE_TYPE:
                listener.onChangeFramerate1Finished(responseParser.parseGetFramerateResponse(rawString, 1));
                break;
            case GET_QUALITY_TYPE:
                listener.onChangeQuality1Finished(responseParser.parseGetQualityResponse(rawString, 1));
                break;
            case GET_ROTATE_TYPE:
                listener.onChangeRotate1Finished(responseParser.parseGetRotateResponse(rawString, 1));
                break;
            case CHANGE_FRAMERATE_TYPE_2:
                getFramerate(2);
                break;
            case CHANGE_QUALITY_TYPE_2:
                getQuality(2);
                break;
            case CHANGE_ROTATE_TYPE_2:
                getRotate(2);
                break;
            case GET_FRAMERATE_TYPE_2:
                listener.onChangeFramerate2Finished(responseParser.parseGetFramerateResponse(rawString, 2));
                break;
            case GET_FRAMERATE_TYPE_3:
                listener.onChangeFramerate3Finished(responseParser.parseGetFramerateResponse(rawString, 3));
                break;
            case GET_QUALITY_TYPE_2:
                listener.onChangeQuality2Finished(responseParser.parseGetQualityResponse(rawString, 2));
                break;
            case GET_QUALITY_TYPE_3:
                listener.onChangeQuality3Finished(responseParser.parseGetQualityResponse(rawString, 3));
                break;
            case GET_ROTATE_TYPE_2:
                listener.onChangeRotate2Finished(responseParser.parseGetRotateResponse(rawString, 2));
                break;
        }
    }

    /**
     * Camera numbers other than 1, 2 or 3 send nothing and so produce no callback.
     */
    private void getQuality(int camera) {
        if (camera == 1) {
            sendSingleCommand("sudo grep \"stream_quality\" /etc/motion/camera1.conf", GET_QUALITY_TYPE);
        } else if (camera == 2) {
            sendSingleCommand("sudo grep \"stream_quality\" /etc/motion/camera2.conf", GET_QUALITY_TYPE_2);
        } else if (camera == 3) {
            sendSingleCommand("sudo grep \"stream_quality\" /etc/motion/camera3.conf", GET_QUALITY_TYPE_3);
        }

    }

    /**
     * Only cameras 1 and 2 have a rotate read; any other number sends nothing.
     */
    private void getRotate(int camera) {
        if (camera == 1) {
            sendSingleCommand("sudo grep \"rotate\" /etc/motion/camera1.conf", GET_ROTATE_TYPE);
        } else if (camera == 2) {
            sendSingleCommand("sudo grep \"rotate\" /etc/motion/camera2.conf", GET_ROTATE_TYPE_2);
        }
    }

    private void getFramerate(int camera) {
        if (camera == 1) {
            sendSingleCommand("sudo grep \"framerate\" /etc/motion/camera1.conf", GET_FRAMERATE_TYPE);
        } else if (camera == 2) {
            sendSingleCommand("sudo grep \"framerate\" /etc/motion/camera2.conf", GET_FRAMERATE_TYPE_2);
        } else if (camera == 3) {
            sendSingleCommand("sudo grep \"framerate\" /etc/motion/camera3.conf", GET_FRAMERATE_TYPE_3);
        }
    }

    /**
     * Sends a specified command to the board.
     *
     * @param command command to send
     * @return the resulting response
     */
    private String runCommand(String command, int type) {
        // Opens a fresh connection to neosIpAddress for every call and collects stdout line by
        // line, each followed by a newline. The whole output is then passed to directOutPut with
        // the caller's tag. result stays null when anything throws.
        Connection connection = null;
        BufferedReader reader = null;
        String result = null;

        try {
            Log.d(TAG, "starting connection with " + neosIpAddress);
            connection = new Connection(neosIpAddress);
            Log.d(TAG, "Connection object created");
            connection.connect();
            connection.authenticateWithPassword(userName, password);
            Session session = connection.openSession();
            StreamGobbler gobbler = new StreamGobbler(session.getStdout());
            reader = new BufferedReader(new InputStreamReader(gobbler));

            Log.d(TAG, "connected");
            Log.d(TAG, "sending command: " + command);
            session.execCommand(command);

            String outputLine = "";
            StringBuffer stringBuffer = new StringBuffer();
            while ((outputLine = reader.readLine()) != null) {
                stringBuffer.append(outputLine + "\n");
            }

            result = stringBuffer.toString();
            Log.d(TAG, "Output: " + result);
            // directOutPut runs before session.close, so any follow-up read it starts opens its
            // own connection while this one is still open.
            directOutPut(result, type);
            session.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception during SSH: " + e);
            // On failure the tag is still routed. A CHANGE tag therefore still starts a read-back,
            // and a GET tag hands the text Error to the parser in place of grep output.
            directOutPut("Error" ,type);
        } finally {
            if (connection != null) {
                connection.close();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception while trying to close the connection");
                }
            }
        }

        return result;
    }

    /**
     * Runs the autorestart command in a separate thread.
     */
    private void runAutoRestart() {
        // Restarts go out in the order DHCP, network, board. Each sendSingleCommand runs on its
        // own thread, so this order only fixes when they start, not when they finish. The flags
        // are cleared right after the sends are queued, not after they complete.
        if (needToRestartDHCP) {
            sendRestartDHCPCommand();
        }
        if (needToRestartNetwork) {
            sendRestartNetworkCommand();
        }
        if (needToRestartBoard) {
            sendRebootCommand();
        }

        needToRestartDHCP = false;
        needToRestartNetwork = false;
        needToRestartBoard = false;
    }

    /**
     * Moves runAutoRestart off the caller's thread. The work it does there is only starting
     * further threads.
     */
    public void sendAutoRestartCommand() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SSHUtils.this.runAutoRestart();
            }
        });

        thread.start();
    }


    /**
     * onCheckConnectionStarted fires on this worker thread before connecting. A successful echo
     * connected is turned into text by the parser and reported through onCheckConnectionFinished.
     * Any failure to connect, authenticate or run the command becomes onConnectionIssue.
     */
    private void runCheckConnection(String ipAddress) {
        Connection connection = null;
        BufferedReader reader = null;
        listener.onCheckConnectionStarted();

        try {
            connection = new Connection(ipAddress);
            connection.connect();
            connection.authenticateWithPassword(userName, password);
            Session session = connection.openSession();
            StreamGobbler gobbler = new StreamGobbler(session.getStdout());
            reader = new BufferedReader(new InputStreamReader(gobbler));

            String command = "echo connected";
            Log.d(TAG, "sending command: " + command);
            session.execCommand(command);

            String parsedResponse = responseParser.parseCheckConnectionResponse(getOutPut(reader));
            session.close();

            listener.onCheckConnectionFinished(parsedResponse);

        } catch (Exception e) {
            Log.e(TAG, "Exception while checking connection: " + e);
            listener.onConnectionIssue();
        } finally {
            if (connection != null) {
                connection.close();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception while trying to close the connection");
                }
            }
        }
    }

    public void sendCheckForNEOSConnectionCommand(String lastNEOSIpAddress) {
        // The address is stored before the check runs, so later commands use it even if this check
        // then fails.
        neosIpAddress = lastNEOSIpAddress;
        final String finalLastNEOSIpAddress = lastNEOSIpAddress;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runCheckConnection(finalLastNEOSIpAddress);
            }
        });

        thread.start();
    }

    /**
     * Sends the commit values command to the board asynchronously.
     *
     * @param option       the command option
     * @param args         the values to commit
     * @param overwatchArg optional extra argument for the option
     */
    public void commitValues(String option, String[] args, @Nullable String overwatchArg) {
        // Runs the commit task on a new thread against neosIpAddress as read at run time, with the
        // shared credentials and listener.
        final String finalOption = option;
        final String[] finalArgs = args;
        final String finalOverwatchArg = overwatchArg;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                RunCommitValuesTask commitValuesTask = new RunCommitValuesTask();
                commitValuesTask.runCommitValues(neosIpAddress, userName, password, listener, finalOption, finalArgs, finalOverwatchArg);
            }
        });

        thread.start();
    }

    /**
     * Sends the get values command to the board.
     *
     * @param option the command option
     */
    public void getValues(String option, @Nullable String overwatchArg) {
        // Unlike the other senders, this starts no thread and runs the task on the caller's
        // thread.
        RunGetValuesTask getValuesTask = new RunGetValuesTask();
        getValuesTask.runGetValues(neosIpAddress, userName, password, listener, option, overwatchArg);
    }


    /**
     * Runs five getValues calls one after another, in a fixed order, on this worker thread. It
     * then reports the shared currentNEOSConfs object through onCheckCurrentNEOSConfsFinished.
     */
    private void runCheckCurrentConfigs() {
        listener.onCheckCurrentNEOSConfsStarted();

        getValues("overwatchConfigs", null);

        getValues("camConfigs", null);
        getValues("saNetwork", "both");
        getValues("camSA", null);
        getValues("network", null);
        listener.onCheckCurrentNEOSConfsFinished(currentNEOSConfs);
    }

    public void sendCheckCurrentNEOSConfs() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runCheckCurrentConfigs();
            }
        });

        thread.start();
    }

    /**
     * Returns the shared instance itself, so callers see later changes and their own edits affect
     * this object.
     */
    public NEOSConfs getCurrentNEOSConfs() {
        return this.currentNEOSConfs;
    }


    /**
     * Sends the reboot command.
     */
    public void sendRebootCommand() {
        sendSingleCommand("sudo reboot -p", REBOOT_TYPE);
    }

    /**
     * Sends the restart DHCP command.
     */
    public void sendRestartDHCPCommand() {
        sendSingleCommand("sudo /etc/init.d/dhcp-server restart", REBOOT_TYPE);
    }

    /**
     * Sends the restart network command.
     */
    public void sendRestartNetworkCommand() {
        sendSingleCommand("sudo /etc/init.d/networking restart", REBOOT_TYPE);
    }

    /**
     * Sends the change left text command to the board.
     *
     * @param newLeftText  the new text to put on the left.
     * @param cameraNumber the camera to change the value to.
     */
    public void sendChangeLeftLabelCommand(final String newLeftText, final int cameraNumber) {
        // The board flag is raised before the task thread starts, so it stays set even if the
        // label change later fails.
        needToRestartBoard = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                RunChangeTextLeftTask changeTextLeftTask = new RunChangeTextLeftTask();
                changeTextLeftTask.runChangeTextLeft(newLeftText, cameraNumber, neosIpAddress, listener, currentNEOSConfs, responseParser, userName, password);
            }
        });

        thread.start();
    }

    /**
     * Sends the change network ip address command to the board.
     *
     * @param newIpAddress the new ip address.
     */
    public void sendChangeNetworkIpAddressCommand(final String newIpAddress) {
        // The new address is logged through NeosUtils and the network flag is raised. The task
        // still connects through the current neosIpAddress, which this method does not update.
        NeosUtils.getInstance().writeIPAddressToLog(newIpAddress);
        needToRestartNetwork = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                RunChangeNetworkIpAddressTask changeNetworkIpAddressTask = new RunChangeNetworkIpAddressTask();
                changeNetworkIpAddressTask.runChangeNetworkIpAddress(newIpAddress, neosIpAddress, listener, currentNEOSConfs, responseParser, userName, password);
            }
        });

        thread.start();
    }

    /**
     * Sends the change network netmask command to the board.
     *
     * @param newNetmask the new netmask.
     */
    public void sendChangeNetworkNetmaskCommand(final String newNetmask) {
        // Same pattern as the IP change: log through NeosUtils, raise the network flag, then run
        // the task against the current address.
        NeosUtils.getInstance().writeNetmaskToLog(newNetmask);
        needToRestartNetwork = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                RunChangeNetmaskTask changeNetmaskTask = new RunChangeNetmaskTask();
                changeNetmaskTask.runChangeNetmask(newNetmask, neosIpAddress, listener, currentNEOSConfs, responseParser, userName, password);
            }
        });

        thread.start();
    }

    /**
     * Sends the change auth DHCP command to the board.
     *
     * @param shouldChangeToDynamic the auth DHCP value to set
     */
    public void sendChangeAuthDHCPCommand(final String shouldChangeToDynamic) {
        // Unlike the IP and netmask changes, this task also receives sharedPreferences.
        needToRestartNetwork = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                RunChangeAuthDHCPTask changeAuthDHCPTask = new RunChangeAuthDHCPTask();
                changeAuthDHCPTask.runChangeAuthDHCP(shouldChangeToDynamic, neosIpAddress, listener, sharedPreferences, currentNEOSConfs, responseParser, userName, password);
            }
        });

        thread.start();
    }

    /**
     * Rewrites every line containing stream_quality in the chosen camera's file. For example,
     * quality 75 on camera 1 runs sudo sed -i '/stream_quality/c\stream_quality 75'
     * /etc/motion/camera1.conf. CHANGE_QUALITY_TYPE then leads to a read-back and
     * onChangeQuality1Finished. Other camera numbers only raise the board flag.
     */
    public void sendChangeQualityCommand(String qualityToChangeTo, int cameraToChange) {
        needToRestartBoard = true;
        if (cameraToChange == 1) {
            listener.onChangeQuality1Started();
            String editMaxQualityCommand = "sudo sed -i " + shellQuote("/stream_quality/c\\stream_quality " + sedText(qualityToChangeTo)) + " /etc/motion/camera1.conf";
            sendSingleCommand(editMaxQualityCommand, CHANGE_QUALITY_TYPE);

        } else if (cameraToChange == 2) {
            listener.onChangeQuality2Started();
            String editMaxQualityCommand = "sudo sed -i " + shellQuote("/stream_quality/c\\stream_quality " + sedText(qualityToChangeTo)) + " /etc/motion/camera2.conf";
            sendSingleCommand(editMaxQualityCommand, CHANGE_QUALITY_TYPE_2);
        } else if (cameraToChange == 3) {
            listener.onChangeQuality3Started();
            String editMaxQualityCommand = "sudo sed -i " + shellQuote("/stream_quality/c\\stream_quality " + sedText(qualityToChangeTo)) + " /etc/motion/camera3.conf";
            sendSingleCommand(editMaxQualityCommand, CHANGE_QUALITY_TYPE_3);
        }

    }

    public void sendChangeFramerateCommand(String framerateToChangeTo, int cameraToChange) {
        needToRestartBoard = true;

        if (cameraToChange == 1) {
            listener.onChangeFramerate1Started();
            // The match pattern includes the framerate last stored in currentNEOSConfs. For
            // example, a stored 15 and a new 30 give '/framerate 15/c\framerate 30'. If the stored
            // value is not in the file, no line matches and sed changes nothing, but the read-back
            // still runs.
            String editMaxFramerateCommand = "sudo sed -i " + shellQuote("/framerate " + currentNEOSConfs.getFramerateCamera1() + "/c\\framerate " + sedText(framerateToChangeTo)) + " /etc/motion/camera1.conf";
            sendSingleCommand(editMaxFramerateCommand, CHANGE_FRAMERATE_TYPE);
        } else if (cameraToChange == 2) {
            listener.onChangeFramerate2Started();
            String editMaxFramerateCommand = "sudo sed -i " + shellQuote("/framerate " + currentNEOSConfs.getFramerateCamera2() + "/c\\framerate " + sedText(framerateToChangeTo)) + " /etc/motion/camera2.conf";
            sendSingleCommand(editMaxFramerateCommand, CHANGE_FRAMERATE_TYPE_2);
        } else if (cameraToChange == 3) {
            listener.onChangeFramerate3Started();
            String editMaxFramerateCommand = "sudo sed -i " + shellQuote("/framerate " + currentNEOSConfs.getFramerateCamera3() + "/c\\framerate " + sedText(framerateToChangeTo)) + " /etc/motion/camera3.conf";
            sendSingleCommand(editMaxFramerateCommand, CHANGE_FRAMERATE_TYPE_3);
        }


    }

    public void sendChangeRotateCommand(String rotateToChangeTo, int cameraToChange) {
        needToRestartBoard = true;

        if (cameraToChange == 1) {
            listener.onChangeRotate1Started();
            String editRotateCommand = "sudo sed -i " + shellQuote("/rotate/c\\rotate " + sedText(rotateToChangeTo)) + " /etc/motion/camera1.conf";
            sendSingleCommand(editRotateCommand, CHANGE_ROTATE_TYPE);

            // Changing camera 1 also rewrites camera3.conf. Both commands carry
            // CHANGE_ROTATE_TYPE, so each completion starts a camera 1 rotate read, and the
            // listener can get onChangeRotate1Finished twice.
            String editCamera3RotateCommand = "sudo sed -i " + shellQuote("/rotate/c\\rotate " + sedText(rotateToChangeTo)) + " /etc/motion/camera3.conf";
            sendSingleCommand(editCamera3RotateCommand, CHANGE_ROTATE_TYPE);

        } else if (cameraToChange == 2) {
            listener.onChangeRotate2Started();
            String editRotateCommand = "sudo sed -i " + shellQuote("/rotate/c\\rotate " + sedText(rotateToChangeTo)) + " /etc/motion/camera2.conf";
            sendSingleCommand(editRotateCommand, CHANGE_ROTATE_TYPE_2);
        }
    }

    public void setNeedToRestartDHCP(boolean needed) {
        this.needToRestartDHCP = needed;
    }

    /**
     * Raises both the board and network flags, then passes the caller's SSHUtils reference and the
     * shared state on to the LTE task.
     */
    public void sendChangeLTEMode(final boolean LTEEnable, final String IPAddress, final SSHUtils sshUtils) {
        needToRestartBoard = true;
        needToRestartNetwork = true;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                RunChangeLTEModeTask changeLTEModeTask = new RunChangeLTEModeTask();
                changeLTEModeTask.runChangeLTEMode(LTEEnable, IPAddress, neosIpAddress, listener, currentNEOSConfs, sharedPreferences, responseParser, sshUtils, userName, password);
            }
        });

        thread.start();

    }

    /**
     * Uses the listener and address given here, not the instance fields. onCommitValuesStarted is
     * sent before connecting, with the option as its argument.
     */
    public void sendGetSAInfoCommand(ISSHListener listener, String option, String neosIPAddress) {
        final String finalOption = option;
        final ISSHListener finalListener = listener;
        final String finalNeosIPAddress = neosIPAddress;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                finalListener.onCommitValuesStarted(finalOption);

                String command = "/etc/checkpoint/checkpoint/getConfigs.sh " + finalOption;

                Connection connection = null;
                BufferedReader reader = null;

                try {
                    Log.d(TAG, "starting connection with: " + finalNeosIPAddress);
                    connection = new Connection(finalNeosIPAddress);
                    Log.d(TAG, "Connection object created");
                    connection.connect();
                    connection.authenticateWithPassword("root", "<password>");
                    try {
                        Session session = connection.openSession();
                        StreamGobbler gobbler = new StreamGobbler(session.getStdout());
                        reader = new BufferedReader(new InputStreamReader(gobbler));

                        Log.d(TAG, "Sending command: " + command);

                        session.execCommand(command);
                        String firstLine = reader.readLine();
                        // Only the first output line is used, split on single spaces. For example,
                        // a b c becomes [a, b, c], which goes to onParseStringArray.
                        String[] valueArray = firstLine.split(" ");
                        Log.d(TAG, "SA info script returned status: " + Arrays.toString(valueArray));

                        session.close();

                        finalListener.onParseStringArray(finalOption, valueArray);

                    } catch (IOException e) {
                        Log.e(TAG, "Error get configs: " + e);
                        finalListener.onScriptFail(finalOption, "Failed to Get Values");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Exception making connection: " + e);
                    finalListener.onConnectionIssue();
                } finally {
                    if (connection != null) {
                        connection.close();
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Exception while trying to close the connection");
                        }
                    }
                }
            }
        });

        thread.start();
    }

    public void sendCheckRadioCommand(SharedPreferences sharedPreferences, ISSHListener listener, String radioIP, String radioType) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The lambda captures the method's own parameters, so the sharedPreferences and
                // listener passed here are used instead of the instance fields.
                listener.onCheckConnectionStarted();
                // The radio IP and radio type are each shell-quoted, so spaces or quotes inside
                // them stay single arguments to the script.
                String command = "/etc/checkpoint/checkpoint/getConfigs.sh checkRadio " + shellQuote(radioIP) + " " + shellQuote(radioType);

                Connection connection = null;
                BufferedReader reader = null;

                // The board address comes from the saved neos_camera_url preference, not from
                // neosIpAddress.
                String ipAddress = sharedPreferences.getString("neos_camera_url", null);

                try {
                    Log.d(TAG, "starting connection with: " + ipAddress);
                    connection = new Connection(ipAddress);
                    Log.d(TAG, "Connection object created");
                    connection.connect();
                    connection.authenticateWithPassword("root", "<password>");
                    try {
                        Session session = connection.openSession();
                        StreamGobbler gobbler = new StreamGobbler(session.getStdout());
                        reader = new BufferedReader(new InputStreamReader(gobbler));

                        Log.d(TAG, "Sending command: " + command);

                        session.execCommand(command);
                        String scriptResponse = getOutPut(reader);
                        session.close();

                        Log.d(TAG, "Check Radio Response Array: " + scriptResponse);
                        // The comparison is exact, including the newline getOutPut adds, so only a
                        // single line reading connection_failure counts as inactive.
                        if(scriptResponse.equals("connection_failure\n")){
                           String radioStatusLine = "Radio Status: INACTIVE";
                            Log.d(TAG, "update configs script returned status: " + radioStatusLine);
                            listener.onCheckConnectionFinished(radioStatusLine);
                        }else {
                            String mgrs = "none";
                            String lat = "none";
                            String lon = "none";
                            String source = "none";

                            //Remove brackets, quotes and new lines
                            String json = scriptResponse.replace("{", "");
                            json = json.replace("}", "");
                            json = json.replace("\n", "");
                            json = json.replace("\"", "");
                            Log.d(TAG, "json = " + json);
                            //Split response string in to array
                            String[] jsonArray = json.split(",");
                            Log.d(TAG, "jsonArray: " + Arrays.toString(jsonArray));
                            //Extract values based on keys
                            for (int i = 0; i < jsonArray.length; i++) {
                                if (jsonArray[i].contains("longitude")) {
                                    String[] lonArray = jsonArray[i].split(":");
                                    Log.d(TAG, "lonArray: " + Arrays.toString(lonArray));
                                    lon = lonArray[1];
                                    Log.d(TAG, "lon: " + lon);
                                } else if (jsonArray[i].contains("latitude")) {
                                    String[] latArray = jsonArray[i].split(":");
                                    Log.d(TAG, "latArray: " + Arrays.toString(latArray));
                                    lat = latArray[1];
                                    Log.d(TAG, "lat: " + lat);
                                } else if (jsonArray[i].contains("mgrs")) {
                                    String[] mgrsArray = jsonArray[i].split(":");
                                    Log.d(TAG, "mgrsArray: " + Arrays.toString(mgrsArray));
                                    mgrs = mgrsArray[1];
                                    Log.d(TAG, "mgrs: " + mgrs);
                                } else if (jsonArray[i].contains("source")) {
                                    String[] sourceArray = jsonArray[i].split(":");
                                    Log.d(TAG, "sourceArray: " + Arrays.toString(sourceArray));
                                    source = sourceArray[1];
                                    Log.d(TAG, "source: " + source);
                                }
                            }
                            String radioStatusLine;
                            // With no source key, the coordinates are left out entirely. The
                            // example above gives Radio Status: ACTIVE,MGRS: ABC123,12.5,45.25.
                            if (source.equals("none")) {
                                radioStatusLine = "Radio Status: ACTIVE," + "MGRS: No GPS Source";
                            } else {
                                radioStatusLine = "Radio Status: ACTIVE," + "MGRS: " + mgrs + "," + lat + "," + lon;
                            }

                            Log.d(TAG, "update configs script returned status: " + radioStatusLine);
                            listener.onCheckConnectionFinished(radioStatusLine);
                        }

                    } catch (IOException e) {
                        Log.e(TAG, "Error checking radio: " + e);
                        listener.onConnectionIssue();
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Exception making connection: " + e);
                    listener.onConnectionIssue();
                } finally {
                    if (connection != null) {
                        connection.close();
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Exception while trying to close the connection");
                        }
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Commits to the address given by the caller with the fixed credentials and no overwatch
     * argument. Results go to the listener passed in here, not to the field.
     */
    public void sendCommitSAInfoCommand(final String neosIPAddress, ISSHListener mListener, String option, String[] values) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                RunCommitValuesTask commitValuesTask = new RunCommitValuesTask();
                commitValuesTask.runCommitValues(neosIPAddress, "root", "<password>", mListener, option, values, null);
            }
        });

        thread.start();
    }

    /**
     * Runs update.sh on neosIpAddress on a background thread. Only the first output line is read
     * and logged, and no listener is called for either success or failure.
     */
    public void sendFactoryDefaults() throws IOException {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Connection connection = null;

                try {
                    Log.d(TAG, "starting connection with " + neosIpAddress);
                    connection = new Connection(neosIpAddress);
                    Log.d(TAG, "Connection object created");
                    connection.connect();
                    connection.authenticateWithPassword(userName, password);
                    try {
                        Session session = connection.openSession();
                        StreamGobbler gobbler = new StreamGobbler(session.getStdout());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(gobbler));
                        String command = "/etc/checkpoint/update.sh";
                        Log.d(TAG, "sending command: " + command);
                        session.execCommand(command);
                        String outputLine = reader.readLine();
                        Log.d(TAG, "Factory defaults script response: " + outputLine);
                        session.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Error running updater script: " + e);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error connecting to board: " + e);
                } finally {
                    if (connection != null) {
                        connection.close();
                    }
                }

            }
        });

        thread.start();

    }

    public void setTCPIpAddresses(final ArrayList<String> tcpList, String connectionIpAddress) {
        final String finalConnectionIpAddress = connectionIpAddress;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Connection connection = null;
                BufferedReader reader = null;

                try {
                    Log.d(TAG, "starting connection with " + finalConnectionIpAddress);
                    connection = new Connection(finalConnectionIpAddress);
                    Log.d(TAG, "Connection object created");
                    connection.connect();
                    connection.authenticateWithPassword("root", "<password>");
                    try {
                        StringBuilder builder = new StringBuilder();
                        builder.append("/etc/checkpoint/checkpoint/updateConfigs.sh ipAddresses addAll ");

                        for (int i = 0; i < tcpList.size(); i++) {
                            builder.append(shellQuote(tcpList.get(i)));
                            if (i != tcpList.size() - 1) {
                                builder.append(" ");
                            }
                        }

                        Log.d(TAG, "New File String: " + builder.toString());

                        Session session = connection.openSession();
                        StreamGobbler gobbler = new StreamGobbler(session.getStdout());
                        reader = new BufferedReader(new InputStreamReader(gobbler));

                        String command = builder.toString();
                        Log.d(TAG, "sending command: " + command);

                        session.execCommand(command);
                        String scriptResponse = getOutPut(reader);
                        scriptResponse = scriptResponse.replace("\n", "");
                        Log.d(TAG, "addALL ip returned status: " + scriptResponse);

                        session.close();

                    } catch (IOException e) {
                        Log.e(TAG, "Error setting TCP IP Addresses: " + e);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Exception Set TCP IP Addresses: " + e);
                } finally {
                    if (connection != null) {
                        connection.close();
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Exception while trying to close the connection");
                        }
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Runs getConfigs.sh ipAddresses on the given host and parses the output into the list created
     * here.
     */
    public void getTCPIpAddresses(ITCPListCallback callback, String connectionIpAddress) {
        ArrayList<String> tcpList = new ArrayList<>();
        final String finalConnectionIpAddress = connectionIpAddress;
        final ITCPListCallback finalCallback = callback;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Connection connection = null;
                BufferedReader reader = null;

                try {
                    Log.d(TAG, "starting connection with " + finalConnectionIpAddress);
                    connection = new Connection(finalConnectionIpAddress);
                    Log.d(TAG, "Connection object created");
                    connection.connect();
                    connection.authenticateWithPassword("root", "<password>");
                    try {
                        Session session = connection.openSession();
                        StreamGobbler gobbler = new StreamGobbler(session.getStdout());
                        reader = new BufferedReader(new InputStreamReader(gobbler));

                        String command = "/etc/checkpoint/checkpoint/getConfigs.sh ipAddresses";
                        Log.d(TAG, "sending command: " + command);

                        session.execCommand(command);
                        tcpList.addAll(responseParser.parseTCPIpAddresses(getOutPut(reader)));
                        session.close();
                        // The callback fires on the worker thread and only on success; any
                        // connection, login or read failure is just logged, so the callback never
                        // fires.
                        finalCallback.onTCPAddressesFound(tcpList);
                    } catch (IOException e) {
                        Log.e(TAG, "Error getting TCP IP Addresses: " + e);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Exception get TCP IP Addresses: " + e);
                } finally {
                    if (connection != null) {
                        connection.close();
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Exception while trying to close the connection");
                        }
                    }
                }
            }
        });

        thread.start();
    }

}
