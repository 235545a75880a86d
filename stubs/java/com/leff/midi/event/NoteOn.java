// Stand-in for the com.leff.midi library (not served by any registry here).
package com.leff.midi.event;

public class NoteOn extends ChannelEvent {
    public NoteOn(long tick, int channel, int note, int velocity) {
        super(tick, 0x90, channel, note, velocity);
    }
}
