/*
 * Immutable pair of a long time value and an object.
 */
package be.belvino.util.data;

public class TimedObject<V> {

	public final long time;

	public final V o;

	public TimedObject(final long time, final V o) {
		this.time = time;
		this.o = o;
	}
}
