/*
 * Pie chart whose type code is pc when concentric, which wins over 3D, then p3 or plain p.
 */
package be.belvino.googlecharts;

public class PieChart extends Chart {
	
	private float orientation = 0F;

	public PieChart(int width, int height) {
		this(width, height, false, false);
	}
	
	public PieChart(int width, int height, boolean _3d, boolean concentric) {
		super(concentric ? "pc" : (_3d ? "p3" : "p"), width, height);
	}
	
	public PieChart setOrientation(float degrees) {
		orientation = degrees;
		
		return this;
	}

	@Override
	protected void appendSpecifc(StringBuilder sb) {
		// Orientation is written only when non-zero, as the value passed in.
		if (orientation == 0F) return;
		
		sb.append("&chp=").append(orientation);
	}
	
}
