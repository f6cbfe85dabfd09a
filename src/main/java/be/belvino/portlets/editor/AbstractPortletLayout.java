/*
 * Maps a container element of a portlet definition onto an editor layout component, and lets the
 * user switch that layout's type. loadContainer reads the class attribute of the "layout" child
 * and builds the matching subclass, falling back to a flow layout or an unknown layout. Every
 * layout goes through the protected constructor, which registers its Swing container in a static
 * weak map. findLayoutAround walks up a component's parents through that map, and
 * notifyWrapperChanged uses it to send a wrapper's change to the nearest layout. The edit dialog
 * edits the fragment and calls changeLayout, which rewrites the layout element and the components'
 * zone attributes in place.
 */
package be.belvino.portlets.editor;

import be.belvino.util.StringHelper;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.jdom.Element;

abstract class AbstractPortletLayout extends AbstractPortletComponent {
	/**
	 * The first eleven entries of the type combo box in DialogConfigLayout list the same layouts
	 * in the same order as this array.
	 */
	static final Class<? extends AbstractPortletComponent>[] CLASSES = new Class[] {
		PortletFlowLayout.class,
		PortletEncapsulateLayout.class,
		PortletBorderLayout.class,
		PortletTemplateLayout.class,
		PortletExternalTemplateLayout.class,
		PortletDocumentCategoryOtherLayout.class,
		PortletDocumentTypeLayout.class,
		PortletCategoryTypeLayout.class,
		PortletTabbedLayout.class,
		PortletTableLayout.class,
		PortletCheckRightLayout.class,
	};

	/**
	 * Weak keys and weakly held layouts let an entry go once its container is no longer reachable,
	 * so the map never keeps a discarded editor alive.
	 */
	private static final WeakHashMap<Container,WeakReference<AbstractPortletLayout>> containersToLayout = new WeakHashMap<Container,WeakReference<AbstractPortletLayout>>();
	/**
	 * The Swing container this layout manages, and the key under which the layout is found by
	 * findLayoutAround.
	 */
	protected final Container container;
	/**
	 * Null means no fragment. save writes it as the "fragment" attribute, and the dialog's
	 * checkbox and text field edit it.
	 */
	private String fragment;

	abstract Dimension layout(int width);

	abstract boolean shouldEncapsulatePortlets();

	abstract String[] getZones();

	/**
	 * Hook for subclasses to adjust the zone choices. The default leaves the combo box unchanged.
	 */
	protected void modifyZoneCombo(final JComboBox combo) {
	}

	/**
	 * Registration happens on construction, so a later layout built for the same container
	 * replaces the earlier map entry.
	 */
	protected AbstractPortletLayout(PortletEditorComponent parent, Container container, Element element, String fragment) {
		super(parent, element);
		this.container = container;
		this.fragment = fragment;
		containersToLayout.put(container, new WeakReference<AbstractPortletLayout>(this));
	}

	/**
	 * Climbs from the component through getParent() and returns the first registered layout that
	 * is still alive. An entry whose layout was already collected is skipped and the climb goes
	 * on. Returns null when no ancestor is registered.
	 */
	static AbstractPortletLayout findLayoutAround(Container component) {
		while(component != null) {
			WeakReference<AbstractPortletLayout> ref = containersToLayout.get(component);
			AbstractPortletLayout portletContainer = ref != null ? ref.get() : null;
			if(portletContainer != null)
				return portletContainer;
			component = component.getParent();
		}
		return null;
	}

	/**
	 * The lookup starts at the wrapper itself. If no enclosing layout is found, the change is
	 * dropped without error.
	 */
	static void notifyWrapperChanged(Wrapper wrapper) throws Exception {
		AbstractPortletLayout parent = findLayoutAround(wrapper);
		if(parent != null)
			parent.changed(wrapper);
	}

	/**
	 * Builds a bare container element that carries only the optional fragment attribute.
	 */
	Element save() throws Exception {
		Element elt = new Element("container");
		if(fragment != null)
			elt.setAttribute("fragment", fragment);
		return elt;
	}

	protected abstract void changed(Wrapper wrapper) throws Exception;

	protected void paint(Graphics2D g2, int width, int height) {
	}

