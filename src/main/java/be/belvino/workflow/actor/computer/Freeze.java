/*
 * Document-freezing actor with no configuration. Both config methods are empty, and clone only
 * asks create for a fresh instance of the base class name, rethrowing any failure as
 * CloneNotSupportedException.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import org.jdom.Element;

/**
 * Gele un document
 */
public abstract class Freeze extends ActorComputer {

    public Freeze() {}

    @Override
    public final Object clone() throws CloneNotSupportedException {
        try {
            // There are no fields, so the new instance is returned as it is.
            return (Freeze) this.create(this.getBaseClassName());
        } catch (Exception e) {
            throw new CloneNotSupportedException(e.toString());
        }
    }

    @Override
    public final String toString() {
        return I18n.AToms.tr("Geler un document");
    }

    @Override
    protected String getBaseClassName() {
        return "be.belvino.workflow.actor.computer.Freeze";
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
