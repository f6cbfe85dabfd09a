package be.belvino.util.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.border.Border;

/**
 * Un bord qui s'adapte selon l'état d'un AbstractButton.
 */
public class SelectedButtonBorder implements Border {
	protected Border borderOn, borderOff;

	/**
	 * Crée un nouveau bord.
	 * @param onBorder bord si bouton enfoncé.
	 * @param offBorder bord si bouton relaché.
	 */
	public SelectedButtonBorder(Border onBorder, Border offBorder) {
		this.borderOn = onBorder;
		this.borderOff = offBorder;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		// Components that are not buttons always get the off border.
		boolean selected = (c instanceof AbstractButton) && ((AbstractButton) c).isSelected();
		(selected ? borderOn : borderOff).paintBorder(c, g, x, y, w, h);
	}

	public Insets getBorderInsets(Component c) {
		Insets iOn = borderOn.getBorderInsets(c);
		Insets iOff = borderOff.getBorderInsets(c);
		// Insets are the larger of both borders on each side, so the component keeps its size when
		// the button toggles.
		return new Insets(Math.max(iOff.top, iOn.top), Math.max(iOff.left, iOn.left), Math.max(iOff.bottom, iOn.bottom), Math.max(iOff.right, iOn.right));
	}

	public boolean isBorderOpaque() {
		// Opaque if either border is, since either one may be painted.
		return borderOff.isBorderOpaque() || borderOn.isBorderOpaque();
	}
}
