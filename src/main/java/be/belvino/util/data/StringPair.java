/*
 * Mutable pair of strings with value equality over both fields.
 */
package be.belvino.util.data;

import be.belvino.util.Helper;

import java.io.Serializable;

/**
 * Two strings, often a value and its label: toString gives the second.
 */
public final class StringPair implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both fields are public and mutable, so changing one on a pair held in a hash set or map
	 * makes it unreachable there.
	 */
	public String s1;
	public String s2;

	public StringPair(String s1, String s2) {
		this.s1 = s1;
		this.s2 = s2;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof StringPair)) return false;
		final StringPair p = (StringPair) o;
		return Helper.equals(s1, p.s1) && Helper.equals(s2, p.s2);
	}

	@Override
	public int hashCode() {
		// Null counts as 0: with s1 "a" (hash 97) and s2 null, the hash is 97*31 = 3007.
		return (s1 == null ? 0 : s1.hashCode()) * 31 + (s2 == null ? 0 : s2.hashCode());
	}

	@Override
	public String toString() {
		return s2;
	}
}
