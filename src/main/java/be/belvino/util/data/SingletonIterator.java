/*
 * Iterates over a single object, returning it on the first next call and throwing
 * NoSuchElementException after that. Removal is never supported.
 */
package be.belvino.util.data;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class SingletonIterator<T> implements Iterator<T> {

	private T object;
	/**
	 * True until next has returned the object.
	 */
	private boolean more;

	public SingletonIterator(T object) {
		this.object = object;
		more = true;
	}

	@Override
	public boolean hasNext() {
		return more;
	}

	@Override
	public T next() {
		if (more) {
			more = false;
			return object;
		} else
			throw new NoSuchElementException();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
