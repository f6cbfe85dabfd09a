/*
 * A container layout that tags each child portlet with the zone document, category or other, or
 * with no zone, and filters the visible children with four radio buttons. itemStateChanged turns
 * the selected button into the selected zone, null for All, and asks the editor to refresh.
 * isVisible filters children by that zone, and changed normalizes a child's zone and gives unzoned
 * children the current filter. save writes the layout class back into the container.
 */
package be.belvino.portlets.editor;

import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jdom.Element;

final class PortletDocumentCategoryOtherLayout extends PortletFlowLayout
		implements ItemListener {
	public final static String NAME = "Document/Category";
	public final static String CLASS = "be.belvino.portlets.layout.DocumentCategoryOtherLayout";

	/**
	 * XML template for a new component whose container uses this layout.
	 */
	public final static String DEF = "<component>"
			+ "<container>" + "<layout class=\""
			+ PortletDocumentCategoryOtherLayout.CLASS + "\"/>"
			+ "</container>" + "</component>";

	public final static String ICON = "images/folder_opened.gif";

	private final JPanel panel = new JPanel(new BorderLayout());
	private final JRadioButton rbDoc;
	private final JRadioButton rbCat;
	private final JRadioButton rbOther;
	/**
	 * Null stands for the All filter; it starts null to match the initially selected All button.
	 */
	private String selected;

	PortletDocumentCategoryOtherLayout(PortletEditorComponent editor,
			Element container, Iterator<Element> iter, Element parent,
			String parentZone) throws Exception {
		super(editor, iter, parent, parentZone);

		final JPanel flow = new JPanel(new FlowLayout());
		panel.add(flow, BorderLayout.NORTH);

		ButtonGroup group = new ButtonGroup();

		flow.add(rbDoc = new JRadioButton("Doc", false));
		group.add(rbDoc);
		rbDoc.addItemListener(this);

		flow.add(rbCat = new JRadioButton("Cat", false));
		group.add(rbCat);
		rbCat.addItemListener(this);

		flow.add(rbOther = new JRadioButton("Other", false));
		group.add(rbOther);
		rbOther.addItemListener(this);

		final JRadioButton show_all;
		flow.add(show_all = new JRadioButton("All", true));
		group.add(show_all);
		show_all.addItemListener(this);

		panel.add(panelContent, BorderLayout.CENTER);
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
		// The empty-string entry is offered beside the three named zones; changed turns it, like
		// any unknown name, into no zone.
		return new String[] { "document", "category", "other", "" };
	}

	@Override
	JComponent getComponent() {
		return panel;
	}

	@Override
	Element save() throws Exception {
		Element out = super.save();
		// The layout element is inserted at index 0, so it is the container's first child.
		out.getChild("container").addContent(
				0,
				new Element("layout").setAttribute("class",
						PortletDocumentCategoryOtherLayout.CLASS));
		return addTransform(out);
	}

	@Override
	Dimension layout(int level) {
		super.layout(level);
		return panel.getPreferredSize();
	}

	@Override
	protected boolean isVisible(Wrapper w) {
		// With All selected every child shows. Otherwise an unzoned child shows under every
		// filter, and a zoned one only on an exact match.
		if (selected == null)
			return true;
		else if (w.zone == null)
			return true; // NON SPECIFIE == 'toujours montre'
		else
			return selected.equals(w.zone);
	}

	/**
	 * Button states are read directly rather than from the event, because the ButtonGroup fires
	 * both a deselect and a select; either event yields the same result.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (rbDoc.isSelected())
			selected = "document";
		else if (rbCat.isSelected())
			selected = "category";
		else if (rbOther.isSelected())
			selected = "other";
		else
			selected = null;
		editor.touch(false);
	}

	@Override
	protected void changed(Wrapper w) throws Exception {
		super.changed(w);
		// Example: zone "foo" or "" becomes null and then takes the current filter, such as
		// "category". With All selected it stays null.
		if (w.zone != null && !w.zone.equals("document")
				&& !w.zone.equals("category") && !w.zone.equals("other"))
			w.zone = null;
		if (w.zone == null)
			w.zone = selected;
	}
}
