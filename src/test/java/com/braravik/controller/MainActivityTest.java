/*
 * Tests the main screen and the song browser on song files written by store. The main screen lists
 * the three most recently modified songs with their age, followed by the view-all button. It
 * refreshes every 30 s while alive and hides the list when there are no songs. New Song takes the
 * next number from the SongNumbers preferences, and the browser keeps only songs matching every
 * search word.
 */
package com.braravik.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends AppTest {

    private static String row(View widget) {
        return ((TextView) widget.findViewById(R.id.songName)).getText() + " / "
                + ((TextView) widget.findViewById(R.id.songModified)).getText();
    }

    @Test
    public void mainScreenListsTheThreeNewestSongsThenViewAll() throws Exception {
        // This song is three days old, so it is the fourth newest and is left off the list.
        store(1, "Oldest", 60 * 24 * 3);
        store(2, "Newest", 0);
        store(3, "Middle", 90);
        store(4, "Second", 5);
        MainActivity main = launchApp();
        LinearLayout list = main.findViewById(R.id.recentSongList);

        assertEquals(4, list.getChildCount());
        // Rows run newest first, and a song modified 0 minutes ago reads as under one minute.
        assertEquals("Newest / Last edited <1 minute ago", row(list.getChildAt(0)));
        assertEquals("Second / Last edited 5 minutes ago", row(list.getChildAt(1)));
        // 90 minutes reads as 1 hour, in whole hours.
        assertEquals("Middle / Last edited 1 hour ago", row(list.getChildAt(2)));
        // The view-all button is the list's fourth child, after three songs.
        assertEquals(main.findViewById(R.id.allSongsButton), list.getChildAt(3));

        // a song saved elsewhere shows up at the next 30 s refresh
        store(5, "Latest", 0);
        idle(30000);
        // The new song, modified just now, tops the list.
        assertEquals("Latest", row(list.getChildAt(0)).split(" / ")[0]);
    }

    @Test
    public void theRefreshEndsWithTheScreen() throws Exception {
        // The screen is built without the launch intent and destroyed before the song is stored,
        // so the 30 s refresh must not run and the list stays as it was with no songs.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.pause().stop().destroy();
        store(1, "Tune", 0);
        idle(30000);
        assertEquals(View.GONE, screen.get().findViewById(R.id.recentSongList).getVisibility());
    }

    @Test
    public void mainScreenHidesTheListWithoutSongs() {
        MainActivity main = launchApp();
        assertEquals(View.GONE, main.findViewById(R.id.recentSongList).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.recentSongLabel).getVisibility());
        // New Song stays usable when no songs are stored.
        assertTrue(main.findViewById(R.id.newSongButton2).isEnabled());
    }

    @Test
    public void newSongOpensTheEditorOnTheNextNumber() {
        // commit writes the preference at once, before the launch reads it.
        app.getSharedPreferences("SongNumbers", 0).edit().putInt("lastUsed", 4).commit();
        MainActivity main = launchApp();
        main.findViewById(R.id.newSongButton2).performClick();

        // peek leaves the intent queued so follow can take it next.
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertEquals(5, intent.getIntExtra("id", 0));
        assertEquals("Untitled song 5", intent.getStringExtra("name"));
        // The number used, 4 + 1, is stored back as lastUsed.
        assertEquals(5, app.getSharedPreferences("SongNumbers", 0).getInt("lastUsed", 0));
        assertFalse(follow(main, ComposeActivity.class).isFinishing());
    }

    @Test
    public void songBrowserSearchesEveryWordIgnoringCase() throws Exception {
        store(1, "Rock song", 30);
        store(2, "Slow Song", 20);
        store(3, "Rock ballad", 10);
        store(4, "Anthem", 0);
        MainActivity main = launchApp();
        main.findViewById(R.id.allSongsButton).performClick();
        MysongsActivity browser = follow(main, MysongsActivity.class);
        LinearLayout list = browser.findViewById(R.id.songList);
        EditText search = browser.findViewById(R.id.songSearch);

        // Without a filter, songs run newest first.
        assertEquals(Arrays.asList("Anthem", "Rock ballad", "Slow Song", "Rock song"), names(list));
        search.setText("SONG ro");
        // Every word must appear, ignoring case. SONG and ro match only Rock song, since Slow Song
        // lacks ro and Rock ballad lacks song.
        assertEquals(Arrays.asList("Rock song"), names(list));
        search.setText("  song");
        // With leading spaces, the songs containing song remain.
        assertEquals(Arrays.asList("Slow Song", "Rock song"), names(list));
        search.setText("jazz");
        assertEquals(browser.findViewById(R.id.songListDummy), list.getChildAt(0));
        // When nothing matches, only the dummy row is left.
        assertEquals(1, list.getChildCount());

        ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) browser.getSystemService(Context.INPUT_METHOD_SERVICE));
        // The keyboard stays closed until the second child of the search box's parent is tapped,
        // which focuses the search and opens it.
        assertFalse(keyboard.isSoftInputVisible());
        ((ViewGroup) search.getParent()).getChildAt(1).performClick();
        assertTrue(search.hasFocus());
        assertTrue(keyboard.isSoftInputVisible());
    }

    @Test
    public void songBrowserWithoutSongsShowsTheDummy() {
        MysongsActivity browser = launch(MysongsActivity.class, new Intent());
        TextView dummy = browser.findViewById(R.id.songListDummy);
        assertEquals(View.VISIBLE, dummy.getVisibility());
        assertEquals(dummy, ((LinearLayout) browser.findViewById(R.id.songList)).getChildAt(0));
        assertEquals("No songs to show.", dummy.getText().toString());
    }

    @Test
    public void aboutOpensTheAboutScreen() {
        MainActivity main = launchApp();
        main.findViewById(R.id.aboutButton).performClick();
        AboutActivity about = follow(main, AboutActivity.class);
        assertTrue(((TextView) about.findViewById(R.id.textView1)).getText().toString().contains("MIDI"));
    }

    private static List<String> names(LinearLayout list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.songName);
            // Children without a songName, such as the dummy, are skipped.
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }
}
