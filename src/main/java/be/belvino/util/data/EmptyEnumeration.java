/*
 * An enumeration with no elements: hasMoreElements is always false and nextElement always throws
 * NoSuchElementException.
 */
package be.belvino.util.data;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates nothing.
 */
public final class EmptyEnumeration<E> implements Enumeration<E> {

	public boolean hasMoreElements() {
		return false;
	}

	public E nextElement() {
		throw new NoSuchElementException();
	}
}
