/*
 * Line chart with no extra parameters; the type code is ls for a sparkline, otherwise lc.
 */
package be.belvino.googlecharts;

public class LineChart extends Chart {
	
	public LineChart(int width, int height) {
		this(width, height, false);
	}
	
	public LineChart(int width, int height, boolean sparkline) {
		super(sparkline ? "ls" : "lc", width, height);
	}
	
}
