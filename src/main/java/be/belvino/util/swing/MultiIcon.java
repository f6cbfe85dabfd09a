package be.belvino.util.swing;

import javax.swing.Icon;

/**
 * Présente une icône composée de 2 autres icônes.
 */
public class MultiIcon extends CompositeIcon {
	/**
	 * Construit l'icône.
	 * <p>
	 * @param i1 la première icône sur la gauche.
	 * @param dx nombre de pixels entre les deux icônes.
	 * @param i2 la 2ème icône sur la droite.
	 */
	public MultiIcon(Icon i1, int dx, Icon i2) {
		// Width is both icons plus the gap, height the taller one; e.g. 16 + 4 + 16 gives 36
		// pixels wide.
		super(i1.getIconWidth() + dx + i2.getIconWidth(), Math.max(i1.getIconHeight(), i2.getIconHeight()));
		add(CENTER_LEFT, i1);
		add(CENTER_RIGHT, i2);
	}
}
