/*
 * Pairs an arbitrary object with a float score, and prints as "(score,object)". Two instances are
 * equal only when the scores are exactly equal and the objects are equal.
 */
package be.belvino.util.data;

import java.io.Serializable;

public class ScoredObject implements Serializable {

	private static final long serialVersionUID = 1L;

	public float score;

	public Object o;

	public ScoredObject(final float score, final Object o) {
		this.score = score;
		this.o = o;
	}

	@Override
	public int hashCode() {
		// The cast truncates the score, so scores of 2.3 and 2.9 both add 2 to the hash.
		return o.hashCode() ^ (int) score;
	}

	/** @see Object#equals */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ScoredObject))
			return false;
		return ((ScoredObject) obj).score == score && ((ScoredObject) obj).o.equals(o);
	}

	/** @see Object#toString */
	@Override
	public String toString() {
		return "(" + score + "," + o + ")";
	}

}
