/*
 * Plays MIDI notes through a native synthesizer streamed into an AudioTrack, or through one
 * MediaPlayer per note when native init fails. getPlayer picks the path. prepare sizes the track
 * from the native rate and channel count, then starts a Handler loop that pulls rendered PCM and
 * writes it out. Note and program events reach the synthesizer as MIDI bytes, and each NoteOff is
 * posted on that Handler after the note's duration.
 */
package com.braravik.model;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;

import com.leff.midi.MidiFile;
import com.leff.midi.MidiTrack;
import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.NoteOff;
import com.leff.midi.event.NoteOn;
import com.leff.midi.event.ProgramChange;
import com.leff.midi.event.meta.Tempo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays notes through a native synthesizer, or through MediaPlayer when it cannot start.
 */
public class Player {
    static {
        System.loadLibrary("player");
    }

    private Handler handler;
    private AudioTrack track;
    /**
     * Cleared by destroy; the render loop checks it first, so the loop ends at its next run.
     */
    private boolean running;

    private static class FallbackPlayer extends Player {
        private Map<Integer, Integer> programs = new HashMap<Integer, Integer>();

        @Override
        public void destroy() {
        }

        @Override
        public void playNote(int channel, int pitch, long duration, Activity activity) {
            // Each note has its own MediaPlayer, so overlapping notes can sound together.
            MediaPlayer player = new MediaPlayer();
            MidiTrack track = new MidiTrack();
            Tempo tempo = new Tempo();
            // At 240 bpm a quarter note lasts 250 ms, and with 250 ticks per quarter one tick is
            // one millisecond, so a duration in milliseconds serves directly as ticks.
            tempo.setBpm(240);
            track.insertEvent(tempo);
            // A channel whose instrument was never set plays program 0.
            track.insertEvent(new ProgramChange(0, 0,
                    programs.containsKey(channel) ? programs.get(channel) : 0));
            // Every fallback note plays on MIDI channel 0 at velocity 100 from tick 1; the
            // requested channel only picks the program.
            track.insertNote(0, pitch, 100, 1, duration);
            MidiFile midi = new MidiFile(250, new ArrayList<MidiTrack>(
                    Collections.singletonList(track)));
            try {
                // writeToFile closes the output stream.
                midi.writeToFile(activity.openFileOutput("tmp.mid", Context.MODE_PRIVATE));
                FileInputStream in = activity.openFileInput("tmp.mid");
                player.setDataSource(in.getFD());
                in.close();
                player.prepare();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // If writing or preparing fails, the player is released and the note is dropped.
                player.release();
                return;
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }

        @Override
        public void changeInstrument(int channel, int program) {
            programs.put(channel, program);
        }
    }

    public static Player getPlayer() {
        Player player = new Player();
        if (player.init() == 0) {
            return player.prepare();
        }
        // A failed init still goes through destroy to stop the native side; track is null there.
        player.destroy();
        return new FallbackPlayer();
    }

    private Player prepare() {
        int config = AudioFormat.CHANNEL_OUT_MONO;
        // Any channel count other than 2 gives mono output.
        if (getChannels() == 2) {
            config = AudioFormat.CHANNEL_OUT_STEREO;
        }
        track = new AudioTrack(AudioManager.STREAM_MUSIC, getRate(), config,
                AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(getRate(), config,
                AudioFormat.ENCODING_PCM_16BIT)*2, AudioTrack.MODE_STREAM);
        running = true;
        // Loop period in milliseconds by integer division: 44100 Hz gives 5 ms, 22050 Hz gives 11
        // ms.
        final int step = 256000/getRate();
        // Bound to the calling thread's Looper, so getPlayer needs a thread that has one; the loop
        // and every NoteOff run there.
        handler = new Handler();
        // The first run is called directly on the caller's thread; each run reposts itself before
        // rendering, and a null render writes nothing.
        new Runnable() {
            @Override
            public void run() {
                if (running) {
                    handler.postDelayed(this, step);
                    short[] data = render();
                    if (data != null) {
                        track.write(data, 0, data.length);
                    }
                }
            }
        }.run();
        // Playback starts after the first block has been written.
        track.play();
        return this;
    }

    public void destroy() {
        running = false;
        stop();
        // A player whose init() failed has no track.
        if (track != null) {
            track.release();
        }
    }

    public void playNote(final int channel, final int pitch,
               final long duration, Activity activity) {
        sendEvent(new NoteOn(0, channel, pitch, 100));
        // The matching NoteOff, with velocity 0, fires duration milliseconds later on the same
        // Handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendEvent(new NoteOff(0, channel, pitch, 0));
            }
        }, duration);
    }

    public void changeInstrument(int channel, int program) {
        sendEvent(new ProgramChange(0, channel, program));
    }

    private void sendEvent(MidiEvent event) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // The event is serialized in memory and passed to native write; on an IOException it
            // is dropped.
            event.writeToFile(baos, true);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }
        write(baos.toByteArray());
    }

    private native int getDebug();
    private native int getVersion();
    private native int getRate();
    private native int getFilter();
    private native int getChannels();
    private native int getVoices();
    private native int getTimeStamp();
    private native int getBufSize();
    /**
     * Returns 0 on success, which getPlayer checks.
     */
    private native int init();
    private native int stop();
    private native int write(byte[] data);
    /**
     * Returns a block of 16-bit samples for the track, or null, in which case nothing is written.
     */
    private native short[] render();
}
