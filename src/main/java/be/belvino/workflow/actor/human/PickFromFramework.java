/*
 * Describes a start step of a workflow that needs no rights and has one setting, a parameter name,
 * kept in an XML "category" element. clone, loadConfig and saveConfig keep that name the same
 * across copies and saved configurations.
 */
package be.belvino.workflow.actor.human;

import be.belvino.atoms.I18n;
import be.belvino.users.RightConstants;
import be.belvino.workflow.actor.ActorHuman;

public abstract class PickFromFramework extends ActorHuman
{
    protected String paramname;

    /**
     * Builds the copy through create with the base class name instead of Object.clone, then copies
     * paramname. Any failure in create is rethrown as CloneNotSupportedException holding that
     * exception's text.
     */
    public final Object clone() throws CloneNotSupportedException
    {
        try
        {
            final PickFromFramework copy = (PickFromFramework)
                    create("be.belvino.workflow.actor.human.PickFromFramework");
            copy.paramname = paramname;
            return copy;
        }
        catch (Exception ex)
        {
            throw new CloneNotSupportedException(ex.toString());
        }
    }

    public final String toString()
    {
        return I18n.AToms.tr("Document choisi par le framework");
    }

    public final boolean isStart()
    {
        return true;
    }

    // Sans élément "category", le paramètre par défaut est "IDD"
    protected void loadConfig(final org.jdom.Element e)
    {
        final org.jdom.Element eCat = e.getChild("category");
        // A category element without an id attribute leaves paramname null.
        if (eCat == null) this.paramname = "IDD";
        else this.paramname = eCat.getAttributeValue("id");
    }

    protected String getBaseClassName()
    {
        return "be.belvino.workflow.actor.human.PickFromFramework";
    }

    protected void saveConfig(final org.jdom.Element parent)
    {
        // A null paramname writes no category element, so the next loadConfig sets it to "IDD".
        if (this.paramname!=null) parent.addContent(new org.jdom.Element("category")
                .setAttribute("id", this.paramname));
    }

    public final int getRight() {
        return RightConstants.NONE;
    }
}
