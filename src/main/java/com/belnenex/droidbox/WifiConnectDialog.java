/*
 * Adds and enables an open-network configuration for a box's SSID, shows the progress dialog, and
 * polls the connection on a background thread for up to about ten seconds. The result returns to
 * the UI thread, where the dialog is dismissed and the ConnectResultListener is told. The listener
 * has to be set before the poll ends to hear the result. A call for a network that is not open
 * does nothing and shows nothing.
 */
package com.belnenex.droidbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Joins a box's own open Wi-Fi network while a progress dialog shows, then tells its listener
 * whether the phone is on that network.
 */
class WifiConnectDialog {

    private final FindDeviceActivity activity;
    private final ProgressDialog progressDialog;
    private ConnectResultListener listener;

    WifiConnectDialog(FindDeviceActivity activity, ProgressDialog progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    void setConnectListener(ConnectResultListener listener) {
        this.listener = listener;
    }

    /** params: BSSID, "open-network", SSID. Only open networks are joined. */
    void connect(List<String> params, boolean openNetwork, boolean wep) {
        if (!openNetwork) {
            return;
        }
        // WifiConfiguration stores an SSID inside double quotes and WifiInfo reports it the same
        // way, so this quoted form is both stored and compared below.
        final String ssid = "\"" + params.get(2) + "\"";
        final WifiManager wifiManager = (WifiManager) activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.BSSID = params.get(0);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        // Passing true to enableNetwork asks the system to prefer this network over the others,
        // and reconnect starts the join.
        int networkId = wifiManager.addNetwork(config);
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean joined = false;
                // Makes 20 checks 500 ms apart, about 10 s in all, and stops early once the
                // current SSID matches; an interrupt ends the wait as not joined.
                for (int i = 0; i < 20 && !joined; i++) {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    joined = info != null && ssid.equals(info.getSSID());
                    if (!joined) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                final boolean result = joined;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // With no listener the result is dropped once the dialog closes.
                        if (listener != null) {
                            listener.onConnectResult(result);
                        }
                    }
                });
            }
        }, "WifiConnect").start();
    }
}
