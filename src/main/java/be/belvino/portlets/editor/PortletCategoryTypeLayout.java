/*
 * Flow layout with a combo box above it that filters which children are shown, by zone name. The
 * combo lists "<default>" first, then the zones of the loaded children, then "<all>". New zones
 * from changed() are inserted just before "<all>". Every zone name seen is also recorded in a
 * static weak map shared by all instances, and getZones() offers those names sorted.
 */
package be.belvino.portlets.editor;

import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.verifier.XmlTagInputVerifier;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.WeakHashMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.jdom.Element;

final class PortletCategoryTypeLayout extends PortletFlowLayout implements ItemListener {

	/**Le nom du layout*/
	public static final String NAME = "Type de Folder";
	/**La classe du layout*/
	public static final String CLASS = "be.belvino.portlets.layout.CategoryTypeLayout";
	/**La déclaration de par défaut du layout*/
	public static final String DEF = "<component><container><layout class=\"be.belvino.portlets.layout.CategoryTypeLayout\"/></container></component>";
	public static final String ICON = "images/document.gif";

	/**
	 * Only the keys matter. Being a WeakHashMap, an entry can disappear once its string key is no
	 * longer strongly referenced elsewhere.
	 */
	private final static WeakHashMap<String, Object> allZoneNames = new WeakHashMap<String, Object>();
	private final static String ALL = "<all>";
	private final static String DEFAULT = "<default>";

	private final JPanel panel;
	private final DefaultComboBoxModel model;
	private final JComboBox combo;
	private String selected = ALL;

	PortletCategoryTypeLayout(PortletEditorComponent editor, Element elem,
		Iterator<Element> iter, Element parent, String arg)
		throws Exception {
		super(editor, iter, parent, arg);
		panel = new JPanel(new BorderLayout());
		model = new DefaultComboBoxModel();
		// "<default>" stands for children without a zone and stays first; "<all>" is added last
		// and has to stay last.
		model.addElement(DEFAULT);
		for (Wrapper w : wrappers) {
			if (w.zone!=null) {
				if (model.getIndexOf(w.zone)<0) {
					model.addElement(w.zone);
					allZoneNames.put(w.zone, Boolean.TRUE);
				}
			}
		}
		// Puts the empty string among the recorded names, so getZones can offer it (sorted first).
		allZoneNames.put("", PortletCategoryTypeLayout.class);
		model.addElement(ALL);
		panel.add(combo = new JComboBox(model), BorderLayout.NORTH);
		// Starts on "<all>", matching the initial value of selected. The listener is added only
		// afterwards, so this selection does not call editor.touch.
		combo.setSelectedIndex(model.getIndexOf(ALL));
		panel.add(panelContent, BorderLayout.CENTER);
		combo.addItemListener(this);
	}

	String getComponentName() {
		return NAME;
	}

	Icon getIcon() {
		return ToolkitHelper.getIcon(ICON);
	}

	boolean shouldEncapsulatePortlets(){
		return true;
	}

	String [] getZones() {
		// Names from every instance, sorted alphabetically by the TreeSet.
		TreeSet<Object> set = new TreeSet<Object>();
		for (Object o : allZoneNames.keySet()) {
			set.add(o);
		}
		return set.toArray(new String[set.size()]);
	}

	protected void modifyZoneCombo(JComboBox combo) {
		// Lets the user type a new zone name, with an XmlTagInputVerifier attached to the combo's
		// text editor.
		combo.setEditable(true);
		new XmlTagInputVerifier((JTextComponent)combo.getEditor().getEditorComponent(), false);
	}

	JComponent getComponent() {
		return panel;
	}

	Element save()
		throws Exception {
		Element e = super.save();
		// The layout element goes in at index 0, ahead of the children that super.save() wrote
		// into the container.
		e.getChild("container").addContent(0, new Element("layout").setAttribute("class",CLASS));
		return addTransform(e);
	}

	Dimension layout(int suggestedWidth) {
		super.layout(suggestedWidth);
		// super.layout places the children in panelContent; the returned size is the outer
		// panel's, combo included.
		return panel.getPreferredSize();
	}

	/**
	 * For example, with "<default>" selected, only children with a null zone show; with "east"
	 * selected, only zone "east".
	 */
	protected boolean isVisible(Wrapper w) {
		if (selected.equals(ALL)) return true;
		if (w.zone==null) {
			return selected.equals(DEFAULT);
		}
		return w.zone.equals(selected);
	}

	public void itemStateChanged(ItemEvent e) {
		selected = (String)combo.getSelectedItem();
		editor.touch(false);
	}

	protected void changed(Wrapper w) throws Exception {
		super.changed(w);
		if (w.zone!=null) {
			if (model.getIndexOf(w.zone)<0) {
				// Inserted at size-1 so "<all>" stays the last entry.
				model.insertElementAt(w.zone, model.getSize() - 1);
				allZoneNames.put(w.zone, Boolean.TRUE);
			}
		}
	}

}
