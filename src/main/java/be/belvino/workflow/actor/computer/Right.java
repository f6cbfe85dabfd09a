/*
 * Grants or removes rights on the document. Its configuration is a right value, a users element
 * carrying an authors attribute, and optional special text. loadConfig always leaves users
 * non-null, saveConfig writes a cleaned copy of it, and clone copies every field, cloning the
 * users element.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.workflow.actor.ActorComputer;

import org.jdom.Element;

/**
 * Donne des droits sur le document.
 */
public abstract class Right extends ActorComputer {

    // definition des droits
    protected static final int AUTHOR_FIRST = 1;
    /**
     * The values are distinct powers of two, so they can be combined as bits; for example,
     * AUTHOR_FIRST | AUTHOR_FREEZE gives 5.
     */
    protected static final int AUTHOR_LAST = 2;
    protected static final int AUTHOR_FREEZE = 4;
    protected static final int AUTHOR_INFO = 8;

    /**
     * Le bit des droits a affecter
     */
    protected int right;

    /**
     * L'element XML listant les utilisateurs
     */
    protected Element users;
    protected int authors;
    protected String special;

    @Override
    public final Object clone() throws CloneNotSupportedException {
        try {
            Right programmatic = (Right) this.create(getBaseClassName());
            programmatic.right = this.right;
            if (this.users != null)
                programmatic.users = (Element) this.users.clone();
            programmatic.authors = this.authors;
            programmatic.special = this.special;
            return programmatic;
        } catch (Exception e) {
            throw new CloneNotSupportedException(e.toString());
        }
    }

    @Override
    public final String toString() {
        return I18n.AToms.tr("Donner/retirer des droits");
    }

    @Override
    protected String getBaseClassName() {
        return "be.belvino.workflow.actor.computer.Right";
    }

    @Override
    public final boolean isStart() {
        return false;
    }

    @Override
    protected void loadConfig(Element element) {
        // A missing right child falls back to 0 through StringHelper.parseInt. A missing users
        // child is replaced by an empty users element, with authors left at 0.
        this.right = StringHelper.parseInt(element.getChildText("right"), 0);
        this.authors = 0;
        this.users = element.getChild("users");
        if (this.users == null)
            this.users = new Element("users");
        else
            this.authors = StringHelper.parseInt(this.users.getAttributeValue("authors"), 0);
        this.special = element.getChildTextTrim("special");
    }

    @Override
    protected void saveConfig(Element element) {
        if (this.right != 0)
            element.addContent((new Element("right")).setText(String.valueOf(this.right)));
        // A cleaned clone is attached to element rather than the loaded element itself. JDOM
        // refuses to add an element that already has a parent, and the loaded users element still
        // belongs to its source config.
        if (this.users == null)
            this.users = new Element("users");
        else
            this.users = JDomHelper.clean((Element) this.users.clone());
        this.users.setAttribute("authors", String.valueOf(this.authors));

        element.addContent(this.users);
        if (this.special != null && this.special.length() > 0)
            element.addContent((new Element("special")).setText(this.special));
    }
}
