package be.belvino.util.data;

import be.belvino.util.Filter;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates only those elements of the wrapped enumeration that the filter accepts.
 */
public final class FilteredEnumeration<E> implements Enumeration<E> {
    /**
     * Initialise a new <code>FilteredEnumeration</code>.
     * @param enumeration an enumeration for the base class <code>E</code>.
     * @param filter a filter for the base class <code>E</code>.
     */
    public FilteredEnumeration(Enumeration<E> enumeration, Filter<E> filter) {
	if(enumeration == null)
	    throw new NullPointerException("Enumeration is null");
	if(filter == null)
	    throw new NullPointerException("Filter is null");
	this.enumeration = enumeration;
	this.filter = filter;
    }

    /**
     * Test if this enumeration have more matching elements.
     * @return <code>true</code> when there are more matching elements,
     *         <code>false</code> otherwise.
     */
    /* (non-Javadoc)
     * @see java.util.Enumeration#hasMoreElements()
     */
    public final boolean hasMoreElements() {
	// A null next means nothing is buffered, so null elements are always skipped, even when the
	// filter accepts them. This reads ahead from the base enumeration.
	while(next == null) {
	    if(!enumeration.hasMoreElements())
		return false;
	    next = enumeration.nextElement();
	    if(!filter.accept(next))
		next = null;
	}
	return true;
    }

    /**
     * Get the next element for this enumeration.
     * @return an element of base class <code>E</code>.
     */
    /* (non-Javadoc)
     * @see java.util.Enumeration#nextElement()
     */
    public final E nextElement() {
	if(! hasMoreElements())
	    throw new NoSuchElementException();
	// Returns the buffered element and clears it, so the next call fetches a new one.
	try {
	    return next;
	} finally {
	    next = null;
	}
    }

    /** The enumeration. */
    private final Enumeration<E> enumeration;
    /** The filter. */
    private final Filter<E> filter;
    /** The last found next element. */
    private E next;
}
