/*
 * Shows a preview of the selected document under a checkbox whose state is saved in the client
 * properties under "editor.xml.preview". When a stylesheet is found for the document's root
 * element, through the alias "atoms-preview-<root>", the XSLT output is shown as HTML; otherwise
 * the document is shown as highlighted XML. Stylesheet lookups, including misses, are kept in a
 * static cache shared by every panel. setSelected and the checkbox both lead to reload, which
 * swaps the inner editor as needed and clears it when nothing can be shown.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.form.SwingForm;
import be.belvino.remote.Client;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.data.CacheObjectObjectTime;
import be.belvino.util.swing.TitledComponentPanel;
import be.belvino.util.swing.editor.HighlightTextPane;
import be.belvino.util.swing.editor.xml.XmlHighlighter;
import be.belvino.xml.xsl.AtomsURIResolver;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.StringWriter;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.jdom.Document;
import org.jdom.transform.JDOMSource;

public class PreviewPanel extends TitledComponentPanel implements ItemListener {
	private static final int HEIGHT = 200;
	/**
	 * Shared by every panel; each constructor replaces its URI resolver, so the last panel built
	 * sets the resolver used by all of them.
	 */
	private static final TransformerFactory FACTORY = TransformerFactory.newInstance();
	/**
	 * Keys are root element names; values are either compiled Templates or the marker string "no
	 * templates" for a lookup that found none.
	 */
	private static final CacheObjectObjectTime<String, Object> XSL_CACHE = new CacheObjectObjectTime<String, Object>(32, 30000L);

	private final Params params;

	private final JCheckBox cbPreview;
	private final JPanel componentPreview;

	/**
	 * Holds either an HTML JEditorPane or a HighlightTextPane; xml is non-null only with the
	 * latter.
	 */
	private JEditorPane previewEditor;
	private XmlHighlighter xml;
	/**
	 * Id of the shown document; starts at 0, and -1 stands for no selection once setSelected has
	 * run.
	 */
	private int selected;

	public PreviewPanel(final Params params) {
		super(new JCheckBox(I18n.AToms.tr("Prévisualisation"), "true".equalsIgnoreCase(Client.loadProperties().getProperty("editor.xml.preview"))), new JPanel(new BorderLayout()));
		this.params = params;
		this.cbPreview = (JCheckBox) top;
		this.componentPreview = (JPanel) center;
		final Dimension dim = new Dimension(0, HEIGHT);
		componentPreview.setMaximumSize(dim);
		componentPreview.setPreferredSize(dim);
		componentPreview.setSize(dim);
		componentPreview.setVisible(cbPreview.isSelected());
		Utils.setFont(this, AbstractModule.MICRO_FONT);
		FACTORY.setURIResolver(new AtomsURIResolver(params.clientXML, 100, 2000l));
		cbPreview.addItemListener(this);
	}

	/**
	 * Ids of zero or less collapse to -1, so setSelected(0) followed by setSelected(-5) reloads
	 * only once; an unchanged id never reloads.
	 */
	public void setSelected(int idd) {
		if (idd <= 0)
			idd = -1;
		if (idd != selected) {
			selected = idd;
			reload();
		}
	}

	/**
	 * Returns the preview templates for a root element name, or null if there
	 * are none. Both results are cached, the absence as "no templates".
	 */
	private Templates getTemplates(final String rootName) {
		final Object value = XSL_CACHE.get(rootName);
		if (value instanceof Templates)
			return (Templates) value;
		if ("no templates".equals(value))
			return null;
		try {
			final int preview = params.clientXML.getDocumentForAlias("atoms-preview-" + rootName);
			// Only positive ids mean the alias resolved to a document.
			if (preview > 0) {
				Document doc = params.clientXML.getDocument(preview);
				if (doc != null) {
					// A swingForm document is converted to its stylesheet, which the next test
					// then accepts.
					if (doc.getRootElement().getName().equals("swingForm"))
						doc = new SwingForm(doc).getStyleSheet(true);
					if (doc.getRootElement().getName().equals("stylesheet")) {
						final Templates templates = FACTORY.newTemplates(new JDOMSource(doc));
						XSL_CACHE.put(rootName, templates);
						return templates;
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// Failures land here too, so a lookup that threw is not retried while the marker stays
		// cached.
		XSL_CACHE.put(rootName, "no templates");
		return null;
	}

	private void reload() {
		// Stays true unless a preview was produced; the finally block then removes the editor when
		// the checkbox is off, no document is selected or rendering threw.
		boolean init = true;
		try {
			if (cbPreview.isSelected() && selected > 0) {
				final Document doc = params.clientXML.getDocument(selected);
				// Applied before either view, so both the transformed and the raw display see the
				// processed document.
				JDomHelper.hidePassword(doc);
				final Templates templates = getTemplates(doc.getRootElement().getName());
				if (templates != null) {
					// Builds a fresh HTML pane when none exists or the highlighter is showing; xml
					// is dropped because it belongs to the highlight pane only.
					if (previewEditor == null || previewEditor instanceof HighlightTextPane) {
						xml = null;
						componentPreview.removeAll();
						previewEditor = new JEditorPane("text/html", "");
						previewEditor.setEditable(false);
						componentPreview.add(new JScrollPane(previewEditor), BorderLayout.CENTER);
						revalidate();
					}
					final StringWriter writer = new StringWriter();
					final Transformer transformer = templates.newTransformer();
					transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
					// The stylesheet receives the current UI locale as its LANG parameter.
					transformer.setParameter("LANG", StringHelper.localeToString(I18n.AToms.getLocale()));
					transformer.transform(new JDOMSource(doc), new StreamResult(writer));
					previewEditor.setText(writer.toString());
				} else {
					// Also true when previewEditor is null, so a highlight pane is created if none
					// is showing.
					if (!(previewEditor instanceof HighlightTextPane)) {
						componentPreview.removeAll();
						xml = new XmlHighlighter(AbstractModule.MICRO_FONT);
						previewEditor = new HighlightTextPane(xml);
						previewEditor.setEditable(false);
						componentPreview.add(new JScrollPane(previewEditor), BorderLayout.CENTER);
						revalidate();
					}
					xml.setDocument(doc);
				}
				init = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (init && previewEditor != null) {
				componentPreview.removeAll();
				previewEditor = null;
				xml = null;
				revalidate();
			}
		}
	}

	@Override
	public void itemStateChanged(final ItemEvent e) {
		if (e.getSource() == cbPreview) {
			final boolean selected = cbPreview.isSelected();
			componentPreview.setVisible(selected);
			revalidate();

			final Properties props = Client.loadProperties();
			props.setProperty("editor.xml.preview", String.valueOf(selected));
			Client.saveProperties();

			reload();
		}
	}

}