	/**
	 * Components and the fragment are read before the layout type is decided. A missing layout
	 * child and the DefaultLayout class both produce a flow layout. A class name not listed here
	 * produces PortletUnknownLayout.
	 */
	static AbstractPortletLayout loadContainer(PortletEditorComponent parent, Element element, Element parentWrapperElement) throws Exception {
		Iterator<Element> components = element.getChildren("component").iterator();
		String fragment = element.getAttributeValue("fragment");

		Element layoutElement = element.getChild("layout");
		if(layoutElement == null)
			return new PortletFlowLayout(parent, components, parentWrapperElement, fragment);
		String type = layoutElement.getAttributeValue("class");
		if(type.equals("be.belvino.portlets.layout.BorderLayout"))
			return new PortletBorderLayout(parent, layoutElement, components, parentWrapperElement, fragment);
		if(type.equals("be.belvino.portlets.layout.TabbedLayout"))
			return new PortletTabbedLayout(parent, layoutElement, components, parentWrapperElement, fragment);
		if(type.equals("be.belvino.portlets.layout.DocumentCategoryOtherLayout"))
			return new PortletDocumentCategoryOtherLayout(parent, layoutElement, components, parentWrapperElement, fragment);
		if(type.equals("be.belvino.portlets.layout.DocumentTypeLayout"))
			return new PortletDocumentTypeLayout(parent, layoutElement, components, parentWrapperElement, fragment);
		if(type.equals("be.belvino.portlets.layout.CategoryTypeLayout"))
			return new PortletCategoryTypeLayout(parent, layoutElement, components, parentWrapperElement, fragment);
		if(type.equals("be.belvino.portlet.container.DefaultLayout"))
			return new PortletFlowLayout(parent, components, parentWrapperElement, fragment);
		if(type.equals("be.belvino.portlets.layout.EncapsulateLayout"))
			return new PortletEncapsulateLayout(parent, layoutElement, components, parentWrapperElement, fragment);
		if(type.equals("be.belvino.portlets.layout.TemplateLayout"))
			return new PortletTemplateLayout(parent, layoutElement, components, parentWrapperElement, fragment);
		if(type.equals("be.belvino.portlets.layout.ExternalTemplateLayout"))
			return new PortletExternalTemplateLayout(parent, layoutElement, components, parentWrapperElement, fragment);
		if(type.equals("be.belvino.portlets.layout.TableLayout"))
			return new PortletTableLayout(parent, layoutElement, components, parentWrapperElement, fragment);
		if(type.equals("be.belvino.portlets.layout.CheckRightLayout"))
			return new PortletCheckRightLayout(parent, layoutElement, components, parentWrapperElement, fragment);
		return new PortletUnknownLayout(parent, layoutElement, components, parentWrapperElement, fragment);
	}

	/**
	 * The anonymous subclass's instance initializer runs after the DialogConfigLayout constructor
	 * has built every control, so the dialog is shown only once it is fully built.
	 */
	protected DialogConfig getEditDialog(final AbstractPortletLayout portletComponent, Wrapper wrapper) throws Exception {
		return new DialogConfigLayout(portletComponent, wrapper) {
			{
				setVisible();
			}
		};
	}

	/**
	 * Adds a type switcher and a fragment checkbox with its text field to the general panel of the
	 * base config dialog.
	 */
	protected class DialogConfigLayout extends DialogConfig implements ItemListener {
		private final JComboBox cbType;
		private final JCheckBox cbFragment;
		private final JTextField tfFragment;

		DialogConfigLayout(final AbstractPortletLayout portletComponent, Wrapper wrapper) throws Exception {
			super(portletComponent, wrapper);

			addToGeneralPanel("Changer en : ", cbType = new JComboBox(new String[] {
				"S\u00e9quence",
				"Encapsulation",
				"Bordure",
				"Template interne",
				"Template externe",
				"Document/Category",
				"Type de Document",
				"Type de Folder",
				"Onglets",
				"Table",
				"Filtre de droits",
				"Unknown"
			}), 0);
			// Preselection relies on getComponentName() returning one of the combo labels. The
			// listener is added afterwards so this selection does not trigger the change prompt.
			cbType.setSelectedItem(AbstractPortletLayout.this.getComponentName());
			cbType.addItemListener(this);

			// The text field is enabled only while the checkbox is ticked, here and in
			// actionPerformed.
			addToGeneralPanel(cbFragment = new JCheckBox("Fragment : "), tfFragment = new JTextField(), 0);
			cbFragment.setSelected(AbstractPortletLayout.this.fragment != null);
			cbFragment.addActionListener(this);
			tfFragment.setEnabled(AbstractPortletLayout.this.fragment != null);
			tfFragment.setText(AbstractPortletLayout.this.fragment);
		}

