/*
 * Styled document that re-highlights its whole text on a background thread once edits pause. Each
 * insert or remove restarts a one-shot 300 ms Swing timer and interrupts any running Worker. When
 * the timer fires, execute waits for the old Worker, copies the text under a read lock and starts
 * a new Worker. The Worker turns the copy into Items and, unless interrupted, applies them under a
 * write lock only if the length is unchanged. Edits other than attribute changes go to the pane's
 * UndoManager.
 */
package be.belvino.util.swing.editor.syntax;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.PlainDocument;
import javax.swing.undo.UndoableEdit;

final class SyntaxDocument extends DefaultStyledDocument
{
	private static final MutableAttributeSet normal = Config.getAttributeSet(Color.black, null, false, false);
	private static final MutableAttributeSet error = Config.getAttributeSet(Color.red, new Color(0xF4FA58), false, true);
	
    private final Timer timer;
    private final Config config;
    /**
     * Volatile because execute sets it on the event dispatch thread, where the Swing timer fires,
     * while changed reads it from whichever thread edits.
     */
    private volatile Worker worker;

    SyntaxDocument(final SyntaxTextPane pane)
    {
    	this.config = pane.config;
        this.timer = new Timer(300, new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				execute();
			}
		});
        
        // One-shot and restarted on every edit, so highlighting begins only 300 ms after the last
        // one.
        this.timer.setRepeats(false);
        this.putProperty(PlainDocument.tabSizeAttribute, 4);
        
        addUndoableEditListener(new UndoableEditListener()
		{
        	public void undoableEditHappened(UndoableEditEvent evt)
        	{
        		if (!pane.isShowing())
        		{
        			return;
        		}
        		
        		UndoableEdit edit = evt.getEdit();
        		// CHANGE events come from attribute updates such as swap's setCharacterAttributes;
        		// skipping them keeps highlighting out of the undo history.
        		if (edit instanceof DefaultDocumentEvent
				&&	((DefaultDocumentEvent) edit).getType() == DocumentEvent.EventType.CHANGE)
        		{
        			return;
        		}
        		
				pane.undo.addEdit(edit);
			}
		});
        
        this.setParagraphAttributes(0, getLength(), normal, true);
    }

    public void insertString(int i, String str, AttributeSet arg) throws BadLocationException
    {
        super.insertString(i, str, arg);
        changed();
    }

    public void remove(int i, int j) throws BadLocationException
    {
        super.remove(i, j);
        changed();
    }

	private void changed()
	{
		timer.restart();
		if (worker != null
			&& worker.isAlive())
		{
			worker.interrupt();
		}
	}
    
    private void execute()
    {
    	try
		{
    		// Interrupt and join so only one Worker runs; the interrupted one skips swap.
    		if (worker != null
    		&&	worker.isAlive())
    		{
    			worker.interrupt();
    			worker.join();
    		}
		}
    	
    	catch (Exception e) {}
    	
    	readLock();
    	try
		{
			// The Worker copies the text and starts itself in its constructor.
			worker = new Worker(getText(0, getLength()));
		}
    	
    	catch (BadLocationException e)
		{
			e.printStackTrace();
		}
    	
    	finally
		{
    		readUnlock();
		}
    }
    
    private static final class Item
    {
    	final int start;
    	final int length;
    	final MutableAttributeSet attribute;
    	
    	Item(int start, int length, MutableAttributeSet attribute)
    	{
    		this.start = start;
    		this.length = length;
    		this.attribute = attribute;
    	}
    }
    
    private final class Worker extends Thread
    {
    	final int length;
    	char[] chars;
    	ArrayList<Item> items = new ArrayList<Item>();
    	
    	Worker(String str)
    	{
    		this.chars = str.toCharArray();
    		this.length = this.chars.length;
    		this.start();
    	}
    	
    	public void run()
    	{
    		try
    		{
	    		this.work();
	    		
	    		if (!this.isInterrupted())
	    		{
	    			this.swap();
	    		}
    		}
    		
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    		
    		finally
    		{
    			this.chars = null;
    			this.items = null;
    		}
    	}
    	
    	/**
    	 * At each character that begins some start, gathers the next characters (0 past the end)
    	 * for getTag, then searches the end string from just after the start. Example: in "a ${x}
    	 * b" (length 8), at i = 2 "${" matches, lastEnd = 7, the scan stops at '}' at 5, giving
    	 * Item(2, 4) over "${x}", and the loop resumes at 6.
    	 */
    	private void work()
    	{
			char[] chars = config.getArray();
			int end;
			
			for (int i = 0; i < this.length; i++)
			{
				if (isInterrupted())
				{
					break;
				}
				
				final char c = this.chars[i];

				final int len = config.isStart(c);
				if (len == 0)
				{
					continue;
				}
				
				chars[0] = c;
				for (int k = 1; k < len; k++)
				{
					// null for last positions
					chars[k] = (i + k < this.length) ? this.chars[i + k] : 0;
				}
				
				final Config.Tag tag = config.getTag(chars);
				if (tag == null)
				{
					continue;
				}

				final int len2 = tag.end.length();
				
				// Last index where the end string still fits; both searches stop past it, so end >
				// lastEnd means no end was found.
				final int lastEnd = this.length - len2; // last possible end
				
				if (len2 == 1)
				{
					// special case 1 = the normal and most frequent
					
					final char c2 = tag.end.charAt(0);
					
					end = i + tag.start.length(); // next possible end
					
					while (end <= lastEnd
					&&	this.chars[end] != c2)
					{
						end++;
					}
				}

				else
				{
					end = i + tag.start.length(); // next possible end
					
					end : while (end <= lastEnd)
					{
						for (int k = 0; k < len2; k++)
						{
							if (this.chars[end + k] != tag.end.charAt(k))
							{
								end++;
								
								continue end;
							}
						}
						
						break;
					}
				}
				
				// Unclosed: only the start is marked with error. For "<!-- x" (length 6), lastEnd
				// = 3 and the search begins at 4, so Item(0, 4, error) is added and scanning
				// resumes at 4.
				if (end > lastEnd)
				{
					// end not found
					
					items.add(new Item(i, tag.start.length(), error));
					
					i += tag.start.length() - 1; // -1 because of i++
				}
				
				else
				{
					// end found
					items.add(new Item(i, end + tag.end.length() - i, tag.attribute));
					
					i = end + tag.end.length() - 1; // -1 because of i++
				}
			}
    	}
    	
    	private void swap()
    	{
    		writeLock();
    		try
			{
    			// A different length means the text changed after the copy, so the stale items are
    			// dropped; that edit restarted the timer for a fresh Worker. Resetting to normal
    			// first clears old highlights.
    			if (getLength() == this.length)
    			{
    				setCharacterAttributes(0, this.length, normal, true);
    				
		    		for (Item item : this.items)
		    		{
						setCharacterAttributes(item.start, item.length, item.attribute, true);
		    		}
    			}
			}
    		
    		finally
			{
    			writeUnlock();
			}
    	}
    }
}
