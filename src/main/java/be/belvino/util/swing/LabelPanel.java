package be.belvino.util.swing;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JPanel;

/**
 * Un panneau contenant des couples étiquette / contrôle.
 * Pour chaque étiquette, son contrôle associé est à droite.
 * A définir:
 *	- garder un cadre autour des contrôles:
 *	  ajouter une JScrollPane entre l'appelant et ce panneau (inutile)
 *	- imposer le contrôle en deuxieme colonne: 
 *	  ajouter méthode add(c1,c2,expand1,expand2)
 *	  qui par défaut appellera add(c1,true,false) puis add(c2,expand1,expand2)
 */
public class LabelPanel extends JPanel {
	/**
	 * Grid cell for the next add; colonne is always 0 or 1, because reaching 2 starts a new row.
	 */
	private int ligne, colonne;

	/** Crée une nouvelle interface vide. */
	public LabelPanel() {
		super(new GridBagLayout());
	}

	/**
	 * Ajoute un contrôle.
	 * @param c le composant.
	 * @see #add(Component,boolean,boolean)
	 */
	public Component add(Component c) {
		add(c, false, false);
		return c;
	}

	/**
	 * Ajoute un contrôle.
	 * <p>
	 * @param c le composant.
	 * @param expandW true si le contrôle en largeur, false = largeur fixe.
	 * @return cette instance.
	 */
	public LabelPanel add(Component c, boolean expandW) {
		return add(c, expandW, false);
	}

	/**
	 * Ajoute un contrôle.
	 * <p>
	 * @param c le composant.
	 * @param expandW true si le contrôle en largeur, false = largeur fixe.
	 * @param expandH true si le contrôle en hauteur, false = hauteur fixe.
	 * @return cette instance.
	 */
	public LabelPanel add(Component c, boolean expandW, boolean expandH) {
		int fill = expandW ? (expandH ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL) : (expandH ? GridBagConstraints.VERTICAL : GridBagConstraints.NONE);
		// Weight 1.0 only on an axis that expands, so spare space goes to expanding controls;
		// NORTHWEST keeps fixed-size ones at the top left of their cell.
		super.add(c, new GridBagConstraints(colonne++, ligne, 1, 1, expandW ? 1.0 : 0, expandH ? 1.0 : 0, GridBagConstraints.NORTHWEST, fill, new Insets(0, 0, 0, 0), 0, 0));
		// Two cells per row: label in column 0, control in column 1. After the second add, the
		// next component starts a new row.
		if (colonne >= 2) newline();
		return this;
	}

	/**
	 * Commence une nouvelle ligne.
	 * @return cette instance.
	 */
	public LabelPanel newline() {
		ligne++;
		colonne = 0;
		return this;
	}

	/**
	 * Remplit la fin de l'interface actuelle.
	 * A utiliser pour éviter que les étiquettes soient centrées si elles sont plus hautes que les champs.
	 */
	public void fill() {
		// The glue goes on a fresh row spanning both columns, and its 1.0 weights take all
		// leftover space so the rows above stay packed at the top.
		if (colonne != 0) newline();
		GridBagConstraints gc = new GridBagConstraints(colonne, ligne, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
		super.add(Box.createGlue(), gc);
	}
}
