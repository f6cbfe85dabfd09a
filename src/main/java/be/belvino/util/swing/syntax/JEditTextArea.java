package be.belvino.util.swing.syntax;

import be.belvino.util.swing.syntax.tokenmarker.TokenMarker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Element;

/**
 * A text editor with syntax highlighting: its {@link TextAreaPainter} in a scroll pane, painting
 * the text in the styles of a {@link TokenMarker}. Keyboard and mouse editing, selection and the
 * clipboard are those of a Swing text area.
 */
public class JEditTextArea extends JComponent
{
	private final TextAreaPainter painter;
	private final JScrollPane scrollPane;
	private boolean transferScrollToParent;

	public JEditTextArea()
	{
		this(new TextAreaDefaults());
	}

	/**
	 * @param editable whether the user may change the text
	 */
	public JEditTextArea(boolean editable)
	{
		this();
		setEditable(editable);
	}

	public JEditTextArea(TextAreaDefaults defaults)
	{
		setLayout(new BorderLayout());
		painter = new TextAreaPainter(this, defaults);
		add(scrollPane = new JScrollPane(painter), BorderLayout.CENTER);
		painter.addMouseWheelListener(new MouseWheelListener()
		{
			public void mouseWheelMoved(MouseWheelEvent e)
			{
				Component target = scrollPane;
				if ( transferScrollToParent ) {
					JScrollBar bar = scrollPane.getVerticalScrollBar();
					boolean atEnd = e.getWheelRotation() < 0 ? bar.getValue() <= bar.getMinimum()
						: bar.getValue() + bar.getVisibleAmount() >= bar.getMaximum();
					Component outer = SwingUtilities.getAncestorOfClass(JScrollPane.class, JEditTextArea.this);
					if ( atEnd && outer != null )
						target = outer;
				}
				target.dispatchEvent(SwingUtilities.convertMouseEvent(painter, e, target));
			}
		});
	}

	public TextAreaPainter getPainter()
	{
		return painter;
	}

	/** Replaces the text and puts the caret at its start. */
	public void setText(String text)
	{
		painter.setText(text);
		painter.setCaretPosition(0);
	}

	public String getText()
	{
		return painter.getText();
	}

	/** @param marker the marker of the text's syntax, or <code>null</code> for plain text */
	public void setTokenMarker(TokenMarker marker)
	{
		painter.setTokenMarker(marker);
	}

	public TokenMarker getTokenMarker()
	{
		return painter.getTokenMarker();
	}

	public void setEditable(boolean editable)
	{
		painter.setEditable(editable);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		painter.setEnabled(enabled);
	}

	/** Scrolls so that the given line is the first one shown, as far as the text allows. */
	public void setFirstLine(int line)
	{
		JViewport viewport = scrollPane.getViewport();
		int max = painter.getPreferredSize().height - viewport.getExtentSize().height;
		int y = Math.max(0, Math.min(line * painter.getLineHeight(), max));
		viewport.setViewPosition(new Point(viewport.getViewPosition().x, y));
	}

	public void setCaretPosition(int position)
	{
		painter.setCaretPosition(position);
	}

	/** The document; its "tabSize" property sets the width of a tab in characters. */
	public AbstractDocument getDocument()
	{
		return (AbstractDocument) painter.getDocument();
	}

	public int getDocumentLength()
	{
		return painter.getDocument().getLength();
	}

	public int getLineCount()
	{
		return painter.getLineCount();
	}

	/** Length in characters of the longest line. */
	public int getMaximumLineLength()
	{
		Element root = getDocument().getDefaultRootElement();
		int max = 0;
		for ( int i = root.getElementCount() - 1; i >= 0; i-- ) {
			Element line = root.getElement(i);
			max = Math.max(max, line.getEndOffset() - line.getStartOffset() - 1);
		}
		return max;
	}

	/** Fits the scrollbars to the text and the preferred size of the painter. */
	public void updateScrollBars()
	{
		painter.revalidate();
	}

	/** Replaces the selection, or inserts at the caret, if the text is editable. */
	public void setSelectedText(String text)
	{
		painter.replaceSelection(text);
	}

	/**
	 * With <code>true</code>, the mouse wheel scrolls the enclosing scroll pane once this text is
	 * scrolled to its end in the wheel's direction.
	 */
	public void setTransferScrollToParent(boolean transfer)
	{
		transferScrollToParent = transfer;
	}
}
