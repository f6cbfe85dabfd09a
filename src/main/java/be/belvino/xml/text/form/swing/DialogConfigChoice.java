/*
 * Edits the item list of a JList or JComboBox in a form editor and stores or restores it as XML.
 * loadModel takes the first source that works: an xpath attribute, then a loader class (combo
 * boxes only), then inline code elements. saveModel writes the items, the selection and any xpath
 * or loader back as a model element. In the dialog, init copies the items into the editable TModel
 * table, which keeps a blank entry row at the end. Every table change is mirrored into LModel,
 * which previews on the sample and is installed on the real component by updateComponent.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.I18n;
import be.belvino.util.CheckedCode;
import be.belvino.util.Code;
import be.belvino.util.JDomHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.JTableHelper;
import be.belvino.util.swing.verifier.ClassNameInputVerifier;
import be.belvino.util.swing.verifier.XPathInputVerifier;
import be.belvino.xml.text.Editor;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import org.jaxen.JaxenException;
import org.jdom.Element;

/**
 * Listens to its own table model so that the preview list stays in step with every edit.
 */
final class DialogConfigChoice extends DialogConfig implements TableModelListener {

  private JTable table;
  /**
   * Set only by init, and only when the component already has a model; table and lmodel are
   * created alongside it.
   */
  private TModel tmodel;
  /**
   * Rebuilt from tmodel on each table change; the sample shows it during editing and
   * updateComponent installs it on the component.
   */
  private LModel lmodel;

  private JTextField tfXPath;
  private JTextField tfLoader;

  public DialogConfigChoice(Editor editors, Frame f, JComponent c) throws Exception {
    super(editors, f, c);
  }

  public DialogConfigChoice(Editor editors, Dialog d, JComponent c) throws Exception {
    super(editors, d, c);
  }

  /**
   * Rejects the dialog when the XPath field or the class-name field fails its input verifier,
   * before the base checks run.
   */
  protected boolean isOk() {
    if (!tfXPath.getInputVerifier().verify(tfXPath)) {
      return false;
    }

    if (!tfLoader.getInputVerifier().verify(tfLoader)) {
      return false;
    }

    return super.isOk();
  }

  /**
   * A failure in the XPath or loader step is printed and falls through to the next source, so a
   * bad attribute still leaves the inline items usable.
   */
  static void loadModel(JComponent c, Element e) {
    // check XPath
    try {
      String xpath = e.getAttributeValue("xpath");
      if (xpath != null) {
        // An expression that cannot be compiled throws here and drops through to the loader check.
        XPathModel xpm = new XPathModel(JDomHelper.getXPath(xpath));
        if (c instanceof JComboBox) {
          ((JComboBox) c).setModel(xpm);
        } else if (c instanceof JList) {
          ((JList) c).setModel(xpm);
        }
        // The client properties let saveModel and init recover the model and where it came from.
        c.putClientProperty("model", xpm);
        c.putClientProperty("xpath", xpath);
        return;
      }
    } catch (Exception ex) {
      // ignore
      ex.printStackTrace();
    }

    // check loader
    try {
      String l = e.getAttributeValue("loader");
      // Loaders apply only to combo boxes; a JList with a loader attribute falls through to the
      // inline items.
      if (l != null && c instanceof JComboBox) {
        // The class needs a public no-argument constructor and must implement ComboBoxModel,
        // otherwise the exception is printed and the inline items are tried.
        ComboBoxModel lm = (ComboBoxModel) Class.forName(l).newInstance();
        ((JComboBox) c).setModel(lm);
        c.putClientProperty("model", lm);
        c.putClientProperty("loader", l);
        return;
      }
    } catch (Exception ex) {
      // ignore
      ex.printStackTrace();
    }

    // check XML
    LModel lmodel = new LModel();
    lmodel.load(e);
    // With no code children, the component keeps its current model and no model property is set.
    if (lmodel.getSize() > 0) {
      if (c instanceof JComboBox) {
        ((JComboBox) c).setModel(lmodel);
      } else if (c instanceof JList) {
        ((JList) c).setModel(lmodel);
      }
      c.putClientProperty("model", lmodel);
    }
  }

