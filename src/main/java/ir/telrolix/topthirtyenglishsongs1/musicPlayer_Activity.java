/*
 * Full-screen player screen that shows one song's title, icon and lyrics and drives playback held
 * by SoundService. onCreate takes the song number from the "tag" extra, saves it as
 * App.CURRENT_SONG in the shared preferences and fills the views. onResume then starts the service
 * or binds to it, and the ServiceConnection stores the service and calls updatePlayerUi.
 * updatePlayerUi copies the service's state, duration and position into the views and schedules
 * progressUpdater to run every second. Button handlers forward to the service and save repeat,
 * equalizer, font size and favorites in preferences, and actionReceiver sends broadcast actions to
 * the same handlers with a null view.
 */
package ir.telrolix.topthirtyenglishsongs1;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

import android.app.ActionBar;
import android.app.Activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

import common.ui.player.SeekBarListener;
import common.ui.player.SleepTimer;
import common.ui.player.TextFormatter;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class musicPlayer_Activity extends Activity {
    /**
     * Both values are in milliseconds as read from the service, so seekBar progress and max use
     * the same unit.
     */
    public int songDuration, songPosition;
    public SoundService soundService = null;
    /**
     * Set only by the connection callbacks and unbindFromService; most code checks
     * isServiceBound() instead, which also requires the service to report prepared.
     */
    public boolean serviceBound = false;
    /**
     * Non-null while the progressUpdater loop has been started; onPause and closeClicked remove
     * the callback and null it so updatePlayerUi creates a fresh handler on the next refresh.
     */
    public Handler progressHandler;
    public SeekBar seekBar;

    //====View Holder

    public ImageView playPauseButton, repeatButton, iconView, timerButton, heartButton;
    public TextView durationView;
    public TextView currentTimeView, timerLabelView, timerValueView, lyricsView, titleView;
    /**
     * Lyrics with each "%" turned into a line break; the search highlighting in onCreate locates
     * matches in this string.
     */
    public String lyricsText;

    public AdView adView;

    //==================================
    //region ======================= Activity life cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_music_player_);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        adView = findViewById(R.id.adView3);
        AdRequest ad = new AdRequest.Builder().build();
        adView.loadAd(ad);


        // Static reference to the live screen; the main screen's flag is cleared here while this
        // one is shown.
        instance = this;
        MainActivity mainActivity = MainActivity.instance;
        if (mainActivity != null) {
            mainActivity.active = false;
        }

        // An index of 0 is moved to 1, so songs are numbered from 1 and the resource key below is
        // "song1" at the lowest.
        int selectedIndex = Integer.parseInt(getIntent().getStringExtra("tag"));
        if (selectedIndex == 0) {
            selectedIndex += 1;
        }
        App.getInstance().editor.putInt(App.CURRENT_SONG, selectedIndex);
        App.getInstance().editor.apply();

        // Base name for every per-song resource: key + "_text" for lyrics, key + "_en" for the
        // English title, key alone for the local title and the icon drawable.
        String key = "song" + selectedIndex;

        lyricsText = App.getInstance().getResourceString(key + "_text").replaceAll("%", "\n");

        ImageView img_backward = findViewById(R.id.iv_bw);
        ImageView img_forward = findViewById(R.id.iv_fw);

        if (App.getInstance().prefs.getBoolean(App.SHOW_SKIP_BUTTONS, false)) {
            img_backward.setVisibility(View.VISIBLE);
            img_forward.setVisibility(View.VISIBLE);
        } else {
            img_backward.setVisibility(View.GONE);
            img_forward.setVisibility(View.GONE);
        }

        LinearLayout lneq = findViewById(R.id.lneq);
        // "99" is the marker for no equalizer selected, which hides the whole equalizer row and
        // its spacer; any other value is an index into equalizerNames.
        String check_eq = App.getInstance().prefs.getString(App.EQUALIZER, "99");
        if (check_eq.equalsIgnoreCase("99")) {
            lneq.setVisibility(View.GONE);
            Space speq = findViewById(R.id.speq);
            speq.setVisibility(View.GONE);
        } else {
            TextView tveq = findViewById(R.id.tveq);
            int currentEQ = Integer.parseInt(check_eq);
            tveq.setText(App.getInstance().equalizerNames.get(currentEQ));
        }

        seekBar = findViewById(R.id.seekBar);
        titleView = findViewById(R.id.tv_title);
        lyricsView = findViewById(R.id.tv_lyrics);
        durationView = findViewById(R.id.tv_duration);
        currentTimeView = findViewById(R.id.tv_current);
        timerLabelView = findViewById(R.id.tv_timer);
        timerValueView = findViewById(R.id.tv_timer_value);
        currentTimeView.setText(TextFormatter.format("00:00"));
        playPauseButton = findViewById(R.id.iv_play_pause);
        repeatButton = findViewById(R.id.iv_repeat_onoff);
        iconView = findViewById(R.id.iv_icon);
        heartButton = findViewById(R.id.iv_heart);
        timerButton = findViewById(R.id.iv_timer);

        // Stored mode 0, 1 or 2 picks the off, repeat-this and repeat icons; any other value
        // leaves the layout's default background.
        int repeatMode = App.getInstance().prefs.getInt(App.REPEAT_MODE, 0);
        if (repeatMode == 0) {
            repeatButton.setBackground(null);
            repeatButton.setBackgroundResource(R.drawable.ic_repeat_off);
        }
        if (repeatMode == 1) {
            repeatButton.setBackground(null);
            repeatButton.setBackgroundResource(R.drawable.ic_repeat_this);
        }
        if (repeatMode == 2) {
            repeatButton.setBackground(null);
            repeatButton.setBackgroundResource(R.drawable.ic_repeat);
        }


        lyricsView.setMovementMethod(new ScrollingMovementMethod());

        lyricsView.setTypeface(App.getInstance().typeface);
        timerLabelView.setTypeface(App.getInstance().typeface);
        timerValueView.setTypeface(App.getInstance().typeface);
        titleView.setTypeface(App.getInstance().typeface);

        // Default 20sp; magnify_minus and magnify_plus keep it within 10 to 30 and write it back
        // under the same key.
        fontSize = App.getInstance().prefs.getInt(App.FONT_SIZE, 20);
        lyricsView.setTextSize(COMPLEX_UNIT_SP, fontSize);

        //initial heart status
        updateHeartIcon();

        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

        String title = "";
        // English titles turn "%" into ", "; local titles turn it into an Arabic comma plus space.
        if (App.getInstance().prefs.getBoolean(App.ENGLISH_TITLES, App.ENGLISH_TITLES_DEFAULT)) {
            title = App.getInstance().getResourceString(key + "_en").replaceAll("%", ", ");
        } else {
            title = App.getInstance().getResourceString(key).replaceAll("%", "\u060c ");
        }

        titleView.setText(title);


        boolean foundLyrics = false;
        Intent i = getIntent();
        // Highlighting runs only for search terms of at least 3 characters, and matching is
        // case-sensitive; with no match the plain lyrics are set below.
        if (i.hasExtra("search")) {
            String search = i.getStringExtra("search");
            if (search.length() >= 3) {
                int indexSearch = lyricsText.indexOf(search);

                if (indexSearch >= 0) {
                    foundLyrics = true;
                    SpannableString text = new SpannableString(lyricsText);
                    // Marks every match in yellow. Example: lyrics "abc xabc" and search "abc":
                    // match at 0 gets span 0..3; 0+3+1=4 is below 8, so the next search from 3
                    // finds 5; span 5..8; 5+3+1=9 reaches 8, so the loop breaks.
                    do {
                        if (indexSearch >= 0) {
                            text.setSpan(new ForegroundColorSpan(Color.YELLOW), indexSearch, indexSearch + (search.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        if ((indexSearch + search.length() + 1) >= lyricsText.length()) {
                            break;
                        }
                        indexSearch = lyricsText.indexOf(search, indexSearch + search.length());
                    } while (indexSearch != -1);
                    lyricsView.setText(text, TextView.BufferType.SPANNABLE);
                }
            }
        }

        if (!foundLyrics) {
            lyricsView.setText(lyricsText);
        }

        // Puts the scrolled lyrics back at the top after their text is replaced.
        lyricsView.scrollTo(0, 0);

        iconView.setBackground(null);
        iconView.setBackgroundResource(App.getInstance().getDrawableId(key));
    }

    /**
     * Set when onResume has to bind; onServiceConnected then switches the service to the stored
     * song if it is playing another one.
     */
    public boolean connectPending = false;
    /**
     * Set by closeClicked so onResume does not restart the service, and cleared again whenever
     * updatePlayerUi runs.
     */
    public boolean closedByUser = false;

    @Override
    public void onResume() {
        // Each action name is the pre_action string plus an App constant, and actionReceiver
        // compares the same strings; onPause unregisters it, so registration and removal must stay
        // paired.
        IntentFilter filter = new IntentFilter();
        filter.addAction(getString(R.string.pre_action) + App.ACTION_PLAY_PAUSE);
        filter.addAction(getString(R.string.pre_action) + App.ACTION_NEXT);
        filter.addAction(getString(R.string.pre_action) + App.ACTION_PREVIOUS);
        filter.addAction(getString(R.string.pre_action) + App.ACTION_CLOSE);
        registerReceiver(actionReceiver, filter);
        super.onResume();
        App.getInstance().editor.putInt("lastActivity_OnResume", 3);
        App.getInstance().editor.apply();


        // Three cases: service not running, so start it unless the user closed playback; running
        // and prepared, so play the stored song if it differs or else just refresh; running but
        // not prepared here, so bind and let the connection callback finish.
        boolean serviceRunning = App.getInstance().isServiceRunning(getPackageName() + ".SoundService");
        if (!serviceRunning) {
            if (!closedByUser) {
                App.getInstance().startSoundService();
            }
        } else {
            if (isServiceBound()) {
                int crntSong = soundService.currentSong;

                if (crntSong != App.getInstance().prefs.getInt(App.CURRENT_SONG, 1)) {
                    soundService.playSong(App.getInstance().prefs.getInt(App.CURRENT_SONG, 1));
                } else {
                    updatePlayerUi();
                }
            } else {
                connectPending = true;
                bindToService();
            }

        }
    }

    @Override
    public void onPause() {
        // Stops the once-a-second position refresh while the screen is hidden; onResume restarts
        // it through updatePlayerUi.
        unregisterReceiver(actionReceiver);
        super.onPause();
        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressUpdater);
            progressHandler = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding happens only here and in closeClicked, so the binding outlives onPause.
        unbindFromService();
    }

    //endregion =========================
    //region ======================= Button Clicks

    public void play_pause(View v) {
        // A null view comes from actionReceiver; that path never toggles playback, it only
        // refreshes the UI or binds to the service.
        if (v == null) {
            //connect to service
            if (isServiceBound()) {
                updatePlayerUi();
            } else {
                bindToService();
            }
            return;
        }

        if (isServiceBound()) {
            int state = soundService.state;
            // Toggles between states 2 and 1, showing the play icon when moving to 1 and the pause
            // icon when moving to 2. The local copy of state keeps the second check from undoing
            // the first.
            if (state == 2) {
                playPauseButton.setBackground(null);
                playPauseButton.setBackgroundResource(R.drawable.ic_play);
                soundService.setState(1);
            }

            if (state == 1) {
                playPauseButton.setBackground(null);
                playPauseButton.setBackgroundResource(R.drawable.ic_pause);
                soundService.setState(2);
            }

            // Every nonzero state returns here; only state 0, or no prepared service, goes on to
            // start the service.
            if (state != 0) {
                return;
            }
            playPauseButton.setBackground(null);
            playPauseButton.setBackgroundResource(R.drawable.ic_play);
        }
        App.getInstance().startSoundService();

    }

    public void next(View v) {
        // A null view, as sent by actionReceiver, returns without changing the song; previous does
        // the same.
        if (v == null) {
            return;
        }

        if (isServiceBound()) {
            soundService.playNext();
        } else {
            App.getInstance().startSoundService();
        }
    }

    public void previous(View v) {
        if (v == null) {
            return;
        }

        if (isServiceBound()) {
            soundService.playPrevious();
        } else {
            App.getInstance().startSoundService();
        }
    }

    public void forward(View v) {
        // fastForward and rewind return the new position, and a negative result leaves the seek
        // bar untouched.
        if (isServiceBound()) {
            int pos = soundService.fastForward();
            if (pos >= 0)
                seekBar.setProgress(pos);
        }
    }

    public void backward(View v) {
        if (isServiceBound()) {
            int pos = soundService.rewind();
            if (pos >= 0)
                seekBar.setProgress(pos);
        }
    }

    public void change_equalizer(View v) {
        // Steps to the next equalizer index and wraps to 0 at the end. Example with 5 names:
        // stored "4" becomes 5, which wraps to 0. The "99" marker becomes 100 and wraps to 0 when
        // the list is shorter than that.
        String check_eq = App.getInstance().prefs.getString(App.EQUALIZER, "99");
        short currentEQ = Short.parseShort(check_eq);
        currentEQ++;
        if (currentEQ >= App.getInstance().equalizerNames.size()) {
            currentEQ = 0;
        }
        String newEQ = App.getInstance().equalizerNames.get(currentEQ);
        TextView tveq = findViewById(R.id.tveq);
        tveq.setText(newEQ);
        App.getInstance().editor.putString(App.EQUALIZER, String.valueOf(currentEQ));
        App.getInstance().editor.apply();
        if (isServiceBound()) {
            soundService.setEqualizer(currentEQ);
        }
    }

    public void heart(View v) {
        // Favorites are one string starting with "fav:" followed by "#N#" tokens. Example:
        // "fav:#3##7#" for song 7 contains "#7#", which is removed to give "fav:#3#"; for song 5
        // "#5#" is appended instead. The "#" on both sides keeps "#1#" from matching inside
        // "#11#".
        int crnt = App.getInstance().prefs.getInt(App.CURRENT_SONG, 1);
        String headText = "#";
        String endText = headText;

        String faves = App.getInstance().prefs.getString(App.FAVORITES, "fav:");
        String newFaves = "";

        int index = faves.indexOf(headText + crnt + endText);
        if (index >= 0) {
            newFaves = faves.replaceAll(headText + crnt + endText, "");
            App.getInstance().editor.putString(App.FAVORITES, newFaves);
            App.getInstance().editor.apply();
            heartButton.setBackground(null);
            heartButton.setBackgroundResource(R.drawable.ic_heart);
        } else {
            newFaves = faves + headText + crnt + endText;
            App.getInstance().editor.putString(App.FAVORITES, newFaves);
            App.getInstance().editor.apply();
            heartButton.setBackground(null);
            heartButton.setBackgroundResource(R.drawable.ic_hearton);
        }
    }


    public void repeat_onoff(View v) {
        // Does nothing until the App holds a media player.
        if (App.getInstance().mediaPlayer == null) {
            return;
        }
        // Cycles 0, 1, 2, 0 and shows a message naming the new mode.
        int repeatMode = App.getInstance().prefs.getInt(App.REPEAT_MODE, 0);
        repeatMode++;
        if (repeatMode > 2) {
            repeatMode = 0;
        }

        App.getInstance().editor.putInt(App.REPEAT_MODE, repeatMode);
        App.getInstance().editor.apply();
        if (repeatMode == 0) {
            repeatButton.setBackground(null);
            repeatButton.setBackgroundResource(R.drawable.ic_repeat_off);
            App.showMessage(getString(R.string.repeat_0));
        }

        if (repeatMode == 1) {
            repeatButton.setBackground(null);
            repeatButton.setBackgroundResource(R.drawable.ic_repeat_this);
            App.showMessage(getString(R.string.repeat_1));
        }

        if (repeatMode == 2) {
            repeatButton.setBackground(null);
            repeatButton.setBackgroundResource(R.drawable.ic_repeat);
            App.showMessage(getString(R.string.repeat_2));
        }
        // Checks serviceBound rather than isServiceBound(), so the service hears about the change
        // once connected, even before it reports prepared.
        if (serviceBound) {
            soundService.updateRepeatMode();
        }
    }

    public int fontSize = 20;

    /**
     * Lowers the lyrics size by 1sp down to 10sp and saves it; magnify_plus mirrors this up to
     * 30sp.
     */
    public void magnify_minus(View v) {
        if (fontSize > 10) {
            fontSize -= 1;
            App.getInstance().editor.putInt(App.FONT_SIZE, fontSize);
            App.getInstance().editor.apply();
            lyricsView.setTextSize(COMPLEX_UNIT_SP, fontSize);
        }
    }

    public void magnify_plus(View v) {
        if (fontSize < 30) {
            fontSize += 1;
            App.getInstance().editor.putInt(App.FONT_SIZE, fontSize);
            App.getInstance().editor.apply();
            lyricsView.setTextSize(COMPLEX_UNIT_SP, fontSize);
        }
    }


    public void closeClicked(View v) {
        // Stops playback and drops the binding, then puts the seek bar, time text and play icon
        // back to zero and stops the refresh loop.
        closedByUser = true;
        if (isServiceBound()) {
            soundService.stopPlayback();
            unbindFromService();
        }

        playPauseButton.setBackground(null);
        playPauseButton.setBackgroundResource(R.drawable.ic_play);
        seekBar.setProgress(0);
        showCurrentTime(0);

        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressUpdater);
            progressHandler = null;
        }
    }


    public void back(View v) {
        onBackPressed();
    }

    public void gotoline(View v) {
    }


    public int timerMode = 0;
    public CountDownTimer countDownTimer;

    public void timer(View v) {
        // Cycles the sleep timer through 0, 5, 15, 30 and 60 minutes; any other value stays as it
        // is.
        switch (timerMode) {
            case 0:
                timerMode = 5;
                break;
            case 5:
                timerMode = 15;
                break;
            case 15:
                timerMode = 30;
                break;
            case 30:
                timerMode = 60;
                break;
            case 60:
                timerMode = 0;
                break;
        }
        if (timerMode == 0) {
            timerLabelView.setText(getString(R.string.timeroff));
            timerButton.setBackground(null);
            timerButton.setBackgroundResource(R.drawable.ic_timer);
            timerValueView.setVisibility(View.INVISIBLE);
            // The delay keeps the "timer off" label on screen for one second before the timer row
            // is hidden and the title returns.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    titleView.setVisibility(View.VISIBLE);
                    timerValueView.setVisibility(View.VISIBLE);
                    findViewById(R.id.ln_timer).setVisibility(View.GONE);
                }
            }, 1000);
        } else {
            titleView.setVisibility(View.GONE);
            findViewById(R.id.ln_timer).setVisibility(View.VISIBLE);
            timerValueView.setVisibility(View.VISIBLE);
            timerButton.setBackground(null);
            timerButton.setBackgroundResource(R.drawable.ic_timeron);
        }

        // Milliseconds, one second longer than the chosen minutes. For example, 5 gives
        // (5*60+1)*1000 = 301000.
        int timerMillis = (timerMode * 60 + 1) * 1000;
        // Any running countdown is cancelled first, so at most one SleepTimer from this screen is
        // active; mode 0 only cancels.
        if (timerMode == 0) {
            if (countDownTimer != null)
                countDownTimer.cancel();
        } else {
            if (countDownTimer != null)
                countDownTimer.cancel();
            countDownTimer = new SleepTimer(this, timerMillis, 1000);
            countDownTimer.start();
        }
    }


    public void save(View v) {
        // From API 23 the storage permission is checked at runtime; if it is missing the request
        // goes out with code 147 and the save is retried from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 147);
                return;
            }
        }
        try {
            // The saved file takes the song's English title plus ".mp3" in the public Downloads
            // folder, and any file of that name is deleted first.
            String key = "song" + App.getInstance().prefs.getInt(App.CURRENT_SONG, 1);
            String songfilename = App.getInstance().getResourceString(key + "_en") + ".mp3";
            App.showMessage(getString(R.string.pleasewait));
            File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File myFile = new File(downloadsFolder, songfilename);
            if (myFile.exists())
                myFile.delete();

            // The raw audio resource is looked up by the same "songN" key; a missing resource
            // gives id 0, openRawResource then throws, and the catch below shows the failure
            // message.
            int mediaRawResourceId = App.getInstance().getResources().getIdentifier(key, "raw", App.getInstance().getPackageName());
            InputStream audio = this.getResources().openRawResource(mediaRawResourceId);
            FileOutputStream fos = null;
            int read;
            byte[] buffer = new byte[1024];
            try {
                // Copies in 1024-byte chunks until read returns 0 or -1. Both streams are closed
                // even if opening the file or a write throws.
                fos = new FileOutputStream(myFile.getAbsoluteFile());
                while ((read = audio.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }
            } finally {
                audio.close();
                if (fos != null) {
                    fos.close();
                }
            }
            // Reached only when the copy finished without an exception. Any exception ends in the
            // failure message.
            App.showMessage(getString(R.string.song_saved));

        } catch (Exception e) {
            App.showMessage(getString(R.string.save_failed));
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 147 is handled, matching the code used in save; other codes are
        // ignored.
        switch (requestCode) {
            case 147: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    save(null);
                } else {
                    App.showMessage(getString(R.string.storage_rational_denied));
                }
                return;
            }
        }
    }

    //endregion =========================
    //region ======================= Service Connection

    public static musicPlayer_Activity instance;

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName service, IBinder binder) {
            // The binder is cast to SoundService.LocalBinder, so this connection works only with a
            // local binding to SoundService.
            SoundService.LocalBinder mLocalBinder = (SoundService.LocalBinder) binder;

            soundService = mLocalBinder.getService();

            serviceBound = true;
            // Completes the pending onResume case by making the service play the stored song when
            // it holds another one, then refreshes the UI either way.
            if (connectPending) {
                if (soundService.currentSong != App.getInstance().prefs.getInt(App.CURRENT_SONG, 1)) {
                    soundService.playSong(App.getInstance().prefs.getInt(App.CURRENT_SONG, 1));
                }
            }
            updatePlayerUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            serviceBound = false;
        }
    };

    public final void bindToService() {
        try {
            // Returns early only when the service is prepared, so a connected service that is not
            // yet prepared gets bindService called again.
            if (isServiceBound())
                return;
            Intent service_i = new Intent(this, SoundService.class);
            bindService(service_i, serviceConnection, BIND_AUTO_CREATE);
        } catch (Exception e) {

        }
    }


    public final void unbindFromService() {
        try {
            // Skips only when neither the flag nor the reference shows a connection; unbindService
            // throws on an unregistered connection, and the catch leaves both fields as they were.
            if (!serviceBound && soundService == null)
                return;
            unbindService(serviceConnection);
            serviceBound = false;
            soundService = null;
        } catch (Exception e) {

        }
    }

    /**
     * Needs both a service reference and isPrepared(), so this can be false while serviceBound is
     * true.
     */
    public final boolean isServiceBound() {
        return soundService != null && soundService.isPrepared();
    }


    public final void updatePlayerUi() {
        // Any successful refresh clears the closed flag, so a later onResume may start the service
        // again.
        closedByUser = false;
        if (isServiceBound()) {
            // Starts the one-second progress loop only if none is running, so repeated refreshes
            // do not stack callbacks.
            if (progressHandler == null) {
                progressHandler = new Handler();
                progressHandler.postDelayed(progressUpdater, 1000);
            }
            int state = soundService.state;
            songDuration = soundService.duration;
            songPosition = soundService.getPosition();

            // Formats milliseconds as minutes and leftover seconds. Example: 215000 ms is 3
            // minutes and 215-180=35 seconds, giving "03:35"; minutes are not capped, so 3725000
            // ms gives "62:05".
            String hms = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(songDuration),
                    TimeUnit.MILLISECONDS.toSeconds(songDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(songDuration)));

            durationView.setText(TextFormatter.format(hms));
            // The seek bar runs in milliseconds, so progressUpdater and SeekBarListener can pass
            // positions straight through.
            seekBar.setMax(songDuration); //this is the total duration in milliseconds of a song
            seekBar.setProgress(songPosition);
            showCurrentTime(songPosition);

            // States 1 and 3 show the play icon and state 2 the pause icon; other states keep the
            // current icon.
            if (state == 1) {
                playPauseButton.setBackground(null);
                playPauseButton.setBackgroundResource(R.drawable.ic_play);
            }
            if (state == 2) {
                playPauseButton.setBackground(null);
                playPauseButton.setBackgroundResource(R.drawable.ic_pause);
            }
            if (state == 3) {
                playPauseButton.setBackground(null);
                playPauseButton.setBackgroundResource(R.drawable.ic_play);
            }

            int crnt = App.getInstance().prefs.getInt(App.CURRENT_SONG, 1);
            String currentTitle = App.getInstance().prefs.getBoolean(App.ENGLISH_TITLES, App.ENGLISH_TITLES_DEFAULT)
                    ? App.getInstance().getResourceString("song" + crnt + "_en").replaceAll("%", ", ")
                    : App.getInstance().getResourceString("song" + crnt).replaceAll("%", "\u060c ");
            // The title is compared ignoring case; when the service has moved to another song,
            // title, lyrics, icon and heart are all reloaded for the stored song.
            if (!currentTitle.equalsIgnoreCase(titleView.getText().toString())) {
                String title = "";
                if (App.getInstance().prefs.getBoolean(App.ENGLISH_TITLES, App.ENGLISH_TITLES_DEFAULT)) {
                    title = App.getInstance().getResourceString("song" + crnt + "_en").replaceAll("%", ", ");
                } else {
                    title = App.getInstance().getResourceString("song" + crnt).replaceAll("%", "\u060c ");
                }
                titleView.setText(title);
                // Reloaded lyrics are plain text, so search highlighting from onCreate is not
                // carried over.
                lyricsText = App.getInstance().getResourceString("song" + crnt + "_text").replaceAll("%", "\n");
                lyricsView.setText(lyricsText);
                lyricsView.scrollTo(0, 0);

                iconView.setBackground(null);
                iconView.setBackgroundResource(App.getInstance().getDrawableId("song" + crnt));
                updateHeartIcon();
            }
        }
    }

    //endregion ======================================
    //region ======================= Seek Bar Updater

    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Keeps rescheduling itself only while the service is prepared; otherwise the loop
            // ends until onPause, closeClicked or a new handler restarts it.
            if (isServiceBound()) {
                songPosition = soundService.getPosition();
                // A position of -1 resets the bar to 0 and leaves the time text as it was.
                if (songPosition == -1) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setProgress(songPosition);
                    showCurrentTime(songPosition);
                }
                // Posts itself again one second later through the same handler.
                progressHandler.postDelayed(this, 1000);
            }
        }
    };

    public final void showCurrentTime(int pos) {
        // Same minutes and seconds formatting as the duration in updatePlayerUi, applied to the
        // current position.
        String hms = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(pos),
                TimeUnit.MILLISECONDS.toSeconds(pos) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(pos)));
        currentTimeView.setText(TextFormatter.format(hms));
    }

    //endregion ===========================
    //region  ==================== BroadcastReceivers

    public BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each check compares the full action string; a match calls the handler with a null
            // view, which play_pause, next and previous treat differently from a tap.
            if (intent.getAction().equals(getString(R.string.pre_action) + App.ACTION_PLAY_PAUSE)) {
                play_pause(null);
            }
            if (intent.getAction().equals(getString(R.string.pre_action) + App.ACTION_NEXT)) {
                next(null);
            }
            if (intent.getAction().equals(getString(R.string.pre_action) + App.ACTION_PREVIOUS)) {
                previous(null);
            }
            if (intent.getAction().equals(getString(R.string.pre_action) + App.ACTION_CLOSE)) {
                closeClicked(null);
            }
        }
    };

    //endregion



    public final void updateHeartIcon() {
        //update heart status
        String favs = App.getInstance().prefs.getString(App.FAVORITES, "fav:");
        int crnt = App.getInstance().prefs.getInt(App.CURRENT_SONG, 1);
        // Searches for the same "#N#" token that heart() adds and removes, so the icon matches the
        // stored favorites.
        String searchStr = "#".concat(String.valueOf(crnt).concat("#"));
        int i = favs.indexOf(searchStr);
        if (i >= 0) {
            heartButton.setBackground(null);
            heartButton.setBackgroundResource(R.drawable.ic_hearton);
        } else {
            heartButton.setBackground(null);
            heartButton.setBackgroundResource(R.drawable.ic_heart);
        }
    }



}
