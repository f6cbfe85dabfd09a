/*
 * Builds Swing list, combo box, tree and name models from XML documents that a subclass returns
 * from load for a type string. For lists and combo boxes, each item child of the root becomes a
 * Code made from its code attribute and text. For names it becomes just its text, while trees wrap
 * the whole document in a CodeTreeNode. A null document yields an empty model or array rather than
 * an error.
 */
package be.belvino.ui.player;

import be.belvino.util.Code;

import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Loads list, combo box, tree and name models from Xml documents
 */
public abstract class AbstractXMLModelLoader implements ModelLoader {
  /**
   * Returns the document for the type, or null, which every loader below turns into an empty
   * result.
   */
  protected abstract Document load(String type) throws Exception;

  @SuppressWarnings("unchecked")
  public ListModel loadList(final Player player, final JComponent view, final String type) throws Exception {
    DefaultListModel model = new DefaultListModel();
    final Document doc = load(type);
    if (doc != null) {
      for (Element e : (List<Element>) doc.getRootElement().getChildren("item")) {
        model.addElement(new Code(e.getAttributeValue("code"), e.getText()));
      }
    }
    return model;
  }

  @SuppressWarnings("unchecked")
  public ComboBoxModel loadCombo(final Player player, final JComponent view, final String type) throws Exception {
    // A link: prefix skips load entirely; for example link:country passes country to
    // LinkedComboBoxModel along with the player and view.
    if (type.startsWith("link:")) {
      return new LinkedComboBoxModel(player, view, type.substring(5));
    }

    DefaultComboBoxModel model = new DefaultComboBoxModel();
    final Document doc = load(type);
    if (doc != null) {
      for (Element e : (List<Element>) doc.getRootElement().getChildren("item")) {
        model.addElement(new Code(e.getAttributeValue("code"), e.getText()));
      }
    }
    return model;
  }

  public TreeModel loadTree(final Player player, final JComponent view, final String type) throws Exception {
    TreeModel model = null;
    final Document doc = load(type);
    if (doc != null) {
      model = new DefaultTreeModel(new CodeTreeNode(doc));
    } else {
      model = new DefaultTreeModel(new DefaultMutableTreeNode());
    }
    return model;
  }

  @SuppressWarnings("unchecked")
  public String[] loadNames(final Player player, final JComponent view, final String type) throws Exception {
    final Document doc = load(type);
    String[] strings;
    if (doc != null) {
      List<Element> items = doc.getRootElement().getChildren("item");
      strings = new String[items.size()];
      // The array is filled from the last item back but by index, so it keeps document order.
      for (int i = items.size() - 1; i >= 0; i--) {
        strings[i] = items.get(i).getText();
      }
    } else {
      strings = new String[0];
    }
    return strings;
  }
}
