/*
 * Edits a start step that fires on URLs found in documents: its categories, a document type text,
 * and an XPath to the element holding the URL. edit only constructs DialogEdit. Its constructor
 * builds the two text fields under the category picker and shows the dialog. It writes the trimmed
 * type and XPath back to the enclosing step only when isOk is set after showing.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.util.JDomHelper;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.xml.edit.DialogPickCat;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class StartOnURL extends be.belvino.workflow.actor.computer.StartOnURL {

  public void edit(Object frame, Object graph) throws Exception {
    new DialogEdit((WorkflowGraph)graph, (JDialog)frame);
  }



  class DialogEdit extends DialogPickCat {

    private JTextField fieldtype;
    private JTextField fieldxpath;

    DialogEdit(WorkflowGraph g, JDialog owner) throws Exception {
      super(owner, I18n.AToms.tr("Entrée conditionnelle"), g.editor.params,
        I18n.AToms.tr("Choisissez des catégories et un élément"), true,
        StartOnURL.this.categories, null, null);

      JPanel sub = new JPanel(new BorderLayout());
      panel.add(sub);
      {
        sub.add(new JLabel(I18n.AToms.tr("Type de fiche :")),
          BorderLayout.WEST);
        sub.add(fieldtype = new JTextField(StartOnURL.this.types, 48),
          BorderLayout.CENTER);
      }

      sub = new JPanel(new BorderLayout());
      panel.add(sub);
      {
        sub.add(new JLabel(I18n.AToms.tr("Élément contenant l'URL :")),
          BorderLayout.WEST);
        sub.add(fieldxpath = new JTextField(StartOnURL.this.xpath, 48),
          BorderLayout.CENTER);
      }
      Utils.pack(this);

      // The fields are read only after setVisible returns, and only when isOk is set.
      setVisible(true);
      if(isOk) {
        StartOnURL.this.types = fieldtype.getText().trim();
        StartOnURL.this.xpath = fieldxpath.getText().trim();
      }
    }

    /**
     * The inherited checks run first and their message takes precedence; then an empty XPath is
     * rejected, and a non-empty one is compiled, with any exception text appended after a newline.
     */
    protected String check() {
      final String errMsgCommon = super.check();
      if(errMsgCommon != null) return errMsgCommon;

      final String xpath0 = fieldxpath.getText().trim();
      if(xpath0.length() == 0)
        return I18n.AToms.tr("Expression XPath non valide");
      try {
        JDomHelper.getXPath(xpath0);
      } catch (Exception e) {
        return I18n.AToms.tr("Expression XPath non valide :") + '\n' + e.toString();
      }

      return null;
    }

  }

}
