/*
 * Edits a start step triggered by document updates through up to three chained prompts:
 * categories, whether only frozen documents count, and an optional tag list. Each prompt runs only
 * if the previous one was completed.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.xml.edit.DialogPickCat;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public final class StartOnUpdate extends be.belvino.workflow.actor.computer.StartOnUpdate {

  public void edit(Object frame, Object graph) throws Exception {
    final JDialog owner = (JDialog)frame;
    final WorkflowGraph g = (WorkflowGraph)graph;
    if(DialogPickCat.selectMulti(owner, g.editor.params, I18n.AToms.tr("Choisissez des catégories"), categories, null)) {
      final int resp = JOptionPane.showConfirmDialog((Component)frame,
        I18n.AToms.tr("Souhaitez-vous détecter seulement les modifications de documents gelés ?"),
        I18n.AToms.tr("Gel"), JOptionPane.YES_NO_CANCEL_OPTION);
      // Cancel or closing the question leaves frozen and tags unchanged and skips the tag prompt;
      // Yes sets frozen to true, No sets it to false.
      if(resp != JOptionPane.CANCEL_OPTION && resp != JOptionPane.CLOSED_OPTION) {
        frozen = (resp == JOptionPane.YES_OPTION);
        tags = DialogSelectTags.get(owner, g.editor.params, I18n.AToms.tr("Liste de tags (optionnel) :"), tags, false);
      }
    }
  }

}
