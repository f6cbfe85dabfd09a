/*
 * Represents a block-level element that is drawn as a question-mark icon and kept as its JDOM
 * element. save adds a copy of that element when a range overlaps the block. edit opens a dialog
 * where the element's XML can be changed or the block deleted; the dialog works on a clone and
 * replaces the element only when changes are applied.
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
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.jdom.Document;
import org.jdom.Element;

@SuppressWarnings({"PublicInnerClass"})
final class UnknownBlock extends AbstractEmbed
{
	// Loaded once and shared by every block.
	private final static Icon icon;

	static
	{
		icon = ToolkitHelper.getIcon("images/question.gif");
	}

	UnknownBlock(final Editor editor, final Element element)
	{
		super(editor, element);
	}

	@Override
	boolean delete(final int from, final int to)
	{
		// Returns true when the range starts at or before the block and ends past it.
		return from <= start && to > start;
	}

	@Override
	Element save(final Element element0, final int from, final int to)
	{
		// Only a range that overlaps the block's position saves it. A copy is added so
		// the saved tree and this block stay separate.
		if (from < start + extent && to > start)
		{
			final Element here = (Element) element.clone();
			element0.addContent(here);
			return here;
		}
		else
			return null;
	}

	@Override
	boolean calc(final int x, final int y, final int width, final int depth)
	{
		super.calc(x, y, width, depth);

		// The block takes the full width and the icon's height, and holds one position at depth.
		bounds.setBounds(x, y, width, icon.getIconHeight());
		start = depth;
		extent = 1;
		return true;
	}

	@Override
	boolean paint(final Graphics2D g, final Rectangle r, final int from, final int to)
	{
		// The selected flag is set only when the range covers the block; a null rectangle means
		// there is nothing to draw.
		final Rectangle r0 = super.paintBorder(g, r, from <= start && to >= start + extent);
		if (r0 == null)
			return false;
		g.setClip(r0);
		icon.paintIcon(editor, g, bounds.x, bounds.y);
		return true;
	}

	@Override
	void edit()
	{
		// The dialog's owner is the first frame or dialog found from the editor; when there is
		// neither, nothing opens.
		final Window w = Utils.getFirstFrameOrDialog(editor);
		if (w instanceof Frame)
			new Config((Frame) w, editor.params);
		else if (w instanceof Dialog)
			new Config((Dialog) w, editor.params);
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
				// Loads a clone so that cancelling leaves the element untouched; a load failure is
				// rethrown as an unchecked exception.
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
				// Removes the block's position from the editor's main content and puts the caret
				// where the block stood.
				editor.main.delete(start, start + extent);
				editor.moveTo(start);
				dispose();
			}
			else
				super.actionPerformed(evt);
		}

		@Override
		protected String close(final boolean applyChanges) throws Exception
		{
			// Applying changes replaces the block's element with a copy of the edited root.
			if (applyChanges)
				element = (Element) highlighter.getDocument().getRootElement().clone();
			return null;
		}
	}

}
