package com.belnenex.droidbox;

import android.widget.SeekBar;

/**
 * Letting go of the progress bar seeks the box to that position.
 */
class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {

    final RemotePlayer player;

    ProgressSeekListener(RemotePlayer player) {
        this.player = player;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        player.seekTo(seekBar.getProgress());
    }
}
