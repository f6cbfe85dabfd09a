package be.belvino.util;

/**
 * An object shown under a name, for lists and choosers.
 */
public class NamedObject {

	public final Object object;
	public final String name;

	public NamedObject(Object object, String name) {
		this.object = object;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
