/*
 * Drives ComposeActivity under Robolectric through its canvas, track buttons, record, play and
 * stop controls, note editor overlay, save and exit dialogs, and undo and redo. open launches the
 * editor on a stored song and keeps editor and canvas in fields that notes, tap, edit, stopAt and
 * pinch read. Each input helper idles the main looper after acting, so work the views post runs
 * before the asserts. Note lists are compared as strings of colour, pitch and start-end, and the
 * canvas maps 50 px to a second until a pinch changes it.
 */
package com.braravik.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.braravik.Microphone;
import com.braravik.R;
import com.braravik.model.Song;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The editor as the song list opens it. */
public class EditorTest extends AppTest {

    /**
     * Set by open, or directly by tests that reach the editor another way. JUnit makes a fresh
     * instance for each test, so nothing carries over.
     */
    ComposeActivity editor;
    ComposeCanvas canvas;

    void open(Song song) {
        // An existing song is named only by its filename extra. A new song gets id and name extras
        // instead, as saveAsksANewSongsNameFirst does.
        editor = launch(ComposeActivity.class, new Intent().putExtra("filename", song.filename));
        canvas = editor.findViewById(R.id.composeCanvas);
        // 100 ms of looper time lets any work the editor posts while opening run before the canvas
        // is read.
        idle(100);
    }

    /** The canvas notes, each as "color pitch start-end". */
    List<String> notes() {
        List<String> notes = new ArrayList<String>();
        for (ComposeCanvas.Note note : canvas.notes) {
            // toHexString of an opaque colour has eight digits, e.g. ffff0000 for RED, and
            // substring(2) drops the alpha byte to leave ff0000.
            notes.add(Integer.toHexString(note.color).substring(2) + " " + note);
        }
        return notes;
    }

    void click(int id) {
        click(editor.findViewById(id));
    }

    /**
     * Static so it can also click views inside overlays, which are not found through the editor.
     */
    static void click(View view) {
        view.performClick();
        idle(0);
    }

    /** Opens the track options and gives the rows of the overlay, one a track. */
    ViewGroup tracks() {
        click(R.id.songTools);
        // The track options overlay is taken as the newest window, so this needs the songTools
        // click to add exactly that window last.
        return (ViewGroup) windows().get(windows().size() - 1);
    }

    @Test
    public void tappingASongOpensItsNotesAndInstruments() throws Exception {
        Song song = store(1, "Tune", 10, new Song.Note(RED, 0, 400, 60), new Song.Note(BLUE, 310, 250, 64));
        song.colorToInstrument.put(RED, 40);
        // store had already written the file before the instrument entry was set, so the song is
        // written again to keep the entry.
        write(song);
        MainActivity main = launchApp();
        ((ViewGroup) main.findViewById(R.id.recentSongList)).getChildAt(0).findViewById(R.id.songWidget)
                .performClick();
        // The widget click only asks for the editor. follow checks that the request names
        // ComposeActivity and launches it with that intent.
        editor = follow(main, ComposeActivity.class);
        canvas = editor.findViewById(R.id.composeCanvas);
        idle(100);

        // times snap to 200 ms: 310-560 becomes 400-600
        assertEquals("[ff0000 60@0-400, 0000ff 64@400-600]", notes().toString());
        for (ComposeCanvas.Note note : canvas.notes) {
            // Every note view must sit directly on the canvas.
            assertEquals(canvas, note.getParent());
        }
        ViewGroup tracks = tracks();
        // Row 0 is the red track. The spinner position is the instrument number, and position 40
        // is labelled Violin.
        assertEquals(40, ((Spinner) tracks.getChildAt(0).findViewById(R.id.instrument)).getSelectedItemPosition());
        assertEquals("Violin", ((Spinner) tracks.getChildAt(0).findViewById(R.id.instrument)).getSelectedItem());
        // Row 2 is the blue track, which has no instrument entry in the song, so its spinner sits
        // at position 0.
        assertEquals(0, ((Spinner) tracks.getChildAt(2).findViewById(R.id.instrument)).getSelectedItemPosition());
    }

