/*
 * On a dialog click, registers the chosen file with MainActivity's remoteSender and then opens
 * CopyFileActivity with the file's path as the "saveFile" extra. The sender already holds the file
 * when the new activity starts.
 */
package com.belnenex.droidbox;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

class CopyFileClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;
    private final File file;

    CopyFileClickListener(MainActivity activity, File file) {
        super();
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        activity.remoteSender.setSaveFile(file);
        Intent intent = new Intent(activity, CopyFileActivity.class);
        intent.putExtra("saveFile", file.getPath());
        activity.startActivity(intent);
    }
}
