// Stand-in for the com.leff.midi library (not served by any registry here): a voice message on
// one of the 16 channels.
package com.leff.midi.event;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ChannelEvent extends MidiEvent {
    private final int status;
    private final int[] data;

    protected ChannelEvent(long tick, int type, int channel, int... data) {
        super(tick);
        this.status = type | (channel & 0x0F);
        this.data = data;
    }

    @Override
    protected void writeData(OutputStream out, boolean writeType) throws IOException {
        if (writeType) {
            out.write(status);
        }
        for (int value : data) {
            out.write(value & 0x7F);
        }
    }
}
