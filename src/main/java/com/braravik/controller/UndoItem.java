package com.braravik.controller;

import com.braravik.controller.ComposeCanvas.Note;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * An UndoItem represents a change to the current song being edited. It provides
 * a way to reverse any changes while preserving the exact state of the notes.
 * Every UndoItem has a reference to the next and previous entry, making moving
 * along the changes simply a matter of moving to the previous or next item.
 *
 * An UndoItem is typically just a change to a single note, although
 * one of them can actually contain a whole collection of such changes, which
 * is then undone and redone as one atomic action.
 */
public abstract class UndoItem
{
    public UndoItem previous, next;
    protected Note note;

    /**
     * Subclass the UndoItem function with a generic subclass (Modify) which
     * records a change in values.
     */
    public static class Modify extends UndoItem {
        protected final int color;
        protected final long start;
        protected final long duration;
        protected final int pitch;

        protected final long oldStart;
        protected final long oldDuration;
        protected final int oldPitch;
        
        /**
         * Modify() takes the modified note and records its current values as
         * the new state, along with the old values passed in.
         *
         * @param n: Note being modified
         * @param os: Existing starting time
         * @param od: Existing duration
         * @param op: Existing pitch
         */
        public Modify(Note n, long os, long od, int op) {
            super(n);
            color = n.color;
            start = n.start;
            duration = n.duration;
            pitch = n.pitch;

            oldStart = os;
            oldDuration = od;
            oldPitch = op;
        }

        /**
         * When undoing a Modify, we restore the old values and also tell the
         * canvas to recalculate its pitch bounds and refresh.
         * 
         * @param canvas: The canvas which has to be refreshed to send the changes
         */
        @Override public void
        undo(ComposeCanvas canvas) {
            note.pitch = oldPitch;
            note.setTimes(oldStart, oldDuration);

            canvas.recalcPitchBounds();
            canvas.refreshView();
        }

        /**
         * To redo a change, just re-set every value. Thankfully, we keep track
         * of both the old values and the current values, so this really is
         * pretty simple.
         * 
         * @param canvas: The canvas which has to be refreshed to send the changes
         */
        @Override public void
        redo(ComposeCanvas canvas) {
            note.pitch = pitch;
            note.setTimes(start, duration);

            canvas.recalcPitchBounds();
            canvas.refreshView();
        }
    }

    /**
     * Create() records the creation of a new note. We require a Note object as
     * a matter of course.
     */
    public static class Create extends UndoItem {
        /**
         * Nothing extra here... All the work's already been done by the super
         * constructor, who does all the bookkeeping.
         *
         * @param n: The new note which was created
         */
        public Create(Note n) {
            super(n);
        }

        /**
         * To undo a note's creation, we simply mark it as deleted.
         * 
         * @param canvas: Not used here.
         */
        @Override public void
        undo(ComposeCanvas canvas) {
            note.delete();
        }

        /**
         * To redo a note's creation, we undelete it again.
         * 
         * @param canvas: See undo()
         */
        @Override public void
        redo(ComposeCanvas canvas) {
            note.undelete();
        }
    }

    /**
     * Delete() records the deletion of an existing note. Like Create, all it
     * needs to operate is the note being deleted. There's no old values to
     * reset there, so we don't need anything else.
     */
    public static class Delete extends UndoItem {
        /**
         * The super constructor takes care of all our work. Unlike Modify(),
         * we don't preserve the original state of the note.
         * 
         * @param n: The note being deleted
         */
        public Delete(Note n) {
            super(n);
        }

        /**
         * To undo a deletion, we just undelete the note.
         * 
         * @param canvas: Not used here.
         */
        @Override public void
        undo(ComposeCanvas canvas) {
            note.undelete();
        }

        /**
         * When we redo() a Delete(), all we have left to do is remove it again.
         * Thus they're pretty mirrored actions.
         * 
         * @param canvas: Not used here.
         */
        @Override public void
        redo(ComposeCanvas canvas) {
            note.delete();
        }
    }

    /**
     * Generic function for returning empty UndoItem() objects. Useful for
     * instantiating a dummy object which just marks a point in the UndoItem
     * list.
     */
    public static UndoItem dummy() {
        return new UndoItem(null) {
            @Override public void undo(ComposeCanvas c) {
                return;
            }
            @Override public void redo(ComposeCanvas c) {
                return;
            }
        };
    }

    /**
     * When instantiating an UndoItem, we take a reference to the corresponding
     * Note, and initialize the next and previous UndoItems to null.
     * 
     * @param n: The corresponding note
     */
    protected UndoItem(Note n) {
        note = n;
        previous = null;
        next = null;
    }

    /**
     * Each subclass of UndoItem() needs to be able to undo any changes it
     * represents, and redo them as well. When we instantiate them, the
     * constructor is responsible for recording the necessary information to be
     * able to restore anything later on.
     */
    public abstract void undo(ComposeCanvas c);
    public abstract void redo(ComposeCanvas c);


    /**
     * Record holds a list of UndoItems, which are undone and redone together.
     */
    public static class Record extends UndoItem {
        public final Deque<UndoItem> items = new LinkedList<UndoItem>();
        
        /**
         * Creates an empty record with no associated note.
         */
        public Record() {
            super(null);
        }

        /**
         * When undoing a list of items, also undo each individual item. For
         * this to work properly, we can't just iterate from first to last, we
         * need to iterate from last to first, including all items in between.
         *
         * @param canvas: The canvas which has to be refreshed to send the changes
         */
        @Override public void
        undo(ComposeCanvas canvas) {
            for (Iterator<UndoItem> iter = items.descendingIterator(); iter.hasNext(); )
                iter.next().undo(canvas);
        }

        /**
         * To redo the list, we simply reverse how we do the undo() function.
         * Instead of iterating from last to first, we literally just iterate
         * from first to last.
         * 
         * @param canvas: The canvas which has to be refreshed to send the changes
         */
        @Override public void
        redo(ComposeCanvas canvas) {
            for (Iterator<UndoItem> iter = items.iterator(); iter.hasNext(); )
                iter.next().redo(canvas);
        }
    }
}
