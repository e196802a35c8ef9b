package com.belnenex.droidbox;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class UploadActivity extends Activity {

	private TextView ipText;
	private Button backButton;

	// Converts the little-endian int address from WifiInfo to dotted form.
	private static String intToIp(int i) {
		// The lowest byte comes first, so 0x0100A8C0 gives 192.168.0.1.
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	public String getLocalIp() {

		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		String retValue = "0.0.0.0";

		try {
			retValue = intToIp(wm.getConnectionInfo().getIpAddress());
		}

		catch (Exception e) {

			e.printStackTrace();
		}

		return retValue;
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upload);

		ipText = (TextView) findViewById(R.id.textip);

		backButton = (Button) findViewById(R.id.re_back);

		backButton.setOnClickListener(new BackClickListener(this));

		String ip = getLocalIp();
		String port = getIntent().getStringExtra("port");

		if (!ip.equals("0.0.0.0") && port != null) {
			ipText.setText(getString(R.string.wifi_tip) + "\n\n"
					+ "http://" + ip + ":" + port);
		} else {
			Toast.makeText(this, R.string.snapstop, Toast.LENGTH_SHORT).show();
			finish();
		}

		super.onCreate(savedInstanceState);
	}

}
