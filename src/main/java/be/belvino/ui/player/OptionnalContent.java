/*
 * Wraps an optional section of a form: a check box beside an embedded SwingEditor, where
 * unchecking hides the editor and shows a label instead. A template passed to addTemplate is held
 * until integrate supplies the SwingItem and is loaded then; rights given earlier wait in right
 * and idd until that load. setContent reads the bound element's "disabled" and "selected"
 * attributes to set up the box. getContent writes them back and, when unchecked, clears the
 * element's children but keeps them in previousContent so re-checking restores them. In
 * editable-template mode the box no longer hides or shows the editor.
 */
package be.belvino.ui.player;

import be.belvino.util.swing.FocusHighlightCheckBox;
import be.belvino.xml.text.Editor;
import be.belvino.xml.text.Form;
import be.belvino.xml.text.SwingEditor;
import be.belvino.xml.text.Toolbar;
import be.belvino.xml.text.form.swing.SwingItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import org.jdom.Content;
import org.jdom.Element;

public class OptionnalContent extends JPanel implements ComponentWithTemplate, SwingItem.LargeText {
  private final JCheckBox cb;
  /**
   * Enabled state requested by callers; the box itself stays disabled while the content is marked
   * disabled, so isEnabled reports this flag rather than the box.
   */
  private boolean cbEnabled;

  private final JPanel editorpane;
  private final SwingEditor editor;
  private JLabel uncheckedLabel;
  private JLabel disabledLabel;
  private boolean editable = false;

  /**
   * Set from the content's "disabled" attribute in setContent and cleared by
   * setEditableTemplate(true).
   */
  private boolean disabled;
  private int right;
  /**
   * -1 means no rights were given yet; addTemplate and integrate call editor.setRights only when
   * idd > -1.
   */
  private int idd;

  private Element template;
  private boolean templateLoaded;
  /**
   * Selection applied by setContent when the element carries no "selected" attribute.
   */
  private boolean defaultSelected;
  private SwingItem si;

  private Element content;
  /**
   * Children that getContent removed from content while unchecked; updateSelected puts them back
   * on re-checking, and setContent discards them.
   */
  private List<Content> previousContent;

