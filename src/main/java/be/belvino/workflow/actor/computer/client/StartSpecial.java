/*
 * Edits a special start step with SpecialConfigDialog, whose result is read right after
 * construction. On confirmation, the class name and configuration are copied back, and the
 * configuration is named specialConfig whatever name the dialog returned.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.workflow.editor.WorkflowGraph;

import javax.swing.JDialog;

public final class StartSpecial extends be.belvino.workflow.actor.computer.StartSpecial {

  public void edit(Object frame, Object graph) throws Exception {
    final JDialog owner = (JDialog)frame;
    final WorkflowGraph g = (WorkflowGraph)graph;
    
    final SpecialConfigDialog dialog = new SpecialConfigDialog(owner, g.editor.params, className, specialConfig);
    if(dialog.isOK()) {
      className = dialog.getClassName();
      specialConfig = dialog.getSpecialConfig();
      specialConfig.setName("specialConfig");
    }
  }

  
}
