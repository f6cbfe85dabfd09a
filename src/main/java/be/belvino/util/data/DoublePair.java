package be.belvino.util.data;

import java.io.Serializable;

/**
 * A pair of doubles. The values are public to read easily.
 */
public final class DoublePair implements Serializable {
    /** serialVersionUID */
    private static final long serialVersionUID = 5926664205010999445L;

    /**
     * Initialise a new <code>DoublePair</code>.
     * @param v1 the first value.
     * @param v2 the second values
     */
    public DoublePair(double v1, double v2) {
	this.v1 = v1;
	this.v2 = v2;
    }

    /**
     * Get the hash code.
     * @return the hash code
     */
    public int hashCode() {
	// The fields are public and mutable, so a pair used as a hash key must not change.
	long bits = 1237L;
	bits = (bits + Double.doubleToLongBits(v1)) * 37L;
	bits = (bits - Double.doubleToLongBits(v2)) * 17L;
	return (int)bits - 1237;
    }

    /**
     * Check if another object is equal to this <code>DoublePair</code>.
     * @param o the object to check
     * @return boolean
     */
    public boolean equals(Object o) {
	if(!(o instanceof DoublePair))
	    return false;

	DoublePair that = ((DoublePair)o);
	// Double.compare treats NaN as equal to itself and 0.0 as unequal to -0.0. This matches the
	// bit patterns hashCode uses, so equal pairs always hash alike.
	return Double.compare(v1, that.v1) == 0 && Double.compare(v2, that.v2) == 0;
    }

    /**
     * Get a string representation.
     * @return a readable string
     */
    public String toString() {
	return '(' + String.valueOf(v1) + ',' + String.valueOf(v2) + ')';
    }

    /** The first value. */
    public double v1;
    /** The second value. */
    public double v2;
}
