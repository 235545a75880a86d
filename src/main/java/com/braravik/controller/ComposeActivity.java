/*
 * Drives the song editor: onCreate builds a new Song from the intent's id and name or restores one
 * from a private file, maps each track radio button to a color and MIDI channel, then after a
 * short delay copies the song's notes onto the ComposeCanvas. Recording and playback are Runnables
 * that re-post themselves on the Handler every STEP milliseconds, advance the canvas cursor by the
 * real uptime elapsed, and end on the tick after canvas.running is cleared. A track's color is the
 * key shared by the color maps, the canvas notes and the Song's instrument table. Saving copies
 * canvas notes and edited instruments into the Song and writes it, asking for a name when no file
 * exists yet.
 */
package com.braravik.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.leff.midi.event.ProgramChange;
import com.braravik.R;
import com.braravik.model.NoteSource;
import com.braravik.model.Player;
import com.braravik.model.Song;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ComposeActivity extends Activity
{
	/**
	 * Milliseconds between ticks of the record and play loops; a note started while recording also
	 * begins STEP before the cursor with length STEP.
	 */
	private static final int STEP = 10;
	private static final Player player = Player.getPlayer();
	
	private static final String[] INSTRUMENTS;
	/**
	 * Builds spinner labels from the MidiProgram constants in declaration order, so an array index
	 * doubles as the program number sent to the player. Each name is split on underscores, every
	 * word gets its first letter kept and the rest lowercased, and the leading space is dropped: a
	 * constant named BRIGHT_PIANO would become "Bright Piano".
	 */
	static
	{
		List<String> instruments = new ArrayList<String>();
		
		for (ProgramChange.MidiProgram instr : ProgramChange.MidiProgram.class.getEnumConstants())
		{
			String name = "";
			for (String word : instr.name().split("_"))
				name += " " + word.substring(0, 1) + word.substring(1).toLowerCase();
			
			instruments.add(name.substring(1));
		}
		
		INSTRUMENTS = instruments.toArray(new String[0]);
	}
	
	private ComposeCanvas canvas;
	private Handler handler;
	private Song song;
	
	private Map<String, View> buttons = new HashMap<String, View>();
	private RadioGroup trackGroup;
	
	/**
	 * Track colors in the layout order of their radio buttons; SongTools shows one row per entry
	 * in this order.
	 */
	private Deque<Integer> colors = new LinkedList<Integer>();
	private Map<Integer, Integer> buttonToColor = new HashMap<Integer, Integer>();
	private Map<Integer, RadioButton> colorToButton = new HashMap<Integer, RadioButton>();
	/**
	 * Also holds a null key for the metronome, so playNote(null, ...) reaches channel 15.
	 */
	private Map<Integer, Integer> colorToChannel = new HashMap<Integer, Integer>();
	protected Map<Integer, Boolean> colorToMuted = new HashMap<Integer, Boolean>();
	/**
	 * Working copy of the instruments edited in SongTools; it reaches song.colorToInstrument only
	 * when saved, and instrumentsChanged compares the two.
	 */
	private Map<Integer, Integer> colorToInstrument = new HashMap<Integer, Integer>();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compose);
		
		// Any failure shows a dialog that cannot be cancelled and only finishes the activity;
		// onCreate returns before canvas is set, which is why onPause checks it for null.
		try
		{
			Intent intent = getIntent();
			
			if (intent.hasExtra("id") && intent.hasExtra("name"))
			{
				song = new Song
				(
					intent.getIntExtra("id", 1),
					intent.getStringExtra("name")
				);
			}
			else
			{
				song = Song.restore
				(
					openFileInput(getIntent().getStringExtra("filename"))
				);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.error)
			.setTitle(R.string.composeLoadErrorMessage)
			.setNeutralButton
			(
				R.string.composeLoadErrorOkay,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				}
			)
			.setCancelable(false)
			.show();
			return;
		}
		
		handler = new Handler();
		
		canvas = (ComposeCanvas)findViewById(R.id.composeCanvas);
		canvas.createHeader((ViewGroup)findViewById(R.id.composeContainer));
		canvas.setScroll((HorizontalScrollView)findViewById(R.id.composeScroll));
		canvas.activity = this;
		
		trackGroup = (RadioGroup)findViewById(R.id.trackButtons);
		
		// button views are looked up by their R.id field name "song" + suffix
		for (String buttonName : new String[] {"Record", "Stop", "Play", "ToStart", "Save", "Exit", "Undo", "Redo", "Track1", "Track2", "Track3", "Track4"})
		{
			try
			{
				// Reads the static int field of R.id by reflection; a name with no matching field
				// is printed and left out of buttons.
				buttons.put(buttonName, findViewById(R.id.class.getField("song"+buttonName).getInt(null)));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		trackGroup.setOnCheckedChangeListener
		(
			new RadioGroup.OnCheckedChangeListener()
			{
				// Switches the canvas to the checked track's color, then re-evaluates Record,
				// which stays disabled for a muted track.
				public void onCheckedChanged(RadioGroup group, int id)
				{
					canvas.switchTrack(buttonToColor.get(trackGroup.getCheckedRadioButtonId()));
					toggleRecord();
				}
			}
		);
		
		int channel = 0;
		
		// Walks the children backwards, so the last radio button gets channel 0 and addFirst
		// leaves colors in layout order; the final check lands on the first button. Each button's
		// text holds a hex RGB value made opaque, e.g. "FF0000" gives 0xFF000000 + 0xFF0000 =
		// 0xFFFF0000.
		for (int i=trackGroup.getChildCount()-1; i>=0; i--)
		{
			if (trackGroup.getChildAt(i) instanceof RadioButton)
			{
				RadioButton rb = (RadioButton)trackGroup.getChildAt(i);
				int color = 0xFF000000 + Integer.valueOf(rb.getText().toString(), 16);
				
				// Both maps must be filled before check() below, because check fires the listener
				// above, which looks up buttonToColor and colorToMuted for this button.
				buttonToColor.put(rb.getId(), color);
				rb.setText("");
				
				colors.addFirst(color);
				colorToButton.put(color, rb);
				colorToChannel.put(color, channel);
				
				// Tracks without a stored instrument start at program 0.
				if (!song.colorToInstrument.containsKey(color))
					song.colorToInstrument.put(color, 0);
					
				colorToMuted.put(color, false);
				player.changeInstrument(channel, song.colorToInstrument.get(color));
				
				trackGroup.check(rb.getId());
				channel++;
			}
		}
		
		// Copied after the defaults are filled in, so instrumentsChanged starts out false.
		colorToInstrument.putAll(song.colorToInstrument);
		
		// channel 15 plays the metronome clicks
		colorToChannel.put(null, 15);
		player.changeInstrument(15, 115);
		
		// Loaded notes are drawn after a 50 ms delay; songReset then sets Play, Undo and Redo from
		// the resulting canvas state.
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				for (Song.Note note : song.notes)
					canvas.createNote(note.color, note.start, note.duration, note.pitch);
					
				canvas.undoInProgress = false;
				songReset();
				canvas.refreshView();
			}
		}, 50);
	}
	
	
	@Override
	protected void onPause()
	{
		// Only clears the flag. A running record or play loop sees it on its next tick and resets
		// the buttons. A song that failed to load has no canvas.
		if (canvas != null)
			songStop(null);
		
		super.onPause();
	}
	
	
	/**
	 * Returns the screen to its idle state after loading, recording or playback: everything
	 * visible and enabled except Stop, then the toggle methods narrow what is enabled.
	 */
	private void songReset()
	{
		for (View button : buttons.values())
		{
			button.setEnabled(true);
			button.setVisibility(View.VISIBLE);
		}
		
		findViewById(R.id.songInstructions).setVisibility(View.GONE);
		
		buttons.get("Stop").setVisibility(View.GONE);
		findViewById(R.id.songTools).setEnabled(true);
		
		togglePlay();
		toggleRecord();
		canvas.endRecord();
	}
	
	/**
	 * Track buttons stay visible but disabled while recording; Stop is the only enabled button.
	 */
	public void songRecord(View view)
	{
		canvas.running = true;
		
		for (View button : buttons.values())
			button.setEnabled(false);
		
		for (String id : buttons.keySet())
			if (!id.startsWith("Track"))
				buttons.get(id).setVisibility(View.GONE);
		
		findViewById(R.id.songInstructions).setVisibility(View.VISIBLE);
		
		buttons.get("Stop").setVisibility(View.VISIBLE);
		buttons.get("Stop").setEnabled(true);
		findViewById(R.id.songTools).setEnabled(false);
		
		canvas.startRecord();
		
		handler.postDelayed
		(
			new Runnable()
			{
				// Snapshot taken when recording starts, so notes created during recording are
				// never visited by the overwrite scan. Both scans stop at the first note starting
				// at or after the cursor, which assumes the snapshot is ordered by start.
				private ComposeCanvas.Note[] list = canvas.notes.toArray(new ComposeCanvas.Note[0]);
				private int index = 0;
				private NoteSource source = new NoteSource();
				private ComposeCanvas.Note last = null;
				private long timestamp = SystemClock.uptimeMillis();
				// The metronome clicks whenever the cursor crosses a multiple of clicks: with
				// clicks 400, moving from 395 to 405 gives 395/400 = 0 and 405/400 = 1, so it
				// clicks.
				private long clicks = ComposeCanvas.TICK * 4;
				
				{
					// Runs when the Runnable is constructed inside songRecord, before the first
					// tick.
					while (index < list.length && canvas.current > list[index].start)
						index++;
						
					int back;
					
					// find the last earlier note on the current track and cut it off at the cursor
					for (back=index-1; back>=0 && list[back].color != canvas.color; back--)
						;
					if (back >= 0)
					{
						ComposeCanvas.Note prev = list[back];
						
						long oldStart = prev.start, oldDuration = prev.duration;
						if (oldStart + oldDuration > canvas.current)
						{
							prev.setTimes
							(
								oldStart,
								canvas.current - oldStart
							);
							
							canvas.songChanged
							(
								new UndoItem.Modify(prev, oldStart, oldDuration, prev.pitch)
							);
						}
					}
				}
				
				public void run()
				{
					if (!canvas.running)
					{
						// A note whose duration is still 0 when recording stops is deleted instead
						// of kept.
						if (last != null && last.duration == 0)
							last.delete();
						
						songReset();
						source.stop();
					}
					else
					{
						// Re-posting first keeps the next tick scheduled; the cursor moves by
						// measured uptime, so late ticks still keep it in step with real time.
						handler.postDelayed(this, STEP);
						
						long now = SystemClock.uptimeMillis();
						long oldCurrent = canvas.current;
						
						canvas.pushCursor(now - timestamp);
						// null means no pitch is being played at this moment.
						Integer note = source.get(now - timestamp);
						timestamp = now;
						
						if (canvas.current / clicks != oldCurrent / clicks)
							playNote(null, 80, clicks);
							
						// The same pitch held since the last tick extends the current note to the
						// cursor. Any change ends it and, when a pitch is sounding, starts a new
						// note STEP long that ends at the cursor, e.g. cursor 1000 gives start
						// 990, duration 10.
						if (note != null && last != null && last.pitch == note)
						{
							last.setTimes
							(
								last.start,
								canvas.current - last.start
							);
						}
						else
						{
							if (last != null && last.duration == 0)
								last.delete();
								
							if (note == null)
								last = null;
							else
								last = canvas.createNote(canvas.color, canvas.current - STEP, STEP, note);
						}
						
						// recording overwrites existing notes of the current track
						while (index < list.length && canvas.current > list[index].start)
						{
							ComposeCanvas.Note nextNote = list[index++];
							
							if (nextNote.color == canvas.color)
								nextNote.delete();
						}
					}
				}
			},
			STEP
		);
	}
	
	
	/**
	 * Only clears the flag; the running loop notices it on its next tick and resets the screen.
	 */
	public void songStop(View view)
	{
		canvas.running = false;
	}
	
	/**
	 * Rewinds to 0 first when no note starts after the cursor. Each note is sounded once, when the
	 * cursor passes its start and unless its track is muted, and end records the latest note end,
	 * so playback continues until the last note has finished.
	 */
	public void songPlay(View view)
	{
		canvas.running = true;
		
		for (View button : buttons.values())
			button.setEnabled(false);
		
		buttons.get("Play").setVisibility(View.GONE);
		buttons.get("Stop").setVisibility(View.VISIBLE);
		buttons.get("Stop").setEnabled(true);
		
		boolean atEnd = true;
		
		for (ComposeCanvas.Note note : canvas.notes)
			if (canvas.current < note.start)
				atEnd = false;
				
		if (atEnd)
			canvas.moveCursor(0);
		
		handler.postDelayed
		(
			new Runnable()
			{
				private ComposeCanvas.Note[] list = canvas.notes.toArray(new ComposeCanvas.Note[0]);
				private int index = 0;
				private long end = -1;
				private long timestamp = SystemClock.uptimeMillis();
				
				{
					while (index < list.length && canvas.current > list[index].start)
						index++;
				}
				
				public void run()
				{
					// With no notes the loop stops on its first tick.
					if (list.length == 0)
						canvas.running = false;
					else if (index >= list.length && canvas.current > end)
						canvas.running = false;
					
					if (!canvas.running)
						songReset();
					else
					{
						handler.postDelayed(this, STEP);
						
						long now = SystemClock.uptimeMillis();
						
						canvas.pushCursor(now - timestamp);
						timestamp = now;
						
						while (index < list.length && canvas.current > list[index].start)
						{
							ComposeCanvas.Note note = list[index++];
							
							if (!colorToMuted.get(note.color))
								playNote(note.color, note.pitch, note.duration);
							
							end = Math.max(end, note.start + note.duration);
						}
					}
				}
			},
			STEP
		);
	}
	
	public void songToStart(View view)
	{
		canvas.moveCursor(0);
	}
	
	public void songSave(View view)
	{
		songSave
		(
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) { }
			}
		);
	}
	
	/**
	 * Opening the file only tests whether it exists. A missing file means a first save, so the
	 * user is asked for a name; Cancel saves nothing and never runs callback, so an exit waiting
	 * on it does not happen. Any other IOException is printed and the save goes ahead.
	 */
	private void songSave(final DialogInterface.OnClickListener callback)
	{
		try
		{
			openFileInput(song.filename).close();
		}
		catch (FileNotFoundException e)
		{
			final EditText input = new EditText(this);
			input.setText(song.name);
			
			new AlertDialog.Builder(this)
			.setView(input)
			.setIcon(R.drawable.save)
			.setTitle(R.string.composeNamePrompt)
			.setPositiveButton
			(
				R.string.composeNameOkay,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						song.name = input.getText().toString();
						songSaveHelp(callback);
					}
				}
			)
			.setNegativeButton
			(
				R.string.composeNameCancel,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) { }
				}
			)
			.show();
			
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		songSaveHelp(callback);
	}
	
	/**
	 * Replaces the song's notes with the canvas notes and copies the instruments, so
	 * instrumentsChanged is false after a successful save; a failed one leaves the song unsaved.
	 * callback runs when the result dialog is closed.
	 */
	private void songSaveHelp(DialogInterface.OnClickListener callback)
	{
		song.notes.clear();
		
		for (ComposeCanvas.Note note : canvas.notes)
			song.notes.add(new Song.Note(note.color, note.start, note.duration, note.pitch));
		
		// Snapshot taken so the failure branch can put the old instrument values back, keeping
		// instrumentsChanged true.
		Map<Integer, Integer> savedInstruments = new HashMap<Integer, Integer>(song.colorToInstrument);
		song.colorToInstrument.putAll(colorToInstrument);
		
		int message, icon;
		
		try
		{
			song.save(openFileOutput(song.filename, MODE_PRIVATE));
			canvas.songSaved();
			message = R.string.composeSaveMessage;
			icon = R.drawable.save;
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			song.colorToInstrument.putAll(savedInstruments);
			message = R.string.composeSaveError;
			icon = R.drawable.error;
		}
		
		new AlertDialog.Builder(this)
		.setIcon(icon)
		.setTitle(message)
		.setNeutralButton
		(
			R.string.composeSaveOkay,
			callback
		)
		.show();
	}
	
	/**
	 * Ignored while recording or playing. With unsaved changes, the save choice passes finish as
	 * the callback, so the activity closes when the result dialog is dismissed, whether or not the
	 * write succeeded.
	 */
	public void songExit(View view)
	{
		if (!canvas.running)
		{
			if (instrumentsChanged() || canvas.songHasChanged())
			{
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.error)
				.setTitle(R.string.composeQuitUnsaved)
				.setPositiveButton
				(
					R.string.composeQuitSave,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							songSave
							(
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										finish();
									}
								}
							);
						}
					}
				)
				.setNeutralButton
				(
					R.string.composeQuitExit,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					}
				)
				.setNegativeButton
				(
					R.string.composeQuitCancel,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) { }
					}
				)
				.show();
			}
			else
				finish();
		}
	}
	
	public void songUndo(View view)
	{
		canvas.undo();
		// Refreshes Play, Undo and Redo, since undo or redo can empty or refill the canvas.
		togglePlay();
	}
	
	public void songRedo(View view)
	{
		canvas.redo();
		togglePlay();
	}
	
	/**
	 * Shows the track options as a full-screen translucent window added straight to the
	 * WindowManager; the Back key removes it through the callback.
	 */
	public void songTools(View view)
	{
		final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		
		WindowManager.LayoutParams params = new WindowManager.LayoutParams
		(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT,
			WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			PixelFormat.TRANSLUCENT
		);
		
		wm.addView
		(
			new SongTools
			(
				new ComposeCanvas.Callback<SongTools>()
				{
					public void run(SongTools st)
					{
						wm.removeView(st);
					}
				}
			),
			params
		);
	}
	
	private boolean instrumentsChanged()
	{
		for (int color : colorToInstrument.keySet())
		{
			// equals compares the boxed program numbers by value; == would compare Integer
			// identities and could report a change that isn't there.
			if (!colorToInstrument.get(color).equals(song.colorToInstrument.get(color)))
				return true;
		}
		
		return false;
	}
	
	
	/**
	 * A null color maps to channel 15, the metronome.
	 */
	protected void playNote(Integer color, int pitch, long duration)
	{
		player.playNote(colorToChannel.get(color), pitch, duration, this);
	}
	
	/**
	 * Besides Play, also refreshes Undo and Redo from the canvas history.
	 */
	protected void togglePlay()
	{
		buttons.get("Play").setEnabled(!canvas.running && !canvas.notes.isEmpty());
		buttons.get("Undo").setEnabled(canvas.canUndo());
		buttons.get("Redo").setEnabled(canvas.canRedo());
	}
	
	protected void toggleToStart(boolean enabled)
	{
		buttons.get("ToStart").setEnabled(enabled);
	}
	
	private void toggleRecord()
	{
		// Record is disabled while anything is running and for a muted track.
		buttons.get("Record").setEnabled(!canvas.running && !colorToMuted.get(canvas.color));
	}
	
	@Override
	public void onBackPressed()
	{
		songExit(null);
	}
	
	/**
	 * One TrackOptions row per track color, with equal weights. It is focusable so it receives the
	 * Back key that closes it.
	 */
	private class SongTools extends LinearLayout
	{
		protected SongTools(final ComposeCanvas.Callback<SongTools> callback)
		{
			super(ComposeActivity.this);
			
			setBackgroundColor(0xDD000000);
			setOrientation(LinearLayout.VERTICAL);
			setFocusable(true);
			setFocusableInTouchMode(true);
			
			for (int color : colors)
			{
				TrackOptions options = new TrackOptions(color);
				
				// Layout params exist only after addView, so the weight is set afterwards.
				addView(options);
				((LinearLayout.LayoutParams)options.getLayoutParams()).weight = 1;
			}
			
			setOnKeyListener
			(
				new View.OnKeyListener()
				{
					public boolean onKey(View view, int key, KeyEvent event)
					{
						if (key == KeyEvent.KEYCODE_BACK)
						{
							callback.run(SongTools.this);
							return true;
						}
						else
							return false;
					}
				}
				);
		}
		
		private class TrackOptions extends LinearLayout
		{
			protected TrackOptions(final int color)
			{
				super(ComposeActivity.this);
				
				getLayoutInflater().inflate
				(
					R.layout.track,
					this,
					true
				);
				
				// Keeps the track's RGB and replaces its alpha with 0x33: 0xFFFF0000 gives
				// 0x33FF0000.
				setBackgroundColor((0xFFFFFF&color) + 0x33000000);
				
				Spinner spinner = (Spinner)findViewById(R.id.instrument);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>
				(
					ComposeActivity.this,
					android.R.layout.simple_spinner_item,
					INSTRUMENTS
				);
				adapter.setDropDownViewResource(R.layout.instrument);
				spinner.setAdapter(adapter);
				// The selection index is the program number, relying on INSTRUMENTS being in enum
				// order.
				spinner.setSelection(colorToInstrument.get(color));
				
				spinner.setOnItemSelectedListener
				(
					new AdapterView.OnItemSelectedListener()
					{
						public void onItemSelected
						(
							AdapterView<?> parent,
							View view,
							int pos,
							long id
						)
						{
							// Updates only the working copy and the live channel; the song's table
							// changes when saved.
							colorToInstrument.put(color, pos);
							player.changeInstrument(colorToChannel.get(color), pos);
						}
						
						public void onNothingSelected(AdapterView<?> parent) { }
					}
				);
				
				CheckBox check = (CheckBox)findViewById(R.id.mute);
				check.setChecked(colorToMuted.get(color));
				
				check.setOnCheckedChangeListener
				(
					new CompoundButton.OnCheckedChangeListener()
					{
						public void onCheckedChanged(CompoundButton button, boolean muted)
						{
							// A muted track hides its notes, shows the muted button drawable, is
							// skipped by playback and cannot record.
							colorToMuted.put(color, muted);
							colorToButton.get(color).setButtonDrawable(muted ? R.drawable.colorbutton_m : R.drawable.colorbutton);
							
							for (ComposeCanvas.Note note : canvas.notes)
								if (note.color == color)
									note.setVisibility(muted ? INVISIBLE : VISIBLE);
							
							toggleRecord();
						}
					}
				);
			}
		}
	}
}
