/*
 * Text pane that edits through a SyntaxDocument bound to its Config. It adds undo and redo on the
 * menu shortcut key with Z and Y, fed by the document's undoable edits. Tab and Shift+Tab indent
 * or unindent the selected lines. F3 opens a larger modal dialog holding a separate pane, whose
 * text is copied back only on OK or a second F3.
 */
package be.belvino.util.swing.editor.syntax;

import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyledEditorKit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public class SyntaxTextPane extends JTextPane
{
	final Config config;
    final UndoManager undo;
	
	public SyntaxTextPane(Config config)
	{
		this.undo = new UndoManager();
		this.config = config;
		
		// Every document the kit creates is a SyntaxDocument, so the pane's documents get
		// highlighting and undo recording.
		this.setEditorKit(new StyledEditorKit()
		{
			public Document createDefaultDocument()
			{
				return new SyntaxDocument(SyntaxTextPane.this);
			}
		});
		
		// undo/redo
		
		getActionMap().put("Undo", new AbstractAction("Undo")
		{
			public void actionPerformed(ActionEvent evt)
			{
				try
				{
					if (undo.canUndo())
					{
						undo.undo();
					}
				}
				
				catch (CannotUndoException e)
				{
					// ignore
				}
			}
		});
		
		getActionMap().put("Redo", new AbstractAction("Redo")
		{
			public void actionPerformed(ActionEvent evt)
			{
				try
				{
					if (undo.canRedo())
					{
						undo.redo();
					}
				}
				
				catch (CannotRedoException e)
				{
					// ignore
				}
			}
		});
		
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "Undo");
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "Redo");
		
		// tab/fullscreen
		
		addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent evt)
			{
				if (evt.getKeyCode() == KeyEvent.VK_TAB)
				{
					evt.consume();
					
					try
					{
						tab(!evt.isShiftDown());
					}
					
					catch (BadLocationException e)
					{
						e.printStackTrace();
					}
				}
				
				else if (evt.getKeyCode() == KeyEvent.VK_F3)
				{
					evt.consume();
					
					fullscreen();
				}
			}
		});
	}
	
	//////////////////////////////////////////////////////////////////////////
	// TAB
	//////////////////////////////////////////////////////////////////////////
	
	// index of the child element containing the position, or -1
	private int findLine(Element element, int position)
	{
		final int count = element.getElementCount();
		// A line owns offsets from its start offset up to but not including its end offset.
		for (int i = 0; i < count; i++)
		{
			Element el = element.getElement(i);
			if (el.getStartOffset() <= position
			&&	el.getEndOffset() > position)
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Covers every line from the one holding the selection start to the one holding the selection
	 * end, even when the end sits at that line's start. Each insert or remove is its own undoable
	 * edit, so one Undo reverts one line.
	 */
	private void tab(boolean forward) throws BadLocationException
	{
		Document doc = this.getDocument();
		Element element = doc.getDefaultRootElement();
		
		int first = findLine(element, getSelectionStart());
		if (first < 0)
			return;
		
		int last = findLine(element, getSelectionEnd());
		if (last < first)
			return;
		
		for (int i = first; i <= last; i++)
		{
			Element el = element.getElement(i);
			// Read per line, after earlier inserts have shifted it; line indices stay the same
			// because no line break is added.
			int offset = el.getStartOffset();
			
			if (forward)
			{
				// forward
				doc.insertString(offset, "\t", null);
			}
			
			else
			{
				// backward
				if ("\t".equals(doc.getText(offset, 1)))
				{
					doc.remove(offset, 1);
				}
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	// FULLSCREEN
	//////////////////////////////////////////////////////////////////////////
	
	private void fullscreen()
	{
		// If Utils.getFirstDialog finds a DialogFullScreen around this pane, F3 closes it and
		// keeps its text; otherwise a new one opens, owned by whatever dialog was found.
		Dialog dialog = Utils.getFirstDialog(this);
		if (dialog != null
		&&	dialog instanceof DialogFullScreen)
		{
			((DialogFullScreen) dialog).close(true);
		}
		
		else
		{
			new DialogFullScreen(dialog);
		}
	}
	
	/**
	 * Modal copy with its own SyntaxTextPane and undo history, starting from the outer pane's
	 * text.
	 */
	private final class DialogFullScreen extends JDialog
	{
		final SyntaxTextPane pane;
		
		DialogFullScreen(Dialog owner)
		{
			super(owner, config.name, true);
			
			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			
			this.getContentPane().setLayout(new BorderLayout());
			
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			
			this.getContentPane().add(buttons, BorderLayout.SOUTH);
			
			this.pane = new SyntaxTextPane(config);
			this.pane.setText(getText());
			
			this.getContentPane().add(new JScrollPane(this.pane), BorderLayout.CENTER);
			
			JButton ok = new JButton(ToolkitHelper.getIcon("images/ok.gif"));
			buttons.add(ok);
			ok.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					close(true);
				}
			});
			
			JButton cancel = new JButton(ToolkitHelper.getIcon("images/cancel.gif"));
			buttons.add(cancel);
			cancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					close(false);
				}
			});
			
			// Shrinks the screen bounds by a tenth on each side: on 1920x1080, dx = 192 and dy =
			// 108, giving a 1536x864 window offset by (192, 108).
			Rectangle bounds = Utils.getScreenBounds();
			int dx = bounds.width / 10;
			int dy = bounds.height / 10;
			bounds.x += dx;
			bounds.width -= 2 * dx;
			bounds.y += dy;
			bounds.height -= 2 * dy;
			
			this.pack();
			this.setBounds(bounds);
			// As the dialog is modal, this blocks until it is disposed.
			this.setVisible(true);
		}
		
		private void close(boolean save)
		{
			if (save)
			{
				// The enclosing SyntaxTextPane's setText, replacing its text with the edited copy.
				setText(this.pane.getText());
			}
			
			this.dispose();
		}
	}
}
