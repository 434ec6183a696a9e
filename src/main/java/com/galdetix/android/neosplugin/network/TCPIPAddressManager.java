/*
 * Holds, as a lazily created singleton, the TCP IP addresses that NeosUtils finds from the given
 * preferences. init and update both start a lookup whose callback replaces the whole list, and
 * getTcpIpAddresses returns whichever list is held at that moment.
 */
package com.galdetix.android.neosplugin.network;

import android.content.SharedPreferences;

import com.galdetix.android.neosplugin.objects.ITCPListCallback;
import com.galdetix.android.neosplugin.utils.NeosUtils;

import java.util.ArrayList;

public class TCPIPAddressManager {

    private static final String TAG = "TCPIPAddressManager";

    private ArrayList<String> tcpIpAddresses = new ArrayList<>();

    private static TCPIPAddressManager instance = null;


    public static TCPIPAddressManager getInstance() {
        if (instance == null) {
            instance = new TCPIPAddressManager();
        }

        return instance;
    }


    private TCPIPAddressManager(){

    }


    /**
     * The callback stores the list it is given rather than copying it; until it runs, callers see
     * the previous list, which starts out empty.
     */
    private void pullCurrentIPAddresses(SharedPreferences sharedPreferences){
        NeosUtils.getInstance().getTCPIpAddresses(new ITCPListCallback() {
            @Override
            public void onTCPAddressesFound(ArrayList<String> addresses) {
                tcpIpAddresses = addresses;
            }
        }, sharedPreferences);
    }


    public ArrayList<String> getTcpIpAddresses() {
        return tcpIpAddresses;
    }


    public void init(SharedPreferences sharedPreferences){
        pullCurrentIPAddresses(sharedPreferences);
    }

    public void update(SharedPreferences sharedPreferences){
        pullCurrentIPAddresses(sharedPreferences);
    }

}
