/*
 * Text pane built on a HighlightDocument that adds unlimited undo/redo, key bindings for
 * completion, indenting, search, help and highlighter-specific actions, and nested compound edits
 * that HighlightDocument.replace opens and closes around each replacement. Undo recording, the
 * document's highlight worker and a 150 ms caret timer all run only between addNotify and
 * removeNotify. On each timer tick the caret's dot and mark go to the document, which forwards
 * them to the highlighter only while the document is clean.
 */
package be.belvino.util.swing.editor;

import be.belvino.atoms.I18n;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ConcurrentModificationException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Element;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

/**
 * 
 * {@link JTextPane} completely based on the {@link HighlightDocument} with
 * some additional convenience.
 * 
 * The timer is used to prevent undo/redo editing when the textPane is not being shown in the GUI for 
 * whatever reason.
 * 
 */
public final class HighlightTextPane extends JTextPane implements ActionListener {

	/**
	 * The same object passed to super, cast once so bindings and listeners can use its highlighter
	 * and styles.
	 */
	final HighlightDocument document;
	private final UndoManager undo;
	/**
	 * Besides ticking actionPerformed, its running state gates undo recording, since it runs only
	 * between addNotify and removeNotify.
	 */
	private final Timer timer = new Timer(150, this);
	/** for compound edits */
	private CompoundEdit compound;
	/**
	 * Nesting depth of startCompound calls; the compound closes when it returns to zero.
	 */
	private int compoundLevel;

