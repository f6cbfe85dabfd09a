/*
 * Builds the search area: a simple panel, a separator, an advanced panel hidden at first, and a
 * row holding the Structure.cbSub component and a search button. Two grouped radio buttons in the
 * title switch the advanced panel on and off. Switching mode asks the module to reload with an
 * argument of 500; pressing the button asks with 100.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.util.swing.TitledComponentPanel;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;

public final class SearchPanel extends TitledComponentPanel implements ItemListener, ActionListener {

	private final ModuleXML module;

	public final JPanel simple;

	public final JPanel advanced;

	final JRadioButton rbSimple;
	final JRadioButton rbAdvanced;

	private final JButton bSearch;

	SearchPanel(final ModuleXML module) {
		super(Box.createVerticalBox());
		this.module = module;
		addTitle(" " + I18n.AToms.tr("Recherche") + " ");
		final Box center = (Box) this.center;

		center.add(simple = new JPanel());
		center.add(new JSeparator(SwingConstants.HORIZONTAL));
		center.add(advanced = new JPanel());
		advanced.setVisible(false);

		final ButtonGroup group = new ButtonGroup();
		rbSimple = new JRadioButton("Simple", true);
		group.add(rbSimple);
		addTitle(rbSimple);
		rbAdvanced = new JRadioButton("Avancée", false);
		group.add(rbAdvanced);
		addTitle(rbAdvanced);

		rbSimple.addItemListener(this);
		rbAdvanced.addItemListener(this);

		final JPanel jp = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		center.add(jp);

		// A Swing component has only one parent, so adding this shared component moves it into
		// this row from wherever it was placed before.
		jp.add(Structure.cbSub);
		jp.add(bSearch = new JButton(I18n.AToms.tr("Chercher")));
		bSearch.addActionListener(this);
	}

	/**
	 * With true, the search button becomes the owner's default button, so Enter in that window
	 * starts a search; false clears the default button.
	 */
	public void select(final boolean s) {
		((RootPaneContainer) module.main.owner).getRootPane().setDefaultButton(s ? bSearch : null);
	}

	@Override
	public void itemStateChanged(final ItemEvent e) {
		// A switch fires a DESELECTED event for one button and SELECTED for the other; only
		// SELECTED is handled, so each switch asks for exactly one reload.
		if (e.getSource() instanceof JRadioButton) {
			if (e.getSource() == rbSimple) {
				if (e.getStateChange() != ItemEvent.SELECTED)
					return;
				advanced.setVisible(false);
				revalidate();
				module.askForReload(500);
			} else if (e.getSource() == rbAdvanced) {
				if (e.getStateChange() != ItemEvent.SELECTED)
					return;
				advanced.setVisible(true);
				revalidate();
				module.askForReload(500);
			}
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Ignores the action while the button is not on screen.
		if (e.getSource() == bSearch && bSearch.isShowing())
			module.askForReload(100);
	}

}
