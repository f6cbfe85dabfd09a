/*
 * Holds the category ids whose links to the target document are to be removed. loadConfig rebuilds
 * the list from category children, saveConfig writes one child per id back, and clone copies the
 * list into a fresh instance obtained from create.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Detruit les liens document cible - categorie
 */
public abstract class DeleteLink extends ActorComputer {

    /**
     * Categories pour lesquelles on doit supprimer les liens
     */
    protected ArrayList<String> categories;

    /**
     * Starts empty, so saveConfig before any loadConfig writes no category children.
     */
    public DeleteLink() {
        this.categories = new ArrayList<String>();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        try {
            DeleteLink actor = (DeleteLink) this.create(this.getBaseClassName());
            // ArrayList.clone is shallow, but the ids are immutable strings, so the copy's list
            // can change without touching this actor's.
            actor.categories = (ArrayList) this.categories.clone();
            return actor;
        } catch (Exception e) {
            throw new CloneNotSupportedException(e.toString());
        }
    }

    @Override
    public final String toString() {
        return I18n.AToms.tr("Supprimer des liens");
    }

    @Override
    protected String getBaseClassName() {
        return "be.belvino.workflow.actor.computer.DeleteLink";
    }

    @Override
    public final boolean isStart() {
        return false;
    }

    @Override
    protected void loadConfig(Element element) {
        // Clearing first makes a reload replace the list instead of appending to it. Children
        // without an id attribute are skipped, and duplicate ids are kept.
        this.categories.clear();
        String id;
        for (Element category : (List<Element>) element.getChildren("category")) {
            id = category.getAttributeValue("id");
            if (id != null)
                this.categories.add(id);
        }
    }

    @Override
    protected void saveConfig(Element element) {
        Element category;
        for (String id : this.categories) {
            category = new Element("category");
            category.setAttribute("id", id);
            element.addContent(category);
        }
    }
}
