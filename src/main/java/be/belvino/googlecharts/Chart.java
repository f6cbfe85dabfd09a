/*
 * Builds a chart image URL for the Google Chart service. The constructor and setters append their
 * parameters straight to a shared builder in call order, while data sets and axes are only
 * collected and given indexes. getURL copies that builder, adds axis, data, color, legend and
 * marker parameters in that order, then lets a subclass add its own through appendSpecifc. The
 * static toColor helpers produce hexadecimal color strings.
 */
package be.belvino.googlecharts;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public abstract class Chart {

	public enum Position {
		
		BOTTOM,
		TOP,
		RIGHT,
		LEFT,
		CENTER_BOTTOM,
		CENTER_TOP
		
	}
	
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	
	private final StringBuilder sb;
	private final ArrayList<DataSet> datasets;
	private final ArrayList<Axis> axises;
	public final int width;
	public final int height;

	protected Chart(String type, int width, int height) {
		// Zero or negative sizes are rejected before any URL text is written.
		if (width <= 0 || height <= 0) throw new IllegalArgumentException("invalid size " + width + "x" + height);
		
		sb = new StringBuilder(256);
		datasets = new ArrayList<DataSet>();
		axises = new ArrayList<Axis>();

		this.width = width;
		this.height = height;
		
		sb.append("http://chart.apis.google.com/chart?cht=").append(type).append("&chs=").append(width).append('x').append(height);
	}

	public Chart setTitle(String title) throws UnsupportedEncodingException {
		// Each setter call appends to the shared builder, so calling it twice writes the parameter
		// twice.
		sb.append("&chtt=").append(URLEncoder.encode(title, "UTF-8"));
		
		return this;
	}

	public Chart setMargin(int all) {
		return setMargin(all, all, all, all);
	}

	public Chart setMargin(int left, int right, int top, int bottom) {
		sb.append("&chma=").append(left).append(',').append(right).append(',').append(top).append(',').append(bottom);
		
		return this;
	}

	public Chart add(DataSet dataset) {
		// The index is the insertion order and is pushed to the set's existing markers through
		// setIndex.
		dataset.setIndex(datasets.size());
		datasets.add(dataset);
		
		return this;
	}
	
	public Chart add(Axis axis) {
		axis.index = axises.size();
		axises.add(axis);

		return this;
	}
	
	public Chart setLegendPosition(Position position) {
		sb.append("&chdlp=");
		
		switch (position) {
		case BOTTOM:
			sb.append('b');
			break;
		case TOP:
			sb.append('t');
			break;
		case RIGHT: 
			sb.append('r');
			break;
		case LEFT:
			sb.append('l');
			break;
		case CENTER_BOTTOM:
			sb.append("bv");
			break;
		case CENTER_TOP:
			sb.append("tv");
			break;
		default:
			throw new IllegalArgumentException("invalid position " + position);
		}

		return this;
	}

	/**
	 * This appends to a copy of the builder used by the setters, so repeated calls give the same
	 * URL. Each pass resets fb, so each parameter name is written once per call.
	 */
	public String getURL() {
		StringBuilder sb = new StringBuilder(this.sb);
		boolean fb;

		if (!axises.isEmpty()) {
			fb = true;
			for (Axis axis : axises) {
				fb = axis.appendPosition(sb, fb);
			}
			fb = true;
			for (Axis axis : axises) {
				fb = axis.appendRange(sb, fb);
			}
			fb = true;
			for (Axis axis : axises) {
				fb = axis.appendLabelTexts(sb, fb);
			}
			fb = true;
			for (Axis axis : axises) {
				fb = axis.appendLabelPositions(sb, fb);
			}
		}

		if (!datasets.isEmpty()) {
			// Starting min at 0 rather than NaN keeps zero inside the scale; sets covering 5 to 10
			// and -2 to 3 give min -2 and max 10, and 5 to 10 alone gives 0 to 10.
			float min = 0F;
			float max = Float.NaN;

			for (DataSet dataset : datasets) {
				if (!Float.isNaN(dataset.min) && (Float.isNaN(min) || dataset.min < min))
					min = dataset.min;
				if (!Float.isNaN(dataset.max) && (Float.isNaN(max) || dataset.max > max))
					max = dataset.max;
			}
			
			// If no set holds a non-missing value, max stays NaN and values and colors are
			// skipped, but legends and markers below are still written.
			if (!Float.isNaN(min) && !Float.isNaN(max)) {
				fb = true;
				for (DataSet dataset : datasets) {
					fb = dataset.appendValues(sb, fb, min, max);
				}
				fb = true;
				for (DataSet dataset : datasets) {
					fb = dataset.appendColor(sb, fb);
				}
			}

			fb = true;
			for (DataSet dataset : datasets) {
				fb = dataset.appendLegend(sb, fb);
			}
			fb = true;
			for (DataSet dataset : datasets) {
				fb = dataset.appendMarkers(sb, fb);
			}
		}

		appendSpecifc(sb);

		return sb.toString();
	}

	protected void appendSpecifc(StringBuilder sb) {
	}
	
	public static String toColor(int red, int green, int blue, int alpha) {
		// Fully opaque colors drop the alpha pair and give six digits.
		if (alpha == 255) {
			return toColor(red, green, blue);
		}
		
		return new StringBuilder(8)
			.append(HEX[0xF & (red >> 4)])
			.append(HEX[0xF & (red)])
			.append(HEX[0xF & (green >> 4)])
			.append(HEX[0xF & (green)])
			.append(HEX[0xF & (blue >> 4)])
			.append(HEX[0xF & (blue)])
			.append(HEX[0xF & (alpha >> 4)])
			.append(HEX[0xF & (alpha)])
			.toString();
	}
	
	public static String toColor(int red, int green, int blue) {
		// Each component is split into high and low nibble, so 255, 128, 0 gives FF8000; only the
		// low 8 bits count, so 256 gives 00.
		return new StringBuilder(6)
			.append(HEX[0xF & (red >> 4)])
			.append(HEX[0xF & (red)])
			.append(HEX[0xF & (green >> 4)])
			.append(HEX[0xF & (green)])
			.append(HEX[0xF & (blue >> 4)])
			.append(HEX[0xF & (blue)])
			.toString();
	}
	
	public static String toColor(float red, float green, float blue) {
		// Components run from 0 to 1 and are scaled to 255, so 0.5 rounds to 128, written 80.
		return toColor(Math.round(red * 255F), Math.round(green * 255F), Math.round(blue * 255F));
	}
	
	public static String toColor(int rgb) {
		// Bits above the low 24 are ignored, so 0x3366CC gives 3366CC.
		return toColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255);
	}
	
	public static String toColor(Color color) {
		// Alpha is passed on, so an opaque Color gives six digits and a translucent one eight.
		return toColor(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
	}
	
}
