/*
 * Before delegating to the subclass loader, adds an Inclusions button to the button panel in the
 * south slot of the editor's main panel. The button lists page configs, descriptions and fragments
 * for the current document.
 */
package be.belvino.portlets.editor;

import be.belvino.ui.player.References;
import be.belvino.xml.ui.player.AbstractEditor;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdom.Document;

abstract class AbstractPortletEditor extends AbstractEditor{
    public AbstractPortletEditor(Window owner, boolean modal) {
        super(owner, modal);
    }

    protected final void loadFromDocument(Document document) throws Exception {
		// The cast assumes mainPanel uses a BorderLayout. When nothing is in the south slot, no
		// button is added.
		JPanel buttons = (JPanel)((BorderLayout)mainPanel.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
		if (buttons!=null) {
			JButton button = new JButton("Inclusions");
			button.addActionListener(new LinksListener());
			buttons.add(button);
		}

        loadPortletFromDocument(document);
    }

    protected abstract void loadPortletFromDocument(Document document) throws Exception;

	private class LinksListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			References refs = new References();
			refs.setDocumentType("pageConfig;pageDescription;pageFragment;pageFragments");
			refs.setVisibleRowCount(4);
			// Loads the references for the currently edited document, using the editor's params.
			refs.set(params, getIDD());
			JOptionPane.showMessageDialog(AbstractPortletEditor.this, new JScrollPane(refs), "Inclusions", JOptionPane.PLAIN_MESSAGE);
		}
	}
}
