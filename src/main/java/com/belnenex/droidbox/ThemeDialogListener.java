/*
 * The click ignores which button was pressed; the call runs on the thread delivering dialog
 * clicks, the UI thread.
 */
package com.belnenex.droidbox;

import android.content.DialogInterface;

/**
 * Dialog button that passes "theme" to ImageControl.sendMediaControl.
 */
class ThemeDialogListener implements DialogInterface.OnClickListener {

    final ImageControl control;

    ThemeDialogListener(ImageControl control) {
        this.control = control;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        control.sendMediaControl("theme");
    }

}
