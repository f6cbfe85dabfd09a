package be.belvino.portlets.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;

import javax.swing.border.AbstractBorder;

/**
 *
 * A border for a <code>Wrapper</code>.
 * This border draws the usual line border on its client.
 * In addition, it may draw a string on its north, as well as
 * a specific stroke type.
 * 
 */
final class WrapperBorder extends AbstractBorder {

	/**
	 * The stroke width and margin.
	 */
	private static final int STROKE_WIDTH=3, STROKE_MARGIN=4;
	
	/**
	 * The border thickness to use.
	 */
	static final	int THICKNESS=STROKE_WIDTH + STROKE_MARGIN + 2 + 2;
	
	/**
	 * Predefined strokes.
	 */
	private static final Stroke
		STROKE_LAYOUT=new BasicStroke(1f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,STROKE_MARGIN,new float[]{STROKE_MARGIN,STROKE_MARGIN},0f),
		STROKE_COMPONENT=new BasicStroke(1f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,STROKE_MARGIN + 2),
		STROKE_SHARED=new BasicStroke((float)STROKE_WIDTH,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,STROKE_MARGIN + 2,new float[]{STROKE_WIDTH,STROKE_WIDTH},0f);

 /**
	*	The layout types.
	*/
	static final int	TYPE_NONE=0, TYPE_LAYOUT=1, TYPE_COMPONENT=2, TYPE_SHARED=3;
																			 
	/**
	 * The color to paint in.
	 */
	private Color color;

	/**
	 * The stroke of the layout. Null for none.
	 */
	private Stroke stroke;

	/**
	 * The optional text to paint on its northern part.
	 */
	private String text;

	/**
	 * Constructor with an initial color.
	 * @param color The color to use. A color can be null.
	 */
	WrapperBorder(final Color color) {
		setColor(color);
	}

	/**
	 * Defines the new color to use.
	 * @param color The new color.
	 */
	void setColor(final Color color) {
		this.color=color;
	}

	/**
	 * Defines the new layout to use.
	 * @param layout The new layout.
	 */
	void setLayout(final int layout) {
		// Any value outside the four TYPE constants throws IllegalArgumentException.
		switch(layout) {
		case TYPE_NONE:
			stroke=null;
			break;
		case TYPE_LAYOUT:
			stroke=STROKE_LAYOUT;
			break;
		case TYPE_COMPONENT:
			stroke=STROKE_COMPONENT;
			break;
		case TYPE_SHARED:
			stroke=STROKE_SHARED;
			break;
		default:
			throw new IllegalArgumentException("invalid layout " + layout);
		}
	}

	/**
	 * Defines the new text to use for the north of the border.
	 * @param text The new text. Null for no text.
	 */
	void setText(final String text) {
		// Empty text is stored as null, so it adds no top inset and paints no empty label.
		this.text=(text!=null) && (text.length()==0)? null:text;
	}

	/**
	 * Returns the border insets.
	 */
	public Insets getBorderInsets(final Component c) {
		return getBorderInsets(c,new Insets(0,0,0,0));
	}
	
	/**
	 * Updates the insets to take the string into account, if any.
	 */
	public Insets getBorderInsets(final Component c,final Insets insets) {
		// With neither stroke nor text the border is 1 pixel per side and paints nothing;
		// paintBorder uses the same test.
		if ( (stroke==null) && (text==null) ) {
			insets.bottom=insets.right=insets.top=insets.left=1;
		}
		else {
			// THICKNESS is 3+4+2+2 = 11 per side; text adds 2 on top, giving 13.
			insets.bottom=insets.right=insets.top=insets.left=THICKNESS;
			if (text!=null) insets.top+=2;
		}
		return insets;
	}
	
	/**
	 * Paints the borders (using line borders) and possible text on the north if some have been
	 * defined.
	 * @param c The client component.
	 * @param g The graphics primitive.
	 * @param x The x position on the graphics primitive of the client.
	 * @param y The y position on the graphics primitive of the client.
	 * @param width The client width.
	 * @param height The client height.
	 */
	public void paintBorder(final Component c,final Graphics g,int x, int y, final int width, final int height) {
		if ( (stroke==null) && (text==null) ) return;
		
		final Graphics2D g2d=(Graphics2D)g;
		// The caller's color and stroke are restored at the end because the same Graphics goes on
		// to paint the component.
		final Color previousColor=g2d.getColor();
		final Stroke previousStroke=g2d.getStroke();
		int current=0;
		
		if (text!=null) {

			// Draws the text with the wrapper font.

			final Font previousFont=g2d.getFont();
			g2d.setFont(Wrapper.FONT);
			final FontMetrics m=g2d.getFontMetrics();
			// Label width plus 3 pixels on each side; the top line starts after it so the label is
			// not crossed.
			current=m.stringWidth(text) + 2*3;

			g2d.setColor(Color.black);
			// The text starts (11-1)/2 + 3 = 8 pixels from the left edge, with its baseline 3
			// pixels plus the ascent below the top.
			g2d.drawString(text,x + (THICKNESS - 1)/2 + 3,y + 3 + m.getAscent());
			g2d.setFont(previousFont);
		}

		if (stroke!=null) g2d.setStroke(stroke);

		// Lines sit (11-1)/2 = 5 pixels inside the edge, within the inset band.
		x+=(THICKNESS - 1)/2;
		y+=(THICKNESS - 1)/2;
		
		// For example, a 100x60 client gives w=89 and h=49, so the right edge is at x+94 and the
		// bottom at y+54.
		final int w=width - THICKNESS, h=height - THICKNESS;
		
		g2d.setColor(color);
		// Each line stops one pixel short of the next corner; the top line begins after the label.
		g2d.drawLine(x+current,y,x+w-1,y);
		g2d.drawLine(x+w,y,x+w,y+h-1);
		g2d.drawLine(x+w,y+h,x+1,y+h);
		g2d.drawLine(x,y+h,x,y+1);

		g2d.setStroke(previousStroke);
		g2d.setColor(previousColor);
	}
}
