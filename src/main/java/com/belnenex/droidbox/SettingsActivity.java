/*
 * Settings menu screen that routes taps on its rows to the Wi-Fi setup screen, the about screen or
 * a privacy-policy dialog, or closes itself. onCreate wires every row and the back button to the
 * one onClick, which ignores taps while RecentCallGate.isRecentCall() is true.
 */
package com.belnenex.droidbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belnenex.util.RecentCallGate;

public class SettingsActivity extends Activity implements View.OnClickListener{
	private LinearLayout wifiLayout = null;
	private LinearLayout aboutLayout = null;
	private LinearLayout backLayout = null;

	private ImageButton backButton;
	private LinearLayout	privacyLayout	= null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from the screens started with request code 11 are only passed to super, so
		// nothing here depends on what those screens return.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if(RecentCallGate.isRecentCall()){
			return;
		}
		
		switch(v.getId()){
			case R.id.settings_wifi:
				// The Wi-Fi and about rows both use request code 11, so a result can't show which
				// of the two screens it came from.
				this.startActivityForResult(new Intent(this, AutoConnectWifiActivity.class), 11);
				break;
			case R.id.settings_about:
				this.startActivityForResult(new Intent(this, AboutActivity.class), 11);
				break;

			case R.id.settings_back:
				this.finish();
				break;

			case R.id.ll_settingsback:
				this.finish();
				break;
			case R.id.settings_privacy_policy:
				showPrivacyPolicy();
				break;
		}
	}

	private void showPrivacyPolicy() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// With setCancelable(false), neither the back key nor a tap outside closes the dialog;
		// only the OK and cancel buttons dismiss it, and their listeners receive this activity.
		builder.setIcon(R.drawable.icon)
		.setTitle(R.string.tips)
		.setMessage(R.string.privacy_policy_content)
		.setCancelable(false)
		.setPositiveButton(R.string.ok_text, new PrivacyPositiveListener(SettingsActivity.this))
		.setNegativeButton(R.string.cancel, new PrivacyNegativeListener(SettingsActivity.this));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		wifiLayout = (LinearLayout) this.findViewById(R.id.settings_wifi);
		wifiLayout.setOnClickListener(this);

		aboutLayout = (LinearLayout) this.findViewById(R.id.settings_about);
		aboutLayout.setOnClickListener(this);

		backLayout = (LinearLayout) this.findViewById(R.id.ll_settingsback);
		backLayout.setOnClickListener(this);

		backButton = (ImageButton) findViewById(R.id.settings_back);
		backButton.setOnClickListener(this);

		privacyLayout = (LinearLayout) findViewById(R.id.settings_privacy_policy);
		privacyLayout.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
