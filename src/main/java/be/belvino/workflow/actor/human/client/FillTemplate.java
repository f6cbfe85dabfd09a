/*
 * Fills a template from a map of values and opens the result on the client. Subclasses supply the
 * values by overriding fillMap, and getTemplate names the template. The step has no settings to
 * edit.
 */
package be.belvino.workflow.actor.human.client;

import be.belvino.atoms.I18n;
import be.belvino.parser.VariableMap;
import be.belvino.util.io.PDFTemplate;
import be.belvino.workflow.player.ClientActor;
import be.belvino.workflow.player.Context;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public abstract class FillTemplate extends be.belvino.workflow.actor.human.FillTemplate implements ClientActor {
  /**
   * The default adds nothing, so the template receives an empty value map.
   */
  protected void fillMap(Context context, Map<String, Object> map) throws Exception {}

  @Override
  public boolean executeOnClient(Context context) throws Exception {
    HashMap values = new HashMap();
    fillMap(context, values);
    // Remplacer dans un template à partir de valeurs
    PDFTemplate.replaceAndOpen(context.params, getTemplate(), new VariableMap(values));
    return true;
  }

  @Override
  public void edit(Object parent, Object graph) throws Exception {
    JOptionPane.showMessageDialog((JDialog) parent, I18n.AToms.tr("Rien à configurer"));
  }
}
