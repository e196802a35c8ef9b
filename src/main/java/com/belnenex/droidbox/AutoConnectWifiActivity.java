/*
 * Shows the saved box name and Wi-Fi SSID from the default shared preferences, with a switch bound
 * to the "device_config" flag. Toggling the switch writes the flag at once, and the back control
 * only finishes the activity.
 */
package com.belnenex.droidbox;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belnenex.droidbox.tvremote.widget.SwitchButton;

/**
 * The saved box and its Wi-Fi, and whether the app connects to it at start (device_config).
 */
public class AutoConnectWifiActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_connect_wifi);
        // Missing "device_name" or "device_network_ssid" keys read as empty strings, so with
        // nothing saved only the labels show.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ((TextView) findViewById(R.id.wifi_device)).setText(getString(R.string.saved_device)
                + preferences.getString("device_name", ""));
        ((TextView) findViewById(R.id.wifi_network)).setText(getString(R.string.saved_network)
                + preferences.getString("device_network_ssid", ""));
        SwitchButton autoConnect = (SwitchButton) findViewById(R.id.wifi_auto_connect);
        // The stored value is set before the listener is attached, so loading it does not write it
        // straight back.
        autoConnect.setChecked(preferences.getBoolean("device_config", false));
        autoConnect.setOnCheckedChangeListener(this);
        findViewById(R.id.wifi_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // commit() writes synchronously and returns only when the write is done, so the flag is
        // stored before the screen can close.
        preferences.edit().putBoolean("device_config", checked).commit();
    }
}
