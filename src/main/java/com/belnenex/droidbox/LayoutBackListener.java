package com.belnenex.droidbox;

import android.view.KeyEvent;
import android.view.View;

/**
 * A back control of the finder: does what the back key does.
 */
class LayoutBackListener implements View.OnClickListener {

    final FindDeviceActivity activity;

    LayoutBackListener(FindDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
