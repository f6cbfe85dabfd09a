package be.belvino.util.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.JComponent;

/**
 * Shows an image scaled down to fit inside its borders, keeping its proportions, centred. An image
 * still loading is painted as it arrives. The given size is the preferred size.
 */
public class ImageCanvas extends JComponent
{
	private Image image;

	public ImageCanvas()
	{
		this(0, 0, null);
	}

	public ImageCanvas(int width, int height)
	{
		this(width, height, null);
	}

	public ImageCanvas(int width, int height, Image image)
	{
		this.image = image;
		if (width > 0 && height > 0)
			setPreferredSize(new Dimension(width, height));
	}

	public Image getImage() {return image;}

	public void set(Image image)
	{
		this.image = image;
		repaint();
	}

	public void clear() {set(null);}

	/**
	 * Without a size given, the image's own size once it is known.
	 */
	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet() || image == null)
			return super.getPreferredSize();
		Insets in = getInsets();
		return new Dimension(Math.max(0, image.getWidth(this)) + in.left + in.right, Math.max(0, image.getHeight(this)) + in.top + in.bottom);
	}

	protected void paintComponent(Graphics g)
	{
		if (isOpaque())
		{
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		Image img = image;
		if (img == null)
			return;
		int iw = img.getWidth(this), ih = img.getHeight(this);
		if (iw <= 0 || ih <= 0)
			return;	// not loaded yet: imageUpdate repaints when it is
		Insets in = getInsets();
		int w = getWidth() - in.left - in.right, h = getHeight() - in.top - in.bottom;
		// Only shrinks: a 200x100 image in a 50x50 canvas is drawn 50x25.
		double scale = Math.min(1d, Math.min((double) w / iw, (double) h / ih));
		int dw = (int) (iw * scale), dh = (int) (ih * scale);
		g.drawImage(img, in.left + (w - dw) / 2, in.top + (h - dh) / 2, dw, dh, this);
	}
}
