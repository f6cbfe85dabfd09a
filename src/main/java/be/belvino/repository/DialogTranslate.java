/*
 * Presents a translations document from params.clientMM in a modal tree table: the first column
 * shows the element tree and each further column holds one text per client locale. Cell edits go
 * through Model.setValueAt, which writes into the JDOM document and marks the changed element and
 * its ancestors with a "touched" attribute. The mark on the root tells save and close whether
 * anything must go back through setTranslations. The Filter check box clears Model's cached child
 * lists, so they are rebuilt keeping only branches with empty texts or texts starting with "?".
 * edit blocks until the dialog is disposed and then reports whether a save ran.
 */
package be.belvino.repository;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.AbstractTreeTableModel;
import be.belvino.util.swing.CompositeIcon;
import be.belvino.util.swing.JTreeTable;
import be.belvino.util.swing.TreeTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.jdom.Document;
import org.jdom.Element;

@SuppressWarnings("unchecked")
final class DialogTranslate extends JDialog implements ActionListener, ItemListener, WindowListener {

  /**
   * Folder icons carry a small badge at the bottom right. Each folder kind has an opened and a
   * closed variant, so the renderer can follow the expanded flag.
   */
  private final Icon ICON_FOLDER_CATEGORY_CLOSED = new CompositeIcon(ToolkitHelper.getIcon("images/folder_closed.gif")).add(CompositeIcon.BOTTOM_RIGHT, ToolkitHelper.getIcon("images/mini_color.gif"));
  private final Icon ICON_FOLDER_CATEGORY_OPENED = new CompositeIcon(ToolkitHelper.getIcon("images/folder_opened.gif")).add(CompositeIcon.BOTTOM_RIGHT, ToolkitHelper.getIcon("images/mini_color.gif"));
  private final Icon ICON_FOLDER_KEYWORD_CLOSED = new CompositeIcon(ToolkitHelper.getIcon("images/folder_closed.gif")).add(CompositeIcon.BOTTOM_RIGHT, ToolkitHelper.getIcon("images/mini_password.gif"));
  private final Icon ICON_FOLDER_KEYWORD_OPENED = new CompositeIcon(ToolkitHelper.getIcon("images/folder_opened.gif")).add(CompositeIcon.BOTTOM_RIGHT, ToolkitHelper.getIcon("images/mini_password.gif"));
  private final Icon ICON_KEYWORD = ToolkitHelper.getIcon("images/password.gif");
  private final Icon ICON_FOLDER_QUALITY_CLOSED = new CompositeIcon(ToolkitHelper.getIcon("images/folder_closed.gif")).add(CompositeIcon.BOTTOM_RIGHT, ToolkitHelper.getIcon("images/mini_plus.gif"));
  private final Icon ICON_FOLDER_QUALITY_OPENED = new CompositeIcon(ToolkitHelper.getIcon("images/folder_opened.gif")).add(CompositeIcon.BOTTOM_RIGHT, ToolkitHelper.getIcon("images/mini_plus.gif"));
  private final Icon ICON_QUALITY = ToolkitHelper.getIcon("images/scale.gif");
  private final Icon ICON_DESCRIPTION = ToolkitHelper.getIcon("images/mini_D.gif");
  private final Icon ICON_REMARK = ToolkitHelper.getIcon("images/bulb.gif");
  private final Icon ICON_AUTHOR = ToolkitHelper.getIcon("images/user.gif");

  private Params params;
  private Model model;
  private JTreeTable treeTable;
  private JButton bSave;
  private JButton bClose;
  private JCheckBox cbFilter;

  private Document document;
  /**
   * Set by save and returned by edit; it stays true after a successful save even if later edits
   * are discarded.
   */
  private boolean changed;

  /**
   * Column n (n >= 1) shows locales[n - 1], and n as a string is the id attribute of that column's
   * text element; for example, column 2 uses id "2".
   */
  private Locale[] locales;

  /**
   * The dialog is modal and made visible inside the constructor, so the constructor returns only
   * after close has disposed it. Owners other than a Frame or a Dialog, null included, are
   * rejected before any dialog is built.
   */
  static boolean edit(Window owner, Params params, final String translationsId) throws Exception {
    DialogTranslate dialog;
    if(owner instanceof Frame) {
      dialog = new DialogTranslate((Frame)owner, params, translationsId);
    } else if(owner instanceof Dialog) {
      dialog = new DialogTranslate((Dialog)owner, params, translationsId);
    } else {
      throw new IllegalArgumentException("invalid owner "+owner);
    }
    return dialog.changed;
  }

