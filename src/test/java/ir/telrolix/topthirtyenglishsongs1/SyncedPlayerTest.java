/*
 * Opens musicPlayer_Activity2 through PlayerHost with a song number and optional search text,
 * moves the media clock forward with run, and checks what the screen shows. The line helper reads
 * one child of songLayout, and lit collects the children whose text colour is the highlight
 * colour. UntimedApp serves empty timing strings to test a song with no timed entries. Some tests
 * also sleep in real time because the line search is limited by wall-clock time, not by the
 * simulated clock.
 */
package ir.telrolix.topthirtyenglishsongs1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * musicPlayer_Activity2, the player whose lines light in time, opened from its intent with the
 * real App and SoundService.
 */
public class SyncedPlayerTest extends PlayerHost {

    /**
     * Shorthand for opening the synced player with no search text.
     */
    public musicPlayer_Activity2 open(int song) {
        return open(musicPlayer_Activity2.class, song, null);
    }

    /**
     * Assumes every child of songLayout is a TextView holding one lyric line, in order; any other
     * child makes the cast throw ClassCastException.
     */
    public static TextView line(musicPlayer_Activity2 screen, int index) {
        return (TextView) screen.songLayout.getChildAt(index);
    }

    /**
     * The indexes of the lines shown lit.
     */
    public static List<Integer> lit(musicPlayer_Activity2 screen) {
        List<Integer> lit = new ArrayList<>();
        for (int i = 0; i < screen.songLayout.getChildCount(); i++) {
            // A line counts as lit only when its colour is exactly #FFC300; any other highlight
            // colour would not be seen here.
            if (line(screen, i).getCurrentTextColor() == Color.parseColor("#FFC300")) {
                lit.add(i);
            }
        }
        return lit;
    }

    @Test
    public void opensTheSongAndLightsEachTimedEntryInTurn() throws InterruptedException {
        musicPlayer_Activity2 screen = open(1);
        assertEquals("باران آبی", screen.titleView.getText().toString());
        assertEquals("نورا ویل", screen.artistView.getText().toString());
        // Song 1 has four lyric lines, so songLayout holds four TextViews.
        assertEquals(4, screen.songLayout.getChildCount());
        assertEquals("I count the drops at night", line(screen, 1).getText().toString());
        assertEquals(R.drawable.youtube, picture(screen.youtubeButton));
        assertEquals(R.drawable.song1, picture(screen.iconView));

        List<List<Integer>> seen = new ArrayList<>();
        // Each step moves the clock to an exact second: run advances by the target minus the
        // current position, so at a position of 1020 ms the step to 3 s runs 1980 ms, and drift
        // never builds up.
        for (int second : new int[]{1, 3, 7, 11, 19}) {
            Thread.sleep(250); // seekSegment searches the whole list at most every 200 ms of wall-clock time
            run(second * 1000 - App.getInstance().mediaPlayer.getCurrentPosition());
            seen.add(lit(screen));
        }
        assertEquals(Arrays.asList(List.of(), List.of(0), List.of(1), List.of(2, 3), List.of()), seen);
    }

    /**
     * The app with songs that have no timed entries: every "songN_s" is empty.
     */
    public static class UntimedApp extends App {
        @Override
        public String getResourceString(String name) {
            // Every resource name ending in _s gives empty text, so the songs load with no timings
            // while titles and lines still come from App.
            return name.endsWith("_s") ? "" : super.getResourceString(name);
        }
    }

    @Test
    @Config(application = UntimedApp.class)
    public void aSongWithoutTimingsPlaysAndSkipsWithNoLineLit() {
        // Set before the screen opens so that it is built with the skip buttons shown.
        App.getInstance().editor.putBoolean(App.SHOW_SKIP_BUTTONS, true).apply();
        musicPlayer_Activity2 screen = open(1);
        run(3000);
        screen.findViewById(R.id.iv_fw).performClick();
        run(1000);
        // 3000 ms played, plus a 5000 ms skip, plus 1000 ms more gives at least 9000 ms, so
        // skipping still works with no timings.
        assertTrue(App.getInstance().mediaPlayer.getCurrentPosition() >= 9000);
        assertEquals(List.of(), lit(screen));
    }

