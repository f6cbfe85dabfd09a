/*
 * Provides the Swing panel that edits one portletConfig element. loadPortlet uses a form-based
 * subclass when a form resource exists for the portlet class, and otherwise a raw-XML subclass.
 * The constructor reads the name, the encapsulation element and the transform into two tabs: a
 * basic tab whose mainArea is left for the subclass to fill, and an advanced tab with
 * encapsulation fields and an XSLT editor. save() builds a new portletConfig from the fields in
 * the order class, name, subclass config, encapsulateElement, transform.
 */
package be.belvino.portlets.editor;

import be.belvino.atoms.Params;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.XSLTHelper;
import be.belvino.util.swing.editor.HighlightTextPane;
import be.belvino.util.swing.editor.xml.XmlHighlighter;
import be.belvino.util.swing.editor.xml.dtd.DTD;
import be.belvino.util.swing.verifier.XmlTagInputVerifier;
import be.belvino.xml.edit.XMLEditor;
import be.belvino.xml.xsl.XSLHelper;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;

import org.jdom.Document;
import org.jdom.Element;

abstract class AbstractPortletConfig extends JComponent {
	protected final Params params;
	private final JTabbedPane tabs;
	private final String portletClass;
	private Element transform;
	protected final JPanel mainArea;
	private final JTextField tfName;
	private final JTextField tfElement;
	private final JTextField tfClasses;
	private final JTextField tfID;
	private final JCheckBox cbEncapsulateEmpty;
	private HighlightTextPane textpane;
	private XmlHighlighter highlighter;

    /**
     * For portletClass "Foo", this uses the form be/belvino/portlets/editor/forms/Foo.xml if it is
     * on the classpath, else the raw XML editor. A missing portletClass throws.
     */
    static AbstractPortletConfig loadPortlet(Params params, Element portlet) throws Exception {
		// getChildTextTrim returns null only when the child is absent, so an empty portletClass
		// element passes this check and produces a form path ending in "/.xml".
		final String portletClass = portlet.getChildTextTrim("portletClass");
		if(portletClass==null) {
			throw new NullPointerException("Missing portletClass");
		}

		URL form = AbstractPortletConfig.class.getClassLoader()
				.getResource("be/belvino/portlets/editor/forms/" + portletClass + ".xml");
		if (form != null) {
			return new PortletConfigWithForm(params,portlet, form);
		} else {
			return new PortletConfigWithXML(params,portlet);
		}
	}

