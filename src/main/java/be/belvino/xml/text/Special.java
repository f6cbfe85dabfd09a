/*
 * A block that displays a JDOM element as an icon, optionally followed by a text label. It
 * occupies one position (extent 1) and cannot be partly deleted. When saved, it writes a copy of
 * its element into the container whenever the range overlaps it.
 */
package be.belvino.xml.text;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.Icon;

import org.jdom.Element;

final class Special extends Block
{
	private final Element	element;

	private final Icon		icon;
	private final String		text;

	Special(Editor editor, Element element, Icon icon, String text)
	{
		super(editor, element);

		// The element is cloned here, and cloned again on save, so the block never shares nodes
		// with the caller's tree or the output tree.
		this.element = (Element) element.clone();

		this.icon = icon;
		this.text = text;
	}

	boolean delete(int start, int end)
	{
		return false;
	}

	Element save(Element container, int start, int end)
	{
		// Only a range that overlaps the block's position saves it. null means nothing was
		// written.
		if ((start >= this.start + extent) || (end <= this.start))
			return null;

		Element res = (Element) element.clone();
		container.addContent(res);

		return res;
	}

	boolean calc(int x, int y, int w, int start)
	{
		super.calc(x, y, w, start);

		// The block's height is the icon's height and its width is the whole available width w.
		bounds.setBounds(x, y, w, icon.getIconHeight());
		this.start = start;
		this.extent = 1;

		return true;
	}

	boolean paint(Graphics2D g, Rectangle clip, int start, int end)
	{
		// paintBorder is told whether the selection covers the whole block. A null clip means
		// nothing is visible, and the method returns false.
		clip = super.paintBorder(g, clip, (start <= this.start) && (end >= this.start + extent));

		if (clip == null)
			return false;

		g.setClip(clip);
		icon.paintIcon(editor, g, bounds.x, bounds.y);

		if (text != null)
		{
			g.setColor(graphic.foreground);
			g.setFont(graphic.font);
			// The label sits 8 pixels right of the icon, with its baseline one font height below
			// the block's top.
			g.drawString(text, bounds.x + icon.getIconWidth() + 8, bounds.y + graphic.metrics.getHeight());
		}

		return true;
	}
}
