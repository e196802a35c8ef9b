/*
 * Shows the app name and the installed version name in one text view, with a back control that
 * closes the screen through FinishClickListener.
 */
package com.belnenex.droidbox;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The app's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // Stays empty when the package lookup fails, so the text then ends right after the version
        // label.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.about_text)).setText(getString(R.string.app_name) + "\n"
                + getString(R.string.version) + version);
        findViewById(R.id.about_back).setOnClickListener(new FinishClickListener(this));
    }
}
