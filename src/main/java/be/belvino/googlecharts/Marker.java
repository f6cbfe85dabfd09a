/*
 * Describes a marker drawn at one point of a data set. DataSet fills in the data set index and
 * point, and append skips any marker whose data set index is still -1. Otherwise it writes the
 * shape letter, color, data set, point, size and an optional priority. A circle in color FF0000 on
 * set 0, point 2, size 5 with AFTER priority writes o,FF0000,0,2,5,1.
 */
package be.belvino.googlecharts;

public class Marker {

	public enum Shape {
		
		ARROW,
		CROSS,
		DIAMOND,
		CIRCLE,
		SQUARE,
		VAXISLINE,
		VLINE,
		HLINE,
		X
		
	}
	
	public enum Priority {
		
		BEFORE,
		DEFAULT,
		AFTER
		
	}
	
	private final Shape shape;
	private final String color;
	private final int size;
	private final Priority priority;
	
	int point = -1;
	int dataSet = -1;
	
	public Marker(Shape shape, String color, int size) {
		this(shape, color, size, Priority.DEFAULT);
	}
	
	public Marker(Shape shape, String color, int size, Priority priority) {
		this.shape = shape;
		this.color = color;
		this.size = size;
		this.priority = priority;
	}
	
	boolean append(StringBuilder sb, boolean first) {
		if (dataSet < 0) return first;
		
		if (first) {
			sb.append("&chm=");
		} else {
			sb.append('|');
		}
		
		switch (shape) {
		case ARROW:
			sb.append('a');
			break;
		case CROSS: 
			sb.append('c');
			break;
		case DIAMOND:
			sb.append('d');
			break;
		case CIRCLE:
			sb.append('o');
			break;
		case SQUARE:
			sb.append('s');
			break;
		case VAXISLINE:
			sb.append('v');
			break;
		case VLINE:
			sb.append('V');
			break;
		case HLINE:
			sb.append('h');
			break;
		case X:
			sb.append('x');
			break;
		default:
			throw new IllegalArgumentException("invalid shape " + shape);
		}
		
		sb.append(',').append(color).append(',').append(dataSet).append(',').append(point).append(',').append(size);
		
		switch (priority) {
		case BEFORE:
			sb.append(",-1");
			break;
		// The default priority adds no field.
		case DEFAULT:
			break;
		case AFTER:
			sb.append(",1");
			break;
		default:
			throw new IllegalArgumentException("invalid priority " + priority);
		}
		
		return false;
	}
	
}
