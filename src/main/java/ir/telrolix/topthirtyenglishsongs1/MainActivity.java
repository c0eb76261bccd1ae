/*
 * Builds the song list from the "songN" string resources, counted from 1 up to the first missing
 * one, in Persian or English as the ENGLISH_TITLES setting says. Tapping or long-pressing an item
 * starts a player screen with the song number in the "tag" extra. The static instance and the
 * active flag let the player screens reach the list and mark it as hidden.
 */
package ir.telrolix.topthirtyenglishsongs1;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The launcher: the list of songs. A tap opens the synced player (musicPlayer_Activity2), a long
 * press the plain one (musicPlayer_Activity).
 */
public class MainActivity extends ListActivity {

    /**
     * Overwritten by each onCreate, so it points at the most recently created list.
     */
    public static MainActivity instance;

    /**
     * True while the list is in front; the players set it false.
     */
    public boolean active;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        boolean english = App.getInstance().prefs.getBoolean(App.ENGLISH_TITLES, App.ENGLISH_TITLES_DEFAULT);
        ArrayList<String> titles = new ArrayList<>();
        // The Persian string is the stop test even in English mode, so a song with only an "_en"
        // string is not shown.
        for (int n = 1; !App.getInstance().getResourceString("song" + n).isEmpty(); n++) {
            // The resources keep artist and title joined by '%'; the list shows them as "artist -
            // title".
            titles.add(App.getInstance().getResourceString("song" + n + (english ? "_en" : "")).replace("%", " - "));
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions start at 0 and song numbers at 1. Returning true consumes the
                // long press, so onListItemClick does not also fire.
                openPlayer(musicPlayer_Activity.class, position + 1);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        openPlayer(musicPlayer_Activity2.class, position + 1);
    }

    public void openPlayer(Class<?> screen, int song) {
        // The number travels as a String; the tests read it back as "2" for position 1.
        startActivity(new Intent(this, screen).putExtra("tag", String.valueOf(song)));
    }
}
