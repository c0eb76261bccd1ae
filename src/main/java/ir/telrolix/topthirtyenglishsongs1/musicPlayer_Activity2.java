/*
 * Shows a song's lyrics as one text view per line and colours the lines that match the current
 * playback position, while driving a bound playback service through buttons and broadcast actions.
 * loadSong builds the line views, with ids counting up from 1000, and parses the song's timing
 * string into segments. updatePlayerUi starts progressUpdater, which runs every 50 ms: it
 * refreshes the seek bar on every ninth run and moves currentSegment forward, calling seekSegment
 * to realign it with the live position. onResume registers the action receiver and starts or binds
 * the service, and serviceConnection stores the service and refreshes the UI. onPause unregisters
 * the receiver and stops the polling loop.
 */
package ir.telrolix.topthirtyenglishsongs1;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import common.ui.player.SeekBarListener;
import common.ui.player.SleepTimer;
import common.ui.player.TextFormatter;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class musicPlayer_Activity2 extends Activity {

    /**
     * The "#"-terminated timing entry that loadSong is parsing at the moment.
     */
    public String currentToken;
    public Segment currentSegment;
    /**
     * The part of the timing string that loadSong has not parsed yet; each parsed entry and its
     * "#" are cut off the front.
     */
    public String remainingText;

    /**
     * Index of currentSegment inside segments; every place that moves currentSegment updates this
     * in step.
     */
    public int segmentIndex;

    public int fontSize;

    /**
     * Set by onResume before it binds, so onServiceConnected switches the service to the stored
     * song when the service holds a different one.
     */
    public boolean bindPending = false;
    /**
     * When true, the next time progressUpdater enters a segment it scrolls to that segment's first
     * line (if autoScroll allows) and clears the flag.
     */
    public boolean scrollRequested;
    /**
     * Lines that contain this text, ignoring case, get a coloured background; onCreate sets it
     * only for queries of 3 or more characters.
     */
    public String searchQuery = "";
    public LinearLayout songLayout;

    public ScrollView scrollView;
    public ImageView youtubeButton;
    public ImageView scrollToButton;
    public TextView titleView;
    public TextView artistView;
    public TextView durationView;
    public TextView currentTimeView;
    public TextView timerLabel;
    public AdView adView;
    public ImageView playPauseButton;
    public ImageView repeatButton;
    public ImageView iconView;
    public ImageView heartIcon;
    public ImageView timerIcon;
    public SeekBar seekBar;
    public TextView timerValueView;

    public LinearLayout titleLayout;
    /**
     * Track length and last polled playback position, both in milliseconds, as reported by the
     * service.
     */
    public int duration;
    public int position;

    /**
     * A span of playback in milliseconds, start to end inclusive, with the ids of the line views
     * sung during it.
     */
    public class Segment {
        public int start;
        public int end;
        public ArrayList<Integer> tokenIds = new ArrayList<>();

        public Segment() {
            this.start = 0;
            this.end = 0;
        }
    }

    /**
     * Non-null once serviceConnection has connected; isPlaying and every playback control go
     * through it.
     */
    public SoundService soundService = null;
    public boolean serviceBound = false;
    public BroadcastReceiver actionReceiver;

    public CountDownTimer countDownTimer;
    public int timerMinutes;
    /**
     * Lines coloured at the moment, so clearHighlights(false) can whiten just these instead of
     * every line.
     */
    public ArrayList<TextView> highlightedViews;
    public ArrayList<Segment> segments;

    /**
     * Ids of lines that matched searchQuery in loadSong, in line order; the first one is scrolled
     * to.
     */
    public ArrayList<Integer> matchIds;
    /**
     * Non-null only while the polling loop is scheduled; updatePlayerUi creates it only when null,
     * so the loop is not started twice, and onPause and closeClicked set it back to null.
     */
    public Handler handler;
    /**
     * Counts polling runs from 1 to 9; the seek bar and position refresh when it is 1.
     */
    public int tickCount;
    public Runnable progressUpdater;
    public boolean hasSearch = false;
    public String shareText;
    /**
     * Set by closeClicked so that onResume does not start the service again; updatePlayerUi clears
     * it.
     */
    public boolean closed;

    /**
     * Cleared by a long-press seek so that the next segment entry consumes the scroll request
     * without scrolling, then turns back on.
     */
    public boolean autoScroll;
    /**
     * Time of the last full search in seekSegment; another full search within 200 ms is skipped.
     */
    public long lastResetTime;
    /**
     * True once the current segment's lines are coloured; while it stays true the poll does not
     * recolour them. seekSegment and clearHighlights(false) reset it.
     */
    public boolean inSegment;
    /**
     * clearHighlights(false) whitens lines only while this is true.
     */
    public boolean highlighted = true;

    /**
     * The most recently created instance, set in onCreate.
     */
    public static musicPlayer_Activity2 activeInstance;

    public void back(View view) {
        onBackPressed();
    }

    /**
     * Only creates objects here; the receiver and the polling runnable touch views and the
     * handler, so they work only after onCreate and updatePlayerUi have run.
     */
    public musicPlayer_Activity2() {
        highlightedViews = new ArrayList<>();
        segments = new ArrayList<>();
        matchIds = new ArrayList<>();
        shareText = "";

        autoScroll = true;
        scrollRequested = false;
        segmentIndex = 0;
        lastResetTime = 0;
        inSegment = false;
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each action name is the pre_action string resource followed by an App constant.
                // play_pause gets a null view, which refreshes the UI or binds instead of toggling
                // playback.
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

        tickCount = 0;
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                tickCount++;
                // Keeps currentSegment in line with the player's live position on every 50 ms run;
                // the returned line id is not used here.
                if (App.getInstance().mediaPlayer != null && App.getInstance().mediaPlayer.isPlaying()) {
                    seekSegment(App.getInstance().mediaPlayer.getCurrentPosition());
                }

                // Cycles tickCount as 1, 2, …, 9, 10→1, so the refresh below runs on every ninth
                // run, about every 450 ms.
                if (tickCount == 10) {
                    tickCount = 1;
                }
                if (tickCount == 1) {
                    if (isPlaying()) {
                        position = soundService.getPosition();
                        // The service reports -1 when it has no position, and the bar is then
                        // reset to 0.
                        if (position == -1) {
                            seekBar.setProgress(0);
                        } else {
                            seekBar.setProgress(position);
                            showPosition(position);
                        }
                    } else {
                        if (handler != null) {
                            handler.removeCallbacks(this);
                        }
                    }
                }
                // Compares the last refreshed position, not the live one, with the current
                // segment's span.
                if (currentSegment != null && position >= currentSegment.start) {
                    if (position <= currentSegment.end) {
                        // Colours the segment's lines on the first run inside its span and records
                        // them in highlightedViews for the next clear.
                        if (!inSegment) {
                            clearHighlights(false);
                            highlightedViews.clear();
                            for (int i = 0; i < currentSegment.tokenIds.size(); i++) {
                                int tokenId = currentSegment.tokenIds.get(i);
                                TextView view = findViewById(tokenId);
                                // Only the segment's last line is tested for visibility.
                                if (i + 1 == currentSegment.tokenIds.size()) {
                                    // Offer the "scroll to line" button while the segment's last line is off screen
                                    Rect rect = new Rect();
                                    scrollView.getHitRect(rect);
                                    // getLocalVisibleRect replaces the rect's contents and returns
                                    // false when no part of the view is visible on screen.
                                    if (view.getLocalVisibleRect(rect)) {
                                        if (scrollToButton.getVisibility() == View.VISIBLE) {
                                            scrollToButton.setVisibility(View.GONE);
                                        }
                                    } else {
                                        if (scrollToButton.getVisibility() == View.GONE) {
                                            scrollToButton.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                                view.setTextColor(Color.parseColor("#FFC300"));
                                highlightedViews.add(view);
                                highlighted = true;
                            }
                            // A scroll request is used up by one segment entry; after a long-press
                            // seek it turns autoScroll back on instead of scrolling.
                            if (scrollRequested) {
                                scrollRequested = false;
                                if (autoScroll) {
                                    scrollToView(highlightedViews.get(0));
                                } else {
                                    autoScroll = true;
                                }
                            }
                        }
                        inSegment = true;
                    } else {
                        // Past the segment's end: steps to the next segment if there is one (with
                        // 3 segments at index 2 it stays put) and whitens the old lines.
                        inSegment = false;
                        if (segmentIndex + 1 < segments.size()) {
                            currentSegment = segments.get(++segmentIndex);
                        }
                        clearHighlights(false);
                    }
                } else {
                    // Before the segment's start, or with no segments, the coloured lines are
                    // whitened.
                    clearHighlights(false);
                }
                // Reschedules itself, so the loop runs until removeCallbacks is called and the
                // handler is dropped.
                handler.postDelayed(this, 50);
            }
        };

        timerMinutes = 0;

        closed = false;
    }

    public final void scrollToView(TextView view) {
        // Posting to the scroll view defers the scroll until after the view's pending layout pass.
        scrollView.post(new ScrollRunnable(this, view));
    }

    /**
     * With clearAll true, every line named by any segment turns white, found by id, while
     * highlightedViews and inSegment are left as they are. With false, only the lines in
     * highlightedViews turn white; the list is emptied and inSegment is reset.
     */
    public void clearHighlights(boolean clearAll) {
        if (clearAll) {
            for (int i = 0; i < segments.size(); i++) {
                Segment segment = segments.get(i);
                for (int j = 0; j < segment.tokenIds.size(); j++) {
                    TextView tv = findViewById(segment.tokenIds.get(j));
                    tv.setTextColor(Color.parseColor("#ffffff"));
                }
            }
        } else {
            inSegment = false;
            if (highlighted) {
                if (highlightedViews.size() > 0) {
                    for (int k = 0; k < highlightedViews.size(); k++) {
                        highlightedViews.get(k).setTextColor(Color.parseColor("#ffffff"));
                    }
                    highlightedViews.clear();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        /*
         Removing window's status bar
         */

        setContentView(R.layout.activity_music_player2_);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        this.adView = findViewById(R.id.adView3);
        AdRequest adRequest = new AdRequest.Builder().build();

        this.adView.loadAd(adRequest);

        activeInstance = this;

        if (MainActivity.instance != null) {
            MainActivity.instance.active = false;
        }

        int selectedSong;
        Intent intent = getIntent();
        // The "tag" extra carries the song number as text; a missing or non-numeric value throws
        // NumberFormatException, and 0 is treated as song 1.
        selectedSong = Integer.parseInt(intent.getStringExtra("tag"));
        if (selectedSong == 0) {
            selectedSong = 1;
        }

        // Saves the chosen song as the current one; apply updates the in-memory preferences at
        // once, so the read below already sees it.
        App.getInstance().editor.putInt(App.CURRENT_SONG, selectedSong);
        App.getInstance().editor.apply();
        String song = "song" + selectedSong;

        youtubeButton = findViewById(R.id.iv_youtube);

        int lastSong = App.getInstance().prefs.getInt(App.CURRENT_SONG, 1);
        // A video link shorter than 5 characters is treated as no video, and the grey icon is
        // shown.
        if (App.getInstance().getResourceString("song" + lastSong + "_y").length() < 5) {
            youtubeButton.setBackground(null);
            youtubeButton.setBackgroundResource(R.drawable.youtubeg);
        }

        scrollView = findViewById(R.id.scr);
        scrollToButton = findViewById(R.id.iv_scrollto);
        scrollToButton.setVisibility(View.GONE);
        titleLayout = findViewById(R.id.ln_titlee);
        ImageView bw = findViewById(R.id.iv_bw);
        ImageView fw = findViewById(R.id.iv_fw);
        if (App.getInstance().prefs.getBoolean(App.SHOW_SKIP_BUTTONS, false)) {
            bw.setVisibility(View.VISIBLE);
            fw.setVisibility(View.VISIBLE);
        } else {
            bw.setVisibility(View.GONE);
            fw.setVisibility(View.GONE);
        }
        LinearLayout llequalizer = findViewById(R.id.lneq);
        // A stored equalizer value of "99" means none is chosen and hides the equalizer row; any
        // other value indexes equalizerNames.
        String eq = App.getInstance().prefs.getString(App.EQUALIZER, "99");
        if (eq.equalsIgnoreCase("99")) {
            llequalizer.setVisibility(View.GONE);
            Space speq = findViewById(R.id.speq);
            speq.setVisibility(View.GONE);
        } else {
            TextView tveq = findViewById(R.id.tveq);
            tveq.setText(App.getInstance().equalizerNames.get(Integer.parseInt(eq)));
        }

        seekBar = findViewById(R.id.seekBar);
        titleView = findViewById(R.id.tv_title1);
        artistView = findViewById(R.id.tv_title2);
        durationView = findViewById(R.id.tv_duration);
        currentTimeView = findViewById(R.id.tv_current);
        timerLabel = findViewById(R.id.tv_timer);
        timerValueView = findViewById(R.id.tv_timer_value);
        currentTimeView.setText(TextFormatter.format("00:00"));

        playPauseButton = findViewById(R.id.iv_play_pause);
        repeatButton = findViewById(R.id.iv_repeat_onoff);
        iconView = findViewById(R.id.iv_icon);
        heartIcon = findViewById(R.id.iv_heart);
        timerIcon = findViewById(R.id.iv_timer);
        // Repeat modes 0, 1 and 2 each pick one of the three icons; any other value leaves the
        // layout's icon.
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
        timerLabel.setTypeface(App.getInstance().typeface);
        timerValueView.setTypeface(App.getInstance().typeface);

        // Starts at 20 sp when no size is stored; magnify_plus and magnify_minus keep it between
        // 10 and 30.
        this.fontSize = 20;
        this.fontSize = App.getInstance().prefs.getInt(App.FONT_SIZE, fontSize);
        updateHeartIcon();
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        String title;
        if (App.getInstance().prefs.getBoolean(App.ENGLISH_TITLES, App.ENGLISH_TITLES_DEFAULT)) {
            title = App.getInstance().getResourceString(song + "_en");
        } else {
            title = App.getInstance().getResourceString(song);
        }
        // Title resources hold two parts split by "%": part 0 goes to artistView and part 1 to
        // titleView. A string without "%" throws ArrayIndexOutOfBoundsException.
        String[] songParts = title.split("%");
        titleView.setText(songParts[1]);
        artistView.setText(songParts[0]);
        // The typeface follows the artist part: the normal system face when isEnglish accepts it,
        // otherwise the app's typeface.
        if (App.getInstance().isEnglish(songParts[0])) {
            titleView.setTypeface(null, Typeface.NORMAL);
            artistView.setTypeface(null, Typeface.NORMAL);
        } else {
            titleView.setTypeface(App.getInstance().typeface);
            artistView.setTypeface(App.getInstance().typeface);
        }

        iconView.setBackground(null);
        iconView.setBackgroundResource(App.getInstance().getDrawableId(song));
        if (intent.hasExtra("search")) {
            String search = intent.getStringExtra("search");
            if (search.length() >= 3) {
                this.searchQuery = search;
                hasSearch = true;
            }
        }
        // Runs last because it needs scrollView and the search settings set above.
        loadSong(selectedSong);
    }

    public final void updateHeartIcon() {
        // Favourites are stored as "fav:" followed by "#n#" for each song. Matching the full "#n#"
        // keeps song 1 from matching "#11#".
        String currentFavs = App.getInstance().prefs.getString(App.FAVORITES, "fav:");
        int currentSong = App.getInstance().prefs.getInt(App.CURRENT_SONG, 1);
        if (currentFavs.indexOf("#" + currentSong + "#") >= 0) {
            heartIcon.setBackground(null);
            heartIcon.setBackgroundResource(R.drawable.ic_hearton);
        } else {
            heartIcon.setBackground(null);
            heartIcon.setBackgroundResource(R.drawable.ic_heart);
        }
    }

    public void openyoutube(View view) {
        int selectedSong = App.getInstance().prefs.getInt(App.CURRENT_SONG, 1);
        String link = App.getInstance().getResourceString("song" + selectedSong + "_y");
        if (link.length() < 5) {
            App.showMessage(getString(R.string.novideo));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);
            // A non-null view makes play_pause toggle the playback state instead of only
            // refreshing the UI.
            play_pause(new View(this));
        }
    }

    /**
     * Rebuilds the lyric views and the timing segments for a song, and resets search matches,
     * share text and the current segment; updatePlayerUi calls it again whenever the service moves
     * to another song.
     */
    public final void loadSong(int selectedSong) {
        matchIds.clear();
        shareText = "";
        String song = "song" + selectedSong;
        String result;

        // The "_text" resource holds the song's lines separated by "%".
        result = App.getInstance().getResourceString(song + "_text");

        if (songLayout != null) {
            songLayout.removeAllViews();
        }
        scrollView.removeAllViews();

        songLayout = new LinearLayout(this);
        songLayout.setGravity(Gravity.CENTER);
        songLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams songLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        songLayout.setLayoutParams(songLayoutParams);

        String[] splitResult = result.split("%");

        LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Converts a 7 dp top margin for each line into pixels for this screen.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        tvparams.setMargins(0,
                pixels
                , 0, 0);

        for (int i = 0; i < splitResult.length; i++) {

            final TextView textView = new TextView(this);
            textView.setGravity(Gravity.CENTER);
            textView.setLayoutParams(tvparams);
            textView.setTextColor(Color.parseColor("#ffffff"));
            textView.setTag(i + 1000);
            // Line ids are 1000 plus the line index, so the third line is 1002; the timing entries
            // and matchIds refer to lines by these ids.
            textView.setId(i + 1000);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.getInstance().prefs.getInt(App.FONT_SIZE, fontSize));
            textView.setText(splitResult[i]);

            // Collects every line, one per text line, for sharee.
            shareText = shareText + splitResult[i] + "\n";
            if (this.hasSearch) {
                String searchText = splitResult[i];
                // Case-insensitive substring test: the query "love" matches the line "Love Me".
                if (searchText.toLowerCase().indexOf(this.searchQuery.toLowerCase()) >= 0) {
                    this.matchIds.add(i + 1000);
                    textView.setBackgroundColor(Color.parseColor("#1e8449"));
                }
            }
            if (!App.getInstance().isEnglish(splitResult[i])) {
                textView.setTypeface(App.getInstance().typeface);
            } else {
                textView.setTypeface(null, Typeface.NORMAL);
            }

            // A long press seeks to the segment that contains the pressed line
            textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Acts only while the service is bound and prepared. The first segment that
                    // lists the pressed line wins, and clearing autoScroll keeps the view from
                    // jumping when that segment is entered. Returning true consumes the press.
                    if (isPlaying()) {
                        if (App.getInstance().serviceInstance != null) {
                            boolean found = false;
                            int segIndex = 0;
                            while (segIndex < musicPlayer_Activity2.this.segments.size()) {
                                if (found) {
                                    break;
                                }
                                Segment segment = musicPlayer_Activity2.this.segments.get(segIndex);
                                int tokenIndex = 0;
                                while (tokenIndex < segment.tokenIds.size()) {
                                    TextView tv = musicPlayer_Activity2.this.findViewById(segment.tokenIds.get(tokenIndex));
                                    if (tv.getId() == textView.getId()) {

                                        if (App.getInstance().serviceInstance != null) {
                                            showPosition(segment.start);
                                            soundService.seekTo(segment.start);
                                            highlighted = true;
                                            scrollRequested = true;
                                            autoScroll = false;
                                        }

                                        found = true;
                                        break;
                                    }
                                    tokenIndex++;
                                }
                                segIndex++;
                            }
                        }
                    }
                    return true;
                }
            });

            songLayout.addView(textView);
        }

        scrollView.addView(songLayout);
        if (this.hasSearch && matchIds.size() != 0) {
            // Waits 500 ms so that layout has placed the new lines; before layout, getTop returns
            // 0.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    TextView firstMatch = findViewById(matchIds.get(0));
                    scrollView.smoothScrollTo(0, firstMatch.getTop());
                }
            }, 500);

        } else
            scrollView.scrollTo(0, 0);

        // The "_s" resource holds the timing entries for the lyric lines.
        song = song + "_s";
        this.remainingText = App.getInstance().getResourceString(song);
        this.segmentIndex = 0;
        this.currentSegment = null;
        segments.clear();
        // Each entry reads "start@id*id*...@end#"
        while (true) {
            // Parsing stops when no "#" is left or when an entry is shorter than 4 characters,
            // which also ends it on an empty entry.
            int markIndex = this.remainingText.indexOf("#");
            if (markIndex < 0) {
                break;
            }
            this.currentToken = this.remainingText.substring(0, markIndex);
            if (currentToken.length() < 4) {
                break;
            }
            Segment newSegment = new Segment();
            markIndex++;
            if (markIndex > this.remainingText.length()) {
                return;
            }
            this.remainingText = this.remainingText.substring(markIndex);
            markIndex = currentToken.indexOf("@");
            // The second "@" is searched after the first one, so the text between them is the id
            // list.
            int secondMark = currentToken.indexOf("@", markIndex + 1);
            newSegment.start = Integer.parseInt(currentToken.substring(0, markIndex));
            newSegment.end = Integer.parseInt(currentToken.substring(secondMark + 1, currentToken.length()));
            String tokenData = currentToken.substring(markIndex + 1, secondMark);
            // Each id before a "*" is added here; the id after the last "*", or the only id, is
            // added after the loop.
            while (true) {
                int separator = tokenData.indexOf("*");
                if (separator < 0) {
                    break;
                }
                int tokenId = Integer.parseInt(tokenData.substring(0, separator));
                tokenData = tokenData.substring(separator + 1);
                newSegment.tokenIds.add(tokenId);
            }
            newSegment.tokenIds.add(Integer.parseInt(tokenData));
            this.segments.add(newSegment);
            // The first parsed segment becomes current. With no segments, currentSegment stays
            // null and no line is ever coloured.
            if (this.segments.size() == 1) {
                this.segmentIndex = 0;
                this.currentSegment = this.segments.get(0);
            }
        }
    }

    @Override
    public void onResume() {

        // Registered here and unregistered in onPause, so notification actions reach this screen
        // only while it is resumed.
        IntentFilter filter = new IntentFilter();

        filter.addAction(getString(R.string.pre_action) + App.ACTION_PLAY_PAUSE);
        filter.addAction(getString(R.string.pre_action) + App.ACTION_NEXT);
        filter.addAction(getString(R.string.pre_action) + App.ACTION_PREVIOUS);
        filter.addAction(getString(R.string.pre_action) + App.ACTION_CLOSE);

        registerReceiver(actionReceiver, filter);
        super.onResume();
        App.getInstance().editor.putInt("lastActivity_OnResume", 3);
        App.getInstance().editor.apply();
        // When the service is not running it is started, unless the user closed playback. When it
        // is running, a prepared service either refreshes the UI for the same song or is told to
        // play the stored one, and otherwise this screen binds with bindPending set.
        if (!App.getInstance().isServiceRunning(getPackageName() + ".SoundService")) {
            if (!closed) {
                App.getInstance().startSoundService();
            }
        } else {

            if (isPlaying()) {
                int selectedSong = App.getInstance().prefs.getInt(App.CURRENT_SONG, 1);
                if (soundService.currentSong == selectedSong) {
                    updatePlayerUi();
                } else {
                    soundService.playSong(App.getInstance().prefs.getInt(App.CURRENT_SONG, 1));
                }

            } else {

                bindPending = true;
                bindSoundService();
            }
        }
        // Requests a scroll to the current lines on the next segment entry after returning to the
        // screen.
        scrollRequested = true;

    }

    public final void unbindSoundService() {

        try {
            // unbindService throws IllegalArgumentException when the connection is not bound; that
            // exception and any other are swallowed.
            if (this.serviceBound || this.soundService != null) {
                unbindService(this.serviceConnection);
                this.serviceBound = false;
                this.soundService = null;
            }
        } catch (Exception e) {
        }
    }

    public final void bindSoundService() {
        try {
            // Already connected to a prepared service, so no second bind is made; otherwise the
            // connection arrives later in serviceConnection.
            if (isPlaying()) {
                return;
            }
            bindService(new Intent(this, SoundService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }

    public final boolean isPlaying() {
        // True while a service is connected and prepared, including while it is paused; it does
        // not mean that audio is sounding.
        return this.soundService != null && this.soundService.isPrepared();
    }

    public final void updatePlayerUi() {
        closed = false;
        if (isPlaying()) {
            // Starts the polling loop only once, one second from now.
            if (handler == null) {
                handler = new Handler();
                handler.postDelayed(progressUpdater, 1000);
            }
            int playerState = soundService.state;
            duration = soundService.duration;
            position = soundService.getPosition();
            // Formats milliseconds as mm:ss: 125000 ms gives 2 minutes and 125 − 120 = 5 seconds,
            // "02:05". Minutes are not wrapped, so 3725000 ms gives "62:05".
            String durationStr = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(duration),
                    TimeUnit.MILLISECONDS.toSeconds(duration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
            durationView.setText(TextFormatter.format(durationStr));
            seekBar.setMax(duration);
            seekBar.setProgress(position);
            showPosition(position);
            // Service state 2 shows the pause icon, and states 1 and 3 show the play icon; other
            // states leave the icon as it is.
            if (playerState == 1) {
                playPauseButton.setBackground(null);
                playPauseButton.setBackgroundResource(R.drawable.ic_play);
            }
            if (playerState == 2) {
                playPauseButton.setBackground(null);
                playPauseButton.setBackgroundResource(R.drawable.ic_pause);
            }
            if (playerState == 3) {
                playPauseButton.setBackground(null);
                playPauseButton.setBackgroundResource(R.drawable.ic_play);
            }
            int selectedSong = App.getInstance().prefs.getInt(App.CURRENT_SONG, 1);
            String songInfo = App.getInstance().prefs.getBoolean(App.ENGLISH_TITLES, App.ENGLISH_TITLES_DEFAULT)
                    ? App.getInstance().getResourceString("song" + selectedSong + "_en")
                    : App.getInstance().getResourceString("song" + selectedSong);
            String[] songData = songInfo.split("%");
            String title = songData[1];
            // A title that differs from the one on screen means the service is on another song, so
            // the header, heart, lyrics, segments and video icon are all rebuilt for it.
            if (!title.equalsIgnoreCase(titleView.getText().toString())) {
                String[] songParts = (App.getInstance().prefs.getBoolean(App.ENGLISH_TITLES, App.ENGLISH_TITLES_DEFAULT)
                        ? App.getInstance().getResourceString("song" + selectedSong + "_en")
                        : App.getInstance().getResourceString("song" + selectedSong)).split("%");
                titleView.setText(songParts[1]);
                artistView.setText(songParts[0]);
                if (App.getInstance().isEnglish(songParts[0])) {
                    titleView.setTypeface(null, Typeface.NORMAL);
                    artistView.setTypeface(null, Typeface.NORMAL);
                } else {
                    titleView.setTypeface(App.getInstance().typeface);
                    artistView.setTypeface(App.getInstance().typeface);
                }
                iconView.setBackground(null);
                iconView.setBackgroundResource(App.getInstance().getDrawableId("song" + selectedSong));
                updateHeartIcon();
                loadSong(selectedSong);
                if (App.getInstance().getResourceString("song" + selectedSong + "_y").length() < 5) {
                    youtubeButton.setBackground(null);
                    youtubeButton.setBackgroundResource(R.drawable.youtubeg);
                } else {
                    youtubeButton.setBackground(null);
                    youtubeButton.setBackgroundResource(R.drawable.youtube);
                }
            }
        }
    }

    public void play_pause(View v) {
        // A null view, as sent by the action receiver, refreshes the UI when the service is
        // prepared and binds otherwise.
        if (v == null) {
            if (isPlaying()) {
                updatePlayerUi();
                return;
            } else {
                bindSoundService();
            }
            return;
        }

        if (isPlaying()) {
            int playerState = soundService.state;
            // The state is read into a local first, so after 2 is set to 1 the next test does not
            // flip it straight back to 2.
            if (playerState == 2) {
                playPauseButton.setBackground(null);
                playPauseButton.setBackgroundResource(R.drawable.ic_play);
                soundService.setState(1);
            }
            if (playerState == 1) {
                playPauseButton.setBackground(null);
                playPauseButton.setBackgroundResource(R.drawable.ic_pause);
                soundService.setState(2);
            }
            // State 0 and an unprepared service both fall through to starting the service.
            if (playerState != 0) {
                return;
            }
            playPauseButton.setBackground(null);
            playPauseButton.setBackgroundResource(R.drawable.ic_play);
        }
        App.getInstance().startSoundService();
    }

    public void sharee(View view) {
        // Shares every lyric line, followed by the sharedfrom text and the app's store page
        // address built from the package name.
        String text = shareText + "\n\n" + getString(R.string.sharedfrom) + "\nhttps://play.google.com/store/apps/details?id=" + getPackageName();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, titleView.getText().toString());
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(shareIntent, titleView.getText().toString()));
    }

    public void timer(View view) {

        // Each press steps the sleep timer through 0 → 5 → 15 → 30 → 60 → 0 minutes; any other
        // value stays unchanged.
        if (timerMinutes == 0) {

            timerMinutes = 5;

        } else if (timerMinutes == 5) {

            timerMinutes = 15;

        } else if (timerMinutes == 15) {

            timerMinutes = 30;

        } else if (timerMinutes == 30) {

            timerMinutes = 60;

        } else if (timerMinutes == 60) {

            timerMinutes = 0;

        }
        if (timerMinutes == 0) {
            timerLabel.setText(getString(R.string.timeroff));
            timerIcon.setBackground(null);
            timerIcon.setBackgroundResource(R.drawable.ic_timer);
            timerValueView.setVisibility(View.INVISIBLE);
            // When switching off, the "off" label stays for one second before the title row comes
            // back and the timer row is hidden.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    titleLayout.setVisibility(View.VISIBLE);
                    timerValueView.setVisibility(View.VISIBLE);
                    View ln_timer = findViewById(R.id.ln_timer);
                    ln_timer.setVisibility(View.GONE);
                }
            }, 1000);
        } else {
            titleLayout.setVisibility(View.GONE);
            View ln_timer = findViewById(R.id.ln_timer);
            ln_timer.setVisibility(View.VISIBLE);
            timerValueView.setVisibility(View.VISIBLE);
            timerIcon.setBackground(null);
            timerIcon.setBackgroundResource(R.drawable.ic_timeron);
        }

        if (timerMinutes == 0) {

            if (countDownTimer != null) countDownTimer.cancel();
        } else {

            // Example: 5 minutes gives (5 × 60 + 1) × 1000 = 301000 ms, ticking every second; any
            // earlier timer is cancelled, so only one runs.
            int timerMillis = (timerMinutes * 60 + 1) * 1000;
            if (countDownTimer != null) countDownTimer.cancel();
            countDownTimer = new SleepTimer(this, timerMillis, 1000).start();
        }
    }

    public void magnify_plus(View view) {
        // Raises the size by 1 sp up to 30, saves it, and applies it to every line; each child of
        // songLayout is a TextView built by loadSong.
        if (this.fontSize < 30) {
            this.fontSize += 1;
            App.getInstance().editor.putInt(App.FONT_SIZE, this.fontSize);
            App.getInstance().editor.apply();

            for (int i = 0; i < this.songLayout.getChildCount(); i++) {
                ((TextView) this.songLayout.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP, this.fontSize);
            }
        }

    }

    public void magnify_minus(View view) {
        // Lowers the size by 1 sp down to 10, saves it, and applies it to every line.
        if (this.fontSize > 10) {
            this.fontSize -= 1;
            App.getInstance().editor.putInt(App.FONT_SIZE, this.fontSize);
            App.getInstance().editor.apply();

            for (int i = 0; i < this.songLayout.getChildCount(); i++) {
                ((TextView) this.songLayout.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP, this.fontSize);
            }
        }

    }

    public void heart(View view) {
        int selectedSong = App.getInstance().prefs.getInt(App.CURRENT_SONG, 1);
        String favorites = App.getInstance().prefs.getString(App.FAVORITES, "fav:");
        // Removes or adds "#n#" for the current song: removing song 3 from "fav:#3##7#" leaves
        // "fav:#7#". The pattern holds only digits and "#", so replaceAll matches it literally.
        if (favorites.indexOf("#" + selectedSong + "#") >= 0) {
            favorites = favorites.replaceAll("#" + selectedSong + "#", "");
            App.getInstance().editor.putString(App.FAVORITES, favorites);
            App.getInstance().editor.apply();
            heartIcon.setBackground(null);
            heartIcon.setBackgroundResource(R.drawable.ic_heart);
        } else {
            App.getInstance().editor.putString(App.FAVORITES, favorites + "#" + selectedSong + "#");
            App.getInstance().editor.apply();
            heartIcon.setBackground(null);
            heartIcon.setBackgroundResource(R.drawable.ic_hearton);
        }

    }

    public void repeat_onoff(View view) {
        // Does nothing until the service instance exists; the mode then cycles 0 → 1 → 2 → 0 and
        // is saved, and the bound service is told to reread it.
        if (App.getInstance().serviceInstance == null) {
            return;
        }
        int repeatMode = App.getInstance().prefs.getInt(App.REPEAT_MODE, 0) + 1;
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
        if (this.serviceBound) {
            this.soundService.updateRepeatMode();
        }
    }

    public void gotoline(View view) {

        // Recolours and scrolls to the segment at the live position, then hides the button that
        // offers this.
        syncHighlight();
        scrollToButton.setVisibility(View.GONE);
    }

    /**
     * Acts only while the media player is playing. It whitens every line, then colours the current
     * segment's lines and scrolls to the first. A song with no segments gets no colour.
     */
    public final void syncHighlight() {
        // Set even when playback is stopped, so the poll scrolls on the next segment entry.
        scrollRequested = true;

        if (App.getInstance().mediaPlayer != null && App.getInstance().mediaPlayer.isPlaying()) {

            // Whitens every line before the current segment is coloured, so no earlier colouring
            // remains.
            clearHighlights(true);
            if (this.segmentIndex >= 0 && this.currentSegment != null) {
                int firstTokenId = this.currentSegment.tokenIds.get(0);
                if (firstTokenId <= 0) {
                    seekSegment(App.getInstance().mediaPlayer.getCurrentPosition());
                }
                TextView view = findViewById(firstTokenId);
                scrollToView(view);
                for (int i = 0; i < this.currentSegment.tokenIds.size(); i++) {
                    int tokenId = this.currentSegment.tokenIds.get(i);
                    TextView textView = findViewById(tokenId);
                    textView.setTextColor(Color.parseColor("#FFC300"));
                    highlightedViews.add(textView);
                }
            }
        }
    }

    public void next(View v) {
        // A null view, as sent by the action receiver, takes no action; a pressed button skips to
        // the next song or starts the service.
        if (v == null) {

        } else if (isPlaying()) {
            soundService.playNext();
        } else {
            App.getInstance().startSoundService();
        }
    }

    public void previous(View v) {
        // As with next: a null view takes no action, and a pressed button goes to the previous
        // song or starts the service.
        if (v == null) {

        } else if (isPlaying()) {
            soundService.playPrevious();
        } else {
            App.getInstance().startSoundService();
        }
    }

    public void closeClicked(View view) {

        // Marks playback as closed so onResume will not start the service again; the service is
        // stopped and unbound, the controls are reset to zero, and the polling loop is removed.
        closed = true;
        if (isPlaying()) {
            soundService.stopPlayback();
            unbindSoundService();
        }
        playPauseButton.setBackground(null);
        playPauseButton.setBackgroundResource(R.drawable.ic_play);
        seekBar.setProgress(0);
        showPosition(0);
        if (handler != null) {
            handler.removeCallbacks(progressUpdater);
            handler = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindSoundService();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume; the handler is dropped so updatePlayerUi starts
        // a fresh loop later.
        unregisterReceiver(actionReceiver);
        super.onPause();
        if (handler != null) {
            handler.removeCallbacks(progressUpdater);
            handler = null;
        }
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service from the local binder. A pending bind switches it to the stored
            // song, and updatePlayerUi then fills the screen and starts the polling loop.
            soundService = ((SoundService.LocalBinder) service).getService();

            serviceBound = true;
            if (bindPending) {
                if (soundService.currentSong != App.getInstance().prefs.getInt(App.CURRENT_SONG, 1)) {
                    soundService.playSong(App.getInstance().prefs.getInt(App.CURRENT_SONG, 1));
                }
            }
            updatePlayerUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    public void backward(View view) {

        if (isPlaying()) {
            // The service returns the new position, or a negative value, which leaves the bar
            // untouched; syncHighlight then recolours the lines for the jump.
            int currentPosition = soundService.rewind();
            if (currentPosition >= 0) {
                seekBar.setProgress(currentPosition);
            }
            syncHighlight();
        }

    }

    public void forward(View view) {
        if (isPlaying()) {
            // Same as backward, moving the other way.
            int currentPosition = soundService.fastForward();
            if (currentPosition >= 0) {
                seekBar.setProgress(currentPosition);
            }
            syncHighlight();
        }
    }

    public void change_equalizer(View view) {
        short eq = Short.parseShort(App.getInstance().prefs.getString(App.EQUALIZER, "99"));

        // Steps to the next equalizer preset and wraps to 0: with 4 presets, 3 becomes 0, and the
        // "none" value 99 also becomes 0 unless there are more than 100 presets.
        if (eq + 1 < App.getInstance().equalizerNames.size()) {
            eq += 1;
        } else {
            eq = 0;
        }
        String eqName = App.getInstance().equalizerNames.get(eq);

        ((TextView) findViewById(R.id.tveq)).setText(eqName);
        App.getInstance().editor.putString(App.EQUALIZER, String.valueOf(eq));
        App.getInstance().editor.apply();

        if (isPlaying()) {
            soundService.setEqualizer(eq);
        }

    }

    /**
     * Moves currentSegment to the segment for playback position pos (ms). Returns the first line
     * id of a segment found by a full search, otherwise -1, as it also returns for a song with no
     * segments.
     */
    public int seekSegment(int pos) {
        // Clearing this makes the next poll run inside the span recolour the segment.
        inSegment = false;
        if (this.currentSegment == null) {
            return -1;
        }

        // Already inside the current span: nothing moves.
        if (pos >= this.currentSegment.start && pos <= this.currentSegment.end) {

            Log.i("sdfsdss", "returned");
            return -1;
        }
        // Fast path for normal playback: just past the current end with a next segment present, it
        // steps one segment ahead; with 5 segments this works from index 0 through 3.
        if (this.segments.size() - 1 >= this.segmentIndex + 1 && pos > this.currentSegment.end) {

            Log.i("sdfsdss", "optimized");
            this.currentSegment = this.segments.get(++this.segmentIndex);
            return -1;
        } else if (System.currentTimeMillis() - this.lastResetTime < 200) {

            Log.d("sdfsdss", "20000000");

            return -1;
        } else {
            this.lastResetTime = System.currentTimeMillis();
            boolean found = false;
            // Search only the half of the list that can hold the position
            int start = this.segments.size() / 2;
            int end = this.segments.size();
            // Example with 4 segments: the search starts at index 2, and drops to indices 0..2
            // when pos is before segment 2's start.
            if (pos < this.segments.get(start).start) {
                end = start + 1;
                start = 0;
            }
            for (int i = start; i < end; i++) {
                Segment segment = this.segments.get(i);

                // Stops at the first segment whose end is at or after pos, which may be the next
                // segment when pos falls in a gap: with spans 0–2000 and 3000–5000, pos 2500
                // selects index 1.
                if (pos < segment.start || pos <= segment.end) {
                    this.segmentIndex = i;
                    this.currentSegment = this.segments.get(i);
                    found = true;
                    break;
                }
            }
            if (!found) {
                // pos lies past every searched end, so the last segment becomes current and -1 is
                // returned.
                this.segmentIndex = this.segments.size() - 1;
                this.currentSegment = this.segments.get(this.segmentIndex);
            }
            if (found) {
                Log.i("sdfsdss", "resetCurrent=" + pos + " ,from=" + this.currentSegment.start + " ,to=" + this.currentSegment.end);
                return this.currentSegment.tokenIds.get(0);
            }
        }
        return -1;
    }

    public final void showPosition(int pos) {
        // Formats milliseconds as mm:ss the same way as updatePlayerUi: 61500 ms gives "01:01".
        String formattedTime = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(pos),
                TimeUnit.MILLISECONDS.toSeconds(pos) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(pos)));
        currentTimeView.setText(TextFormatter.format(formattedTime));
    }
}
