/*
 * Edits the xpath setting by prompting, pre-filled with the current xpath each time, until the
 * user either cancels, which leaves xpath unchanged, or enters a string that JDomHelper.getXPath
 * accepts, which is then stored.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.util.JDomHelper;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public final class Replace extends be.belvino.workflow.actor.computer.Replace {

   public void edit(Object owner, Object editor_) throws Exception {
      String s;
      JDialog dialog = (JDialog)owner;

      do {
         if ((s = JOptionPane.showInputDialog(dialog, I18n.AToms.tr("XPath de l'identifiant :"), xpath)) == null) {
            return;
         }
         try {
            // Called only to validate; any exception shows an error and loops back to the prompt.
            JDomHelper.getXPath(s);
            break;
         }
         catch(Exception ex) {
            JOptionPane.showMessageDialog(dialog, I18n.AToms.tr("Expression non valide"), I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
         }
      }
      while(true);
      xpath = s;
   }
}
