/*
 * Sends volume bar drags to the box as they happen, storing the level on RemotePlayer before
 * sending it.
 */
package com.belnenex.droidbox;

import android.widget.SeekBar;

/**
 * Dragging the volume bar sets the box's volume.
 */
class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {

    final RemotePlayer player;

    VolumeSeekListener(RemotePlayer player) {
        this.player = player;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Moves made in code, not by the user's finger, send nothing.
        if (fromUser) {
            player.volumeLevel = progress;
            player.setVolume(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
