/*
 * Reads ahead in the wrapped iterator until the filter accepts an element, keeping it in next with
 * found set; next hands it out and clears both, so repeated hasNext calls read nothing more and
 * skip no element.
 */
package be.belvino.util.data;

import be.belvino.util.Filter;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over those elements of the wrapped iterator that the filter accepts.
 */
public final class FilteredIterator<E> implements Iterator<E> {

	private final Iterator<? extends E> iterator;
	private final Filter<? super E> filter;
	/** The element read ahead, valid while found is true. */
	private E next;
	private boolean found;

	public FilteredIterator(Iterator<? extends E> iterator, Filter<? super E> filter) {
		if (iterator == null)
			throw new NullPointerException("Iterator is null");
		if (filter == null)
			throw new NullPointerException("Filter is null");
		this.iterator = iterator;
		this.filter = filter;
	}

	@Override
	public boolean hasNext() {
		// Loops past rejected elements; when found is already true it returns at once without
		// reading further.
		while (!found) {
			if (!iterator.hasNext())
				return false;
			next = iterator.next();
			found = filter.accept(next);
		}
		return true;
	}

	@Override
	public E next() {
		if (!hasNext())
			throw new NoSuchElementException();
		// Clearing found makes the following hasNext read ahead again.
		found = false;
		final E e = next;
		next = null;
		return e;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
