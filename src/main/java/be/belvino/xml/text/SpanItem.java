/*
 * A laid-out piece of a span on a line, stored as a Rectangle that holds its box, together with
 * its position range within the paragraph. Subclasses paint themselves, map points to positions
 * and back, and report whether they force a line break before or after. An item uses the full
 * width, and by default adjusts its size, only when it breaks on both sides.
 */
package be.belvino.xml.text;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Set;

import javax.swing.JComponent;

abstract class SpanItem extends Rectangle
{
	// link to span
	final Span              span;

	// start pos in paragraph
	final int               start;
	final int               trailing;
	final int               extent;

	Para.Metrics            metrics;

	SpanItem(Span span, int start, int extent, int boxWidth, int boxHeight, int trailing)
	{
		super(0, 0, boxWidth, boxHeight);

		this.span = span;
		this.start = start;
		this.extent = extent;
		this.trailing = trailing;
	}

	abstract void paint(Graphics2D g2d, int bx, int by, Rectangle clip, int start, int end);

	abstract void getCoord(Point pt, int offset);

	abstract int find(int xPara, int yPara, int x, int y, boolean testX, boolean testY);

	abstract int horizontalPosition();

	abstract boolean contains(int pos);

	protected abstract boolean breakBefore();

	protected abstract boolean breakAfter();

	protected boolean useFullWidth()
	{
		return breakBefore() && breakAfter();
	}

	protected boolean adjustSize()
	{
		return useFullWidth();
	}

	void findComponents(Set<JComponent> components)
	{
	}

	protected void moveItem(int dx, int dy)
	{
	}

	/**
	 * The XOR fill against white inverts the box's colours, so painting the same area twice
	 * restores it. setPaintMode then returns later drawing to normal.
	 */
	protected void paintSelection(Graphics g, int x, int y)
	{
		g.setXORMode(Color.white);
		g.setColor(Color.black);
		g.fillRect(x, y, width, height);
		g.setPaintMode();
	}

	/**
	 * Identity equality replaces Rectangle's value equality, so two items with equal bounds stay
	 * distinct in sets and maps.
	 */
	public final boolean equals(Object obj)
	{
		return this == obj;
	}

	public final int hashCode()
	{
		return System.identityHashCode(this);
	}
}