	public HighlightTextPane(final Highlighter highlighter) {
		super(new HighlightDocument(highlighter));
		// The document's update and replace call highlighter.getHighlightTextPane(), so the pane
		// is registered before any text is edited.
		highlighter.setHighlightTextPane(this);
		setPreferredSize(new Dimension(480, 360));
		undo = new UndoManager();
		// A negative limit lets the manager keep every edit.
		undo.setLimit(-1);

		document = (HighlightDocument)getDocument();
		document.addUndoableEditListener(new UndoableEditListener() {@Override public void undoableEditHappened(final UndoableEditEvent event) {
			// Edits made while the pane is not displayed, for example replaceAll on a hidden pane,
			// are never recorded and so cannot be undone.
			if (timer.isRunning() && isShowing()) {
				if (compound != null) {
					compound.addEdit(event.getEdit());
				} else {
					// Attribute-only CHANGE events, such as those from highlighting with setStyle,
					// are skipped so each undo step is a text insertion or removal; inside a
					// compound they are still collected.
					if (event.getEdit() instanceof AbstractDocument.DefaultDocumentEvent && ((AbstractDocument.DefaultDocumentEvent)event.getEdit()).getType() == DocumentEvent.EventType.CHANGE) {return;}
					undo.addEdit(event.getEdit());
				}
			}
		}});
		// After undo or redo the document is marked dirty so the restored text is highlighted
		// again.
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK), new AbstractAction() {@Override public void actionPerformed(final ActionEvent e) {if (undo.canUndo()) {undo.undo();document.update();}}});
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_MASK), new AbstractAction() {@Override public void actionPerformed(final ActionEvent e) {if (undo.canRedo()) {undo.redo();document.update();}}});
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK), new AbstractAction() {@Override public void actionPerformed(final ActionEvent e) {
			try {
				if (!isEditable() || !isEnabled()) {return;}
				document.highlighter.completion();
			} catch (final Exception exc) {
				exc.printStackTrace();
			}
		}});
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), new AbstractAction() {@Override public void actionPerformed(ActionEvent e) {
			if (!isEditable() || !isEnabled()) {return;}
			final Caret caret = getCaret();
			if (caret == null) {return;}
			// Start and end of the selection in whichever order the mark and dot lie; with no
			// selection both are the caret.
			final int start = Math.min(caret.getMark(), caret.getDot());
			int fin = Math.max(caret.getMark(), caret.getDot());
			try {
				Element element;
				// Each pass indents one paragraph and jumps to the end offset of that paragraph;
				// each inserted tab is its own undo edit.
				for(int pos = start;pos <= fin;pos = element.getEndOffset()) {
					element = document.getParagraphElement(pos);
					document.insertString(element.getStartOffset(),"\t",document.getStyle(StyleDef.DEFAULT));
					// The insertion shifts later text right by one, so the selection end follows it.
					fin++;
				}
			} catch (final BadLocationException exc) {
				exc.printStackTrace();
			}
		}});
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK), new AbstractAction() {@Override public void actionPerformed(ActionEvent e) {
			if (!isEditable() || !isEnabled()) {return;}
			final Caret caret = getCaret();
			if (caret == null) {return;}
			final int start = Math.min(caret.getMark(), caret.getDot());
			int fin = Math.max(caret.getMark(), caret.getDot());
			try {
				Element element;
				// Removes at most one leading space or tab per paragraph, pulling fin back only
				// when a character was removed.
				for(int pos = start;pos <= fin;pos = element.getEndOffset()) {
					element = document.getParagraphElement(pos);
					final int eosPos = element.getStartOffset();
					final char chr = document.getText(eosPos, 1).charAt(0);
					if (chr == ' ' || chr == '\t') {
						document.remove(eosPos, 1);
						fin--;
					}
				} 
			} catch (final BadLocationException exc) {
				exc.printStackTrace();
			}
		}});

		// Both shortcuts go to Highlighter.special, which runs only once highlighting has caught
		// up.
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK), new SpecialKey(KeyEvent.VK_F));
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK), new SpecialKey(KeyEvent.VK_C));
		/**
		 * Search and replace
		 */
		AbstractAction searchAction = new AbstractAction() {@Override public void actionPerformed(final ActionEvent e) {SearchReplace.open(HighlightTextPane.this);}};
		// Ctrl+F and Ctrl+K share one action that opens the search and replace dialog.
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK), searchAction);
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_MASK), searchAction);
		/**
		 * A key stroke for showing help.
		 */
		AbstractAction helpAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				StringBuilder sb = new StringBuilder(128);
				// This help text is written by hand, so it must be kept in step with the bindings
				// set in this constructor.
				sb.append(I18n.AToms.tr("F1 (ou CTRL+F1) : cette aide")).append("\r\n");
				sb.append(I18n.AToms.tr("CTRL+F (ou CTRL+K) : chercher et remplacer")).append("\r\n");
				sb.append(I18n.AToms.tr("CTRL+Z : annuler")).append("\r\n");
				sb.append(I18n.AToms.tr("CTRL+Y : refaire")).append("\r\n");
				sb.append(I18n.AToms.tr("CTRL+Espace : complétion")).append("\r\n");
				sb.append(I18n.AToms.tr("TAB : indenter")).append("\r\n");
				sb.append(I18n.AToms.tr("SHIFT+TAB : désindenter")).append("\r\n");
				sb.append(I18n.AToms.tr("CTRL+SHIFT+F : formater")).append("\r\n");
				sb.append(I18n.AToms.tr("CTRL+SHIFT+C : commenter/décommenter")).append("\r\n");
				JOptionPane.showMessageDialog(HighlightTextPane.this, sb.toString());
			}
		};
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), helpAction);
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.CTRL_MASK), helpAction);

		/**
		 * Used for auto-completion
		 */
		this.addKeyListener(new KeyAdapter(){ @Override public void keyTyped(KeyEvent e){ document.highlighter.trigger(e.getKeyChar()); }});

		setFont(highlighter.font);
		this.firePropertyChange("wrapStyleWord", false, true);
		// A non-null tooltip registers the pane with the tooltip manager, so
		// getToolTipText(MouseEvent) is asked on mouse moves.
		setToolTipText("");
	}

	/**
	 * Starts a compound edit. Edits between this and the call to {@link #endCompound()} will be included in a {@link CompoundEdit}.
	 * Nested calls are counted; the compound ends with the matching outermost {@link #endCompound()}.
	 */
	public synchronized void startCompound() {
		// The compound goes into the undo manager while still open, so all edits up to the
		// outermost endCompound undo as one step.
		if (compound == null) {
			compound = new CompoundEdit();
			compoundLevel = 0;
			undo.addEdit(compound);
		}
		compoundLevel ++;
	}

	/**
	 * Ends a compound started with {@link #startCompound()}.
	 */
	public synchronized void endCompound() {
		// An endCompound without an open compound does nothing, which lets resetUndo call it
		// unconditionally.
		if (compound == null) {return;}
		if (-- compoundLevel == 0) {
			compound.end();
			compound = null;
		}
	}

	/**
	 * Special key stroke actions for F and C keys which call custom method in Highlighter
	 */
	private class SpecialKey extends AbstractAction {

		private final int key;

		SpecialKey(final int key) {
			this.key = key;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			try {
				// Waits at most two seconds for pending highlighting, then runs the action only if
				// the document became clean.
				document.waitForClean();
				if (document.isClean()) {document.highlighter.special(key);}
			} catch (final Exception exc) {
				exc.printStackTrace();
			}
		}
	}


	@Override
	public String getToolTipText(final MouseEvent event) {
		try {
			final Point point = event.getPoint();
			final int offset = viewToModel(point);
			final Rectangle rectangle = modelToView(offset);
			if (rectangle == null) {return null;}
			// Turns the caret rectangle into a square, one line high, centred on the character
			// position: height 16 at x=100 gives x 92 to 108, so a tooltip shows only near that
			// spot.
			rectangle.width = rectangle.height;
			rectangle.x -= rectangle.width / 2;
			if (!rectangle.contains(point)) {return null;}
			return document.highlighter.getToolTipText(offset);
		} catch (final Exception e) {
			return null;
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// Undo history is cleared first, then the worker starts with an immediate update, and
		// finally the timer, which also turns on undo recording.
		resetUndo();
		document.start();
		timer.start();
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		// Stops the worker and waits for its thread to end before the timer stops.
		document.stop();
		timer.stop();
		resetUndo();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		try {
			if (e.getSource() != timer) {return;}
			final Caret caret = getCaret();
			if (caret == null) {return;}
			// HighlightDocument.timer passes the caret to the highlighter only while the document
			// is clean; any exception is dropped so the timer keeps ticking.
			document.timer(caret.getDot(), caret.getMark());
		} catch (final ConcurrentModificationException exc) {
		} catch (final Exception exc) {
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	// Undo/Redo.
	// ----------------------------------------------------------------------------------------------------------------

	public void resetUndo() {
		// Closes an open compound only if it is at its last nesting level, then drops every
		// recorded edit.
		endCompound();
		try {
			undo.discardAllEdits();
		} catch (final Exception exc) {
		}
	}

	public final Highlighter getCustomHighlighter() {
		return document.highlighter;
	}

}
