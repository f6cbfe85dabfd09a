/*
 * Describes one chart axis: its side, an optional numeric range with step, and text labels with
 * optional positions. Chart.getURL runs four separate passes over all axes, one per URL parameter,
 * and threads a first flag through them so only the first axis that writes emits the parameter
 * name and later ones emit a separator. NaN marks an unset range bound, step or label position.
 */
package be.belvino.googlecharts;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class Axis {
	
	private final Position position;
	private final float min;
	private final float max;
	private final float interval;
	private final ArrayList<Label> labels;
	/**
	 * Position of this axis in the chart's axis list, assigned by Chart.add from insertion order;
	 * it stays 0 if the axis is never added.
	 */
	int index;
	
	public enum Position {
		X,
		Y,
		TOP,
		RIGHT
	}
	
	public Axis(Position position) {
		this(position, Float.NaN, Float.NaN, Float.NaN);
	}
	
	public Axis(Position position, float min, float max) {
		this(position, min, max, Float.NaN);
	}
	
	public Axis(Position position, float min, float max, float interval) {
		labels = new ArrayList<Label>();
		this.position = position;
		this.min = min;
		this.max = max;
		this.interval = interval;
	}
	
	public Axis addLabel(String text) throws UnsupportedEncodingException {
		return addLabel(text, Float.NaN);
	}
	
	public Axis addLabel(String text, float position) throws UnsupportedEncodingException {
		labels.add(new Label(text, position));
		
		return this;
	}
	
	boolean appendPosition(StringBuilder sb, boolean first) {
		if (first) {
			sb.append("&chxt=");
		} else {
			sb.append(',');
		}
		
		switch (position) {
		case X:
			sb.append('x');
			break;
		case Y:
			sb.append('y');
			break;
		case TOP:
			sb.append('t');
			break;
		case RIGHT:
			sb.append('r');
			break;
		default:
			throw new IllegalArgumentException("invalid position " + position);
		}
		
		// Always writes an entry, so later axes always use the comma separator.
		return false;
	}
	
	boolean appendRange(StringBuilder sb, boolean first) {
		// A range needs both bounds; with either unset the flag is passed on unchanged. Index 1,
		// min 0, max 100 and no step write 1,0.0,100.0.
		if (Float.isNaN(min) || Float.isNaN(max)) return first;
		
		if (first) {
			sb.append("&chxr=");
		} else {
			sb.append('|');
		}
		
		sb.append(index);
		sb.append(',').append(min);
		sb.append(',').append(max);
		
		if (!Float.isNaN(interval)) sb.append(',').append(interval);
		
		return false;
	}
	
	boolean appendLabelTexts(StringBuilder sb, boolean first) {
		if (labels.isEmpty()) return first;
		
		if (first) {
			sb.append("&chxl=");
		} else {
			sb.append('|');
		}
		
		sb.append(index).append(':');
		
		for (Label label : labels) {
			sb.append('|').append(label.text);
		}
		
		return false;
	}
	
	boolean appendLabelPositions(StringBuilder sb, boolean first) {
		if (labels.isEmpty()) return first;
		
		// One label without a position drops this whole axis from the positions parameter.
		for (Label label : labels) {
			if (Float.isNaN(label.position)) return first;
		}
		
		if (first) {
			sb.append("&chxp=");
		} else {
			sb.append('|');
		}
		
		sb.append(index);
		
		for (Label label : labels) {
			// Every label has a position here, so this list matches the label list by order.
			sb.append(',').append(label.position);
		}
		
		return false;
	}
	
	private static class Label {
		
		private final String text;
		private final float position;
		
		Label(String text, float position) throws UnsupportedEncodingException {
			// Encoded once here so the stored text can be appended to the URL directly.
			this.text = URLEncoder.encode(text, "UTF-8");
			this.position = position;
		}
		
	}
	
}
