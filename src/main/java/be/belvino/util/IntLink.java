/*
 * An immutable singly linked node holding an int id; size counts this node and every one after it,
 * by recursion.
 */
package be.belvino.util;

/**
 * Links to other IntLink object.
 */
public final class IntLink {
	public final int id;
	public final IntLink next;

	public IntLink(int id, IntLink next){
		this.id = id;
		this.next = next;
	}

	public int size(){
		return 1 + (next==null?0:next.size());
	}
}
