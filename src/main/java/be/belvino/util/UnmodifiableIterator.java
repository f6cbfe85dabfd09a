/*
 * Hands hasNext and next on to the wrapped iterator, viewing its elements as T, and refuses
 * remove.
 */
package be.belvino.util;

import java.util.Iterator;

/**
 * Iterates over another iterator, without remove.
 */
public class UnmodifiableIterator<T> implements Iterator<T> {

	private final Iterator<? extends T> iterator;

	public UnmodifiableIterator(Iterator<? extends T> iterator) {
		this.iterator = iterator;
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public T next() {
		return iterator.next();
	}

	@Override
	public void remove() {
		// Always refused, so no element can be removed through this view.
		throw new UnsupportedOperationException();
	}
}
