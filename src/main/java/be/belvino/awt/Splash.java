package be.belvino.awt;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JWindow;

/**
 * A simple splash screen that displays an image.
 */

public class Splash extends JWindow
{
// instance variables

	private Image back;
	private Image image;


// constructors

	public Splash (Window parent, Image image)
	{
		super (parent);

		this.image=image;

		setVisible (true);
	}


// Component code

	public void paint (Graphics g)
	{
		if (back!=null)
		{
			g.drawImage (back, 0, 0, this);
		}

		g.drawImage (image, 0, 0, this);
	}

	/**
	 * Showing blocks the caller until the image is loaded or has failed to load; false is ignored,
	 * so only dispose() removes the window.
	 */
	public void setVisible (boolean show)
	{
		if (show)
		{
			// wait for image

			try
			{
				while (!prepareImage (image, this) && (checkImage (image, this) & (ERROR | ABORT))==0)
				{
					Thread.sleep (500);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace ();
			}

			// calc position

			int cx, cy;

			// -1 means the size is still unknown, as for an image that failed to load; the window is
			// then shown without bounds or background.
			if ((cx=image.getWidth (this))!=-1 && (cy=image.getHeight (this))!=-1)
			{
				Dimension screen=Toolkit.getDefaultToolkit ().getScreenSize ();

				// Centered horizontally, two thirds down the free height: an image 300 high on a
				// 768 high screen gives y=312.
				setBounds ((screen.width-cx)/2, 2*(screen.height-cy)/3, cx, cy);

				Rectangle rect=getBounds ();

				try
				{
					// The screen behind the window is captured before it is shown, so paint() can
					// draw it under the image.
					back=new Robot ().createScreenCapture (rect);
				}
				catch (AWTException ex)
				{
					ex.printStackTrace ();
				}
			}

			super.setVisible (show);
		}
	}

	public void dispose ()
	{
		super.dispose ();

		if (back!=null)
		{
			try
			{
				back.flush ();
			}
			catch (Exception ex)
			{
				// nothing
			}

			back=null;
		}

		if (image!=null)
		{
			try
			{
				image.flush ();
			}
			catch (Exception ex)
			{
				// nothing
			}

			image=null;
		}
	}
}
