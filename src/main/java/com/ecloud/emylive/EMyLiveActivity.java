/*
 * Shows the emylive layout and closes the screen when its back control is tapped.
 */
package com.ecloud.emylive;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.belnenex.droidbox.R;

/**
 * The EMyLive screen: a title and a back control.
 */
public class EMyLiveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emylive);
        // Tapping the back view finishes the activity, returning to whatever screen started it.
        findViewById(R.id.emylive_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
