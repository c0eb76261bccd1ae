/*
 * Drives musicPlayer_Activity from the outside. Settings are put in the shared prefs before a
 * screen opens, buttons are clicked by text or view id, and the main looper is run so
 * SoundService's broadcasts reach the screen. The assertions then read the views, the drawables
 * behind them (picture), App's player and the stored settings. Songs last 20 s and the device has
 * the three presets from PlayerHost, and every expected number below follows from those two facts.
 */
package ir.telrolix.topthirtyenglishsongs1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * musicPlayer_Activity, the plain lyrics player, opened from its intent with the real App and
 * SoundService.
 */
public class PlainPlayerTest extends PlayerHost {

    /**
     * A plain open carries no "search" extra.
     */
    public musicPlayer_Activity open(int song) {
        return open(musicPlayer_Activity.class, song, null);
    }

    /**
     * Matches visible touchable Buttons by their label, so a label change in the layout breaks the
     * test. run(0) then delivers the broadcasts the click caused.
     */
    public void press(musicPlayer_Activity screen, String word) {
        for (View view : screen.findViewById(android.R.id.content).getTouchables()) {
            if (view instanceof Button && word.contentEquals(((Button) view).getText())) {
                view.performClick();
            }
        }
        run(0);
    }

    @Test
    public void opensTheSongWithItsSettingsAndPlaysIt() {
        // Every setting is changed from its default so that each one shows on the opened screen.
        App.getInstance().editor.putBoolean(App.SHOW_SKIP_BUTTONS, true).putInt(App.FONT_SIZE, 25)
                .putInt(App.REPEAT_MODE, 1).putString(App.FAVORITES, "fav:#2#").putString(App.EQUALIZER, "1").apply();
        musicPlayer_Activity screen = open(2);

        assertEquals("سم رید\u060c قایق کاغذی", screen.titleView.getText().toString());
        assertTrue(screen.lyricsView.getText().toString().startsWith("Paper boats along the stream\nCarry every little dream\n"));
        assertEquals(R.drawable.song2, picture(screen.iconView));
        assertEquals(R.drawable.ic_hearton, picture(screen.heartButton));
        assertEquals(R.drawable.ic_repeat_this, picture(screen.repeatButton));
        assertEquals(25f, screen.lyricsView.getTextSize(), 0.01);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lneq).getVisibility());
        // EQUALIZER "1" selects PRESETS[1].
        assertEquals("Rock", ((TextView) screen.findViewById(R.id.tveq)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_fw).getVisibility());

        // After 3 s of play the counters read "00:03" of "00:20", and the bar's maximum equals the
        // 20000 ms length.
        run(3000);
        assertTrue(App.getInstance().mediaPlayer.isPlaying());
        assertEquals(2, App.getInstance().prefs.getInt(App.CURRENT_SONG, 0));
        assertEquals(20000, screen.seekBar.getMax());
        assertTrue(screen.seekBar.getProgress() >= 2000);
        assertEquals("۰۰:۰۳", screen.currentTimeView.getText().toString());
        assertEquals("۰۰:۲۰", screen.durationView.getText().toString());
    }

    @Test
    public void withoutSettingsTheSkipButtonsAndEqualizerRowAreHidden() {
        // With no settings: skip buttons and the equalizer row are hidden, repeat is off, the song
        // is no favorite and the font size is 20.
        musicPlayer_Activity screen = open(1);
        assertEquals(View.GONE, screen.findViewById(R.id.iv_bw).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.lneq).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.speq).getVisibility());
        assertEquals(R.drawable.ic_repeat_off, picture(screen.repeatButton));
        assertEquals(R.drawable.ic_heart, picture(screen.heartButton));
        assertEquals(20f, screen.lyricsView.getTextSize(), 0.01);
    }

    @Test
    public void searchColoursEveryMatchAndKeepsItWhilePlaying() {
        // Opened with a "search" extra, the screen colours both matches of "the" and still has
        // them after 2 s of updates.
        musicPlayer_Activity screen = open(musicPlayer_Activity.class, 1, "the");
        run(2000);
        Spanned lyrics = (Spanned) screen.lyricsView.getText();
        ForegroundColorSpan[] marks = lyrics.getSpans(0, lyrics.length(), ForegroundColorSpan.class);
        assertEquals(2, marks.length);
        assertEquals("the", lyrics.subSequence(lyrics.getSpanStart(marks[0]), lyrics.getSpanEnd(marks[0])).toString());

        // A two-letter search colours nothing.
        musicPlayer_Activity shortSearch = open(musicPlayer_Activity.class, 1, "th");
        assertFalse(shortSearch.lyricsView.getText() instanceof Spanned
                && ((Spanned) shortSearch.lyricsView.getText()).getSpans(0, 99, ForegroundColorSpan.class).length > 0);
    }

    @Test
    public void playPausePausesAndPlaysOnWithTheFittingIcon() {
        pauseAndPlayOn(open(1).playPauseButton);
    }

    @Test
    public void nextAndPreviousChangeTheSongAndWrapAtTheEnds() {
        // Song 3 of 3: Next wraps to 1 and Prev wraps back to 3, and title, lyrics and picture
        // follow each change.
        musicPlayer_Activity screen = open(3);
        press(screen, "Next");
        assertEquals(1, service.get().currentSong);
        assertEquals("نورا ویل\u060c باران آبی", screen.titleView.getText().toString());
        assertTrue(screen.lyricsView.getText().toString().startsWith("Blue rain on the window"));
        assertEquals(R.drawable.song1, picture(screen.iconView));
        press(screen, "Prev");
        assertEquals(3, service.get().currentSong);
        assertTrue(screen.lyricsView.getText().toString().startsWith("Open road beneath the sun"));
    }

    @Test
    public void skipButtonsMoveFiveSecondsAndTheSeekBarMovesTheSong() {
        App.getInstance().editor.putBoolean(App.SHOW_SKIP_BUTTONS, true).apply();
        musicPlayer_Activity screen = open(1);
        run(6000);
        // Taken after 6 s so that going back 5 s is not clamped at 0.
        int before = App.getInstance().mediaPlayer.getCurrentPosition();
        screen.findViewById(R.id.iv_fw).performClick();
        run(0);
        assertEquals(before + 5000, App.getInstance().mediaPlayer.getCurrentPosition());
        assertEquals(before + 5000, screen.seekBar.getProgress());
        screen.findViewById(R.id.iv_bw).performClick();
        run(0);
        assertEquals(before, App.getInstance().mediaPlayer.getCurrentPosition());

        SeekBar bar = screen.seekBar;
        // Calls SeekBarListener as a drag would, with fromUser true, so the service seeks to
        // 15000.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 15000, true);
        run(0);
        assertEquals(15000, App.getInstance().mediaPlayer.getCurrentPosition());
    }

    @Test
    public void equalizerSelectsTheNextPresetWrapsAndAppliesIt() {
        musicPlayer_Activity screen = open(1);
        String[] shown = new String[4];
        short[] applied = new short[4];
        // Starting from no preset, each press picks the next one and wraps after the last: 0, 1,
        // 2, 0.
        for (int i = 0; i < 4; i++) {
            press(screen, "EQ");
            shown[i] = ((TextView) screen.findViewById(R.id.tveq)).getText().toString();
            applied[i] = service.get().equalizer.getCurrentPreset();
        }
        assertArrayEquals(new String[]{"Normal", "Rock", "Jazz", "Normal"}, shown);
        assertArrayEquals(new short[]{0, 1, 2, 0}, applied);
        // The preset is kept as its index string, as App's EQUALIZER rule says.
        assertEquals("0", App.getInstance().prefs.getString(App.EQUALIZER, ""));
    }

    @Test
    public void heartAddsAndRemovesTheSongWithoutTouchingOthers() {
        // Song 13 is already a favorite. Toggling song 1 adds and removes only "#1#" and never
        // touches the "1" inside "#13#", because the entries are delimited.
        App.getInstance().editor.putString(App.FAVORITES, "fav:#13#").apply();
        musicPlayer_Activity screen = open(1);
        assertEquals(R.drawable.ic_heart, picture(screen.heartButton));
        screen.heartButton.performClick();
        assertEquals("fav:#13##1#", App.getInstance().prefs.getString(App.FAVORITES, ""));
        assertEquals(R.drawable.ic_hearton, picture(screen.heartButton));
        screen.heartButton.performClick();
        assertEquals("fav:#13#", App.getInstance().prefs.getString(App.FAVORITES, ""));
        assertEquals(R.drawable.ic_heart, picture(screen.heartButton));
    }

    @Test
    public void repeatCyclesItsModesAndActsAtTheEndOfTheSong() {
        musicPlayer_Activity screen = open(1);
        screen.repeatButton.performClick();
        assertEquals(app.getString(R.string.repeat_1), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_this, picture(screen.repeatButton));
        // 21 s is longer than the 20 s song. In mode 1 it loops, so song 1 is still playing.
        run(21000);
        assertEquals(1, service.get().currentSong);
        assertTrue(App.getInstance().mediaPlayer.isPlaying());

        screen.repeatButton.performClick();
        assertEquals(app.getString(R.string.repeat_2), ShadowToast.getTextOfLatestToast());
        // In mode 2 the end of song 1 moves on to song 2.
        run(20000);
        assertEquals(2, service.get().currentSong);
        assertEquals("سم رید\u060c قایق کاغذی", screen.titleView.getText().toString());

        screen.repeatButton.performClick();
        assertEquals(app.getString(R.string.repeat_0), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_off, picture(screen.repeatButton));
        // In mode 0 the end leaves song 2 paused with the play icon.
        run(21000);
        assertEquals(2, service.get().currentSong);
        assertFalse(App.getInstance().mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play, picture(screen.playPauseButton));
    }

    @Test
    public void fontSizeStaysWithinItsBoundsAndIsKept() {
        // Starts one below the 30 cap. Two A+ presses end at 30, and 25 A- presses end at the
        // floor of 10; each result is stored in FONT_SIZE.
        App.getInstance().editor.putInt(App.FONT_SIZE, 29).apply();
        musicPlayer_Activity screen = open(1);
        press(screen, "A+");
        press(screen, "A+");
        assertEquals(30f, screen.lyricsView.getTextSize(), 0.01);
        assertEquals(30, App.getInstance().prefs.getInt(App.FONT_SIZE, 0));
        for (int i = 0; i < 25; i++) {
            press(screen, "A-");
        }
        assertEquals(10f, screen.lyricsView.getTextSize(), 0.01);
        assertEquals(10, App.getInstance().prefs.getInt(App.FONT_SIZE, 0));
    }

    @Test
    public void sleepTimerCyclesCountsDownAndStopsTheSong() {
        musicPlayer_Activity screen = open(1);
        long[] minutes = new long[4];
        // Each press starts the next length, 5, 15, 30 and 60 minutes, and the fifth press cancels
        // the timer and restores the plain icon.
        for (int i = 0; i < 4; i++) {
            screen.timerButton.performClick();
            minutes[i] = shadowOf(screen.countDownTimer).getMillisInFuture() / 60000;
        }
        assertArrayEquals(new long[]{5, 15, 30, 60}, minutes);
        screen.timerButton.performClick();
        assertTrue(shadowOf(screen.countDownTimer).isCancelled());
        assertEquals(R.drawable.ic_timer, picture(screen.timerButton));

        screen.timerButton.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ln_timer).getVisibility());
        assertEquals(R.drawable.ic_timeron, picture(screen.timerButton));
        // 299000 ms is shown as "04:59" in Persian digits.
        shadowOf(screen.countDownTimer).invokeTick(299000);
        assertEquals("۰۴:۵۹", screen.timerValueView.getText().toString());
        // Finishing stops playback; run(0) delivers the CLOSE broadcast so the button shows play.
        shadowOf(screen.countDownTimer).invokeFinish();
        run(0);
        assertNull(App.getInstance().mediaPlayer);
        assertEquals(R.drawable.ic_play, picture(screen.playPauseButton));
    }

    @Test
    public void closeStopsAndResetsAndBackLeaves() {
        // Close releases the player and resets bar and time to zero. A later pause and resume does
        // not start SoundService again, and Back finishes the screen.
        musicPlayer_Activity screen = open(1);
        run(3000);
        press(screen, "Close");
        assertNull(App.getInstance().mediaPlayer);
        assertEquals(0, service.get().state);
        assertEquals(0, screen.seekBar.getProgress());
        assertEquals("۰۰:۰۰", screen.currentTimeView.getText().toString());
        assertEquals(R.drawable.ic_play, picture(screen.playPauseButton));
        screen.onPause();
        screen.onResume();
        assertNull(shadowOf(app).getNextStartedService());
        press(screen, "Back");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void saveCopiesTheSongToDownloadsOrAsksForThePermission() throws Exception {
        // Without the permission, Save asks for WRITE_EXTERNAL_STORAGE. The test answers with
        // request code 147, and a refusal shows a toast.
        musicPlayer_Activity screen = open(2);
        press(screen, "Save");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(147, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.storage_rational_denied), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        press(screen, "Save");
        // Once granted, the raw file is copied byte for byte into Downloads, named by the
        // "artist%title" string plus ".mp3".
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Sam Reed%Paper Boats.mp3");
        try (InputStream song = app.getResources().openRawResource(R.raw.song2)) {
            assertArrayEquals(song.readAllBytes(), Files.readAllBytes(saved.toPath()));
        }
        assertEquals(app.getString(R.string.song_saved), ShadowToast.getTextOfLatestToast());
    }
}
