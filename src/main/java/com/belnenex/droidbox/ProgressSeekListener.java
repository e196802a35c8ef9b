package com.belnenex.droidbox;

import android.widget.SeekBar;

/**
 * Letting go of the progress bar seeks the box to where the user dragged it (the poll may move
 * the bar meanwhile).
 */
class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {

    final RemotePlayer player;

    ProgressSeekListener(RemotePlayer player) {
        this.player = player;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            player.seekTarget = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (player.seekTarget >= 0) {
            player.seekTo((int) player.seekTarget);
        }
        player.seekTarget = -1;
    }
}