  /**
   * Appends the component's items to e as one model element, marking the selected ones; a
   * component that is neither a JList nor a JComboBox adds nothing.
   */
  static void saveModel(JComponent c, Element e) {
    ListModel lm;
    if (c instanceof JList) {
      lm = ((JList) c).getModel();
    } else if (c instanceof JComboBox) {
      lm = ((JComboBox) c).getModel();
    } else {
      return;
    }

    HashSet selected = new HashSet();
    // A combo box model has at most one selection; for a JList, every selected Code is collected.
    if (lm instanceof ComboBoxModel) {
      Object obj = ((ComboBoxModel) lm).getSelectedItem();
      if (obj instanceof Code) {
        selected.add((Code) obj);
      }
    } else if (c instanceof JList) {
      Object[] objs = ((JList) c).getSelectedValues();
      for (int i = 0; i < objs.length; ++i) {
        if (objs[i] instanceof Code) {
          selected.add((Code) objs[i]);
        }
      }
    }

    // TModel adds a blank trailing row, but save skips it while it is still empty.
    Element em = new TModel(lm, selected).save();
    String xpath = (String) c.getClientProperty("xpath");
    if (xpath != null) {
      em.setAttribute("xpath", xpath);
    }
    String loader = (String) c.getClientProperty("loader");
    if (loader != null) {
      em.setAttribute("loader", loader);
    }
    e.addContent(em);
  }

  /**
   * Throws for components other than JList or JComboBox; the model table appears only when the
   * component has a model, while the XPath and loader fields are always added.
   */
  protected void init(TablePanel p) {
    ListModel m;
    if (component instanceof JList) {
      m = ((JList) component).getModel();
    } else if (component instanceof JComboBox) {
      m = ((JComboBox) component).getModel();
    } else {
      throw new IllegalArgumentException("invalid component " + component);
    }

    if (m != null) {
      p.add(I18n.AToms.tr("Mod\u00e8le :"));

      HashSet selected = new HashSet();
      if (m instanceof ComboBoxModel) {
        Object obj = ((ComboBoxModel) m).getSelectedItem();
        if (obj instanceof Code) {
          selected.add((Code) obj);
        }
      } else if (component instanceof JList) {
        Object[] objs = ((JList) component).getSelectedValues();
        for (int i = 0; i < objs.length; ++i) {
          if (objs[i] instanceof Code) {
            selected.add((Code) objs[i]);
          }
        }
      }

      // The table rows mirror the model, plus a blank last row for adding entries.
      tmodel = new TModel(m, selected);
      p.add(new JScrollPane(table = new JTable(tmodel)));
      p.add(new JLabel());
      // The model also handles clicks on the move and delete icon columns.
      table.addMouseListener(tmodel);
      table.setPreferredScrollableViewportSize(new Dimension(480, 240));

      lmodel = new LModel();
      // Seeding the list now lets the sample show the items before any edit.
      lmodel.load(tmodel.data);

      tmodel.addTableModelListener(this);
      JTableHelper.forceIconRenderer(table);
      if (component instanceof JList) {
        // The sample previews this same lmodel instance, so tableChanged updates it in place.
        setProperty(sample, "Model", ListModel.class, lmodel);
      } else if (component instanceof JComboBox) {
        setProperty(sample, "Model", ComboBoxModel.class, lmodel);
      }
    }

    p.add(I18n.AToms.tr("XPath :"));
    // The fields start from the stored client properties and are empty when none were set.
    p.add(tfXPath = new JTextField((String) component.getClientProperty("xpath")));
    new XPathInputVerifier(tfXPath, false);
    p.add(new JLabel());

    p.add(I18n.AToms.trc("classe java", "Classe :"));
    p.add(tfLoader = new JTextField((String) component.getClientProperty("loader")));
    new ClassNameInputVerifier(tfLoader, LoaderModel.class, false);
    p.add(new JLabel());
  }

  /**
   * Commits any cell still being edited, so that its value reaches tmodel before the base class
   * handles the button; when no cell is being edited, getCellEditor returns null and the resulting
   * exception is ignored.
   */
  public void actionPerformed(ActionEvent e) {
    // end editing to avoid a data lost
    try {
      table.getCellEditor().stopCellEditing();
    } catch (Exception ex) {
      // ignore
    }
    super.actionPerformed(e);
  }

  /**
   * Installs the edited list model on the real component.
   */
  protected void updateComponent() {
    if (component instanceof JList) {
      setProperty(component, "Model", ListModel.class, lmodel);
    } else if (component instanceof JComboBox) {
      setProperty(component, "Model", ComboBoxModel.class, lmodel);
    }
  }

  /**
   * Both sources are cleared first, so blanking a field removes an earlier XPath or loader.
   */
  protected void update(JComponent c) {
    super.update(c);

    // reset
    c.putClientProperty("xpath", null);
    c.putClientProperty("loader", null);

    // check XPath
    String xpath = tfXPath.getText().trim();
    if (xpath.length() > 0) {
      try {
        // Parsed only to validate it; an expression that fails to compile is not stored.
        JDomHelper.getXPath(xpath);
        c.putClientProperty("xpath", xpath);
      } catch (JaxenException ex) {
        // ignore
        ex.printStackTrace();
      }
    }

    // check loader
    String loader = tfLoader.getText().trim();
    if (loader.length() > 0) {
      try {
        // The class only has to be found, not instantiated, to be stored; loadModel instantiates
        // it later.
        Class.forName(loader);
        c.putClientProperty("loader", loader);
      } catch (ClassNotFoundException ex) {
        // ignore
        ex.printStackTrace();
      }
    }
  }

