/*
 * Placeholder sub-module shared as a single instance, built with a null translator, whose
 * right-hand component is an empty panel.
 */
package be.belvino.translate;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Module vide
 */
class SubModuleEmpty extends SubModule {
	static SubModuleEmpty singleton = new SubModuleEmpty();
	private final JPanel panel;

	private SubModuleEmpty() {
		super(null);
		panel = new JPanel();
	}

	@Override
	JComponent getRightComponent() {
		return panel;
	}

}
