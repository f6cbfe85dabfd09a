/*
 * Callback that is set up with params and an idd, says whether to ask for saving, then runs with
 * the calling SwingEditor.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.Params;
import be.belvino.xml.text.SwingEditor;

public interface ShouldExecuteAfterSave
{
        boolean shouldAskToSave();
        void executeAfterSave(SwingEditor caller) throws Exception;
        void set(Params params, int idd);
}
