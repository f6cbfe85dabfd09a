/*
 * Holds a planar point with an optional text label and computes squared and plain Euclidean
 * distances. The instance distance methods delegate to static helpers. The two conversion methods
 * map a point between the Lambert 72 and UTM zone 31 grids with third-degree complex polynomials;
 * each reads the input, builds the result through set, and carries the label across unchanged.
 * Passing a reusable result object avoids allocation, while the one-argument forms always create a
 * new Coord.
 */
package be.belvino.geo;

import java.io.Serializable;

public class Coord implements Serializable {
	
	public double x;
	public double y;
	/**
	 * Free-form label; conversions copy it to the result, and the two-argument constructor leaves
	 * it null.
	 */
	public String string;
	
	public Coord() {
	}
	
	public Coord(double x, double y) {
		this(null, x, y);
	}
	
	public Coord(String string, double x, double y) {
		set(string, x, y);
	}
	
	public Coord set(String string, double x, double y) {
		this.string = string;
		this.x = x;
		this.y = y;
		
		return this;
	}
	
	public Coord set(double x, double y) {
		this.x = x;
		this.y = y;
		
		return this;
	}
	
	/**
	 * Squared distance, without the square root; for (0,0) and (3,4) it gives 25 where distance
	 * gives 5.
	 */
	public double distance2(Coord other) {
		return distance2(other.x, other.y);
	}
	
	public double distance(Coord other) {
		return distance(other.x, other.y);
	}
	
	public double distance(double x, double y) {
		return Math.sqrt(distance2(x, y));
	}
	
	public double distance2(double x, double y) {
		return distance2(x, y, this.x, this.y);
	}
	
	public static double distance(double x1, double y1, double x2, double y2) {
		return Math.sqrt(distance2(x1, y1, x2, y2));
	}
	
	public static double distance2(double x1, double y1, double x2, double y2) {
		return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
	}
	
	private static final double ERR_X = 97.0;
	private static final double ERR_Y = 206.5;
	
	private static final double AU = -71.3747;
	private static final double BU = 1858.8407;
	
	private static final double CU = -5.4504;
	private static final double DU = -16.9681;
	
	private static final double EU = 4.0783;
	private static final double FU = 0.2193;
	
	private static final double DU_Y = 5460505.326;
	private static final double DU_X = 449681.702;
	
	private static final double AL = 28.7827;
	private static final double BL = -1843.8236;
	
	private static final double CL = 0.0864;
	private static final double DL = 11.9065;
	
	private static final double EL = -4.0783;
	private static final double FL = 0.0809;
	
	private static final double DL_Y = 5461423.984;
	private static final double DL_X = 448933.793;
	
	public static Coord convertL72ToUTM31(Coord a) {
		return convertL72ToUTM31(a, new Coord());
	}

	// polynomial transformation from Lambert 72 to UTM zone 31; (u2, v2) and (u3, v3)
	// are the square and cube of the reduced coordinate u + iv taken as a complex number
	public static Coord convertL72ToUTM31(Coord a, Coord res) {
		// Shifts the input by the fixed offsets and scales by 0.00001 so the polynomial terms stay
		// small.
		double u = (a.x - ERR_X) * 0.00001;
	    double v = (a.y - ERR_Y) * 0.00001;
	    
	    double u2 = u * u - v * v;
	    double v2 = u * v + v * u;
	    
	    double u3 = u2 * u - v2 * v;
	    double v3 = u2 * v + v2 * u;
	    
    	// All arguments are computed before set runs, so res may be the input itself and the point
    	// is converted in place; a null res gets a fresh Coord.
    	return (res != null ? res : (res = new Coord())).set(a.string,
    		a.x - ERR_X +
    			u * AU - 
    			v * BU + 
    			u2 * CU - 
    			v2 * DU + 
    			u3 * EU - 
    			v3 * FU + 
    			DU_X, 
    		a.y - ERR_Y +
    			u * BU +
    			v * AU + 
    			u2 * DU +
    			v2 * CU + 
    			u3 * FU +
    			v3 * EU + 
    			DU_Y
    	);
	}
	
	public static Coord convertUTM31ToL72(Coord a) {
		return convertUTM31ToL72(a, new Coord());
	}
	
	// inverse polynomial transformation from UTM zone 31 to Lambert 72, using the
	// complex powers of the coordinate reduced around (500000, 5500000)
	public static Coord convertUTM31ToL72(Coord a, Coord res) {
		// For example x = 600000 gives u = 1, and with v = 1 the square is (0, 2) and the cube
		// (-2, 2).
		double u = (a.x - 500000.0) * 0.00001;
		double v = (a.y - 5500000.0) * 0.00001;
        
        double u2 = u * u - v * v;
        double v2 = u * v + v * u;
        
        double u3 = u2 * u - v2 * v;
        double v3 = u2 * v + v2 * u;
        
        return (res != null ? res : (res = new Coord())).set(a.string, 
        	ERR_X + a.x +
        		u * AL -
        		v * BL +
        		u2 * CL -
        		v2 * DL +
        		u3 * EL -
        		v3 * FL - 
        		DL_X,
       		ERR_Y + a.y +
       			u * BL +
       			v * AL +
       			u2 * DL +
       			v2 * CL +
       			u3 * FL +
       			v3 * EL -
       			DL_Y
       	);
	}
}
