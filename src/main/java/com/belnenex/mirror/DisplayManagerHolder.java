package com.belnenex.mirror;

import android.media.projection.MediaProjection;

/**
 * Keeps the screen-capture grant between the consent screen and the capture service, and whether
 * the service runs.
 */
public class DisplayManagerHolder {

    private static DisplayManagerHolder instance;
    private volatile MediaProjection mediaProjection;
    private volatile boolean started;

    public static synchronized DisplayManagerHolder getInstance() {
        if (instance == null) {
            instance = new DisplayManagerHolder();
        }
        return instance;
    }

    public boolean isStarted() {
        return started;
    }

    void setStarted(boolean started) {
        this.started = started;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    /** A virtual display can be made: capture was granted. */
    boolean isReady() {
        return mediaProjection != null;
    }
}
