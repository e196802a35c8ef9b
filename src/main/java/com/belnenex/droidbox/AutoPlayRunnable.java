package com.belnenex.droidbox;

import java.io.File;

/**
 * Slide show loop: each round passes "play" to ImageControl.sendMediaControl, advances with message 2
 * and waits 5 s. It ends when autoPlaying is cleared or playback is closed or paused.
 */
class AutoPlayRunnable implements Runnable {

    final ImageControl control;

    AutoPlayRunnable(ImageControl control) {
        this.control = control;
    }

    @Override
    public void run() {
        do {
            if (!control.autoPlaying) {
                break;
            }
            if (control.playState.closed || control.paused) {
                control.handler.sendEmptyMessage(1);
                control.autoPlaying = false;
                break;
            }
            try {
                control.sendMediaControl("play");
                control.handler.sendEmptyMessage(2);
                Thread.sleep(5000);
                if (!control.finished) {
                    // keep playing only while the receiver still reports this image
                    String imagename = ((File) control.galleryAdapter.getItem(control.currentIndex)).getName();
                    // The status must name the current image and end with "$". Otherwise the play
                    // button comes back, and continue reaches the autoPlaying check, which ends
                    // the loop.
                    if (control.playingStatus == null || !control.playingStatus.contains(imagename) || !control.playingStatus.endsWith("$")) {
                        control.handler.sendEmptyMessage(1);
                        control.autoPlaying = false;
                        continue;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (true);
    }
}
