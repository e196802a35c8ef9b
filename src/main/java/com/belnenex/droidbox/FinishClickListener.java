/*
 * View click handler that closes AboutActivity by calling finish, returning to the activity
 * beneath it on the stack.
 */
package com.belnenex.droidbox;

import android.view.View;

class FinishClickListener implements View.OnClickListener {

    final AboutActivity activity;

    FinishClickListener(AboutActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