  /**
   * Rebuilds the list from the table after every edit, move or delete.
   */
  public void tableChanged(TableModelEvent e) {
    lmodel.load(tmodel.data);
  }

  /**
   * List and combo box model over a list of Code values plus one selected object.
   */
  private static final class LModel extends AbstractListModel implements ComboBoxModel {

    final ArrayList<Code> data = new ArrayList<Code>();
    Object select = null;

    LModel() {
    }

    /**
     * Reads the code children of root, taking the id attribute as the value and the text as the
     * label; the last one that carries a selected attribute becomes the selection.
     */
    void load(Element root) {
      select = null;
      data.clear();
      for (Element e : (List<Element>) root.getChildren("code")) {
        Code v = new Code(e.getAttributeValue("id"), e.getText());
        data.add(v);
        if (e.getAttributeValue("selected") != null) {
          select = v;
        }
      }
    }

    /**
     * Converts the table rows into Codes and fires a removal, then an addition, so that views
     * refresh. Example: rows [a checked, b, blank] give data [a, b] with a selected.
     */
    void load(ArrayList<CheckedCode> cc) {
      select = null;
      int n = data.size();
      if (n > 0) {
        data.clear();
        fireIntervalRemoved(this, 0, n - 1);
      }

      n = cc.size();
      data.ensureCapacity(n);
      for (int i = 0; i < n; ++i) {
        CheckedCode c = cc.get(i);
        // Only the final row may be dropped, and only when it is unchecked with an empty id and
        // name.
        if (i != n - 1 || c.checked || c.id.length() > 0 || c.name.length() > 0) {
          Code v = new Code(c.id, c.name);
          data.add(v);
          // When several rows are checked, the last one becomes the selection.
          if (c.checked) {
            select = v;
          }
        }
      }

      n = data.size();
      if (n > 0) {
        fireIntervalAdded(this, 0, n - 1);
      }
    }

    /**
     * Typed text is mapped to the first Code whose name matches it, ignoring case, so an editable
     * combo box selects the existing entry; text with no match is kept as it is.
     */
    public void setSelectedItem(Object anObject) {
      if (anObject != null) {
        String acm = anObject.toString();
        for (int i = 0; i < data.size(); ++i) {
          Code c = data.get(i);
          if (c.name.equalsIgnoreCase(acm)) {
            anObject = c;
            break;
          }
        }
      }

      select = anObject;
      // The indexes -1 and -1 are the usual ComboBoxModel signal that the selection changed.
      fireContentsChanged(this, -1, -1);
    }

    public Object getSelectedItem() {
      return select;
    }

    public int getSize() {
      return data.size();
    }

    public Object getElementAt(int i) {
      return data.get(i);
    }
  }

  /**
   * Six columns: selected flag, value, text, then the up, down and delete icons. The blank last
   * row is where new entries are typed.
   */
  private static final class TModel extends AbstractTableModel implements MouseListener {

    final ImageIcon iconUp = ToolkitHelper.getIcon("images/mini_up.gif");
    final ImageIcon iconDown = ToolkitHelper.getIcon("images/mini_down.gif");
    final ImageIcon iconDel = ToolkitHelper.getIcon("images/mini_del.gif");

    final ArrayList<CheckedCode> data;

    /**
     * Every element of m must be a Code; a row is checked when the selected set contains it.
     */
    TModel(ListModel m, HashSet<Code> selected) {
      int n = m.getSize();
      // The capacity leaves room for the trailing blank row.
      data = new ArrayList<CheckedCode>(n + 1);

      for (int i = 0; i < n; ++i) {
        Code c = (Code) m.getElementAt(i);
        CheckedCode v = new CheckedCode(c.id, c.name);
        if (selected.contains(v)) {
          v.checked = true;
        }
        data.add(v);
      }
      data.add(new CheckedCode("", "", false));
    }

    public Class<?> getColumnClass(int columnIndex) {
      switch (columnIndex) {
        case 0:
          return Boolean.class;

        case 1:
        case 2:
          return String.class;

        default:
          return ImageIcon.class;
      }
    }

