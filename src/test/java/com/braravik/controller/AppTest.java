package com.braravik.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.braravik.model.Song;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Date;
import java.util.List;

/** What the app's tests share: song files, starting screens, dialogs, overlays and the synth's output. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;

    final Context app = RuntimeEnvironment.getApplication();
    private final PrintStream err = System.err;
    final ByteArrayOutputStream synth = new ByteArrayOutputStream();

    @Before
    public void captureSynth() {
        System.setErr(new PrintStream(synth, true));
    }

    @After
    public void releaseSynth() {
        System.setErr(err);
    }

    /** Writes song file song<id> as the app saves it, last edited minutesAgo ago. */
    Song store(int id, String name, long minutesAgo, Song.Note... notes) throws Exception {
        Song song = new Song(id, name);
        song.modified = new Date(new Date().getTime() - minutesAgo * 60000);
        for (Song.Note note : notes) {
            song.notes.add(note);
        }
        return write(song);
    }

    Song write(Song song) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput(song.filename, 0))) {
            out.writeObject(song);
        }
        return song;
    }

    /** The song as its file song<id> holds it now. */
    Song saved(int id) throws Exception {
        return Song.restore(app.openFileInput("song" + id));
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The launcher's start of the app. */
    MainActivity launchApp() {
        return (MainActivity) launch(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage("com.braravik"));
    }

    /** Starts the activity that activity last asked for, checking that it is of type. */
    static <T extends Activity> T follow(Activity activity, Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(0);
    }

    /** Long-presses the view and picks the context menu's item of that title. */
    static void menu(View view, String item) {
        view.performLongClick();
        ShadowAlertDialog menu = shadowOf(dialog());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(item)) {
                menu.clickOnItem(i);
            }
        }
        idle(0);
    }

    /** The overlays and dialogs added to the window manager, newest last. */
    static List<View> windows() {
        return WindowManagerGlobal.getInstance().getWindowViews();
    }

    String synthOutput() {
        return synth.toString();
    }
}
