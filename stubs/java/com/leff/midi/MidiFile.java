// Stand-in for the com.leff.midi library (not served by any registry here): a standard MIDI file
// of several tracks, written with only the members this app calls.
package com.leff.midi;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MidiFile {
    private final int resolution;
    private final ArrayList<MidiTrack> tracks;

    /** resolution is the number of ticks in a quarter note. */
    public MidiFile(int resolution, ArrayList<MidiTrack> tracks) {
        this.resolution = resolution;
        this.tracks = tracks;
    }

    /** Writes the header and each track's chunk, then closes the stream. */
    public void writeToFile(FileOutputStream out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6});
        writeShort(bytes, tracks.size() == 1 ? 0 : 1);
        writeShort(bytes, tracks.size());
        writeShort(bytes, resolution);
        for (MidiTrack track : tracks) {
            track.writeToFile(bytes);
        }
        try {
            bytes.writeTo(out);
        } finally {
            out.close();
        }
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }
}