	protected AbstractPortletConfig(Params params, Element portlet) {
		this.params = params;
		portletClass = portlet.getChildTextTrim("portletClass");
		if(portletClass==null) throw new NullPointerException("Missing portletClass");

		String elementName = null;
		String elementClasses = null;
		String elementID = null;
		// Encapsulation defaults to true when there is no encapsulateElement, and this matches
		// save, which writes the attribute only when the box is unchecked.
		boolean encapsulateEmpty = true;
		/**
		 * le nom du portlet
		 */
		String portletName =
			portlet.getChildTextTrim("portletName");

		/**
		 * élément d'encapsulation du portlet
		 */
		Element encapsulate = portlet.getChild("encapsulateElement");
		if (encapsulate!=null) {
			elementName = encapsulate.getTextTrim();
			elementClasses = encapsulate.getAttributeValue("class");
			elementID = encapsulate.getAttributeValue("id");
			// Any value other than exactly "false", including a missing attribute, leaves
			// encapsulateEmpty true.
			encapsulateEmpty = !"false".equals(encapsulate.getAttributeValue("encapsulateEmpty"));
		}
		// Keeps the loaded transform only to seed the XSLT editor. save later overwrites this
		// field with whatever the editor produces.
		transform = portlet.getChild("transform");

		JPanel tmpPanel;

		this.setLayout(new BorderLayout());
		this.add(tabs = new JTabbedPane(), BorderLayout.CENTER);

		tmpPanel = addPanel("Configuration de base");
		tmpPanel.setLayout(new GridBagLayout());
		GridBagConstraints gridConstraint = new GridBagConstraints(
			1, 1, 1, 1,//cellule x,y (1,1) largeur, hauteur (1,1)
			0, 0,      //poids x,y
			GridBagConstraints.NORTH,//aligne en haut
			GridBagConstraints.BOTH,//taille prop x et y si besoin.
			new Insets(1, 1, 1, 1),//espace autour de: haut, gauche, bas, droite
			0, 0);
		tmpPanel.add(new JLabel("Nom : "), gridConstraint);
		gridConstraint.gridx = 2;
		gridConstraint.weightx = 1;
		tmpPanel.add(tfName = new JTextField(portletName), gridConstraint);

		gridConstraint.gridx = 1;
		gridConstraint.gridy = 2;
		gridConstraint.gridwidth = 2;
		gridConstraint.weighty = 1;
		// mainArea takes both columns and all the vertical weight, so a subclass's content fills
		// the rest of the basic tab.
		mainArea = new JPanel();
		tmpPanel.add(mainArea, gridConstraint);

		tmpPanel = addPanel("Configuration avancée globale");
		tmpPanel.setLayout(new GridBagLayout());
		gridConstraint = new GridBagConstraints(
				1, 1, 1, 1,//cellule x,y (1,1) largeur, hauteur (1,1)
				0, 0,      //poids x,y
				GridBagConstraints.NORTH,//aligne en haut
				GridBagConstraints.BOTH,//taille prop x et y si besoin.
				new Insets(1, 1, 1, 1),//espace autour de: haut, gauche, bas, droite
				0, 0);

		tmpPanel.add(new JLabel("Elément : "), gridConstraint);
		gridConstraint.gridx = 2;
		gridConstraint.weightx = 1;
		tmpPanel.add(tfElement = new JTextField(elementName), gridConstraint);
		gridConstraint.gridx = 1;
		gridConstraint.gridy = 2;
		gridConstraint.weightx = 0;
		tmpPanel.add(new JLabel("Classes : "), gridConstraint);
		gridConstraint.gridx = 2;
		gridConstraint.weightx = 1;
		tmpPanel.add(tfClasses = new JTextField(elementClasses), gridConstraint);
		gridConstraint.gridx = 1;
		gridConstraint.gridy = 3;
		gridConstraint.weightx = 0;
		tmpPanel.add(new JLabel("Identifiant : "), gridConstraint);
		gridConstraint.gridx = 2;
		gridConstraint.weightx = 1;
		tmpPanel.add(tfID = new JTextField(elementID), gridConstraint);
		// The checkbox stays in column 2 with weightx 1, beneath the ID field.
		gridConstraint.gridy = 4;
		tmpPanel.add(cbEncapsulateEmpty = new JCheckBox("Encapsuler même si le portlet ne génère aucun contenu"), gridConstraint);
		cbEncapsulateEmpty.setSelected(encapsulateEmpty);

		new XmlTagInputVerifier(tfElement, false);
		// Sets the initial enabled state before the key listener is attached, so fields loaded
		// with an empty element name start disabled.
		changeName();
		tfElement.addKeyListener(new NameListener());

		gridConstraint.gridx = 1;
		// The checkbox set gridy to 4, so this moves the XSLT row to 5.
		gridConstraint.gridy++;
		gridConstraint.weightx = 0;
		gridConstraint.weighty =1;
		tmpPanel.add(new JLabel("<html>XSLT : <br><small>(lié au portlet)</small></html>"), gridConstraint);

		highlighter = new XmlHighlighter();
		textpane = new HighlightTextPane(highlighter);
		DTD dtd;
		// A DTD load failure is only printed, and the editor then works without DTD support.
		try {
			dtd = XMLEditor.getDTDFor("stylesheet");
		} catch (IOException e) {
			e.printStackTrace();
			dtd = null;
		}
		if (dtd != null) {
			highlighter.setDTD(dtd);
		}

		Element xslt = null;
		if (transform != null) {
			xslt = transform.getChild("stylesheet", JDomHelper.XSLT_NAMESPACE);
			if (xslt != null) {
				xslt = (Element) xslt.clone();
			}
		}
		if (xslt == null) {
			xslt = XSLHelper.getDummyXSLT();
		}
		// A failure to load the stylesheet into the editor is only printed, so the panel is still
		// built.
		try {
			highlighter.setDocument(new Document(xslt));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		gridConstraint.gridx = 2;
		gridConstraint.weightx = 1;
		tmpPanel.add(new JScrollPane(textpane), gridConstraint);
    }

    /**
     * The parameter is used as the tab title.
     */
    protected final JPanel addPanel(String icon) {
        JPanel tmp = new JPanel();
        tabs.add(icon, tmp);
        return tmp;
    }

    String getPortletClass() {
        return portletClass;
    }

	/**
	 * Follows the same rules as the dialog's version: no root, no children, or the unchanged dummy
	 * gives null; a wrong root throws; validation errors require the user to confirm.
	 */
	private Element getTransformToSave() throws Exception {
		Document doc = highlighter.getDocument();
			Element xsl = doc.getRootElement();

		if (xsl == null) {
			return null;
		} else {
			JDomHelper.clean(xsl);
		}
		if (xsl.getChildren().isEmpty() || JDomHelper.equals(xsl, XSLHelper.getDummyXSLT())) {
			return null;
		}

		if (!xsl.getName().equals("stylesheet") || !xsl.getNamespace().equals(JDomHelper.XSLT_NAMESPACE)
				|| !"1.0".equals(xsl.getAttributeValue("version"))) {
			throw new IOException("root element should be 'xsl:stylesheet'");
		}

		final String xslErrors = XSLTHelper.check(doc, params.clientXML);
		if (xslErrors != null) {
			StringBuffer buf = new StringBuffer("La feuille de style XSL contient des erreurs:\r\n");
			buf.append(xslErrors);
			buf.append("\r\nVoulez-vous enregistrer le document XML en l'état?");
			if (JOptionPane.showConfirmDialog(this, buf.toString(), "Erreur XSL",
											  JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != 0) {
				throw new IOException("Canceled");
			}
		}

		return new Element("transform").addContent(xsl.detach());
	}

    final Element save() throws Exception {
        Element res;

		res = new Element("portletConfig");
		res.addContent(new Element("portletClass").setText(portletClass));
		// The portlet name is dropped when blank.
		String tmp = StringHelper.getStringOrNull(tfName.getText());
		if (tmp != null) {
			res.addContent(new Element("portletName").setText(tmp));
		}

		Element config = saveConfig();
		if (config != null) {
			res.addContent(config);
		}


		// Class, id and the encapsulateEmpty flag are written only inside encapsulateElement. When
		// the element name is blank, they are all discarded even if the fields hold text.
		tmp = StringHelper.getStringTrimOrNull(tfElement.getText());
		if (tmp != null) {
			Element encapsulate = new Element("encapsulateElement").setText(tmp);
			tmp = StringHelper.getStringOrNull(tfClasses.getText());
			if (tmp!=null) {
				encapsulate.setAttribute("class", tmp);
			}
			tmp = StringHelper.getStringOrNull(tfID.getText());
			if (tmp!=null) {
				encapsulate.setAttribute("id", tmp);
			}
			if (!cbEncapsulateEmpty.isSelected()) {
				encapsulate.setAttribute("encapsulateEmpty", "false");
			}
			res.addContent(encapsulate);
		}

		// Runs last, so a cancel or an invalid stylesheet throws after the other parts have been
		// built, and res is then never returned.
		transform = getTransformToSave();
		if (transform != null) {
			res.addContent(transform);
		}

        return res;
    }

	protected abstract Element saveConfig() throws Exception;

	/**
	 * Enables the class, id and checkbox fields only while the element name is non-blank.
	 */
	private void changeName() {
		final boolean b = StringHelper.getStringTrimOrNull(tfElement.getText()) != null;
		tfID.setEnabled(b);
		tfClasses.setEnabled(b);
		cbEncapsulateEmpty.setEnabled(b);
	}

	private class NameListener implements KeyListener {
		public void keyPressed(KeyEvent e) {}

		/**
		 * Uses keyReleased because by then the typed character is already in the field's text.
		 */
		public void keyReleased(KeyEvent e) {
			changeName();
		}

		public void keyTyped(KeyEvent e) {}
	}
}
