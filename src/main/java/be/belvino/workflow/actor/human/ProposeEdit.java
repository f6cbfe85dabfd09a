/*
 * Describes a non-start workflow step that needs write rights and has one flag, freeze, stored as
 * an XML attribute. mayMergeEdit returns the negated flag, and getPriority returns a fixed 10.
 */
package be.belvino.workflow.actor.human;

import be.belvino.atoms.I18n;
import be.belvino.users.RightConstants;
import be.belvino.workflow.actor.ActorHuman;

public abstract class ProposeEdit extends ActorHuman
{
    protected boolean freeze;

    public final Object clone() throws CloneNotSupportedException
    {
        try
        {
            final ProposeEdit copy = (ProposeEdit)
                    create("be.belvino.workflow.actor.human.ProposeEdit");
            copy.freeze = freeze;
            return copy;
        }
        catch (Exception ex)
        {
            throw new CloneNotSupportedException(ex.toString());
        }
    }

    public final String toString()
    {
        return I18n.AToms.tr("Proposer des modifications");
    }

    public final boolean isStart()
    {
        return false;
    }

    protected void loadConfig(final org.jdom.Element e)
    {
        // Only the exact lowercase string "true" sets the flag, so a missing attribute, "TRUE" or
        // "yes" all give false.
        this.freeze = "true".equals(e.getAttributeValue("freeze"));
    }

    protected String getBaseClassName()
    {
        return "be.belvino.workflow.actor.human.ProposeEdit";
    }

    protected void saveConfig(final org.jdom.Element parent)
    {
        // Always writes "true" or "false", so loadConfig reads back exactly the value that was
        // saved.
        parent.setAttribute("freeze", String.valueOf(this.freeze));
    }

    public final int getRight() {
        return RightConstants.WRITE;
    }

    /**
    * Indique si l'acteur peut fusionner les modifications : uniquement
    * lorsqu'il n'est pas figé (freeze).
    */
    public final boolean mayMergeEdit()
    {
        return !this.freeze;
    }

    public final int getPriority()
    {
        return 10;
    }
}
