/*
 * Describes a non-start workflow step that needs no rights and holds an XPath for a media and a
 * validNoFile flag. loadConfig and saveConfig map these to the text of a mediaXPath child and to
 * whether an empty validNoFile element is present.
 */
package be.belvino.workflow.actor.human;

import be.belvino.atoms.I18n;
import be.belvino.users.RightConstants;
import be.belvino.workflow.actor.ActorHuman;

import org.jdom.Element;

public class ReplaceMedia extends ActorHuman
{
    protected String mediaXPath;
    protected boolean validNoFile;

    public Object clone() throws CloneNotSupportedException
    {
        try
        {
            final ReplaceMedia copy = (ReplaceMedia)
                    create("be.belvino.workflow.actor.human.ReplaceMedia");
            copy.mediaXPath = this.mediaXPath;
            copy.validNoFile = this.validNoFile;
            return copy;
        }
        catch (Exception ex)
        {
            throw new CloneNotSupportedException(ex.toString());
        }
    }

    protected void loadConfig(Element e)
    {
        this.mediaXPath = e.getChildTextTrim("mediaXPath");
        // The flag is true whenever the element exists, whatever it contains.
        this.validNoFile = e.getChild("validNoFile") != null;
    }

    protected void saveConfig(Element parent)
    {
        parent.addContent(new Element("mediaXPath").setText(this.mediaXPath));
        // Only a true flag writes the element, which matches the presence test in loadConfig.
        if (this.validNoFile) parent.addContent(new Element("validNoFile"));
    }

    public int getRight()
    {
        return RightConstants.NONE;
    }

    public boolean isStart()
    {
        return false;
    }

    public String toString()
    {
        return I18n.AToms.tr("Remplacer un fichier dans un média");
    }

    protected String getBaseClassName()
    {
        return "be.belvino.workflow.actor.human.ReplaceMedia";
    }

}
