/*
 * Turns raw grep output into single values, mostly by deleting newlines, tabs, spaces, key words
 * and punctuation from the whole string, so several matched lines end up joined together. A '#'
 * anywhere in the output is taken to mean the setting is commented out. Some parsers also write
 * into the NEOSConfs and SharedPreferences they share with SSHConfigChecker: camera 1 framerate,
 * quality and text, rotate for cameras 1 and 2, and the network and gateway flags.
 * parseGetSubnetResponse reads the netmask from NEOSConfs, so its result depends on an earlier
 * netmask check.
 */
package com.galdetix.android.neosplugin.utils.ssh;

import android.content.SharedPreferences;
import android.util.Log;

import com.galdetix.android.neosplugin.objects.NEOSConfs;
import com.galdetix.android.neosplugin.utils.NeosUtils;

import java.util.ArrayList;

public class SSHResponseParser {
    private static final String TAG = "SSHResponseParser";

    private SharedPreferences sharedPreferences;
    private NEOSConfs currentNEOSConfs;

    public SSHResponseParser(SharedPreferences sharedPreferences, NEOSConfs currentNEOSConfs) {
        this.sharedPreferences = sharedPreferences;
        this.currentNEOSConfs = currentNEOSConfs;
    }

    public String parseCheckConnectionResponse(String response) {
        Log.d(TAG, "response: " + response);
        return response.replace("\n", "");
    }

    public String parseGetAddressResponse(String response) {
        Log.d(TAG, "address response: " + response);
        return response.replace("\n", "")
                .replace("\t", "")
                .replace("address", "")
                .replace(" ", "");
    }

    /**
     * Empty output contains no '#', so it yields "Enabled".
     */
    public String parseGetAuthDHCPResponse(String response) {
            if (response.contains("#"))
                return "Disabled";
            return "Enabled";
    }

    public String parseGetAuthRangeResponse(String response) {
        if (response.contains("#"))
            return "Disabled";
        return "Enabled";
    }

    public String parseGetBroadcastResponse(String response) {
        Log.d(TAG, "broadcast response: " + response);
        // Only the exact two-space indent is removed; any other indentation stays in the value and
        // makes the broadcast comparison fail.
        return response.replace("\n", "")
                .replace("  option broadcast-address ", "")
                .replace(";", "");
    }

    public String parseGetFramerateResponse(String response, int camera) {
        // Example: "framerate 15\n" becomes "15"; only camera 1 is stored.
        String trimmed = response
                .replace("\n", "")
                .replace("framerate ", "");
        if (camera == 1) {
            currentNEOSConfs.setFramerateCamera1(trimmed);
            sharedPreferences.edit().putString("stream_framerate", trimmed).commit();
        }
        return trimmed;
    }

    public boolean parseGetGateway(String response) {
        // The flag is stored before the address is stripped, and the method returns that same
        // flag.
        if (response.contains("#"))
            currentNEOSConfs.setGatewayEnabled(false);
        else
            currentNEOSConfs.setGatewayEnabled(true);

        String gateway = response
                .replace("\n", "")
                .replace("#", "")
                .replace("\t", "")
                .replace(" ", "")
                .replace("gateway", "");

        currentNEOSConfs.setGateway(gateway);

        if (currentNEOSConfs.isGatewayEnabled())
            return true;
        return false;
    }

    public String parseGetNetmaskInDHCPDResponse(String response) {
        String[] netmaskSplit = response.split(" ");
        return netmaskSplit[3];
    }

    public String parseGetNetmaskInInterfacesResponse(String response) {
        return response.replace("\n", "")
                .replace("netmask", "")
                .replace(" ", "")
                .replace("\t", "");
    }

    public String parseGetNetworkResponse(String response) {
        Log.d(TAG, "network response: " + response);
        // A commented network line sets the flag to false, and checkLTEMode later reads that flag.
        if (response.contains("#"))
            currentNEOSConfs.setNetworkEnabled(false);
        else
            currentNEOSConfs.setNetworkEnabled(true);

        String network = response
                .replace("#", "")
                .replace("\n", "")
                .replace("\t", "")
                .replace(" ", "")
                .replace("network", "");

        currentNEOSConfs.setNetwork(network);
        return network;
    }

