package be.belvino.util.swing.editor;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ConcurrentModificationException;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

/**
 * {@link Document} backing a {@link JTextPane} which keeps track of {@link Style}
 * assigned to characters in the document.
 */
public final class HighlightDocument extends DefaultStyledDocument {

	// ----------------------------------------------------------------------------------------------------------------
	// Special time out values.
	// ----------------------------------------------------------------------------------------------------------------

	/**
	 * Worker thread will terminate.
	 */
	private static final long STOP = -2;
	/**
	 * Document currently being serviced/highlighted. Editing is locked.
	 */
	private static final long RUNNING = -1;
	/**
	 * Document non-dirty. Editing is not locked.
	 */
	private static final long CLEAN = 0;
	/**
	 * Document dirty and requiring immediate attention.
	 */
	private static final long NOW = 1;
	/**
	 * Default timeout delay (before starting service)
	 */
	public static final int DELAY = 500;

	// ----------------------------------------------------------------------------------------------------------------
	// Private fields.
	// ----------------------------------------------------------------------------------------------------------------

	/**
	 * Synchronisation lock.
	 */
	private final Object lock = new Object();

	/**
	 * Document dirty. 
	 */
	private volatile long dirty = CLEAN;

	/**
	 * Highlight worker thread. Single threaded.
	 */
	private Worker worker;

	/**
	 * Highlight.
	 */
	public final Highlighter highlighter;
	/**
	 * Root {@link Style}. All other {@link Style}s descend from here.
	 */
	private final Style root;

	// ----------------------------------------------------------------------------------------------------------------
	// Constructor/Start/Stop
	// ----------------------------------------------------------------------------------------------------------------

	HighlightDocument(final Highlighter highlighter) {
		// Registers this document with the highlighter before any styles are built. The root
		// style's font comes from highlighter.font.
		super();
		this.highlighter = highlighter;
		this.highlighter.setHighLightDocument(this);
		// create base fonts styles
		root = addStyle("root", null);
		// setup base font.
		StyleConstants.setFontFamily(root, highlighter.font.getFamily());
		StyleConstants.setFontSize(root, highlighter.font.getSize());
		// tab stops every one and a half font size
		TabStop[] tabs = new TabStop[100];
		// One and a half times the font size. For example a 12pt font gives stops every 18 pixels,
		// 100 stops in all.
		int width = 3 * highlighter.font.getSize()/2; 
		for(int k = 0;k < tabs.length;k++) {
			tabs[k] = new TabStop(k * width);
		}
		StyleConstants.setTabSet(root,new TabSet(tabs));
		// Applies the root paragraph attributes, including the tab set, to the document as it is
		// at construction.
		setParagraphAttributes(0, getLength(), root, true);
	}

	/**
	 * Each call creates a new Worker, which starts its own thread.
	 */
	void start() {
		synchronized (lock) {
			dirty = CLEAN;
			worker = new Worker();
			update();
		}
	}

