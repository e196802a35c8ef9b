/*
 * Click listener that finishes the UploadActivity it was built with, whichever view was clicked.
 */
package com.belnenex.droidbox;

import android.view.View;

/**
 * Click handler that closes UploadActivity.
 */
class BackClickListener implements View.OnClickListener {

    final UploadActivity activity;

    BackClickListener(UploadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
