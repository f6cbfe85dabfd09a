/*
 * A container layout whose children carry free-form document-type zone names, with a combo box
 * that filters which children are visible. The combo lists <default>, each distinct child zone,
 * then <all>, and starts on <all>. Zone names are also collected in a static weak map shared by
 * all instances, so getZones offers every name seen by any instance. changed adds newly typed
 * zones to the combo just before <all>.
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

final class PortletDocumentTypeLayout extends PortletFlowLayout implements
		ItemListener {
	public final static String NAME = "Type de Document";
	public final static String CLASS = "be.belvino.portlets.layout.DocumentTypeLayout";

	public final static String DEF = "<component>"
			+ "<container>" + "<layout class=\""
			+ PortletDocumentTypeLayout.CLASS + "\"/>" + "</container>"
			+ "</component>";

	public final static String ICON = "images/document.gif";

	private final JPanel p;
	private final DefaultComboBoxModel model;
	private final JComboBox combo;
	private String selected = ALL;
	/**
	 * Shared across instances. Weak keys let names that nothing else references drop out, and the
	 * values only mark presence.
	 */
	private final static WeakHashMap<String, Object> allZoneNames = new WeakHashMap<String, Object>();
	private final static String ALL = "<all>", DEFAULT = "<default>";

	PortletDocumentTypeLayout(PortletEditorComponent editor,
			Element container, Iterator<Element> iter, Element parent,
			String parentZone) throws Exception {
		super(editor, iter, parent, parentZone);
		p = new JPanel(new BorderLayout());

		model = new DefaultComboBoxModel();
		model.addElement(DEFAULT);
		for (Wrapper w : wrappers) {
			// getIndexOf compares with equals, so duplicates are skipped. Example: child zones a,
			// b, a give <default>, a, b, <all>.
			if (w.zone != null && model.getIndexOf(w.zone) < 0) {
				model.addElement(w.zone);
				allZoneNames.put(w.zone, Boolean.TRUE);
			}
		}

		// The empty name is always among the zones getZones returns.
		allZoneNames.put("", PortletDocumentTypeLayout.class);
		model.addElement(ALL);
		p.add(combo = new JComboBox(model), BorderLayout.NORTH);
		// The selection is set before the listener is added, so this does not call
		// itemStateChanged; selected already holds <all>.
		combo.setSelectedIndex(model.getIndexOf(ALL));

		p.add(panelContent, BorderLayout.CENTER);
		combo.addItemListener(this);
	}

	@Override
	String getComponentName() {
		return NAME;
	}

	@Override
	Icon getIcon() {
		return ToolkitHelper.getIcon(ICON);
	}

	@Override
	boolean shouldEncapsulatePortlets() {
		return true;
	}

	@Override
	String[] getZones() {
		// The TreeSet sorts and removes duplicates, so the empty name comes first.
		TreeSet<String> t = new TreeSet<String>();
		// do not use model to exclude 'default' and 'all'
		for (Object s : allZoneNames.keySet())
			t.add((String) s);
		return t.toArray(new String[t.size()]);
	}

	@Override
	protected void modifyZoneCombo(JComboBox combo) {
		// Editable, so zone names beyond the listed ones can be typed; the combo's text field gets
		// an XmlTagInputVerifier.
		combo.setEditable(true);
		new XmlTagInputVerifier((JTextComponent) combo.getEditor()
				.getEditorComponent(), false);
	}

	@Override
	JComponent getComponent() {
		return p;
	}

	@Override
	Element save() throws Exception {
		Element out = super.save();
		out.getChild("container").addContent(
				0,
				new Element("layout").setAttribute("class",
						PortletDocumentTypeLayout.CLASS));
		return addTransform(out);
	}

	@Override
	Dimension layout(int level) {
		super.layout(level);
		return p.getPreferredSize();
	}

	@Override
	protected boolean isVisible(Wrapper w) {
		// Example: selecting "a" shows only children whose zone equals "a", and <all> shows
		// everything.
		if (selected.equals(ALL))
			return true;
		else if (w.zone == null)
			return selected.equals(DEFAULT); // NON SPECIFIE == 'default'
		else
			return w.zone.equals(selected);
	}

	public void itemStateChanged(ItemEvent e) {
		selected = (String) combo.getSelectedItem();
		editor.touch(false);
	}

	@Override
	protected void changed(Wrapper w) throws Exception {
		super.changed(w);
		if (w.zone != null && model.getIndexOf(w.zone) < 0) {
			// Inserting at size minus one keeps <all> last. Example: [<default>, a, b, <all>] plus
			// c becomes [<default>, a, b, c, <all>].
			model.insertElementAt(w.zone, model.getSize() - 1);
			allZoneNames.put(w.zone, Boolean.TRUE);
		}
	}
}