	void stop() {
		synchronized (lock) {
			// STOP plus notify wakes a worker blocked in lock.wait() so it returns. The join
			// happens outside the lock because the worker needs the lock to see STOP.
			dirty = STOP;
			lock.notify();
		}
		try {
			if (worker != null) {
				worker.join();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			worker = null;
		}
	}

	public void waitForClean() throws InterruptedException {
		// A positive value is a pending deadline. NOW (1) lies in the past, so the worker runs the
		// pass on its next check.
		if(dirty > 0) {
			dirty = NOW;
		}
		// Polls every 100 ms for at most 2 seconds and returns quietly on timeout, so callers must
		// check isClean().
		final long maxTime = System.currentTimeMillis() + 2000;
		while (dirty != STOP && dirty != CLEAN) {
			if (System.currentTimeMillis() > maxTime) {
				break;
			}
			Thread.sleep(100);
		}
	}

	public boolean isClean() {
		return dirty == CLEAN;
	}
		
	public void executeImmediately() throws Exception {
		synchronized (lock) {
			// Runs the pass on the calling thread with all edits locked out. dirty is left
			// RUNNING, and the worker turns it into CLEAN the next time it inspects the state.
			dirty = RUNNING;
			lock.notify();
			highlighter.execute();
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	// Overridden Document methods to reset dirty flag.
	// ----------------------------------------------------------------------------------------------------------------

	@Override
	public void insertString(int offset, String string, AttributeSet attributeSet) throws BadLocationException {
		if (string.length() == 0) {return;}
		synchronized (lock) {
			if (attributeSet == null) {
				// The highlighter's style at the offset is reused only while clean, when the
				// computed styles still match the text.
				if (dirty == CLEAN) {
					Style style = highlighter.getStyle(offset); 
					if (style != null) {attributeSet = style;}
				}
				if (attributeSet == null) {attributeSet = getStyle(StyleDef.DEFAULT);}
			}
			super.insertString(offset, string, attributeSet);
			// Each edit pushes the deadline forward, so highlighting waits for a pause in typing.
			update();
		}
	}

	@Override
	public void remove(int offset, int len) throws BadLocationException {
		if (len == 0) {return;}
		synchronized (lock) {
			super.remove(offset, len);
			update();
		}
	}

	@Override
	public void replace(int offset, int len, String text, AttributeSet attrs) throws BadLocationException {
		if (len == 0 && (text == null || text.length() == 0)) {return;}
		// super.replace removes and inserts through the overridden methods, and the compound makes
		// them a single undo step. The lock is reentrant, so the nested synchronized blocks do not
		// deadlock.
		highlighter.getHighlightTextPane().startCompound();
		try {
			synchronized (lock) {
				super.replace(offset, len, text, attrs);
				update();
			}
		} finally {
			highlighter.getHighlightTextPane().endCompound();
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	// 
	// ----------------------------------------------------------------------------------------------------------------

	/**
	 * @return {@link #getLength()} safely within a locked context. Use this method instead of {@link #getLength()}
	 *         inside {@link Highlighter#execute()} to avoid concurrent modification exceptions since 1st line in 
	 *         lock locks out all editing calls.
	 */
	public int getCurrentLength() { synchronized (lock) {check();return getLength();} }

	/**
	 * Notify worker that document is dirty. If document is editable, then modifications
	 * will be processed DELAY ms after last change, else they are processed after 50 ms. 
	 */
	public void update() {
		synchronized (lock) {
			// dirty holds either a sentinel or an absolute deadline in ms. The deadline is DELAY
			// (500 ms) ahead when editable and 50 ms when read-only. STOP is kept, so a stopped
			// document is not revived.
			if (dirty != STOP) {dirty = System.currentTimeMillis() + (highlighter.getHighlightTextPane().isEditable() ? DELAY : 50);}
			lock.notify();
		}
	}

	/**
	 * Check no concurrent modification is executing.
	 * @throws ConcurrentModificationException if this occurs.
	 */
	void check() {
		// Only CLEAN and RUNNING mean no edit since the pass began. Any deadline means the text
		// changed, so the running pass aborts and the worker retries after the new deadline.
		if (dirty == CLEAN || dirty == RUNNING) {return;}
		throw new ConcurrentModificationException();
	}

	/**
	 * Replaces the full text if it differs from the current text.
	 * @param newText String new full text.
	 * @param undo boolean true if undo's and redo's should be canceled.
	 * @throws IOException 
	 */
	public void replaceAll(final String newText, final boolean undo) throws IOException, BadLocationException {
		int len = getLength();
		boolean changed = false;
		// Compares 64 characters at a time and replaces only on a difference, so identical text
		// creates no edit and no new highlighting pass.
		if (newText.length() != len) {
			changed = true;
		} else if (len > 0) {
			int rlen;
			Reader reader = new StringReader(getText(0, len));
			final char[] rbuf = new char[64];
			final char[] wbuf = new char[64];
			for (int k = 0; k < len && !changed;k += rlen) {
				int rlen2 = Math.min(len - k, 64);
				rlen = reader.read(rbuf);
				if (rlen == -1) {
					changed = true;
					break;
				}
				newText.getChars(k, k + rlen, wbuf, 0);
				for (int q = 0; q < rlen; q++) {
					if (rbuf[q] != wbuf[q]) {
						changed = true;
						break;
					}
				}
			}
		}
		if (changed) {
			replace(0, len, newText, getStyle(StyleDef.DEFAULT));
		}
		// Undo history is reset even when the text was unchanged.
		if (undo) {highlighter.getHighlightTextPane().resetUndo();}
	}

	// ----------------------------------------------------------------------------------------------------------------
	// Style binding/unbinding. Uses a root style to avoid  downcasting to MutableAttributeSet and to ensure
	// efficient sharing of attributes. Note that all changes to Style are reflected in all ranges who have their
	// attributes based on that Style eg, changing colour of a defined Style affects completely all characters to which
	// it is bound. 
	// ----------------------------------------------------------------------------------------------------------------

	/**
	 * @return {@link Style} bound to the {@link StyleDef} style, created on first use.
	 */
	public Style getStyle(final StyleDef styleDef) {
		// Styles are keyed by styleDef.toString(). Attributes are copied only when the style is
		// first created, so later changes to a StyleDef's fields are not picked up.
		Style result = getStyle(styleDef.toString());
		if (result == null) {
			result = addStyle(styleDef.toString(), root);
			if (styleDef.foreground != null) {StyleConstants.setForeground(result, styleDef.foreground);}
			if (styleDef.background != null) {StyleConstants.setBackground(result, styleDef.background);}
			if (styleDef.bold) {StyleConstants.setBold(result, true);}
			if (styleDef.italic) {StyleConstants.setItalic(result, true);}
			if (styleDef.underlined) {StyleConstants.setUnderline(result, true);}
		}
		return result;
	}

	/**
	 * Sets attributes for a given character range. Iff any character in range has different attributes
	 * all range is reset. 
	 * @param offset int offset to first character to receive style.
	 * @param length int number of characters to receive style.
	 * @param style {@link Style} style to be applied to range.
	 */
	public void setStyle(final int offset, final int length, final Style style) {
		synchronized (lock) {
			check();
			boolean similar = true;
			Element element;
			// Walks the character runs and stops at the first one that differs from style. If all
			// match, the attributes are not rewritten.
			for (int k = offset; k < offset + length; k = element.getEndOffset()) {
				element = getCharacterElement(k);
				AttributeSet attributeSet = element.getAttributes();
				if (!style.isEqual(attributeSet)) {similar = false;break;}
			}
			check();
			if (!similar) {
				super.setCharacterAttributes(offset, length, style, true);
			}
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	// For passing full view of the document to the Lexer.
	// ----------------------------------------------------------------------------------------------------------------

	/**
	 * Not really a {@link Reader} but more a {@link CharacterIterator}. Overrides the {@link Reader}
	 * and optimizes the implementation to buffer chunks of the document in order to be somewhat faster.
	 */
	private final class DocumentReader extends Reader {

		int start;
		/**
		 * Fixed when the reader is created. check() on every read throws if the document was
		 * edited in the meantime.
		 */
		final int length;
		final char[] array = new char[256];
		int position;
		int size;

		DocumentReader(final int length) {
			this.length = length;
		}

		@Override
		public void close() throws IOException {
			check();
		}

		@Override
		public int read(final char[] cbuf, final int off, final int len) throws IOException {
			if (!fill()) {return -1;}
			check();
			// Returns at most the rest of the buffered chunk, which may be fewer than len.
			final int min = Math.min(len, size - position);
			System.arraycopy(array, position, cbuf, off, min);
			position += min;
			return min; 
		}

		@Override
		public int read() throws IOException {
			if (!fill()) {return -1;}
			check();
			return array[position++];
		}

		private boolean fill() throws IOException {
			if (position >= size) {
				synchronized (lock) {
					check();
					start += size;
					position = 0;
					// Reads in chunks of up to 256 characters. For example a length of 600 reads
					// 256, 256 and 88, then returns -1.
					size = Math.min(array.length, length - start);
					if (size > 0) {
						try {
							getText(start, size).getChars(0, size, array, 0);
							return true;
						} catch (final BadLocationException e) {
							throw new IOException(e.toString());
						}
					}
				}
				return false;
			} else {
				return true;
			}
		}

	}

	public Reader getReader() {
		return new DocumentReader(getCurrentLength());
	}

	// ----------------------------------------------------------------------------------------------------------------
	// Highlighting worker.
	// ----------------------------------------------------------------------------------------------------------------

	private final class Worker extends Thread {

		Worker() {
			// Below normal priority so highlighting yields to the event thread. As a daemon it
			// does not hold the JVM open.
			setPriority(Thread.NORM_PRIORITY - 1);
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			while (true) {
				try {
					long time = DELAY;
					boolean execute = false;
					synchronized (lock) {
						/*
						 * A finished highlighting pass leaves the document clean.
						 */
						if (dirty == RUNNING) {dirty = CLEAN;}
						if (dirty == CLEAN) {
							lock.wait();
						} else if (dirty == STOP) {
							return;
						} else if ((time = dirty - System.currentTimeMillis()) <= 0) {
							execute = true;
							dirty = RUNNING;
						}
					}
					if (execute) {
						// Runs outside the lock so editing stays possible. An edit during the pass
						// makes check() throw.
						highlighter.execute();
					} else {
						Thread.sleep(Math.min(time, 100)); 
					}
				} catch (final ConcurrentModificationException e) {
					/*
					 * Ignored: the modification marks the document dirty and starts a new cycle.
					 */
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Iff not modified by user, send message to highlighter to let it take action at given offset
	 * @param dot int char marking 
	 * @param mark int char marking
	 */
	void timer(final int dot, final int mark) {
		// Caret positions reach the highlighter only while the highlighting is up to date.
		if (dirty == CLEAN) {
			highlighter.timer(dot, mark);
		}
	}



}
