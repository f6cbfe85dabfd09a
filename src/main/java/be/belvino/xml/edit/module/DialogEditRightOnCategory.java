/*
 * Shows a modal dialog that changes one right on a category and pushes the new value into the
 * parent's rightM table model. data carries the holder passed to setRight at index 0, the current
 * right code at 1, the title text at 2 and the category suffix at 4. The radio buttons pick read,
 * write or manage, granted or denied, and the checkbox picks inheritance. Codes 1 to 3 mean an
 * inherited read, write or manage, 257 to 259 the same without inheritance, and a negative sign
 * marks a denial.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

final class DialogEditRightOnCategory extends JDialog implements ActionListener
{
	private JRadioButton plusRead;
	private JRadioButton plusWrite;
	private JRadioButton plusManage;
	private JRadioButton minusRead;
	private JRadioButton minusWrite;
	private JRadioButton minusManage;
	private final String[] data;
	private final DialogRightsOnCategory parent;
	private JButton ok;
	private JButton cancel;
	private JCheckBox herited;
	private final Params params;

	/**
	 * The constructor returns only once the dialog is disposed, because it is modal and init calls
	 * setVisible; data needs at least five elements.
	 */
	public DialogEditRightOnCategory(DialogRightsOnCategory _parent, String[] _data, Params _params)
	{
		super();
		parent = _parent;
		data=_data;
		params = _params;
		setAlwaysOnTop(true);
		this.setModal(true);
		init();
	}

	/**
	 * init the dialog
	 */
	private void init()
	{
		getContentPane().setLayout(new BorderLayout());
		setTitle(I18n.AToms.tr("Edition d'un droit : {0}", new Object[]{data[2]}));
		JPanel center = new JPanel();
		ButtonGroup group = new ButtonGroup();
		// Decodes the current code; parseInt throws on a non-numeric value, and a code outside the
		// listed ones selects no radio button.
		int i = Integer.parseInt(data[1]);	
        plusRead = new JRadioButton("+" + I18n.AToms.tr("Lire"), i == 1|| i == 257);
        group.add(plusRead);
        plusWrite = new JRadioButton("+" + I18n.AToms.tr("Ecrire"), i == 2|| i == 258);
        group.add(plusWrite);
        plusManage = new JRadioButton("+" + I18n.AToms.tr("Gérer"), i == 3 || i == 259);
        group.add(plusManage);
        minusRead = new JRadioButton("-" + I18n.AToms.tr("Lire"), i == -1|| i == -257);
        group.add(minusRead);
        minusWrite = new JRadioButton("-" + I18n.AToms.tr("Ecrire"), i == -2|| i == -258);
        group.add(minusWrite);
        minusManage = new JRadioButton("-" + I18n.AToms.tr("Gérer"), i == -3 || i == -259);
        group.add(minusManage);
        center.add(new JLabel(ToolkitHelper.getIcon("images/16x16/add.png")));
        center.add(plusRead);
        center.add(plusWrite);
        center.add(plusManage);
        center.add(new JLabel(ToolkitHelper.getIcon("images/16x16/delete.png")));
        center.add(minusRead);
        center.add(minusWrite);
        center.add(minusManage);
        // Checked for codes between -3 and 3, e.g. -2 (inherited write denial) but not -258.
        herited=new JCheckBox(I18n.AToms.tr("Hériter"), i<4 && i>-4);
        center.add(herited);
        getContentPane().add(center, BorderLayout.CENTER);
        JPanel bottom=new JPanel();
        bottom.add(ok=ToolkitHelper.createButton("OK"));
        bottom.add(cancel=ToolkitHelper.createButton("CANCEL"));
        ok.addActionListener(this);
        cancel.addActionListener(this);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        Utils.pack(this);
        setVisible(true);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource()==ok)
		{
			try
			{
				// If no radio button is selected nothing is saved, but the table is still
				// refreshed and the dialog closed.
				if(plusRead.isSelected())
				{
					// Example: write granted without inheritance gives 258 rather than 2.
					int right = herited.isSelected() ? 1 : 257;
					// The right is stored on the "XML" module for the resource "C" followed by
					// data[4].
					params.clientUSER.setRight(data[0], "XML", "C"+data[4], right);
					parent.rightM.changeData(String.valueOf(right));
				}
				else if(plusWrite.isSelected())
				{
					int right = herited.isSelected() ? 2 : 258;
					params.clientUSER.setRight(data[0], "XML", "C"+data[4], right);
					parent.rightM.changeData(String.valueOf(right));
				}
				else if(plusManage.isSelected())
				{
					int right = herited.isSelected() ? 3 : 259;
					params.clientUSER.setRight(data[0], "XML", "C"+data[4], right);
					parent.rightM.changeData(String.valueOf(right));
				}
				else if(minusRead.isSelected())
				{
					int right = herited.isSelected() ? -1 : -257;
					params.clientUSER.setRight(data[0], "XML", "C"+data[4], right);
					parent.rightM.changeData(String.valueOf(right));
				}
				else if(minusWrite.isSelected())
				{
					int right = herited.isSelected() ? -2 : -258;
					params.clientUSER.setRight(data[0], "XML", "C"+data[4], right);
					parent.rightM.changeData(String.valueOf(right));
				}
				else if(minusManage.isSelected())
				{
					int right = herited.isSelected() ? -3 : -259;
					params.clientUSER.setRight(data[0], "XML", "C"+data[4], right);
					parent.rightM.changeData(String.valueOf(right));
				}
				// Notifies the parent table so it redraws the changed value.
				parent.rightM.fireTableDataChanged();
			}
			catch(Exception ex)
			{
				// Failures are printed and shown to the user, and the dialog stays open, so the
				// table keeps its old value.
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this, I18n.AToms.tr("Impossible d'enregistrer le droit") + "\n" + ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Reached only when saving succeeded.
			dispose();
		}
		else if (e.getSource()==cancel)
		{
			dispose();
		}
	}
}
