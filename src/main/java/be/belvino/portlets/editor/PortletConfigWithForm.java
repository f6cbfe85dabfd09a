/*
 * Builds a configuration panel that edits a portlet's <config> element through a form document
 * read from a URL. The constructor parses the form, caching it per URL and cloning it per
 * instance, and pulls out optional load and save XSLT stylesheets. It then builds the toolbar and
 * the SwingEditor, loads the form into the editor and sets the portlet's current config as the
 * document being edited. saveConfig reads the edited document back, rejecting invalid content or a
 * root other than <config>. The nested resolver serves stylesheet imports from the classpath and
 * keeps their streams open until both transformers are compiled.
 */
package be.belvino.portlets.editor;

import be.belvino.atoms.Params;
import be.belvino.util.JDomHelper;
import be.belvino.xml.text.SwingEditor;
import be.belvino.xml.text.Toolbar;
import be.belvino.xml.text.form.swing.FormPlayer;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.transform.JDOMSource;

public class PortletConfigWithForm extends AbstractPortletConfig {
	/**
	 * Shared by every instance and guarded by synchronizing on the map itself. Keys are form URLs,
	 * and no entry is ever removed, so each URL is parsed once per class loader.
	 */
	private static final HashMap<URL, Document> cacheForms = new HashMap<URL, Document>();
	private final SwingEditor editor;

	public PortletConfigWithForm(Params params, Element portlet, URL url)
			throws Exception {
		super(params, portlet);
		Transformer loadTransformer = null, saveTransformer = null;

		Document form;
		synchronized (cacheForms) {
			form = cacheForms.get(url);
			if (form == null) {
				form = new SAXBuilder().build(url);
				cacheForms.put(url, form);
			}
			// Each instance works on its own clone because the steps below detach elements from
			// the form; doing that on the cached copy would strip the transforms for every later
			// instance.
			form = (Document) form.clone();
		}

		mainArea.setLayout(new BorderLayout());
		mainArea.setBorder(new TitledBorder("Configuration"));

		Element transformAtLoad = form.getRootElement().getChild(
				"transform_at_load");
		Element transformAtSave = form.getRootElement().getChild(
				"transform_at_save");
		// Both transform elements are detached from the form, so the editor never loads them as
		// form content.
		if (transformAtLoad != null || transformAtSave != null) {
			Resolver resolver = new Resolver();
			try {
				TransformerFactory tf = TransformerFactory.newInstance();
				tf.setURIResolver(resolver);

				if (transformAtLoad != null) {
					transformAtLoad.detach();
					// Precondition: each transform element must hold an XSLT stylesheet child,
					// since the result is detached without a null check.
					Element stylesheet = transformAtLoad.getChild("stylesheet",
							JDomHelper.XSLT_NAMESPACE);
					stylesheet.detach();
					JDOMSource src = new JDOMSource(new Document(stylesheet));
					// The compiled stylesheet gets the form URL as its base system id.
					src.setSystemId(url.toExternalForm());
					loadTransformer = tf.newTransformer(src);
				}
				if (transformAtSave != null) {
					transformAtSave.detach();
					Element stylesheet = transformAtSave.getChild("stylesheet",
							JDomHelper.XSLT_NAMESPACE);
					stylesheet.detach();
					JDOMSource src = new JDOMSource(new Document(stylesheet));
					src.setSystemId(url.toExternalForm());
					saveTransformer = tf.newTransformer(src);
				}
			} finally {
				// Runs only after both transformers are compiled, because imported stylesheets are
				// read while newTransformer runs.
				resolver.close();
			}
		}

		FormPlayer.resolveIncludes(params, form.getRootElement());

		Toolbar toolbar = new Toolbar(params);
		toolbar.setFloatable(false);
		mainArea.add(toolbar, BorderLayout.NORTH);
		// The toolbar stays in the layout but is hidden when no HTML editor component appears
		// anywhere in the form tree.
		if (!hasHtmlEditor(form.getRootElement()))
			toolbar.setVisible(false);
		editor = new SwingEditor(toolbar, false);
		mainArea.add(new JScrollPane(editor,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),
				BorderLayout.CENTER);

		editor.load(form);
		if (loadTransformer != null)
			editor.setTransformAtLoad(loadTransformer);
		if (saveTransformer != null)
			editor.setTransformAtSave(saveTransformer);

		// A clone is edited so the portlet element is unchanged until saveConfig. A missing config
		// starts as an empty <config>.
		Element config = portlet.getChild("config");
		if (config != null)
			editor.setDocument(new Document((Element) config.clone()));
		else
			editor.setDocument(new Document(new Element("config")));
		editor.setEditable(false);

		// The boolean result is ignored here, while saveConfig treats false from the same call as
		// invalid content.
		editor.getContent(true, false);
	}

	/**
	 * Depth-first recursive search that returns true at the first <component> whose class
	 * attribute names either HTML editor class.
	 */
	private static boolean hasHtmlEditor(Element elm) {
		if (elm.getName().equals("component")
				&& ("be.belvino.xml.text.HtmlEditor".equals(elm
						.getAttributeValue("class")) || "be.belvino.ui.player.ExpertHtmlEditor"
						.equals(elm.getAttributeValue("class"))))
			return true;
		for (Element child : (List<Element>) elm.getChildren()) {
			if (hasHtmlEditor(child))
				return true;
		}
		return false;
	}

	@Override
	protected Element saveConfig() throws Exception {
		// False means the editor judged the content invalid, so nothing is returned.
		if (!editor.getContent(true, true))
			throw new Exception("Contenu non valide");
		Element out = editor.getDocument().detachRootElement();
		if (!out.getName().equals("config"))
			throw new Exception("not a 'config' tag: " + out.getName());
		// The "valid" attribute is dropped so it is not stored in the portlet configuration.
		out.removeAttribute("valid");
		return out;
	}

	/**
	 * Resolves stylesheet hrefs as classpath resources under be/belvino/portlets/editor/forms/ and
	 * keeps each opened stream until close().
	 */
	private static class Resolver implements URIResolver {
		private final List<InputStream> streams = new ArrayList<InputStream>();

		Resolver() {
		}

		/**
		 * The base argument is ignored; href is appended to a fixed classpath prefix. A null
		 * return on a missing resource or an IOException leaves resolution to the processor's
		 * default, as the JAXP URIResolver contract allows.
		 */
		public Source resolve(String href, String base)
				throws TransformerException {
			try {
				URL res = getClass().getClassLoader().getResource(
						"be/belvino/portlets/editor/forms/" + href);
				if (res == null)
					return null;
				InputStream in = res.openStream();
				// The stream is kept because the StreamSource is read later, during compilation.
				streams.add(in);
				return new StreamSource(in);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Each close failure is printed and the loop continues, so every stream gets a close
		 * attempt.
		 */
		private void close() {
			for (InputStream in : streams) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