    public String getColumnName(int column) {
      switch (column) {
        case 0:
          return "S\u00e9lectionn\u00e9";

        case 1:
          return "Valeur";

        case 2:
          return "Texte";

        case 3:
          return "Monter";

        case 4:
          return "Descendre";

        case 5:
          return "Supprimer";

        default:
          return null;
      }
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
      // Only the flag, value and text columns can be edited; the icon columns act through mouse
      // clicks.
      return columnIndex <= 2;
    }

    public int getRowCount() {
      return data.size();
    }

    public int getColumnCount() {
      return 6;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      CheckedCode c = data.get(rowIndex);
      switch (columnIndex) {
        case 0:
          return new Boolean(c.checked);

        case 1:
          return c.id;

        case 2:
          return c.name;

        case 3:
          // The blank last row shows no action icons.
          return rowIndex < getRowCount() - 1 ? iconUp : null;

        case 4:
          return rowIndex < getRowCount() - 1 ? iconDown : null;

        case 5:
          return rowIndex < getRowCount() - 1 ? iconDel : null;

        default:
          return null;
      }
    }

    /**
     * Each edit replaces the row with a new CheckedCode, trimming the value and the text.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      CheckedCode c = data.get(rowIndex);
      switch (columnIndex) {
        case 0:
          c = new CheckedCode(c.id, c.name, ((Boolean) aValue).booleanValue());
          break;

        case 1:
          c = new CheckedCode(((String) aValue).trim(), c.name, c.checked);
          break;

        case 2:
          c = new CheckedCode(c.id, ((String) aValue).trim(), c.checked);
          break;
      }

      int n = getRowCount();
      // A row other than the last that is left with no flag, value or text is removed. Example:
      // with 3 rows, clearing the only text of an unchecked row 0 that has no value deletes it and
      // leaves 2 rows.
      if (rowIndex != n - 1 && !c.checked && c.id.length() == 0 && c.name.length() == 0) {
        // so clear the line
        data.remove(rowIndex);
        fireTableRowsDeleted(rowIndex, rowIndex);
      } else {
        data.set(rowIndex, c);
        fireTableCellUpdated(rowIndex, columnIndex);

        // Filling the last row keeps it and appends a fresh blank row at index n.
        if (rowIndex == n - 1 && (c.checked || c.id.length() > 0 || c.name.length() > 0)) {
          // so create a new one are the end
          data.add(new CheckedCode("", "", false));
          fireTableRowsInserted(n, n);
        }
      }
    }

    /**
     * Skips the trailing row while it is blank; every other row becomes a code element.
     */
    Element save() {
      Element root = new Element("model");

      int n = data.size();
      for (int i = 0; i < n; ++i) {
        CheckedCode c = data.get(i);
        if (i != n - 1 || c.checked || c.id.length() > 0 || c.name.length() > 0) {
          Element e = new Element("code").setText(c.name);
          if (c.id != null) {
            e.setAttribute("id", c.id);
          }
          if (c.checked) {
            e.setAttribute("selected", "true");
          }
          root.addContent(e);
        }
      }

      return root;
    }

    /**
     * Acts on any row except the blank last one, and moves the selection along with a moved row.
     */
    public void mouseClicked(MouseEvent e) {
      if (e.getSource() instanceof JTable) {
        JTable t = (JTable) e.getSource();
        Point p = e.getPoint();
        int row = t.rowAtPoint(p);
        if (row >= 0 && row < t.getRowCount() - 1) {
          int col = t.columnAtPoint(p);
          // Row 0 cannot move up.
          if (col == 3 && row > 0) {
            // move up
            CheckedCode e1 = data.get(row - 1);
            CheckedCode e2 = data.get(row);
            data.set(row - 1, e2);
            data.set(row, e1);
            fireTableRowsUpdated(row - 1, row);
            t.getSelectionModel().setSelectionInterval(row - 1, row - 1);
          } else if (col == 4 && row < t.getRowCount() - 2) {
            // move down
            CheckedCode e1 = data.get(row);
            // The bound checked above stops a move down at the last real row, so a row is never
            // swapped with the blank one.
            CheckedCode e2 = data.get(row + 1);
            data.set(row, e2);
            data.set(row + 1, e1);
            fireTableRowsUpdated(row, row + 1);
            t.getSelectionModel().setSelectionInterval(row + 1, row + 1);
          } else if (col == 5) {
            // delete
            data.remove(row);
            fireTableRowsDeleted(row, row);
          }
        }
      }
    }

    public void mouseEntered(java.awt.event.MouseEvent e) {
    }

    public void mouseExited(java.awt.event.MouseEvent e) {
    }

    public void mousePressed(java.awt.event.MouseEvent e) {
    }

    public void mouseReleased(java.awt.event.MouseEvent e) {
    }
  }
}
