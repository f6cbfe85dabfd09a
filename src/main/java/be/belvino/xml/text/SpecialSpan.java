/*
 * An inline span for an "a" element, drawn as a shortcut icon that takes up one position. calc
 * merges the style with the paragraph's style and registers the single Item in para.items. The
 * Item paints the icon, an XOR selection and, for links, a dashed frame. It also maps clicks to
 * the document position. edit opens the modal Config dialog, which renames the anchor's name and
 * id attributes or removes the span through editor.main.delete.
 */
package be.belvino.xml.text;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.CompositeIcon;
import be.belvino.util.swing.WindowClosingListener;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.jdom.Element;

final class SpecialSpan extends Span
{
	private final Element	element;

	private final Icon		icon;
	private final int		width;
	private final int		height;

	private final Item		item;

	SpecialSpan(Para para, StyleDefinition style, String link, String alt, String target, String meta, Element element)
	{
		super(para, 1, style, link, alt, target, meta);

		this.element = (Element) element.clone();

		// Only "a" elements are accepted; any other tag throws RuntimeException, and no span is
		// built.
		if (element.getName().equals("a"))
		{
			icon = ToolkitHelper.getIcon("images/mini/shortcut.png");

			width = icon.getIconWidth();
			height = icon.getIconHeight();

			item = new Item();
		}
		else
			throw new RuntimeException("invalid tag " + element.getName());
	}

	void save(Element container, int start, int end)
	{
		// start and end are document positions, so the paragraph offset is added to this span's
		// start. end is exclusive, as for text.
		if ((start >= this.start + para.start + extent) || (end <= this.start + para.start))
			return;

		container.addContent((Element) element.clone());
	}

	int getAscent()
	{
		return height;
	}

	int getDescent()
	{
		return 0;
	}

	int getLeading()
	{
		return 0;
	}

	boolean isAtomic()
	{
		return true;
	}

	boolean merge(Span source)
	{
		return false;
	}

	/**
	 * Returns true when the range covers this span's start. For a span at 4, delete(4,5) is true,
	 * while delete(5,6) and delete(2,4) are false.
	 */
	boolean delete(int start, int end)
	{
		return (start <= this.start) && (end > this.start);
	}

	/**
	 * Records its start, adds its one Item to the paragraph's items and returns 1, the number of
	 * positions it consumes. A non-null link switches the graphics to link styling, which paint
	 * uses to draw the dashed frame.
	 */
	int calc(CSS css, int start, int pos)
	{
		graphic = style.mergeWithParent(para.mergedStyle).getStyleGraphics();

		if (link != null)
			graphic = graphic.setLink(true);

		this.start = start;

		para.items.add(item);

		return 1;
	}

	String getToolTipText()
	{
		return "<a> " + element.getAttributeValue("name");
	}

	/**
	 * When neither a Frame nor a Dialog holds the editor, no dialog is opened.
	 */
	void edit()
	{
		Window w = Utils.getFirstFrameOrDialog(para.editor);

		if (w instanceof Frame)
			new Config((Frame) w);
		else if (w instanceof Dialog)
			new Config((Dialog) w);
	}

	private final class Item extends SpanItem
	{
		Item()
		{
			// The item covers offset 0 with extent 1, its box is the size of the icon, and it has
			// no trailing space.
			super(SpecialSpan.this, 0, 1, SpecialSpan.this.width, SpecialSpan.this.height, 0);
		}

		void paint(Graphics2D g2d, int bx, int by, Rectangle clip, int start, int end)
		{
			int x = bx + this.x;
			// this.y is the baseline, so the icon's top is the baseline minus the ascent, which is
			// the icon's height.
			int y = by + this.y - getAscent();

			if (Block.intersects(clip, x, y, width, height))
			{
				icon.paintIcon(null, g2d, x, y);

				// The icon counts as selected when the range includes offset 0 through 1.
				if ((start <= 0) && (end >= 1))
					paintSelection(g2d, x, y);

				if (graphic.link)
				{
					g2d.setColor(graphic.foreground);
					g2d.setStroke(GraphicStyle.STROKE_DASHED);
					g2d.drawRect(x, y, width - 1, height - 1);
					g2d.setStroke(GraphicStyle.STROKE_SOLID);
				}
			}
		}

		int horizontalPosition()
		{
			return 3;
		}

		void getCoord(Point pt, int offset)
		{
			pt.setLocation(SpecialSpan.this.para.bounds.x + x + 1, SpecialSpan.this.para.bounds.y + y);
		}

