/*
 * Editor for XSLT stylesheets that checks a stylesheet before it is saved. getDocumentToSave
 * requires an xsl:stylesheet root at version 1.0, then compiles the document with a shared factory
 * whose static listener collects warnings and errors. Any collected problems are listed, and the
 * user chooses to save anyway, to return null, or to cancel with an exception.
 */
package be.belvino.xml.xsl;

import be.belvino.atoms.I18n;
import be.belvino.util.JDomHelper;
import be.belvino.xml.edit.XMLEditor;

import java.awt.Window;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

import javax.swing.JOptionPane;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.transform.JDOMSource;

public class XSLTEditor extends XMLEditor {
	/**
	 * Static and shared by every editor; the listener's list is cleared before each check, so it
	 * holds only the problems of the current compile.
	 */
	private static final TransformerFactory factory = TransformerFactory.newInstance();
	private static final ErrorLister lister = new ErrorLister();
	static { factory.setErrorListener(lister); }

	/** crée un éditeur XSLT */
	public XSLTEditor(Window parent) {
		super(parent);
	}
	
	/** crée un éditeur XSLT */
	public XSLTEditor(Window parent, boolean isTemplate) {
		super(parent, isTemplate);
	}
	
	protected Document getDocumentToSave() throws Exception {
		Document document = super.getDocumentToSave();
		Element root = document.getRootElement();
		// Only an XSL-namespace stylesheet root with version "1.0" gets as far as compilation.
		if (!root.getName().equals("stylesheet")
			|| !root.getNamespace().equals(JDomHelper.XSLT_NAMESPACE)
			|| !"1.0".equals(root.getAttributeValue("version")))
			throw new JDOMException("root element should be \"xsl:stylesheet\"");
		lister.exceptions.clear();
		// The resolver is attached only for this compile and removed in finally, so imports and
		// includes resolve through the client.
		factory.setURIResolver(new AtomsURIResolver(params.clientXML, 100, 2000L));
		try {
			factory.newTemplates(new JDOMSource(document));
		} catch (TransformerConfigurationException e) {
			// A failed compile is recorded like the listener's reports; because the set keeps each
			// exception once, one that was already reported is not listed twice.
			lister.exceptions.add(e);
		} finally {
			factory.setURIResolver(null);
		}
		// Il y a eu un(e) (des) erreur(s) dans la feuille de style XSL
		// peut-on continuer  malgré tout ?
		if (!lister.exceptions.isEmpty()) {
			Iterator i = lister.exceptions.iterator();
			StringBuilder msg = new StringBuilder();
			while (i.hasNext()) {
				TransformerException ex = (TransformerException) i.next();
				msg.append('\n').append(ex.getLocalizedMessage());
			}
		  	// Yes returns the document to be saved, No returns null, and Cancel or closing the
		  	// dialog throws.
		  	switch (JOptionPane.showConfirmDialog(this, I18n.AToms.tr("La feuille de style XSL contient des erreurs:\n{0}\nnVoulez-vous enregistrer le document XML en l'état ?", new Object[] { msg.toString() }),
						I18n.AToms.tr("Erreur XSL"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)) {
				case JOptionPane.YES_OPTION:
					break;
				case JOptionPane.NO_OPTION:
					return null;
				default:
					throw new JDOMException("Cancelled");
			}
		}
		return document;
	}
	
	private static class ErrorLister implements ErrorListener {
		/**
		 * Insertion order is preserved, so problems appear in the message in the order they were
		 * reported.
		 */
		private final Collection<TransformerException> exceptions = new LinkedHashSet<TransformerException>();
		ErrorLister() {}
		public void warning(TransformerException ex) throws TransformerException { exceptions.add(ex); }
		public void error(TransformerException ex) throws TransformerException { exceptions.add(ex); }
		public void fatalError(TransformerException ex) throws TransformerException { exceptions.add(ex); }
	}
}
