package com.belnenex.droidbox;

import android.widget.Toast;

/**
 * After joining a box's Wi-Fi: searches again, or says it failed.
 */
class ConnectResultListener {

    final FindDeviceActivity activity;

    ConnectResultListener(FindDeviceActivity activity) {
        this.activity = activity;
    }

    void onConnectResult(boolean connected) {
        if (connected) {
            activity.scanning = true;
            activity.startSearch();
        } else {
            Toast.makeText(activity, R.string.connect_err_try_again, Toast.LENGTH_SHORT).show();
        }
    }
}
