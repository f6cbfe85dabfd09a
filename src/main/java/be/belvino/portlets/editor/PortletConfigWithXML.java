/*
 * Shows the portlet's <config> element as syntax-highlighted XML text for direct editing. The
 * highlighter holds the document, and saveConfig reads it back from there.
 */
package be.belvino.portlets.editor;

import be.belvino.atoms.Params;
import be.belvino.util.swing.editor.HighlightTextPane;
import be.belvino.util.swing.editor.xml.XmlHighlighter;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JScrollPane;
import javax.swing.text.BadLocationException;

import org.jdom.Document;
import org.jdom.Element;

public class PortletConfigWithXML extends AbstractPortletConfig {
	private final HighlightTextPane textpane;
	private final XmlHighlighter highlighter = new XmlHighlighter();

	public PortletConfigWithXML(Params params, Element portlet) {
		super(params, portlet);

		textpane = new HighlightTextPane(highlighter);

		// A clone is edited so the portlet element itself is untouched; a missing config starts as
		// an empty <config>.
		Element config = portlet.getChild("config");
		if (config == null)
			config = new Element("config");
		else
			config = (Element) config.clone();
		// Load errors are only printed, so the pane still opens, holding whatever the highlighter
		// has.
		try {
			highlighter.setDocument(new Document(config));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BadLocationException e) {
			e.printStackTrace();
		}

		mainArea.setLayout(new BorderLayout());
		mainArea.add(new JScrollPane(textpane), BorderLayout.CENTER);
	}

	@Override
	protected Element saveConfig() throws Exception {
		// Detaching leaves the highlighter's document without a root. A root other than <config>
		// raises an unchecked exception.
		Element out = highlighter.getDocument().detachRootElement();
		if (!"config".equals(out.getName()))
			throw new RuntimeException("Root element must be <config>");
		return out;
	}
}
