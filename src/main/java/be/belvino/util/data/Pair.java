/*
 * Immutable holder of any object together with its display string. Equality and hash cover both
 * fields, so one object under two labels gives two unequal pairs.
 */
package be.belvino.util.data;

import be.belvino.util.Helper;

import java.io.Serializable;

/**
 * An object with a string, usually its label: toString gives the string.
 */
public final class Pair<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	public final T object;
	public final String string;

	public Pair(T object, String string) {
		this.object = object;
		this.string = string;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Pair)) return false;
		final Pair<?> p = (Pair<?>) o;
		return Helper.equals(object, p.object) && Helper.equals(string, p.string);
	}

	@Override
	public int hashCode() {
		// A null field counts as 0, so (null, null) hashes to 0. The hash uses the same two fields
		// as equals, keeping the two consistent.
		return (object == null ? 0 : object.hashCode()) * 31 + (string == null ? 0 : string.hashCode());
	}

	@Override
	public String toString() {
		return string;
	}
}
