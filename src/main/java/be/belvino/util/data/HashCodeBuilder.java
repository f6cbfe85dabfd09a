package be.belvino.util.data;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.NoSuchElementException;

/**
 * Easier hash code calculator.
 */
public final class HashCodeBuilder {
    /**
     * Initialise a new <code>HashCodeBuilder</code>.
     */
    public HashCodeBuilder() {
	this(17);
    }

    /**
     * Initialise a new <code>HashCodeBuilder</code>.
     * @param type the type used to initialise hashCode.
     */
    public HashCodeBuilder(Class<?> type) {
	// Folds the class name into the seed, so the type takes part in the hash.
	this(type.getName().hashCode());
    }

    /**
     * Initialise a new <code>HashCodeBuilder</code>.
     * @param init the initial value for the hashCode.
     */
    public HashCodeBuilder(int init) {
	this(init, 37);
    }

    /**
     * Initialise a new <code>HashCodeBuilder</code>.
     * @param init the initial value for the hashCode.
     * @param mult the multiplier used in the hashCode computation.
     */
    public HashCodeBuilder(int init, int mult) {
	this.result = init;
	this.mult = mult;
    }

    /** Append an integer value. */
    public HashCodeBuilder append(int value) {
	// Int arithmetic wraps on overflow. Example with the defaults 17 and 37: append(5) gives
	// 17*37+5 = 634.
	result = mult * result + value;
	used = true;
	return this;
    }

    /** Append a boolean value. */
    public HashCodeBuilder append(boolean value) {
	// 1231 and 1237 are the values Boolean.hashCode uses.
	return append(value ? 1231 : 1237);
    }

    /** Append a byte value. */
    public HashCodeBuilder append(byte value) {
	return append((int)value);
    }

    /** Append a character value. */
    public HashCodeBuilder append(char value) {
	return append((int)value);
    }

    /** Append a short value. */
    public HashCodeBuilder append(short value) {
	return append((int)value);
    }

    /** Append a long value. */
    public HashCodeBuilder append(long value) {
	// Appends the low half first, then the high half: two steps, not one.
	return append((int)value).append((int)(value >> 32));
    }

    /** Append a float value. */
    public HashCodeBuilder append(float value) {
	return append(Float.floatToIntBits(value));
    }

    /** Append a double value. */
    public HashCodeBuilder append(double value) {
	// Goes through append(long), so a double adds two steps.
	return append(Double.doubleToLongBits(value));
    }

    /** Append an object; arrays are appended element by element. */
    public HashCodeBuilder append(Object value) {
	if(value == null)
	    append(0);
	else if(value.getClass().isArray()) {
	    // Each element is appended in turn, nested arrays recursively. An empty array appends
	    // nothing and leaves used unchanged.
	    for(int i = 0, n = Array.getLength(value); i < n; i++)
		this.append(Array.get(value, i));
	} else
	    append(value.hashCode());
	return this;
    }

    /** Get the computed hashCode. */
    public int get() {
	// Fails until at least one value has been appended.
	if(!used)
	    throw new NoSuchElementException("no field for HashCodeBuilder");
	return result;
    }

    /**
     * Generate hashCode for an object using reflection.
     * @param o the object to calculate the hashCode for.
     * @return the hashCode.
     */
    public static int get(Object o) {
	if(o == null)
	    return 0;

	final Class<?> type = o.getClass();
	// getFields returns only public fields, inherited ones included.
	final Field fields[] = type.getFields();
	final int count = fields.length;

	final HashCodeBuilder b = new HashCodeBuilder(type);
	for(int i=0; i < count; i++) {
	    try {
		final int modifier = fields[i].getModifiers();
		if(Modifier.isStatic(modifier) || Modifier.isTransient(modifier))
		    continue;
		b.append(fields[i].get(o));
	    } catch(IllegalAccessException dummy) {
		// Take the next.
	    }
	}
	// Throws NoSuchElementException when no public instance field was appended.
	return b.get();
    }

    /** The hash code. */
    private int result;
    /** The multiplier used. */
    private final int mult;
    /** A flag set when a value is getting used. */
    private boolean used;
}
