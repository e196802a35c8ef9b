package com.belnenex.droidbox;

/**
 * The image viewer's slide-show state shared with its worker threads.
 */
class PlayState {
    /** The viewer is closing. */
    volatile boolean closed;
    /** The gallery moved to another position during a slide show. */
    volatile boolean positionChanged;
}
