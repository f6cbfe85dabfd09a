/*
 * Edits a grid layout of portlets. A Table reads the cell definitions and, through the
 * Table.Context callbacks load and save, each cell becomes a Wrapper. That Wrapper is stored in
 * wrappers under its "row,col" zone and added to a panel that has no layout manager. The
 * constructor then fills each zone with the portlet elements that name it. layout computes column
 * widths, row heights and cell positions, and paint reuses them to draw the cell borders. save
 * writes the table back followed by the content of each zone, and the nested dialog edits the grid
 * shape on a separate Table, renumbering the portlets' zones when it closes with saving.
 */
package be.belvino.portlets.editor;

import be.belvino.util.Code;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.table.Table;
import be.belvino.util.table.TableEditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Composant grille
 *
 */
final class PortletTableLayout extends AbstractPortletLayout implements Table.Context {
    /**
     * Nom a afficher.
     */
    public static final String NAME = "Table";
    /**
     * Nom de la classe code java pour executer la grille.
     */
    public static final String CLASS = "be.belvino.portlets.layout.TableLayout";

    /**
     * XML de definition
     */
    public static final String DEF = "<component>" +
            "<container>" +
            "<layout class=\"" + CLASS + "\">" +
            "<table rows=\"2\" columns=\"2\">" +
            "<tr><td zone=\"1,1\"/>>" +
            "<td zone=\"1,2\"/></tr>" +
            "<tr><td zone=\"2,1\"/><td zone=\"2,2\"/></tr>" +
            "</table>" +
            "</layout>" +
            "</container>" +
            "</component>";

    /**
     * Icone a afficher.
     */
    public static final String ICON = "images/table.gif";

    /**
     * The same panel handed to the superclass as the container; wrappers are added to it and
     * placed by layout at absolute coordinates, since it has no layout manager.
     */
    private final JPanel panelContent;
    /**
     * Zone key to cell Wrapper: filled by load, re-keyed by save(Object, Element, int, int), and
     * looked up by zone in the constructor and the dialog. A wrapper loaded without a zone
     * attribute sits under the null key, which save() skips.
     */
    private HashMap<String, Wrapper> wrappers = new HashMap<String, Wrapper>();
    /**
     * Grid read from the definition's table element; its cells carry the Wrappers returned by
     * load. widths and heights are only set by layout, and paint reads them.
     */
    private Table table;
    // tailles des colonnes
    private int[] widths;
    // tailles des lignes
    private int[] heights;

    /**
     * Each element from portlets must be a component whose zone names an existing cell, otherwise
     * an IOException is thrown. The lookup relies on the Table built just before having registered
     * one Wrapper per zone through load.
     */
    PortletTableLayout(PortletEditorComponent parent, Element definition, Iterator<Element> portlets, Element config, String prefix)
            throws Exception {
        // A JPanel with a null layout manager, so that layout can place each wrapper at the
        // coordinates it computes.
        super(parent, new JPanel(null), config, prefix);
        panelContent = (JPanel) container;
        table = new Table(this, definition.getChild("table"));
        while (portlets.hasNext()) {
            Element gpe = portlets.next();
            if (!gpe.getName().equals("component")) throw new IOException("invalid content " + gpe);
            String key = gpe.getAttributeValue("zone");
            Wrapper wrapper = wrappers.get(key);
            if (wrapper == null) throw new IOException("invalid content " + key);
            // A zone that already holds a flow layout simply gets the new component appended to
            // it.
            boolean flow = wrapper.getContent() instanceof PortletFlowLayout;
            if (flow) ((PortletFlowLayout) wrapper.getContent()).add(gpe);
            else if (wrapper.getContent() != null) {
                // la zone est deja occupee : on regroupe les composants dans un flow
                wrapper = new Wrapper(parent);
                // Two components target the same zone, so a temporary wrapper loaded from an empty
                // container is used as a flow. It receives the zone's current content and then the
                // new component, and its saved XML is loaded back into the zone's own wrapper, so
                // the map entry and the panel child stay the same object. For example, two
                // components with zone "1,2" end up as one flow holding both.
                wrapper.load(new SAXBuilder().build(new StringReader("<component><container/></component>")).getRootElement());
                ((PortletFlowLayout) wrapper.getContent()).add(wrappers.get(key).save());
                ((PortletFlowLayout) wrapper.getContent()).add(gpe);
                wrappers.get(key).load(wrapper.save());
            } else wrappers.get(key).load(gpe);
        }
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
        return null;
    }

