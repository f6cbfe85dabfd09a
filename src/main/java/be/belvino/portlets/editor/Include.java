/*
 * Represents an include of an existing page, identified by atoms_idd. The constructor reads that
 * id from the include element, and load fetches the page through the client XML service. load
 * embeds the page as a read-only nested PortletEditorComponent inside a scroll pane, which
 * getComponent returns. save and the nested config dialog write the id back in the same
 * two-attribute form, and the dialog lets the user pick another page through a Link control.
 */
package be.belvino.portlets.editor;

import be.belvino.ui.player.Link;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import org.jdom.Document;
import org.jdom.Element;

final class Include extends AbstractPortletComponent {

	private int					atoms_idd	= -1;

	private JScrollPane			scroll;

	/**
	 * Nested read-only editor for the included page; null when nothing could be loaded.
	 */
	PortletEditorComponent	component;

	Include(PortletEditorComponent editor, Element include, Element component) throws Exception {
		super(editor, component);
		// A missing or unparsable attribute becomes -1, which load treats as no page.
		this.load(StringHelper.parseInt(include.getAttributeValue("atoms_idd"), -1));
	}

	@Override void changeState() {}

	private void load(int atoms_idd) throws Exception {
		// Only positive ids are looked up; zero and negatives go straight to the cleared state.
		if (atoms_idd > 0) {
			try {
				Document xml = this.editor.params.clientXML.getDocument(atoms_idd);
				this.component = new PortletEditorComponent(xml, this.editor.params);
				this.component.setEditable(false);
				this.atoms_idd = atoms_idd;
				// The fields are assigned only after every call has succeeded, so a failure midway
				// leaves them to the reset below.
				this.scroll = new JScrollPane(this.component, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
						JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Any failure clears the component and scroll pane, so getComponent returns null when no page
		// could be shown; an id above zero is kept so that save still writes it.
		this.atoms_idd = atoms_idd > 0 ? atoms_idd : -1;
		this.component = null;
		this.scroll = null;
	}

	/**
	 * Reports false for every wrapper, including those inside the embedded page.
	 */
	@Override boolean contains(Wrapper component) {
		return false;
	}

	/**
	 * May be null when load found no page.
	 */
	@Override JComponent getComponent() {
		return this.scroll;
	}

	@Override String getComponentName() {
		return "Include";
	}

	@Override protected DialogConfig getEditDialog(AbstractPortletLayout layout, Wrapper component) throws Exception {
		return new DialogConfigInclude(layout, component);
	}

	@Override Icon getIcon() {
		return ToolkitHelper.getIcon("be/belvino/portlets/editor/images/include.png");
	}

	/**
	 * Writes the id as both plain and namespaced attribute, like the new-component dialog; -1 is
	 * saved when no page is set.
	 */
	@Override Element save() throws Exception {
		return this.addTransform((new Element("component")).addContent((new Element("include")).setAttribute(
				"atoms_idd", String.valueOf(this.atoms_idd)).setAttribute("idd",
				String.valueOf(this.atoms_idd), ATomsNamespaceHelper.NAMESPACE)));
	}

	protected class DialogConfigInclude extends DialogConfig {

		private final Link	link;

		DialogConfigInclude(AbstractPortletLayout layout, Wrapper element) throws Exception {
			super(layout, element);
			this.addToGeneralPanel((JComponent) null, this.link = new Link(), 0d);
			String t = null;
			// id is null when no page is set or when the page's name cannot be fetched, so the
			// link starts empty in both cases.
			String id = Include.this.atoms_idd <= 0 ? null : String.valueOf(Include.this.atoms_idd);
			try {
				if (Include.this.atoms_idd > 0) {
					t = this.params.clientXML.getDocumentName(Include.this.atoms_idd);
				}
			} catch (Exception ex) {
				id = null;
			}
			this.link.set(this.params, id, null, t, "pageConfig", "Page liée");
			this.setVisible();
		}

		@Override protected String close(boolean c) throws Exception {
			if (c) {
				// An empty link is written as -1.
				int i = this.link.id == null ? -1 : Integer.parseInt(this.link.id);
				this.element = (new Element("component")).addContent((new Element("include")).setAttribute("atoms_idd",
						String.valueOf(i)).setAttribute("idd", String.valueOf(i),
						ATomsNamespaceHelper.NAMESPACE));
			}
			// The base close runs in both cases; element is replaced only on confirmation.
			return super.close(c);
		}
	}

}
