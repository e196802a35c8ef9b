package com.belnenex.mirror;

/**
 * Told of the mirror stream's state: 0 connected to the box, 256 the box could not be reached.
 */
interface MirrorCallback {
    void onStatusChanged(int status);
}
