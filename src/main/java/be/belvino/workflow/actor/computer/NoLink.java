/*
 * Actor that removes all links and needs no settings. Both config methods are empty, and clone
 * just creates a new instance through create, turning any failure into CloneNotSupportedException.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import org.jdom.Element;

/**
 * Detruit les liens document cible - categorie
 */
public abstract class NoLink extends ActorComputer {

    public NoLink() {}

    @Override
    public final Object clone() throws CloneNotSupportedException {
        try {
            // No fields exist to copy onto the new instance.
            return (NoLink) this.create(this.getBaseClassName());
        } catch (Exception e) {
            throw new CloneNotSupportedException(e.toString());
        }
    }

    @Override
    public final String toString() {
        return I18n.AToms.tr("Supprimer tous les liens");
    }

    @Override
    protected String getBaseClassName() {
        return "be.belvino.workflow.actor.computer.NoLink";
    }

    @Override
    public final boolean isStart() {
        return false;
    }

    @Override
    protected void loadConfig(Element element) {}

    @Override
    protected void saveConfig(Element element) {}
}
