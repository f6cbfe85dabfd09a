/*
 * Composes ImageIcons by drawing each one at once into a transparent ARGB image of the given size,
 * so no list of parts is kept and pixels that fall outside the image are simply lost. The Position
 * overload turns a constant from CompositeIcon into coordinates and delegates to add(int, int,
 * ImageIcon), which also records where a NEXT icon will go.
 */
package be.belvino.util.swing;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Composite Image Icon, wrap and wrapped icon are ImageIcon
 * 
 */
public class CompositeImageIcon extends ImageIcon {

	/**
	 * Right edge and row of the last drawn icon; both start at 0, so a first NEXT add goes to the
	 * top-left corner.
	 */
	private int nextx = 0;
	private int nexty = 0;

	public CompositeImageIcon(ImageIcon icon) {
		this(icon.getIconWidth(), icon.getIconHeight());
		add(0, 0, icon);
	}

	public CompositeImageIcon(int width, int height) {
		super(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
	}

	/**
	 * Add the icon at position x.y
	 * 
	 * @param x 
	 * @param y 
	 * @param icon
	 * @return the icon
	 */
	public CompositeImageIcon add(int x, int y, ImageIcon icon) {
		Graphics g = getImage().getGraphics();
		try {
			g.drawImage(icon.getImage(), x, y, null);
		} finally {
			g.dispose();
		}
		// Drawing a 16-wide icon at (4,2) moves the NEXT point to (20,2).
		nextx = x + icon.getIconWidth();
		nexty = y;
		return this;
	}

	/**
	 * Add the icon at position
	 * 
	 * @param pos
	 * @param icon
	 * @return
	 */
	public CompositeImageIcon add(CompositeIcon.Position pos, ImageIcon icon) {
		if (pos == CompositeIcon.NEXT) {
			return add(nextx, nexty, icon);
		}
		if (pos == CompositeIcon.TOP_LEFT) {
			return add(0, 0, icon);
		}
		if (pos == CompositeIcon.TOP_RIGHT) {
			return add(getIconWidth() - icon.getIconWidth(), 0, icon);
		}
		if (pos == CompositeIcon.TOP_CENTER) {
			return add((getIconWidth() - icon.getIconWidth()) / 2, 0, icon);
		}
		if (pos == CompositeIcon.BOTTOM_LEFT) {
			return add(0, getIconHeight() - icon.getIconHeight(), icon);
		}
		if (pos == CompositeIcon.BOTTOM_RIGHT) {
			return add(getIconWidth() - icon.getIconWidth(), getIconHeight() - icon.getIconHeight(), icon);
		}
		if (pos == CompositeIcon.BOTTOM_CENTER) {
			return add((getIconWidth() - icon.getIconWidth()) / 2, getIconHeight() - icon.getIconHeight(), icon);
		}
		if (pos == CompositeIcon.CENTER_LEFT) {
			return add(0, (getIconHeight() - icon.getIconHeight()) / 2, icon);
		}
		if (pos == CompositeIcon.CENTER_RIGHT) {
			return add(getIconWidth() - icon.getIconWidth(), (getIconHeight() - icon.getIconHeight()) / 2, icon);
		}
		if (pos == CompositeIcon.CENTER) {
			return add((getIconWidth() - icon.getIconWidth()) / 2, (getIconHeight() - icon.getIconHeight()) / 2, icon);
		}

		return this;
	}
}
