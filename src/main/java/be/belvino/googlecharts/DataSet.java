/*
 * Holds one series of values for a chart, with an optional URL-encoded legend label, an optional
 * color and markers tied to its points. Each add tracks the set's own minimum and maximum while
 * skipping NaN, which stands for a missing value. Chart.getURL merges these into one scale shared
 * by every set, then asks each set to write its values in a two-character encoding.
 */
package be.belvino.googlecharts;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class DataSet {
	
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-.".toCharArray();
	
	public final String label;
	float min, max;
	private ArrayList<Float> values;
	private final ArrayList<Marker> markers = new ArrayList<Marker>();
	private String rgb;
	private int index;
	
	public DataSet() {
		label = null;
		
		init();
	}
	
	public DataSet(String label) throws UnsupportedEncodingException {
		this.label = URLEncoder.encode(label, "UTF-8");
		
		init();
	}
	
	private void init() {
		// An index of -1 means not yet added to a chart; markers added before then are fixed up by
		// setIndex.
		index = -1;
		rgb = null;
		values = new ArrayList<Float>();
		min = max = Float.NaN;
	}
	
	public DataSet setColor(String rgb) {
		this.rgb = rgb;
		
		return this;
	}
	
	public DataSet add(float... values) {
		for (float value : values) {
			add(value);
		}
		
		return this;
	}
	
	public DataSet addMissing() {
		return add(Float.NaN);
	}
	
	public DataSet add(float value) {
		return add(value, null);
	}
	
	public DataSet add(float value, Marker marker) {
		if (!Float.isNaN(value)) {
			if (Float.isNaN(min) || value < min) min = value;
			if (Float.isNaN(max) || value > max) max = value;
		}
		
		if (marker != null) {
			markers.add(marker);
			marker.dataSet = index;
			// Taken before the value is stored, so it is the new value's position; the third value
			// added gets point 2.
			marker.point = values.size();
		}
		
		values.add(value);
		
		return this;
	}
	
	void setIndex(int index) {
		this.index = index;
		
		for (Marker marker : markers) {
			marker.dataSet = index;
		}
	} 
	
	public void setMarker(Marker marker) {
		markers.add(marker);
		marker.dataSet = index;
	}
	
	boolean appendColor(StringBuilder sb, boolean first) {
		if (rgb == null) return first;
		
		if (first) {
			sb.append("&chco=");
		} else {
			sb.append(',');
		}
		sb.append(rgb);
		
		return false;
	}
	
	boolean appendLegend(StringBuilder sb, boolean first) {
		if (label == null) return first;
		
		if (first) {
			sb.append("&chdl=");
		} else {
			sb.append('|');
		}
		sb.append(label);
		
		return false;
	}

	boolean appendValues(StringBuilder sb, boolean first, float min, float max) {
		if (values.isEmpty()) return first;
		
		if (first) {
			sb.append("&chd=e:");
		} else {
			sb.append(',');
		}

		for (Float value : values) {
			if (value.isNaN()) {
				sb.append("__");
			} else {
				// Scales to 0..4095 and writes the high and low 6 bits as two alphabet characters;
				// on a 0 to 10 scale, 5 gives 2048, written gA, and 10 gives 4095, written as two
				// dots.
				int v = Math.round(((value - min) * 4095F) / (max - min));
				sb.append(ALPHABET[0x3F & (v >> 6)]).append(ALPHABET[0x3F & (v)]);
			}
		}
		
		return false;
	}
	
	boolean appendMarkers(StringBuilder sb, boolean first) {
		if (!markers.isEmpty()) {
			for (Marker marker : markers) {
				first = marker.append(sb, first);
			}
		}
		
		return first;
	}
	
}
