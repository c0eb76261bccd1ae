/*
 * Base of every screen test. Before each test it makes every MediaPlayer source 20 s long and
 * keeps the Application. open and show build a screen from its intent, and hostService then does
 * what Robolectric leaves undone for startService: it creates SoundService once, registers its
 * binder for bindService and runs each recorded start command. run advances the main looper's
 * clock, which drives the players' timed updates and delivers the broadcasts. PresetEqualizer
 * gives the Equalizer the names in PRESETS, which App reads in its onCreate.
 */
package ir.telrolix.topthirtyenglishsongs1;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;

/**
 * Does the host's part for the tests and the start: gives every song a length of 20 s, opens a
 * screen from its intent, and creates, binds and starts the SoundService the app asks for (the
 * host only records a started service). The device has three equalizer presets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerHost.PresetEqualizer.class)
public abstract class PlayerHost {
    /**
     * The order is the preset numbering: index 1 is what the EQUALIZER setting "1" selects.
     */
    public static final String[] PRESETS = {"Normal", "Rock", "Jazz"};

    public Application app;
    /**
     * JUnit makes a new instance for every test, so this is null at the start of each one and
     * holds that test's only SoundService.
     */
    public ServiceController<SoundService> service;

    @Before
    public void giveSongsTheirLength() {
        // Every data source reports 20000 ms, so every song lasts 20 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        app = RuntimeEnvironment.getApplication();
    }

    public <T extends Activity> T open(Class<T> screen, int song, String search) {
        // Uses the same "tag" extra as MainActivity.openPlayer.
        Intent intent = new Intent(app, screen).putExtra("tag", String.valueOf(song));
        if (search != null) {
            intent.putExtra("search", search);
        }
        return show(screen, intent);
    }

    public <T extends Activity> T show(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start and resume, where it may ask for
        // SoundService.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        hostService();
        return activity;
    }

    /**
     * Creates and binds SoundService on its first start, and runs each start the app asked for.
     */
    public void hostService() {
        Intent started;
        // Drains every recorded start; none of them runs without this loop.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                // Only the first start creates the service, so later starts reuse it, as on a
                // device.
                service = Robolectric.buildService(SoundService.class, started).create();
                // Later bindService calls for SoundService receive this binder.
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, SoundService.class), service.get().onBind(started));
            }
            // Each start runs onStartCommand, which replays CURRENT_SONG.
            service.withIntent(started).startCommand(0, 1);
        }
        // Delivers the broadcasts that playSong sent.
        run(0);
    }

    public static void run(long millis) {
        // Runs every main-looper task due within that time; 0 runs only those already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Presses a player's play/pause button twice: the song pauses, then plays on, and the button
     * shows the fitting icon each time, from the press itself and after the service's broadcast.
     */
    public static void pauseAndPlayOn(View button) {
        assertEquals(R.drawable.ic_pause, picture(button));
        button.performClick();
        assertEquals(R.drawable.ic_play, picture(button));
        run(1000);
        assertFalse(App.getInstance().mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play, picture(button));
        button.performClick();
        assertEquals(R.drawable.ic_pause, picture(button));
        run(1000);
        assertTrue(App.getInstance().mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause, picture(button));
    }

    public static int picture(View view) {
        // Returns the drawable resource id that the view's background was created from, so icons
        // are compared by id.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * An equalizer with the presets in PRESETS (the host's own has none).
     */
    @Implements(Equalizer.class)
    public static class PresetEqualizer extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // duplicate keeps the caller's buffer position unchanged, and native order reads the
            // ints as they were written.
            ByteBuffer asked = parameter.duplicate().order(ByteOrder.nativeOrder());
            // A request whose first int is 7 is answered with PRESETS.length as a 2-byte short.
            if (asked.getInt(0) == 7) {
                return Optional.of(ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort(0, (short) PRESETS.length));
            }
            // A request whose first int is 8 gets the name at the index in its second int,
            // NUL-terminated, in ISO-8859-1.
            if (asked.getInt(0) == 8) {
                return Optional.of(ByteBuffer.wrap((PRESETS[asked.getInt(4)] + "\0").getBytes(StandardCharsets.ISO_8859_1)));
            }
            return super.getDefaultParameter(parameter);
        }
    }
}
