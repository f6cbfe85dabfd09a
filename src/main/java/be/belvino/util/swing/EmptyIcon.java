package be.belvino.util.swing;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Icon of a given size that paints nothing, to keep room where there is no picture.
 */
public class EmptyIcon implements Icon
{
	private final int width, height;

	public EmptyIcon(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public int getIconWidth() {return width;}
	public int getIconHeight() {return height;}
	public void paintIcon(Component c, Graphics g, int x, int y) {}
}
