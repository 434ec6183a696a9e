/*
 * Shows a list of TCP address strings, each row with a remove button that drops its entry and
 * refreshes the list. The list comes from addTCPAddresses, which stores the caller's list itself.
 * Every other method reads or changes that same list, so addTCPAddresses must be called first.
 * getTCPAddresses hands back that same list for the caller to read or save.
 */
package com.galdetix.android.neosplugin.adapters;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galdetix.android.neosplugin.plugin.R;

import java.util.ArrayList;

/**
 * Lists TCP stream addresses, each with a button to remove it.
 */

public class TCPAddressAdapter extends BaseAdapter {

    private static final String TAG = "TCPAddressAdapter";
    /**
     * Null until addTCPAddresses runs; getCount, addTCPAddress and deleteAllTCPAddresses all
     * dereference it.
     */
    private ArrayList<String> ipAddresses;
    private LayoutInflater inflater;
    private Resources resources;
    private SharedPreferences sharedPreferences;

    public TCPAddressAdapter(LayoutInflater inflater,
                             SharedPreferences sharedPreferences, Resources resources) {

        this.inflater = inflater;
        this.resources = resources;
        this.sharedPreferences = sharedPreferences;

    }

    public void addTCPAddress(String ipAddress) {
        this.ipAddresses.add(ipAddress);
        notifyDataSetChanged();
    }

    public void addTCPAddresses(ArrayList<String> ipAddresses) {
        // Keeps the reference instead of copying, so the caller's list and the adapter change
        // together.
        this.ipAddresses = ipAddresses;
        notifyDataSetChanged();
    }

    public void deleteAllTCPAddresses() {
        // Clears the shared list, which also empties the list the caller passed to
        // addTCPAddresses.
        this.ipAddresses.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.ipAddresses.size();
    }

    @Override
    public Object getItem(int position) {
        return this.ipAddresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = inflater.
                    inflate(R.layout.tcp_address_list_item,
                            parent, false);

        }

        final String ipAddress = ipAddresses.get(position);
        final TextView ipAddressTextView = view.findViewById(R.id.tcp_ipAddress_list_entry);
        final Button removeBtn = view.findViewById(R.id.remove_tcp_btn);

        // A null entry skips setText, leaving whatever text the row already shows.
        if (ipAddress != null) {
            ipAddressTextView.setText(ipAddress);

        }

        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes by the int index captured at bind time. The refresh that follows rebinds
                // the visible rows, so later taps use updated indexes.
                ipAddresses.remove(position);
                notifyDataSetChanged();
            }
        });

        return view;
    }

    public ArrayList<String> getTCPAddresses() {
        return this.ipAddresses;
    }

}
