package com.braravik.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.braravik.R;
import com.braravik.model.Song;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This code is shared between activities which display SongWidget items in
 * different contexts. That means there's a few things they'll all need to be
 * able to do, so this class handles those all in one place. These functions
 * include saving and editing songs, and keeping the song list up-to-date.
 */
public abstract class SongWidgetUser extends Activity
{
    /**
     * The collection of widgets, keyed by song filename. Every time the song
     * list is rebuilt, it references this map to see which widgets it can
     * re-use and which new ones it needs to create, and then replaces it with a
     * map holding only the widgets for songs that still exist.
     */
    Map<String, SongWidget> widgets;

    private Handler handler;

    /**
     * Subclasses are required to provide updateList() for populating the song
     * list at an appropriate time.
     */
    abstract void updateList();

    /**
     * We use this function to start up the periodic execution that refreshes
     * the song widget displays every 30 seconds, until onDestroy.
     */
    @Override protected void
    onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        widgets = new HashMap<String,SongWidget>();

        handler = new Handler();
        handler.postDelayed(new Runnable() {
                public void run() {
                    updateList();
                    handler.postDelayed(this, 30000);
                }
            }, 30000);
    }

    @Override protected void
    onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * When the activity starts, update the list of songs.
     */
    @Override protected void
    onStart() {
        super.onStart();
        updateList();
    }

    /**
     * Refresh the list of songs when the activity is resumed.
     */
    @Override protected void
    onResume() {
        super.onResume();
        updateList();
    }

    /**
     * Go into editor mode on the selected song.
     *
     * @param song: Editor to be launched on this song
     */
    protected void
    editSong(Song song) {
        startActivity(new Intent(this, ComposeActivity.class)
                      .putExtra("filename", song.filename));
    }

    /**
     * Save the song as a new song with a new filename and update the list.
     * Tell the caller what the new widget is afterwards, so the user can
     * change the name.
     *
     * @param song: Current song to be saved
     */
    protected SongWidget
    saveAsSong(Song song) {
        Song newsong = song.duplicate(newId());
        newsong.name = getResources().getString(R.string.copyOf, song.name);
        saveSong(newsong);

        updateList();
        return widgets.get(newsong.filename);
    }

    /**
     * Internal function for saving songs.
     *
     * @param song: Current song to be saved
     */
    protected void
    saveSong(Song song) {
        try {
            song.save(openFileOutput(song.filename, Context.MODE_PRIVATE));
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Change the name of the passed in song, if it's different from the current
     * name. Then update the song list.
     *
     * @param song: Song to be renamed
     * @param name: New name for the song
     */
    protected void
    renameSong(Song song, String name) {
        if (!name.equals(song.name)) {
            song.name = name;
            song.modified = new Date();
            saveSong(song);
        }
        updateList();
    }

    /**
     * Delete the specified song. No means of undoing such an operation...
     * 
     * @param song: The song being deleted
     */
    protected void
    deleteSong(Song song) {
        deleteFile(song.filename);
        updateList();
    }

    /**
     * Get a new song ID by incrementing the last used one stored in the
     * preferences, and persist the new value.
     */
    protected int
    newId() {
        SharedPreferences settings = getSharedPreferences("SongNumbers", Context.MODE_PRIVATE);
        int num = settings.getInt("lastUsed", 0) + 1;
        settings.edit().putInt("lastUsed", num).commit();
        return num;
    }
}
