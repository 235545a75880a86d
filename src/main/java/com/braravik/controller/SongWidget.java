/*
 * Shows one stored song as a row in a SongWidgetUser's list and turns taps on it into calls back
 * into that activity. A tap opens the editor, and a long press builds a context menu to rename,
 * copy, export or delete the song. Renaming happens in place: doRename swaps a read-only name view
 * for an edit field and back. setSong must be called before any tap or menu action, because each
 * one reads the song field.
 */
package com.braravik.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravik.R;
import com.braravik.model.Song;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SongWidget extends LinearLayout
{
    /**
     * The owning activity: it inflates the layout, shows dialogs and does all saving, renaming and
     * deleting.
     */
    private SongWidgetUser user;
    private Song song;
    private TextView name;
    private TextView edit;

    /**
     * Views whose clicks are turned off while the delete animation runs.
     */
    private List<View> buttons = new ArrayList<View>();


    /**
     * The activity doubles as the Context for the LinearLayout superclass.
     */
    protected SongWidget(SongWidgetUser user) {
        super(user);
        this.user = user;

        user.getLayoutInflater().inflate(R.layout.song, this, true);
        buttons.add(findViewById(R.id.songWidget));
        findViewById(R.id.songWidget).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                launchEditor();
            }
        });
        findViewById(R.id.songWidget).setLongClickable(true);
        findViewById(R.id.songWidget).setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (v.getId() == R.id.songWidget) {
                    // If menuInfo is not an AdapterContextMenuInfo, the cast throws and the menu
                    // keeps no items.
                    try {
                        AdapterView.AdapterContextMenuInfo info =
                            (AdapterView.AdapterContextMenuInfo) menuInfo;
                        menu.setHeaderTitle(song.name);
                        // The four items share group 0 and order 0, so they show in the order they
                        // are added.
                        menu.add(0, RENAME, 0, R.string.songRename)
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override public boolean
                                    onMenuItemClick(MenuItem item) {
                                        doRename();
                                        return true;
                                    }
                                });
                        menu.add(0, DUPLICATE, 0, R.string.songSaveAs)
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override public boolean
                                    onMenuItemClick(MenuItem item) {
                                        doSaveAs();
                                        return true;
                                    }
                                });
                        menu.add(0, EXPORT, 0, R.string.songExport)
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override public boolean
                                    onMenuItemClick(MenuItem item) {
                                        doExport();
                                        return true;
                                    }
                                });
                        menu.add(0, DELETE, 0, R.string.songDelete)
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override public boolean
                                    onMenuItemClick(MenuItem item) {
                                        doDelete();
                                        return true;
                                    }
                                });
                    } catch (ClassCastException e) {}
                }
            }
        });

        name = ((TextView) findViewById(R.id.songName));
        edit = ((EditText) findViewById(R.id.songEdit));
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean
            onEditorAction(TextView v, int actionId, KeyEvent event) {
                // renameSong saves only a changed name, then rebuilds the list, which hands the
                // song back to this widget when it is reused for the same filename; doRename then
                // toggles the edit field shut again.
                user.renameSong(song, edit.getText().toString());
                doRename();
                return true;
            }
        });
    }

    /**
     * Every change to the song goes through here so the name, edit text and age label never show
     * an older song.
     */
    protected void setSong(Song s) {
        song = s;
        setInfo();
    }

    /**
     * Item ids for the context menu built in the constructor.
     */
    static final int RENAME = 0;
    static final int DUPLICATE = 1;
    static final int EXPORT = 2;
    static final int DELETE = 3;
    private void setInfo() {
        name.setText(song.name);
        edit.setText(song.name);

        TextView modified = (TextView) findViewById(R.id.songModified);
        modified.setText(formatInterval(song.modified));
    }

    /**
     * Integer division keeps only whole units, and years are checked before weeks. For example,
     * 5400 seconds becomes 90 minutes and then 1 hour, giving "Last edited 1 hour ago". A time in
     * the future gives a negative interval and so the "<1 minute" text.
     */
    private String formatInterval(Date when) {
        long interval = ((new Date()).getTime() - when.getTime()) / 1000;
        if (interval < 60) {
            return "Last edited <1 minute ago";
        } else {
            interval /= 60;
            String units = "minute";
            if (interval >= 60) {
                interval /= 60;
                units = "hour";
                if (interval >= 24) {
                    // 10 days becomes 1 week, and 400 days becomes 1 year, because the year test
                    // comes first.
                    interval /= 24;
                    units = "day";
                    if (interval >= 365) {
                        interval /= 365;
                        units = "year";
                    } else if (interval >= 7) {
                        interval /= 7;
                        units = "week";
                    }
                }
            }

            return String.format("Last edited %s %s%s ago",
                                 interval, units, interval == 1 ? "" : "s");
        }
    }

    /**
     * Each call hides the keyboard and resets the field to the stored name, so unsubmitted typing
     * is thrown away before the views swap.
     */
    private void
    doRename() {
        ((InputMethodManager) user.getSystemService(Context.INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(edit.getWindowToken(), 0);
        edit.setText(song.name);
        if (edit.getVisibility() == View.VISIBLE) {
            edit.setVisibility(View.GONE);
            name.setVisibility(View.VISIBLE);
        } else {
            name.setVisibility(View.GONE);
            edit.setVisibility(View.VISIBLE);
            edit.requestFocus();
        }
    }

    private void
    doExport() {
        // The file name is fixed, so each export overwrites the last exported file.
        File file = new File(user.getExternalFilesDir(null), "song.mid");

        // When writing fails, the user sees an error dialog and nothing is sent.
        try {
            song.writeToFile(new FileOutputStream(file));
        } catch (IOException ioe) {
            ioe.printStackTrace();
            new AlertDialog.Builder(user)
                .setIcon(R.drawable.error)
                .setTitle(R.string.songExportError)
                .setNeutralButton(R.string.songExportErrorOkay, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            // Nothing
                        }
                    })
                    .show();
            return;
        }

        // Hands the MIDI file to any app that accepts ACTION_SEND, with the song name in the
        // subject.
        Intent intent = 
            new Intent(Intent.ACTION_SEND)
            .setType("audio/midi")
            .putExtra(Intent.EXTRA_STREAM,
                      Uri.fromFile(file))
            .putExtra(Intent.EXTRA_SUBJECT,
                      user.getResources().getString(R.string.songExportSubject, song.name));
        user.startActivity(Intent.createChooser(intent,
            user.getResources().getString(R.string.songExport)));
    }

    /**
     * saveAsSong rebuilds the list and looks the copy up by its new filename, then doRename
     * toggles the copy's name and edit views so it can be named.
     */
    private void
    doSaveAs() {
        // No widget comes back when the copy could not be saved.
        SongWidget copy = user.saveAsSong(song);
        if (copy != null)
            copy.doRename();
    }

    private void
    doDelete() {
        new AlertDialog.Builder(user)
            .setIcon(R.drawable.delete)
            .setTitle(R.string.songDeleteMessage)
            .setPositiveButton(R.string.songDeleteConfirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        // Stops further taps on a row that is about to disappear.
                        for (View b: buttons)
                            b.setClickable(false);
                        // Slides the row right by one and a half times its width over 600 ms;
                        // fillAfter keeps it off screen until the list is rebuilt.
                        Animation anim = new TranslateAnimation(0, getWidth() * 1.5f, 0, 0);
                        anim.setFillAfter(true);
                        anim.setDuration(600);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationEnd(Animation a) {
                                    // Posting defers the file delete and the list rebuild (which
                                    // removes this view) until after the animation callback has
                                    // returned.
                                    post(new Runnable() {
                                            public void run() {
                                                user.deleteSong(song);
                                            }
                                        });
                                }
                                public void onAnimationRepeat(Animation a) {}
                                public void onAnimationStart(Animation a) {}
                            });
                        startAnimation(anim);
                    }
                })
            .setNegativeButton(R.string.songDeleteCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        // Nothing
                    }
                })
            .show();
    }

    private void
    launchEditor() {
        // The activity starts the editor with the song's filename, so the editor reloads the song
        // from storage.
        user.editSong(song);
    }
}
