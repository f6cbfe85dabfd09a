/*
 * Actor that refreshes a mapped document and has no settings. Both config methods are empty, and
 * clone only creates a new instance via create.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import org.jdom.Element;

/**
 * This transition refreshes a mapped document.
 */
public abstract class RefreshDocument extends ActorComputer {

    public RefreshDocument() {}

    /**
     * This method is not final, so a subclass may override it. The default returns a fresh
     * instance and reports creation failures as CloneNotSupportedException.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            return (RefreshDocument) this.create(this.getBaseClassName());
        } catch (Exception e) {
            throw new CloneNotSupportedException(e.toString());
        }
    }

    @Override
    public final boolean isStart() {
        return false;
    }

    @Override
    protected void loadConfig(Element element) {}

    @Override
    protected String getBaseClassName() {
        return "be.belvino.workflow.actor.computer.RefreshDocument";
    }

    @Override
    protected void saveConfig(Element element) {}

    @Override
    public String toString() {
        return I18n.AToms.tr("Rafraichir un document mapp\u00e9");
    }
}
