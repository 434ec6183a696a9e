/*
 * Coordinates manual recording from camera 1 and multicast listening for the plugin. manualRecord
 * builds an MjpegManualRecordThread, and a ManualStreamReadSetupThread connects to the camera over
 * HTTP, hands the MJPEG stream to that record thread and starts it. manualStopRecord asks for the
 * recording to finish, stops and joins the thread, and closes the stream. In parallel, init opens
 * two multicast sockets and schedules a check that restarts a monitor thread every 10 s if needed;
 * the monitor forwards messages containing "-neos" to SensorMetaDataManager. init must be called
 * first because every path reads sharedPreferences, and several threads write the socket and
 * camera 1 fields.
 */
package com.galdetix.android.neosplugin.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.neosplugin.objects.NeosConstants;
import com.galdetix.android.neosplugin.objects.SensorMetaDataManager;
import com.galdetix.android.neosplugin.simplemjpegview.ISnapShotCallback;
import com.galdetix.android.neosplugin.simplemjpegview.IVideoRecordCallback;
import com.galdetix.android.neosplugin.simplemjpegview.MjpegInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class NetworkManager implements ISnapShotCallback, IVideoRecordCallback, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "NetworkManager";
    private static final String TW_REQUEST_ID = "tw_request_id";

    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static NetworkManager instance = null;
    private Resources resources;
    private Context pluginContext;
    private SharedPreferences sharedPreferences;
    MapView mapView;
    private Location mlocation;

    /**
     * prefIpAddress1 decides which stream IP manualRecord treats as camera 1.
     */
    private String prefIpAddress1, prefPort1, prefPort2;

    private MulticastSocket saMulticastSocket = null;

    private InetAddress saGroup = null;

    /**
     * Written by the setupSockets thread, by each monitor thread and by onDestroy; a new monitor
     * closes and replaces whatever socket is here.
     */
    private MulticastSocket cotMulticastSocket = null;

    private InetAddress cotGroup = null;

    private Location twLastLocation;
    private Location twLocation;
    private boolean sendMulicast = true;

    /**
     * A Handler created with no Looper argument binds to the Looper of the thread that constructs
     * this singleton. getInstance must therefore first run on such a thread, and the posted
     * runnables run there.
     */
    private final Handler gpsHandler = new Handler();

    private boolean isServicesStarted = false;

    private SSLContext sslContext = null;
    private KeyStore keyStore = null;
    private KeyStore trustStore = null;
    private KeyManagerFactory keyManagerFactory = null;
    private TrustManager[] trustManagers = null;


    private MjpegInputStream camera1ManualInputStream;
    private MjpegManualRecordThread camera1ManualRecordThread;

    /**
     * monitorCoT is the receive loop's condition; isCamera1ManuallyRecording tells
     * manualStopRecord whether there is anything to stop.
     */
    private boolean monitorCoT = true, isCamera1ManuallyRecording = false;

    private final Handler cotMulticastHandler = new Handler();
    /**
     * Set true only after the monitor has joined its group, and set false by
     * cleanupCotMulticastThread, so the next check retries a monitor that failed during setup.
     */
    private boolean isCoTMulticastRunning = false;

    private final Runnable gpsRunnable = new Runnable() {
        public void run() {
            // The preference is in seconds, so "2" gives a 2000 ms delay; the runnable reposts
            // itself with that delay.
            int updateDelay = Integer.parseInt(sharedPreferences.getString("gps_poll_interval", "1")) * 1000;
            gpsHandler.postDelayed(gpsRunnable, updateDelay);
        }
    };

    //starts the CoT monitor thread if it is not running, then checks again every 10 seconds
    private final Runnable cotMulticastRunnable = new Runnable() {
        public void run() {

            if(!isCoTMulticastRunning) {
                startMonitorForCoTMulticastThread();
            }

            cotMulticastHandler.postDelayed(cotMulticastRunnable, 10000);

        }
    };

    /**
     * Clears the running flag before closing so the next 10 s check starts a new monitor. Every
     * call here passes null, so only the socket is closed.
     */
    private void cleanupCotMulticastThread(BufferedReader inputReader) {
        isCoTMulticastRunning = false;

        if (inputReader != null) {
            try {
                inputReader.close();
            } catch (IOException e) {
                Log.e(TAG, "Error when trying to close cot monitor thread input reader");
            }
        }

        if (cotMulticastSocket != null) {
            cotMulticastSocket.close();
        }
    }


    /**
     * Creates the instance lazily on the first call; later calls return the same object.
     */
    public static NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }

        return instance;
    }

    private NetworkManager(){

    }


    //pull in Camera IP addresses and configs from preferences
    private void loadIpAddresses(){

        // A missing URL keeps the previous address, while the port is overwritten even with null.
        String ipAddress = sharedPreferences.getString("neos_camera_url", null);

        if (ipAddress != null) {
            prefIpAddress1 = ipAddress;
        }

        prefPort1 = sharedPreferences.getString("neos_camera_port", null);
    }


    private void manualVideoStart(String streamIpAddress, String streamPort, String streamFeedName, int cameraNumber, IVideoRecordCallback recordCallback){
        StringBuilder streamURLBuilder = new StringBuilder();
        streamURLBuilder.append("Http://").append(streamIpAddress).append(":").append(streamPort);
        String streamURL = streamURLBuilder.toString();
        Thread manualThread = new ManualStreamReadSetupThread( streamIpAddress, streamURL, streamFeedName, cameraNumber, recordCallback);
        manualThread.start();
    }

    
    /**
     * Only index 1 is handled.
     */
    private void manualVideoStop(int cameraIndex){
        boolean retry = true;

        //there should only be one manual record thread running at a time
        if(cameraIndex == 1){
            isCamera1ManuallyRecording = false;

            if(camera1ManualRecordThread != null){
                //when we click stop, just tell the thread to stop
                camera1ManualRecordThread.stopRunning();

                //wait for it to finish whatever it's doing
                while(retry){
                    // The join is retried after an interrupt, so this does not return until the
                    // record thread has ended. For a thread that was never started, join returns
                    // at once.
                    try {
                        camera1ManualRecordThread.join();
                        retry = false;
                    }catch(InterruptedException i_e){
                        Log.e(TAG, "Error joining thread 1: " + i_e);
                    }
                }
                camera1ManualRecordThread = null;
            }else{
                Log.e(TAG, "Auto Record Thread 1 is null");
            }


            // Closed after the join, once the record thread no longer reads from it.
            if(camera1ManualInputStream != null){
                try{
                    camera1ManualInputStream.close();
                }catch(IOException io_e){
                    Log.e(TAG, "Error closing inputStream 1: " + io_e);
                }
                camera1ManualInputStream = null;
            }else{
                Log.e(TAG, "Auto Input Stream 1 is null");
            }

        }

    }


    //sets up the multicast sockets on background threads
    private void setupSockets() {

        // Runs on its own thread so that init returns without waiting for socket creation or the
        // group lookup.
        Thread saSocketThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    String saGroupName = sharedPreferences.getString("atak_udp_group", null);
                    String saPort = sharedPreferences.getString("atak_udp_port", null);

                    if(saGroupName == null || saPort == null){
                        Log.d(TAG, "Udpmotionport or udpmotion group is null");
                    }

                    // Without both preferences no socket is opened and the user is told by a
                    // toast.
                    if (saGroupName == null || saPort == null) {

                        //post the toast so it gets placed on the UI thread
                        ((View) mapView).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(((View) mapView).getContext(), "The Motion Alert Group And Port Is Not Set", Toast.LENGTH_SHORT).show();
                            }
                        });

                    } else {

                        int saPortInt = Integer.parseInt(saPort);

                        // The socket and group are created only if absent, so a later run reuses
                        // them; a failed join is logged and the socket is kept.
                        if (saMulticastSocket == null) {
                            saMulticastSocket = new MulticastSocket(saPortInt);
                        }
                        Log.d(TAG, "Socket Created: " + saPortInt);

                        if (saGroup == null) {
                            saGroup = InetAddress.getByName(saGroupName);
                        }
                        Log.d(TAG, "Group Created: " + saGroupName);

                        try {
                            saMulticastSocket.joinGroup(saGroup);
                            Log.d(TAG, "joined sa group");
                        } catch (Exception e) {
                            Log.e(TAG, "Cannot Join mch sa Multicast Group:" +  e);
                            Log.d(TAG, "Continuing on");
                        }

                    }

                } catch (Exception ex) {
                    Log.e(TAG, "Exception with multicast socket listener thread: " + ex);
                }
            }
        });
        saSocketThread.start();


        // Fixed group and port. The socket goes into cotMulticastSocket only if it is still null,
        // and the monitor thread later closes it and replaces that field with its own socket.
        Thread cotSocketThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    String cotGroupName = NeosConstants.COT_MULTICAST_GROUP_DEFAULT;
                    String cotPort = NeosConstants.COT_MULTICAST_PORT_DEFAULT;



                        int cotPortInt = Integer.parseInt(cotPort);

                        if (cotMulticastSocket == null) {
                            cotMulticastSocket = new MulticastSocket(cotPortInt);
                        }
                        Log.d(TAG, "Socket Created: " + cotPortInt);

                        if (cotGroup == null) {
                            cotGroup = InetAddress.getByName(cotGroupName);
                        }
                        Log.d(TAG, "Group Created: " + cotGroupName);

                        try {
                            cotMulticastSocket.joinGroup(cotGroup);
                            Log.d(TAG, "joined cot group");
                        } catch (Exception e) {
                            Log.e(TAG, "Cannot Join cot Multicast Group:" + e);
                            Log.d(TAG, "Continuing on");
                        }


                } catch (Exception ex) {
                    Log.e(TAG, "Exception with multicast socket listener thread: " + ex);
                }
            }
        });
        cotSocketThread.start();

    }


    /**
     * Each call starts a new monitor thread. The thread reads the group and port from preferences,
     * falling back to defaults, closes any socket held in cotMulticastSocket (including one from
     * setupSockets) and listens on a new one.
     */
    private void startMonitorForCoTMulticastThread(){
        Thread cotMulticastThread = new Thread(new Runnable() {

            @Override
            public void run() {

                DatagramPacket packet;

                try {

                    String multicastGroupName = sharedPreferences.getString("cot_multicast_group", NeosConstants.COT_MULTICAST_GROUP_DEFAULT);
                    String multicastPortStr = sharedPreferences.getString("cot_multicast_port", NeosConstants.COT_MULTICAST_PORT_DEFAULT);
                    // A non-numeric port throws here; the outer catch cleans up and the next 10 s
                    // check tries again.
                    int multicastPortInt = Integer.parseInt(multicastPortStr);


                    if (cotMulticastSocket != null) {
                        cotMulticastSocket.close();
                    }
                    cotMulticastSocket = new MulticastSocket(multicastPortInt);
                    Log.d(TAG, "CoT Socket Created: " + cotMulticastSocket);

                    cotGroup = InetAddress.getByName(multicastGroupName);
                    Log.d(TAG, "CoT Group Created: " + multicastGroupName);

                    if(cotMulticastSocket == null){
                        Log.e(TAG, "CoT multicast socket was not created");
                    }

                    cotMulticastSocket.joinGroup(cotGroup);
                    Log.d(TAG, "CoT joined group");
                    // Set only after the join succeeds; until then the periodic check still sees
                    // the monitor as not running.
                    isCoTMulticastRunning = true;


                    while(monitorCoT){

                        // A packet longer than 2000 bytes is truncated, because DatagramPacket
                        // keeps only what fits in the buffer.
                        byte[] buffer = new byte[2000];
                        packet = new DatagramPacket(buffer, buffer.length);

                        Log.d(TAG, "waiting");

                        try {
                            // No timeout is set on this socket, so receive blocks until a packet
                            // arrives or the socket is closed. Closing it throws an IOException,
                            // which ends the loop through the branch below.
                            cotMulticastSocket.receive(packet);

                            Log.d(TAG, "connection made with " + packet.getAddress().toString().replace("/", "") + ":" + packet.getPort());

                            byte[] data = packet.getData();

                            // Only the received length is decoded, with the platform default
                            // charset, so buffer bytes beyond the packet are ignored.
                            String cotMessage = new String(packet.getData(), 0, packet.getLength());

                            // Only messages containing "-neos" are parsed; all others are logged
                            // and dropped.
                            if(cotMessage.contains("-neos")){
                                Log.d(TAG, "Message: " + cotMessage);
                                SensorMetaDataManager.getInstance().parseNEOSCoTMessage(cotMessage);
                            }else{
                                Log.d(TAG, "Caught CoT Message, Not -neos, skipping");
                            }


                        } catch (SocketTimeoutException e) {
                            // Handle socket timeout if needed
                            Log.d(TAG, "No packet received within the timeout period");
                            cleanupCotMulticastThread(null);
                            break;
                        } catch (IOException e) {
                            // Handle other IO exceptions
                            Log.d(TAG, "IO error: " + e.getMessage());
                            cleanupCotMulticastThread(null);
                            break;
                        }


                    }

                } catch (Exception ex) {
                    Log.e(TAG, "Exception with cot multicast socket listener thread: " + ex);
                    cleanupCotMulticastThread(null);

                }
            }
        });
        cotMulticastThread.start();
    }


    /**
     * Stores the context objects first, because loadIpAddresses and the socket threads read
     * sharedPreferences. The first CoT check runs 3 s after this returns.
     */
    public void init(Resources resources, Context pluginContext, MapView mapView, SharedPreferences sharedPreferences, Location mlocation) {

        this.resources = resources;
        this.pluginContext = pluginContext;
        this.sharedPreferences = sharedPreferences;
        this.mapView = mapView;
        this.mlocation = mlocation;


        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        loadIpAddresses();
        setupSockets();
        startMonitorForCoTMulticast();

    }


    /**
     * Only a stream whose IP equals the camera 1 preference is recorded; any other IP returns with
     * no action and no callback.
     */
    public void manualRecord(String streamIpAddress, String streamPort, String streamFeedName, IVideoRecordCallback recordCallback) {

        int cameraDetermine = -1;

        if (streamIpAddress.equals(prefIpAddress1)) {
            cameraDetermine = 1;
        }

        if(cameraDetermine == 1){

            // A recording still running is finished first, so its thread and stream are not lost.
            manualStopRecord();

            // Set before connecting, so a stop issued while the setup thread is still connecting
            // still runs manualVideoStop.
            isCamera1ManuallyRecording = true;

            // The record thread gets this manager as its snapshot listener and the caller's
            // recordCallback for video results.
            camera1ManualRecordThread = new MjpegManualRecordThread(this, recordCallback, sharedPreferences, 1);

            manualVideoStart(streamIpAddress, streamPort, streamFeedName, 1, recordCallback);

            // Recording is flagged before the thread starts, so the first frame read is already
            // recorded.
            camera1ManualRecordThread.startRecording();

        }

    }

    /**
     * Does nothing unless a recording is marked active. The finish is requested before the stop,
     * so if the thread encodes one more frame the recording closes there; otherwise the record
     * thread closes it as its loop exits.
     */
    public void manualStopRecord() {

        if(isCamera1ManuallyRecording){

            isCamera1ManuallyRecording = false;

            if(camera1ManualRecordThread != null){
                camera1ManualRecordThread.timeToFinishRecording();
                manualVideoStop(1);
            }


            String cameraLabel;
            cameraLabel = sharedPreferences.getString("neos_selected_camera_number", "neos1");

        }

    }



    //stop the CoT monitor and its check, leave the multicast groups and close the sockets
    public void onDestroy() {
        // The check is removed first so it cannot start a new monitor while the sockets are being
        // closed.
        cotMulticastHandler.removeCallbacks(cotMulticastRunnable);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

        if (saMulticastSocket != null && saGroup != null) {
            try {
                saMulticastSocket.leaveGroup(saGroup);
            } catch (IOException e) {
                Log.d(TAG, "error leaving multicast group: " + e);
            }
        }

        if(cotMulticastSocket != null && cotGroup != null){
            try{
                cotMulticastSocket.leaveGroup(cotGroup);
            }catch(IOException e){
                Log.d(TAG, "error leaving multicast group: " + e);
            }
        }

        // Closing the CoT socket ends the monitor loop. The fields are cleared so that a later
        // init opens new sockets.
        if (saMulticastSocket != null) {
            saMulticastSocket.close();
            saMulticastSocket = null;
        }
        if (cotMulticastSocket != null) {
            cotMulticastSocket.close();
            cotMulticastSocket = null;
        }
    }


    /**
     * Video results go to the recordCallback passed to manualRecord, not here; these handlers and
     * the snapshot ones below take no action.
     */
    @Override
    public void onVideoRecordingDone() {

    }

    @Override
    public void onVideoRecordingError() {

    }

    @Override
    public void onSnapShotDone(String dateTime) {

    }

    @Override
    public void onSnapShotError(String dateTime) {

    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Only the camera URL and port keys reload addresses; a change applies from the next
        // manualRecord, since a running recording keeps its URL.
        switch (key) {
            case "neos_camera_url":
            case "neos_camera_port":
                loadIpAddresses();
                break;
        }

    }

    /**
     * Connects to a camera stream off the caller's thread and, on success, starts the camera 1
     * record thread with that stream.
     */
    public class ManualStreamReadSetupThread extends Thread{

        private final String ip, urlStr, feedName;
        private final int cameraIndex;
        private final IVideoRecordCallback recordCallback;

        /**
         * The work happens in run, on this thread, not on the thread that creates the object. It
         * allows up to 5 s to connect and 5 s between reads.
         */
        public ManualStreamReadSetupThread(String ip, String urlStr, String feedName, int cameraIndex, IVideoRecordCallback recordCallback){
            this.ip = ip;
            this.urlStr = urlStr;
            this.feedName = feedName;
            this.cameraIndex = cameraIndex;
            this.recordCallback = recordCallback;
        }

        @Override
        public void run(){
            try {

                HttpURLConnection connection;
                Log.d(TAG, "Connecting to: " + urlStr);
                URL url = new URL(urlStr);
                // openConnection alone does not connect; getResponseCode below sends the request,
                // so both timeouts must be set before that call.
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                int responseCode = connection.getResponseCode();
                Log.d(TAG, "Response Code: " + responseCode);

                // Any other code is a failure: the catch below reports it and no record thread
                // starts.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "error connecting to auto record stream: " + responseCode);
                    throw new IOException("Response Code: " + responseCode);
                }

                // Only index 1 is wired to a record thread.
                if(cameraIndex == 1){

                    // Kept in the field so manualVideoStop can close it after the thread ends.
                    camera1ManualInputStream = new MjpegInputStream(connection.getInputStream());

                    // setInputStream must come before start, because it is what lets the record
                    // loop run.
                    camera1ManualRecordThread.setInputStream(camera1ManualInputStream, ip, feedName);
                    camera1ManualRecordThread.start();


                }

            }catch(Exception e){
                // Any failure, including a bad URL, a timeout or a non-200 code, clears the
                // recording flag and reports an error to the caller's callback.
                Log.e(TAG, "error connecting to auto record stream");
                isCamera1ManuallyRecording = false;
                recordCallback.onVideoRecordingError();
            }
        }
    }


    /**
     * The first check runs after 3 s; after that, cotMulticastRunnable reposts itself every 10 s
     * until onDestroy removes it.
     */
    private void startMonitorForCoTMulticast() {
        //this will start the monitor for cot multicast runnable that starts the cot multicast threads if they are not running
        cotMulticastHandler.postDelayed(cotMulticastRunnable, 3000);
    }

}
