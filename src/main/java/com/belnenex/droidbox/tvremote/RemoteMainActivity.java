package com.belnenex.droidbox.tvremote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.belnenex.droidbox.R;
import com.belnenex.sensormonitor.sensorMonitorActivity;
import com.belnenex.util.MsgPassService;

/**
 * The remote pad: each key is sent to the box as a KEYEVENT with its Android key code. Opened with
 * the extra startMirror it also starts the screen mirror.
 */
public class RemoteMainActivity extends Activity implements View.OnClickListener {

    private static final int[][] KEYS = {
            {R.id.key_up, KeyEvent.KEYCODE_DPAD_UP},
            {R.id.key_down, KeyEvent.KEYCODE_DPAD_DOWN},
            {R.id.key_left, KeyEvent.KEYCODE_DPAD_LEFT},
            {R.id.key_right, KeyEvent.KEYCODE_DPAD_RIGHT},
            {R.id.key_ok, KeyEvent.KEYCODE_DPAD_CENTER},
            {R.id.key_back, KeyEvent.KEYCODE_BACK},
            {R.id.key_home, KeyEvent.KEYCODE_HOME},
            {R.id.key_menu, KeyEvent.KEYCODE_MENU},
            {R.id.key_volume_up, KeyEvent.KEYCODE_VOLUME_UP},
            {R.id.key_volume_down, KeyEvent.KEYCODE_VOLUME_DOWN},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_main);
        for (int[] key : KEYS) {
            findViewById(key[0]).setOnClickListener(this);
        }
        findViewById(R.id.remote_sensor).setOnClickListener(this);
        findViewById(R.id.remote_close).setOnClickListener(this);
        if (getIntent().getBooleanExtra("startMirror", false)) {
            sendBroadcast(new Intent("com.belnenex.mirror.startmirror"));
        }
    }

    public void sendKeyEvent(int keyCode) {
        Intent intent = new Intent(this, MsgPassService.class);
        intent.putExtra("command", "KEYEVENT\r\n" + keyCode + "\r\n\r\n");
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.remote_sensor) {
            startActivity(new Intent(this, sensorMonitorActivity.class));
            return;
        }
        if (v.getId() == R.id.remote_close) {
            finish();
            return;
        }
        for (int[] key : KEYS) {
            if (key[0] == v.getId()) {
                sendKeyEvent(key[1]);
            }
        }
    }
}
