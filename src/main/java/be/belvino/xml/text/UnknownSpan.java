/*
 * Represents an inline element that takes one character position, drawn as a question-mark icon,
 * with a private copy of the element. calc places the single prebuilt Item in the paragraph's
 * layout, and that item handles painting, hit testing and caret placement. The span never merges
 * with neighbours and is atomic. save writes a copy of the element back, and edit opens a dialog
 * where the XML can be changed or the span deleted.
 */
package be.belvino.xml.text;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.util.swing.editor.HighlightTextPane;
import be.belvino.util.swing.editor.xml.XmlHighlighter;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.jdom.Document;
import org.jdom.Element;

/*
 * Une balise inconnue.
 */
final class UnknownSpan extends Span
{
	private Element element;
	private final Icon icon;
	/**
	 * Icon size is read once at construction and serves as both the item's size and the ascent.
	 */
	private final int w, h;
	private final Item item;

	/**
	 * Layout item of one position, sized like the icon, that never allows a break before or after
	 * it.
	 */
	private final class Item extends SpanItem
	{
		Item()
		{
			super(UnknownSpan.this, 0, 1, w, h, 0);
		}

		@Override
		void paint(final Graphics2D g, final int x0, final int y0, final Rectangle clip, final int from, final int to)
		{
			// The top edge is the baseline minus the ascent, which equals the icon height, so the
			// icon sits on the baseline.
			final int a = x0 + x, b = y0 + y - UnknownSpan.this.getAscent();
			if (Block.intersects(clip, a, b, width, height))
			{
				icon.paintIcon(null, g, a, b);
				// Selection is painted when the range covers the item's single position, 0..1.
				if (from <= 0 && 1 <= to)
					paintSelection(g, a, b);
				// A linked span gets a dashed frame in the foreground colour, and the stroke is
				// reset afterwards.
				if (UnknownSpan.this.graphic.link)
				{
					g.setColor(UnknownSpan.this.graphic.foreground);
					g.setStroke(GraphicStyle.STROKE_DASHED);
					g.drawRect(a, b, width - 1, height - 1);
					g.setStroke(GraphicStyle.STROKE_SOLID);
				}
			}
		}

		@Override
		int horizontalPosition()
		{
			return 3;
		}

		@Override
		void getCoord(final Point point, final int pos)
		{
			point.setLocation(UnknownSpan.this.para.bounds.x + x + 1, UnknownSpan.this.para.bounds.y + y);
		}

		@Override
		int find(final int x0, final int y0, final int x, final int y, final boolean horiz, final boolean vert)
		{
			final int a = x0 + this.x;
			// Each test is skipped when its flag is false. Vertically, the hit area runs from the
			// baseline less ascent and leading down to the baseline plus descent. A hit returns
			// the item's absolute offset and a miss returns -1.
			if (!horiz || (x >= a && x < a + width))
			{
				final int b = y0 + this.y;
				if (!vert || (y >= b - metrics.ascent - metrics.leading && y < b + metrics.descent))
					return start + span.start + span.para.start;
			}
			return -1;
		}

		@Override
		boolean contains(final int offset)
		{
			// Only the item's own absolute offset matches, and a span with no paragraph never
			// matches.
			return span == null || span.para == null ? false : offset - (start + span.start + span.para.start) == 0;
		}

		@Override
		protected boolean breakBefore()
		{
			return false;
		}

		@Override
		protected boolean breakAfter()
		{
			return false;
		}
	}

	UnknownSpan(final Para para, final StyleDefinition style, final String link, final String alt,
				final String meta, final String target, final Element element)
	{
		super(para, 1, style, link, alt, meta, target);
		// Cloning keeps the caller's element separate from this span and from later edits in the
		// dialog.
		this.element = (Element) element.clone();
		icon = ToolkitHelper.getIcon("images/question.gif");
		w = icon.getIconWidth();
		h = icon.getIconHeight();
		item = new Item();
	}

	@Override
	void save(final Element parent, final int from, final int to)
	{
		// As with text, the range end is exclusive: a range ending exactly at the span leaves it out.
		if (from < this.start + para.start + this.extent && to > this.start + para.start)
			parent.addContent((Element) element.clone());
	}

	@Override
	int getAscent()
	{
		return h;
	}

	@Override
	int getDescent()
	{
		return 0;
	}

	@Override
	int getLeading()
	{
		return 0;
	}

	@Override
	boolean merge(final Span span)
	{
		return false;
	}

	@Override
	boolean delete(final int from, final int to)
	{
		// Returns true when from <= start < to.
		return from <= start && to > start;
	}

	@Override
	boolean isAtomic()
	{
		return true;
	}

	@Override
	int calc(final CSS css, final int x, final int width)
	{
		// No CSS rule is consulted here, only this span's style merged with the paragraph's merged
		// style.
		graphic = style.mergeWithParent(para.mergedStyle).getStyleGraphics();

		if (link != null)
			graphic = graphic.setLink(true);

		start = x;
		// The same item object is added on every layout pass, and start records the offset x
		// passed in.
		para.items.add(item);
		return 1;
	}

	@Override
	void edit()
	{
		// When no frame or dialog is found, nothing opens.
		final Window w = Utils.getFirstFrameOrDialog(para.editor);
		if (w instanceof Frame)
			new Config((Frame) w, para.editor.params);
		else if (w instanceof Dialog)
			new Config((Dialog) w, para.editor.params);
	}

	private final class Config extends SimpleDialog
	{
		private HighlightTextPane textpane;
		private XmlHighlighter highlighter;
		private JButton bDelete;

		protected Config(final Frame owner, final Params params)
		{
			super(owner, params, true);
			init();
		}

		protected Config(final Dialog owner, final Params params)
		{
			super(owner, params, true);
			init();
		}

		private void init()
		{
			setTitle(I18n.AToms.tr("Code HTML"));

			highlighter = new XmlHighlighter(false);
			textpane = new HighlightTextPane(highlighter);
			textpane.setEditable(true);

			try
			{
				// Edits a clone, so cancelling leaves the element as it was.
				highlighter.setDocument(new Document((Element) element.clone()));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			panelMain.add(new JScrollPane(textpane), BorderLayout.CENTER);

			panelButtons.add(bDelete = ToolkitHelper.createButton("DELETE"));
			bDelete.addActionListener(this);

			Utils.setFont(panelButtons, AbstractModule.MICRO_FONT);
			open();
		}

		@Override
		public void actionPerformed(final ActionEvent evt)
		{
			if (evt.getSource() == bDelete)
			{
				// Positions are made absolute by adding the paragraph start before deleting and
				// moving the caret.
				para.editor.main.delete(para.start + start, para.start + start + extent);
				para.editor.moveTo(para.start + start);
				dispose();
			}
			else
				super.actionPerformed(evt);
		}

		@Override
		protected String close(final boolean applyChanges) throws Exception
		{
			// Applying replaces the element with a copy of the edited root.
			if (applyChanges)
				element = (Element) highlighter.getDocument().getRootElement().clone();
			return null;
		}
	}


}
