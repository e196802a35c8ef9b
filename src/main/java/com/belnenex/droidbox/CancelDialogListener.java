/*
 * Dialog button handler that cancels the clicked dialog, which also fires that dialog's cancel
 * listener if one is set.
 */
package com.belnenex.droidbox;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

    final ImageControl control;

    CancelDialogListener(ImageControl control) {
        this.control = control;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

}
