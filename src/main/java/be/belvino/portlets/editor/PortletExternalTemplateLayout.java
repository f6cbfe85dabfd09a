/*
 * A template layout whose zones come from an external template document referenced by an id. The
 * constructor reads the atoms_idd attribute of the template child, defaulting to -1, fetches that
 * document through params.clientXML and passes its root, or null when there is none or the fetch
 * fails, to findZones. save sets the layout class and appends a template element holding the id.
 * The dialog picks the template through a Link; applying fetches the new template and computes its
 * zones before any field changes, and cancelling reloads the zones of the stored template.
 */
package be.belvino.portlets.editor;

import be.belvino.ui.player.Link;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import org.jdom.Element;

class PortletExternalTemplateLayout extends AbstractPortletTemplateLayout {
	public static final String NAME = "Template externe";

	public static final String CLASS = "be.belvino.portlets.layout.ExternalTemplateLayout";

	public static final String DEF = "<component><container><layout class=\"be.belvino.portlets.layout.ExternalTemplateLayout\"/></container></component>";

	public static final String ICON = "components/be.belvino.xml.text.HtmlEditor.gif";

	/**
	 * -1 means no template is set; save then writes no template element.
	 */
	private int templateid;

	/**
	 * Returned by getZones; it stays null if findZones threw IllegalStateException in the
	 * constructor.
	 */
	private String[] zones;

	PortletExternalTemplateLayout(final PortletEditorComponent editor, final Element layout, final Iterator<Element> wrappers, final Element wrapper, final String zone) throws Exception {
		super(editor, layout, wrappers, wrapper, zone);

		templateid = StringHelper.parseInt(JDomHelper.getChildAttribute(layout, "template", "atoms_idd"), -1);
		try {
			Element root = null;
			if (templateid > -1) {
				try {
					// A failed fetch is printed and ignored, so the layout is still built and
					// findZones receives a null root.
					root = editor.params.clientXML.getDocument(templateid).getRootElement();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
			zones = findZones(root);
		} catch (final IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	Icon getIcon() {
		return ToolkitHelper.getIcon(ICON);
	}

	@Override
	String getComponentName() {
		return NAME;
	}

	@Override
	String[] getZones() {
		return zones;
	}

	@Override
	Element save() throws Exception {
		final Element rs = super.save();
		final Element container = rs.getChild("container");
		// Relies on the parent save having already written a layout child inside the container;
		// its class attribute is replaced here.
		final Element layout = container.getChild("layout");
		layout.setAttribute("class", CLASS);
		if (templateid > -1) {
			// The id is written twice, as plain atoms_idd and as idd in the ATOMS namespace.
			layout.addContent(new Element("template").setAttribute("atoms_idd", String.valueOf(templateid)).setAttribute("idd", String.valueOf(templateid), ATomsNamespaceHelper.NAMESPACE));
		}
		return rs;
	}

	@Override
	protected AbstractPortletComponent.DialogConfig getEditDialog(final AbstractPortletLayout layout, final Wrapper wrapper) throws Exception {
		return new DialogConfigUnknown(layout, wrapper);
	}

	protected class DialogConfigUnknown extends AbstractPortletLayout.DialogConfigLayout {
		private final Link templateLink;

		DialogConfigUnknown(final AbstractPortletLayout layout, final Wrapper wrapper) throws Exception {
			super(layout, wrapper);
			addToGeneralPanel("Template : ", templateLink = new Link(), 0.0);
			if (templateid > -1) {
				// Fills the link with the name and type of the current template, fetched from
				// clientXML when the dialog opens.
				templateLink.set(params, String.valueOf(templateid), null, params.clientXML.getDocumentName(templateid), params.clientXML.getDocumentType(templateid), "Template");
			} else {
				templateLink.setParams(params);
			}
			setVisible();
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			try {
				if (event.getSource() == bDelete && wrappers.size() == 1 && JOptionPane.showConfirmDialog(this, "Extraire le composant interne ?") == JOptionPane.YES_OPTION) {
					element = wrappers.get(0).save();
					close(null);
				} else {
					super.actionPerformed(event);
				}
			} catch (final Exception e) {
				params.showErrorMessage(this, e);
			}
		}

		@Override
		protected String close(final boolean apply) throws Exception {
			if (apply) {
				// Applying without a chosen template returns this message to the dialog instead of
				// closing.
				if (templateLink.id == null) {
					return "Template is required";
				}
				// An id that does not parse gives -1, so root stays null and findZones gets null.
				final int _templateid = StringHelper.parseInt(templateLink.id, -1);
				Element root = null;
				if (_templateid > -1) {
					root = editor.params.clientXML.getDocument(_templateid).getRootElement();
				}
				// The fetch and findZones run before super.close and before any field is set, so
				// if either throws the stored template and zones stay as they were.
				final String[] _zones = findZones(root);
				final String rs = super.close(apply);
				if (rs != null) {
					return rs;
				}
				// Commits only after the parent close returned no error; element is then rebuilt
				// from save so it carries the new id.
				templateid = _templateid;
				zones = _zones;
				element = save();
				return null;
			} else {
				// On cancel the zones are reloaded from the stored template; any failure leaves an
				// empty zone array instead.
				try {
					Element root = null;
					if (templateid > -1) {
						root = editor.params.clientXML.getDocument(templateid).getRootElement();
					}
					zones = findZones(root);
				} catch (final Exception e) {
					zones = new String[0];
					e.printStackTrace();
				}
				return super.close(apply);
			}
		}
	}
}
