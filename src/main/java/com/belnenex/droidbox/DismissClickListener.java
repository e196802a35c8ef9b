/*
 * Dialog button handler for MainActivity: whichever button is pressed, it only cancels the dialog
 * and performs no other action.
 */
package com.belnenex.droidbox;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    DismissClickListener(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
