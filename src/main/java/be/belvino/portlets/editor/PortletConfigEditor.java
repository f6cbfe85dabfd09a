/*
 * Editor window for a portletConfig XML document. Loading checks the root name and asks the user
 * to pick a portlet type if none is given. It builds the config panel through
 * AbstractPortletConfig.loadPortlet and puts it in the center of the main panel. Saving wraps that
 * panel's save() output in a new Document.
 */
package be.belvino.portlets.editor;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JOptionPane;

import org.jdom.Document;
import org.jdom.Element;

public class PortletConfigEditor extends AbstractPortletEditor {

	/**
	 * Set by loadPortletFromDocument, which has to run before getDocumentToSave.
	 */
	private AbstractPortletConfig portletConfig;

	public PortletConfigEditor(final Window parent) {
		// Modal by default.
		this(parent, true);
	}

	public PortletConfigEditor(final Window parent, final boolean modal) {
		super(parent, modal);
	}

	protected Document getDocumentToSave() throws Exception {
		return new Document(portletConfig.save());
	}

	protected boolean isEmpty(Document doc) throws Exception {
		Element elem = doc.getRootElement();
		// True when the root has no portletClass text and no content at all.
		return elem.getChildTextTrim("portletClass") == null && elem.getContent().isEmpty();
	}

	protected void loadPortletFromDocument(Document doc) throws Exception {
		Element root = doc.getRootElement();
		if (!"portletConfig".equals(root.getName())) throw new Exception("Document is not a portletConfig");
		if (root.getChildTextTrim("portletClass") == null) {
			// The choices come from params.clientXML.getPortletsList(). Cancelling throws, which
			// aborts the load; otherwise the chosen type is added as portletClass.
			String type = (String)JOptionPane.showInputDialog(this, "", "Type de portlet", JOptionPane.QUESTION_MESSAGE, null, params.clientXML.getPortletsList(), null);
			if (type == null) throw new NullPointerException("Aucun choix de portlet");
			root.addContent(new Element("portletClass").setText(type));
		}
		portletConfig = AbstractPortletConfig.loadPortlet(params, root);
		mainPanel.add(portletConfig, BorderLayout.CENTER);
	}

}
