/*
 * Yields exactly one element: the object given to the constructor, which may be null. Any
 * nextElement call after that throws NoSuchElementException.
 */
package be.belvino.util.data;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class SingletonEnumeration<T> implements Enumeration<T> {

	private T object;
	/**
	 * Cleared by the first nextElement call and never set again.
	 */
	private boolean more;

	public SingletonEnumeration(T object) {
		this.object = object;
		more = true;
	}

	@Override
	public boolean hasMoreElements() {
		return more;
	}

	@Override
	public T nextElement() {
		if (more) {
			more = false;
			return object;
		} else
			throw new NoSuchElementException();
	}

}
