/*
 * Chart with type code s that adds no parameters of its own.
 */
package be.belvino.googlecharts;

public class PlotChart extends Chart {
	
	public PlotChart(int width, int height) {
		super("s", width, height);
	}
	
}
