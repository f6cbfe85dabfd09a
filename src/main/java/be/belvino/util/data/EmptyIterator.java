/*
 * Iterates over no elements: hasNext is false and next throws NoSuchElementException.
 */
package be.belvino.util.data;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over nothing.
 */
public final class EmptyIterator<T> implements Iterator<T> {

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public T next() {
		throw new NoSuchElementException();
	}

	@Override
	public void remove() {
		// Always illegal here, since next never returned an element.
		throw new IllegalStateException();
	}
}
