package be.belvino.xml.text.form.swing;

import be.belvino.atoms.Params;

import javax.swing.JComponent;
import javax.swing.ListModel;

import org.jdom.Document;
import org.jdom.Element;

/**
 * List model filled lazily; reload may be called repeatedly until it returns true once all data is
 * present.
 */
public interface LoaderModel extends ListModel
{
    /**
     * Load the data model.
     * 
     * @param params
     * @param documentForm
     * @param e
     * @param parent
     * @return true if succesful or already loaded, false if still some data are
     *         missing
     */
    public boolean reload(Params params, Document documentForm, Element e,
            JComponent parent);

    public String getPrototype();

}
