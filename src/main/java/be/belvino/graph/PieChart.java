/*
 * Draws a pie chart with slices sorted by descending weight. A legend of coloured squares with
 * name and percentage sits on the left, and a circle on the right gives each slice its share of
 * 360 degrees. Slices below a minimum angle, or past the number of legend lines that fit in the
 * height, merge into one white wedge labelled with the others text that covers the rest of the
 * circle. Each wedge and its legend entry carry the same character from LETTERS.
 */
package be.belvino.graph;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.Collections;

public class PieChart extends  Chart    {

	/**
	 * One label character per slice index; indexes beyond its length get "?".
	 */
	public final static String LETTERS="ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890abcdefghijklmnopqrstuvwxyz";

	/**
	 * Colours are picked by slice index and wrap around after the last entry.
	 */
	private final static Color COLORS[]={	new Color(255,0,0),new Color(0,255,0),new Color(0,0,255),
											new Color(255,255,0),new Color(0,255,255),new Color(255,0,255),
											new Color(128,0,0),new Color(0,128,0),new Color(0,0,128),
											new Color(0,128,255),new Color(255,0,128),new Color(128,255,0),
											new Color(255,128,0),new Color(0,255,128),new Color(128,0,255),
											new Color(255,255,0),new Color(0,255,255),new Color(255,0,255)};
	
	public final String others;

	public PieChart(final String others)	{
		this.others=others;
	}
	
	/**
	 * Sorts the shared list in place, so paint later sees the same order.
	 */
	public Object[] getArray()  {
		Collections.sort(slices);
		return(slices.toArray());
	}
	
	public void paint(final Graphics2D g2,final Font f,int w,int h)  {
		final FontMetrics fm=g2.getFontMetrics();
		final int lead=fm.getLeading();
		final int ascent=fm.getAscent();
		final int descent=fm.getDescent();
		final int interLine=lead+ascent+descent;
		if (h<interLine*4)
			h=interLine*4;
		if (w<(h*4)/3)
			w=(h*4)/3;
		g2.setFont(f);
		g2.setColor(Color.white);
		g2.fillRect(0,0,w,h);
		Collections.sort(slices);
		final int size=slices.size();
		double total=0.0D;
		for (int i=0 ;i<size ;++i)
			total+=slices.get(i).weight;
		if (total<Float.MIN_VALUE)
			return;
		// Number of legend lines that fit, which also caps the number of wedges; y0 centres that
		// block vertically.
		final int maxEntries=h/interLine;
		int y0=(h-maxEntries*interLine)/2+lead+ascent;
		int draw=0;
		double weightSoFar=0.0D;
		// Smallest wedge that can hold a letter: h 300 and interLine 15 give 0.1375 rad, about
		// 7.9, rounded to 8 degrees.
		final int minDegree=(int)Math.round(Math.toDegrees((2.75D*interLine)/h));
		final float xc=w-h/2.0F-4.0F;
		final float yc=h/2.0F;
		final float rc=0.3F*h;
		// The loop runs until the full circle is drawn, which the last slice, the last legend line
		// or the others wedge guarantees by taking 360 - draw.
		for (int i=0 ;draw<360 ;++i)	{
			final Slice slice=slices.get(i);
			weightSoFar+=slice.weight;
			Color color=COLORS[i%COLORS.length];
			final String char0=i<LETTERS.length() ? LETTERS.substring(i,i+1) : "?";
			String name;
			int degree;
			// The last legend line takes every remaining degree; it keeps the slice's name only if
			// it really is the last slice.
			if (i==maxEntries-1)	{
				degree=360-draw;
				if (i==size-1)	{
					name=slice.name;
				}
				else	{
					name=others;
					color=Color.white;
				}
			}
			else	{
				// Rounding the cumulative share avoids drift: weights 1, 1, 1 round to 120, 240
				// and 360, so each wedge gets 120.
				degree=(int)Math.round(360.0D*weightSoFar/total)-draw;
				if (degree<minDegree)	{
					degree=360-draw;
					name=others;
					color=Color.white;
				}
				else	{
					name=slice.name;
				}
			}
			g2.setColor(color);
			String text;
			// Identity comparison with others marks the merged entry, which is shown in
			// parentheses; 120 degrees prints as 33% by integer division.
			if (name==others)
				text="("+name+" : "+100*degree/360+"%)";
			else
				text=name+" : "+100*degree/360+"%";
			g2.fillRect(0+descent,0+y0-ascent,ascent,ascent);
			g2.fillArc(0+w-h,4,h-8,h-8,draw,degree);
			g2.setColor(Color.black);
			g2.drawArc(0+w-h,4,h-8,h-8,draw,degree);
			g2.drawRect(0+descent,0+y0-ascent,ascent,ascent);
			// If the legend text would reach the pie area, the name is cut from its end and "..."
			// inserted, keeping the percentage, until it fits or nothing is left: "Wine : 25%"
			// first becomes "Wi... : 25%".
			if (interLine+descent+fm.stringWidth(text)>=w-h)	{
				int z0=text.lastIndexOf(':');
				String s0=text.substring(0,Math.max(0,z0-3));
				String s1=text.substring(z0-1);
				do 	{
					text=s0+"..."+s1;
					if (interLine+descent+fm.stringWidth(text)>=w-h)	{
						final int len=s0.length();
						if (len==0)
							break;
						s0=s0.substring(0,len-1);
					}
					else
						break;
				}
				while (true);
			}
			g2.drawString(text,0+interLine+descent,0+y0);
			final double angle=Math.toRadians(draw+degree/2);
			final int wtxt=fm.stringWidth(char0);
			// Bright colours get a black letter, dark ones a white letter: red gives 255 + 0 + 0/2
			// = 255, so black; navy gives 0 + 0 + 128/2 = 64, so white.
			g2.setColor(color.getRed()+color.getGreen()+color.getBlue()/2>=255 ? Color.black : Color.white);
			// The letter is centred at 0.3·h from the centre along the wedge's middle angle; the
			// sine is subtracted because screen y grows downward.
			g2.drawString(char0,(float)(0.0F+xc+rc*Math.cos(angle)-wtxt/2),(float)(0.0F+yc-rc*Math.sin(angle)-interLine/2+ascent));
			g2.drawString(char0,0+descent+(ascent-wtxt)/2,0+y0-descent/2);
			y0+=interLine;
			draw+=degree;
		}
	}
	
	/**
	 * The preferred width is always three times the height, whatever the font.
	 */
	public int getWidth(final FontMetrics fm,final int height)  {
		return 3*height;
	}
	
}
