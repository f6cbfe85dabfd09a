package be.belvino.atoms;

import be.belvino.awt.Splash;
import be.belvino.util.ToolkitHelper;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;

public class SplashScreen extends Splash implements MouseListener, MouseMotionListener {

	/**
	 * Top-left corner of the small logo, also used as the repaint region when that logo finishes
	 * loading.
	 */
	private final static Point IMAGE_LOCATION = new Point(24, 310);
	private final static Font BIG_FONT = new Font("SansSerif", Font.PLAIN, 24);
	private final static Point BIG_LOCATION = new Point(240, 210);
	private final static Font SMALL_FONT = new Font("SansSerif", Font.PLAIN, 12);
	
	private Image image = ToolkitHelper.getImage("be/belvino/defimedia_mini.gif");
	private Image close;
	
	/**
	 * Mouse listeners are only attached when enableClose is true, so without it the close and link
	 * areas are neither drawn nor reactive.
	 */
	public SplashScreen(Window owner, final boolean enableClose) {
		super(owner, ToolkitHelper.getImage("be/belvino/splash.png"));
		prepareImage(this.image, this);
		if(enableClose){
			this.close = ToolkitHelper.getImage("be/belvino/close.gif");
			prepareImage(this.close, this);
			addMouseListener(this);
			addMouseMotionListener(this);
		}
	}
	
	public void dispose(){
		super.dispose();
		// Flushing frees the decoded image data; errors are ignored so disposal always completes.
		if(image != null){ try{image.flush();}catch(Exception ex){} }
		if(close != null){ try{close.flush();}catch(Exception ex){} }
	}
	
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
		// ALLBITS means the image is complete. The affected area is repainted within 1000 ms and
		// false stops further notifications, while true keeps them coming during loading.
		if((infoflags & ALLBITS) != 0){
			if(img == image){
				repaint(1000, IMAGE_LOCATION.x, IMAGE_LOCATION.y, image.getWidth(this), image.getHeight(this));
			}
			else if(img == close){
				repaint(1000);
			}
			return false;
		}
		return true;
	}
	
	public void paint(Graphics g){
		super.paint(g);
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, Params.antialias);
		
		g.setFont(BIG_FONT);
		g.setColor(new Color(71, 156, 189));
		g.drawString(Version.TEXT, BIG_LOCATION.x, BIG_LOCATION.y);
		
		g.setFont(SMALL_FONT);
		g.setColor(Color.BLACK);
		g.drawString("copyright © 2003 Example Vendor", 30, 290);
		g.drawString("All rights reserved", 30, 302);
		
		if(image != null){
			g.drawImage(image, IMAGE_LOCATION.x, IMAGE_LOCATION.y, this);
		}
		// The link text is underlined from x 84 to 184 at y 366, the same rectangle the mouse
		// handlers treat as the link.
		if(close != null){
			g.drawImage(close, 486, 4, this);
			g.drawString("website :", 30, 364);
			g.setColor(new Color(14, 87, 119));
			g.drawString("www.vendor.example", 84, 364);
			g.drawLine(84, 366, 184, 366);
		}
	}
	
	/*   EVENTS MANAGEMENT */
	
	public void mouseClicked(MouseEvent e) {
		final int x = e.getX();
		final int y = e.getY();
		// The close hot spot spans x 486–499 and y 4–17 from where the close icon is drawn; the
		// second rectangle covers the underlined website text.
		if((x >= 486 && x <= 499) && (y >= 4 && y <= 17)){
			dispose();
		}
		else if((x >= 84 && x <= 184) && (y >= 350 && y <= 366)){
			try{
				ToolkitHelper.showDocument(new URL("http://www.vendor.example"));
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	public void mouseMoved(MouseEvent e) {
		final int x = e.getX();
		final int y = e.getY();
		// The hand cursor appears over exactly the two rectangles that mouseClicked reacts to.
		if(((x >= 486 && x <= 499) && (y >= 4 && y <= 17)) ||
		   ((x >= 84 && x <= 184) && (y >= 350 && y <= 366))){
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		else{
			setCursor(Cursor.getDefaultCursor());
		}
	}
	
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void mouseDragged(MouseEvent e) {}
}
