// Stand-in for the com.leff.midi library (not served by any registry here): an event at a tick,
// written with its delta time before it while writeDelta is set, and as the bare message otherwise.
package com.leff.midi.event;

import java.io.IOException;
import java.io.OutputStream;

public abstract class MidiEvent {
    /** Whether writeToFile puts the delta time before the event, as a file needs. */
    public static boolean writeDelta = false;

    protected final long tick;
    private long delta;

    protected MidiEvent(long tick) {
        this.tick = tick;
    }

    public long getTick() {
        return tick;
    }

    public void setDelta(long delta) {
        this.delta = delta;
    }

    /** writeType says whether a channel event writes its status byte. */
    public void writeToFile(OutputStream out, boolean writeType) throws IOException {
        if (writeDelta) {
            writeVariableLength(out, delta);
        }
        writeData(out, writeType);
    }

    protected abstract void writeData(OutputStream out, boolean writeType) throws IOException;

    /** Seven bits a byte, most significant first, the high bit set on all but the last. */
    protected static void writeVariableLength(OutputStream out, long value) throws IOException {
        int shift = 0;
        while (shift < 63 && (value >> (shift + 7)) != 0) {
            shift += 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write((int) ((value >> shift) & 0x7F) | 0x80);
        }
        out.write((int) (value & 0x7F));
    }
}
