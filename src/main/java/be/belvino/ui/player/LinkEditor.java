package be.belvino.ui.player;

import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.xml.edit.DialogPickXML;

import java.awt.Component;

/**
 * Abstract link editor used when {@link Link} is select in order to "relatively"
 * control the way a document can be picked <br>
 * How this class will be used :<br>
 * <li>Class must have a constructor with two arguments : a Params and a Component <br>
 * <li>When link is selected, if this class name is not null, an instance of this class will be created<br>
 * <li>Method to select() will be called to leave the user choose an item among a concrete list ( list is determined by concrete class )<br>
 * <li>Result of this method must be a documentId, which must be returned.<br>
 * <li>After returning from select(), link should update itself, type, name, id, ...
 */
public abstract class LinkEditor
{
    /**
     * Subclasses are built by reflection in Link and must keep a public (Params, Component)
     * constructor.
     */
    protected final Params params;
    protected final Component component;

    /**
     * Constructor called by Link with the current params and visual
     * component.<br>
     */
    public LinkEditor(Params params, Component c)
    {
        this.params = params;
        this.component = c;
    }

    /**
     * Called by Link as explained in the class description
     * 
     * @return the selected document id, or <code>null</code>
     */
    public String select(String atomsMask, String currentTabMask, String current) throws Exception
    {
        // atomsMask is the tag and currentTabMask the top category, which are joined as "top;tag".
        // Only the id part of "idc:id" is returned.
        String res = DialogPickXML.select(Utils.getFirstFrameOrDialog(component), params, currentTabMask + ";" + atomsMask, currentTabMask, null, current);
        if (res != null && res.indexOf(':') >= 0) res = res.substring(res.indexOf(':') + 1);
        return res;
    }
}
