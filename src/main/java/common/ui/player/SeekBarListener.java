/*
 * Sends a user's drag of a player screen's seek bar to the running SoundService, which it reaches
 * through App's shared serviceInstance field instead of a binding. Progress that the screen's own
 * update loop sets arrives with fromUser false and is skipped, so those updates never seek.
 */
package common.ui.player;

import android.app.Activity;
import android.widget.SeekBar;

import ir.telrolix.topthirtyenglishsongs1.App;
import ir.telrolix.topthirtyenglishsongs1.SoundService;

/**
 * Seeks the song to the bar's progress (ms) when the user moves the bar of a player screen; the
 * screen's own update loop then shows the new time and lines.
 */
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public SeekBarListener(Activity screen) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        SoundService service = App.getInstance().serviceInstance;
        // isPrepared is state != 0, so nothing seeks before the first song or after stopPlayback;
        // a null service means it is not running.
        if (fromUser && service != null && service.isPrepared()) {
            service.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
