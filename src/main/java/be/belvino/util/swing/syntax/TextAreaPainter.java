package be.belvino.util.swing.syntax;

import be.belvino.util.swing.syntax.tokenmarker.TokenMarker;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;

import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * The text component inside a {@link JEditTextArea}: it holds the document, the caret and the
 * selection, receives the keyboard and mouse events, and paints each line in the styles of the
 * token marker of its text area. Line breaks are stored as "\n", whatever the text brings.
 */
public class TextAreaPainter extends JTextArea
{
	private final JEditTextArea textArea;
	private TokenMarker marker;
	private SyntaxStyle[] styles;

	TextAreaPainter(JEditTextArea textArea, TextAreaDefaults defaults)
	{
		super(defaults.rows, defaults.cols);
		this.textArea = textArea;
		setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		setEditable(defaults.editable);
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter()
		{
			@Override
			public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException
			{
				fb.insertString(offset, unixLines(text), attr);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
			{
				fb.replace(offset, length, unixLines(text), attrs);
			}
		});
	}

	private static String unixLines(String text)
	{
		return text == null || text.indexOf('\r') < 0 ? text : text.replace("\r\n", "\n").replace('\r', '\n');
	}

	public JEditTextArea getTextArea()
	{
		return textArea;
	}

	/** Sets the preferred size of the visible text, in lines and characters. */
	public void setRowsAndColumns(int rows, int cols)
	{
		setRows(rows);
		setColumns(cols);
		revalidate();
	}

	int getLineHeight()
	{
		return getRowHeight();
	}

	TokenMarker getTokenMarker()
	{
		return marker;
	}

	void setTokenMarker(TokenMarker marker)
	{
		this.marker = marker;
		if ( marker != null ) {
			marker.invalidateFrom(0);
			styles = marker.getDefaultStyle();
		}
		repaint();
	}

	@Override
	public void updateUI()
	{
		setUI(new BasicTextAreaUI()
		{
			@Override
			public View create(Element elem)
			{
				return new TokenView(elem);
			}
		});
	}

	/**
	 * Paints the unselected text of each line token by token; positions still come from the plain
	 * font, so the caret and the mouse keep matching the text.
	 */
	private class TokenView extends PlainView
	{
		private final Segment line = new Segment();
		private final Segment piece = new Segment();

		TokenView(Element elem)
		{
			super(elem);
		}

		@Override
		protected float drawUnselectedText(Graphics2D g, float x, float y, int p0, int p1) throws BadLocationException
		{
			if ( marker == null || !isEnabled() )
				return super.drawUnselectedText(g, x, y, p0, p1);
			Element root = getElement();
			int lineIndex = root.getElementIndex(p0);
			for ( int i = Math.min(marker.getValidLines(), lineIndex); i <= lineIndex; i++ ) {
				Element e = root.getElement(i);
				getDocument().getText(e.getStartOffset(), Math.max(0, e.getEndOffset() - e.getStartOffset() - 1), line);
				marker.markTokens(line, i);
			}
			FontMetrics fm = getFontMetrics(getFont());
			Font font = g.getFont();
			Color color = g.getColor();
			int pos = root.getElement(lineIndex).getStartOffset();
			for ( int i = 0, n = marker.getTokenCount(); i <= n && pos < p1; i++ ) {
				// after the last token: the rest of the line in the plain style
				int length = i < n ? marker.getTokenLength(i) : p1 - pos;
				int id = i < n ? marker.getTokenId(i) : 0;
				int from = Math.max(pos, p0);
				int to = Math.min(pos + length, p1);
				pos += length;
				if ( from >= to )
					continue;
				SyntaxStyle style = id > 0 && id < styles.length ? styles[id] : null;
				g.setColor(style == null ? getForeground() : style.getColor());
				g.setFont(style == null ? font : style.getStyledFont(font));
				getDocument().getText(from, to - from, piece);
				Utilities.drawTabbedText(piece, x, y, g, this, from);
				x += Utilities.getTabbedTextWidth(piece, fm, x, this, from);
			}
			g.setFont(font);
			g.setColor(color);
			return x;
		}

		@Override
		public void insertUpdate(DocumentEvent e, Shape a, ViewFactory f)
		{
			super.insertUpdate(e, a, f);
			changed(e);
		}

		@Override
		public void removeUpdate(DocumentEvent e, Shape a, ViewFactory f)
		{
			super.removeUpdate(e, a, f);
			changed(e);
		}

		/** A change may alter the state that every later line starts in. */
		private void changed(DocumentEvent e)
		{
			if ( marker != null ) {
				marker.invalidateFrom(getElement().getElementIndex(e.getOffset()));
				repaint();
			}
		}
	}
}
