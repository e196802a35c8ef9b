package com.belnenex.mirror;

import android.hardware.display.VirtualDisplay;
import android.util.DisplayMetrics;
import android.view.Display;

import java.nio.ByteBuffer;

/**
 * One mirror stream's settings and buffers: the box's address and mirror port, the size the
 * screen is encoded at, and the header of each frame.
 */
class MirrorSession {

    /** The box's port for the mirror stream. */
    static final int MIRROR_PORT = 51030;

    final String host;
    final int port = MIRROR_PORT;
    final Display display;
    final DisplayManagerHolder displayState = DisplayManagerHolder.getInstance();
    final MirrorCallback callback;
    final ByteBuffer timestampBuffer = ByteBuffer.allocate(8);
    /** Payload length, frame type, two zero bytes and the timestamp. */
    final ByteBuffer headerBuffer = ByteBuffer.allocate(16);
    byte[] frameBuffer = new byte[64 * 1024];
    volatile int errorCode;
    VirtualDisplay virtualDisplay;
    volatile int width;
    volatile int height;
    int density;
    /** The encoder is (re)built before the next drain; true at first, so the first pass builds it. */
    volatile boolean restartRequested = true;

    MirrorSession(String host, Display display, MirrorCallback callback) {
        this.host = host;
        this.display = display;
        this.callback = callback;
        measure();
    }

    /** Asks for a restart when the display's size has changed since the encoder was built. */
    void onDrainLoop() {
        int oldWidth = width;
        int oldHeight = height;
        measure();
        if (width != oldWidth || height != oldHeight) {
            restartRequested = true;
        }
    }

    /** The display's size, rounded down to even numbers as the encoder needs. */
    private void measure() {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        width = metrics.widthPixels & ~1;
        height = metrics.heightPixels & ~1;
        density = metrics.densityDpi;
    }
}
