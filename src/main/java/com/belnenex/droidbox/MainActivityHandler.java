/*
 * Switches MainActivity between a two- or three-column grid and the plain file list. It refills
 * the shown adapter with activity.currentItems and hides the other view, so only one is visible
 * after each message.
 */
package com.belnenex.droidbox;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * message.what picks the view mode for activity.currentItems.
 */
class MainActivityHandler extends Handler {

	final MainActivity activity;

	MainActivityHandler(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		// Unlisted codes change nothing.
		default:
			return;
		case 2:
			this.activity.gridView.setNumColumns(2);
			this.activity.gridView.setVisibility(View.VISIBLE);
			this.activity.fileList.setVisibility(View.GONE);
			this.activity.gridAdapter.setFiles(this.activity.currentItems);
			return;
		case 3:
			this.activity.gridView.setNumColumns(3);
			this.activity.gridView.setVisibility(View.VISIBLE);
			this.activity.fileList.setVisibility(View.GONE);
			this.activity.gridAdapter.setFiles(this.activity.currentItems);
			return;
		// Codes 1 and 4 to 7 all select the list view; they differ only in what the sender had in
		// mind.
		case 1:
		case 4:
		case 5:
		case 6:
		case 7:
			this.activity.gridView.setVisibility(View.GONE);
			this.activity.fileList.setVisibility(View.VISIBLE);
			this.activity.listAdapter.setFiles(this.activity.currentItems);
			return;
		}
	}
}
