/*
 * Maps each element of a wrapped Enumeration through a Transform and skips elements the transform
 * turns into null. hasMoreElements converts one element ahead and caches it in next; nextElement
 * hands that cached value out.
 */
package be.belvino.util.data;

import be.belvino.util.Transform;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class TransformedEnumeration<In, Out> implements Enumeration<Out> {

	private final Enumeration<In> enumeration;

	private final Transform<In, Out> transform;

	private Out next;

	public TransformedEnumeration(final Enumeration<In> enumeration, //
			final Transform<In, Out> transform) {
		if (enumeration == null)
			throw new NullPointerException("Enumeration is null");
		if (transform == null)
			throw new NullPointerException("Transform is null");
		this.enumeration = enumeration;
		this.transform = transform;
	}

	@Override
	public final boolean hasMoreElements() {
		// Loops because a null result counts as filtered out. Once next is set, further calls
		// return true without consuming input.
		while (next == null) {
			if (enumeration.hasMoreElements() == false)
				return false;
			next = transform.transform(enumeration.nextElement());
		}
		return true;
	}

	@Override
	public final Out nextElement() {
		if (hasMoreElements() == false)
			throw new NoSuchElementException();
		// The finally block clears the cache after the value is returned, so the following call
		// converts a fresh element.
		try {
			return next;
		} finally {
			next = null;
		}
	}
}
