package be.belvino.workflow.actor;

/**
 * Kinds of events happening to a document.
 */
public enum EventType {
	/**
	 * Constants are matched by name through name() and valueOf(), so renaming one changes those
	 * strings.
	 */
	add,
	update,
	undelete,
	frozzen,
	unfrozzen,
	moved,
	linked,
	unlinked;
}