  private DialogTranslate(Frame owner, Params params, final String translationsId) throws Exception {
    super(owner, I18n.AToms.tr("Traduire"), true);
    init(params, translationsId);
  }

  private DialogTranslate(Dialog owner, Params params, final String translationsId) throws Exception {
    super(owner, I18n.AToms.tr("Traduire"), true);
    init(params, translationsId);
  }

  @SuppressWarnings("cast")
  private void init(Params ps, final String translationsId) throws Exception {
    this.params = ps;
    this.locales = params.clientTranslator.getLocales();
    document = params.clientMM.getTranslations(translationsId);
    getContentPane().setLayout(new BorderLayout());

    JPanel panel = new JPanel(new FlowLayout());
    getContentPane().add(panel, BorderLayout.SOUTH);
    panel.add(cbFilter = new JCheckBox(I18n.AToms.tr("Filtrer")));
    cbFilter.addItemListener(this);
    panel.add(bSave = ToolkitHelper.createButton("SAVE"));
    bSave.addActionListener(this);
    panel.add(bClose = ToolkitHelper.createButton("CLOSE"));
    bClose.addActionListener(this);

    /** Create the model **/
    treeTable = new JTreeTable(model = new Model());
    getContentPane().add(new JScrollPane(treeTable), BorderLayout.CENTER);

    /* Display stuff */
    treeTable.setRowHeight(20);
    treeTable.getTree().setRowHeight(20);
    treeTable.getTree().setExpandsSelectedPaths(true);
    treeTable.getTree().setRootVisible(false);
    treeTable.getTree().setCellRenderer(new Renderer());
    Utils.expand(treeTable.getTree());

    // Closing from the window frame goes through windowClosing and close, so unsaved edits still
    // get the save prompt.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(this);

    //pack
    Utils.pack(this);
    setVisible(true);
  }

  /**
   * Marks the element and every ancestor up to the root, so shouldSave only has to test the root.
   */
  private void touch(Element elt) {
    for(; elt != null; elt = elt.getParentElement())
      elt.setAttribute("touched", "touched");
  }

  private void clean(Element elt) {
    elt.removeAttribute("touched");

    for(Element child:(List<Element>)elt.getChildren())
      clean(child);
  }

  /**
   * The marks are still in the document when it is handed to setTranslations and are removed only
   * afterwards. If setTranslations throws, both the marks and changed stay as they were, so the
   * next save or close tries again.
   */
  private void save() throws Exception {
    params.clientMM.setTranslations(document);
    changed = true;
    clean(document.getRootElement());
  }

  private boolean shouldSave() {
    return document.getRootElement().getAttributeValue("touched") != null;
  }

