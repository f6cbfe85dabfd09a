/*
 * Check box that shows a 1-pixel black line border, with a 1-pixel empty inset inside it, only
 * while it has keyboard focus. init installs this border once and hides it; a focus listener turns
 * border painting on and off. setBorder is overridden to do nothing, so the highlight border
 * cannot be replaced.
 */
package be.belvino.util.swing;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.border.Border;

public class FocusHighlightCheckBox extends JCheckBox {

	public FocusHighlightCheckBox() {
		super();
		init();
	}

	public FocusHighlightCheckBox(String text, boolean selected) {
		super(text, selected);
		init();
	}

	public FocusHighlightCheckBox(String text) {
		super(text);
		init();
	}

	private void init() {
		super.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.BLACK, 1),
				BorderFactory.createEmptyBorder(1, 1, 1, 1)
			)
		);
		setBorderPainted(false);
		addFocusListener(
			new FocusListener() {
				public void focusLost(FocusEvent fe) {
					setBorderPainted(false);
				}
				public void focusGained(FocusEvent fe) {
					setBorderPainted(true);
				}
			}
		);
	}

	@Override
	public final void setBorder(Border border) {
		// the border set in init() is kept
	}

}
