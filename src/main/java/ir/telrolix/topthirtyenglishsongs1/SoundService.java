/*
 * SoundService owns the one MediaPlayer and its Equalizer. playSong releases the old pair, loads
 * "songN" from res/raw, saves N as CURRENT_SONG and starts it; every later change passes through
 * setState, onCompletion or stopPlayback. Each of these broadcasts so the player screens can
 * redraw. The service publishes itself and its player in App, and screens call it directly through
 * those fields or bind through LocalBinder. Next and previous wrap around the number of raw files.
 */
package ir.telrolix.topthirtyenglishsongs1;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Binder;
import android.os.IBinder;

/**
 * Plays the songs in res/raw ("song" + n) for both player screens. Every change of song or state
 * is announced with the pre_action + ACTION_PLAY_PAUSE broadcast, and stopPlayback with
 * pre_action + ACTION_CLOSE.
 */
public class SoundService extends Service implements MediaPlayer.OnCompletionListener {

    public class LocalBinder extends Binder {
        public SoundService getService() {
            return SoundService.this;
        }
    }

    private final LocalBinder binder = new LocalBinder();
    public MediaPlayer mediaPlayer;
    public Equalizer equalizer;
    public int currentSong;
    public int duration;
    /**
     * 0 nothing prepared or stopped, 1 paused, 2 playing.
     */
    public int state;

    @Override
    public void onCreate() {
        super.onCreate();
        // Other code finds the service through this field instead of a binding, so it must be set
        // before any start command runs.
        App.getInstance().serviceInstance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command replays the stored song from 0. START_NOT_STICKY means the system
        // does not recreate the service after killing it.
        playSong(App.getInstance().prefs.getInt(App.CURRENT_SONG, 1));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        App.getInstance().serviceInstance = null;
        super.onDestroy();
    }

    public void playSong(int n) {
        // Releasing first also drops the equalizer, so setEqualizer below builds a new one on the
        // new player's audio session.
        releasePlayer();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier("song" + n, "raw", getPackageName()));
        mediaPlayer.setOnCompletionListener(this);
        currentSong = n;
        // Saving the number means the next start command, or the next app start, replays this
        // song.
        App.getInstance().editor.putInt(App.CURRENT_SONG, n);
        App.getInstance().editor.apply();
        App.getInstance().mediaPlayer = mediaPlayer;
        // Cached once per song; fastForward uses it as its upper bound.
        duration = mediaPlayer.getDuration();
        // A new player starts with looping off, so repeat mode 1 must be applied again for each
        // song.
        updateRepeatMode();
        String preset = App.getInstance().prefs.getString(App.EQUALIZER, "99");
        if (!preset.equals("99")) {
            setEqualizer(Short.parseShort(preset));
        }
        // Starting playback goes through setState so the screens get the PLAY_PAUSE broadcast.
        setState(2);
    }

    public boolean isPrepared() {
        return state != 0;
    }

    public int getPosition() {
        return mediaPlayer == null ? -1 : mediaPlayer.getCurrentPosition();
    }

    /**
     * 1 pauses, 2 plays on.
     */
    public void setState(int s) {
        // setState calls mediaPlayer directly, so it needs a loaded song. Values other than 1 and
        // 2 only store the state and announce.
        if (s == 1) {
            mediaPlayer.pause();
        } else if (s == 2) {
            mediaPlayer.start();
        }
        state = s;
        announce(App.ACTION_PLAY_PAUSE);
    }

    public void playNext() {
        // Example with 3 songs: 3 % 3 + 1 = 1 wraps to the first song, and 1 % 3 + 1 = 2.
        playSong(currentSong % songCount() + 1);
    }

    public void playPrevious() {
        // From song 1 it wraps to the last song, songCount() = 3 with three files.
        playSong(currentSong > 1 ? currentSong - 1 : songCount());
    }

    /**
     * The number of raw "songN" files, counted from 1 until one is missing.
     */
    private int songCount() {
        int count = 0;
        // The resources are scanned again on every next or previous, so the count always matches
        // the raw files.
        while (getResources().getIdentifier("song" + (count + 1), "raw", getPackageName()) != 0) {
            count++;
        }
        return count;
    }

    /**
     * Moves 5 s forward and returns the new position; -1, without seeking, past the end or when
     * no song is prepared.
     */
    public int fastForward() {
        if (!isPrepared()) {
            return -1;
        }
        // Example on a 20000 ms song: at 17000 the target is 22000, beyond duration, so it returns
        // -1 and stays put; at 6000 it seeks to 11000.
        int position = mediaPlayer.getCurrentPosition() + 5000;
        if (position > duration) {
            return -1;
        }
        mediaPlayer.seekTo(position);
        return position;
    }

    /**
     * Moves 5 s back, not before 0, and returns the new position; -1 when no song is prepared.
     */
    public int rewind() {
        if (!isPrepared()) {
            return -1;
        }
        // Example: at 3000 ms, 3000 - 5000 is clamped to 0.
        int position = Math.max(0, mediaPlayer.getCurrentPosition() - 5000);
        mediaPlayer.seekTo(position);
        return position;
    }

    public void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }

    public void setEqualizer(short preset) {
        if (equalizer == null) {
            // Created on the first preset choice for the current player's audio session and reused
            // until releasePlayer clears it.
            equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
            equalizer.setEnabled(true);
        }
        equalizer.usePreset(preset);
    }

    /**
     * Mode 1 loops the current song; modes 0 and 2 are handled when it ends (onCompletion).
     */
    public void updateRepeatMode() {
        if (mediaPlayer != null) {
            // The setting is read on every call, so a screen that changes REPEAT_MODE must call
            // this for the playing song to follow.
            mediaPlayer.setLooping(App.getInstance().prefs.getInt(App.REPEAT_MODE, 0) == 1);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Mode 2 moves on, and past the last song it wraps to the first.
        if (App.getInstance().prefs.getInt(App.REPEAT_MODE, 0) == 2) {
            playNext();
        } else {
            // State 1 rather than 0 keeps isPrepared true, so the finished song can still be
            // sought or played again.
            state = 1;
            announce(App.ACTION_PLAY_PAUSE);
        }
    }

    public void stopPlayback() {
        // After stopSelf, onDestroy calls releasePlayer again; the nulled fields make that second
        // call do nothing.
        releasePlayer();
        state = 0;
        announce(App.ACTION_CLOSE);
        stopSelf();
    }

    private void releasePlayer() {
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The App mirror is cleared even when there was no player, so App never keeps a released
        // one.
        App.getInstance().mediaPlayer = null;
    }

    private void announce(String action) {
        // The full action is the pre_action string plus the ending, and receivers must register
        // the same joined name.
        sendBroadcast(new Intent(getString(R.string.pre_action) + action));
    }
}
