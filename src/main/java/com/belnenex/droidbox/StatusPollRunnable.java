/*
 * Polls the receiver's playing status every second and stores it in control.playingStatus, which
 * AutoPlayRunnable reads. When watchRemote is set and the status contains "@", it marks
 * remotePlaying and sends message 4 to show the play button. It stops polling then unless auto
 * play is running.
 */
package com.belnenex.droidbox;

class StatusPollRunnable implements Runnable {

    final ImageControl control;

    StatusPollRunnable(ImageControl control) {
        this.control = control;
    }

    @Override
    public void run() {
        // Counts every failure, not only ones in a row; the sixth ends the loop, and a failure
        // skips the sleep, so the next poll is immediate.
        int networkErrorCount = 0;
        do {
            if (control.finished) {
                break;
            }

            try {
                control.playingStatus = control.getPlayingStatus();
                if (control.watchRemote && control.playingStatus != null && control.playingStatus.contains("@")) {
                    control.remotePlaying = true;
                    control.handler.sendEmptyMessage(4);
                    if (!control.autoPlaying) {
                        break;
                    }
                }
                Thread.sleep(1000);
            } catch (Exception ex) {
                networkErrorCount += 1;
                if (networkErrorCount > 5) {
                    break;
                }

            }

        } while (true);
    }
}
