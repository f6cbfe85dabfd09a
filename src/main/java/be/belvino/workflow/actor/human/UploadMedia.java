/*
 * Describes a non-start workflow step that needs no rights and holds a message, one way to locate
 * a media (a category, a media name or an XPath), optional resource and file ids, and a
 * validNoFile flag. loadConfig and saveConfig use the same precedence among the three media
 * settings: mediaCat first, then media, then mediaXPath. Only one of the three is written out.
 */
package be.belvino.workflow.actor.human;

import be.belvino.atoms.I18n;
import be.belvino.users.RightConstants;
import be.belvino.workflow.actor.ActorHuman;

/**
 * Attention lorsque l'on sauve un acteur qui étend cette classe, on peut soit
 * définir mediaCat soit media
 */
public abstract class UploadMedia extends ActorHuman
{
    /**
     * Default text, replaced by loadConfig with the message child's text, which is null when that
     * child is absent.
     */
    protected String message="Ajouter un fichier";
    protected String mediaCat;
    protected String media;
    protected String mediaXPath;
    protected String resourceName;
    protected String resourceId;
    protected String fileId;
    protected boolean validNoFile;

    /**
     * Copies every field one by one, so a new field must be added here too or copies will lose it.
     */
    public Object clone() throws CloneNotSupportedException
    {
        try
        {
            final UploadMedia copy = (UploadMedia)
                    create("be.belvino.workflow.actor.human.UploadMedia");
            copy.message=this.message;
            copy.mediaCat=this.mediaCat;
            copy.media=this.media;
            copy.mediaXPath=this.mediaXPath;
            copy.resourceName=this.resourceName;
            copy.resourceId=this.resourceId;
            copy.fileId=this.fileId;
            copy.validNoFile=this.validNoFile;
            return copy;
        }
        catch (Exception ex)
        {
            throw new CloneNotSupportedException(ex.toString());
        }
    }

    // methodes obligatoires
    protected void loadConfig(org.jdom.Element e)
    {
        this.message = e.getChildText("message");
        this.mediaCat = e.getChildTextTrim("mediaCat");
        // When mediaCat is present, media is cleared. mediaXPath is not read in this branch and
        // keeps whatever value it already held.
        if(this.mediaCat!=null) this.media=null;
        else
        {
            this.media = e.getChildTextTrim("media");
            // mediaXPath is read only when neither mediaCat nor media is present. For example, a
            // configuration with media "M" and mediaXPath "/x" loads media "M" and leaves
            // mediaXPath unchanged.
            if(this.media==null) this.mediaXPath = e.getChildTextTrim("mediaXPath");
        }
        this.resourceName=be.belvino.util.StringHelper.getStringOrNull(e.getChildText("resourceName"));
        this.resourceId = be.belvino.util.StringHelper.getStringOrNull(e.getChildText("resourceId"));
        this.fileId = be.belvino.util.StringHelper.getStringOrNull(e.getChildText("fileId"));
        this.validNoFile = e.getChild("validNoFile") != null;
    }

    protected void saveConfig(org.jdom.Element parent)
    {
        parent.addContent(new org.jdom.Element("message").setText(this.message));
        // Saves only the first non-null of mediaCat, media and mediaXPath, so an actor with both
        // media and mediaXPath set saves only media.
        if(this.mediaCat!=null) parent.addContent(new org.jdom.Element("mediaCat")
                .setText(this.mediaCat));
        else if(this.media!=null) parent.addContent(new org.jdom.Element("media")
                .setText(this.media));
        else if(this.mediaXPath!=null) parent.addContent(new org.jdom.Element("mediaXPath")
                .setText(this.mediaXPath));
        // The optional ids are written only when they are non-null, so a null id leaves its
        // element out.
        if(this.resourceName!=null) parent.addContent(new org.jdom.Element("resourceName")
                .setText(this.resourceName));
        if(this.resourceId!=null) parent.addContent(new org.jdom.Element("resourceId")
                .setText(this.resourceId));
        if(this.fileId!=null) parent.addContent(new org.jdom.Element("fileId")
                .setText(this.fileId));
        if(this.validNoFile) parent.addContent(new org.jdom.Element("validNoFile"));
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
        return I18n.AToms.tr("Ajouter un fichier dans les médias");
    }

    protected String getBaseClassName()
    {
        return "be.belvino.workflow.actor.human.UploadMedia";
    }

}
