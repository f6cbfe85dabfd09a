/*
 * Chart with type code v that adds no parameters of its own.
 */
package be.belvino.googlecharts;

public class VennChart extends Chart {
	
	public VennChart(int width, int height) {
		super("v", width, height);
	}
	
}
