package be.belvino.util;

import java.io.Serializable;

/**
 * An object known by an int id, shown by its name. Two items are equal when their ids are.
 */
public class Item implements Serializable {

	private static final long serialVersionUID = 1L;

	public final int id;
	public String name;

	public Item(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * The id is given as text; text that is not an int gives 0.
	 */
	public Item(String id, String name) {
		this(StringHelper.parseInt(id, 0), name);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Item && ((Item) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return name;
	}
}
