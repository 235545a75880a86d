// Stand-in for the com.leff.midi library (not served by any registry here).
package com.leff.midi.event;

public class NoteOff extends ChannelEvent {
    public NoteOff(long tick, int channel, int note, int velocity) {
        super(tick, 0x80, channel, note, velocity);
    }
}
