/*
 * Keeps up to MAX editor snapshots with caret positions for undo and redo. register takes at most
 * one snapshot per INTERVAL unless forced, and it calls editor.save again only once touch has
 * marked the content dirty. index is one past the current state, and max marks the end of the
 * states that can be redone.
 */
package be.belvino.xml.text;

import be.belvino.util.JDomHelper;

import org.jdom.Element;

final class UndoManager
{
	private static final int MAX = 100;
	private static final long INTERVAL = 10000L;

	private final Editor editor;
	private final UndoState[] states = new UndoState[MAX];
	private int index, max;
	private boolean dirty;
	private Element element;
	private long last;

	UndoManager(final Editor editor)
	{
		this.editor = editor;
		touch();
	}

	synchronized void register(final int caretPos, final int caretMark, final boolean force)
	{
		final long time = System.currentTimeMillis();
		if (!force && time - last < INTERVAL)
			return;
		// last is 0 before the first registration, so the first call always saves.
		if (dirty || element == null || last == 0)
		{
			dirty = false;
			element = editor.save();
		}
		if (index > 0)
		{
			final UndoState undoState = states[index - 1];
			// Unchanged content with a moved caret reuses the stored element, so the new state
			// shares it.
			if (JDomHelper.equals(element, undoState.element))
			{
				if (force || (undoState.caretMark == caretMark && undoState.caretPos == caretPos))
					return;
				else
					element = undoState.element;
			}
		}

		if (index == MAX)
		{
			// When the array is full, the oldest state is dropped to make room.
			System.arraycopy(states, 1, states, 0, --index);
		}

		states[index++] = new UndoState(element, caretPos, caretMark);
		// A new state discards any redo states beyond it.
		max = index;
		last = time;
	}

	synchronized boolean hasUndo()
	{
		return index > 1;
	}

	synchronized boolean hasRedo()
	{
		return index < max;
	}

	synchronized UndoState undo(final int caretPos, final int caretMark)
	{
		// Registers the current state first so redo can return to it; the state returned is the
		// one before it.
		register(caretPos, caretMark, true);
		if (hasUndo())
		{
			index--;
			return states[index - 1];
		}
		else
			return null;
	}

	synchronized UndoState redo()
	{
		if (hasRedo())
			return states[index++];
		else
			return null;
	}

	synchronized void touch()
	{
		dirty = true;
	}

}
