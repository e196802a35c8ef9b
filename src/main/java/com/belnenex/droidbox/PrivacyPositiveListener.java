package com.belnenex.droidbox;

import android.content.DialogInterface;

/**
 * A button of the privacy policy dialog: closes it.
 */
class PrivacyPositiveListener implements DialogInterface.OnClickListener {

    final SettingsActivity activity;

    PrivacyPositiveListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
