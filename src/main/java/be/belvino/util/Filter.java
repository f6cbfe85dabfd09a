/*
 * Single-method predicate: accept returns whether an element of type T passes.
 */
package be.belvino.util;

public interface Filter<T>{ boolean accept(T element); }
