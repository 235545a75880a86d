/*
 * Draws an editable piano-roll in which notes are child views placed by time on x and by pitch on
 * y, with a pitch-name header, a time grid every five seconds and a playback cursor. PPS and the
 * bottomPitch/topPitch window are shared with every Note and drive all coordinate math, so zooming
 * or a pitch-range change re-runs each note's setParams or setY. Edits reach songChanged, which
 * links UndoItems into a doubly linked list that starts at a dummy, or collects them into one
 * Record between startRecord and endRecord. Tapping a note of the current track opens a NoteEdit
 * window, where drags or arrow buttons move, stretch or repitch that note. createNote dereferences
 * activity and refreshView dereferences scroll, so both must be set first.
 */
package com.braravik.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.braravik.R;
import com.braravik.model.NoteUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ComposeCanvas extends RelativeLayout {

	/**
	 * Time grid in milliseconds: note starts and ends snap to multiples of 200 ms, and drag limits
	 * use one tick as the shortest duration.
	 */
	protected static final long TICK = 200;
	
	protected ComposeActivity activity;
	/**
	 * Ordered by start, then by track color (see compareTo). Because start is the order key, a
	 * note's start may only change while the note is out of the set, as setTimes does. Two notes
	 * of one track with the same start compare equal, so the set keeps only one of them.
	 */
	protected final TreeSet<Note> notes = new TreeSet<Note>();
	
	/**
	 * minPitch/maxPitch are the extreme pitches in use, or 128 and -1 when there are none.
	 * bottomPitch/topPitch are the drawn window, four semitones wider on each side.
	 */
	private int bottomPitch, topPitch, maxPitch, minPitch;

	private final Paint foreground = new Paint();
	private final Paint background = new Paint();
	private final Paint cursor = new Paint();
	
	/**
	 * Zoom in pixels per second: a time t in ms sits at x = t * PPS / 1000, so 10000 ms at 50
	 * lands at x = 500.
	 */
	private double PPS = 50;
	private View header;
	
	private HorizontalScrollView scroll;
	
	protected int color;
	protected boolean running = false;
	protected long current;
	
	/**
	 * undoStack points at the last applied item of a list whose head is a dummy with no previous.
	 * undoSaved marks the item that was current at the last save.
	 */
	private UndoItem undoStack = UndoItem.dummy();
	private UndoItem undoSaved = undoStack;
	/**
	 * While this is true, songChanged records nothing; it starts out true.
	 */
	protected boolean undoInProgress = true;
	/**
	 * Non-null only between startRecord and endRecord, when songChanged gathers items here instead
	 * of on the stack.
	 */
	private UndoItem.Record undoRecord = null;
	
	public ComposeCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);

		background.setColor(0xffdddddd);
		foreground.setColor(0xff666666);
		foreground.setTextSize(20);
		cursor.setColor(0xff000000);
		cursor.setStrokeWidth(4.0f);
		recalcPitchBounds();
	}
	
	protected void createHeader(ViewGroup parent) {
		// w fits a two-character label such as D6; the header is two label widths wide, so labels
		// can sit in either column.
		final int w = (int)foreground.measureText("D6");
		
		this.header = new View(getContext()) {
			@Override
			protected void onDraw(Canvas canvas) {
				// Rows under 20 px apart, e.g. 300 px over a 16-pitch window giving 18, switch on
				// skipping. Every second white key's name then moves to the left column, and a
				// short tick from w to 2w marks its row, so neighbouring labels don't overlap.
				boolean skip = getHeight() / (topPitch - bottomPitch) < 20;
				int count = 0;
				for (int pitch = bottomPitch + 1; pitch < topPitch; pitch++) {
					if (NoteUtils.isWhite(pitch)) {
						int x = w;
						int y = pitchToY(pitch);
						count ++;
						if (count % 2 == 0 && skip) {
							x = 0;
							canvas.drawLine(w, y, 2*w, y, foreground);
						}
						// The baseline at y + 10 places the 20 px text roughly centered on its row
						// line.
						canvas.drawText(NoteUtils.nameOf(pitch), x, y + 10, foreground);
					}
				}
			}
		};
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(2*w, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Index 0 makes the header the parent's first child; its height matches the parent, like
		// the canvas rows it labels.
		parent.addView(header, 0, lp);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	protected void setScroll(HorizontalScrollView scroll) {
		this.scroll = scroll;
		
		// Single-element arrays let the anonymous listeners share mutable state: the last touch
		// copy for onClick, and a flag saying a pinch has just ended.
		final MotionEvent[] lastTouch = new MotionEvent[1];
		final boolean[] justEnded = new boolean[1];
		final ScaleGestureDetector sgd = new ScaleGestureDetector(getContext(),
			new ScaleGestureDetector.OnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					if (notes.isEmpty()) return false;
					// Zoom is clamped to 10..100 px/s, then raised so the song fills at least
					// three quarters of the scroll width, but that floor is capped at 50. With
					// width 800 and a 60000 ms song the floor is 800*750/60000 = 10; with a 6000
					// ms song it is 100, capped to 50.
					PPS = Math.max(10, Math.min(100, PPS * detector.getScaleFactor()));
					PPS = Math.max(PPS, Math.min(50L, ComposeCanvas.this.scroll.getWidth() * 750 / songEnd()));
					// Every note's pixel geometry depends on PPS, so each note is laid out again.
					for (Note note : notes)
						note.setParams();
					refreshView();
					return true;
				}

				@Override
				public boolean onScaleBegin(ScaleGestureDetector detector) {
					ComposeCanvas.this.scroll.requestDisallowInterceptTouchEvent(true);
					return true;
				}

				@Override
				public void onScaleEnd(ScaleGestureDetector detector) {
					ComposeCanvas.this.scroll.requestDisallowInterceptTouchEvent(false);
					// The next touch event after a pinch clears lastTouch, so a click that follows
					// the gesture does not move the cursor.
					justEnded[0] = true;
				}
			}
		);
		
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only while stopped and only for a one-finger touch. x is turned into ms, so
				// x = 250 at 50 px/s puts the cursor at 5000 ms.
				if (!running && lastTouch[0] != null && lastTouch[0].getPointerCount() == 1) {
					current = (long)(lastTouch[0].getX(0) * 1000 / PPS);
					postInvalidate();
				}
			}
		});
		
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (justEnded[0]) {
					justEnded[0] = false;
					lastTouch[0] = null;
				} else {
					// The view recycles e once it is dispatched, before onClick runs.
					lastTouch[0] = MotionEvent.obtain(e);
				}
				sgd.onTouchEvent(e);	
				// Returning false leaves the event to the view's own handling, which is what fires
				// onClick.
				return false;
			}
		});
	}
	
	protected void pushCursor(long delta) {
		moveCursor(current + delta);
	}
	
	/**
	 * Scrolls only when the cursor leaves the visible span. A cursor left of the view is brought
	 * to the left edge; one past three quarters of the width is placed at that mark, e.g. width
	 * 800, scrollX 0 and x 700 scroll to 100.
	 */
	protected void moveCursor(long newCurrent) {
		current = newCurrent;
		int x = (int)(current * PPS / 1000);
		if (x < scroll.getScrollX()) scroll.smoothScrollTo(x, 0);
		else if (x > scroll.getScrollX() + scroll.getWidth() * 3/4)
			scroll.smoothScrollTo(x - scroll.getWidth()*3/4, 0);
		refreshView();
	}
	
	protected void switchTrack(int newColor) {
		// Each note picks its shader and bar height by whether its color matches the new current
		// color.
		color = newColor;
		for (Note note : notes)
			note.updateLook();
		refreshView();
	}
	
	protected void startRecord() {
		// The cursor takes the track color while recording; endRecord puts it back to black.
		cursor.setColor(color);
		undoRecord = new UndoItem.Record();
	}

	protected void endRecord() {
		cursor.setColor(0xff000000);
		if (undoRecord != null) {
			// undoRecord is cleared before songChanged, so the record goes onto the stack rather
			// than into itself; an empty record is dropped.
			UndoItem.Record record = undoRecord;
			undoRecord = null;
			if (!record.items.isEmpty()) {
				songChanged(record);
			}
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	protected Note createNote(int color, long start, long duration, int pitch) {
		// These only widen the range; shrinking it needs recalcPitchBounds, which rescans every
		// note.
		minPitch = Math.min(minPitch, pitch);
		maxPitch = Math.max(maxPitch, pitch);
		setPitchBounds();
		Note note = new Note(getContext(),color).setParams(start, duration, pitch);
		notes.add(note);
		// Notes of a muted track stay in the layout but are hidden.
		note.setVisibility(activity.colorToMuted.get(color) ? INVISIBLE : VISIBLE);
		songChanged(new UndoItem.Create(note));
		return note;
	}
	
	protected void refreshView() {
		// The canvas width follows notesWidth, so the scroll view can reach the whole song plus a
		// margin.
		getLayoutParams().width = (int)notesWidth();
		postInvalidate();
		requestLayout();
	}
	
	/**
	 * The latest end of any note in ms, 0 without notes. The note that starts last need not end
	 * last.
	 */
	private long songEnd() {
		long end = 0;
		for (Note note : notes)
			end = Math.max(end, note.start + note.duration);
		return end;
	}
	
	private long notesWidth() {
		long ret = (long)(songEnd() * PPS / 1000);
		// The width is the largest of three quarters of the visible width, the song end and the
		// cursor position, plus a quarter width of slack. With width 800, a 20000 ms song at 50
		// px/s (1000 px) and the cursor at 0, it is 1000 + 200 = 1200.
		return Math.max(Math.max(scroll.getWidth() * 3/4, ret), (long)(current * PPS / 1000)) + scroll.getWidth() / 4;
	}

	protected void recalcPitchBounds() {
		TreeSet<Integer> pitches = new TreeSet<Integer>();
		for (Note note : notes) pitches.add(note.pitch);
		if (pitches.isEmpty()) { 
			// Values outside 0..127 mark that no note exists, and setPitchBounds then treats both
			// as pitch 60.
			minPitch = 128;
			maxPitch = -1;
		}
		else {
			minPitch = pitches.first();
			maxPitch = pitches.last();
		}
		setPitchBounds();
	}
	
	private void setPitchBounds() {
		// With no notes the window is 56..64; with pitches 60..72 it is 56..76.
		int bottom = (minPitch > 127 ? 60 : minPitch) - 4;
		int top = (maxPitch < 0 ? 60 : maxPitch) + 4;

		// Notes and header are repositioned only when the window really changes, since every
		// note's y depends on it.
		if (bottom != bottomPitch || top != topPitch) {
			bottomPitch = bottom;
			topPitch = top;
			for (Note note : notes)
				note.setY();
			if (header != null)
				header.invalidate();
		}
	}
	
	private String formatTime(int secs) {
		// For 3725 s, h is 1 and 125 s remain, passed as 1, 2 and 5. The string without hours is
		// used when h is 0, though it still receives h as its first argument.
		int h = secs / 3600;
		secs %= 3600;
		int id = h == 0 ? R.string.duration : R.string.durationHours;
		return getContext().getResources().getString(id, h, secs / 60, secs % 60);
	}
	
	protected int pitchToY(int pitch) {
		// A 20 px strip at the top is kept for the time labels, so topPitch maps to y = 20 and
		// bottomPitch to the bottom edge. With height 420 and window 52..68, pitch 60 lands at 20
		// + 400*8/16 = 220.
		return 20 + (getHeight() - 20) * (topPitch-pitch) / (topPitch - bottomPitch);
	}

	@Override
	protected void onDraw(Canvas canvas) {		
		// Only white keys get a line, and the window's two edge pitches are left out.
		for (int i = bottomPitch + 1; i < topPitch; i++)
			if (NoteUtils.isWhite(i)) {
				float y = pitchToY(i);
				canvas.drawLine(0, y, getWidth(), y, foreground);
			}

		// A gridline every 5 s (every 250 px at 50 px/s) runs across the whole canvas width. Each
		// label sits on a 24 px box in the background color, so lines don't cross the text.
		for (int i = 5; i * PPS < getWidth(); i += 5) {
			String t = formatTime(i);
			canvas.drawLine((float)(i * PPS), 0, (float)(i * PPS), getHeight(), foreground);
			float w = foreground.measureText(t);
			canvas.drawRect((float)(i * PPS-w/2-4), 0, (float)(i * PPS+w/2+4), 24, background);
			canvas.drawText(t, (float)(i * PPS - w/2), 20, foreground);
		}
		
		super.onDraw(canvas);
		
		// The +2 is half the 4 px stroke, so at time 0 the left edge does not cut the line in
		// half.
		float cx = (float)(current * PPS / 1000 + 2);
		canvas.drawLine(cx, 0, cx, getHeight(), cursor);
		
		// Passes true only when playback is stopped and the cursor is past 0.
		activity.toggleToStart(!running && current > 0);
	}
	
	protected void songChanged(UndoItem item) {
		// During undo and redo the inverse operations call back into songChanged, and the flag
		// keeps them from being pushed a second time.
		if (!undoInProgress) {
			if (undoRecord == null) {
				// The new item replaces undoStack.next, which drops any items that could have been
				// redone.
				undoStack.next = item;
				item.previous = undoStack;
				undoStack = item;
			} else {
				undoRecord.items.add(item);
			}
		}
		// Runs for every change, including those made during undo and redo.
		activity.togglePlay();
	}
	
	protected boolean songHasChanged() {
		// The comparison is by identity, so undoing back to the saved item makes the song count as
		// unchanged again.
		return undoStack != undoSaved;
	}
	
	protected void songSaved() {
		undoSaved = undoStack;
	}
	
	protected void undo() {
		// undo reverses the current item and then steps back; redo steps forward and then
		// reapplies. canUndo is false at the dummy, whose previous is null.
		undoInProgress = true;
		undoStack.undo(this);
		undoInProgress = false;
		undoStack = undoStack.previous;
	}
	
	protected void redo() {
		undoStack = undoStack.next;
		undoInProgress = true;
		undoStack.redo(this);
		undoInProgress = false;
	}
	
	protected boolean canUndo() {
		return undoStack.previous != null;
	}
	
	protected boolean canRedo() {
		return undoStack.next != null;
	}

	/**
	 * One-method callback; NoteEdit uses it to ask its owner to close the edit window.
	 */
	protected abstract static class Callback<T> {
		public abstract void run(T t);
	}
	
	/**
	 * Child view for one note. The drawn bar is padded by HITRAD on every side, plus PAD above and
	 * below, to widen the touch target, and start and duration are kept snapped to TICK.
	 */
	protected class Note extends View implements Comparable<Note> {

		private static final int STUCK_HEIGHT = 200;
		private static final int STUCK_WIDTH = 20;
		/**
		 * STUCK_* size the images shown where an edge meets a neighbour; HITRAD is the extra touch
		 * margin around the bar.
		 */
		private static final int HITRAD = 15;

		private final int PAD = 12;
		/**
		 * Half the bar height, switched among 3, 6 and 12 by updateLook.
		 */
		private int RAD = 6;

		protected final ShapeDrawable shape;
		protected final int color;
		protected long start, duration;
		protected int pitch;
		
		protected RelativeLayout.LayoutParams stuckLeftlp, stuckRightlp;
		
		protected final ImageView stuckLeft, stuckRight;
		
		/**
		 * Vertical gradients: light to full track color for the current track, and a darker pair
		 * for other tracks.
		 */
		protected final Shader active, inactive;
		
		/**
		 * Full-screen overlay for editing one note. It snapshots the note's values when created,
		 * so Back and Cancel can restore them, and OK pushes one Modify item only when a value
		 * differs.
		 */
		protected class NoteEdit extends RelativeLayout {
			private final List<ImageView> arrows = new ArrayList<ImageView>();
			
			@SuppressLint("ClickableViewAccessibility")
			protected NoteEdit(Shape rect, final Callback<NoteEdit> callback) {
				super(activity);
				activity.getLayoutInflater().inflate(R.layout.note, this, true);
				ShapeDrawable shape = new ShapeDrawable(rect);
				shape.getPaint().setStrokeWidth(6);
				shape.getPaint().setStyle(Paint.Style.STROKE);
				shape.getPaint().setShader(active);
				shape.getPaint().setAlpha(0x88);
				findViewById(R.id.noteBox).setBackgroundDrawable(shape);
				
				final long oldStart = Note.this.start;
				final long oldDuration = Note.this.duration;
				final int oldPitch = Note.this.pitch;

				// Plays the note once as editing opens.
				activity.playNote(Note.this.color, oldPitch, 100);
				
				for (int id : new int[] {R.id.noteLeftShrink, R.id.noteLeftGrow, R.id.noteDown,
						R.id.noteUp, R.id.noteRightShrink, R.id.noteRightGrow})
					arrows.add((ImageView)findViewById(id));
				
				findViewById(R.id.noteEdit).setOnKeyListener(new OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent e) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							Note.this.pitch = oldPitch;
							Note.this.setTimes(oldStart, oldDuration);
							callback.run(NoteEdit.this);
							return true;
						}
						return false;
					}
				});
				findViewById(R.id.noteOkay).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (pitch != oldPitch || duration != oldDuration || start != oldStart) {
							songChanged(new UndoItem.Modify(Note.this, oldStart, oldDuration, oldPitch));
						}
						callback.run(NoteEdit.this);
					};
				});
				findViewById(R.id.noteCancel).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Note.this.pitch = oldPitch;
						Note.this.setTimes(oldStart, oldDuration);
						// Pitch drags may have moved the window, so it is recomputed after the
						// pitch is restored.
						recalcPitchBounds();
						callback.run(NoteEdit.this);
					};
				});
				findViewById(R.id.noteTrash).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Note.this.delete();
						callback.run(NoteEdit.this);
					};
				});
				// The nearest notes of the same track bound the edit: the start may not go before
				// the previous one's end, nor the end past the next one's start. Notes of other
				// tracks are skipped, so tracks may overlap.
				Note prev = notes.lower(Note.this);
				while (prev != null && prev.color != Note.this.color)
					prev = notes.lower(prev);
				final long lowerBound = prev == null ? 0 : prev.start + prev.duration;
				Note next = notes.higher(Note.this);
				while (next != null && next.color != Note.this.color)
					next = notes.higher(next);
				final long upperBound = next == null ? Long.MAX_VALUE : next.start;
				setOnTouchListener(new View.OnTouchListener() {
					// STEP is both the pixel distance that locks a direction and the pixels per
					// semitone.
					private static final int DL = 0, DP = 2, DR = 4;
					private static final float STEP = 30.0f;
					private int pid, dir;
					private float x, y;
					private long savedStart, savedDuration;
					private int savedPitch;

					{ disableButtons(); }
					
					// Runs from the initializer when the listener is built and again after each
					// move. It disables arrows whose action would leave pitch 4..123, reach a
					// neighbour or go under one tick.
					private void disableButtons() {
						findViewById(R.id.noteDown).setEnabled(pitch > 4);
						findViewById(R.id.noteUp).setEnabled(pitch < 123);
						findViewById(R.id.noteLeftGrow).setEnabled(start > lowerBound);
						findViewById(R.id.noteRightGrow).setEnabled(duration < upperBound - start);
						findViewById(R.id.noteLeftShrink).setEnabled(duration > TICK);
						findViewById(R.id.noteRightShrink).setEnabled(duration > TICK);
					}
					
					public boolean onTouch(View v, MotionEvent e) {
						// Highlights and stuck markers are cleared on every event, and a move sets
						// them again.
						for (ImageView arrow : arrows)
							arrow.setSelected(false);
						stuckLeft.setVisibility(GONE);
						stuckRight.setVisibility(GONE);
						switch (e.getAction() & MotionEvent.ACTION_MASK) {
							case MotionEvent.ACTION_DOWN :
								pid = e.getPointerId(0);
								x = e.getX(pid);
								y = e.getY(pid);
								dir = -1;
								savedStart = start;
								savedDuration = duration;
								savedPitch = pitch;
								break;
							case MotionEvent.ACTION_POINTER_UP:
								// Falls through to reset pid only when the lifted finger is the
								// one being tracked.
								if (e.getPointerId(e.getActionIndex()) != pid) break;
							case MotionEvent.ACTION_UP :
							case MotionEvent.ACTION_CANCEL:
								pid = -1;
								break;
							case MotionEvent.ACTION_MOVE : {
								int idx = e.findPointerIndex(pid);
								if (idx == -1) break;
								float cx = e.getX(idx);
								float cy = e.getY(idx);
								// Lock the drag direction once the pointer has moved far enough
								if (dir == -1) {
									float dx = Math.abs(cx - x);
									float dy = Math.abs(cy - y);
									// Vertical needs a start within 200 px of the center,
									// horizontal a start more than 50 px off center; the side
									// chosen decides which edge moves.
									if (dy > STEP && Math.abs(x - NoteEdit.this.getWidth() / 2) < 200) dir = DP;
									else if (dx > STEP && x > NoteEdit.this.getWidth() / 2 + 50) dir = DR;
									else if (dx > STEP && x < NoteEdit.this.getWidth() / 2 - 50) dir = DL;
									else break;
								}
								
								int id = 0;
								switch (dir) {
									case DP : {
										if (cy > y) id = R.id.noteDown;
										else id = R.id.noteUp;
										// One semitone per 30 px upward, truncated and clamped to
										// 4..123, so a 65 px rise from 60 gives 62.
										int np = Math.max(4, Math.min(123, (int)(savedPitch + (y - cy) / STEP)));
										boolean hasChanged = np != pitch;
										// Start is unchanged, so setParams can run in place while
										// the note stays in the set; every move works from the
										// values saved at touch down.
										Note.this.setParams(savedStart, savedDuration, np);
										if (hasChanged) {
											activity.playNote(Note.this.color, np, 100);
											recalcPitchBounds();
										}
										break;
									}
									case DL : {
										if (cx > x) id = R.id.noteLeftShrink;
										else id = R.id.noteLeftGrow;
										// The left edge moves by the drag in ms, but no closer
										// than one tick to the saved end and not before
										// lowerBound. With savedStart 1000 and savedDuration 1000,
										// +100 px at 50 px/s is +2000 ms, capped at 800, giving
										// start 1800 and duration 200.
										long newStart = Math.max(lowerBound, savedStart + Math.min(savedDuration - TICK, (long)((cx - x) * 1000 / PPS)));
										// setTimes is needed because start, the set's order key,
										// changes here.
										Note.this.setTimes(newStart, savedStart + savedDuration - newStart);
										if (newStart == lowerBound) stuckLeft.setVisibility(VISIBLE);
										break;
									}
									case DR : {
										if (cx > x) id = R.id.noteRightGrow;
										else id = R.id.noteRightShrink;
										// Duration changes by the drag, at least one tick and at
										// most up to the next note's start; upperBound 3000 with
										// savedStart 1000 allows at most 2000.
										long duration = Math.min(upperBound - savedStart, Math.max(TICK, savedDuration + (long)((cx - x) * 1000 / PPS)));
										Note.this.setParams(savedStart, duration, savedPitch);
										if (duration == upperBound - savedStart) stuckRight.setVisibility(VISIBLE);
										break;
									}
									default : break;
								}
								findViewById(id).setSelected(true);
									
								disableButtons();
								refreshView();
								break;
							}
							default : return false;
						}
						return true;
					}
				});
			}
		}

		private Shape makeRect() {
			// Eight radii, one x/y pair per corner, all taken from RAD at the moment of the call.
			return new RoundRectShape(new float[] {RAD, RAD, RAD, RAD, RAD, RAD, RAD, RAD}, null, null);
		}
		
		private Note(Context context, int color) {
			super(context);
			this.color = color;
			this.shape = new ShapeDrawable(makeRect());
			
			float hsv[] = new float[3];
			float hsv2[] = new float[3];
			Color.colorToHSV(color, hsv);
			Color.colorToHSV(color, hsv2);
			// hsv2 halves the value for the darker inactive color; both arrays then halve
			// saturation for the lighter top of each gradient.
			hsv2[2] /= 2;
			int inactiveColor = Color.HSVToColor(hsv2);
			int activeColor = color;
			hsv[1] /= 2;
			hsv2[1] /= 2;
			active = new LinearGradient(0, 0, 0, RAD*2, Color.HSVToColor(hsv), activeColor, Shader.TileMode.CLAMP);
			inactive = new LinearGradient(0, 0, 0, RAD*2, Color.HSVToColor(hsv2), inactiveColor, Shader.TileMode.CLAMP);
			
			// This addView is the enclosing canvas's, so the note joins it at index 0 and receives
			// the default layout params that setParams edits.
			addView(Note.this, 0);

			stuckLeft = new ImageView(context);
			stuckLeft.setImageResource(R.drawable.stuck_left);
			stuckRight = new ImageView(context);
			stuckRight.setImageResource(R.drawable.stuck_right);
			stuckLeftlp = new LayoutParams(STUCK_WIDTH, STUCK_HEIGHT);
			stuckRightlp = new LayoutParams(STUCK_WIDTH, STUCK_HEIGHT);
			addView(stuckLeft, stuckLeftlp);
			addView(stuckRight, stuckRightlp);
			stuckLeft.setVisibility(GONE);
			stuckRight.setVisibility(GONE);

			// Zero geometry sets layout params, markers and shape bounds before updateLook runs.
			setParams(0, 0, 0);
			updateLook();
			
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only notes of the current track open the editor.
					if (color != ComposeCanvas.this.color) return;
					updateLook(true);
					refreshView();
					
					// Centers the note in the scroll view: a note from 10000 to 12000 ms at 50
					// px/s with width 800 scrolls to 550 - 400 = 150.
					scroll.smoothScrollTo((int)((Note.this.start + Note.this.duration/2) * PPS / 1000 - scroll.getWidth()/2), 0);
					
					final WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
					WindowManager.LayoutParams params = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						PixelFormat.TRANSLUCENT
					);
					// The callback removes the overlay window and returns the note to its normal
					// look.
					wm.addView(new NoteEdit(makeRect(), new Callback<NoteEdit>(){
						@Override
						public void run(NoteEdit t) {
							wm.removeView(t);
							updateLook(false);
							refreshView();
						}
					}), params);
				}
				
			});
		}
		
		protected void delete() {
			// The Delete item holds this note object, so undelete can re-add the same view.
			removeView(Note.this);
			notes.remove(Note.this);
			songChanged(new UndoItem.Delete(Note.this));
			recalcPitchBounds();
		}
		
		protected void undelete() {
			addView(Note.this, 0);
			notes.add(Note.this);
			songChanged(new UndoItem.Create(Note.this));
			recalcPitchBounds();
			// The note comes back hidden when its track is muted.
			setVisibility(activity.colorToMuted.get(color) ? INVISIBLE : VISIBLE);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			shape.draw(canvas);
		}
		
		protected void setTimes(long start, long duration) {
			// Removing and re-adding keeps the TreeSet ordered, since start is its key.
			notes.remove(this);
			setParams(start, duration, pitch);
			notes.add(this);
		}
		
		protected Note setParams() {
			return setParams(start, duration, pitch);
		}
		
		protected Note setParams(long start, long duration, int pitch) {
			// Start and end snap to TICK separately: start 330 with duration 500 gives start 400
			// and end 830 rounded to 800, so duration 400.
			this.start = Math.round(start / (double)TICK) * TICK;
			this.duration = Math.round((start + duration) / (double)TICK) * TICK - this.start;
			this.pitch = pitch;
			
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)getLayoutParams();
			int leftMargin = (int)(this.start * PPS / 1000);
			int width = (int)(this.duration * PPS / 1000);
			int rightMargin = leftMargin + width;
			// At RAD 6 the view is width + 30 wide and 2*(6+12+15) = 66 tall, and the bar fills
			// rows 27..39, centered at 33.
			lp.width = width + 2*(HITRAD);
			lp.height = 2*(RAD+PAD+HITRAD);
			lp.leftMargin = leftMargin - HITRAD;
			// Markers sit just outside each edge, vertically centered on the pitch line.
			stuckLeftlp.leftMargin = leftMargin - STUCK_WIDTH;
			stuckRightlp.leftMargin = rightMargin;
			stuckLeftlp.topMargin = pitchToY(pitch) - STUCK_HEIGHT / 2;
			stuckRightlp.topMargin = pitchToY(pitch) - STUCK_HEIGHT / 2;
			
			// Keeps the markers drawn above the note views.
			stuckLeft.bringToFront();
			stuckRight.bringToFront();
			
			shape.setBounds(HITRAD, HITRAD+PAD, width + HITRAD, HITRAD+PAD+2*RAD);
			setY();
			return this;
		}

		private void setY() {
			// Subtracting RAD + PAD + HITRAD puts the bar's center, 33 px down at RAD 6, on the
			// pitch line.
			int topMargin = pitchToY(pitch) - RAD - PAD - HITRAD;
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)getLayoutParams();
			lp.topMargin = topMargin;
		}
		
		protected void updateLook() {
			updateLook(false);
		}
		
		/**
		 * An edited note gets a 12 px bar, other notes of the current track 6 px and notes of
		 * other tracks 3 px; edited and current notes are raised above the rest. Geometry is
		 * rebuilt only when RAD changes.
		 */
		private void updateLook(boolean edited) {
			int newHeight;
			if (edited) {
				newHeight = 12;
				bringToFront();
			}
			else if (color != ComposeCanvas.this.color) {
				shape.getPaint().setShader(inactive);
				newHeight = 3;
			}
			else {
				shape.getPaint().setShader(this.active);
				newHeight = 6;
				bringToFront();
			}
			
			if (RAD != newHeight) {
				RAD = newHeight;
				setParams();
			}
		}

		@Override
		public int compareTo(Note another) {
			// Orders by start first, then by track color, so notes of different tracks can share a
			// start.
			int ret = new Long(start).compareTo(another.start);
			if (ret == 0) ret = new Integer(color).compareTo(another.color);
			return ret;
		}
		
		@Override
		public String toString() {
			// Formats as pitch@start-end, with times in ms.
			return String.format("%s@%s-%s", pitch, start, start+duration);
		}
	}
}
