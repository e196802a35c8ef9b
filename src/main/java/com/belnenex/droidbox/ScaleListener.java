package com.belnenex.droidbox;

/**
 * Told of MyGallery's gestures: 0 zoom, 1 pan, 2 pinch, 3 long press.
 */
interface ScaleListener {
    void onScaleOrTranslate(int what);
}
