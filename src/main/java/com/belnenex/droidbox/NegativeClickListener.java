package com.belnenex.droidbox;

import android.content.DialogInterface;

/**
 * Wi-Fi is off and the user declines the settings: the finder closes.
 */
class NegativeClickListener implements DialogInterface.OnClickListener {

    final FindDeviceActivity activity;

    NegativeClickListener(FindDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.setResult(FindDeviceActivity.RESULT_CANCELED);
        activity.finish();
    }
}
