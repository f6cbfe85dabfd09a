package be.belvino.util.data;

import java.util.NoSuchElementException;

/**
 * An iterator that iterates over integer values.
 */
public interface IntIterator {

    /**
     * Checks whether there are more elements.
     * @return <tt>true</tt> if there is another element to iterate over.
     */
    boolean hasNext();

    /**
     * Returns the next element.
     * @return Return the next item.
     * @throws NoSuchElementException When there are no more elements to iterate over.
     */
    int next() throws NoSuchElementException;

}
