package be.belvino.util.swing;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * Un bouton bascule au texte court.
 * Le bouton montre son icône, et son texte seulement lorsqu'il est enfoncé.
 * Le texte sert aussi d'info-bulle.
 */
public class ShortToggleButton extends JToggleButton implements ItemListener {
	/**
	 * Crée un nouveau bouton toggle court.
	 * <p>
	 * @param text le nom entier du bouton (sera présenté si le bouton est enfoncé).
	 * @param icon l'icône à utiliser.
	 */
	public ShortToggleButton(String text, Icon icon) {
		this(text, icon, false);
	}

	/**
	 * Crée un nouveau bouton toggle court.
	 * <p>
	 * @param text le nom entier du bouton (sera présenté si le bouton est enfoncé).
	 * @param icon l'icône à utiliser.
	 * @param visi true pour créer le bouton enfoncé (texte affiché).
	 */
	public ShortToggleButton(String text, Icon icon, boolean visi) {
		// The label shows the text only if created selected; the tooltip always holds the full
		// text.
		super(visi ? text : null, icon, visi);
		setToolTipText(text);
		addItemListener(this);
	}

	public void itemStateChanged(ItemEvent e) {
		// The tooltip is the source of the label text, so changing the tooltip changes what is
		// shown when the button is next selected.
		if (e.getSource() == this) setText(isSelected() ? getToolTipText() : null);
	}
}
