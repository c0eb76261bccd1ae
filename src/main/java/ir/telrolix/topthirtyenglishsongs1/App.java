/*
 * Set up once in onCreate and reached everywhere through the static getInstance, App holds the
 * settings store with a single shared editor, the preset names and two mirrors of the playback
 * state. SoundService fills those mirrors: serviceInstance while it lives and mediaPlayer while a
 * song is loaded. Screens and helpers read them to control playback without binding. Song strings,
 * drawables and raw files are found by name at run time through getIdentifier, so adding "songN"
 * resources extends the catalogue.
 */
package ir.telrolix.topthirtyenglishsongs1;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The application: settings, fonts, equalizer preset names and the shared playback state that
 * both player screens and SoundService read.
 */
public class App extends Application {

    // Setting keys. CURRENT_SONG is the song number from 1; EQUALIZER the preset index as a
    // string ("99" = none); REPEAT_MODE 0 off, 1 this song, 2 all; FAVORITES "fav:" + "#n#" entries.
    public static final String CURRENT_SONG = "current_song";
    public static final String EQUALIZER = "equalizer";
    public static final String SHOW_SKIP_BUTTONS = "show_skip_buttons";
    public static final String REPEAT_MODE = "repeat_mode";
    public static final String FONT_SIZE = "font_size";
    public static final String ENGLISH_TITLES = "english_titles";
    public static final boolean ENGLISH_TITLES_DEFAULT = false;
    public static final String FAVORITES = "favorites";

    // Endings of the broadcast actions; senders and receivers put R.string.pre_action before them.
    public static final String ACTION_PLAY_PAUSE = "PLAY_PAUSE";
    public static final String ACTION_NEXT = "NEXT";
    public static final String ACTION_PREVIOUS = "PREVIOUS";
    public static final String ACTION_CLOSE = "CLOSE";

    /**
     * Null until onCreate runs, so getInstance, showMessage and every caller need the Application
     * to have been created first.
     */
    private static App instance;

    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    public Typeface typeface;
    public ArrayList<String> equalizerNames = new ArrayList<>();
    /**
     * Set by SoundService.playSong and cleared by its releasePlayer; null means no song is loaded.
     */
    public MediaPlayer mediaPlayer;
    /**
     * SoundService sets this in its onCreate and clears it in its onDestroy; callers must check it
     * for null.
     */
    public SoundService serviceInstance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        editor = prefs.edit();
        typeface = Typeface.DEFAULT;
        // The temporary equalizer on session 0 exists only to read the preset names and is
        // released right after. A name's index in equalizerNames is the preset number that
        // SoundService.setEqualizer takes and that the EQUALIZER setting stores.
        Equalizer equalizer = new Equalizer(0, 0);
        for (short i = 0; i < equalizer.getNumberOfPresets(); i++) {
            equalizerNames.add(equalizer.getPresetName(i));
        }
        equalizer.release();
    }

    /**
     * The string resource of that name, or "" when the app has none.
     */
    public String getResourceString(String name) {
        int id = getResources().getIdentifier(name, "string", getPackageName());
        // getIdentifier returns 0 when no resource has that name. MainActivity relies on the empty
        // result to find the end of the song list.
        return id == 0 ? "" : getString(id);
    }

    public int getDrawableId(String name) {
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }

    /**
     * True when every letter of the text is Latin; otherwise the text is Persian.
     */
    public boolean isEnglish(String text) {
        // \P{L} matches any non-letter, so digits, spaces, punctuation and the empty string all
        // count as English. One Persian letter makes the result false.
        return text.matches("[\\p{IsLatin}\\P{L}]*");
    }

    public boolean isServiceRunning(String className) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Compares full class names, so the caller must pass a name such as
        // SoundService.class.getName().
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts SoundService, which plays the song stored under CURRENT_SONG.
     */
    public void startSoundService() {
        // Each call reaches SoundService.onStartCommand, which restarts that song from the
        // beginning even if it is already playing.
        startService(new Intent(this, SoundService.class));
    }

    public static void showMessage(String text) {
        Toast.makeText(instance, text, Toast.LENGTH_SHORT).show();
    }
}
