/*
 * Holds a serializable reference that expires timeout milliseconds after the last set. Once that
 * deadline has passed, get drops the reference and returns null.
 */
package be.belvino.util.data;

import java.io.Serializable;

public class TimeOutObject<V extends Serializable> implements Serializable {

	protected long timeout;
	protected V ref;
	/**
	 * Absolute deadline in epoch milliseconds, recomputed on each set; setting at 1000 with
	 * timeout 500 gives 1500, so a get at 1501 clears ref.
	 */
	protected long limit;

	public TimeOutObject(final V ref, final long timeout) {
		this.timeout = timeout;
		set(ref);
	}

	public synchronized void set(final V o) {
		ref = o;
		limit = System.currentTimeMillis() + timeout;
	}

	public synchronized V get() {
		final long now = System.currentTimeMillis();
		if (ref != null && now > limit) {
			ref = null;
		}
		return ref;
	}

}
