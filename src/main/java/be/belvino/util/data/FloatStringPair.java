package be.belvino.util.data;

import java.io.Serializable;

/**
 * A pair of a float and a text. The values are public to read easily.
 */
public final class FloatStringPair implements Serializable {
    /** serialVersionUID */
    private static final long serialVersionUID = 8100039286389204634L;

    /**
     * Initialise a new <code>FloatStringPair</code>.
     * @param f the float value
     * @param s the string value.
     */
    public FloatStringPair(float f, String s) {
	this.f = f;
	this.s = s;
    }

    /**
     * Get the hash code.
     * @return the hash code
     */
    public int hashCode() {
	// The float is truncated to int, so 1.2 and 1.7 share a hash, while equal pairs still hash
	// alike. s must not be null here or in equals.
	return ((s.hashCode() ^ ((int)(f))));
    }

    /**
     * Check if another object is equal to this <code>FloatStringPair</code>.
     * @param o the object to check
     * @return boolean
     */
    public boolean equals(Object o) {
	if(!(o instanceof FloatStringPair))
	    return false;
	return (((FloatStringPair)(o)).f == f && ((FloatStringPair)(o)).s.equals(s));
    }

    /**
     * Get a string representation.
     * @return a readable string
     */
    public String toString() {
	// String.valueOf prints a null s as text instead of throwing.
	return '(' + String.valueOf(f) + ',' + String.valueOf(s) + ')';
    }

    /** The float value. */
    public float f;
    /** The string value. */
    public String s;
}