    @Override
    JComponent getComponent() {
        return panelContent;
    }

    @Override
    boolean contains(Wrapper wrapper) {
        // True when any cell wrapper holds the given wrapper, searched recursively through each
        // child's own contains.
        for (Wrapper child : wrappers.values()) if (child.contains(wrapper)) return true;
        return false;
    }

    @Override
    protected void changed(Wrapper wrapper) {
        // Reverse lookup by identity: it gives the wrapper the key it is stored under, and leaves
        // zone untouched when the wrapper isn't in this grid.
        for (Map.Entry<String, Wrapper> entry : wrappers.entrySet()) {
            if (entry.getValue() == wrapper) {
                wrapper.zone = entry.getKey();
                break;
            }
        }
    }

    @Override
    void changeState() {
        for (Wrapper wrapper : wrappers.values()) wrapper.changeState();
    }

    @Override
    Element save() throws Exception {
        // table.save() runs before the loop because the Context save callback removes and re-puts
        // entries in wrappers, which would break iteration over entrySet. Each wrapper's zone is
        // then reset from its key. The null key is skipped, and a wrapper whose save returns null
        // adds nothing, so an empty cell is described only by the table element.
        Element root = super.save();
        Element layout = new Element("layout").setAttribute("class", CLASS);
        layout.addContent(table.save());
        root.addContent(layout);
        for (Map.Entry<String, Wrapper> entry : wrappers.entrySet()) {
            Wrapper wrapper = entry.getValue();
            wrapper.zone = entry.getKey();
            if (wrapper.zone == null) continue;
            Element content = wrapper.save();
            if (content != null) root.addContent(content.setAttribute("zone", wrapper.zone));
        }
        return addTransform(new Element("component").addContent(root));
    }

