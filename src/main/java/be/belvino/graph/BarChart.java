/*
 * Draws a vertical bar chart of the inherited slices onto a Graphics2D. Each slice becomes one
 * bar, one line-height wide, scaled against the largest weight. Its name is written rotated below
 * a common baseline and its rounded value rotated above the bar. The width reported to the hosting
 * component is the slice count times that same line height, so bars sit side by side with no gaps.
 */
package be.belvino.graph;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class BarChart extends  Chart    {
	
	public final Color colorBar;
	public final Color colorText;
	
	public BarChart(Color colorBar,Color colorText) {
		this.colorBar=colorBar;
		this.colorText=colorText;
	}
	
	public void paint(final Graphics2D g2,final Font f,int w,int h)  {
		final FontMetrics fm=g2.getFontMetrics();
		final int lead=fm.getLeading();
		final int ascent=fm.getAscent();
		final int descent=fm.getDescent();
		final int interLine=lead+ascent+descent;
		// The clip's horizontal range picks which bars are drawn, so a partial repaint skips bars
		// outside it.
		final Rectangle r=g2.getClipBounds();
		if (h<interLine*4)
			h=interLine*4;
		if (w<(h*4)/3)
			w=(h*4)/3;
		g2.setFont(f);
		g2.setColor(Color.white);
		g2.fillRect(0,0,w,h);
		final int size=slices.size();
		// The baseline sits at two thirds of the height, leaving the bottom third for the rotated
		// names.
		final int y0=h-h/3;
		double widestValue=0.0D;
		for (int i=0 ;i<size ;++i)
			widestValue=Math.max(widestValue,slices.get(i).weight);
		// With no slices or only zero weights, only the white background is drawn, which also
		// keeps the scaling below from dividing by zero.
		if (widestValue<Float.MIN_VALUE)
			return;
		final int i0=Math.max(r.x/interLine,0);
		// Example: interLine 16, clip x 40 and width 100 give i0 = 2 and i1 = min(9, size-1).
		final int i1=Math.min((r.x+r.width)/interLine+1,size-1);
		for (int i=i0 ;i<=i1 ;++i)	{
			final Slice slice=slices.get(i);
			// The heaviest slice reaches half the height: weight 10, widest 20 and h 300 give a 75
			// pixel bar.
			final int barHeight=(int)Math.round(slice.weight*h/2.0D/widestValue);
			final String value=String.valueOf(Math.round(slice.weight));
			final int vw=fm.stringWidth(value);
			final int xt=0+i*interLine;
			g2.setColor(colorBar);
			g2.fillRect(xt,0+y0-barHeight,interLine,barHeight);
			g2.setColor(colorText);
			g2.drawRect(xt,0+y0-barHeight,interLine,barHeight);
			// A quarter-turn rotation about the text anchor makes the string run downward; the
			// inverse rotation restores the transform before the next bar.
			g2.rotate(Math.PI*0.5D,xt+descent,0+y0+descent);
			g2.drawString(slice.name,xt+descent,0+y0+descent);
			g2.rotate(-Math.PI*0.5D,xt+descent,0+y0+descent);
			// The value is anchored its own width plus descent above the bar top, so after
			// rotation it ends just above the bar.
			g2.rotate(Math.PI*0.5D,xt+descent,0+y0-barHeight-vw-descent);
			g2.drawString(value,xt+descent,0+y0-barHeight-vw-descent);
			g2.rotate(-Math.PI*0.5D,xt+descent,0+y0-barHeight-vw-descent);
		}
	}
	
	public int getWidth(final FontMetrics fm,final int height)  {
		return slices.size()*(fm.getLeading()+fm.getAscent()+fm.getDescent());
	}
	
}
