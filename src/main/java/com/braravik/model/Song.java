package com.braravik.model;

import com.leff.midi.MidiFile;
import com.leff.midi.MidiTrack;
import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.ProgramChange;
import com.leff.midi.event.meta.Tempo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stores data for a song. Data is stored in a TreeSet of Notes in order increase to time.
 */
public class Song implements Serializable, Comparable<Song> {

    /** Used when serializing to a file. */
    public static final long serialVersionUID = 4167106385235632707L;

    /** A note, characterized by when it applies, its duration */
    public static class Note implements Serializable, Comparable<Note> {

        public final int color;
        public final long start;
        public final long duration;
        public final int pitch;

        public Note(int color, long start, long duration, int pitch) {
            this.color = color;
            this.start = start;
            this.duration = duration;
            this.pitch = pitch;
        }

        @Override
        public int compareTo(Note other) {
            int ret = new Long(start).compareTo(other.start);
            if (ret == 0) {
                ret = new Integer(color).compareTo(other.color);
            }
            return ret;
        }
    }

    public final int id;
    public final String filename;
    public String name;
    public Date modified;
    public final TreeSet<Note> notes;
    public final Map<Integer, Integer> colorToInstrument;

    public Song(int id, String name) {
        this.id = id;
        // For example, id 7 gives "song7".
        this.filename = "song" + id;
        this.name = name;
        this.modified = new Date();
        this.notes = new TreeSet<Note>();
        this.colorToInstrument = new HashMap<Integer, Integer>();
    }

    public void save(FileOutputStream fos) throws IOException {
        // Set before writing, so the saved copy carries the save time.
        modified = new Date();
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeObject(this);
        // Closing the object stream also closes fos.
        oos.close();
    }

    /** Reloads a Song from a file. */
    public static Song restore(FileInputStream fis) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(fis);
        Song song = (Song) ois.readObject();
        ois.close();
        // Fix the TreeSet comparators.
        List<Note> temp = new ArrayList<Note>(song.notes);
        song.notes.clear();
        song.notes.addAll(temp);
        return song;
    }

    /** Order Songs based on most recently modified. */
    @Override
    public int compareTo(Song other) {
        // Earlier modification dates sort first.
        return modified.compareTo(other.modified);
    }

    /** Create a new Song, built from this one. */
    public Song duplicate(int newid) {
        // The copy gets a new filename and modified date, and the same instruments. The immutable
        // Note objects are shared.
        Song ret = new Song(newid, name);
        ret.notes.addAll(notes);
        ret.colorToInstrument.putAll(colorToInstrument);
        return ret;
    }

    /** Determine whether this song matches the search query. */
    public boolean matches(CharSequence query) {
        // Every whitespace-separated word must occur in the name, ignoring case. An empty query,
        // or a leading space, yields an empty word that matches any name.
        for (String word : query.toString().split("\\s+")) {
            if (!name.toLowerCase().contains(word.toLowerCase())) {
                return false;
            }
        }
        return true;
    }

    /** Dump out the Song as a MIDI file. */
    public void writeToFile(FileOutputStream fos) throws IOException {
        // Static flag in the MIDI library, set for this export and cleared at the end, also when
        // writing fails.
        MidiEvent.writeDelta = true;
        HashMap<Integer, Integer> trackmap = new HashMap<Integer, Integer>();
        int tracknum = 0;
        // One track per color, numbered by first appearance in time order. The track number also
        // serves as the MIDI channel.
        for (Note note : notes) {
            if (!trackmap.containsKey(note.color)) {
                trackmap.put(note.color, tracknum++);
            }
        }
        MidiTrack[] tracks = new MidiTrack[tracknum];
        for (int i = 0; i < tracknum; i++) {
            tracks[i] = new MidiTrack();
            Tempo tempo = new Tempo();
            tempo.setBpm(240);
            tracks[i].insertEvent(tempo);
        }
        for (int color : trackmap.keySet()) {
            // Colors with no chosen instrument use program 0.
            int inst = colorToInstrument.containsKey(color) ? colorToInstrument.get(color) : 0;
            tracks[trackmap.get(color)].insertEvent(
                    new ProgramChange(0, trackmap.get(color), inst));
        }
        for (Note note : notes) {
            tracks[trackmap.get(note.color)].insertNote(trackmap.get(note.color), note.pitch,
                    100, note.start, note.duration);
        }
        // 250 ticks per quarter at 240 bpm makes one tick 1 ms, so note start and duration are
        // written in ms.
        MidiFile midi = new MidiFile(250, new ArrayList<MidiTrack>(
                Arrays.asList(tracks)));
        try {
            midi.writeToFile(fos);
        } finally {
            MidiEvent.writeDelta = false;
        }
    }
}
