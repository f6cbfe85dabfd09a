/*
 * Dialog editor for a portlet layout document. loadPortletFromDocument records the root name and
 * builds a PortletEditorComponent in a scroll pane, adding a fragment field for pageFragment
 * documents, plus a Palette built from the header. getDocumentToSave reverses this: it renames the
 * saved container to the original root name and adds the palette header and the fragment
 * attribute. Both run their work through params.clientXML.multipleSend. Load must come first,
 * since saving uses the component, palette and root name it sets.
 */
package be.belvino.portlets.editor;

import be.belvino.remote.RunnableClient;
import be.belvino.util.StringHelper;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.jdom.Document;
import org.jdom.Element;

public final class PortletEditor extends AbstractPortletEditor {
	private PortletEditorComponent component;
	private JTextField tfFragment;
	private Palette palette;
	private String rootname;

	public PortletEditor(Window parent) {
		this(parent, true);
	}

	public PortletEditor(Window parent, boolean editable) {
		super(parent, editable);
	}

	@Override
	protected Document getDocumentToSave() throws Exception {
		// Final so the callback can set its root; the returned document has a root only once the
		// callback has run.
		final Document all = new Document();
		params.clientXML.multipleSend("Save", new RunnableClient() {
			public void runClient() throws Exception {
				// The saved container takes the loaded root's name. Example: a loaded root <page>
				// makes the saved root <page> too.
				Element root = component.save().getChild("container")
						.setName(rootname);
				root.detach();

				Element palette = PortletEditor.this.palette.getHeader();
				// The palette header becomes the root's first child; a null header adds nothing.
				if (palette != null)
					root.addContent(0, palette);

				if (tfFragment != null) {
					String s = StringHelper.getStringOrNull(tfFragment
							.getText());
					// The fragment attribute is written only when the helper returns a non-null
					// string.
					if (s != null)
						root.setAttribute("fragment", s);
				}

				all.setRootElement(root);
			}
		});
		return all;
	}

	@Override
	protected void loadPortletFromDocument(final Document doc) throws Exception {
		rootname = doc.getRootElement().getName();
		params.clientXML.multipleSend("Load", new RunnableClient() {
			public void runClient() throws Exception {
				component = new PortletEditorComponent(doc, params);
				component.setEditable(isEditable());

				Element root = doc.getRootElement();

				JScrollPane scroll = new JScrollPane(component,
						JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
						JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				if ("pageFragment".equals(component.documentType)) {
					JPanel p = new JPanel(new BorderLayout());
					JPanel p_header = new JPanel(new BorderLayout());
					p.add(p_header, BorderLayout.NORTH);

					p_header.add(new JLabel("Fragment : "), BorderLayout.WEST);
					p_header.add(tfFragment = new JTextField(root
							.getAttributeValue("fragment")),
							BorderLayout.CENTER);
					p.add(scroll, BorderLayout.CENTER);
					mainPanel.add(p, BorderLayout.CENTER);
				} else {
					// Cleared so that saving other document types writes no fragment attribute.
					tfFragment = null;
					mainPanel.add(scroll, BorderLayout.CENTER);
				}
				scroll.getViewport().addChangeListener(component);

				getContentPane().add(
						palette = new Palette(component, root
								.getChild("header")),
						BorderLayout.NORTH);
			}
		});
	}

	@Override
	protected boolean isEmpty(Document doc) throws Exception {
		// Empty means the root has no child elements.
		return doc.getRootElement().getChildren().isEmpty();
	}
}
