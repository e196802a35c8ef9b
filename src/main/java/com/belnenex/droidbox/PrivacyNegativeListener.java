package com.belnenex.droidbox;

import android.content.DialogInterface;

/**
 * A button of the privacy policy dialog: closes it.
 */
class PrivacyNegativeListener implements DialogInterface.OnClickListener {

    final SettingsActivity activity;

    PrivacyNegativeListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
