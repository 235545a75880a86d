/*
 * Checks two model behaviours under Robolectric: NoteSource turns a changing Microphone pitch into
 * MIDI note numbers, and a Song saved to app storage reads back in start order. read samples a
 * source repeatedly, and semitones turns a note number into Hz for the microphone.
 */
package com.braravik.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.braravik.Microphone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * Calls get(10) once per reading and keeps every result, nulls included, in call order.
     */
    private static List<Integer> read(NoteSource source, int times) {
        List<Integer> notes = new ArrayList<Integer>();
        for (int i = 0; i < times; i++) {
            notes.add(source.get(10));
        }
        return notes;
    }

    /**
     * Equal-tempered frequency of a MIDI note: 69 gives 440 Hz, 71 gives 440 × 2^(2/12) ≈ 493.9
     * Hz.
     */
    private static double semitones(double note) {
        return 440 * Math.pow(2, (note - 69) / 12);
    }

    @Test
    public void noteSourceVotesOverRecentReadingsAndHoldsNearbyPitches() {
        Microphone microphone = Microphone.sing(440);
        NoteSource source = new NoteSource();
        assertEquals(Arrays.asList(null, null, 69, 69), read(source, 4));
        microphone.to(semitones(71));
        assertEquals(Arrays.asList(69, 69, 71), read(source, 3));
        // 71.6 is within a semitone of 71, so every reading must stay 71.
        microphone.to(semitones(71.6));
        assertEquals(Arrays.asList(71, 71, 71), read(source, 3));
        microphone.to(semitones(90));
        assertEquals(Arrays.asList(71, 71, null), read(source, 3));
        source.stop();
    }

    @Test
    public void savedSongsComeBackWithTheirNotesInTimeOrder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Song song = new Song(3, "Tune");
        song.modified = new Date(0);
        song.notes.add(new Song.Note(0xFF0000FF, 400, 200, 64));
        song.notes.add(new Song.Note(0xFFFF0000, 400, 200, 60));
        song.notes.add(new Song.Note(0xFFFF0000, 0, 400, 62));
        song.save(app.openFileOutput(song.filename, 0));

        Song restored = Song.restore(app.openFileInput("song3"));
        // modified was set to the epoch, so saving or restoring must set a later time.
        assertTrue(restored.modified.getTime() > 0);
        List<String> notes = new ArrayList<String>();
        for (Song.Note note : restored.notes) {
            notes.add(note.start + ":" + note.pitch);
        }
        // Sorted by start, with the two notes at 400 keeping their insertion order.
        assertEquals(Arrays.asList("0:62", "400:64", "400:60"), notes);
    }
}
