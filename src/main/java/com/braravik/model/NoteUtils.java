package com.braravik.model;

/**
 * Names and key colours of MIDI pitches, where 60 is C4.
 */
public class NoteUtils {

    private static final String[] NAMES =
            {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    /** Whether the pitch is a white key of the piano. */
    public static boolean isWhite(int pitch) {
        return !NAMES[pitch % 12].endsWith("#");
    }

    /** The pitch's name with its octave, e.g. 62 gives "D4". */
    public static String nameOf(int pitch) {
        return NAMES[pitch % 12] + (pitch / 12 - 1);
    }
}
