/*
 * Applies ImageControl's view changes on the looper of the thread that created this handler.
 * Message 1 swaps the stop button for the play button. Message 4 only reveals play. Message 3
 * shows the current image, and message 2 advances to the next one. AutoPlayRunnable sends 1 and 2
 * and StatusPollRunnable sends 4, so their threads never touch views directly.
 */
package com.belnenex.droidbox;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.io.File;

class ImageControlHandler extends Handler {

    final ImageControl control;

    ImageControlHandler(ImageControl control) {
        super();
        this.control = control;
    }

    @Override
    public void handleMessage(Message msg) {
        File f;

        switch (msg.what) {
        case 3:
            // Redraws the image at currentIndex without moving it.
            f = (File) control.galleryAdapter.getItem(control.currentIndex);
            control.titleView.setText(f.getName());
            control.showImage(f);
            break;

        case 1:
            control.stopButton.setVisibility(View.GONE);
            control.playButton.setVisibility(View.VISIBLE);
            break;

        case 4:
            control.playButton.setVisibility(View.VISIBLE);
            break;

        case 2:
            // advance to the next image, wrapping around at the end
            if (control.currentIndex == control.galleryAdapter.images.size() - 1) {
                control.currentIndex = 0;
            } else if ((control.currentIndex < control.galleryAdapter.images.size() - 1) && (control.currentIndex >= 0)) {
                control.currentIndex = control.currentIndex + 1;
            }

            // An empty string marks a missing neighbour.
            if (control.currentIndex > 0) {
                f = (File) control.galleryAdapter.getItem(control.currentIndex - 1);
                control.previousPath = f.getAbsolutePath();
            } else {
                control.previousPath = "";
            }

            // The neighbours do not wrap: at the last image nextPath is empty even though the next
            // message 2 returns to index 0.
            if (control.currentIndex < control.galleryAdapter.images.size() - 1) {
                f = (File) control.galleryAdapter.getItem(control.currentIndex + 1);
                control.nextPath = f.getAbsolutePath();
            } else {
                control.nextPath = "";
            }
            f = (File) control.galleryAdapter.getItem(control.currentIndex);
            control.titleView.setText(f.getName());
            control.showImage(f);
            // Moves the gallery to the image shown, so browsing goes on from there, and redraws it.
            control.gallery.setSelection(control.currentIndex);
            control.galleryAdapter.notifyDataSetChanged();
            break;

        }
    }
}
