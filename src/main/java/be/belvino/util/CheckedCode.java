package be.belvino.util;

import java.io.Serializable;

/**
 * Classe permettant de valorisé L'état d'un CheckBox.
 */
public class CheckedCode extends Code implements Serializable {

	private static final long serialVersionUID = 5001913114077831912L;

	/**
	 * État de la checkbox.
	 */
	public boolean checked;

	/**
	 * Starts unchecked.
	 */
	public CheckedCode(String id, String name) {
		this(id, name, false);
	}
	
	/**
	 * Copies the id, name and checked state into a new object with its own flag.
	 */
	public CheckedCode(CheckedCode code) {
		this(code.id, code.name, code.checked);
	}

	public CheckedCode(String id, String name, boolean checked) {
		super(id, name);
		this.checked = checked;
	}
}
