/*
 * Describes a non-start workflow step that holds an optional variable name, an html message
 * element and an array of Code entries, loaded from and saved to the XML children variable, html
 * and props. loadConfig always leaves message and props non-null, and saveConfig depends on
 * message being set by it first.
 */
package be.belvino.workflow.actor.human;

import be.belvino.atoms.I18n;
import be.belvino.users.RightConstants;
import be.belvino.workflow.actor.ActorHuman;

public abstract class Question extends ActorHuman
{
    protected String variable;
    protected org.jdom.Element message;
    protected be.belvino.util.Code[] props;

    public final Object clone() throws CloneNotSupportedException
    {
        try
        {
            final Question copy = (Question)
                    create("be.belvino.workflow.actor.human.Question");
            copy.variable=this.variable;
            // Copies the message element and the props array so edits to the copy's configuration
            // don't reach the original, though both arrays share the same Code objects.
            if(this.message!=null)
                copy.message=(org.jdom.Element)this.message.clone();
            if(this.props!=null)
                copy.props=this.props.clone();
            return copy;
        }
        catch (Exception ex)
        {
            throw new CloneNotSupportedException(ex.toString());
        }
    }

    public final String toString()
    {
        return I18n.AToms.tr("Question");
    }

    public final boolean isStart()
    {
        return false;
    }

    protected void loadConfig(final org.jdom.Element e)
    {
        this.variable=e.getChildTextTrim("variable");
        // A missing variable child and one holding only whitespace both end as null, so
        // getVariable has a single "no variable" value.
        if(this.variable!=null && this.variable.length()==0) this.variable=null;

        this.message=e.getChild("html");
        if(this.message==null) this.message=new org.jdom.Element("html");
        else
        {
            // Clones before cleaning so the source configuration stays unmodified and the stored
            // element is detached from its document.
            this.message=be.belvino.util.JDomHelper.clean((org.jdom.Element)this.message.clone());
        }

        final org.jdom.Element eProps=e.getChild("props");
        // Without a props child the array is empty instead of null.
        if(eProps==null) this.props=new be.belvino.util.Code[0];
        else
        {
            final java.util.List eProp=eProps.getChildren("prop");
            final int size=eProp.size();
            this.props=new be.belvino.util.Code[size];
            for(int i=0;i<size;i++)
            {
                final org.jdom.Element eOne=(org.jdom.Element)eProp.get(i);
                // Each prop becomes a Code built from its id attribute, which may be null, and its
                // trimmed text.
                this.props[i]=new be.belvino.util.Code(eOne.getAttributeValue("id"),eOne.getTextTrim());
            }
        }
    }

    protected String getBaseClassName()
    {
        return "be.belvino.workflow.actor.human.Question";
    }

    protected void saveConfig(final org.jdom.Element parent)
    {
        if(this.variable!=null && this.variable.length()>0)
            parent.addContent(new org.jdom.Element("variable").setText(this.variable));

        // A JDOM element can have only one parent, so a clone is added and the held message can be
        // saved again later.
        parent.addContent((org.jdom.Element)this.message.clone());

        final org.jdom.Element eProps=new org.jdom.Element("props");
        if(this.props!=null)
            for(int i=0;i<this.props.length;i++)
            {
                final org.jdom.Element eOne=new org.jdom.Element("prop").setText(this.props[i].name);
                // A null id writes no attribute, which loads back as null, so the round trip is
                // exact.
                if(this.props[i].id!=null) eOne.setAttribute("id",this.props[i].id);
                eProps.addContent(eOne);
            }
        parent.addContent(eProps);
    }

    public String getVariable()
    {
        return this.variable;
    }

    public final int getRight() {
        return RightConstants.NONE;
    }

}
