/*
 * Panel laid out in two grid rows. The top row holds a label, a stretching condition text field
 * and a help button. Below it, a scrollable nested MailingEditor spans all three columns. The
 * fields are package-visible, so the owning item reads and writes the condition and the editor
 * directly. The help button opens a localised dialog explaining that the content is sent only to
 * recipients who meet the condition.
 */
package be.belvino.mailing;

import be.belvino.atoms.I18n;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.TransferScrollEvent;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

class ConditionnalItemInterface extends JPanel {

	/**
	 * Explains the condition syntax with sample expressions; both the text and the title go
	 * through the translation call.
	 */
	final private class HelpListener implements ActionListener {
		
		public void actionPerformed(ActionEvent e) {
			String msg = I18n.AToms.tr("<html>Le contenu défini dans cet élément ne sera inclus dans la newsletter envoyée que si le destinataire vérifie la condition."
					+"<br>Les variables utilisateur peuvent être utilisées directement dans l\'expression."
					+"<br>Exemples:"
					+"<ul>"
					+"<li>email like \'.*@defimedia.be\'</li>"
					+"<li>customVar==\'true\'</li>"
					+"</ul></html>");
			// The dialog is parented to this panel so it opens over it.
			JOptionPane.showMessageDialog(ConditionnalItemInterface.this, msg, I18n.AToms.tr("Contenu optionnel"), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	final JTextField condition;
	final JButton help;
	final MailingEditor editor;	
	
    ConditionnalItemInterface() {
    	
    	setBorder(new LineBorder(new Color(0, 0, 0)));
    	setLayout(new GridBagLayout());
    	
    	JLabel jl1 = new JLabel(I18n.AToms.tr("Condition :"));
    	// A weightx of 0 keeps the label at its natural width, while the condition field's weight
    	// of 1 takes all spare width.
    	add(jl1, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 1, 1), 0, 0));

    	condition = new JTextField();
    	add(condition, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 1, 1, 2), 0, 0));
    	
    	help = new JButton(ToolkitHelper.getIcon("images/question.gif"));
    	add(help,new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 1, 1, 2), 0, 0));
		help.addActionListener(new HelpListener());
    	
        editor = new MailingEditor();
        editor.setEnabled(true);
        JScrollPane scrollPane = new JScrollPane(editor);
        // Mouse wheel events on the scroll pane also go to the shared listener from
        // TransferScrollEvent.
        scrollPane.addMouseWheelListener(TransferScrollEvent.get());
    	// A gridwidth of 3 and weighty of 1 make the editor span the row and take all spare
    	// height.
    	add(scrollPane,new GridBagConstraints(0, 1, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 2, 2, 2), 0, 0));
    }
    
}
