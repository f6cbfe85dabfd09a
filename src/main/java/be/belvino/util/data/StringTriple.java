/*
 * Mutable triple of strings, with value equality over all three fields and a hash that mixes them
 * in order.
 */
package be.belvino.util.data;

import be.belvino.util.Helper;

import java.io.Serializable;

/**
 * Three strings; toString gives the second, like StringPair.
 */
public final class StringTriple implements Serializable {

	private static final long serialVersionUID = 1L;

	public String s1;
	public String s2;
	public String s3;

	public StringTriple(String s1, String s2, String s3) {
		this.s1 = s1;
		this.s2 = s2;
		this.s3 = s3;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof StringTriple)) return false;
		final StringTriple t = (StringTriple) o;
		return Helper.equals(s1, t.s1) && Helper.equals(s2, t.s2) && Helper.equals(s3, t.s3);
	}

	@Override
	public int hashCode() {
		// The hash is (h1*31 + h2)*31 + h3, with null as 0. For "a", "b", "c" this is
		// (97*31+98)*31+99 = 96354.
		return ((s1 == null ? 0 : s1.hashCode()) * 31 + (s2 == null ? 0 : s2.hashCode())) * 31 + (s3 == null ? 0 : s3.hashCode());
	}

	@Override
	public String toString() {
		// s3 plays no part in the text, so triples that differ only in s3 display the same.
		return s2;
	}
}
