/*
 * Edits the border of a component with four mutually exclusive choices (none, raised bevel,
 * lowered bevel, title) and a localized text field for the title. Every control change redraws the
 * border on the sample, and updateComponent applies the same choice to the edited component. The
 * title text lives in a JDOM element stored as the "borderTranslation" client property, which is
 * created once per component and then reused.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.I18n;
import be.belvino.modules.editor.config.jdom.LocalizedTextField;
import be.belvino.xml.text.Editor;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.jdom.Element;

final class DialogConfigPanel extends be.belvino.xml.text.form.swing.DialogConfig {
	/**
	 * Edits the localized title element; it is enabled only while the title choice is selected.
	 */
	private LocalizedTextField field;
	private JRadioButton rbBorderNone, rbBorderRaised, rbBorderLowered, rbBorderTitle;

	/*************************** CONSTRUCTORS *************************/
	public DialogConfigPanel(Editor editor, Frame owner, JComponent comp) throws Exception {
		super(editor, owner, comp);
	}

	public DialogConfigPanel(Editor editor, Dialog owner, JComponent comp) throws Exception {
		super(editor, owner, comp);
	}

	/*************************** METHODS *****************************/
	/** {@inheritDoc} */
	protected void init(TablePanel boxLabelField) {
		/* LABEL / BORDURE */
		boxLabelField.add(I18n.AToms.tr("Bordure :"));
		JPanel bp;
		boxLabelField.add(bp = new JPanel(new FlowLayout()));
		boxLabelField.add(new JLabel());

		bp.add(rbBorderNone = new JRadioButton(I18n.AToms.tr("aucun")));
		bp.add(rbBorderRaised = new JRadioButton(I18n.AToms.tr("relev\u00e9")));
		bp.add(rbBorderLowered = new JRadioButton(I18n.AToms.tr("abaiss\u00e9")));
		bp.add(rbBorderTitle = new JRadioButton(I18n.AToms.tr("titre")));

		Border b = component.getBorder();
		Element t = (Element) component.getClientProperty("borderTranslation");
		// On the first edit of a component a "border" element is created, seeded with the current
		// TitledBorder title if there is one, and stored on the component so later dialogs reuse
		// it.
		if (t == null) {
			t = new Element("border");
			if (b instanceof TitledBorder)
				t.setText(((TitledBorder) b).getTitle());
			component.putClientProperty("borderTranslation", t);
		}
		bp.add(field = new LocalizedTextField(new JTextField(16), t));

		ButtonGroup bg = new ButtonGroup();
		bg.add(rbBorderNone);
		bg.add(rbBorderRaised);
		bg.add(rbBorderLowered);
		bg.add(rbBorderTitle);

		// The preselection mirrors the current border: a lowered bevel selects lowered, any other
		// bevel type selects raised, a TitledBorder selects title, and anything else, null
		// included, selects none.
		if (b instanceof BevelBorder) {
			if (((BevelBorder) b).getBevelType() == BevelBorder.LOWERED)
				rbBorderLowered.setSelected(true);
			else
				rbBorderRaised.setSelected(true);
		} else {
			if (b instanceof TitledBorder)
				rbBorderTitle.setSelected(true);
			else
				rbBorderNone.setSelected(true);
		}
		field.setEnabled(rbBorderTitle.isSelected());

		// Listeners are added only after the preselection, so those setSelected calls do not reach
		// changeComponent.
		rbBorderNone.addItemListener(this);
		rbBorderLowered.addItemListener(this);
		rbBorderRaised.addItemListener(this);
		rbBorderTitle.addItemListener(this);
		field.getTextField().getDocument().addDocumentListener(this);

		// Shows the preselected border on the sample straight away.
		setBorderFor(sample);
	}

	/** {@inheritDoc} */
	protected boolean changeComponent(Object source) {
		if (source == field.getTextField().getDocument()) {
			setBorderFor(sample);
			return true;
		}
		if (source != rbBorderNone && source != rbBorderLowered && source != rbBorderRaised && source != rbBorderTitle)
			return false;
		// Switching buttons fires a deselect for the old one and a select for the new one;
		// ignoring deselects redraws the sample once per switch.
		if (!((JRadioButton) source).isSelected())
			return false;
		setBorderFor(sample);
		field.setEnabled(rbBorderTitle.isSelected());
		return true;
	}

	/** {@inheritDoc} */
	protected void updateComponent() {
		setBorderFor(component);
	}

	/** sets the border of a component accordingly to the controls of that panel.
	 * @param jc the component to change
	 */
	private void setBorderFor(JComponent jc) {
		// The field's element is saved and attached to whichever component receives the border, so
		// sample and component carry the same translation element.
		field.save();
		jc.putClientProperty("borderTranslation", field.get());

		Border b = null;
		if (rbBorderTitle.isSelected()) {
			// The title comes from the text field's current text.
			b = new TitledBorder(field.getTextField().getText());
		} else if (rbBorderRaised.isSelected()) {
			b = BorderFactory.createBevelBorder(BevelBorder.RAISED);
		} else if (rbBorderLowered.isSelected()) {
			b = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
		} else if (rbBorderNone.isSelected()) {
			// b stays null only if no button is selected, which the preselection in init rules
			// out.
			b = SwingItem.EMPTY_BORDER;
		}
		jc.setBorder(b);
	}

}
