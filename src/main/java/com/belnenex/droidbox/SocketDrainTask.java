package com.belnenex.droidbox;

/**
 * The player's worker: drains what the socket holds, then while a track is open asks the box for
 * its position once a second, and plays the next track when one ends.
 */
class SocketDrainTask implements Runnable {

    final RemotePlayer player;

    SocketDrainTask(RemotePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.drainSocket();
        while (!player.finishing) {
            if (player.mediaOpened) {
                int position = player.getCurrentPosition();
                player.currentPosition = position;
                player.handler.sendEmptyMessage(0);
                if (player.autoPlay && player.duration > 0 && position >= player.duration
                        && player.fileAdapter != null) {
                    player.mediaOpened = false;
                    player.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            player.playNext();
                        }
                    });
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