    @Override
    Dimension layout(int availableWidth) {
        // tailles des colonnes est le max de chaque cellule divisé par le nb de colonnes (approximatif)
        widths = new int[table.getCols()];
        // Three passes over the cells: column widths, then row heights measured at the final
        // column widths, then positions. The returned width is never larger than availableWidth.
        Table.CellIterator iter1 = table.iterator();
        while (iter1.hasNext()) {
            Table.Cell cell = (Table.Cell) iter1.next();
            Wrapper wrapper = (Wrapper) cell.object;
            // A cell spanning several columns claims an equal share in each of them: a cell 300
            // wide over 2 columns claims 150 per column, and each column keeps the largest claim
            // it receives.
            int width = wrapper.layout(availableWidth).width / cell.cols;
            for (int i = 0; i < cell.cols; i++) {
                int col = iter1.getCol() + i;
                if (width >= widths[col]) {
                    widths[col] = width;
                }
            }
        }
        // si tailles trop grande, on ajuste
        int panelWidth = 0;
        for (int i = 0; i < widths.length; i++) panelWidth += widths[i];
        // Proportional shrink with integer division: widths 400 and 200 with availableWidth 300
        // give 400*300/600 = 200 and 200*300/600 = 100. Rounding down can leave the sum slightly
        // below availableWidth, which is still reported as the width.
        if (panelWidth > availableWidth) {
            for (int i = 0; i < widths.length; i++) widths[i] = widths[i] * availableWidth / panelWidth;
            panelWidth = availableWidth;
        }
        // idem
        heights = new int[table.getRows()];
        Table.CellIterator iter2 = table.iterator();
        while (iter2.hasNext()) {
            Table.Cell cell = (Table.Cell) iter2.next();
            Wrapper wrapper = (Wrapper) cell.object;
            int width = 0;
            // Heights are measured at the width the cell will really get, the sum of its scaled
            // columns. A cell spanning several rows shares its height equally among them, as
            // columns do above.
            for (int i = 0; i < cell.cols; i++) width += widths[iter2.getCol() + i];
            int height = wrapper.layout(width).height / cell.rows;
            for (int i = 0; i < cell.rows; i++) {
                int row = iter2.getRow() + i;
                if (height >= heights[row]) {
                    heights[row] = height;
                }
            }
        }
        // on définit les tailles et positions
        Table.CellIterator iter = table.iterator();
        while (iter.hasNext()) {
            Table.Cell cell = (Table.Cell) iter.next();
            Wrapper wrapper = (Wrapper) cell.object;
            int x = 0;
            int y = 0;
            // x and y are the sums of the widths and heights of the columns and rows before the
            // cell; for example, column 2 with widths {100, 80} starts at x = 180.
            for (int i = iter.getCol() - 1; i >= 0; i--) {
                x += widths[i];
            }
            for (int i = iter.getRow() - 1; i >= 0; i--) {
                y += heights[i];
            }
            wrapper.setLocation(x, y);
            // The wrapper takes its preferred size, not the cell size, so it can be smaller than
            // the border paint draws for the cell.
            wrapper.setSize(wrapper.getPreferredSize());
        }
        int panelHeight = 0;
        for (int i = 0; i < heights.length; i++) panelHeight += heights[i];
        return new Dimension(panelWidth, panelHeight);
    }

    @Override
    protected void paint(Graphics2D g, int x, int y) {
        // on affiche le bord des cellules
        g.setPaint(Color.black);
        // Uses the widths and heights from the latest layout call, so layout must have run first.
        // Each rectangle starts at the same prefix sums as the wrapper positions, offset by x and
        // y, and spans the cell's columns and rows.
        Table.CellIterator iter1 = table.iterator();
        while (iter1.hasNext()) {
            Table.Cell cell = (Table.Cell) iter1.next();
            int ax = x;
            int ay = y;
            int aw = 0;
            int ah = 0;
            for (int i = iter1.getCol() - 1; i >= 0; i--) {
                ax += widths[i];
            }
            for (int i = iter1.getRow() - 1; i >= 0; i--) {
                ay += heights[i];
            }
            for (int i = cell.cols - 1; i >= 0; i--) {
                aw += widths[iter1.getCol() + i];
            }
            for (int i = cell.rows - 1; i >= 0; i--) {
                ah += heights[iter1.getRow() + i];
            }
            g.drawRect(ax, ay, aw, ah);
        }
    }

    // Table.Context
    @Override
    public Object load(Element gpe) throws Exception {
        // Builds an empty Wrapper for a cell element and copies its optional class and id
        // attributes into the wrapper's properties. It registers the wrapper under its zone and
        // adds it to the panel; the returned wrapper becomes the cell's object.
        Wrapper wrapper = new Wrapper(editor);
        wrapper.zone = gpe.getAttributeValue("zone");
        String a1 = gpe.getAttributeValue("class");
        if (a1 != null) wrapper.setProperty("class", a1);
        String a2 = gpe.getAttributeValue("id");
        if (a2 != null) wrapper.setProperty("id", a2);
        wrappers.put(wrapper.zone, wrapper);
        panelContent.add(wrapper);
        return wrapper;
    }

    @Override
    public void save(Object object, Element element, int row, int col) {
        // Zones are 1-based "row,col": row 0, column 2 becomes "1,3". An empty cell only gets the
        // zone attribute.
        String zone = (row + 1) + "," + (col + 1);
        element.setAttribute("zone", zone);
        if (object != null) {
            Wrapper wrapper = (Wrapper) object;
            String a1 = wrapper.getProperty("class");
            if (a1 != null) element.setAttribute("class", a1);
            String a2 = wrapper.getProperty("id");
            if (a2 != null) element.setAttribute("id", a2);
            // reset key in hashmap
            wrappers.remove(wrapper.zone);
            wrapper.zone = zone;
            wrappers.put(wrapper.zone, wrapper);
        }
    }

