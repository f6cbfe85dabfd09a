/*
 * Bar chart whose type code combines orientation and grouping, for example bhs for horizontal
 * stacked, and which adds its bar width and spacing parameter when the URL is built.
 */
package be.belvino.googlecharts;

public class BarChart extends Chart {
	
	private int bar = -1;
	private int spaceB = 4;
	private int spaceG = 8;

	public BarChart(int width, int height) {
		this(width, height, false, false);
	}

	public BarChart(int width, int height, boolean horizontal, boolean stacked) {
		super("b" + (horizontal ? 'h' : 'v') + (stacked ? 's' : 'g'), width, height);
	}
	
	public BarChart setBarWidth(int bar) {
		this.bar = bar;
		
		return this;
	}
	
	public BarChart setSpace(int spaceB) {
		this.spaceB = spaceB;
		
		return this;
	}
	
	public BarChart setGroupSpace(int spaceG) {
		this.spaceG = spaceG;
		
		return this;
	}

	@Override
	protected void appendSpecifc(StringBuilder sb) {
		// A negative width, the default -1, writes a instead of a number.
		sb.append("&chbh=").append(bar < 0 ? 'a' : String.valueOf(bar));
		// Spacing is written only when either value differs from 4 and 8; setSpace(2) alone gives
		// &chbh=a,2,8.
		if (spaceB != 4 || spaceG != 8) {
			sb.append(',').append(spaceB).append(',').append(spaceG);
		}
	}
	
}