    @Test
    public void searchMarksTheMatchingLinesAndScrollsToTheFirst() {
        // Font size 30 is stored first, so the search marks are checked on lines already set to
        // the largest size.
        App.getInstance().editor.putInt(App.FONT_SIZE, 30).apply();
        musicPlayer_Activity2 screen = open(musicPlayer_Activity2.class, 2, "SAIL");
        assertEquals(List.of(1003), screen.matchIds);
        assertEquals(Color.parseColor("#1e8449"), ((ColorDrawable) line(screen, 3).getBackground()).getColor());
        assertNull(line(screen, 0).getBackground());
        assertEquals(App.getInstance().typeface, line(screen, 2).getTypeface());

        musicPlayer_Activity2 scrolled = open(musicPlayer_Activity2.class, 2, "dream");
        run(1000);
        scrolled.scrollView.computeScroll(); // Robolectric draws no frames: one step of the scroll by hand
        assertTrue(line(scrolled, 1).getTop() > 0);
        assertEquals(line(scrolled, 1).getTop(), scrolled.scrollView.getScrollY());

        musicPlayer_Activity2 shortSearch = open(musicPlayer_Activity2.class, 2, "ai");
        // Two letters give no matches, so short queries are ignored.
        assertTrue(shortSearch.matchIds.isEmpty());
    }

    @Test
    public void playPausePausesAndPlaysOnWithTheFittingIcon() {
        pauseAndPlayOn(open(1).playPauseButton);
    }

    @Test
    public void nextAndPreviousChangeTheSongAndWrapAtTheEnds() {
        musicPlayer_Activity2 screen = open(1);
        // Previous from song 1 wraps to the last song, 3, which has three lines and no video, so
        // the button shows youtubeg.
        screen.previous(screen.playPauseButton);
        run(0);
        assertEquals(3, service.get().currentSong);
        assertEquals("جاده باز", screen.titleView.getText().toString());
        assertEquals(3, screen.songLayout.getChildCount());
        assertEquals(R.drawable.youtubeg, picture(screen.youtubeButton));
        // Next from song 3 wraps back to song 1.
        screen.next(screen.playPauseButton);
        run(0);
        assertEquals(1, service.get().currentSong);
        assertEquals("Blue rain on the window", line(screen, 0).getText().toString());
        assertEquals(R.drawable.youtube, picture(screen.youtubeButton));
    }

    @Test
    public void longPressSeeksToTheLineAndGotolineLightsTheCurrentEntry() {
        musicPlayer_Activity2 screen = open(1);
        run(2000);
        line(screen, 3).performLongClick();
        run(1000);
        assertTrue(App.getInstance().mediaPlayer.getCurrentPosition() >= 9500);
        assertEquals(List.of(2, 3), lit(screen));

        // The button is made visible by hand; a click must relight the current entry and hide the
        // button again.
        screen.scrollToButton.setVisibility(View.VISIBLE);
        screen.scrollToButton.performClick();
        run(0);
        assertEquals(List.of(2, 3), lit(screen));
        assertEquals(View.GONE, screen.scrollToButton.getVisibility());
    }

    @Test
    public void skipButtonsMoveFiveSecondsAndRelightTheLines() throws InterruptedException {
        App.getInstance().editor.putBoolean(App.SHOW_SKIP_BUTTONS, true).apply();
        musicPlayer_Activity2 screen = open(1);
        run(2000);
        screen.findViewById(R.id.iv_fw).performClick();
        run(1000);
        assertEquals(List.of(1), lit(screen));
        screen.findViewById(R.id.iv_bw).performClick();
        // seekSegment searches the whole list at most once per 200 ms of wall-clock time.
        run(500);
        Thread.sleep(250);
        run(500);
        assertEquals(List.of(0), lit(screen));
    }

    @Test
    public void closeBroadcastStopsAndResetsTheScreen() {
        musicPlayer_Activity2 screen = open(1);
        run(3000);
        // Stopping the service must release the App's player and reset the screen: play icon, zero
        // progress and a zero time in Persian digits.
        service.get().stopPlayback();
        run(0);
        assertNull(App.getInstance().mediaPlayer);
        assertEquals(R.drawable.ic_play, picture(screen.playPauseButton));
        assertEquals(0, screen.seekBar.getProgress());
        assertEquals("۰۰:۰۰", screen.currentTimeView.getText().toString());
    }