    @Override
    public String toString(Object o) {
        Wrapper wrapper = (Wrapper) o;
        // Returns the content's display name, or null for a missing wrapper or an empty cell.
        if (wrapper == null) return null;
        if (wrapper.getContent() == null) return null;
        return wrapper.getContent().getComponentName();
    }
    // fin Table.Context

    /**
     * Fenetre de config de la taille de la grille
     */
    @Override
    protected AbstractPortletComponent.DialogConfig getEditDialog(AbstractPortletLayout layout, Wrapper wrapper) throws Exception {
        return new DialogConfigTable(layout, wrapper);
    }

    /**
     * Edits the grid shape on a second Table built from the dialog's element. Its cells hold Code
     * values pairing a zone with its content name instead of live wrappers, so the grid in use
     * changes only through the rewritten XML.
     */
    protected class DialogConfigTable extends AbstractPortletLayout.DialogConfigLayout implements Table.Context {
        private final TableEditor tableEditor;
        /**
         * Maps each old zone to its new zone; save fills it while close writes the edited table.
         */
        private HashMap<String, String> convert = new HashMap<>();

        DialogConfigTable(AbstractPortletLayout layout, Wrapper wrapper) throws Exception {
            super(layout, wrapper);
            Table table = new Table(this, element.getChild("container").getChild("layout").getChild("table"));
            tableEditor = new TableEditor(table);
            addToGeneralPanel("Grille : ", tableEditor, 1.0);
            setVisible();
        }

        // Table.Context
        @Override
        public Object load(Element gpe) throws Exception {
            String zone = gpe.getAttributeValue("zone");
            Wrapper wrapper = PortletTableLayout.this.wrappers.get(zone);
            // A null cell object adds no entry to convert, so close removes any element that still
            // names this zone.
            if (wrapper == null) return null;
            if (wrapper.getContent() == null) return null;
            return new Code(zone, wrapper.getContent().getComponentName());
        }

        @Override
        public void save(Object object, Element element, int row, int col) throws Exception {
            String id = (row + 1) + "," + (col + 1);
            if (object != null) {
                Code code = (Code) object;
                // Records where the cell from an old zone now sits: a cell from "1,2" written at
                // row 1, column 0 maps "1,2" to "2,1".
                convert.put(code.id, id);
            }
            element.setAttribute("zone", id);
        }

        @Override
        public String toString(Object o) {
            return ((Code) o).name;
        }
        // fin Table.Context

        @Override
        protected String close(boolean saveParams) throws Exception {
            // convert is cleared first so that only the mappings produced by this save are used.
            // The new table element replaces the old one in the layout. Every other container
            // child with a zone is then renamed to its cell's new zone, or removed when that cell
            // no longer exists; children without a zone are kept.
            if (saveParams) {
                // clean
                convert.clear();
                // on (re)ecrit la grille
                Element table = tableEditor.table.save();
                // chargement du contenu
                Element container = element.getChild("container");
                // mise a jour de la definition du layout
                Element layout = container.getChild("layout");
                layout.getChild("table").detach();
                layout.addContent(table);
                // on remap le contenu
                Iterator<?> iter2 = container.getChildren().iterator();
                while (iter2.hasNext()) {
                    Element gpe = (Element) iter2.next();
                    if (gpe.getName().equals("layout")) // deja mis a jour
                        continue;
                    String key = gpe.getAttributeValue("zone");
                    if (key == null) continue;
                    String goal = convert.get(key);
                    if (goal == null) iter2.remove();
                    else gpe.setAttribute("zone", goal);
                }
            }
            return super.close(saveParams);
        }
    }
}
