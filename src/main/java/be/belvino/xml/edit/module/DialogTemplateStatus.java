/*
 * Edits a document's TEMPLATE_STATUS bit set through toggle buttons. open fetches the document by
 * idc, shows the dialog centred on a point and, after setVisible returns, writes the new status as
 * document meta and asks the view to reload, but only if the value changed; unlock runs in a
 * finally block. init decodes the bits into button states, itemStateChanged keeps the buttons
 * consistent, and close(true) encodes them back into status.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.CompositeImageIcon;
import be.belvino.util.swing.SimpleDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

final class DialogTemplateStatus extends SimpleDialog implements ItemListener {

	/**
	 * Bit 4 set means inactive, 1 means local usage, 2 inherited usage, 0x20 all devices, 8 mobile
	 * and 0x10 tablet; no device bit means PC. E.g. 10 (8 + 2) opens as active, inherited only and
	 * mobile, and close(true) rebuilds 10 from those buttons.
	 */
	private int status;
	private JToggleButton bA, bTd, bTm, bTt, bTa, bHl, bHe;

	static void open(DefaultViewXML viewXml, Point p, int idc, int status)throws Exception {
		Window w = Utils.getFirstWindow(viewXml.getMainPanel());
		Params params = viewXml.module.params;
		// This call is outside the try, so unlock runs only after it has succeeded.
		params.clientXML.getDocument(idc, true);
		try {
			DialogTemplateStatus propertyDialog;
			if (w instanceof Frame) {
				propertyDialog = new DialogTemplateStatus((Frame) w, params, status);
			} else if (w instanceof Dialog) {
				propertyDialog = new DialogTemplateStatus((Dialog) w, params, status);
			} else {
				throw new IllegalStateException("invalid parent " + w);
			}

			propertyDialog.setResizable(false);
			Utils.setFont(propertyDialog, AbstractModule.MICRO_FONT);
			Utils.pack(propertyDialog);
			Dimension size = propertyDialog.getSize();

			// Centres the dialog on p; e.g. p (500, 300) with a size of 200 by 100 gives a
			// rectangle at (400, 250), which is passed to moveInScreen before it is applied.
			Rectangle rect = new Rectangle(p.x - size.width / 2, p.y - size.height / 2, size.width, size.height);
			Utils.moveInScreen(rect);
			propertyDialog.setBounds(rect);

			propertyDialog.setVisible(true);

			// Only close with write true changes status; otherwise it still equals the argument
			// and nothing is written.
			if (propertyDialog.status != status) {
				params.clientXML.setDocumentMeta(idc, "TEMPLATE_STATUS", String.valueOf(propertyDialog.status));
				viewXml.askForReload(100, viewXml.getIDC());
			}
		} finally {
			params.clientXML.unlock(idc);
		}
	}

	private DialogTemplateStatus(Frame f, Params p, int s) {
		super(f, p, true);
		init(s);
	}

	private DialogTemplateStatus(Dialog d, Params p, int s) {
		super(d, p, true);
		init(s);
	}

	private void init(int s) {
		status = s;
		bOk.setText("");
		bCancel.setText("");
		panelMain.setLayout(new BorderLayout());
		JPanel panelLab = new JPanel(new GridLayout(0, 1));
		JPanel panelOpt = new JPanel(new GridLayout(0, 1));
		panelMain.add(panelLab, BorderLayout.WEST);
		panelMain.add(panelOpt, BorderLayout.CENTER);

		JPanel panelLine = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panelOpt.add(panelLine);

		panelLab.add(new JLabel(I18n.AToms.tr("Actif :"), SwingConstants.RIGHT));
		// The icon set by button is replaced, so bA shows forbidden when unselected and accept
		// when selected.
		panelLine.add(bA = button("images/16x16/accept.png", "Activation", (status & 4) == 0));
		bA.setIcon(ToolkitHelper.getIcon("images/forbidden.png"));

		panelLine = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panelOpt.add(panelLine);

		panelLab.add(new JLabel(I18n.AToms.tr("Matériel :"), SwingConstants.RIGHT));
		// The all-devices bit wins: when 0x20 is set no other device button starts selected, and
		// PC starts selected only when neither 8 nor 16 is set.
		boolean isAllDevices = (status & 0x20) != 0;
		panelLine.add(bTa = button("images/16x16/world.png", I18n.AToms.tr("Tous"), isAllDevices));
		panelLine.add(bTd = button("images/widescreen.png", I18n.AToms.tr("PC"), !isAllDevices && (status & 24) == 0));
		panelLine.add(bTm = button("images/mobile.png", I18n.AToms.tr("Mobile"), !isAllDevices && (status & 8) != 0));
		panelLine.add(bTt = button("images/tablet.png", I18n.AToms.tr("Tablette"), !isAllDevices && (status & 16) != 0));

		panelLine = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panelOpt.add(panelLine);

		panelLab.add(new JLabel(I18n.AToms.tr("Usage :"), SwingConstants.RIGHT));

		panelLine.add(bHl = button("images/16x16/page_add.png", I18n.AToms.tr("Local"), (status & 1) != 0));
		bHl.setIcon(ToolkitHelper.getIcon("images/16x16/page_delete.png"));
		panelLine.add(bHe = button("images/16x16/folder_add.png", I18n.AToms.tr("Hérité"), (status & 2) != 0));
		bHe.setIcon(ToolkitHelper.getIcon("images/16x16/folder_delete.png"));

		// Only the four device buttons are grouped, so one device at most is selected at a time;
		// the usage pair is kept from being all off by itemStateChanged instead.
		ButtonGroup bg = new ButtonGroup();
		bg.add(bTa);
		bg.add(bTd);
		bg.add(bTm);
		bg.add(bTt);

		// Called with null so the enabled states follow bA without applying the usage rule.
		itemStateChanged(null);
	}

	/**
	 * An unselected button shows the image with a delete overlay and a selected one shows the
	 * plain image; every button reports to itemStateChanged.
	 */
	private JToggleButton button(String image, String titre, boolean selected) {

		CompositeImageIcon ci = ToolkitHelper.getDeleteIcon(image);
		JToggleButton b = new JToggleButton(ci, selected);
		b.setSelectedIcon(ToolkitHelper.getIcon(image));
		b.setDisabledIcon(ToolkitHelper.getDisabledIcon(ci));
		b.setPreferredSize(new Dimension(22, 22));
		b.setToolTipText(titre);
		b.addItemListener(this);
		return b;
	}

	@Override
	public void itemStateChanged(ItemEvent event) {
		if (event != null) {
			// If a click turned off the last selected usage button, the other one is selected;
			// e.g. with only Local on, unticking Local turns Inherited on.
			if (!bHl.isSelected() && !bHe.isSelected()) {
				if (event.getSource() == bHl) {
					bHe.setSelected(true);
				} else if (event.getSource() == bHe) {
					bHl.setSelected(true);
				}
			}
		}
		// While bA is off the other buttons are disabled, but close still encodes their states.
		boolean b = bA.isSelected();
		bTd.setEnabled(b);
		bTm.setEnabled(b);
		bTt.setEnabled(b);
		bTa.setEnabled(b);
		bHl.setEnabled(b);
		bHe.setEnabled(b);
	}

	@Override
	protected String close(boolean write)throws Exception {
		if (write) {
			int xml = 0;

			if (!bA.isSelected()) {
				xml |= 4;
			}
			if (bHl.isSelected()) {
				xml |= 1;
			}
			if (bHe.isSelected()) {
				xml |= 2;
			}
			// The else-if chain writes one device bit at most; PC leaves all three device bits
			// clear.
			if (bTa.isSelected()) {
				xml |= 0x20;
			} else if (bTm.isSelected()) {
				xml |= 8;
			} else if (bTt.isSelected()) {
				xml |= 0x10;
			}

			status = xml;
		}
		return null;
	}
}