  public OptionnalContent() {
    super(new GridBagLayout());

    cb = new FocusHighlightCheckBox();
    defaultSelected = true;
    cb.setSelected(true);
    cb.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        updateSelected();
      }
    });
    cb.setBackground(Color.LIGHT_GRAY);
    // Captured so isEnabled matches the box before any setEnabled call.
    cbEnabled = cb.isEnabled();

    editor = new SwingEditor(null, editable);
    editor.setPreferredHeight(30);
    editor.setEnabled(true);

    GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
    add(cb, gbc);
    gbc.gridx++;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.BOTH;

    editorpane = new JPanel(new BorderLayout());
    editorpane.setBorder(new LineBorder(Color.LIGHT_GRAY, 3));
    editorpane.add(editor, BorderLayout.CENTER);

    uncheckedLabel = new JLabel();
    uncheckedLabel.setVisible(false);
    editorpane.add(uncheckedLabel, BorderLayout.NORTH);

    add(editorpane, gbc);

    this.idd = -1;
  }

  @Override
  public String getToolTipText() {
    return cb.getToolTipText();
  }

  @Override
  public void setToolTipText(String toolTipText) {
    cb.setToolTipText(toolTipText);
  }

  public String getUncheckedLabel() {
    return uncheckedLabel.getText();
  }

  public void setUncheckedLabel(String label) {
    uncheckedLabel.setText(label);
  }

  public boolean isSelected() {
    return cb.isSelected();
  }

  public void setSelected(boolean selected) {
    defaultSelected = selected;
    // JCheckBox.setSelected fires no ActionEvent, so the listener's updateSelected must be called
    // here by hand.
    if (cb.isSelected() != selected) {
      cb.setSelected(selected);
      updateSelected();
    }
  }

  @Override
  public boolean isEnabled() {
    return cbEnabled;
  }

  @Override
  public void setEnabled(boolean enabled) {
    // The box stays disabled while the content is disabled, whatever value the caller passes.
    cb.setEnabled(enabled && !disabled);
    cbEnabled = enabled;
  }

  private synchronized void updateSelected() {
    // In editable-template mode the editor stays shown whatever the box says.
    if (editable) {
      // do nothing
    }
    else if (cb.isSelected()) {
      uncheckedLabel.setVisible(false);
      editor.setEnabled(true);
      editor.setVisible(true);
      forceRecalc();
      // Example: two paragraphs, box unchecked, then getContent leaves the element empty and
      // previousContent holding both; checking again puts both back and reloads the editor.
      if (previousContent != null) {
        content.getContent().clear();
        content.addContent(previousContent);
        editor.setContent(content, null);
        previousContent = null;
      }
    }
    else {
      editor.setEnabled(false);
      editor.setVisible(false);
      // A disabled section shows disabledLabel instead, so the unchecked label stays hidden.
      uncheckedLabel.setVisible(!disabled);
      if (si != null) {
        si.touch(true);
      }
    }
  }

  private void forceRecalc() {
    if (si != null) {
      si.touch(true);
      // Walks up the parents and recalculates only the nearest Editor ancestor.
      for (Container c = getParent(); c != null; c = c.getParent()) {
        if (c instanceof Editor) {
          ((Editor) c).recalc(true);
          break;
        }
      }
    }
  }

  // implements ComponentWithTemplate
  @Override
  public synchronized void addTemplate(Toolbar toolbar, Element template) {
    // Only one template is accepted; a second call throws, even after integrate has loaded the
    // first.
    if (templateLoaded || this.template != null) {
      throw new IllegalStateException("Template already loaded in OptionnalContent");
    }

    editor.setToolbar(toolbar);

    // Without a SwingItem the template is kept and loaded later by integrate.
    if (si == null) {
      this.template = template;
    }
    else {
      editor.load(template);
      templateLoaded = true;
      if (idd > -1) {
        editor.setRights(right, idd);
      }
    }
  }

  @Override
  public void set(Toolbar toolbar) {
    editor.setToolbar(toolbar);
  }

  @Override
  public void setEditableTemplate(boolean editable) {
    this.editable = editable;
    editor.setEditable(editable);
    if (editable) {
      disabled = false;
      editor.setEnabled(true);
      if (!editor.isVisible()) {
        editor.setVisible(true);
        forceRecalc();
      }
    }
  }

  @Override
  public void setEnabledTemplate(boolean enabled) {
    // When a caller has disabled the component, the box is left untouched.
    if (cbEnabled) {
      cb.setEnabled(enabled && !disabled);
    }
    // The editor is enabled only while the box is checked.
    editor.setEnabled(enabled && cb.isSelected());
  }

  @Override
  public void saveTemplates(Element toElement) {
    toElement.addContent(editor.save());
  }

  @Override
  public synchronized void integrate(SwingItem si) {
    if (si != null) {
      this.si = si;
      editor.setParent(si);
    }
    if (!templateLoaded) {
      if (template != null) {
        editor.load(template);
        template = null;
      }
      templateLoaded = true;
      if (idd > -1) {
        editor.setRights(right, idd);
      }
    }
  }

  @Override
  public void setRights(int right, int idd) {
    if (templateLoaded) {
      editor.setRights(right, idd);
    }
    else {
      this.right = right;
      this.idd = idd;
    }
  }

  @Override
  public synchronized boolean getContent(boolean validate) {
    if (editor == null) {
      throw new IllegalStateException("Template not loaded");
    }

    // A disabled section records its label text, reads as unselected, discards the editor's result
    // and saves no children, always returning true.
    if (disabled) {
      content.setAttribute("disabled", disabledLabel.getText());
      content.setAttribute("selected", "false");
      editor.getContent(validate);
      content.getContent().clear();
      return true;
    }

    content.removeAttribute("disabled");
    if (cb.isSelected()) {
      content.setAttribute("selected", "true");
      // Only here does the validation result reach the caller.
      return editor.getContent(validate);
    }

    content.setAttribute("selected", "false");
    if (!editable) {
      editor.getContent(validate);
      // The list is copied before the clear below empties the element, so the removed nodes
      // survive for updateSelected.
      previousContent = new ArrayList<Content>(content.getContent());
    }
    content.getContent().clear();
    return true;
  }

  @Override
  public void setContent(Element content) {
    if (editor == null) {
      throw new IllegalStateException("Template not loaded");
    }

    previousContent = null;
    this.content = content;
    boolean selected;
    // This local shadows the field; it holds the attribute's text, used as the label.
    String disabled = this.content.getAttributeValue("disabled");
    if (disabled != null) {
      this.disabled = true;
      if (disabledLabel != null) {
        editorpane.remove(disabledLabel);
      }
      // Any earlier label was removed above, so the pane holds at most one.
      disabledLabel = new JLabel(disabled);
      editorpane.add(disabledLabel, BorderLayout.SOUTH);
      selected = false;
    }
    else {
      this.disabled = false;
      if (disabledLabel != null) {
        editorpane.remove(disabledLabel);
        disabledLabel = null;
      }

      String sel = this.content.getAttributeValue("selected");
      if (sel == null) {
        selected = defaultSelected;
      }
      else {
        // Any value other than "false" selects, so "yes" gives true.
        selected = !"false".equals(sel);
      }
    }

    cb.setSelected(selected);
    cb.setEnabled(cbEnabled && !this.disabled);
    editor.setContent(this.content, null);
    editor.recalc(true);
    // Needed because setSelected above fires no action event.
    updateSelected();
    if (si != null) {
      si.touch(true);
    }
  }

  @Override
  public void findFormItems(List<Form.Item> list, boolean validOnly) {
    if (editor != null) {
      editor.findFormItems(list, validOnly);
    }
  }

  @Override
  public void compareWithVersion(int version) {
    if (editor != null) {
      editor.compareWithVersion(version);
    }
  }
}
