/*
 * Holds one device configuration as mutable fields: per-camera framerate, quality, rotation and
 * left-label text, resolution, field-of-view values, network, gateway, DHCP and location settings,
 * and publish state. Values go in one at a time through setters and come back unchanged through
 * getters; nothing is validated, parsed or converted, so every string stays exactly as supplied.
 * The per-camera framerate, quality, rotation and label setters, and setNetworkType, also write
 * the new value to the debug log. The two booleans start false and all other instance fields start
 * null until set.
 */
package com.galdetix.android.neosplugin.objects;

import android.util.Log;

import java.util.Arrays;

public class NEOSConfs {

    private static final String TAG = "NEOSConfs";

    /**
     * Only 1-suffixed field-of-view fields exist; both stay unparsed strings.
     */
    private String fovAlpha1;
    private String fovColor1;

    private String framerateCamera1;
    private String framerateCamera2;
    private String framerateCamera3;
    private String gateway;

    /**
     * Defaults to false, so isGatewayEnabled reports disabled until setGatewayEnabled(true) is
     * called.
     */
    private boolean gatewayEnabled = false;

    private String locationMode;
    private String netmask;

    private boolean networkEnabled = false;
    private String network;
    private String authoritativeDHCP;

    /**
     * Both arrays are kept by reference: the setter stores the caller's array and the getter hands
     * back that same array, so changing its elements outside this class changes the stored
     * configuration too.
     */
    private String[] networkType;
    private String[] publishState;
    private String qualityCamera1;
    private String qualityCamera2;
    private String qualityCamera3;
    /**
     * Height and width are written only together, through setResolution; no setter takes either
     * alone.
     */
    private String resolutionHeight;
    private String resolutionWidth;
    /**
     * Rotation has only 1- and 2-suffixed fields, while framerate, quality and label text go up to
     * 3.
     */
    private String rotateCamera1;
    private String rotateCamera2;
    private String textLeftLabelCamera1;
    private String textLeftLabelCamera2;
    private String textLeftLabelCamera3;
    private String networkIpAddress;

    public void setFramerateCamera1(String framerateCamera1) {
        this.framerateCamera1 = framerateCamera1;
        // String concatenation renders a null argument as "null" in the log line instead of
        // throwing.
        Log.d(TAG, "Framerate1 response: " + framerateCamera1);
    }

    public void setFramerateCamera2(String framerateCamera2) {
        this.framerateCamera2 = framerateCamera2;
        Log.d(TAG, "Framerate2 response: " + framerateCamera2);
    }

    public void setFramerateCamera3(String framerateCamera3) {
        this.framerateCamera3 = framerateCamera3;
        Log.d(TAG, "Framerate3 response: " + framerateCamera3);
    }


    public void setNetworkType(String[] networkType) {
        this.networkType = networkType;
        // Arrays.toString returns "null" for a null array, so logging a null network type does not
        // throw.
        Log.d(TAG, "Network Type: " + Arrays.toString(networkType));
    }


    public void setQualityCamera1(String qualityCamera1) {
        this.qualityCamera1 = qualityCamera1;
        Log.d(TAG, "Quality1 response: " + qualityCamera1);
    }

    public void setQualityCamera2(String qualityCamera2) {
        this.qualityCamera2 = qualityCamera2;
        Log.d(TAG, "Quality2 response: " + qualityCamera2);
    }

    public void setQualityCamera3(String qualityCamera3) {
        this.qualityCamera3 = qualityCamera3;
        Log.d(TAG, "Quality3 response: " + qualityCamera3);
    }

    /**
     * Takes height first, then width; swapping the arguments at a call site stores transposed
     * values without any error. Unlike the per-camera setters, this one logs nothing.
     */
    public void setResolution(String resolutionHeight, String resolutionWidth){
        this.resolutionHeight = resolutionHeight;
        this.resolutionWidth = resolutionWidth;
    }


