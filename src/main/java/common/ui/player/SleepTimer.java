/*
 * Counts down from the length the screen picks. Each tick rewrites the remaining time on the
 * screen in Persian digits through TextFormatter, and the end stops playback through App's shared
 * service reference.
 */
package common.ui.player;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.TextView;

import ir.telrolix.topthirtyenglishsongs1.App;
import ir.telrolix.topthirtyenglishsongs1.R;
import ir.telrolix.topthirtyenglishsongs1.SoundService;

import java.util.concurrent.TimeUnit;

/**
 * The sleep timer of a player screen: shows the time left in R.id.tv_timer_value and stops
 * playback when it ends.
 */
public class SleepTimer extends CountDownTimer {
    private final Activity screen;

    public SleepTimer(Activity screen, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.screen = screen;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Example: 299000 ms gives toMinutes 4 and toSeconds 299 % 60 = 59, so "04:59". Times of
        // an hour or more show minutes past 59, such as "60:00".
        String left = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60);
        ((TextView) screen.findViewById(R.id.tv_timer_value)).setText(TextFormatter.format(left));
    }

    @Override
    public void onFinish() {
        // The service may already have stopped and cleared itself from App, in which case the end
        // does nothing.
        SoundService service = App.getInstance().serviceInstance;
        if (service != null) {
            service.stopPlayback();
        }
    }
}