    @Test
    public void videoOpensTheLinkAndPausesOrSaysThereIsNone() {
        musicPlayer_Activity2 screen = open(1);
        screen.youtubeButton.performClick();
        run(0);
        Intent video = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(Uri.parse(app.getString(R.string.song1_y)), video.getData());
        // Opening the link must pause playback, which shows as service state 1.
        assertEquals(1, service.get().state);

        // Song 3 has no video link: its button shows youtubeg, and a click only shows the novideo
        // toast and starts no activity.
        musicPlayer_Activity2 noVideo = open(3);
        assertEquals(R.drawable.youtubeg, picture(noVideo.youtubeButton));
        noVideo.youtubeButton.performClick();
        assertEquals(app.getString(R.string.novideo), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(noVideo).getNextStartedActivity());
    }

    @Test
    public void shareSendsTheLinesAndTitle() {
        musicPlayer_Activity2 screen = open(3);
        screen.sharee(null);
        // The started activity holds the ACTION_SEND intent in EXTRA_INTENT, the way a chooser
        // does, so the send intent is read from there.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("جاده باز", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "Open road beneath the sun\nMiles to go and just begun\nSing it loud and sing it long\n"));
    }

    @Test
    public void equalizerWrapsFromTheLastPresetAndAppliesIt() {
        // Preset 2 is the last one, so the first change wraps to 0 ("Normal") and the second goes
        // to 1, and each change reaches the service's equalizer.
        App.getInstance().editor.putString(App.EQUALIZER, "2").apply();
        musicPlayer_Activity2 screen = open(1);
        screen.change_equalizer(null);
        assertEquals("Normal", ((TextView) screen.findViewById(R.id.tveq)).getText().toString());
        assertEquals(0, service.get().equalizer.getCurrentPreset());
        screen.change_equalizer(null);
        assertEquals(1, service.get().equalizer.getCurrentPreset());
    }

    @Test
    public void fontSizeChangesEveryLineAndStopsAtThirty() {
        // Starting at 29, two increases reach 30 and stop there instead of 31, on every line. One
        // decrease then gives 29, which is also saved to the preferences.
        App.getInstance().editor.putInt(App.FONT_SIZE, 29).apply();
        musicPlayer_Activity2 screen = open(3);
        screen.magnify_plus(null);
        screen.magnify_plus(null);
        for (int i = 0; i < 3; i++) {
            assertEquals(30f, line(screen, i).getTextSize(), 0.01);
        }
        screen.magnify_minus(null);
        assertEquals(29f, line(screen, 2).getTextSize(), 0.01);
        assertEquals(29, App.getInstance().prefs.getInt(App.FONT_SIZE, 0));
    }

    @Test
    public void repeatCyclesOnlyWithAServiceAndTellsIt() {
        musicPlayer_Activity2 screen = open(1);
        // The first press selects repeat-this: the icon changes and the App's player loops. The
        // second press turns looping off and shows the repeat_2 toast.
        screen.repeat_onoff(null);
        assertEquals(R.drawable.ic_repeat_this, picture(screen.repeatButton));
        assertTrue(App.getInstance().mediaPlayer.isLooping());
        screen.repeat_onoff(null);
        assertFalse(App.getInstance().mediaPlayer.isLooping());
        assertEquals(app.getString(R.string.repeat_2), ShadowToast.getTextOfLatestToast());

        // After the service is destroyed a press must not cycle, so the stored mode stays at 2,
        // the value left by the two earlier presses.
        service.destroy();
        screen.repeat_onoff(null);
        assertEquals(2, App.getInstance().prefs.getInt(App.REPEAT_MODE, 0));
    }

    @Test
    public void sleepTimerReplacesTheTitleAndItsEndClosesTheScreen() {
        musicPlayer_Activity2 screen = open(1);
        // Starting the timer hides the title layout so that the countdown shows in its place.
        screen.timer(null);
        assertEquals(View.GONE, screen.titleLayout.getVisibility());
        // The countdown is driven by hand: 61000 ms left shows as 01:01 in Persian digits.
        shadowOf(screen.countDownTimer).invokeTick(61000);
        assertEquals("۰۱:۰۱", screen.timerValueView.getText().toString());
        // The timer's end stops playback (service state 0, play icon), and back then finishes the
        // screen.
        shadowOf(screen.countDownTimer).invokeFinish();
        run(0);
        assertEquals(0, service.get().state);
        assertEquals(R.drawable.ic_play, picture(screen.playPauseButton));
        screen.back(null);
        assertTrue(screen.isFinishing());
    }
}
