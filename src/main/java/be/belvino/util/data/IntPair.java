/*
 * Mutable pair of ints with value equality, fit for a hash key only while its fields stay
 * unchanged.
 */
package be.belvino.util.data;

import java.io.Serializable;

public final class IntPair implements Serializable {
	private static final long serialVersionUID = 1L;
	public int v1;
	public int v2;
	public IntPair(int first, int second) {
		this.v1 = first;
		this.v2 = second;
	}
	public int hashCode() {
		// Example: (2,5) hashes to 2*31+5 = 67; large values overflow and wrap around.
		return v1 * 31 + v2;
	}
	public boolean equals(Object o) {
		return o instanceof IntPair && ((IntPair) o).v1 == v1 && ((IntPair) o).v2 == v2;
	}
	public String toString() {
		return "(" + v1 + "," + v2 + ")";
	}
}
