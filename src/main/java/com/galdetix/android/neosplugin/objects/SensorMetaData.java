/*
 * Holds one video sensor's description as strings taken from a received message or entered by
 * hand, plus the timestamps and flags the manager uses to track it. Every string field starts as
 * "Unknown" and changes only through the full constructor, updateValues or the setters. The three
 * constructors differ in which fields they fill and in isHandJam: only the constructor that makes
 * its own UID leaves it true. updateValues copies a newer reading over this one and clears the
 * stale flag. The manager's stale check then sets isStale again from sensorReceivedTime.
 */
package com.galdetix.android.neosplugin.objects;

import android.util.Log;

import java.util.UUID;

public class SensorMetaData {
    /**
     * Key for matching sensors in the manager's list and for storing them in preferences, so two
     * objects with the same UID count as one sensor.
     */
    private String sensorUID = "Unknown";

    // Sensor Event Tag Values
    private String sensorType = "Unknown";
    private String sensorTime = "Unknown";
    private String sensorStart = "Unknown";
    private String sensorStale = "Unknown";

    // Point Tag Values
    private String pointLat = "Unknown";
    private String pointLon = "Unknown";
    private String pointHae = "Unknown";
    private String pointCe = "Unknown";
    private String pointLe = "Unknown";

    // Contact Tag Values
    private String contactCallsign = "Unknown";

    // Sensor Tag Values
    private String azimuth = "Unknown";

    // Video Tag Values
    private String videoUID = "Unknown";

    // ConnectionEntry Tag Values
    private String videoProtocol = "Unknown";
    private String videoAlias = "Unknown";
    private String videoAddress = "Unknown";
    private String connectionEntryUID = "Unknown";
    private String videoPort = "Unknown";

    // Last Target UID
    private String lastTargetUID;

    /**
     * Wall-clock milliseconds of the last full-constructor build or updateValues call; the two
     * shorter constructors leave it at 0.
     */
    private long receivedTime;
    /**
     * Time the stale check compares against: a non-map sensor turns stale once the current time is
     * more than 300000 ms (5 minutes) past this value.
     */
    private long sensorReceivedTime = 0;
    /**
     * Map-event sensors are skipped by the stale check and kept non-stale.
     */
    private boolean isMapEvent = false;

    // Check if the data model is used for added hand jam values or from realtime feed;
    private boolean isHandJam = true;
    /**
     * Set by the manager's stale check and when loading from preferences; cleared by updateValues.
     */
    private boolean isStale = false;

    /**
     * Hand-entered sensor: the UID is a random UUID string with "-neos" appended. isHandJam stays
     * true and receivedTime stays 0.
     */
    public SensorMetaData(String contactCallsign, String videoAddress, String videoPort, long sensorReceivedTime, boolean isMapEvent) {
        this.sensorUID = UUID.randomUUID().toString() + "-neos";
        this.contactCallsign = contactCallsign;
        this.videoAddress = videoAddress;
        this.videoPort = videoPort;
        this.sensorReceivedTime = sensorReceivedTime;
        this.isMapEvent = isMapEvent;
    }

    /**
     * Fills the same fields as the hand-entered constructor, but the caller gives the UID and the
     * sensor is marked as not hand-entered.
     */
    public SensorMetaData(String sensorUID, String contactCallsign, String videoAddress,
                          String videoPort, long sensorReceivedTime, boolean isMapEvent) {
        this.isHandJam = false;
        this.sensorUID = sensorUID;
        this.contactCallsign = contactCallsign;
        this.videoAddress = videoAddress;
        this.videoPort = videoPort;
        this.sensorReceivedTime = sensorReceivedTime;
        this.isMapEvent = isMapEvent;
    }

    /**
     * Used for every parsed feed message; it is the only constructor that stamps receivedTime with
     * the current time.
     */
    public SensorMetaData(String sensorUID, String sensorType, String sensorTime, String sensorStart,
                          String sensorStale, String pointLat, String pointLon, String pointHae,
                          String pointCe, String pointLe, String contactCallsign, String azimuth,
                          String videoUID, String videoProtocol, String videoAlias, String videoAddress,
                          String connectionEntryUID, String videoPort, long sensorReceivedTime, boolean isMapEvent) {
        this.isHandJam = false;
        this.sensorUID = sensorUID;
        this.sensorType = sensorType;
        this.sensorTime = sensorTime;
        this.sensorStart = sensorStart;
        this.sensorStale = sensorStale;
        this.pointLat = pointLat;
        this.pointLon = pointLon;
        this.pointHae = pointHae;
        this.pointCe = pointCe;
        this.pointLe = pointLe;
        this.contactCallsign = contactCallsign;
        this.azimuth = azimuth;
        this.videoUID = videoUID;
        this.videoProtocol = videoProtocol;
        this.videoAlias = videoAlias;
        this.videoAddress = videoAddress;
        this.connectionEntryUID = connectionEntryUID;
        this.videoPort = videoPort;
        this.sensorReceivedTime = sensorReceivedTime;
        this.isMapEvent = isMapEvent;

        this.receivedTime = System.currentTimeMillis();
    }


