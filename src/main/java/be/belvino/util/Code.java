package be.belvino.util;

import java.io.Serializable;

/**
 * An object known by a String id, shown by its name. Equality is by id alone, whatever the
 * subclass, so a CheckedCode equals a Code with its id (callers select items with new Code(id, "")).
 */
public class Code implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String name;

	public Code(String id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Code && Helper.equals(id, ((Code) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
