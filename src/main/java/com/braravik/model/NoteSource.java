/*
 * Turns microphone input into a smoothed stream of MIDI note numbers. The constructor starts
 * recording and builds a Marsyas series network, a vector source feeding a Yin pitch estimator.
 * Each get call reads one 2048-sample block, ticks that network, converts the frequency to a note
 * and votes over the last five results. stop releases the recorder.
 */
package com.braravik.model;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import edu.uvic.marsyas.MarSystem;
import edu.uvic.marsyas.MarSystemManager;
import edu.uvic.marsyas.realvec;

import java.util.HashMap;
import java.util.Map;

public class NoteSource {

    private static final int BUFSIZE = 2048;
    private static final int HISTSIZE = 5;
    /**
     * A new estimate within 0.7 semitones of the last emitted note reports that note, so 69.6
     * after 69 stays 69.
     */
    private static final double HYSTERESIS = 0.7;

    static {
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("marsyas_wrap");
    }

    private final realvec ibuf = new realvec(BUFSIZE);
    private final short[] data = new short[BUFSIZE];

    private final Integer[] recent = new Integer[HISTSIZE];
    private int recentptr = 0;
    private Integer last = null;
    private int lastPitch = 0;

    private final AudioRecord record = new AudioRecord(
            MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT));

    private final MarSystem pipe;

    public NoteSource() {
        record.startRecording();

        MarSystemManager msm = new MarSystemManager();
        pipe = msm.create("Series", "series");
        pipe.addMarSystem(msm.create("RealvecSource", "src"));
        pipe.addMarSystem(msm.create("Yin", "yin"));
        pipe.getControl("mrs_real/israte").setValue_real(44100);
        pipe.getControl("mrs_natural/inSamples").setValue_natural(BUFSIZE);
        pipe.getControl("Yin/yin/mrs_real/frequency_min").setValue_real(44.1);
        // The search band of 44.1 to 2205 Hz is the sample rate divided by 1000 and by 20.
        pipe.getControl("Yin/yin/mrs_real/frequency_max").setValue_real(2205);
    }

    protected static void rvset(realvec v, int i, double x) {
        v.setval(i, i + 1, x);
    }

    protected static double rvget(realvec v, int i) {
        return v.getValueFenced(i);
    }

    private Integer getPitch() {
        record.read(data, 0, BUFSIZE);
        for (int i = 0; i < BUFSIZE; i++) {
            rvset(ibuf, i, data[i] / 32768.0);
        }
        pipe.getControl("RealvecSource/src/mrs_realvec/data").setValue_realvec(ibuf);
        pipe.tick();
        double f = rvget(pipe.getControl("mrs_realvec/processedData").to_realvec(), 0);
        // An estimate below 1 Hz counts as no pitch and yields null.
        if (f < 1) {
            return null;
        }
        // Convert the frequency to a MIDI note number.
        double n = 12 * Math.log(f / 440) / Math.log(2) + 69;
        // Hysteresis is tested before the 40..84 range check, so 84.4 after note 84 returns 84;
        // for scale, 440 Hz gives n = 69.
        if (Math.abs(n - lastPitch) < HYSTERESIS) {
            return lastPitch;
        }
        return (n < 40 || n > 84) ? null : (int) Math.round(n);
    }

    public Integer get(long duration) {
        Integer next = getPitch();
        // The five-slot ring buffer starts all null, so the first two calls return null, and a
        // pitch wins only once it fills three slots.
        recent[recentptr] = next;
        recentptr = (recentptr + 1) % HISTSIZE;
        // Use the most frequent of the recent pitches to smooth out noise.
        Map<Integer, Integer> freqs = new HashMap<Integer, Integer>();
        for (Integer i : recent) {
            freqs.put(i, 0);
        }
        for (Integer i : recent) {
            freqs.put(i, freqs.get(i) + 1);
        }
        next = null;
        int freq = 0;
        // Null counts as a key, and the first key met with the strictly highest count wins, so
        // [60, 60, null, 62, 60] gives 60.
        for (Integer i : freqs.keySet()) {
            if (freqs.get(i) > freq) {
                next = i;
                freq = freqs.get(i);
            }
        }
        // On a change the whole history is refilled with the winner, so switching again takes at
        // least three more calls.
        if (next != last) {
            for (int i = 0; i < HISTSIZE; i++) {
                recent[i] = next;
            }
        }
        last = next;
        if (next != null) {
            lastPitch = next;
        }
        return next;
    }

    public void stop() {
        record.stop();
        record.release();
    }
}