		/**
		 * An error from the base close is returned before the fragment is touched. When saving
		 * with the box ticked, an empty text field stores an empty string, not null.
		 */
		protected String close(boolean save) throws Exception {
			String error = super.close(save);
			if(error != null)
				return error;
			if(save) {
				if(cbFragment.isSelected())
					AbstractPortletLayout.this.fragment = tfFragment.getText();
				else
					AbstractPortletLayout.this.fragment = null;
			}
			return null;
		}

		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if(source == this.cbFragment) {
				tfFragment.setEnabled(this.cbFragment.isSelected());
				return;
			}
			super.actionPerformed(e);
		}

		/**
		 * Combo boxes fire a DESELECTED event before the SELECTED one, so the DESELECTED event is
		 * ignored. Picking the current type again is also ignored. When the user declines or
		 * changeLayout fails, the combo reverts to the current name. The event from that revert
		 * stops at the same-name check.
		 */
		public void itemStateChanged(ItemEvent e) {
			Object source = e.getSource();
			if(source == this.cbType) {
				if(e.getStateChange() != ItemEvent.SELECTED)
					return;
				String name = this.cbType.getSelectedItem().toString();
				if(name.equals(AbstractPortletLayout.this.getComponentName()))
					return;
				if(JOptionPane.showConfirmDialog(this, "Changer en " + name + " ?") == JOptionPane.YES_OPTION && changeLayout(name, element.getChild("container"))) {
					this.close(null);
				} else
					this.cbType.setSelectedItem(AbstractPortletLayout.this.getComponentName());
			}
		}
	}

	/**
	 * Edits the given container element in place. Every new layout element is inserted as its
	 * first child. Returns false for an unhandled name, or when the table column count is below 1.
	 * Otherwise it returns true, even if nothing changed.
	 */
	private static boolean changeLayout(String name, Element element) {
		Element layoutElement = element.getChild("layout");
		if(name.equals("S\u00e9quence") || name.equals("Encapsulation") || name.equals("Template interne") ||
				name.equals("Template externe") || name.equals("Document/Category") ||
				name.equals("Type de Document") || name.equals("Type de Folder") ||
				name.equals("Filtre de droits") || name.equals("Unknown"))
		{
			// Asks for a raw layout class name, prefilled with the current class or DefaultLayout.
			// An empty or unchanged answer leaves the element as it is. Zone attributes are kept
			// in this branch.
			if(name.equals("Unknown")) {
				String type;
				if(layoutElement != null)
					type = layoutElement.getAttributeValue("class");
				else
					type = "be.belvino.portlet.container.DefaultLayout";
				String newType = StringHelper.getStringOrNull(JOptionPane.showInputDialog(null, "", type));
				if(newType != null && !newType.equals(type)) {
					if(layoutElement != null)
						layoutElement.detach();
					element.addContent(0, layoutElement = new Element("layout"));
					layoutElement.setAttribute("class", newType);
				}
			} else {
				// "Séquence" ends up with no layout element, which loadContainer reads as a flow
				// layout. Every other name here gets a fresh element with its class.
				if(layoutElement != null)
					layoutElement.detach();
				if(!name.equals("S\u00e9quence")) {
					element.addContent(0, layoutElement = new Element("layout"));
					if(name.equals("Document/Category"))
						layoutElement.setAttribute("class", "be.belvino.portlets.layout.DocumentCategoryOtherLayout");
					else if(name.equals("Type de Document"))
						layoutElement.setAttribute("class", "be.belvino.portlets.layout.DocumentTypeLayout");
					else if(name.equals("Type de Folder"))
						layoutElement.setAttribute("class", "be.belvino.portlets.layout.CategoryTypeLayout");
					else if(name.equals("Encapsulation"))
						layoutElement.setAttribute("class", "be.belvino.portlets.layout.EncapsulateLayout");
					else if(name.equals("Template interne"))
						layoutElement.setAttribute("class", "be.belvino.portlets.layout.TemplateLayout");
					else if(name.equals("Template externe"))
						layoutElement.setAttribute("class", "be.belvino.portlets.layout.ExternalTemplateLayout");
					else if(name.equals("Filtre de droits"))
						layoutElement.setAttribute("class", "be.belvino.portlets.layout.CheckRightLayout");
				}

				// ON supprime les attributs
				for(Element child : (List<Element>)element.getChildren("component"))
					child.removeAttribute("zone");
			}
		} else if(name.equals("Onglets")) {
			// Creates one tab per component, with zones zone1, zone2 and so on. For example, three
			// components give tabs zone1..zone3, each matched to its component.
			if(layoutElement != null)
				layoutElement.detach();
			element.addContent(0, layoutElement = new Element("layout"));
			layoutElement.setAttribute("class", "be.belvino.portlets.layout.TabbedLayout");
			int count = 1;
			for(Iterator<Element> iterator = element.getChildren("component").iterator(); iterator.hasNext(); ++count) {
				String str = "zone" + count;
				layoutElement.addContent(new Element("tab").setAttribute("zone", str));
				iterator.next().setAttribute("zone", str);
			}
		} else if(name.equals("Bordure")) {
			if(layoutElement != null)
				layoutElement.detach();
			element.addContent(0, layoutElement = new Element("layout"));
			layoutElement.setAttribute("class", "be.belvino.portlets.layout.BorderLayout");
			// Components beyond five go to the center. With 7 components, delta is 2, giving head,
			// left, center, center, center, right, foot. With 3 components they get head, left,
			// center.
			List<Element> components = element.getChildren("component");
			int count = 0;
			int delta = components.size();
			if(delta > 5)
				delta = delta - 5;
			else
				delta = 0;
			for(Iterator<Element> iterator = components.iterator(); iterator.hasNext(); ++count) {
				String str;
				if(count <= 0)
					str = "head";
				else if(count <= 1)
					str = "left";
				else if(count - delta <= 2)
					str = "center";
				else if(count - delta <= 3)
					str = "right";
				else
					str = "foot";
				iterator.next().setAttribute("zone", str);
			}
		} else if(name.equals("Table")) {
			// A column count below 1 aborts before the element is modified. The row count is the
			// ceiling of components divided by columns, and at least 1. For example, 5 components
			// in 2 columns give 3 rows with zones "1,1" to "3,2", and cell "3,2" stays empty.
			int count = StringHelper.parseInt(JOptionPane.showInputDialog("Nombre de colonnes : ", "2"), 0);
			if(count < 1)
				return false;
			List<Element> components = element.getChildren("component");
			int rowCount = Math.max(1, (int) Math.round(Math.ceil((double)components.size() / count)));
			if(layoutElement != null)
				layoutElement.detach();
			element.addContent(0, layoutElement = new Element("layout"));
			layoutElement.setAttribute("class", "be.belvino.portlets.layout.TableLayout");
			Element table = new Element("table")
				.setAttribute("rows", String.valueOf(rowCount))
				.setAttribute("columns", String.valueOf(count));
			for(int i=1; i<=rowCount; i++) {
				Element row = new Element("tr");
				for(int j=1; j<=count; j++)
					row.addContent(new Element("td")
						.setAttribute("zone", i+","+j));
				table.addContent(row);
			}
			layoutElement.addContent(table);
			Iterator<Element> iterator = components.iterator();
			for(int i=1; i<=rowCount; i++)
				for(int j=1; j<=count; j++) {
					// The break leaves only the inner loop. The remaining outer passes find the
					// iterator empty at once, so they assign nothing.
					if(!iterator.hasNext())
						break;
					iterator.next().setAttribute("zone", i+","+j);
				}
		} else
			return false;
		return true;
	}
}
