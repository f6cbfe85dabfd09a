/*
 * Base for states occupying a fixed SPACE-square cell in parent coordinates. The constructor
 * generates a base-36 unique ID when none is given. calcGlobal converts the cell to top-level
 * coordinates, which find uses for hit tests.
 */
package be.belvino.workflow.uml;

public abstract class PseudoState
		extends Item {

	static final int SPACE = 40;   // spacing allotted to each pseudo state
	static final int DIAMETER = MAX_CELLS;

	PseudoState(final Section parent, final String id) {
		super(parent);
		if (null == id) {
			setID(Long.toString(getUniqueID(), 36));
		} else {
			setID(id);
		}
		local.setSize(SPACE, SPACE);
	}

	// Calculate Self
	// --------------

	@Override
	void calcGlobal() {
		if (!visible) {
			return;
		}
		// The parent's global box must already be computed; an invisible state keeps its old
		// global box.
		global.setBounds(local);
		if (parent != null) {
			global.translate(parent.global.x, parent.global.y);
		}
	}

	@Override
	<A extends Arrow> Item find(final Graph<A> graph, final int x, final int y) {
		return global.contains(x, y) ? this : null;
	}

	@Override
	boolean isAncestorOrSelf(final Item item) {
		if (item == null) {
			return false;
		}
		if (item == this) {
			return true;
		}
		if (!(item instanceof Arrow)) {
			return false;
		}
		final Arrow arrow = (Arrow) item;
		if (isAncestorOrSelf(arrow.start)) {
			return true;
		}
		if (isAncestorOrSelf(arrow.end)) {
			return true;
		}
		return false;
	}
}