    /**
     * Overwrites every descriptive field with metaData's values, the UID included, so the caller
     * must pass a reading of the same sensor. sensorReceivedTime is set to this call's time, not
     * to metaData's, which restarts the 5-minute stale window from now. isHandJam, isMapEvent and
     * lastTargetUID are not copied.
     */
    public void updateValues(SensorMetaData metaData) {
        // Update the received time
        this.receivedTime = System.currentTimeMillis();

        // Clearing the flag here makes the sensor fresh at once, rather than waiting for the
        // manager's next stale pass.
        if (isStale) {
            Log.d("SensorMetaData", "Received Update, No Longer Stale");
            this.isStale = false;
        }

        // Update the remaining fields
        this.sensorUID = metaData.getSensorUID();
        this.sensorType = metaData.getSensorType();
        this.sensorTime = metaData.getSensorTime();
        this.sensorStart = metaData.getSensorStart();
        this.sensorStale = metaData.getSensorStale();
        this.pointLat = metaData.getPointLat();
        this.pointLon = metaData.getPointLon();
        this.pointHae = metaData.getPointHae();
        this.pointCe = metaData.getPointCe();
        this.pointLe = metaData.getPointLe();
        this.contactCallsign = metaData.getContactCallsign();
        this.azimuth = metaData.getAzimuth();
        this.videoUID = metaData.getVideoUID();
        this.videoProtocol = metaData.getVideoProtocol();
        this.videoAlias = metaData.getVideoAlias();
        this.videoAddress = metaData.getVideoAddress();
        this.connectionEntryUID = metaData.getConnectionEntryUID();
        this.videoPort = metaData.getVideoPort();
        this.sensorReceivedTime = receivedTime;
    }

    public String getAzimuth() {
        return azimuth;
    }

    public String getConnectionEntryUID() {
        return connectionEntryUID;
    }

    public String getContactCallsign() {
        return contactCallsign;
    }

    /**
     * Null until setLastTargetUID is called; no constructor and no updateValues call sets it.
     */
    public String getLastTargetUID() {
        return lastTargetUID;
    }

    public String getPointCe() {
        return pointCe;
    }

    public String getPointHae() {
        return pointHae;
    }

    public String getPointLat() {
        return pointLat;
    }

    public String getPointLe() {
        return pointLe;
    }

    public String getPointLon() {
        return pointLon;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public long getSensorReceivedTime() {
        return sensorReceivedTime;
    }

    public String getSensorStale() {
        return sensorStale;
    }

    public String getSensorStart() {
        return sensorStart;
    }

    public String getSensorTime() {
        return sensorTime;
    }

    public String getSensorType() {
        return sensorType;
    }

    public String getSensorUID() {
        return sensorUID;
    }

    public String getVideoAddress() {
        return videoAddress;
    }

    public String getVideoAlias() {
        return videoAlias;
    }

    public String getVideoPort() {
        return videoPort;
    }

    public String getVideoProtocol() {
        return videoProtocol;
    }

    public String getVideoUID() {
        return videoUID;
    }

    public boolean isFromMapEvent() {
        return isMapEvent;
    }

    public boolean isHandJam() {
        return isHandJam;
    }

    public boolean isStale() {
        return isStale;
    }

    public void setAzimuth(String azimuth) {
        this.azimuth = azimuth;
    }

    public void setConnectionEntryUID(String connectionEntryUID) {
        this.connectionEntryUID = connectionEntryUID;
    }

    public void setContactCallsign(String contactCallsign) {
        this.contactCallsign = contactCallsign;
    }

    /**
     * Changes the hand-entered mark after construction; otherwise the constructor chosen fixes it.
     */
    public void setHandJam(boolean handJam) {
        isHandJam = handJam;
    }

    public void setLastTargetUID(String lastTargetUID) {
        this.lastTargetUID = lastTargetUID;
    }

    public void setPointCe(String pointCe) {
        this.pointCe = pointCe;
    }

    public void setPointHae(String pointHae) {
        this.pointHae = pointHae;
    }

    public void setPointLat(String pointLat) {
        this.pointLat = pointLat;
    }

    public void setPointLe(String pointLe) {
        this.pointLe = pointLe;
    }

    public void setPointLon(String pointLon) {
        this.pointLon = pointLon;
    }

    /**
     * Lets a caller override the time stamped by the full constructor or updateValues; the stale
     * check does not read this field.
     */
    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public void setSensorStale(String sensorStale) {
        this.sensorStale = sensorStale;
    }

    public void setSensorStart(String sensorStart) {
        this.sensorStart = sensorStart;
    }

    public void setSensorTime(String sensorTime) {
        this.sensorTime = sensorTime;
    }

    public void setSensorType(String sensorType) {
        this.sensorType = sensorType;
    }

    public void setSensorUID(String sensorUID) {
        this.sensorUID = sensorUID;
    }

    /**
     * Used by the manager. It does not touch sensorReceivedTime, so the next stale check can
     * overwrite whatever is set here for a non-map sensor.
     */
    public void setStale(boolean stale) {
        isStale = stale;
    }

    public void setVideoAddress(String videoAddress) {
        this.videoAddress = videoAddress;
    }

    public void setVideoAlias(String videoAlias) {
        this.videoAlias = videoAlias;
    }

    public void setVideoPort(String videoPort) {
        this.videoPort = videoPort;
    }

    public void setVideoProtocol(String videoProtocol) {
        this.videoProtocol = videoProtocol;
    }

    public void setVideoUID(String videoUID) {
        this.videoUID = videoUID;
    }
}
