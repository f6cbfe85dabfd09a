/*
 * Holds one target category id for moving the document's main category. The id is read from and
 * written to a single category child with an id attribute, and clone copies it into a fresh
 * instance from create.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import org.jdom.Element;

/**
 * Deplace la categorie principale du document
 */
public abstract class Move extends ActorComputer {

    /**
     * La categorie vers laquelle il faut deplacer
     */
    protected String category;

    @Override
    public final Object clone() throws CloneNotSupportedException {
        try {
            Move actor = (Move) this.create(this.getBaseClassName());
            actor.category = this.category;
            return actor;
        } catch (Exception e) {
            throw new CloneNotSupportedException(e.toString());
        }
    }

    @Override
    public final String toString() {
        return I18n.AToms.tr("D\u00e9placer la cat\u00e9gorie principale");
    }

    @Override
    protected String getBaseClassName() {
        return "be.belvino.workflow.actor.computer.Move";
    }

    @Override
    public final boolean isStart() {
        return false;
    }

    @Override
    protected void loadConfig(Element element) {
        // The field is reset first, so a config without a category child, or with a child lacking
        // the id attribute, leaves category null instead of keeping the previous value.
        this.category = null;
        Element category = element.getChild("category");
        if (category != null)
            this.category = category.getAttributeValue("id");
    }

    @Override
    protected void saveConfig(Element element) {
        // A null category writes no child, which loadConfig reads back as null.
        if (this.category != null)
            element.addContent((new Element("category")).setAttribute("id", this.category));
    }
}
