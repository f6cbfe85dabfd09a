package be.belvino.workflow.uml;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Super Class for Arrow + PseudoState
 */
public abstract class Item {
	/**
	 * Millisecond time without its low 4 bits goes to bits 24..62, and a 24-bit counter fills the
	 * low bits. The result is never negative, so its base-36 form has no minus sign. Synchronized
	 * so that concurrent callers never share a counter value.
	 */
	protected static synchronized long getUniqueID() {
		long stamp = System.currentTimeMillis();
		stamp &= 0x7FFFFFFFFF0L;
		stamp <<= 20;
		return stamp | (unique++ & 0xFFFFFF);
	}

	private static int unique;

	static {
		// The counter starts from a mixed clock value. Int overflow in the mix simply wraps.
		unique = (int) System.currentTimeMillis();
		unique = (unique * (unique * unique * 15731 + 789221) + 1376312589);
	}

	/**
	 * Size of the diameter of each state---
	 */
	static final int MAX_CELLS = 32;
	/**
	 * My enclosing container
	 */
	Item parent;
	/**
	 * My visibility. If the parent is closed, invisible: obviously.
	 */
	boolean visible;
	/**
	 * Location within parent's coords
	 */
	Rectangle local = new Rectangle();
	/**
	 * Location within topLevel coords
	 */
	Rectangle global = new Rectangle();

	private String id;

	Item(final Item parent) {
		this.parent = parent;
		visible = true;
	}

	public String getID() {
		return id;
	}

	protected void setID(final String id) {
		this.id = id;
	}

	// Calculate Self
	abstract void calcLocal(boolean visible);

	abstract void calcGlobal();

	/**
	 * Aims at the centre of the other item's global box.
	 */
	final void calcEndPoint(final Item item, final Point end) {
		calcEndPoint(item.global.x + item.global.width / 2, item.global.y + item.global.height / 2, end);
	}

	abstract void calcEndPoint(int x, int y, Point end);

	abstract <A extends Arrow> void paint(Graph<A> graph, Graphics2D g, Rectangle c);

	abstract <A extends Arrow> Item find(Graph<A> graph, int x, int y);

	boolean remove(final Item item, final Set<PseudoState> states) {
		return false;
	}

	void remove(final Set<PseudoState> states) {
	}

	<A extends Arrow> boolean edit(final Graph<A> graph) {
		return false;
	}

	/**
	 * Returns the trimmed text if it fits, or else the longest prefix followed by "..." that fits.
	 * It returns null for null or blank input, or when even one character plus "..." is too wide.
	 */
	static String clipString(final FontMetrics metrics, final String arg, final int width) {
		if (arg == null) {
			return null;
		}
		final String label = arg.trim();
		if (metrics.stringWidth(label) > width) {
			char[] chars = new char[label.length() + 3];
			label.getChars(0, chars.length - 3, chars, 0);
			chars[chars.length - 1] = '.';
			chars[chars.length - 2] = '.';
			chars[chars.length - 3] = '.';
			for (int i = chars.length; i > 3; --i) {
				if (metrics.charsWidth(chars, 0, i) <= width) {
					return new String(chars, 0, i);
				}
				// Shifts "..." one place left, dropping the last prefix character before the next,
				// shorter try.
				System.arraycopy(chars, i - 3, chars, i - 4, 3);
			}
			return null;
		} else if (label.length() > 0) {
			return label;
		} else {
			return null;
		}
	}

	/**
	 * Creates a new Element from this item.
	 *
	 * @return the XMLNode
	 */
	abstract Element save() throws Exception;

	abstract String getToolTipText();

	/**
	 * Produce a deep copy of the current item.
	 *
	 * @param parent
	 * @param map
	 * @return a clone with a new ID
	 * @throws Exception
	 */
	protected abstract Item copy(Item parent, Map<PseudoState, PseudoState> map) throws Exception;

	/**
	 * Return if item == this, or if this arrow is moving from,or toward, this or one
	 * of its ancestor.
	 *
	 * @param item
	 * @return
	 */
	abstract boolean isAncestorOrSelf(Item item);

	protected Item find(final String id) {
		// A null id never matches.
		if (id != null && id.equals(getID())) {
			return this;
		} else {
			return null;
		}
	}
}