		/**
		 * Each axis is tested only when its flag is set. Vertically, the hit zone runs from ascent
		 * plus leading above the baseline to the descent below it. A hit returns the document
		 * position (item start + span start + paragraph start); a miss returns -1.
		 */
		int find(int xPara, int yPara, int x, int y, boolean testX, boolean testY)
		{
			int left = xPara + this.x;

			if (testX && ((x < left) || (x >= left + width)))
				return -1;

			int base = yPara + this.y;

			if (testY && ((y < base - metrics.ascent - metrics.leading) || (y >= base + metrics.descent)))
				return -1;

			return start + span.start + span.para.start;
		}

		boolean contains(int pos)
		{
			// True only for the single document position this icon occupies.
			return ((span == null) || (span.para == null)) ? false : pos - (start + span.start + span.para.start) == 0;
		}

		protected boolean breakBefore()
		{
			return false;
		}

		protected boolean breakAfter()
		{
			return false;
		}
	}

	/**
	 * A modal editor for the anchor's name. init shows the dialog, so the constructor returns only
	 * after dispose.
	 */
	private final class Config extends JDialog implements ActionListener, WindowClosingListener
	{
		private Editor editor;

		private JButton bDelete;
		private JButton bOk;
		private JButton bCancel;

		private JTextField tf;

		Config(Frame owner)
		{
			super(owner, true);

			init();
		}

		Config(Dialog owner)
		{
			super(owner, true);

			init();
		}

		private void init()
		{
			editor = SpecialSpan.this.para.editor;

			setTitle(I18n.AToms.tr("Ancrage"));

			getContentPane().setLayout(new BorderLayout());

			JLabel label = new JLabel(I18n.AToms.tr("Ancrage") + " : ", JLabel.RIGHT);
			getContentPane().add(label, BorderLayout.WEST);

			tf = new JTextField(element.getAttributeValue("name"));
			getContentPane().add(tf, BorderLayout.CENTER);

			JPanel p = new JPanel(new FlowLayout());
			getContentPane().add(p, BorderLayout.SOUTH);

			CompositeIcon icon = new CompositeIcon(20, 20).add(CompositeIcon.BOTTOM_RIGHT, SpecialSpan.this.icon).add(CompositeIcon.TOP_LEFT,
				ToolkitHelper.getIcon("images/mini_del.gif"));

			bDelete = new JButton(I18n.AToms.tr("Supprimer"), icon);
			bDelete.addActionListener(this);
			p.add(bDelete);
			p.add(new JSeparator());

			bOk = ToolkitHelper.createButton("OK");
			bOk.addActionListener(this);
			p.add(bOk);

			bCancel = ToolkitHelper.createButton("CANCEL");
			bCancel.addActionListener(this);
			p.add(bCancel);

			tf.requestFocusInWindow();

			getRootPane().setDefaultButton(bOk);
			Utils.pack(this);

			// Closing the window goes through close(), so it behaves like Cancel.
			ToolkitHelper.addWindowClosingListener(this, this, 0);
			setVisible(true);
		}

		/**
		 * Removes the span's one position from the main document and puts the caret where it was.
		 */
		private void delete()
		{
			int pos = SpecialSpan.this.start + SpecialSpan.this.para.start;

			editor.main.delete(pos, pos + SpecialSpan.this.extent);
			editor.moveTo(pos);
		}

		public void actionPerformed(ActionEvent evt)
		{
			if (evt.getSource() == bDelete)
			{
				delete();

				dispose();
			}
			else if (evt.getSource() == bOk)
			{
				String s = tf.getText().trim();

				if (s.length() == 0)
				{
					int result = JOptionPane.showConfirmDialog(this, "Supprimer l'ancrage ?", I18n.AToms.tr("Confirmation"), JOptionPane.YES_NO_CANCEL_OPTION);

					// Cancel, or closing the box, keeps the dialog open with the text unchanged.
					if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION)
						return;

					if (result == JOptionPane.YES_OPTION)
					{
						delete();

						dispose();
					}
				}

				// The trimmed text is stored as both the name and the id.
				element.setAttribute("name", s);
				element.setAttribute("id", s);

				dispose();
			}
			else if (evt.getSource() == bCancel)
				close();
		}

		/**
		 * If the element's current name is empty, the user must confirm with OK, which deletes the
		 * span; any other answer keeps the dialog open. Edits in the text field are not applied,
		 * and the id is reset to the stored name.
		 */
		private void close()
		{
			String s = element.getAttributeValue("name", "");

			if (s.length() == 0)
			{
				if (JOptionPane.showConfirmDialog(this, "Supprimer l'ancrage ?", I18n.AToms.tr("Confirmation"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
					return;

				delete();
			}

			element.setAttribute("id", s);

			dispose();
		}

		public void windowClosing(AWTEvent evt)
		{
			close();
		}
	}
}