  /**
   * Prompts only when the root is marked; answering No disposes the dialog without saving. If
   * saving throws, the error is shown and the dialog stays open.
   */
  private void close() {
    try {
      if(shouldSave() &&
          JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Voulez-vous sauver les textes ?"), I18n.AToms.tr("Confirmation"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        save();

      dispose();
    } catch(Exception ex) {
      ex.printStackTrace();
      params.showErrorMessage(this, ex);
    }
  }

  /**
   * Stopping the cell editor first commits any text still being typed through Model.setValueAt, so
   * that text is marked and saved. When no cell is being edited, getCellEditor gives null and the
   * resulting exception is ignored.
   */
  public void actionPerformed(ActionEvent ev) {
    try {
      try {
        treeTable.getCellEditor().stopCellEditing();
      } catch(Exception ex) {/*ignore*/}

      Object source = ev.getSource();
      if(source == bClose) {
        close();
      } else if(source == bSave && shouldSave()) {
        save();
      }
    } catch(Exception ex) {
      ex.printStackTrace();
      params.showErrorMessage(this, ex);
    }
  }

  public void itemStateChanged(ItemEvent ev) {
    try {
      treeTable.getCellEditor().stopCellEditing();
    } catch(Exception ex) {/*ignore*/}

    // The cached child lists reflect the old filter state, so they are dropped, the whole tree is
    // reported as changed, and the tree is expanded again.
    if(ev.getSource() == cbFilter) {
      model.clear();
      Utils.expand(treeTable.getTree());
      treeTable.getParent().repaint();
    }
  }

  public void windowOpened(WindowEvent e)      {}
  public void windowClosed(WindowEvent e)      {}
  public void windowIconified(WindowEvent e)   {}
  public void windowDeiconified(WindowEvent e) {}
  public void windowActivated(WindowEvent e)   {}
  public void windowDeactivated(WindowEvent e) {}

  public void windowClosing(WindowEvent e) {
    try {
      treeTable.getCellEditor().stopCellEditing();
    } catch(Exception ex) {/*ignore*/}
    close();
  }

  /**
   * Categories show their name attribute, translation rows show only an icon picked by their type
   * attribute, and other elements show their element name. A type with no mapping keeps the
   * default renderer's icon.
   */
  private final class Renderer extends DefaultTreeCellRenderer {
    public Component getTreeCellRendererComponent(
        JTree tree,
        Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus
    ) {
      Element elt = (Element)value;
      String name = elt.getName();
      String str;
      if(name.equals("category"))
        str = elt.getAttributeValue("name");
      else if(name.equals("translation"))
        str = null;
      else
        str = name;
      super.getTreeCellRendererComponent(tree, str, selected, expanded, leaf, row, hasFocus);
      if(name.equals("category"))
        this.setIcon(expanded? ICON_FOLDER_CATEGORY_OPENED : ICON_FOLDER_CATEGORY_CLOSED);
      else if(name.equals("translation")) {
        str = elt.getAttributeValue("type");
        if("RD".equals(str)) {
          this.setIcon(ICON_DESCRIPTION);
        } else if("RA".equals(str)) {
          this.setIcon(ICON_REMARK);
        } else if("RR".equals(str)) {
          this.setIcon(ICON_AUTHOR);
        } else if("K".equals(str)) {
          this.setIcon(ICON_KEYWORD);
        } else if("Q".equals(str)) {
          this.setIcon(ICON_QUALITY);
        }
      } else if(name.equals("keywords")) {
        this.setIcon(expanded? ICON_FOLDER_KEYWORD_OPENED : ICON_FOLDER_KEYWORD_CLOSED);
      } else if(name.equals("qualities")) {
        this.setIcon(expanded? ICON_FOLDER_QUALITY_OPENED : ICON_FOLDER_QUALITY_CLOSED);
      } else if(name.equals("mm")) {
      }
      return this;
    }
  }

  /**
   * Tree nodes are the JDOM elements themselves, from the document root down. Text columns read
   * and write the text children of translation elements, and a category row does so through its
   * translation of type C.
   */
  final class Model extends AbstractTreeTableModel {
    /**
     * Filled lazily by getChildren and emptied only by clear, so edits do not move rows in or out
     * of the filtered view until the filter is toggled.
     */
    private HashMap<Object, List<Element>> modelCache;

    Model() {
      super(document.getRootElement());
    }

    void clear() {
      modelCache.clear();
      fireTreeStructureChanged(this, new Object[] {getRoot()});
    }

    public int getColumnCount() {
      return locales.length + 1;
    }

    public String getColumnName(int index) {
      if(index == 0)
        return I18n.AToms.tr("Type");

      Locale locale = locales[index - 1];
      return locale.getDisplayName(locale);
    }

    public Class<?> getColumnClass(int index) {
      if(index == 0)
        return TreeTableModel.class;

      return String.class;
    }

    /**
     * Returns the text of the child whose id matches the column, or null if no such child exists
     * yet; a category answers for its first translation of type C.
     */
    public Object getValueAt(Object node, int nCol) {
      if(nCol <= 0)
        return null;

      Element elt = (Element)node;
      String name = elt.getName();
      if(name.equals("translation")) {
        String col = String.valueOf(nCol);
        for(Element child:(List<Element>)elt.getChildren("text"))
          if(col.equals(child.getAttributeValue("id")))
            return child.getText();
      } else if(name.equals("category")) {
        elt = getTranslation(elt);
        if(elt != null)
          return getValueAt(elt, nCol);
      }
      return null;
    }

    private Element getTranslation(Element elt) {
      for(Element child:(List<Element>)elt.getChildren("translation")) {
        if(child.getAttributeValue("type").equals("C"))
          return child;
      }
      return null;
    }

    /**
     * Text cells are editable on translation rows and on categories that have a translation of
     * type C.
     */
    public boolean isCellEditable(Object node, int nCol) {
      if(nCol == 0)
        return true;

      Element elt = (Element)node;
      String name = elt.getName();
      if(name.equals("translation")) {
        return true;
      } else if(name.equals("category")) {
        return getTranslation(elt) != null;
      }
      return false;
    }

    /**
     * The value is trimmed and compared with the trimmed current text, so typing " Rouge " over
     * "Rouge" marks nothing. A different value replaces the text and marks it. A column without a
     * text child gets a new one with that id, which is marked even when the value is empty.
     */
    public void setValueAt(Object value, Object node, int nCol) {
      if(nCol <= 0)
        return;

      Element elt = (Element)node;
      String name = elt.getName();
      if(name.equals("translation")) {
        String text = String.valueOf(value).trim();
        String colStr = String.valueOf(nCol);

        for(Element child:(List<Element>)elt.getChildren("text")) {
          if(colStr.equals(child.getAttributeValue("id"))) {
            if(!child.getTextTrim().equals(text)) {
              child.setText(text);
              touch(child);
            }
            return;
          }
        }

        // Add a new translation
        Element child = new Element("text").setAttribute("id", colStr).setText(text);
        elt.addContent(child);
        touch(child);
      } else if(name.equals("category")) {
        elt = getTranslation(elt);
        if(elt != null)
          setValueAt(value, elt, nCol);
      }
    }

    /**
     * Non-category elements show all their children. A category hides its translation children,
     * which it shows through its own row, keeps its sub-categories, lifts the children of each mm
     * child up one level and drops anything else; [translation, mm{keywords, qualities}, category]
     * becomes [keywords, qualities, category].
     */
    private List<Element> getChildren_(Object node) {
      Element elt = (Element)node;
      List<Element> allChildren = elt.getChildren();
      List<Element> children = new ArrayList<Element>(allChildren.size());
      final String eltName = elt.getName();
      if(!eltName.equals("category")) {
        children.addAll(allChildren);
      } else {
        for(Element child: allChildren) {
          String name = child.getName();
          if(name.equals("translation")) {
            continue;
          } else if(name.equals("category")) {
            children.add(child);
          } else if(name.equals("mm")) {
            children.addAll(child.getChildren());
          }
        }
      }
      return children;
    }

    /**
     * A text is kept when it is empty or starts with "?". Any other element is kept when some raw
     * JDOM descendant qualifies, so a category stays when its hidden type C translation has an
     * empty text.
     */
    private boolean keepInFilter(Element elt) {
      if(elt.getName().equals("text")) {
        // Selection of empty text or string starting with '?'
        String text = elt.getText();
        return text.length() == 0 || text.startsWith("?");
      } else {
        for(Element child: (List<Element>)elt.getChildren()) {
          if(keepInFilter(child))
            return true;
        }
        return false;
      }
    }

    /**
     * Each node's list is built and filtered once and then served from the cache, so getChild,
     * getChildCount and getIndexOfChild all see the same list.
     */
    private List<Element> getChildren(Object node) {
      if(modelCache == null)
        modelCache = new HashMap<Object, List<Element>>();

      List<Element> children = modelCache.get(node);
      if(children == null) {
        children = getChildren_(node);

        // Filter the children if needed
        if(cbFilter.isSelected()){
          for(Iterator<Element> iter = children.iterator(); iter.hasNext();)
            if(!keepInFilter(iter.next()))
              iter.remove();
        }

        modelCache.put(node, children);
      }
      return children;
    }

    public Object getChild(Object node, int index) {
      return getChildren(node).get(index);
    }

    public int getChildCount(Object node) {
      return getChildren(node).size();
    }

    public int getIndexOfChild(Object parent, Object child) {
      return getChildren(parent).indexOf(child);
    }

    /**
     * Translation rows are always leaves, so their text children never become rows.
     */
    public boolean isLeaf(Object node) {
      if(((Element)node).getName().equals("translation"))
        return true;

      return getChildren(node).isEmpty();
    }
  }
}
