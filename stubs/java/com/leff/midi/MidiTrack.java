// Stand-in for the com.leff.midi library (not served by any registry here): one track of events,
// written as an MTrk chunk in tick order.
package com.leff.midi;

import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.NoteOff;
import com.leff.midi.event.NoteOn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MidiTrack {
    private final List<MidiEvent> events = new ArrayList<MidiEvent>();

    public void insertEvent(MidiEvent event) {
        events.add(event);
    }

    /** A NoteOn at tick and its NoteOff duration ticks later. */
    public void insertNote(int channel, int pitch, int velocity, long tick, long duration) {
        insertEvent(new NoteOn(tick, channel, pitch, velocity));
        insertEvent(new NoteOff(tick + duration, channel, pitch, 0));
    }

    /** Events of the same tick keep the order they were inserted in. */
    void writeToFile(ByteArrayOutputStream out) throws IOException {
        List<MidiEvent> sorted = new ArrayList<MidiEvent>(events);
        sorted.sort(Comparator.comparingLong(MidiEvent::getTick));
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        long previous = 0;
        for (MidiEvent event : sorted) {
            event.setDelta(event.getTick() - previous);
            previous = event.getTick();
            event.writeToFile(chunk, true);
        }
        // end of track
        chunk.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        out.write(new byte[] {'M', 'T', 'r', 'k'});
        int size = chunk.size();
        out.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size});
        chunk.writeTo(out);
    }
}