    public String parseGetPIDOfMotionResponse(String response) {
        return response.replace("\n", "").replace(" ", "");
    }

    public String parseGetQualityResponse(String response, int camera) {
        String trimmed = response
                .replace("\n", "")
                .replace("stream_quality ", "");
        if (camera == 1) {
            currentNEOSConfs.setQualityCamera1(trimmed);
            sharedPreferences.edit().putString("stream_quality", trimmed).commit();
        }
        return trimmed;
    }

    public String parseGetRangeResponse(String response) {
        Log.d(TAG, "range response: " + response);
        String[] rangeSplit = response
                .replace("#", "")
                .replace("\n", "")
                .replace("  range ", "")
                .replace(";", "")
                .split(" ");
        String[] firstSplit = rangeSplit[0].split("\\.");
        // Fewer than two addresses, or an address with fewer than three octets, throws
        // ArrayIndexOutOfBoundsException here or in the comparison below.
        String[] secondSplit = rangeSplit[1].split("\\.");

        if (firstSplit[0].equals(secondSplit[0]) && firstSplit[1].equals(secondSplit[1]) && firstSplit[2].equals(secondSplit[2])) {
            return firstSplit[0] + "." + firstSplit[1] + "." + firstSplit[2];
        } else {
            return "mismatch";
        }
    }

    public String parseGetRotateResponse(String response, int camera) {
        String trimmed = response
                .replace("\n", "")
                .replace("rotate ", "");
        if (camera == 1) {
            currentNEOSConfs.setRotateCamera1(trimmed);
            // Values other than "0" and "180" still go into NEOSConfs but leave the stored
            // preference unchanged.
            if (trimmed.equals("0")) {
                sharedPreferences.edit().putString("rotate_1", "0").commit();
            } else if (trimmed.equals("180")) {
                sharedPreferences.edit().putString("rotate_1", "180").commit();
            }
        } else if (camera == 2) {
            currentNEOSConfs.setRotateCamera2(trimmed);
            if (trimmed.equals("0")) {
                sharedPreferences.edit().putString("rotate_2", "0").commit();
            } else if (trimmed.equals("180")) {
                sharedPreferences.edit().putString("rotate_2", "180").commit();
            }
        }
        return trimmed;
    }

    public String parseGetRoutersResponse(String response) {
        Log.d(TAG, "router response: " + response);
        // As with broadcast, only the exact two-space indent before "option routers " is removed.
        return response.replace("\n", "")
                .replace("  option routers ", "")
                .replace(";", "");
    }

    public String parseGetSubnetResponse(String response) {
        Log.d(TAG, "subnet response: " + response);
        return response.replace("\n", "")
                .replace("subnet ", "")
                .replace(" netmask " + currentNEOSConfs.getNetmask() + " {", "");
    }

    public String parseGetTextLeftResponse(String response, int camera) {
        Log.d(TAG, "textLeft response: " + response);
        String trimmed = response
                .replace("\n", "")
                .replace("text_left ", "");
        if (camera == 1) {
            currentNEOSConfs.setTextLeftCamera1(trimmed);
            sharedPreferences.edit().putString("camera_label", trimmed).commit();
        }
        return trimmed;
    }

    public ArrayList<String> parseTCPIpAddresses(String scanResponse) {
        Log.d(TAG, "TCP IP Addresses: " + scanResponse);
        // Lines are kept in their original order, duplicates included, whenever
        // NeosUtils.isValidIpAddress accepts them.
        String[] split = scanResponse.split("\n");
        ArrayList<String> ips = new ArrayList<>();
        for (String entry : split) {
            if (NeosUtils.isValidIpAddress(entry)) {
                ips.add(entry);
            }
        }

        return ips;
    }
}
