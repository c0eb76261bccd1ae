/*
 * Checks the launcher against the test resources. It checks the number of titles and their form,
 * the active flag, which player a tap or a long press opens and with which "tag", and the
 * ENGLISH_TITLES setting. The synced player is opened through PlayerHost so that SoundService is
 * really started.
 */
package ir.telrolix.topthirtyenglishsongs1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends PlayerHost {

    @Test
    public void listShowsTheSongsAndOpensThePlayers() {
        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView songs = list.getListView();
        // The resources hold three songN strings, so the counting loop stops at song4.
        assertEquals(3, songs.getAdapter().getCount());
        assertEquals("نورا ویل - باران آبی", songs.getAdapter().getItem(0));
        // setup runs onResume, which sets active.
        assertTrue(list.active);

        shadowOf(songs).performItemClick(1);
        Intent tap = shadowOf(list).getNextStartedActivity();
        assertEquals(musicPlayer_Activity2.class.getName(), tap.getComponent().getClassName());
        // Position 1 travels as song "2".
        assertEquals("2", tap.getStringExtra("tag"));
        musicPlayer_Activity2 synced = show(musicPlayer_Activity2.class, tap);
        assertEquals("قایق کاغذی", synced.titleView.getText().toString());
        // Showing the player turns the list's active flag off.
        assertFalse(list.active);

        // Robolectric's shadow has no long-press helper, so the listener is called with position
        // 2, which becomes song "3".
        songs.getOnItemLongClickListener().onItemLongClick(songs, null, 2, 2);
        Intent press = shadowOf(list).getNextStartedActivity();
        assertEquals(musicPlayer_Activity.class.getName(), press.getComponent().getClassName());
        assertEquals("3", press.getStringExtra("tag"));
    }

    @Test
    public void englishTitlesSettingShowsTheEnglishNames() {
        // The setting is applied before the list is built, because onCreate reads it only once.
        App.getInstance().editor.putBoolean(App.ENGLISH_TITLES, true).apply();
        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Sam Reed - Paper Boats", list.getListView().getAdapter().getItem(1));
    }
}
