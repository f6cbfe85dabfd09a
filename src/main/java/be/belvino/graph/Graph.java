/*
 * Swing component hosting a Chart. Its preferred size is the chart's width for the fixed height.
 * Each paint turns on quality rendering hints, then hands the graphics, font and current size to
 * the chart.
 */
package be.belvino.graph;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

@SuppressWarnings("serial")
public class Graph extends JComponent  {

	public final Chart chart;
	public final int height;
	
	public Graph(final Chart chart,final int height)	{
		this.chart=chart;
		this.height=height;
	}
	
	@Override
	public Dimension getPreferredSize()  {
		// The graphics context obtained here is disposed in the finally block, so it is released
		// even if getWidth throws.
		final Graphics g2=getGraphics();
		try	{
			return(new Dimension(chart.getWidth(g2.getFontMetrics(),height),height));
		}
		finally	{
			g2.dispose();
		}
	}

	/**
	 * The hints are set before delegating, so the chart's fills, arcs and text are all
	 * antialiased.
	 */
	public void paint(final Graphics g)	{
		final Graphics2D g2=(Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_DITHERING,RenderingHints.VALUE_DITHER_ENABLE);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		chart.paint(g2,getFont(),getWidth(),getHeight());
	}
	
	/**
	 * Painting directly without clearing first is enough because each chart fills its own white
	 * background.
	 */
	public void update(Graphics g) {
		paint(g);
	}

}