    public void setRotateCamera1(String rotateCamera1) {
        this.rotateCamera1 = rotateCamera1;
        Log.d(TAG, "Rotate1 response: " + rotateCamera1);
    }

    public void setRotateCamera2(String rotateCamera2) {
        this.rotateCamera2 = rotateCamera2;
        Log.d(TAG, "Rotate2 response: " + rotateCamera2);
    }


    /**
     * Setters are named TextLeft while the matching getters are named TextLeftLabel, for example
     * setTextLeftCamera1 pairs with getTextLeftLabelCamera1.
     */
    public void setTextLeftCamera1(String textLeftLabelCamera1) {
        this.textLeftLabelCamera1 = textLeftLabelCamera1;
        Log.d(TAG, "Textleft1 response: " + textLeftLabelCamera1);
    }

    public void setTextLeftCamera2(String textLeftLabelCamera2) {
        this.textLeftLabelCamera2 = textLeftLabelCamera2;
        Log.d(TAG, "Textleft2 response: " + textLeftLabelCamera2);
    }

    public void setTextLeftCamera3(String textLeftLabelCamera3) {
        this.textLeftLabelCamera3 = textLeftLabelCamera3;
        Log.d(TAG, "Textleft3 response: " + textLeftLabelCamera3);
    }


    /**
     * Each getter returns the stored value as is, or null if its setter was never called.
     */
    public String getAuthoritativeDHCP() {
        return authoritativeDHCP;
    }

    public String getFovAlpha1() {
        return fovAlpha1;
    }

    public String getFovColor1() {
        return fovColor1;
    }

    public String getFramerateCamera1() {
        return framerateCamera1;
    }

    public String getFramerateCamera2() {
        return framerateCamera2;
    }

    public String getFramerateCamera3() {
        return framerateCamera3;
    }

    public String getGateway() {
        return gateway;
    }

    public String getLocationMode() {
        return locationMode;
    }

    public String getNetmask() {
        return netmask;
    }

    public String getNetwork() {
        return network;
    }

    public String getNetworkIpAddress() {
        return networkIpAddress;
    }

    public String[] getNetworkType() {
        return networkType;
    }

    public String[] getPublishState() {
        return publishState;
    }

    public String getQualityCamera1() {
        return qualityCamera1;
    }

    public String getQualityCamera2() {
        return qualityCamera2;
    }

    public String getQualityCamera3() {
        return qualityCamera3;
    }

    public String getResolutionHeight() {
        return resolutionHeight;
    }

    public String getResolutionWidth() {
        return resolutionWidth;
    }

    public String getRotateCamera1() {
        return rotateCamera1;
    }

    public String getRotateCamera2() {
        return rotateCamera2;
    }

    public String getTextLeftLabelCamera1() {
        return textLeftLabelCamera1;
    }

    public String getTextLeftLabelCamera2() {
        return textLeftLabelCamera2;
    }

    public String getTextLeftLabelCamera3() {
        return textLeftLabelCamera3;
    }

    public boolean isGatewayEnabled() {
        return gatewayEnabled;
    }

    public boolean isNetworkEnabled() {
        return networkEnabled;
    }

    public void setAuthoritativeDHCP(String authoritativeDHCP) {
        this.authoritativeDHCP = authoritativeDHCP;
    }

    public void setFovAlpha1(String fovAlpha1) {
        this.fovAlpha1 = fovAlpha1;
    }

    public void setFovColor1(String fovColor1) {
        this.fovColor1 = fovColor1;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setGatewayEnabled(boolean gatewayEnabled) {
        this.gatewayEnabled = gatewayEnabled;
    }

    public void setLocationMode(String locationMode) {
        this.locationMode = locationMode;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setNetworkEnabled(boolean networkEnabled) {
        this.networkEnabled = networkEnabled;
    }

    public void setNetworkIpAddress(String networkIpAddress) {
        this.networkIpAddress = networkIpAddress;
    }

    public void setPublishState(String[] publishState) {
        this.publishState = publishState;
    }

}
