package com.belnenex.droidbox;

import android.os.Handler;
import android.os.Message;

/**
 * Passes MyGallery's gesture messages to its ScaleListener on the main thread.
 */
class GalleryHandler extends Handler {

    final MyGallery gallery;

    GalleryHandler(MyGallery gallery) {
        this.gallery = gallery;
    }

    @Override
    public void handleMessage(Message msg) {
        if (gallery.scaleListener != null) {
            gallery.scaleListener.onScaleOrTranslate(msg.what);
        }
    }
}
