/*
 * Main-thread handler that copies RemotePlayer's polled fields into its seek bars and position
 * text; the message code picks which fields.
 */
package com.belnenex.droidbox;

import android.os.Handler;
import android.os.Message;

/**
 * Shows the box's playback state on the player: 0 the position (bar and text), 1 the volume,
 * 2 the duration.
 */
class PlayerHandler extends Handler {

    final RemotePlayer player;

    PlayerHandler(RemotePlayer player) {
        this.player = player;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
            player.progressSeekBar.setProgress(player.currentPosition);
            // Negative positions show as zero time, though the bar receives the raw value.
            player.positionText.setText(player.formatTime(Math.max(0, player.currentPosition)));
            break;
        case 1:
            player.volumeSeekBar.setMax(player.volumeMax);
            player.volumeSeekBar.setProgress(player.volumeLevel);
            break;
        case 2:
            // The bar's maximum is the duration, so positions from message 0 map onto it in the
            // same unit.
            player.progressSeekBar.setMax(player.duration);
            break;
        default:
            break;
        }
    }
}
