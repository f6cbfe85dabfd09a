/*
 * Start actor configured by one URL held as the element's text. loadConfig reads it, saveConfig
 * writes it back, clone copies it, and toString shows it through the {0} placeholder of the
 * translated label.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import org.jdom.Element;

/**
 * Lit le document a l'URL specifiee.
 */
public abstract class Loader extends ActorComputer {

    protected String url;

    @Override
    public final Object clone() throws CloneNotSupportedException {
        try {
            Loader actor = (Loader) this.create(this.getBaseClassName());
            actor.url = this.url;
            return actor;
        } catch (Exception e) {
            throw new CloneNotSupportedException(e.toString());
        }
    }

    @Override
    public final String toString() {
        return I18n.AToms.tr("Lecture d'URL : {0}", new Object[]{this.url});
    }

    @Override
    public final boolean isStart() {
        return true;
    }

    @Override
    protected void loadConfig(Element element) {
        // getTextTrim gives an empty string, not null, when the element has no text, so url is
        // never null after a load. Only an actor that was never loaded keeps null, which
        // saveConfig then leaves out.
        this.url = element.getTextTrim();
    }

    @Override
    protected String getBaseClassName() {
        return "be.belvino.workflow.actor.computer.Loader";
    }

    @Override
    protected void saveConfig(Element element) {
        if (this.url != null)
            element.setText(this.url);
    }
}
