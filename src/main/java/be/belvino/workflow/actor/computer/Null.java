/*
 * Unconditional transition with no configuration. loadConfig and saveConfig are empty, and clone
 * builds a new instance through create under the base class name, wrapping any failure in
 * CloneNotSupportedException.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import org.jdom.Element;

/**
 * Transition inconditionnelle
 */
public abstract class Null extends ActorComputer {

    public Null() {}

    @Override
    public final Object clone() throws CloneNotSupportedException {
        try {
            // The fresh instance is the whole copy, as there is no state to carry over.
            return (Null) this.create(this.getBaseClassName());
        } catch (Exception e) {
            throw new CloneNotSupportedException(e.toString());
        }
    }

    @Override
    public final String toString() {
        return I18n.AToms.tr("Transition inconditionnelle");
    }

    @Override
    protected String getBaseClassName() {
        return "be.belvino.workflow.actor.computer.Null";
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
