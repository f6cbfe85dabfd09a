/*
 * Shows an XML reply as a sortable table in which some cells act as links. `updateContent` parses
 * the reply and rebuilds `Model` from it. A cell with an `action` attribute becomes a `Pair` of an
 * `Action` and its text. `Renderer` draws such cells as blue links and, through mouse listeners on
 * the table, runs the cell's action when clicked. The actions open or create a document in
 * `Editor` and reload the table if the edit returns true.
 */
package be.belvino.ui.player.datadisplay;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.util.FormItem;
import be.belvino.util.StringHelper;
import be.belvino.util.data.Pair;
import be.belvino.util.swing.SimpleSortingTableModel;
import be.belvino.xml.edit.Editor;
import be.belvino.xml.text.form.swing.SwingItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DataFromURLTable extends AbstractDataFromURL implements SwingItem.LargeText {
  public DataFromURLTable() {
    // Builds the initial layout, because the superclass constructor does not call
    // `updateInterface`.
    super();
    table.setModel(model);
    table.setDefaultRenderer(String.class, new Renderer());
    updateInterface();
  }

  public int getAutoResizeMode() {
    return table.getAutoResizeMode();
  }

  public void setAutoResizeMode(int mode) {
    table.setAutoResizeMode(mode);
  }

  public boolean getShowHorizontalLines() {
    return table.getShowHorizontalLines();
  }

  public void setShowHorizontalLines(boolean showHorizontalLines) {
    table.setShowHorizontalLines(showHorizontalLines);
  }

  public boolean getShowVerticalLines() {
    return table.getShowVerticalLines();
  }

  public void setShowVerticalLines(boolean showVerticalLines) {
    table.setShowVerticalLines(showVerticalLines);
  }

  public int getRowHeight() {
    return table.getRowHeight();
  }

  public void setRowHeight(int height) {
    table.setRowHeight(height);
  }

  public int getRowMargin() {
    return table.getRowMargin();
  }

  public void setRowMargin(int margin) {
    table.setRowMargin(margin);
  }

  @Override
  protected void updateInterface() {
    // Rebuilds the whole panel each time, because `setParameters` can add or remove the parameters
    // button.
    removeAll();
    JToggleButton parametersbutton = getParametersButton();
    if (parametersbutton == null) {
      // no parameter to show
      add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      add(getUpdateButton(), new GridBagConstraints(0, 1, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
    }
    else {
      // The table spans both columns. The update button sits to the east of column 0 and the
      // parameters button to the west of column 1, so the two meet at the center.
      add(new JScrollPane(table), new GridBagConstraints(0, 0, 2, 1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      add(getUpdateButton(), new GridBagConstraints(0, 1, 1, 1, 1d, 0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
      add(parametersbutton, new GridBagConstraints(1, 1, 1, 1, 1d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 0), 0, 0));
    }
  }

  protected void updateContent(String content) throws Exception {
    SAXBuilder builder = new SAXBuilder();
    // external entities and DTDs are never fetched
    builder.setEntityResolver(new EntityResolver() {
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
      }
    });
    // Parse errors and bad action attributes throw from here and are reported by the caller's
    // error handling.
    DataFromURLTable.this.model.update(builder.build(new StringReader(content)));
    // This method can run on the background update thread, so the structure event is posted to the
    // event thread in that case.
    if (SwingUtilities.isEventDispatchThread()) {
      DataFromURLTable.this.model.fireTableStructureChanged();
    }
    else {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          DataFromURLTable.this.model.fireTableStructureChanged();
        }
      });
    }
  }

  /**
   * A link target attached to a table cell, run when the cell is clicked.
   */
  private abstract class Action {
    abstract void runAction() throws Exception;

  }

  private class Model extends SimpleSortingTableModel {
    Model(JTable table) {
      super(table);
    }

    /**
     * Expects a root holding an optional first `rows` element and then `row` elements. Each of
     * those holds `col` children. For example, `<r><rows><col>Name</col></rows><row><col
     * action="open" idd="7">Doc</col></row></r>` gives a header `Name` and one linked cell.
     */
    synchronized void update(Document doc) {
      datas.clear();
      columns = null;
      Iterator<?> iterator = doc.getRootElement().getChildren().iterator();
      Element element;
      if (iterator.hasNext()) {
        element = (Element)iterator.next();
        // Only the first child is checked for `rows`. A later `rows` is skipped as a non-row.
        if (element.getName().equals("rows")) {
          List<?> children = element.getChildren("col");
          columns = new String[children.size()];
          for (int i = 0; i < columns.length; i++) {
            columns[i] = ((Element)children.get(i)).getTextTrim();
          }
          if (iterator.hasNext()) element = (Element)iterator.next();
          else element = null;
        }
        while (element != null) {
          if (element.getName().equals("row")) {
            List<?> children = element.getChildren("col");
            Object array[] = new Object[children.size()];
            for (int i = 0; i < array.length; i++) {
              Element col = (Element)children.get(i);
              array[i] = col.getTextTrim();
              Action action = createAction(col);
              if (action != null) {
                // Keeps the action and the displayed text together, so they move as one when rows
                // are swapped.
                array[i] = new Pair<Action>(action, (String)array[i]);
              }
            }
            datas.add(array);
            // Without a header, names `Col1`..`ColN` are made from the first row's length. Longer
            // later rows get no extra columns.
            if (columns == null) {
              columns = new String[array.length];
              for (int i = 0; i < columns.length; i++) {
                columns[i] = "Col" + (i + 1);
              }
            }
          }
          else {
            System.out.println("Ignoring element " + element + " not a row");
          }
          if (iterator.hasNext()) element = (Element)iterator.next();
          else element = null;
        }
      }
      // An empty document still leaves one blank column, so `getColumnCount` never reads a null
      // array.
      if (columns == null) columns = new String[] {""};
    }

    synchronized Action getAction(int r, int c) {
      Object[] data = datas.get(r);
      // Rows may be shorter than the header, and missing cells read as null.
      if (c >= data.length) return null;
      if (data[c] instanceof Pair) {
        return (Action)((Pair<?>)data[c]).object;
      }
      return null;
    }

    public synchronized Class<?> getColumnClass(int column) {
      return String.class;
    }

    public synchronized int getColumnCount() {
      return columns.length;
    }

    public synchronized String getColumnName(int column) {
      return columns[column];
    }

    public synchronized int getRowCount() {
      return datas.size();
    }

    /**
     * A linked cell shows its text, and the `Action` stays hidden inside the `Pair`.
     */
    public synchronized Object getValueAt(int row, int col) {
      Object[] data = datas.get(row);
      if (col >= data.length) return null;
      if (data[col] instanceof Pair) {
        return ((Pair<?>)data[col]).string;
      }
      return data[col];
    }

    /**
     * Swaps two whole row arrays in place.
     */
    protected synchronized void swap(int a, int b) {
      Object o[] = datas.get(a);
      Object p[] = datas.get(b);
      datas.set(a, p);
      datas.set(b, o);
    }

    private ArrayList<Object[]> datas = new ArrayList<Object[]>();
    /**
     * Starts with a single blank column so the table is valid before the first load.
     */
    private String columns[] = {""};
  }

  private class OpenAction extends Action {
    public OpenAction(int idd) {
      super();
      this.idd = idd;

    }

    /**
     * Opens the document numbered `idd` in the editor. The table reloads only when the editor
     * returns true.
     */
    void runAction() throws Exception {
      if (Editor.edit(Utils.getFirstFrameOrDialog(DataFromURLTable.this), params, null, idd, -1)) {
        fireUpdateContent();
      }
    }

    private final int idd;

  }

  private class CreateAction extends Action {
    public CreateAction(int idc, String type) {
      super();
      this.idc = idc;
      this.type = type;
    }

    /**
     * With no `type` given, asks the user to pick one from a sorted set of form tags. Older forms
     * are included only when the `ENABLE_V1_FORMS` meta value is `"true"`. Cancelling stops here.
     */
    void runAction() throws Exception {
      String newtype = this.type;
      if (newtype == null) {
        Set<String> forms = new TreeSet<>();
        if ("true".equals(params.clientXML.getATomsMeta("ENABLE_V1_FORMS"))) {
          forms.addAll(params.clientXML.getForms());
        }
        for (FormItem item : params.clientXML.listForms(null, null, 1)) {
          forms.add(item.tag);
        }
        newtype = (String)JOptionPane.showInputDialog(DataFromURLTable.this, I18n.AToms.tr("Formulaire"), I18n.AToms.tr("Nouveau document"), JOptionPane.QUESTION_MESSAGE, null, forms.toArray(),
                                                      null);
        if (newtype == null) return;
      }
      String docname = I18n.AToms.tr("Nouveau document");
      // The new document is an empty root element named after the chosen form, added under
      // container `idc` before the editor opens it.
      Element rootelement = new Element(newtype);
      Document doc = new Document(rootelement);
      int idd = params.clientXML.addDocument(docname, doc, idc);
      if (Editor.edit(Utils.getFirstFrameOrDialog(DataFromURLTable.this), params, newtype, idd, -1)) {
        fireUpdateContent();
      }

    }

    private final int idc;
    private final String type;

  }

  /**
   * Serves both as the string cell renderer and as the table's mouse handler, so drawing and
   * clicking share the same `model.getAction` test.
   */
  private class Renderer extends DefaultTableCellRenderer implements MouseListener, MouseMotionListener {
    Renderer() {
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      table.addMouseListener(this);
      table.addMouseMotionListener(this);
    }

    public Component getTableCellRendererComponent(JTable currenttable, Object value, boolean isSelected, boolean isFocused, int row, int column) {
      super.getTableCellRendererComponent(currenttable, value, isSelected, isFocused, row, column);
      // The view column is converted to the model column so that links stay correct after columns
      // are dragged.
      if (model.getAction(row, currenttable.convertColumnIndexToModel(column)) != null) {
        setForeground(Color.BLUE);
        // The text goes through `StringHelper.noSpecial` before being placed inside the HTML link
        // markup.
        setValue(value == null ? "" : "<html><a href=\"\">" + StringHelper.noSpecial(value.toString()) + "</a></html>");
      }
      else {
        setForeground(Color.BLACK);
      }
      return this;
    }

    public void mouseClicked(MouseEvent e) {
      Point point = e.getPoint();
      int row = table.rowAtPoint(point);
      // Clicks outside any row or column return -1 and are ignored.
      if (row < 0) return;
      int column = table.columnAtPoint(point);
      if (column < 0) return;
      Action action = model.getAction(row, table.convertColumnIndexToModel(column));
      if (action == null) return;
      try {
        action.runAction();
      }
      catch (Exception ex) {
        // Action failures, such as editor errors, are reported through `params` instead of
        // propagating into Swing.
        params.showErrorMessage(DataFromURLTable.this, ex);
      }
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Shows the hand cursor only while the pointer is over a cell that has an action.
     */
    public void mouseMoved(MouseEvent e) {
      Point point = e.getPoint();
      int cursor = Cursor.DEFAULT_CURSOR;
      int row = table.rowAtPoint(point);
      if (row >= 0) {
        int column = table.columnAtPoint(point);
        if (column >= 0) {
          Action action = model.getAction(row, table.convertColumnIndexToModel(column));
          if (action != null) cursor = Cursor.HAND_CURSOR;
        }
      }
      table.setCursor(Cursor.getPredefinedCursor(cursor));
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

  }

  /**
   * `open` needs an integer `idd` attribute. `create` needs an integer `idc` and an optional
   * `type`. A missing or non-numeric number throws `NumberFormatException`, which aborts the whole
   * table update. Unknown action names give a plain cell.
   */
  private Action createAction(Element element) {
    String name = element.getAttributeValue("action");
    if (name == null) return null;
    if ("open".equals(name)) {
      return new OpenAction(Integer.parseInt(element.getAttributeValue("idd")));
    }
    else if ("create".equals(name)) {
      return new CreateAction(Integer.parseInt(element.getAttributeValue("idc")), element.getAttributeValue("type"));
    }
    return null;
  }

  /**
   * Declared before `model`, so the table already exists when `Model` is constructed with it.
   */
  private final JTable table = new JTable();
  private final Model model = new Model(table);
}
