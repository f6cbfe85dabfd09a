/*
 * Builds one Swing icon of fixed width and height from several child icons, each kept with an x,y
 * offset inside that box. Every add overload ends in add(int, int, Icon), which turns a Position
 * into coordinates at call time and notes whether the part spills outside the box. paintIcon draws
 * the parts in the order they were added, so later parts cover earlier ones, and clips only if
 * some part spilled over.
 */
package be.belvino.util.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

/**
 * Composite Icon
 */
public class CompositeIcon implements Icon {

	/**
	 * Position values are compared by identity, and the private constructor makes the constants
	 * below the only instances.
	 */
	public static final class Position {

		private Position() {
		}
	}

	/** 
	 * The icon will be positionned just at the end of his preceding sibling, that is the last 
	 * added
	 */
	public static final Position NEXT = new Position();

	public static final Position TOP_LEFT = new Position();

	public static final Position TOP_RIGHT = new Position();

	public static final Position TOP_CENTER = new Position();

	public static final Position BOTTOM_LEFT = new Position();

	public static final Position BOTTOM_RIGHT = new Position();

	public static final Position BOTTOM_CENTER = new Position();

	public static final Position CENTER_LEFT = new Position();

	public static final Position CENTER_RIGHT = new Position();

	public static final Position CENTER = new Position();

	/** image height */
	protected final int height;
	/** 
	 * should the image be clipped; set as soon as a part exceeds the bounds
	 */
	protected boolean shouldClip;
	/** image width */
	protected final int width;
	/**
	 * Holds Part objects in insertion order, which is also the paint order and what NEXT uses to
	 * find the previous part.
	 */
	protected final List parts = new LinkedList();

	public CompositeIcon(Icon icon) {
		this(icon.getIconWidth(), icon.getIconHeight());
		add(0, 0, icon);
	}

	/**
	 * Lays the two icons side by side and centres each vertically; for 16x16 and 8x10 the box is
	 * 24x16, the first part sits at (0,0) and the second at (16,3).
	 */
	public CompositeIcon(Icon icon, Icon icon1) {
		this(icon.getIconWidth() + icon1.getIconWidth(), Math.max(icon.getIconHeight(), icon1.getIconHeight()));
		add(0, (height - icon.getIconHeight()) / 2, icon);
		add(width - icon1.getIconWidth(), (height - icon1.getIconHeight()) / 2, icon1);
	}

	public CompositeIcon(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Add the icon at position x.y
	 * 
	 * @param x 
	 * @param y 
	 * @param icon
	 * @return the icon
	 */
	public CompositeIcon add(int x, int y, Icon icon) {
		// Once set, shouldClip is never cleared; centring a 20-wide icon in a 16-wide box gives
		// x=-2 and sets it.
		if (!shouldClip && (x < 0 || y < 0 || (x + icon.getIconWidth()) > width || (y + icon.getIconHeight()) > height)) {
			shouldClip = true;
		}
		parts.add(new Part(x, y, icon));
		return this;
	}

	/**
	 * Add the icon
	 * 
	 * @param icon
	 * @return the icon
	 * 
	 */
	public CompositeIcon add(Icon icon) {
		return add(NEXT, icon);
	}

	/**
	 * Add the icon at position
	 * 
	 * @param pos
	 * @param icon
	 * @return
	 */
	public CompositeIcon add(Position pos, Icon icon) {
		if (pos == NEXT) {
			if (parts.isEmpty()) {
				return add(0, 0, icon);
			}
			// NEXT places the icon at the right edge of the last added part, on the same row: a
			// last part at (0,3) that is 16 wide gives (16,3).
			Part p = (Part) parts.get(parts.size() - 1);
			return add(p.x + p.icon.getIconWidth(), p.y, icon);
		}
		if (pos == TOP_LEFT) {
			return add(0, 0, icon);
		}
		if (pos == TOP_RIGHT) {
			return add(width - icon.getIconWidth(), 0, icon);
		}
		if (pos == TOP_CENTER) {
			// Integer division truncates, so centring a 15-wide icon in a 20-wide box gives x=2.
			return add((width - icon.getIconWidth()) / 2, 0, icon);
		}
		if (pos == BOTTOM_LEFT) {
			return add(0, height - icon.getIconHeight(), icon);
		}
		if (pos == BOTTOM_RIGHT) {
			return add(width - icon.getIconWidth(), height - icon.getIconHeight(), icon);
		}
		if (pos == BOTTOM_CENTER) {
			return add((width - icon.getIconWidth()) / 2, height - icon.getIconHeight(), icon);
		}
		if (pos == CENTER_LEFT) {
			return add(0, (height - icon.getIconHeight()) / 2, icon);
		}
		if (pos == CENTER_RIGHT) {
			return add(width - icon.getIconWidth(), (height - icon.getIconHeight()) / 2, icon);
		}
		if (pos == CENTER) {
			return add((width - icon.getIconWidth()) / 2, (height - icon.getIconHeight()) / 2, icon);
		}

		// A null pos matches none of the constants and lands here, so nothing is added.
		return this;
	}

	public int getComponentCount() {
		return parts.size();
	}

	/** {@inheritDoc} */
	public int getIconHeight() {
		return height;
	}

	/** {@inheritDoc} */
	public int getIconWidth() {
		return width;
	}

	/** {@inheritDoc} */
	public void paintIcon(Component component, Graphics g, int x, int y) {
		if (parts.isEmpty()) {
			return;
		}
		// g.create returns a copy translated to x,y and clipped to the box, so spilling parts are
		// cut off without altering the caller's Graphics.
		if (shouldClip) {
			g = g.create(x, y, width, height);
		} else {
			g.translate(x, y);
		}
		try {
			for (Iterator i = parts.iterator(); i.hasNext();) {
				Part part = (Part) i.next();
				part.icon.paintIcon(component, g, part.x, part.y);
			}
		} finally {
			// Runs even if a part throws: the clipped copy is disposed, or the translation is
			// reversed so the caller's Graphics is back at its origin.
			if (shouldClip) {
				g.dispose();
			} else {
				g.translate(-x, -y);
			}
		}
	}

	/**
	 * one of the image parts
	 */
	protected static final class Part {

		final Icon icon;
		final int x;
		final int y;

		Part(int x, int y, Icon icon) {
			super();
			this.x = x;
			this.y = y;
			this.icon = icon;
		}
	}
}
