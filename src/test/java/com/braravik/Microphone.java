/*
 * Gives Robolectric's AudioRecord shadow a sine tone at the pitch a test picks with sing, which to
 * can change while recording runs.
 */
package com.braravik;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

/** Feeds AudioRecord a sine of the frequency last sung, unbroken from block to block; 0 is silence. */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private double hz;
    private double phase;

    public static Microphone sing(double hz) {
        Microphone microphone = new Microphone();
        microphone.hz = hz;
        ShadowAudioRecord.setSource(microphone);
        return microphone;
    }

    public void to(double hz) {
        this.hz = hz;
    }

    @Override
    public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
        for (int i = 0; i < size; i++) {
            samples[offset + i] = (short) (8000 * Math.sin(phase));
            // Phase carries over between reads, so blocks join without a jump. At 44100 samples a
            // second and 440 Hz, it grows by about 0.0627 rad a sample.
            phase += 2 * Math.PI * hz / 44100;
        }
        return size;
    }
}
