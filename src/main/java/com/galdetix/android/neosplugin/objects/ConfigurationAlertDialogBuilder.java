/*
 * Runs the setup dialog for a board over SSH. initialize inflates the layout, routes every button
 * to onClick and restores the last used address, and this object then acts as the listener for the
 * SSHUtils instance it creates. Pressing connect checks and saves the address and starts an SSH
 * connection check; a "connected" reply asks for the current configurations. Callbacks keyed by a
 * title string then switch each of four value sections between a progress bar and its text, and
 * parsed result arrays are written to SharedPreferences under fixed keys. Most view updates are
 * posted through mapView so they run on the main thread, and the sub-dialogs opened from
 * SetupDialogUtil get the same preferences and SSH helper.
 */
package com.galdetix.android.neosplugin.objects;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.neosplugin.plugin.R;
import com.galdetix.android.neosplugin.ui.IChangeStreamCallback;
import com.galdetix.android.neosplugin.utils.ISSHListener;
import com.galdetix.android.neosplugin.utils.NeosUtils;
import com.galdetix.android.neosplugin.utils.SetupDialogUtil;
import com.galdetix.android.neosplugin.utils.ssh.SSHUtils;

/**
 * Builds the board configuration dialog and also receives SSH results, reboot notices and
 * stream-change callbacks for it. Hand the dialog from create() to initialize, then show that
 * dialog; until initialize the content view, the views and the SSH helper are all null.
 */
public class ConfigurationAlertDialogBuilder extends AlertDialog.Builder implements View.OnClickListener, ISSHListener, IRebootCallback, IChangeStreamCallback {

    private static final String TAG = "ConfigAlertDialog";

