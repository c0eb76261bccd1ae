/*
 * Starts the app and its launcher under Robolectric, taps the first song and runs the synced
 * player for 6 s with SoundService hosted by PlayerHost. It then prints the title, the artist,
 * every lyric line with the lit one marked, and the time shown against the duration.
 */
package ir.telrolix.topthirtyenglishsongs1;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start, with Robolectric as its host: `mvn -B test -Dtest=AppStart`. It starts the
 * application and the launcher as Android does, taps the first song, does the host's part for
 * SoundService (PlayerHost), lets song 1 play a few seconds and prints what the player shows.
 */
public class AppStart extends PlayerHost {

    @Test
    public void start() {
        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Item 0 is song 1, and a tap opens musicPlayer_Activity2.
        shadowOf(list.getListView()).performItemClick(0);
        // The launcher's startActivity is only recorded, so the test builds the screen from that
        // recorded intent.
        musicPlayer_Activity2 screen = show(musicPlayer_Activity2.class, shadowOf(list).getNextStartedActivity());
        // Advances the main looper's clock by 6 s so the player's timed updates run.
        run(6000);

        System.out.println("title:  " + screen.titleView.getText());
        System.out.println("artist: " + screen.artistView.getText());
        for (int i = 0; i < screen.songLayout.getChildCount(); i++) {
            TextView line = (TextView) screen.songLayout.getChildAt(i);
            // A line drawn in #FFC300 is printed with ">>" as the lit one.
            boolean lit = line.getCurrentTextColor() == Color.parseColor("#FFC300");
            System.out.println((lit ? "  >> " : "     ") + line.getText());
        }
        System.out.println("time:   " + screen.currentTimeView.getText() + " / " + screen.durationView.getText());
    }
}