    @Test
    public void aSongThatCannotBeReadShowsTheErrorAndOkayCloses() {
        // song9 is never written in this test, so loading fails during setup and the error dialog
        // is already up.
        ActivityController<ComposeActivity> controller =
                Robolectric.buildActivity(ComposeActivity.class, new Intent().putExtra("filename", "song9")).setup();
        assertEquals("The song could not be loaded.", title(dialog()));
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(controller.get().isFinishing());
        // Drives the controller through the rest of the lifecycle after the finish request.
        controller.pause().stop().destroy();
    }

    /** Taps the canvas at x, above the notes. */
    void tap(float x) {
        long now = SystemClock.uptimeMillis();
        // y 5 is near the top edge, above the notes, and a down and an up at one x, 50 ms apart,
        // make a tap. At 50 px a second, x 30 sets the time to 600 ms.
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
        idle(100);
    }

    /** Runs the song's clock for ms while a tap on Stop comes at stop ms. */
    void stopAt(long stop, long ms) {
        // The Stop click is a delayed post on the main looper, so it lands inside idle(ms) at
        // simulated time stop while the song's clock runs.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                editor.findViewById(R.id.songStop).performClick();
            }
        }, stop);
        idle(ms);
    }

    @Test
    public void recordWritesTheSungPitchOverTheTrackAsOneStep() throws Exception {
        open(store(1, "Tune", 10, new Song.Note(RED, 0, 1000, 60), new Song.Note(BLUE, 1200, 200, 64),
                new Song.Note(RED, 1400, 200, 62)));
        tap(30);
        // 30 px at 50 px a second is 0.6 s.
        assertEquals(600, canvas.current);
        Microphone.sing(440);
        click(R.id.songRecord);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.songInstructions).getVisibility());
        // Stop is tapped 1200 ms into the 1500 ms of clock, with recording running from 600 ms on.
        stopAt(1200, 1500);

        List<String> recorded = notes();
        // The end is the canvas time snapped to 200 ms: a current time of 1790 gives round(8.95) =
        // 9, so 1800.
        long end = Math.round(canvas.current / 200.0) * 200;
        assertTrue(end > 1600);
        // 440 Hz is pitch 69, A4 by NoteUtils. The sung note replaces the red notes it covers on
        // the red track, cutting 60 back to 0-600 and dropping 62 at 1400-1600, while blue 64 on
        // its own track stays.
        assertEquals("[ff0000 60@0-600, ff0000 69@600-" + end + ", 0000ff 64@1200-1400]", recorded.toString());
        assertTrue(synthOutput().contains("synth: 9F 50 64"));
        // The instructions shown during recording are hidden once it stops.
        assertEquals(View.GONE, editor.findViewById(R.id.songInstructions).getVisibility());

        click(R.id.songUndo);
        // One undo brings back all three stored notes, so the whole recording was a single step.
        assertEquals("[ff0000 60@0-1000, 0000ff 64@1200-1400, ff0000 62@1400-1600]", notes().toString());
        // Undo is disabled after undoing that one step.
        assertFalse(editor.findViewById(R.id.songUndo).isEnabled());
        click(R.id.songRedo);
        // Redo restores exactly the recorded list.
        assertEquals(recorded, notes());
    }

    /** Opens the note editor on the canvas note that starts at start and gives its overlay. */
    View edit(long start) {
        for (ComposeCanvas.Note note : canvas.notes) {
            // Every note starting at start is clicked. With one match, the note editor overlay is
            // the newest window.
            if (note.start == start) {
                note.performClick();
            }
        }
        idle(0);
        return windows().get(windows().size() - 1);
    }

    static void drag(View view, float x, float y, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The drag is a down and one move 10 ms later, and the move carries the whole offset.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        idle(0);
    }

    static void back(View view) {
        // The back key goes to the given view rather than to the activity, so an overlay can act
        // on it.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(0);
    }

    boolean enabled(int id) {
        return editor.findViewById(id).isEnabled();
    }

    @Test
    public void recordingSilenceWritesNothingAndLaterChangesStayUndoable() throws Exception {
        open(store(1, "Tune", 10, new Song.Note(RED, 0, 400, 60)));
        // Singing 0 Hz from the start keeps the phase at 0, so the microphone gives only zero
        // samples.
        Microphone.sing(0);
        // Track button 3 selects blue, and no note lies on that track.
        click(R.id.songTrack3);
        click(R.id.songRecord);
        stopAt(500, 800);
        assertEquals("[ff0000 60@0-400]", notes().toString());
        // An empty recording adds no undo step.
        assertFalse(enabled(R.id.songUndo));

        click(R.id.songTrack1);
        edit(0).findViewById(R.id.noteTrash).performClick();
        assertEquals("[]", notes().toString());
        // A later deletion still counts as an undoable step after the empty recording.
        assertTrue(enabled(R.id.songUndo));
    }

    @Test
    public void playSoundsTheUnmutedNotesUntilTheLastEndsAndStopStops() throws Exception {
        open(store(1, "Tune", 10, new Song.Note(RED, 0, 400, 60), new Song.Note(BLUE, 200, 400, 64),
                new Song.Note(RED, 600, 200, 62)));
        ViewGroup tracks = tracks();
        // Row 2 is the blue track. Muting it makes the blue note at 200 invisible but keeps its
        // place on the canvas.
        tracks.getChildAt(2).findViewById(R.id.mute).performClick();
        back(tracks);
        // Notes are ordered by start, so the one after the first is blue 64 at 200.
        assertEquals(View.INVISIBLE, canvas.notes.higher(canvas.notes.first()).getVisibility());
        tap(50);
        // reset drops the synth lines written before Play, so only playback is compared.
        synth.reset();
        click(R.id.songPlay);
        assertTrue(enabled(R.id.songStop));
        // 1500 ms passes the last red note's end at 800. In the expected text, 3C and 3E are hex
        // for pitches 60 and 62, and the muted blue 64 never sounds. Line separators become | so
        // the text does not depend on the platform.
        idle(1500);
        // red is the fourth track button, on channel 3; no note is played after the last ends
        assertEquals("synth: 93 3C 64|synth: 83 3C 00|synth: 93 3E 64|synth: 83 3E 00|",
                synthOutput().replace(System.lineSeparator(), "|"));
        // Play stops by itself after the last note ends: Stop hides and Play is enabled again.
        assertEquals(View.GONE, editor.findViewById(R.id.songStop).getVisibility());
        assertTrue(enabled(R.id.songPlay));

        click(R.id.songToStart);
        assertEquals(0, canvas.current);
        synth.reset();
        click(R.id.songPlay);
        // Stop at 300 ms of clock comes after 60 starts at 0 and before 62 starts at 600.
        stopAt(300, 1000);
        assertTrue(synthOutput().contains("93 3C 64"));
        assertFalse(synthOutput().contains("93 3E 64"));
    }

    @Test
    public void saveAsksANewSongsNameFirst() throws Exception {
        // With no filename extra, the editor starts a new song numbered 7.
        editor = launch(ComposeActivity.class, new Intent().putExtra("id", 7).putExtra("name", "Untitled song 7"));
        idle(100);
        click(R.id.songSave);
        assertEquals("Name the song", title(dialog()));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the name prompt writes no file.
        assertFalse(app.getFileStreamPath("song7").exists());

        click(R.id.songSave);
        EditText name = (EditText) shadowOf(dialog()).getView();
        // The prompt is prefilled with the name extra.
        assertEquals("Untitled song 7", name.getText().toString());
        name.setText("Hum");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("The song was saved.", title(dialog()));
        // The file now holds the typed name.
        assertEquals("Hum", saved(7).name);
    }

    /** Saves where the song file is a folder, through the name prompt, and tries to exit. */
    void saveFailsThenExit() {
        click(R.id.songSave);
        // Okay on the name prompt tries to write into the folder.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("The song could not be saved.", title(dialog()));
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        click(R.id.songExit);
        // A failed save leaves the song unsaved, so Exit asks instead of closing, and the negative
        // button keeps the editor open.
        assertFalse(editor.isFinishing());
        assertEquals("The song has unsaved changes.", title(dialog()));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void aSaveThatCannotWriteSaysSoAndLeavesNotesAndInstrumentsUnsaved() throws Exception {
        open(store(1, "Tune", 10, new Song.Note(RED, 0, 400, 60)));
        // song1 is replaced by a folder, so writing the song file fails.
        app.getFileStreamPath("song1").delete();
        app.getFileStreamPath("song1").mkdir();
        edit(0).findViewById(R.id.noteTrash).performClick();
        saveFailsThenExit();

        // Undo puts the stored note back, so in the second round only the instrument change can
        // leave the song unsaved.
        click(R.id.songUndo);
        ViewGroup tracks = tracks();
        ((Spinner) tracks.getChildAt(0).findViewById(R.id.instrument)).setSelection(40);
        // The idle lets any posted work from the selection listener run.
        idle(100);
        back(tracks);
        saveFailsThenExit();
    }

    @Test
    public void exitAsksOnlyWhenTheSongChangedAndUndoBackCountsAsUnchanged() throws Exception {
        open(store(1, "Tune", 10, new Song.Note(RED, 0, 400, 60), new Song.Note(RED, 600, 200, 62)));
        // A freshly opened song has nothing to undo or redo.
        assertFalse(enabled(R.id.songUndo));
        assertFalse(enabled(R.id.songRedo));
        edit(0).findViewById(R.id.noteTrash).performClick();
        assertTrue(enabled(R.id.songUndo));

        click(R.id.songExit);
        assertEquals("The song has unsaved changes.", title(dialog()));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());

        click(R.id.songUndo);
        assertEquals("[ff0000 60@0-400, ff0000 62@600-800]", notes().toString());
        // Undoing back to the stored notes leaves nothing to undo and enables redo.
        assertFalse(enabled(R.id.songUndo));
        assertTrue(enabled(R.id.songRedo));
        click(R.id.songRedo);
        assertEquals("[ff0000 62@600-800]", notes().toString());
        click(R.id.songUndo);
        edit(600).findViewById(R.id.noteTrash).performClick();
        // A new change made after an undo drops the redo history.
        assertFalse(enabled(R.id.songRedo));

        click(R.id.songUndo);
        editor.onBackPressed();
        // The last undo returns the notes to their stored state, which counts as unchanged, so
        // back finishes without asking.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void exitOffersToSaveAndIsIgnoredWhilePlaying() throws Exception {
        open(store(1, "Tune", 10, new Song.Note(RED, 0, 400, 60), new Song.Note(RED, 600, 200, 62)));
        click(R.id.songPlay);
        // Back is ignored while the song plays.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        // 1500 ms is past the last note's end at 800, so playback has stopped.
        idle(1500);

        edit(600).findViewById(R.id.noteTrash).performClick();
        editor.onBackPressed();
        // Positive on the unsaved prompt saves first.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("The song was saved.", title(dialog()));
        assertFalse(editor.isFinishing());
        // The editor finishes only once the saved message is dismissed.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(editor.isFinishing());
        // Only red 60 at 0 remains in the saved file.
        assertEquals(1, saved(1).notes.size());
    }

    @Test
    public void trackButtonsChooseTheTrackAndOtherTracksAreThin() throws Exception {
        open(store(1, "Tune", 10, new Song.Note(RED, 0, 400, 60), new Song.Note(BLUE, 600, 200, 62)));
        ComposeCanvas.Note red = canvas.notes.first(), blue = canvas.notes.last();
        // Notes on the selected track are 66 px tall and the others 60, and red is selected on
        // opening.
        assertEquals(66, red.getLayoutParams().height);
        assertEquals(60, blue.getLayoutParams().height);
        // Selecting blue swaps the heights.
        click(R.id.songTrack3);
        assertEquals(BLUE, canvas.color);
        assertEquals(60, red.getLayoutParams().height);
        assertEquals(66, blue.getLayoutParams().height);
    }

    @Test
    public void trackOptionsSetTheInstrumentAndMute() throws Exception {
        open(store(1, "Tune", 10, new Song.Note(RED, 0, 400, 60)));
        ViewGroup tracks = tracks();
        synth.reset();
        ((Spinner) tracks.getChildAt(0).findViewById(R.id.instrument)).setSelection(40);
        idle(100);
        // 28 is hex for instrument 40, which goes to the synth as soon as it is chosen.
        assertTrue(synthOutput().contains("synth: C3 28"));
        CheckBox mute = tracks.getChildAt(0).findViewById(R.id.mute);
        mute.performClick();
        assertEquals(View.INVISIBLE, canvas.notes.first().getVisibility());
        // Muting the selected red track makes its note invisible and disables Record until the
        // track is unmuted.
        assertFalse(enabled(R.id.songRecord));
        mute.performClick();
        assertEquals(View.VISIBLE, canvas.notes.first().getVisibility());
        assertTrue(enabled(R.id.songRecord));
        back(tracks);
        // Back on the overlay removes its window.
        assertFalse(windows().contains(tracks));

        click(R.id.songSave);
        // Save writes the instrument choice for red.
        assertEquals(40, (int) saved(1).colorToInstrument.get(RED));
    }

    /** Two fingers on the canvas's top edge, span apart, moving to toSpan apart. */
    void pinch(float span, float toSpan) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[0].id = 0;
        fingers[1].id = 1;
        // Example: pinch(180, 1000) gives spans 180, 180, 220, 1000, 1000, 1000, which is one 40
        // px step toward the target before the full move.
        float[] spans = {span, span, span + Math.signum(toSpan - span) * 40, toSpan, toSpan, toSpan};
        // Puts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP refer
        // to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
        for (int i = 0; i < 6; i++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 10;
            at[1].x = 10 + spans[i];
            at[0].y = at[1].y = 5;
            // Steps 0 and 5, the first down and the last up, carry one pointer, and the other
            // steps carry both.
            canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, actions[i], i % 5 == 0 ? 1 : 2, fingers, at,
                    0, 0, 1, 1, 0, 0, 0, 0));
        }
        idle(0);
    }

    /** The texts that drawing the view writes. */
    static List<String> texts(View view) {
        final List<String> texts = new ArrayList<String>();
        // The overridden drawText(String, float, float, Paint) records each string instead of
        // drawing it. The 1200 by 400 bitmap only gives the canvas a surface to draw on.
        view.draw(new Canvas(Bitmap.createBitmap(1200, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void canvasTapsPinchesAndLabelsTimeAndPitch() throws Exception {
        open(store(1, "Tune", 10, new Song.Note(RED, 20000, 400, 60)));
        // At 50 px a second, time labels fall every 5 s through 0:20, where the note starts.
        assertEquals("[0:05, 0:10, 0:15, 0:20]", texts(canvas).toString());
        ViewGroup container = editor.findViewById(R.id.composeContainer);
        // The container's first child labels pitches, and C4 is pitch 60 as in NoteUtils.
        assertEquals("[A3, B3, C4, D4]", texts(container.getChildAt(0)).toString());

        ComposeCanvas.Note note = canvas.notes.first();
        pinch(180, 1000);
        // After widening to 1000 px the scale is 100 px a second, so the note at 20 s sits at 2000
        // px less 15.
        assertEquals(100 * 20 - 15, ((ViewGroup.MarginLayoutParams) note.getLayoutParams()).leftMargin);
        pinch(1000, 180);
        pinch(1000, 180);
        // The two inward pinches bring the scale to 10 px a second.
        assertEquals(10 * 20 - 15, ((ViewGroup.MarginLayoutParams) note.getLayoutParams()).leftMargin);
        tap(100);
        // At 10 px a second, x 100 is 10 s.
        assertEquals(10000, canvas.current);
    }

    @Test
    public void theCanvasReachesTheEndOfALongNoteThatAShorterLaterOneFollows() throws Exception {
        open(store(1, "Tune", 10, new Song.Note(RED, 0, 30000, 60), new Song.Note(BLUE, 400, 200, 64)));
        // The canvas width follows the end of the 30 s note, which is 1500 px, not the
        // later-starting blue note. An 800 px viewport would give 1700.
        int viewport = editor.findViewById(R.id.composeScroll).getWidth();
        // 50 px a second, and a quarter viewport after the end
        assertEquals(1500 + viewport / 4, canvas.getLayoutParams().width);
    }

    @Test
    public void editingANoteChangesItsPitchAsOneStep() throws Exception {
        open(store(1, "Tune", 10, new Song.Note(RED, 1000, 400, 60), new Song.Note(RED, 2000, 400, 62)));
        View overlay = edit(2000);
        // Dragging the overlay up 90 px raises 62 to 65.
        drag(overlay, 160, 200, 160, 110);
        click(overlay.findViewById(R.id.noteOkay));
        assertFalse(windows().contains(overlay));
        assertEquals("[ff0000 60@1000-1400, ff0000 65@2000-2400]", notes().toString());
        click(R.id.songUndo);
        // One undo reverts the whole confirmed edit.
        assertEquals("[ff0000 60@1000-1400, ff0000 62@2000-2400]", notes().toString());
    }

    @Test
    public void noteEditsStopAtTheNeighboursAndTheShortestLengthAndCancelRestores() throws Exception {
        open(store(1, "Tune", 10, new Song.Note(RED, 1000, 400, 60), new Song.Note(BLUE, 1600, 200, 64),
                new Song.Note(RED, 2000, 400, 62)));
        String before = notes().toString();
        View overlay = edit(2000);
        // Dragging from x 50 far to the left moves the start only to 1400, where red 60 ends. Blue
        // 64 at 1600 is on another track and does not block it.
        drag(overlay, 50, 200, -450, 200);
        assertEquals("[ff0000 60@1000-1400, ff0000 62@1400-2400, 0000ff 64@1600-1800]", notes().toString());
        // The moved note, now second by start, shows its stuck-left marker, and left-grow is
        // disabled.
        assertEquals(View.VISIBLE, canvas.notes.higher(canvas.notes.first()).stuckLeft.getVisibility());
        assertFalse(overlay.findViewById(R.id.noteLeftGrow).isEnabled());
        overlay.findViewById(R.id.noteCancel).performClick();
        assertEquals(before, notes().toString());

        overlay = edit(2000);
        // Dragging from x 270 to the left shrinks the end, which stops at 2200 because 200 ms is
        // the shortest length.
        drag(overlay, 270, 200, 0, 200);
        assertEquals("[ff0000 60@1000-1400, 0000ff 64@1600-1800, ff0000 62@2000-2200]", notes().toString());
        back(overlay.findViewById(R.id.noteEdit));
        assertEquals(before, notes().toString());
        // Back on the editor view restores the note as Cancel does, and no undo step is added.
        assertFalse(enabled(R.id.songUndo));

        edit(1000).findViewById(R.id.noteTrash).performClick();
        // Trash applies at once, without Okay.
        assertEquals("[0000ff 64@1600-1800, ff0000 62@2000-2400]", notes().toString());
    }
}
