/*
 * Tests the long-press menu on a song widget in the main screen's recent list: Rename, Save as,
 * Export and Delete. menu long-presses the widget and clicks the item with that title. Results are
 * checked in the song files, the widget's views, the exported MIDI file and the intent the screen
 * starts. events turns an exported track into strings through javax.sound.midi.
 */
package com.braravik.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravik.R;
import com.braravik.model.Song;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class SongWidgetTest extends AppTest {

    private MainActivity main;

    /**
     * Gives the song widget in the recent list's row at index, newest first.
     */
    private View widget(int index) {
        LinearLayout list = main.findViewById(R.id.recentSongList);
        return list.getChildAt(index).findViewById(R.id.songWidget);
    }

    @Test
    public void renameSavesTheNewNameAndTheSameNameSavesNothing() throws Exception {
        store(1, "Tune", 10);
        main = launchApp();
        menu(widget(0), "Rename");
        EditText edit = widget(0).findViewById(R.id.songEdit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        // Rename swaps the name label for an edit field.
        assertEquals(View.GONE, widget(0).findViewById(R.id.songName).getVisibility());

        edit.setText("Better tune");
        // Done on the keyboard saves the new name to the file and brings the label back.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Better tune", saved(1).name);
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals("Better tune", ((TextView) widget(0).findViewById(R.id.songName)).getText().toString());

        // Renaming to the same name must leave the stored modified time untouched, which shows
        // nothing was written.
        long modified = saved(1).modified.getTime();
        menu(widget(0), "Rename");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(modified, saved(1).modified.getTime());
    }

    @Test
    public void saveAsCopiesTheNotesAndInstrumentsUnderANewNumber() throws Exception {
        Song song = store(1, "Tune", 10, new Song.Note(RED, 0, 400, 60), new Song.Note(BLUE, 200, 200, 64));
        // The instrument entry is set after store wrote the file, so the song is written again.
        song.colorToInstrument.put(BLUE, 73);
        write(song);
        // lastUsed 1 makes the copy song number 2.
        app.getSharedPreferences("SongNumbers", 0).edit().putInt("lastUsed", 1).commit();
        main = launchApp();
        menu(widget(0), "Save as");

        Song copy = saved(2);
        assertEquals("Copy of Tune", copy.name);
        assertEquals(2, copy.notes.size());
        assertEquals(64, copy.notes.last().pitch);
        assertEquals(BLUE, copy.notes.last().color);
        assertEquals(73, (int) copy.colorToInstrument.get(BLUE));
        assertEquals("Copy of Tune", ((TextView) widget(0).findViewById(R.id.songName)).getText().toString());
        // The newest row is now the copy, left in rename mode.
        assertEquals(View.VISIBLE, widget(0).findViewById(R.id.songEdit).getVisibility());
    }

    @Test
    public void exportWritesAMidiFileAndOffersIt() throws Exception {
        Song song = store(1, "Tune", 10, new Song.Note(RED, 0, 400, 60), new Song.Note(BLUE, 200, 600, 64),
                new Song.Note(RED, 400, 200, 62));
        song.colorToInstrument.put(RED, 40);
        write(song);
        main = launchApp();
        menu(widget(0), "Export");

        File file = new File(main.getExternalFilesDir(null), "song.mid");
        Sequence midi = MidiSystem.getSequence(file);
        // A resolution of 250 ticks a quarter at a tempo of 250000 µs a quarter makes each tick 1
        // ms, so ticks equal the song's milliseconds: the note at 0 lasting 400 ms ends at tick
        // 400.
        assertEquals(Sequence.PPQ, midi.getDivisionType(), 0);
        assertEquals(250, midi.getResolution());
        // There is one track per colour: red on channel 0 with program 40, and blue on channel 1
        // with program 0, since blue has no entry. Each track ends at its last note-off.
        assertEquals(2, midi.getTracks().length);
        assertEquals("[tempo 250000 at 0, program 0 40 at 0, on 0 60 at 0, off 0 60 at 400, on 0 62 at 400,"
                + " off 0 62 at 600, end at 600]", events(midi.getTracks()[0]).toString());
        assertEquals("[tempo 250000 at 0, program 1 0 at 0, on 1 64 at 200, off 1 64 at 800, end at 800]",
                events(midi.getTracks()[1]).toString());

        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The started intent is a chooser wrapping the ACTION_SEND of the file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/midi", send.getType());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void exportThatCannotWriteSaysSo() throws Exception {
        store(1, "Tune", 10, new Song.Note(RED, 0, 400, 60));
        main = launchApp();
        // A folder at song.mid makes the export's write fail.
        new File(main.getExternalFilesDir(null), "song.mid").mkdirs();
        menu(widget(0), "Export");
        assertEquals("The song could not be exported.", title(dialog()));
        // After a failed export, no share intent is started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void deleteAsksThenRemovesTheSong() throws Exception {
        store(1, "Tune", 10);
        main = launchApp();
        menu(widget(0), "Delete");
        assertEquals("Delete this song?", title(dialog()));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // The idle lets any posted work after the answer run before the file is checked.
        idle(1000);
        assertTrue(new File(main.getFilesDir(), "song1").exists());

        menu(widget(0), "Delete");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        idle(1000);
        assertFalse(new File(main.getFilesDir(), "song1").exists());
        // With its only song gone, the recent list hides.
        assertEquals(View.GONE, main.findViewById(R.id.recentSongList).getVisibility());
    }

    /** The track's events, each as "kind channel data at tick". */
    private static List<String> events(Track track) {
        List<String> events = new ArrayList<String>();
        for (int i = 0; i < track.size(); i++) {
            MidiEvent event = track.get(i);
            String at = " at " + event.getTick();
            if (event.getMessage() instanceof ShortMessage) {
                ShortMessage message = (ShortMessage) event.getMessage();
                // Any command other than program change or note on is labelled off.
                String kind = message.getCommand() == ShortMessage.PROGRAM_CHANGE ? "program"
                        : message.getCommand() == ShortMessage.NOTE_ON ? "on" : "off";
                events.add(kind + " " + message.getChannel() + " " + message.getData1() + at);
            } else {
                byte[] data = ((MetaMessage) event.getMessage()).getData();
                // Meta type 0x51 is the MIDI set-tempo event, and its three data bytes are
                // microseconds a quarter, big-endian: 03 D0 90 gives 250000. Other meta events are
                // labelled end.
                events.add(((MetaMessage) event.getMessage()).getType() == 0x51
                        ? "tempo " + (((data[0] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF)) + at
                        : "end" + at);
            }
        }
        return events;
    }
}
