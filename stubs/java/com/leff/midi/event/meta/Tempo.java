// Stand-in for the com.leff.midi library (not served by any registry here): the set tempo meta
// event, at tick 0, holding microseconds per quarter note.
package com.leff.midi.event.meta;

import com.leff.midi.event.MidiEvent;

import java.io.IOException;
import java.io.OutputStream;

public class Tempo extends MidiEvent {
    private int microsecondsPerQuarter = 500000;

    public Tempo() {
        super(0);
    }

    public void setBpm(float bpm) {
        microsecondsPerQuarter = Math.round(60000000 / bpm);
    }

    @Override
    protected void writeData(OutputStream out, boolean writeType) throws IOException {
        out.write(new byte[] {(byte) 0xFF, 0x51, 3, (byte) (microsecondsPerQuarter >> 16),
                (byte) (microsecondsPerQuarter >> 8), (byte) microsecondsPerQuarter});
    }
}
