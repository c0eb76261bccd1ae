/*
 * Drives SoundService through a player screen opened by PlayerHost and checks three rules. Skips
 * stop at the song's ends and give -1 once playback is stopped. The stored equalizer preset is
 * applied to every newly prepared song. Opening another player while the service is listed as
 * running moves the service to that screen's song.
 */
package ir.telrolix.topthirtyenglishsongs1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

/**
 * The rules of SoundService that the player screens rest on.
 */
public class SoundServiceTest extends PlayerHost {

    @Test
    public void skipsStopAtTheEndsAndNeedAPreparedSong() {
        open(musicPlayer_Activity.class, 1, null);
        SoundService sound = service.get();
        // After 17 s the song is near its end, so a forward skip is refused with -1 and the
        // position must not move.
        run(17000);
        int nearTheEnd = sound.getPosition();
        assertEquals(-1, sound.fastForward());
        run(0);
        assertEquals(nearTheEnd, sound.getPosition());
        sound.seekTo(3000);
        run(0);
        // 3000 ms is less than a whole skip back, so rewind stops at 0 and returns 0 instead of
        // going negative.
        assertEquals(0, sound.rewind());
        run(0);
        assertEquals(0, sound.getPosition());

        // Once playback is stopped there is no prepared song, so all three calls return -1.
        sound.stopPlayback();
        assertEquals(-1, sound.fastForward());
        assertEquals(-1, sound.rewind());
        assertEquals(-1, sound.getPosition());
    }

    @Test
    public void everyNewSongTakesTheStoredEqualizerPreset() {
        // The preset index is stored as a string: "2" must show as "Jazz" on screen and be the
        // index the service's equalizer uses.
        App.getInstance().editor.putString(App.EQUALIZER, "2").apply();
        musicPlayer_Activity screen = open(musicPlayer_Activity.class, 1, null);
        assertEquals("Jazz", ((TextView) screen.findViewById(R.id.tveq)).getText().toString());
        assertEquals(2, service.get().equalizer.getCurrentPreset());
        // Checked again after playNext because the preset must reach each new song, not only the
        // first one.
        service.get().playNext();
        assertEquals(2, service.get().equalizer.getCurrentPreset());
    }

    @Test
    public void aPlayerOpenedWhileTheServiceRunsSwitchesItToItsSong() {
        open(musicPlayer_Activity.class, 1, null);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SoundService.class);
        // ActivityManager lists no running services unless told to, so listing SoundService here
        // sends the next screens down the switch-to-my-song path.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));

        musicPlayer_Activity2 synced = open(musicPlayer_Activity2.class, 3, null);
        assertEquals(3, service.get().currentSong);
        assertEquals("جاده باز", synced.titleView.getText().toString());
        // Both player kinds switch the service: the synced one moves it to song 3, then the plain
        // one moves it to song 2.
        musicPlayer_Activity plain = open(musicPlayer_Activity.class, 2, null);
        assertEquals(2, service.get().currentSong);
        assertEquals("سم رید\u060c قایق کاغذی", plain.titleView.getText().toString());
    }
}
