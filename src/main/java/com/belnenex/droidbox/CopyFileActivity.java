/*
 * Copies the file named by the "saveFile" extra into the public Downloads folder under the same
 * name on an AsyncTask. The copy drives a progress bar in percent, then the screen toasts success
 * or failure and closes.
 */
package com.belnenex.droidbox;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the file named by the extra "saveFile" into the phone's Download folder, shows the
 * progress, then closes.
 */
public class CopyFileActivity extends Activity {

    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.copy_file);
        progressBar = (ProgressBar) findViewById(R.id.copy_progress);
        File source = new File(getIntent().getStringExtra("saveFile"));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        new CopyTask().execute(source, new File(downloads, source.getName()));
    }

    private class CopyTask extends AsyncTask<File, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(File... files) {
            File source = files[0];
            File target = files[1];
            // Copying a file onto itself, such as a file already in Downloads, is refused and
            // reported as a failure. A directory or a missing path is refused the same way.
            if (source.equals(target) || !source.isFile()) {
                return false;
            }
            try {
                // The result of mkdirs is ignored; if the folder cannot be made, opening the
                // output throws and the copy reports failure.
                target.getParentFile().mkdirs();
                InputStream in = new FileInputStream(source);
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Gives the percent of the source length; Math.max keeps the divisor at
                        // least 1. For example, 16384 of 65536 bytes gives 25.
                        publishProgress((int) (done * 100 / Math.max(1, source.length())));
                    }
                } finally {
                    // Closing in finally releases the files even when a read or write throws.
                    in.close();
                    out.close();
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean copied) {
            // Runs on the main thread after the copy, and closes the screen whatever the outcome.
            Toast.makeText(CopyFileActivity.this, copied ? R.string.copied : R.string.copy_failed,
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
