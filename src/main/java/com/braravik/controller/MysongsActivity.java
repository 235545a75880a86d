package com.braravik.controller;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravik.R;
import com.braravik.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This activity handles the song browser, which shows you a scrollable list of
 * all the songs you have stored, lets you search your songs, and a handful of
 * other options. It displays each song using a list of SongWidget objects, one
 * per song. You only see the ones matching your current search string.
 */
public class MysongsActivity extends SongWidgetUser
{
    /**
     * This LinearLayout contains the list of SongWidget objects.
     */
    LinearLayout songList;

    /**
     * This is a view containing a message to display when the library is empty,
     * or when the search has returned no results.
     */
    private TextView dummy;

    /**
     * This is the search field. Editing the search string updates the list of
     * songs shown.
     */
    private EditText search;

    /**
     * When this activity is created, we set up each of the view objects: the
     * search string field, and the fields for the song list and dummy text.
     * Then, set up a text-change listener for the song search box such that
     * when the search string is changed, the list of songs is automatically
     * updated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mysongs);

        songList = ((LinearLayout) findViewById(R.id.songList));
        dummy = ((TextView) findViewById(R.id.songListDummy));
        search = ((EditText) findViewById(R.id.songSearch));

        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        registerForContextMenu(songList);

        search.addTextChangedListener(new TextWatcher()
        {
            @Override public void
            beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void
            onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void
            afterTextChanged(Editable s) {
                updateList();
            }
        });

    }

    /**
     * This is needed if the user clicks on the "search" button at the bottom
     * right of the screen. It forwards to the standard Android searching
     * mechanism, which calls startSearch() with the search string and such.
     */
    public void
    searchSongs(View view) {
        onSearchRequested();
    }

    /**
     * This function gets called by the Android system when the user starts a
     * search. Focus the search field and show the keyboard, and if a search
     * string is given, put it into the search field. Calls updateList() to
     * reflect the change.
     */
    @Override public void
    startSearch(String query, boolean select, Bundle data, boolean global) {
        search.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
            .showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
        if (query != null) {
            search.setText(query);
            search.setSelection(query.length());
        }
        updateList();
    }

    /**
     * This function examines all the songs in the library and for each one,
     * creates a SongWidget object for it. It only creates a SongWidget if one
     * doesn't already exist (otherwise fetch it from the map of widgets). Then
     * it only puts the widgets it creates into the view if they match the
     * current search string. When done, de-register any widgets which were
     * created a while ago but aren't used anymore, which would indicate they
     * correspond to songs which have been deleted since the last call. Thus
     * this function auto-deletes all such records.
     */
    @Override void
    updateList() {
        CharSequence query = search.getText(); // Current search string

        // Get the list of songs from internal storage
        ArrayList<Song> songs = new ArrayList<Song>();
        for (String filename: fileList())
            if (filename.startsWith("song")) {
                try {
                    Song song = Song.restore(openFileInput(filename));
                    if (song != null) songs.add(song);
                } catch (Exception e) {e.printStackTrace();}
            }
        Collections.sort(songs);

        songList.removeAllViews(); // Relocate songs which are pre-existing
        Map<String, SongWidget> newWidgets = new HashMap<String, SongWidget>();
        for (Song song: songs) {
            SongWidget sw;

            if (widgets.containsKey(song.filename))
                sw = widgets.get(song.filename);
            else
                sw = new SongWidget(this);
            sw.setSong(song);
            newWidgets.put(song.filename, sw);
            if (song.matches(query))
                songList.addView(sw, 0);
        }
        widgets = newWidgets;
        
        if (songList.getChildCount() == 0)
            songList.addView(dummy);
    }
}
