/*
 * Edits a tabbed page layout in which each tab is a zone whose portlets sit in a flow layout
 * inside a Wrapper. The constructor reads the tab definitions, then groups the incoming component
 * elements by their zone attribute and loads each group into the matching tab. save() works the
 * other way round: it writes one tab element per tab in display order and moves each tab's
 * components up beside the layout, tagged with their zone. The wrappers map, keyed by zone, is
 * shared by construction, save(), changed() and layout(). The nested dialog edits the tab list in
 * its element tree through a table.
 */
package be.belvino.portlets.editor;

import be.belvino.util.Helper;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.jdom.Element;

final class PortletTabbedLayout extends AbstractPortletLayout {

    public static final String NAME = "Onglets";
    public static final String CLASS = "be.belvino.portlets.layout.TabbedLayout";
    public static final String ICON = "components/javax.swing.JTabbedPane.gif";
    /**
     * Template for a new tabbed layout with one tab in zone "1".
     */
    public static final String DEF = "<component><container><layout class=\"" + CLASS + "\"><tab zone=\"1\"/></layout></container></component>";
    private final JTabbedPane tabs;
    /**
     * Zones whose tab element carried hidden="true"; save() writes the flag back for those zones.
     */
    private final Set<String> hiddens;
    private String paramName;
    /**
     * Maps each zone name to the Wrapper that shows its tab; save() adds entries for tabs that had
     * no zone.
     */
    protected final HashMap<String, Wrapper> wrappers = new HashMap<String, Wrapper>();

    /**
     * e is the layout element with tab and optional paramName children, and i iterates the
     * component elements placed in its zones.
     */
    PortletTabbedLayout(PortletEditorComponent editor, Element e, Iterator<Element> i, Element f, String url) throws Exception {

        super(editor, new JTabbedPane(), f, url);

        paramName = StringHelper.getStringOrNull(e.getChildTextTrim("paramName"));

        tabs = (JTabbedPane) container;

        Element x;
        hiddens = new HashSet<String>();

        for (Iterator it = e.getChildren("tab").iterator(); it.hasNext();) {

            x = (Element) it.next();

            String zone = x.getAttributeValue("zone");

            if (zone == null) {

                throw new NullPointerException("zone");
            }

            // Each tab needs a zone, and zone names must be unique, since components are matched
            // to tabs by zone.
            if (wrappers.containsKey(zone)) {

                throw new IOException("zone already defined");
            }

            Wrapper w = new Wrapper(editor);

            wrappers.put(zone, w);

            w.zone = zone;

            String name = x.getAttributeValue("name");
            String title;

            // The tab title is the zone alone when the name is missing, empty or equal to the
            // zone; otherwise it is "zone: name", for example "2: Actualités".
            if (name == null || name.length() == 0 || name.equals(zone)) {

                title = zone;

            } else {

                w.setName(name);

                title = zone + ": " + name;
            }

            tabs.addTab(title, w);

            if ("true".equals(x.getAttributeValue("hidden"))) {

                hiddens.add(zone);
            }
        }

        // Components are collected per zone into a fresh container element, in document order, so
        // that each tab can be loaded from one iterator.
        Map<String, Element> map = new HashMap<String, Element>();

        while (i.hasNext()) {

            x = i.next();

            if (!x.getName().equals("component")) {

                throw new IOException("invalid content " + x);
            }

            // A component without a zone groups under the null key, which no wrapper has, so the
            // check below rejects it.
            String tab = x.getAttributeValue("zone");

            Element container = map.get(tab);

            if (container == null) {

                container = new Element("container");

                map.put(tab, container);
            }

            // Cloned because the originals still belong to the incoming tree, and JDOM requires an
            // element to have no parent before it is added elsewhere.
            container.addContent((Element) x.clone());
        }

        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {

            Map.Entry entry = (Map.Entry) it.next();

            String tab = (String) entry.getKey();

            Wrapper w = wrappers.get(tab);

            // Components that name a zone with no tab make the whole layout fail to load.
            if (w == null) {

                throw new IOException("invalid content " + tab);
            }

            // Only tabs that have components get content and the 2-pixel border here; empty tabs
            // keep an empty Wrapper.
            w.loadContent(new SimpleFlow(editor, ((Element) entry.getValue()).getChildren().iterator()));

            w.zone = tab;

            w.setBorder(new EmptyBorder(2, 2, 2, 2));
        }
    }

    Icon getIcon() {

        return ToolkitHelper.getIcon(ICON);
    }

    void changeState() {

        for (Iterator<Wrapper> it = wrappers.values().iterator(); it.hasNext();) {

            it.next().changeState();
        }
    }

    boolean shouldEncapsulatePortlets() {

        return true;
    }

