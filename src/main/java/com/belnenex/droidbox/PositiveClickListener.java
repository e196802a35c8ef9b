package com.belnenex.droidbox;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Wi-Fi is off: opens the Wi-Fi settings; the finder checks again when it comes back.
 */
class PositiveClickListener implements DialogInterface.OnClickListener {

    final FindDeviceActivity activity;

    PositiveClickListener(FindDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
