/*
 * Describes a non-start workflow step that needs read rights and holds an ordered list of category
 * ids and a flag named one, both saved as XML. shouldConfirm always returns true.
 */
package be.belvino.workflow.actor.human;

import be.belvino.atoms.I18n;
import be.belvino.users.RightConstants;
import be.belvino.workflow.actor.ActorHuman;

public abstract class ProposeLink extends ActorHuman
{
    protected java.util.ArrayList<String> categories=new java.util.ArrayList<String>();
    protected boolean one;

    public final Object clone() throws CloneNotSupportedException
    {
        try
        {
            final ProposeLink copy = (ProposeLink)
                    create("be.belvino.workflow.actor.human.ProposeLink");
            // ArrayList.clone makes a new list over the same strings, so adding to or clearing one
            // actor's categories never changes the other's.
            copy.categories=(java.util.ArrayList<String>)this.categories.clone();
            copy.one=this.one;
            return copy;
        }
        catch (Exception ex)
        {
            throw new CloneNotSupportedException(ex.toString());
        }
    }

    public final String toString()
    {
        return I18n.AToms.tr("Proposer des liens");
    }

    public final boolean isStart()
    {
        return false;
    }

    protected void loadConfig(final org.jdom.Element e)
    {
        // Clearing first makes a repeated loadConfig replace the list instead of appending to it.
        this.categories.clear();
        this.one="true".equals(e.getAttributeValue("one"));
        final java.util.List children=e.getChildren("category");
        for(java.util.Iterator it=children.iterator();it.hasNext();)
        {
            final String paramname=((org.jdom.Element)it.next()).getAttributeValue("id");
            // Category elements without an id are skipped. Duplicate ids are kept, so two category
            // elements with id "A" give ["A","A"].
            if(paramname!=null) this.categories.add(paramname);
        }
    }

    protected String getBaseClassName()
    {
        return "be.belvino.workflow.actor.human.ProposeLink";
    }

    protected void saveConfig(final org.jdom.Element parent)
    {
        parent.setAttribute("one",String.valueOf(this.one));
        // Writes one element per category in list order, so saving and then loading keeps the
        // order.
        for(java.util.Iterator it=this.categories.iterator();it.hasNext();)
            parent.addContent(new org.jdom.Element("category").setAttribute("id",(String)it.next()));
    }

    public final boolean shouldConfirm()
    {
        return true;
    }

    public final int getRight() {
        return RightConstants.READ;
    }
}