    /**
     * Sets a centered bold title and a Close button that only dismisses, and makes the dialog
     * non-cancelable so the back key cannot close it. Every other field stays null until
     * initialize runs.
     */
    public ConfigurationAlertDialogBuilder(Context context) {
        super(context);

        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white));

        TextView titleTV = new TextView(context);
        titleTV.setText("NEOS Board Configuration");
        titleTV.setGravity(Gravity.CENTER);
        titleTV.setTextSize(16);
        titleTV.setTypeface(null, Typeface.BOLD);
        titleTV.setPadding(0, 5, 0, 5);
        titleTV.setTextColor(Color.parseColor("#39B4E0"));

        this.setCustomTitle(titleTV);
        this.setIcon(drawable);
        this.setCancelable(false);

        this.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Used to inflate the layout and handed to each sub-dialog; prefContext is only passed on to
     * SetupDialogUtil.
     */
    private Context pluginContext;
    private Context prefContext;
    /**
     * Used to post view work to the main thread, as the context for toasts, and passed to the
     * sub-dialogs.
     */
    private MapView mapView;
    private Resources resources;
    private SharedPreferences sharedPreferences;
    /**
     * The dialog given to initialize: it receives the inflated view, and onRebooting dismisses it.
     */
    private AlertDialog configDialog;

    /**
     * Created in initialize with this object as its listener, then shared with every sub-dialog
     * opened from onClick, so results for all sections come back through the callbacks below.
     */
    private SSHUtils sshUtil;

    //Section 1
    private TextView neosStatusTV, ipAddressTV;
    private ProgressBar neosStatusProgress;
    private Button connectToNeosBtn, selectFeedsBtn;

    //Section 2
    private TextView camConfigsTV, configsTV, saNetworkTV,
        networkTV;
    private ProgressBar camConfigsProgress, configsProgress, saNetworkProgress,
            networkProgress;
    private Button camConfigsBtn, configsBtn, saNetworkBtn,
            networkBtn, factoryBtn, rebootBtn, tcpAddressesBtn;
    /**
     * The layout's default colors for the value text, used to undo the red that onScriptFail
     * applies.
     */
    private ColorStateList valuesTextColors;

    public void initialize(Context pluginContext, Context prefContext,
                           MapView mapView, Resources resources,
                           SharedPreferences sharedPreferences,
                           AlertDialog configDialog) {
        //context members
        this.pluginContext = pluginContext;
        this.prefContext = prefContext;
        this.mapView = mapView;
        this.resources = resources;
        this.sharedPreferences = sharedPreferences;
        this.configDialog = configDialog;
        // The constructor has no resources yet, so the logo is set here.
        configDialog.setIcon(new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.neos_official_logo_80_80_white)));

        // The helper is created with this object as its listener, so the listener methods below
        // react to the commands it sends.
        this.sshUtil = new SSHUtils(this, sharedPreferences);
        View view = LayoutInflater.from(pluginContext).inflate(R.layout.setup_fragment_view, null);

        //Setup Section 1
        this.neosStatusTV = view.findViewById(R.id.cameraConnectionStatus);
        this.neosStatusProgress = view.findViewById(R.id.connectionProgress);
        this.ipAddressTV = view.findViewById(R.id.ipAddressTV);
        this.connectToNeosBtn = view.findViewById(R.id.connectToNEOS);
        this.selectFeedsBtn = view.findViewById(R.id.selectNEOS);

        //Setup Section 2
        this.configsTV = view.findViewById(R.id.configValues);
        // Read before any result changes the color, so onGetValues can restore the layout default
        // after onScriptFail has painted a section red.
        this.valuesTextColors = configsTV.getTextColors();
        this.configsProgress = view.findViewById(R.id.configsProgressBar);
        this.configsBtn = view.findViewById(R.id.configsBtn);

        this.camConfigsTV = view.findViewById(R.id.camSettingsValue1);
        this.camConfigsProgress = view.findViewById(R.id.camSettingsProgressBar1);
        this.camConfigsBtn = view.findViewById(R.id.camSettingBtn1);

        this.saNetworkTV = view.findViewById(R.id.saNetworkValues);
        this.saNetworkProgress = view.findViewById(R.id.saNetworkProgressBar);
        this.saNetworkBtn = view.findViewById(R.id.saNetworkBtn);

        this.networkTV = view.findViewById(R.id.networkSettingsValues);
        this.networkProgress = view.findViewById(R.id.networkSettingsProgressBar);
        this.networkBtn = view.findViewById(R.id.networkSettingsBtn);
        this.factoryBtn = view.findViewById(R.id.factoryDefaultsBtn);
        rebootBtn = view.findViewById(R.id.reboot);
        tcpAddressesBtn = view.findViewById(R.id.tcpAddresses);

        //Listen to Section 1
        this.connectToNeosBtn.setOnClickListener(this);
        this.selectFeedsBtn.setOnClickListener(this);

        //Listen to Section 2
        this.configsBtn.setOnClickListener(this);
        this.camConfigsBtn.setOnClickListener(this);
        this.saNetworkBtn.setOnClickListener(this);
        this.networkBtn.setOnClickListener(this);
        this.factoryBtn.setOnClickListener(this);
        rebootBtn.setOnClickListener(this);
        tcpAddressesBtn.setOnClickListener(this);

        // Restores the address saved by checkNeosConnection. When none is stored, the field stays
        // empty (the layout gives it only a hint).
        String lastIp = sharedPreferences.getString("lastIpAddress", null);
        if(lastIp != null) {
            ipAddressTV.setText(lastIp);
        }

        // The view goes onto the dialog handed in, the one onRebooting dismisses.
        configDialog.setView(view);
    }

    // Section 1
    // result of checking whether the current ip address connects to a neos board
    @Override
    public void onCheckConnectionFinished(final String response) {
        // Only the exact, case-sensitive string "connected" counts as success. After success, the
        // connect and select buttons stay disabled from onCheckConnectionStarted. Any other reply
        // re-enables them so the user can retry. A null response would throw inside the posted
        // runnable.
        Log.d(TAG, "Connection Response: " + response);
        // Posting through mapView runs the view changes on the main thread, whichever thread
        // delivered the reply.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                neosStatusProgress.setVisibility(View.GONE);
                if(response.equals("connected")) {
                    neosStatusTV.setText("Connected");
                    neosStatusTV.setTextColor(Color.GREEN);
                    Log.d(TAG, "Neos is connected");
                    // Asks for the current configurations as soon as the connection is confirmed.
                    sshUtil.sendCheckCurrentNEOSConfs();
                }
                else {
                    Log.d(TAG, "Neos is not connected");
                    neosStatusTV.setText("Not Connected");
                    neosStatusTV.setTextColor(Color.RED);
                    connectToNeosBtn.setEnabled(true);
                    selectFeedsBtn.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onCheckConnectionStarted() {
        // Disables both section-one buttons so that a second check or a feed selection cannot
        // start while one is running. In onCheckConnectionFinished, only the failure path turns
        // them back on.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                neosStatusProgress.setVisibility(View.VISIBLE);
                neosStatusTV.setText("Connecting...");
                neosStatusTV.setTextColor(Color.YELLOW);
                connectToNeosBtn.setEnabled(false);
                selectFeedsBtn.setEnabled(false);
            }
        });
    }

    @Override
    public void onSensorSelected(String sensor) {
        // Sets the field directly without posting, so it has to be called on the main thread. The
        // value is not checked here, only later when connect is pressed.
        ipAddressTV.setText(sensor);
    }

    //Section 2
    @Override
    public void onClick(View v) {
        // Each section-two button opens its own SetupDialogUtil dialog with the shared helper and
        // preferences. Unknown ids fall through to default and do nothing.
        switch(v.getId()) {
            case R.id.connectToNEOS:
                checkNeosConnection();
                break;
            case R.id.selectNEOS:
                SetupDialogUtil.showNEOSFeedsConfig(pluginContext, prefContext, mapView, resources, sharedPreferences, this);
                break;
            case R.id.configsBtn: //General Settings
                SetupDialogUtil.showConfigsDialog(pluginContext, prefContext, resources, mapView, sharedPreferences, sshUtil, this);
                break;
            case R.id.camSettingBtn1: //Camera Configs
                SetupDialogUtil.showCameraConfigsDialog(pluginContext, prefContext, resources, mapView, sharedPreferences, sshUtil, this);
                break;
            case R.id.saNetworkBtn: //SA Network
                SetupDialogUtil.showSANetworkDialog(pluginContext, prefContext, resources, mapView, sharedPreferences, sshUtil, this);
                break;
            case R.id.networkSettingsBtn: //Network Settings
                SetupDialogUtil.showNetworkDialog(pluginContext, prefContext, resources, mapView, sharedPreferences, sshUtil, this);
                break;
            case R.id.factoryDefaultsBtn: //Factory Reset
                SetupDialogUtil.showFactoryDefaultDialog(pluginContext, prefContext, resources, sshUtil);
                break;
            case R.id.reboot:
                // This callback does nothing when rebooting is reported. This object, whose own
                // onRebooting dismisses the configuration dialog, is passed as a separate
                // argument.
                IRebootCallback noOpCallback = new IRebootCallback() {
                    @Override
                    public void onRebooting() {

                    }
                };
                SetupDialogUtil.showRebootConfirmDialog(prefContext, resources, sshUtil, this, noOpCallback, "Reboot Neos Board", "Are you sure you want to Power Cycle NEOS? You will lose connection for a minute while it reboots.");
                break;
            case R.id.tcpAddresses: //TCP Addresses
                SetupDialogUtil.showTCPAddresses(pluginContext, prefContext, resources, mapView, sharedPreferences, sshUtil);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckCurrentNEOSConfsStarted() {
        // Shows progress in all four value sections at once. Each section returns to text only
        // when its own title arrives in onGetValues or onScriptFail.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                configsTV.setVisibility(View.GONE);
                configsProgress.setVisibility(View.VISIBLE);

                camConfigsTV.setVisibility(View.GONE);
                camConfigsProgress.setVisibility(View.VISIBLE);

                saNetworkTV.setVisibility(View.GONE);
                saNetworkProgress.setVisibility(View.VISIBLE);

                networkTV.setVisibility(View.GONE);
                networkProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onCheckCurrentNEOSConfsFinished(NEOSConfs confs) {
        // Enables the seven section-two buttons. The progress bars shown by the started callback
        // are left alone and stay visible until each title's values or failure arrive.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                configsBtn.setEnabled(true);
                camConfigsBtn.setEnabled(true);
                saNetworkBtn.setEnabled(true);
                networkBtn.setEnabled(true);
                rebootBtn.setEnabled(true);
                tcpAddressesBtn.setEnabled(true);
                factoryBtn.setEnabled(true);
            }
        });
    }

    @Override
    public void onCommitValuesStarted(String title) {
        // Only four titles have a section. Any other title, such as camSA, changes nothing, and a
        // null title throws a NullPointerException from the String switch.
        switch(title) {
            case "overwatchConfigs":
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        configsTV.setVisibility(View.GONE);
                        configsProgress.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case "camConfigs":
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        camConfigsTV.setVisibility(View.GONE);
                        camConfigsProgress.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case "saNetwork":
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        saNetworkTV.setVisibility(View.GONE);
                        saNetworkProgress.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case "network":
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        networkTV.setVisibility(View.GONE);
                        networkProgress.setVisibility(View.VISIBLE);
                    }
                });
                break;
        }
    }

    public void onGetValues(final String title, final String values) {
        // Shows the text exactly as built by onParseStringArray and resets its color to
        // valuesTextColors, which clears a red left by an earlier onScriptFail for the same
        // section. Titles without a section are ignored.
        switch (title) {
            case "overwatchConfigs":
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        configsTV.setVisibility(View.VISIBLE);
                        configsProgress.setVisibility(View.GONE);
                        configsTV.setText(values);
                        configsTV.setTextColor(valuesTextColors);
                    }
                });
                break;
            case "camConfigs":
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        camConfigsTV.setVisibility(View.VISIBLE);
                        camConfigsProgress.setVisibility(View.GONE);
                        camConfigsTV.setText(values);
                        camConfigsTV.setTextColor(valuesTextColors);
                    }
                });
                break;
            case "saNetwork":
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        saNetworkTV.setVisibility(View.VISIBLE);
                        saNetworkProgress.setVisibility(View.GONE);
                        saNetworkTV.setText(values);
                        saNetworkTV.setTextColor(valuesTextColors);
                    }
                });
                break;
            case "network":
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        networkTV.setVisibility(View.VISIBLE);
                        networkProgress.setVisibility(View.GONE);
                        networkTV.setText(values);
                        networkTV.setTextColor(valuesTextColors);
                    }
                });
                break;
        }
    }

    /**
     * Results are positional, and each title needs a minimum length or an
     * ArrayIndexOutOfBoundsException is thrown: overwatchConfigs needs 5, camConfigs 8 (indices 2
     * to 5 are not read), camSA 10, saNetwork 9 and network 7. Preferences are committed on the
     * calling thread, while the display update is posted.
     */
    @Override
    public void onParseStringArray(final String title, final String[] results) {
        switch (title) {
            case "overwatchConfigs":
                // Indices 0 to 4 are shown and stored in the same order. For example, a board name
                // at results[0] appears as "Board Name: …" and is saved under "callsign".
                String configValues = "Board Name: " + results[0] + "\n" +
                        "Cam Name: " + results[1] + "\n" +
                        "Publish MCH: " + results[2] + "\n" +
                        "Publish ATAK: " + results[3] + "\n" +
                        "Video Port: " + results[4];
                onGetValues(title, configValues);

                //commit to preferences
                sharedPreferences.edit()
                        .putString("callsign", results[0])
                        .putString("camera_label", results[1])
                        .putString("publish_mch", results[2])
                        .putString("publish_atak", results[3])
                        .putString("video_port", results[4])
                        .commit();
                break;
            case "camConfigs":
                // Width and height come from indices 6 and 7. For example, results[6] = "1280" and
                // results[7] = "720" display as "Resolution: 1280x720" and are saved as res_width
                // and res_height.
                String camConfigs = "Framerate: " + results[0] + "\n" +
                        "Quality: " + results[1] + "\n" +
                        "Resolution: " + results[6] + "x" + results[7];
                onGetValues(title, camConfigs);

                //commit to preferences
                sharedPreferences.edit()
                        .putString("stream_framerate", results[0])
                        .putString("stream_quality", results[1])
                        .putString("res_width", results[6])
                        .putString("res_height", results[7])
                        .commit();
                break;
            // camSA only writes preferences: no section view exists for it, and onGetValues is not
            // called.
            case "camSA":
                //commit to preferences
                sharedPreferences.edit()
                        .putString("location_mode", results[7])
                        .putString("radio_ip", results[8])
                        .putString("gps_update_rate", results[9])
                        .commit();

                // Latitude and longitude at indices 0 and 1 are stored only when the location mode
                // at index 7 is exactly "user". Otherwise any coordinates stored earlier are left
                // as they were.
                if(results[7].equals("user") || results.length == 6) {
                    sharedPreferences.edit()
                            .putString("board_latitude", results[0])
                            .putString("board_longitude", results[1])
                            .commit();
                }
                break;
            case "saNetwork":
                String saNetwork = "UDP Interval: " + results[0] + "\n" +
                        "TCP Interval: " + results[1] + "\n" +
                        "Timeout: " + results[2] + "\n" +
                        "MCH UDP Group: " + results[3] + "\n" +
                        "MCH UDP Port: " + results[4] + "\n" +
                        "MCH TCP Port: " + results[5] + "\n" +
                        "ATAK UDP Group: " + results[6] + "\n" +
                        "ATAK UDP Port: " + results[7] + "\n" +
                        "ATAK TCP Port: " + results[8];
                onGetValues(title, saNetwork);

                //write in new input connect string here
                String usePortNumber = results[8];
                String prevPort = sharedPreferences.getString("atak_tcp_port", null);
                if(!usePortNumber.equals(prevPort)) {
                    String oldInputConnectString = sharedPreferences.getString("input_connect_string", null);
                    String newInputConnectString = "0.0.0.0:" + usePortNumber + ":tcp";
                    // getContext() is the context the builder was constructed with. The old
                    // connect string may be null when none has been stored yet.
                    NeosUtils.editInputMethod(getContext(), oldInputConnectString, newInputConnectString, "NEOS_TCP_SA");
                    //commit new input connect string to preferences
                    sharedPreferences.edit()
                            .putString("input_connect_string", newInputConnectString)
                            .commit();
                }

                //commit to preferences
                sharedPreferences.edit()
                        .putString("udp_interval", results[0])
                        .putString("tcp_interval", results[1])
                        .putString("timeout", results[2])
                        .putString("mch_udp_group", results[3])
                        .putString("mch_udp_port", results[4])
                        .putString("mch_tcp_port", results[5])
                        .putString("atak_udp_group", results[6])
                        .putString("atak_udp_port", results[7])
                        .putString("atak_tcp_port", results[8])
                        .commit();
                break;
            case "network":
                // The display order differs from the array order: the gateway at index 5 is shown
                // before DHCP at index 2. The netmask is followed by a slash and whatever
                // NeosUtils.netmaskToCIDR returns for it.
                String network = "IP Address: " + results[0] + "\n" +
                        "Netmask: " + results[1] + "/" + NeosUtils.netmaskToCIDR(results[1]) + "\n" +
                        "Gateway: " + results[5] + "\n" +
                        "DHCP: " + results[2] + "\n" +
                        "Multicast: " + results[3] + "\n" +
                        "Unicast: " + results[4];
                onGetValues(title, network);

                Log.d(TAG, "OnParseArrayString: " + TextUtils.join(" ", results));

                boolean toggled = false;
                if(!results[6].contains("#")) {
                    toggled = true;
                }

                // Longer arrays carry an explicit flag at index 10, so any array with more than 7
                // entries needs at least 11. The flag then replaces the "#" test: only the exact
                // string "true" gives true, and anything else gives false.
                if(results.length > 7) {
                    //write ip address and netmask to debug log
                    if(results[0] != null) NeosUtils.writeIPAddressToLog(results[0]);
                    if(results[1] != null) NeosUtils.writeNetmaskToLog(results[1]);
                    if(results[10] != null) {
                        toggled = results[10].equals("true") ? true : false;
                    }
                }

                //commit to preferences
                sharedPreferences.edit()
                        .putString("board_ip", results[0])
                        .putString("netmask", results[1])
                        .putString("authoritative_dhcp", results[2])
                        .putString("multicast", results[3])
                        .putString("unicast", results[4])
                        .putString("gateway", results[5])
                        .putBoolean("gateway_input_toggled", toggled)
                        .commit();
                break;
        }
    }

    @Override
    public void onScriptFail(final String title, final String response) {
        // On failure, the response text replaces the section's values and is shown in red, and the
        // progress bar is hidden. Titles without a section, such as camSA, are ignored.
        switch(title) {
            case "overwatchConfigs":
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        configsTV.setVisibility(View.VISIBLE);
                        configsProgress.setVisibility(View.GONE);
                        configsTV.setText(response);
                        configsTV.setTextColor(Color.RED);
                    }
                });
                break;
            case "camConfigs":
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        camConfigsTV.setVisibility(View.VISIBLE);
                        camConfigsProgress.setVisibility(View.GONE);
                        camConfigsTV.setText(response);
                        camConfigsTV.setTextColor(Color.RED);
                    }
                });
                break;
            case "saNetwork":
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        saNetworkTV.setVisibility(View.VISIBLE);
                        saNetworkProgress.setVisibility(View.GONE);
                        saNetworkTV.setText(response);
                        saNetworkTV.setTextColor(Color.RED);
                    }
                });
                break;
            case "network":
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        networkTV.setVisibility(View.VISIBLE);
                        networkProgress.setVisibility(View.GONE);
                        networkTV.setText(response);
                        networkTV.setTextColor(Color.RED);
                    }
                });
                break;
        }
    }

    @Override
    public void onConnectionIssue() {
        // Only shows a short toast. The status text, progress bars and buttons are left as they
        // are.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mapView.getContext(), "Could not connect.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRebooting() {
        // Not posted, so it runs on the calling thread. It needs initialize to have stored the
        // dialog, or configDialog is null.
        configDialog.dismiss();
    }

    //perform check to see if this ip address is associated with a neos
    private void checkNeosConnection() {
        // The field text is checked in order: empty gives a "Select a NEOS System" toast, and an
        // address rejected by NeosUtils.isValidIpAddress gives "Invalid IP Address". Only an
        // address that passes both checks is saved and used for the SSH check.
        String ipAddress = ipAddressTV.getText().toString();
        if(ipAddress == null || ipAddress.equals("")) {
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mapView.getContext(), "Select a NEOS System", Toast.LENGTH_SHORT).show();
                }
            });
        }
        else if(!NeosUtils.isValidIpAddress(ipAddress)) {
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mapView.getContext(), "Invalid IP Address", Toast.LENGTH_SHORT).show();
                }
            });
        }
        else {
            // Saved synchronously before the check is sent, so the next initialize restores the
            // address even if this attempt does not connect.
            sharedPreferences.edit().putString("lastIpAddress", ipAddress).commit();
            //send test connection
            sshUtil.sendCheckForNEOSConnectionCommand(ipAddress);
        }
    }

    /**
     * These callbacks have empty bodies: the per-setting change and read events they receive
     * change nothing in this dialog.
     */
    @Override
    public void onChangeAuthoritativeDHCPFinished(String message) {}

    @Override
    public void onChangeAuthoritativeDHCPStarted() {}

    @Override
    public void onChangeFramerate1Finished(String message) {}

    @Override
    public void onChangeFramerate1Started() {}

    @Override
    public void onChangeFramerate2Finished(String message) {}

    @Override
    public void onChangeFramerate2Started() {}

    @Override
    public void onChangeFramerate3Finished(String message) {}

    @Override
    public void onChangeFramerate3Started() {}

    /**
     * The LTE events carry booleans instead of messages and are ignored here as well.
     */
    @Override
    public void onChangeLTEFinished(boolean isSuccess) {}

    @Override
    public void onChangeLTEStarted() {}

    @Override
    public void onChangeNetmaskFinished(String message) {}

    @Override
    public void onChangeNetmaskStarted() {}

    @Override
    public void onChangeNetworkIpAddressFinished(String message) {}

    @Override
    public void onChangeNetworkIpAddressStarted() {}

    @Override
    public void onChangeQuality1Finished(String message) {}

    @Override
    public void onChangeQuality1Started() {}

    @Override
    public void onChangeQuality2Finished(String message) {}

    @Override
    public void onChangeQuality2Started() {}

    @Override
    public void onChangeQuality3Finished(String message) {}

    @Override
    public void onChangeQuality3Started() {}

    @Override
    public void onChangeRotate1Finished(String message) {}

    @Override
    public void onChangeRotate1Started() {}

    @Override
    public void onChangeRotate2Finished(String message) {}

    @Override
    public void onChangeRotate2Started() {}

    /**
     * The stream-change notification is also accepted without any effect on this dialog.
     */
    @Override
    public void onChangeStreamCallback() {}

    @Override
    public void onChangeTextLeftLabel1Finished(String message) {}

    @Override
    public void onChangeTextLeftLabel1Started() {}

    @Override
    public void onChangeTextLeftLabel2Finished(String message) {}

    @Override
    public void onChangeTextLeftLabel2Started() {}

    @Override
    public void onChangeTextLeftLabel3Finished(String message) {}

    @Override
    public void onChangeTextLeftLabel3Started() {}

    /**
     * The per-value read callbacks are empty: this dialog shows board values only through
     * onParseStringArray and onGetValues.
     */
    @Override
    public void onGetAuthoritativeDHCPValue(String value) {}

    @Override
    public void onGetFramerateCamera1Value(String value) {}

    @Override
    public void onGetFramerateCamera2Value(String value) {}

    @Override
    public void onGetFramerateCamera3Value(String value) {}

    @Override
    public void onGetLTEValue(boolean isLTE) {}

    @Override
    public void onGetNetmaskValue(String value) {}

    @Override
    public void onGetNetworkIpValue(String value) {}

    @Override
    public void onGetQualityCamera1Value(String value) {}

    @Override
    public void onGetQualityCamera2Value(String value) {}

    @Override
    public void onGetQualityCamera3Value(String value) {}

    @Override
    public void onGetRotateCamera1Value(String value) {}

    @Override
    public void onGetRotateCamera2Value(String value) {}

    @Override
    public void onGetTextLeftCamera1Value(String value) {}

    @Override
    public void onGetTextLeftCamera2Value(String value) {}

    @Override
    public void onGetTextLeftCamera3Value(String value) {}
}
