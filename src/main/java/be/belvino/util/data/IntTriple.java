package be.belvino.util.data;

import java.io.Serializable;

/**
 * A triplet of (x,y,z) values.
 * 
 */
public final class IntTriple implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The x value. */
    public int v1;
    /** The y value. */
    public int v2;
    /** The z value. */
    public int v3;

    /**
     * Initialise a new <code>IntTriple</code> starting at (0,0,0).
     */
    public IntTriple() {
	v1 = 0;
	v2 = 0;
	v3 = 0;
    }

    /**
     * Initialise a new <code>IntTriple</code>.
     * @param v1 the x value.
     * @param v2 the y value.
     * @param v3 the z value.
     */
    public IntTriple(int v1, int v2, int v3) {
	this.v1 = v1;
	this.v2 = v2;
	this.v3 = v3;
    }

    /**
     * Check if the expression is equal to this triplet.
     * @param tr the triplet to check.
     * @return boolean
     */
    public boolean equals(IntTriple tr) {
	// Compares all three values; tr must not be null.
	return tr.v1 == v1 && tr.v2 == v2 && tr.v3 == v3;
    }

    @Override
    public boolean equals(Object o) {
	return o instanceof IntTriple && equals((IntTriple) o);
    }

    @Override
    public int hashCode() {
	return (v1 * 31 + v2) * 31 + v3;
    }

    /**
     * Add a triplet to the current.
     * @param tr the the triplet.
     */
    public void add(IntTriple tr) {
	// Each value is added separately and wraps on int overflow. Passing this doubles every value.
	this.v1 += tr.v1;
	this.v2 += tr.v2;
	this.v3 += tr.v3;
    }

    /**
     * Add the same amount to every triplet value, e.g. for increasing or
     * decreasing by 1.
     * @param delta The amount to add to all values in this triplet.
     */
    public void add(int delta) {
	this.v1 += delta;
	this.v2 += delta;
	this.v3 += delta;
    }

    /**
     * Adds a different amount to each value: x to v1, y to v2, z to v3.
     */
    public void add(int x, int y, int z) {
	this.v1 += x;
	this.v2 += y;
	this.v3 += z;
    }

    @Override
    public String toString() {
	// Formats as v1:v2:v3, for example 1:2:3.
	return v1 + ":" + v2 + ":" + v3;
    }

}
