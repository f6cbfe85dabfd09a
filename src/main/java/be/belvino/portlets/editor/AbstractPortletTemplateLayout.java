/*
 * Extends the flow layout with template options read from the layout element: how zone elements
 * are treated, whether empty ones are kept, where portlet headers go, and optional doctype PUBLIC
 * and SYSTEM identifiers. save writes these options back as a layout element placed first in the
 * container. findZones gathers the zone names a template element tree declares.
 * DialogConfigTemplate edits the options, copies them into the fields on save and regenerates the
 * dialog's element through save().
 */
package be.belvino.portlets.editor;

import be.belvino.portlets.util.PortletNamespaceHelper;
import be.belvino.util.Code;
import be.belvino.util.StringHelper;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdom.Element;

abstract class AbstractPortletTemplateLayout extends PortletFlowLayout {
	/**
	 * The dialog sets this to "replace" or "include". When loaded from XML it holds whatever the
	 * zonesElements text was, or null if that element is missing.
	 */
	private String zonesElements;
	/**
	 * The dialog sets this to "after" or "before". When loaded, it is the trimmed text of
	 * portletHeaders.
	 */
	private String portletHeaders;
	private String publicId;
	private String systemId;
	private boolean keepEmpty;

	AbstractPortletTemplateLayout(PortletEditorComponent parent, Element element, Iterator<Element> iterator, Element parentWrapperElement, String fragment) throws Exception {
		super(parent, iterator, parentWrapperElement, fragment);

		Element current = element.getChild("zonesElements");
		if(current != null) {
			zonesElements = current.getTextTrim();
			keepEmpty = "true".equalsIgnoreCase(current.getAttributeValue("keepEmpty"));
		}
		portletHeaders = element.getChildTextTrim("portletHeaders");

		Element docType = element.getChild("docType");
		if(docType != null) {
			publicId = docType.getAttributeValue("publicId");
			systemId = docType.getAttributeValue("systemId");
		}
	}

	/**
	 * Returns the zone names sorted and without duplicates, because they pass through a TreeSet. A
	 * null template gives an empty array.
	 */
	protected String[] findZones(Element content) {
		if(content == null)
			return new String[0];
		Set<String> zones = new TreeSet<String>();
		findZones(content, zones);
		return zones.toArray(new String[zones.size()]);
	}

	/**
	 * The zone name comes from the namespaced "zone" attribute. Failing that, it comes from an id
	 * beginning with "zone:", with the prefix stripped, so id="zone:left" gives "left". The same
	 * name appearing twice anywhere in the tree throws.
	 */
	private void findZones(Element element, Set<String> zones) {
		String str = element.getAttributeValue("zone", PortletNamespaceHelper.NAMESPACE);
		if(str == null) {
			str = element.getAttributeValue("id");
			if(str == null || !str.startsWith("zone:"))
				str = null;
			else
				str = str.substring("zone:".length());
		}
		if(str != null && !zones.add(str))
			throw new IllegalStateException("Multiple definition of "+str+" in template");
		for(Element child : (List<Element>)element.getChildren())
			findZones(child, zones);
	}

	/**
	 * The layout element is inserted at index 0 of the container child built by the flow layout. A
	 * docType element is added only when at least one identifier is set.
	 */
	Element save() throws Exception {
		Element elt = super.save();
		Element container = elt.getChild("container");
		Element layout = new Element("layout");
		Element contentElt = new Element("zonesElements").setText(this.zonesElements);
		if(this.keepEmpty)
			contentElt.setAttribute("keepEmpty", "true");
		layout.addContent(contentElt);
		layout.addContent(new Element("portletHeaders").setText(this.portletHeaders));
		if(this.publicId != null || this.systemId != null) {
			Element docType = new Element("docType");
			if(this.publicId != null)
				docType.setAttribute("publicId", this.publicId);
			if(this.systemId != null)
				docType.setAttribute("systemId", this.systemId);
			layout.addContent(docType);
		}
		container.addContent(0, layout);
		return elt;
	}

	protected class DialogConfigTemplate extends DialogConfigLayout {
		private final JComboBox cmbElements;
		private final JComboBox cmbHeaders;
		private final JCheckBox cbEmpty;
		private final JTextField tfPublic;
		private final JTextField tfSystem;

		DialogConfigTemplate(final AbstractPortletLayout portletComponent, Wrapper wrapper) throws Exception {
			super(portletComponent, wrapper);

			JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			addToGeneralPanel("\u00c9l\u00e9ments de zones : ", panel, 0);
			panel.add(this.cmbElements = new JComboBox());
			cmbElements.addItem(new Code("replace", "Remplacer l'\u00e9l\u00e9ment"));
			cmbElements.addItem(new Code("include", "Inclure dans l'\u00e9l\u00e9ment"));
			cmbElements.setSelectedItem(new Code(zonesElements, ""));
			panel.add(this.cbEmpty = new JCheckBox("Conserver les \u00e9l\u00e9ments de zone vides"));
			cbEmpty.setSelected(keepEmpty);

			addToGeneralPanel("Placement des en-t\u00eates des portlets : ", cmbHeaders = new JComboBox(), 0);
			cmbHeaders.addItem(new Code("after", "Apr\u00e8s"));
			cmbHeaders.addItem(new Code("before", "Avant"));
			cmbHeaders.setSelectedItem(new Code(portletHeaders, ""));

			JPanel templatePanel = new JPanel(new GridBagLayout());
			addToGeneralPanel("Template : ", templatePanel, 0);
			templatePanel.add(new JLabel("PUBLIC "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 1 ,1), 0, 0));
			templatePanel.add(tfPublic = new JTextField(publicId), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1 ,1), 0, 0));
			templatePanel.add(new JLabel(" SYSTEM "), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 1 ,1), 0, 0));
			templatePanel.add(tfSystem = new JTextField(systemId), new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1 ,1), 0, 0));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				Object source = e.getSource();
				// With exactly one inner component, a confirmed delete replaces this container
				// with that component's saved element. Exceptions from any action are reported
				// through params instead of propagating.
				if(source == bDelete && wrappers.size() == 1
						&& JOptionPane.showConfirmDialog(this, "Extraire le composant interne ?") == JOptionPane.YES_OPTION) {
					element = wrappers.get(0).save();
					close(null);
				} else
					super.actionPerformed(e);
			} catch(Exception exception) {
				params.showErrorMessage(this, exception);
			}
		}

		/**
		 * Validation runs before any field is changed, so a PUBLIC id without a SYSTEM id leaves
		 * the layout untouched. A null combo selection keeps the previous value. The fields are
		 * updated and the element is regenerated before the base close runs.
		 */
		protected String close(boolean save) throws Exception {
			if(save) {
				String publicId = StringHelper.getStringOrNull(this.tfPublic.getText());
				String systemId = StringHelper.getStringOrNull(this.tfSystem.getText());
				if(publicId != null && systemId == null)
					return "SYSTEM is required if PUBLIC is specified";
				Code code = (Code)this.cmbElements.getSelectedItem();
				if(code != null)
					zonesElements = code.id;
				code = (Code)this.cmbHeaders.getSelectedItem();
				if(code != null)
					portletHeaders = code.id;
				AbstractPortletTemplateLayout.this.publicId = publicId;
				AbstractPortletTemplateLayout.this.systemId = systemId;
				AbstractPortletTemplateLayout.this.keepEmpty = cbEmpty.isSelected();
				element = AbstractPortletTemplateLayout.this.save();
			}
			return super.close(save);
		}
	}
}