    String getComponentName() {

        return NAME;
    }

    /**
     * Returns the zones in the order the tabs are shown, not the order of the map.
     */
    String[] getZones() {

        String[] zones = new String[tabs.getTabCount()];

        for (int i = 0; i < zones.length; i++) {

            zones[i] = ((Wrapper) tabs.getComponentAt(i)).zone;
        }

        return zones;
    }

    final JComponent getComponent() {

        return tabs;
    }

    boolean contains(Wrapper wrapper) {

        for (Iterator<Wrapper> it = wrappers.values().iterator(); it.hasNext();) {

            if (it.next().contains(wrapper)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Gives the wrapper back the zone it is registered under in the map, matched by identity; an
     * unregistered wrapper is left unchanged.
     */
    protected void changed(Wrapper wrapper) {

        for (Iterator it = wrappers.entrySet().iterator(); it.hasNext();) {

            Map.Entry entry = (Map.Entry) it.next();

            if (entry.getValue() == wrapper) {

                wrapper.zone = (String) entry.getKey();

                return;
            }
        }
    }

    /**
     * Builds the layout element, then for each tab in display order writes its tab element and
     * moves its components up to sit beside the layout, before wrapping everything in a component
     * element.
     */
    Element save() throws Exception {

        Element e = super.save();
        Element layout = new Element("layout").setAttribute("class", CLASS);
        e.addContent(layout);

        if (paramName != null) {

            layout.addContent(new Element("paramName").setText(paramName));
        }

        int count = tabs.getTabCount();

        for (int i = 0; i < count; i++) {

            Wrapper w = (Wrapper) tabs.getComponentAt(i);

            // A tab without a zone takes the smallest unused number: with zones "1" and "3" in use
            // it becomes "2" and is registered so the next such tab skips it.
            if (w.zone == null) {

                // give the tab the first unused zone number
                int j = 1;

                while (true) {

                    String c = String.valueOf(j);

                    if (!wrappers.containsKey(c)) {

                        w.zone = c;

                        wrappers.put(w.zone, w);

                        break;
                    }

                    j++;
                }
            }

            Element zone = new Element("tab").setAttribute("zone", w.zone);

            if (w.getName() != null) {

                zone.setAttribute("name", w.getName());
            }

            if (hiddens.contains(w.zone)) {

                zone.setAttribute("hidden", "true");
            }

            layout.addContent(zone);

            // The wrapper's own save result holds its components under a container child; a null
            // result or no container leaves the tab empty.
            Element ee = w.save();

            if (ee != null) {

                ee = ee.getChild("container");

                if (ee != null) {

                    for (Iterator it = ee.getChildren("component").iterator(); it.hasNext();) {

                        ee = (Element) it.next();

                        // Removing through the iterator detaches the component from the wrapper's
                        // container without breaking the loop, which JDOM requires before adding
                        // it to e.
                        it.remove();

                        ee.detach();

                        ee.setAttribute("zone", w.zone);

                        e.addContent(ee);
                    }
                }
            }
        }

        return addTransform(new Element("component").addContent(e));
    }

    /**
     * All tabs get one size, the largest of their laid-out sizes and at least 80 by 32, each laid
     * out 60 pixels narrower than the given width; sizes 200x100 and 150x300 give 200x300.
     */
    Dimension layout(int width) {

        Dimension dim = new Dimension(80, 32);

        for (Iterator<Wrapper> it = wrappers.values().iterator(); it.hasNext();) {

            Dimension dd = it.next().layout(width - 60);

            if (dd.width > dim.width) {

                dim.width = dd.width;
            }

            if (dd.height > dim.height) {

                dim.height = dd.height;
            }
        }

        for (Iterator<Wrapper> it = wrappers.values().iterator(); it.hasNext();) {

            Wrapper w = it.next();

            w.setPreferredSize(dim);

            w.setSize(dim);
        }

        // The width passed in is returned as is; only the height comes from the tabbed pane.
        return new Dimension(width, tabs.getPreferredSize().height);
    }

    protected DialogConfig getEditDialog(AbstractPortletLayout parent, Wrapper wrapper) throws Exception {

        return new DialogConfigTabbed(parent, wrapper);
    }

    /**
     * Flow layout used for the contents of one tab; it offers the tabbed layout's zones and has no
     * icon of its own.
     */
    private class SimpleFlow extends PortletFlowLayout {

        public SimpleFlow(PortletEditorComponent editor, Iterator<Element> i) throws Exception {

            super(editor, i, null, null);
        }

        String[] getZones() {

            return PortletTabbedLayout.this.getZones();
        }

        Icon getIcon() {

            return null;
        }

        protected DialogConfig getEditDialog(AbstractPortletLayout parent, Wrapper wrapper) throws Exception {

            return new DialogConfigLayout(parent, wrapper);
        }
    }

    /**
     * Dialog for the tabbed layout that adds a parameter name field and a table of tabs to the
     * general layout dialog.
     */
    protected class DialogConfigTabbed extends DialogConfigLayout {

        private final JTable table;
        private final JTextField tfparamName;
        private final JButton bUp;
        private final JButton bDown;
        private final JButton bDelete;

        DialogConfigTabbed(AbstractPortletLayout parent, Wrapper wrapper) throws Exception {

            super(parent, wrapper);

            // Pre-filled from container/layout/paramName of the dialog's element; close() stores
            // the trimmed text, or null when blank, in paramName.
            addToGeneralPanel("Nom de paramètre : ",
                    tfparamName = new JTextField(JDomHelper.getChildText(element, new String[]{"container", "layout", "paramName"})), 0.0);

            // The model works directly on the live list of tab elements, so every table edit
            // changes the dialog's element tree.
            Model model = new Model(element.getChild("container"));

            table = new JTable(model);
            table.getColumnModel().getColumn(0).setPreferredWidth(20);
            table.getSelectionModel().addListSelectionListener(model);
            JPanel p = new JPanel(new BorderLayout());
            Box b = Box.createVerticalBox();
            p.add(new JScrollPane(table), "Center");
            p.add(b, "East");
            addToGeneralPanel("Onglets : ", p, 1.0);

            b.add(bUp = new JButton(ToolkitHelper.getIcon("images/up16.gif")));
            bUp.addActionListener(model);
            b.add(bDown = new JButton(ToolkitHelper.getIcon("images/down16.gif")));
            bDown.addActionListener(model);
            b.add(bDelete = new JButton(ToolkitHelper.getIcon("images/cancel.gif")));
            bDelete.addActionListener(model);
            b.add(Box.createVerticalGlue());
            // Called with null to set the initial button state, since no row is selected yet.
            model.valueChanged(null);
            setVisible();
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            try {

                // Commits a pending cell edit before the dialog handles the action; getCellEditor
                // returns null when nothing is being edited, and the resulting exception is
                // ignored.
                table.getCellEditor().stopCellEditing();

            } catch (Exception ex) {
            }

            super.actionPerformed(e);
        }

        protected String close(boolean ok) throws Exception {

            if (ok) {

                PortletTabbedLayout.this.paramName = StringHelper.getStringTrimOrNull(tfparamName.getText());
            }

            return super.close(ok);
        }

        /**
         * Table model over the tab elements with one extra blank row at the end; typing a zone
         * into that row adds a tab. It also handles the up, down and delete buttons and keeps them
         * enabled only for a real tab row.
         */
        private final class Model extends AbstractTableModel implements ActionListener, ListSelectionListener {

            private final List<Element> tabs;

            Model(Element container) {

                tabs = container.getChild("layout").getChildren("tab");
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {

                switch (columnIndex) {

                    case 0:
                        return Integer.class;

                    case 1:
                        return String.class;

                    case 2:
                        return String.class;

                    case 3:
                        return Boolean.class;

                    default:
                        return null;
                }
            }

            @Override
            public String getColumnName(int column) {

                switch (column) {

                    case 0:
                        return "Position";

                    case 1:
                        return "Zone";

                    case 2:
                        return "Nom";

                    case 3:
                        return "Caché";

                    default:
                        return null;
                }
            }

            /**
             * The blank last row only allows the zone column; a real row allows zone, name and
             * hidden, never the position.
             */
            public boolean isCellEditable(int rowIndex, int columnIndex) {

                if (rowIndex == tabs.size()) {

                    return columnIndex == 1;
                }

                return columnIndex >= 1 && columnIndex <= 3;
            }

            public int getRowCount() {

                return tabs.size() + 1;
            }

            public int getColumnCount() {

                return 4;
            }

            public Object getValueAt(int rowIndex, int columnIndex) {

                if (columnIndex == 0) {

                    // Position is 1-based and shown for the blank row too; its other cells are
                    // empty.
                    return new Integer(rowIndex + 1);
                }

                if (rowIndex >= tabs.size()) {

                    return null;
                }

                Element tab = tabs.get(rowIndex);

                switch (columnIndex) {

                    case 1:
                        return tab.getAttributeValue("zone");

                    case 2:
                        return tab.getAttributeValue("name");

                    case 3:
                        // Boolean.valueOf turns a missing attribute into false.
                        return Boolean.valueOf(tab.getAttributeValue("hidden"));

                    default:
                        return null;
                }
            }

            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

                // The trimmed text is reused as the new zone or name; an empty string becomes
                // null.
                String zone = aValue.toString().trim();

                if (zone.length() == 0) {

                    zone = null;
                }

                if (Helper.equals(aValue, getValueAt(rowIndex, columnIndex))) {

                    return;
                }

                // A zone that is empty or already used by any tab is rejected without a message.
                if (columnIndex == 1) {

                    if (zone == null) {

                        return;
                    }

                    for (Iterator<Element> it = tabs.iterator(); it.hasNext();) {

                        if (zone.equals(it.next().getAttributeValue("zone"))) {

                            return;
                        }
                    }
                }

                // Editing the blank row adds a new tab element; the live list picks it up, so with
                // 2 tabs row 2 becomes a tab and a new blank row 3 appears.
                if (rowIndex == tabs.size()) {

                    if (columnIndex == 1) {

                        element.getChild("container").getChild("layout").
                                addContent(new Element("tab").setAttribute("zone", zone));

                        fireTableCellUpdated(rowIndex, columnIndex);
                        fireTableRowsInserted(rowIndex + 1, rowIndex + 1);
                    }

                } else {

                    Element tab = tabs.get(rowIndex);

                    if (columnIndex == 1) {

                        // Renaming a zone also retags the components assigned to the old zone, so
                        // they follow the tab.
                        String s = tab.getAttributeValue("zone");

                        if (s != null) {

                            // move the components of the renamed zone along with it
                            for (Iterator it = element.getChild("container").getChildren("component").iterator(); it.hasNext();) {

                                Element e = (Element) it.next();

                                if (s.equals(e.getAttributeValue("zone"))) {

                                    e.setAttribute("zone", zone);
                                }
                            }
                        }

                        tab.setAttribute("zone", zone);

                        fireTableCellUpdated(rowIndex, columnIndex);

                    } else if (columnIndex == 2) {

                        // An empty name removes the attribute, so the tab title falls back to the
                        // zone.
                        if (zone == null) {

                            tab.removeAttribute("name");

                        } else {

                            tab.setAttribute("name", zone);
                        }

                        fireTableCellUpdated(rowIndex, columnIndex);

                    } else if (columnIndex == 3) {

                        // Only a Boolean true sets hidden; anything else removes the attribute.
                        if (aValue instanceof Boolean && ((Boolean) aValue).booleanValue()) {

                            tab.setAttribute("hidden", "true");

                        } else {

                            tab.removeAttribute("hidden");
                        }
                    }
                }

            }

            public void valueChanged(ListSelectionEvent e) {

                if (e != null && e.getValueIsAdjusting()) {

                    return;
                }

                int row = table.getSelectedRow();

                // Buttons act only on real tab rows, never on the blank last row.
                boolean b = row >= 0 && row < tabs.size();

                bUp.setEnabled(b);
                bDown.setEnabled(b);
                bDelete.setEnabled(b);
            }

            public void actionPerformed(ActionEvent e) {

                int row = table.getSelectedRow();

                if (row < 0) {

                    return;
                }

                Element tab = tabs.get(row);

                try {

                    table.getCellEditor().stopCellEditing();

                } catch (Exception ex) {
                }

                // Moving swaps the two tab elements by detaching both and reinserting them in
                // reverse order in the live list; moving row 2 up puts it at 1 and the former row
                // 1 at 2, and the selection follows the moved tab.
                if (e.getSource() == bUp && row > 0) {

                    Element t = tabs.get(row - 1);

                    t.detach();
                    tab.detach();

                    tabs.add(row - 1, tab);
                    tabs.add(row, t);

                    fireTableRowsUpdated(row - 1, row);

                    table.getSelectionModel().setSelectionInterval(row - 1, row - 1);

                } else if (e.getSource() == bDown && row + 1 < tabs.size()) {

                    Element t = tabs.get(row + 1);

                    tab.detach();
                    t.detach();

                    tabs.add(row, t);
                    tabs.add(row + 1, tab);

                    fireTableRowsUpdated(row, row + 1);

                    table.getSelectionModel().setSelectionInterval(row + 1, row + 1);

                } else if (e.getSource() == bDelete) {

                    // Deleting a tab also removes every component assigned to its zone from the
                    // container.
                    tab.detach();
                    fireTableRowsDeleted(row, row);

                    String zone = tab.getAttributeValue("zone");

                    if (zone != null) {

                        for (Iterator it = DialogConfigTabbed.this.element.getChild("container").getChildren("component").iterator(); it.hasNext();) {

                            Element ee = (Element) it.next();

                            if (zone.equals(ee.getAttributeValue("zone"))) {

                                it.remove();
                            }
                        }
                    }

                    // The same index stays selected, which now points to the following tab or to
                    // the blank row.
                    table.getSelectionModel().setSelectionInterval(row, row);
                }
            }
        }
    }
}
