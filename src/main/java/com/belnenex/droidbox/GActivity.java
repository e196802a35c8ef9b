package com.belnenex.droidbox;

import android.app.Activity;
import android.os.Bundle;

public class GActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
