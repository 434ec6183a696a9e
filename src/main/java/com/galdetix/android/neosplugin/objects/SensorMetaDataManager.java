/*
 * Keeps the plugin's single in-memory list of video sensors, fed by CoT XML messages, hand-entered
 * entries and sensors saved in SharedPreferences. Each sensor is saved as Gson JSON under its UID,
 * and a JSON set under "keys" indexes those UIDs so they can be reloaded or deleted. Parsed
 * messages go through addOrUpdateMetaData, which matches on UID and then either appends the sensor
 * or copies the new values onto the existing one, in memory and in preferences. A Handler loop
 * rechecks every non-map sensor every 5 seconds and marks it stale after 5 minutes without an
 * update. Changes are reported to the registered listeners.
 */
package com.galdetix.android.neosplugin.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.neosplugin.adapters.IOnSensorStatusUpdated;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SensorMetaDataManager {
    private static final String TAG = "SensorMetaDataManager";
    private static SensorMetaDataManager instance;
    // Listeners
    private ArrayList<IOnSensorMetaDataChanged> listeners;
    private ArrayList<IOnFeedDataSetChanged> observers;
    /**
     * Single listener called after each non-map sensor's stale check; setStatusChangeListener
     * replaces it rather than adding another.
     */
    private IOnSensorStatusUpdated statusChangeListener;

    /**
     * Handler() binds to the Looper of the thread that constructs the manager. The first
     * getInstance call must therefore come from a thread with a Looper, and stale checks and the
     * sensors parsed from messages are handled on that thread.
     */
    private final Handler staleHandler = new Handler();
    // Sensors List
    private ArrayList<SensorMetaData> sensors;

    // App References
    private MapView mapView;
    private Resources resources;
    private Context pluginContext;
    private SharedPreferences sharedPreferences;

    /**
     * Public, so managers separate from the getInstance one can be built, each with its own list;
     * sharedPreferences stays null until init.
     */
    public SensorMetaDataManager() {
        this.sensors = new ArrayList<>();
        this.listeners = new ArrayList<>();
        this.observers = new ArrayList<>();
    }

    /**
     * Add a SensorMetaData Object to the shared preferences
     */
    private void addSensorToPreferences(SensorMetaData newMetaData) {
        // Writes the sensor's JSON under its UID, replacing any earlier JSON for that UID, and
        // commits it before the key index is read.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String jsonString = gson.toJson(newMetaData);
        editor.putString(newMetaData.getSensorUID(), jsonString);
        editor.commit();
        Log.d(TAG, "added sensor to sharedPreferences: " + newMetaData.getVideoAddress());

        // keys
        String jsonKeys = sharedPreferences.getString("keys", null);
        Set<String> keySet;
        if (jsonKeys==null){
            keySet = new HashSet<>();
        }else{
            Type typeToken = new TypeToken<Set<String>>(){}.getType();
            keySet = gson.fromJson(jsonKeys, typeToken);
        }
        // Set.add returns false for a UID that is already indexed, so the index is rewritten only
        // for a new UID.
        boolean isAdded = keySet.add(newMetaData.getSensorUID());
        if (isAdded){
            editor.putString("keys", gson.toJson(keySet));
        }
        editor.commit();
    }

    /**
     * Both branches below call the sensor listeners and the status listener, so every non-map
     * sensor triggers callbacks on every pass, not only when its state flips.
     */
    private void checkStale() {
        Log.d(TAG, "Checking For Stale");
        long time = System.currentTimeMillis();

        for (SensorMetaData meta : sensors) {
            // Don't mark map events as stale
            if (!meta.isFromMapEvent()){
                // Strictly greater: a sensor received at 1,000,000 ms is still fresh at 1,300,000
                // and stale at 1,300,001.
                if (time > meta.getSensorReceivedTime() + 300000L) {
                    meta.setStale(true);
                    notifySensorStaled(meta.getSensorUID());
                    if (statusChangeListener != null) statusChangeListener.onSensorStatusChanged();
                } else {
                    meta.setStale(false);
                    notifySensorUpdated(meta.getSensorUID());
                    if (statusChangeListener != null) statusChangeListener.onSensorStatusChanged();
                }
            }else{
                meta.setStale(false);
            }
        }
    }

    private void createSensorMetaData(String sensorUID, String sensorType, String sensorTime, String sensorStart,
                                      String sensorStale, String pointLat, String pointLon, String pointHae,
                                      String pointCe, String pointLe, String contactCallsign, String azimuth,
                                      String videoUID, String videoProtocol, String videoAlias, String videoAddress,
                                      String connectionEntryUID, String videoPort) {
        // Feed sensors are always built with isMapEvent false, and sensorReceivedTime is the
        // moment this runs on the Handler thread, not the message's time attribute.
        addOrUpdateMetaData(new SensorMetaData(sensorUID, sensorType, sensorTime, sensorStart, sensorStale,
                pointLat, pointLon, pointHae, pointCe, pointLe, contactCallsign, azimuth, videoUID,
                videoProtocol, videoAlias, videoAddress, connectionEntryUID, videoPort, System.currentTimeMillis(), false));
    }

    /**
     * Creates the shared manager only on the first call; later calls return that same object,
     * whose list and listeners carry over.
     */
    public static SensorMetaDataManager getInstance() {
        if (instance == null) {
            instance = new SensorMetaDataManager();
        }

        return instance;
    }

    private void notifyFeedDataChanged() {
        for (IOnFeedDataSetChanged observer : observers) {
            if (observer != null) observer.onFeedDataSetChanged();
        }
    }

    private void notifySensorAdded(String sensorUID) {
        for (IOnSensorMetaDataChanged listener : listeners) {
            if (listener != null) listener.onSensorAdded(sensorUID);
        }
    }

    /**
     * Staleness is reported through onSensorUpdated, the same callback notifySensorUpdated uses,
     * so listeners must read isStale to tell the two apart.
     */
    private void notifySensorStaled(String sensorUID) {
        for (IOnSensorMetaDataChanged listener : listeners) {
            if (listener != null) listener.onSensorUpdated(sensorUID);
        }
    }

    private void notifySensorUpdated(String sensorUID) {
        for (IOnSensorMetaDataChanged listener : listeners) {
            if (listener != null) listener.onSensorUpdated(sensorUID);
        }
    }

    /**
     * The stored copy is read back, updated with updateValues and written again under its UID; a
     * sensor with no stored JSON is updated only in memory. Observers are not told, because the
     * list does not grow or shrink.
     */
    private void updateSensor(SensorMetaData oldMetaData, SensorMetaData newMetaData) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // shared preferences
        Gson gson = new Gson();
        String jsonString = sharedPreferences.getString(oldMetaData.getSensorUID(), null);
        if (jsonString !=null){
            SensorMetaData item = gson.fromJson(jsonString, SensorMetaData.class);
            item.updateValues(newMetaData);
            String value =gson.toJson(item);
            editor.putString(item.getSensorUID(), value);
            editor.commit();
        }

        //memory
        oldMetaData.updateValues(newMetaData);
        notifySensorUpdated(oldMetaData.getSensorUID());
    }

    /**
     * Appends without looking for an existing UID, unlike addOrUpdateMetaData, so a UID already in
     * the list becomes a second entry.
     */
    public void addHandJam(SensorMetaData metaData) {
        sensors.add(metaData);
        addSensorToPreferences(metaData);
        notifySensorAdded(metaData.getSensorUID());
        notifyFeedDataChanged();
    }

    /**
     * Linear search by UID. Example: with "a" in the list, a message for "a" keeps the existing
     * object and copies the new values onto it, while a message for "b" is appended, saved and
     * announced to both listener groups.
     */
    public void addOrUpdateMetaData(SensorMetaData metaData) {
        boolean isNew = true;

        for (SensorMetaData sensorMetaData : sensors) {
            if (sensorMetaData.getSensorUID().equals(metaData.getSensorUID())) {
                Log.d(TAG, "Sensor Exists, Updating");
                isNew = false;
                updateSensor(sensorMetaData, metaData);
                // Stops at the first match, so only that entry is updated even if the UID appears
                // more than once.
                break;
            }
        }

        if (isNew) {
            Log.d(TAG, "Sensor Does Not Exist, Adding");
            sensors.add(metaData);
            addSensorToPreferences(metaData);
            notifySensorAdded(metaData.getSensorUID());
            notifyFeedDataChanged();
        }
    }

    /**
     * Memory and preferences are cleaned separately, so a UID present in only one of them is still
     * removed from that one.
     */
    public void deleteSensorByUID(String guid) {
        for (SensorMetaData meta : sensors) {
            if (meta.getSensorUID().equals(guid)) {
                Log.d(TAG, "removing sensor:  " + meta.getVideoAddress());

                // Removing inside the for-each is followed at once by break; continuing the loop
                // after remove would throw ConcurrentModificationException.
                sensors.remove(meta);
                notifyFeedDataChanged();
                break;
            }
        }

        Gson gson = new Gson();
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String jsonString = sharedPreferences.getString("keys", null);
        if (jsonString !=null){
            Type type = new TypeToken<Set<String>>(){}.getType();
            Set<String> keys =  gson.fromJson(jsonString, type);
            // The stored JSON is removed only when its UID is in the index, so JSON saved under an
            // unindexed UID stays.
            if (keys.contains(guid)){
                keys.remove(guid);
                editor.putString("keys", gson.toJson(keys));
                editor.remove(guid);
                editor.commit();
            }
        }
    }

    /**
     * Appends every stored sensor whose UID is not in memory yet, so a repeated call (the plugin
     * started again) adds none twice. Each appended sensor starts stale until the next stale check
     * recomputes from its saved sensorReceivedTime. One saved less than 5 minutes ago turns fresh
     * again.
     */
    public void getAllStoredSensors() {
        Gson gson = new Gson();

        String jsonKeys = sharedPreferences.getString("keys", null);
        if (jsonKeys !=null){
            Type type = new TypeToken<Set<String>>(){}.getType();
            Set<String> keys =  gson.fromJson(jsonKeys, type);
            for (String key : keys) {
                Log.d(TAG, "key = "+ key);
                String jsonSensor = sharedPreferences.getString(key, null);
                SensorMetaData storedSensor =gson.fromJson(jsonSensor, SensorMetaData.class);
                Log.d(TAG, "adding stored sensor: "+ storedSensor.getVideoAddress());
                storedSensor.setStale(true);
                boolean isNew = true;
                for (SensorMetaData sensorMetaData : sensors) {
                    if (sensorMetaData.getSensorUID().equals(storedSensor.getSensorUID())) {
                        isNew = false;
                        break;
                    }
                }
                if (isNew) {
                    sensors.add(storedSensor);
                }
            }
        }
    }

    /**
     * Compares the address and port saved under neos_camera_url and neos_camera_port by exact
     * string equality and returns the first match. An unset preference defaults to "", which
     * matches only a sensor whose field is also empty. Returns null when nothing matches.
     */
    public SensorMetaData getCurrentlySelectedSensor() {
        String urlAddress = sharedPreferences.getString("neos_camera_url", "");
        String portNumber = sharedPreferences.getString("neos_camera_port", "");

        for (SensorMetaData meta : sensors) {
            if (meta.getVideoAddress().equals(urlAddress) && meta.getVideoPort().equals(portNumber)) {
                return meta;
            }
        }

        return null;
    }

    /**
     * Must run before any method that touches sharedPreferences. It also starts the stale loop
     * again, replacing one that is still scheduled.
     */
    public void init(MapView mapView, Resources resources, Context pluginContext, SharedPreferences sharedPreferences) {
        this.mapView = mapView;
        this.resources = resources;
        this.pluginContext = pluginContext;
        this.sharedPreferences = sharedPreferences;
        startStaleChecking();
    }

    /**
     * Parses on a new thread per message, then posts createSensorMetaData to the Handler thread, so
     * the sensors list changes only there and every listener callback it triggers runs there. If
     * any of event, point, contact, sensor, __video or ConnectionEntry is missing, the message is
     * dropped silently. Parse errors are only logged.
     */
    public void parseNEOSCoTMessage(final String cotMessage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                    // Reject DOCTYPE declarations and entity expansion in received messages
                    try {
                        // If the parser lacks this feature, the exception is swallowed and parsing
                        // goes on with only entity expansion turned off.
                        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException e) {
                        // feature not supported by this parser
                    }
                    documentBuilderFactory.setExpandEntityReferences(false);
                    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                    StringReader stringReader = new StringReader(cotMessage);
                    InputSource inputSource = new InputSource(stringReader);

                    Document document = documentBuilder.parse(inputSource);
                    document.getDocumentElement().normalize();

                    // Parse Event Tag Values
                    NodeList nodeList = document.getElementsByTagName("event");
                    Node eventNode = null;
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        if (nodeList.item(i).getNodeName().equals("event")) {
                            eventNode = nodeList.item(i);
                        }
                    }
                    if (eventNode == null) return;
                    Element eventElement = (Element) eventNode;

                    // getAttribute returns an empty string for a missing attribute, so absent
                    // values arrive as "" rather than the "Unknown" default.
                    String sensorUID = eventElement.getAttribute("uid");
                    String sensorType = eventElement.getAttribute("type");
                    String sensorTime = eventElement.getAttribute("time");
                    String sensorStart = eventElement.getAttribute("start");
                    String sensorStale = eventElement.getAttribute("stale");

                    Log.d(TAG, "Parsed Event Tag Values: " +
                            sensorUID + ", " +
                            sensorType + ", " +
                            sensorTime + ", " +
                            sensorStart + ", " +
                            sensorStale);


                    // Parse Point Tag Values
                    nodeList = document.getElementsByTagName("point");
                    Node pointNode = null;
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        if (nodeList.item(i).getNodeName().equals("point")) {
                            pointNode = nodeList.item(i);
                        }
                    }
                    if (pointNode == null) return;

                    Element pointElement = (Element) pointNode;

                    String pointLat = pointElement.getAttribute("lat");
                    String pointLon = pointElement.getAttribute("lon");
                    String pointHae = pointElement.getAttribute("hae");
                    String pointCe = pointElement.getAttribute("ce");
                    String pointLe = pointElement.getAttribute("le");

                    Log.d(TAG, "Parsed Point Tag Values: " +
                            pointLat + ", " +
                            pointLon + ", " +
                            pointHae + ", " +
                            pointCe + ", " +
                            pointLe);

                    // Parse Contact Tag Values
                    nodeList = document.getElementsByTagName("contact");
                    Node contactNode = null;
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        if (nodeList.item(i).getNodeName().equals("contact")) {
                            contactNode = nodeList.item(i);
                        }
                    }
                    if (contactNode == null) return;

                    Element contactElement = (Element) contactNode;

                    String contactCallsign = contactElement.getAttribute("callsign");

                    Log.d(TAG, "Callsign: " + contactCallsign);

                    // Parse Sensor Tag Values
                    nodeList = document.getElementsByTagName("sensor");
                    Node sensorNode = null;
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        if (nodeList.item(i).getNodeName().equals("sensor")) {
                            sensorNode = nodeList.item(i);
                        }
                    }
                    if (sensorNode == null) return;

                    Element sensorElement = (Element) sensorNode;

                    String azimuth = sensorElement.getAttribute("azimuth");

                    Log.d(TAG, "Azimuth: " + azimuth);

                    // Parse Video Tag Values
                    nodeList = document.getElementsByTagName("__video");
                    Node videoNode = null;
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        if (nodeList.item(i).getNodeName().equals("__video")) {
                            videoNode = nodeList.item(i);
                        }
                    }
                    if (videoNode == null) return;

                    Element videoElement = (Element) videoNode;

                    String videoUID = videoElement.getAttribute("uid");

                    Log.d(TAG, "Video UID: " + videoUID);

                    // Parse ConnectionEntry Tag Values
                    nodeList = document.getElementsByTagName("ConnectionEntry");
                    Node connectionEntryNode = null;
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        if (nodeList.item(i).getNodeName().equals("ConnectionEntry")) {
                            connectionEntryNode = nodeList.item(i);
                        }
                    }
                    if (connectionEntryNode == null) return;

                    Element connectionEntryElement = (Element) connectionEntryNode;

                    String videoProtocol = connectionEntryElement.getAttribute("protocol");
                    String videoAlias = connectionEntryElement.getAttribute("alias");
                    String videoAddress = connectionEntryElement.getAttribute("address");
                    String connectionEntryUID = connectionEntryElement.getAttribute("uid");
                    String videoPort = connectionEntryElement.getAttribute("port");

                    Log.d(TAG, "ConnectionEntry: " +
                            videoProtocol + ", " +
                            videoAlias + ", " +
                            videoAddress + ", " +
                            connectionEntryUID + ", " +
                            videoPort);

                    // The parsed strings are effectively final locals captured by this Runnable.
                    // The list changes only when the Handler runs it, so the sensor is not yet in
                    // the list when parseNEOSCoTMessage returns.
                    staleHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            createSensorMetaData(sensorUID, sensorType, sensorTime, sensorStart, sensorStale, pointLat,
                                    pointLon, pointHae, pointCe, pointLe, contactCallsign, azimuth, videoUID, videoProtocol,
                                    videoAlias, videoAddress, connectionEntryUID, videoPort);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "XML Parsing Exception: " + e);
                }
            }
        }).start();
    }

    /**
     * Cancelling first means repeated init calls leave one loop running; the first check runs 1
     * second after start.
     */
    private void startStaleChecking() {
        stopStaleChecking();
        staleHandler.postDelayed(staleRunnable, 1000L);
    }

    /**
     * Removes only a pending run; a run already executing on another thread still reschedules
     * itself, so calling this from the Handler thread ends the loop reliably.
     */
    public void stopStaleChecking() {
        staleHandler.removeCallbacks(staleRunnable);
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes alter the manager's sensors
     * directly.
     */
    public ArrayList<SensorMetaData> getCurrentSensors() {
        return sensors;
    }

    /**
     * Null is ignored; a listener registered twice is called twice per event. The same holds for
     * the sensor listener registration below.
     */
    public void registerFeedDataSetChangedListener(IOnFeedDataSetChanged onFeedDataSetChanged) {
        if (onFeedDataSetChanged != null) {
            observers.add(onFeedDataSetChanged);
        }
    }

    public void registerSensorMetaDataChangedListener(IOnSensorMetaDataChanged listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void setStatusChangeListener(IOnSensorStatusUpdated statusChangeListener) {
        this.statusChangeListener = statusChangeListener;
    }

    /**
     * ArrayList.remove drops one registration of the listener, so one registered twice needs two
     * calls.
     */
    public void unregisterFeedDataSetChangedListener(IOnFeedDataSetChanged onFeedDataSetChanged) {
        if (onFeedDataSetChanged != null) {
            observers.remove(onFeedDataSetChanged);
        }
    }

    public void unregisterSensorMetaDataChangedListener(IOnSensorMetaDataChanged listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Reschedules itself after each check, giving one pass every 5 seconds until stopStaleChecking
     * removes it.
     */
    private final Runnable staleRunnable = new Runnable() {
        @Override
        public void run() {
            checkStale();
            staleHandler.postDelayed(staleRunnable, 5000L);
        }
    };
}
