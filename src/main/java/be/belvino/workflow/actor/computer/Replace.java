/*
 * Holds an XPath that identifies the replacing document, read from and written to a single xpath
 * child. clone copies the string into a fresh instance from create.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import org.jdom.Element;

/**
 * Remplace un document par celui identifie par le XPath.
 */
public abstract class Replace extends ActorComputer {

    /**
     * Le XPath identifiant le document
     */
    protected String xpath;

    @Override
    public final Object clone() throws CloneNotSupportedException {
        try {
            Replace actor = (Replace) this.create(this.getBaseClassName());
            actor.xpath = this.xpath;
            return actor;
        } catch (Exception e) {
            throw new CloneNotSupportedException(e.toString());
        }
    }

    @Override
    public final String toString() {
        return I18n.AToms.tr("Remplacer un document");
    }

    @Override
    protected String getBaseClassName() {
        return "be.belvino.workflow.actor.computer.Replace";
    }

    @Override
    public final boolean isStart() {
        return false;
    }

    @Override
    protected void loadConfig(Element element) {
        // The field is reset first, so a config without an xpath child yields null. A child that
        // is present but empty yields an empty string, which saveConfig still writes back.
        this.xpath = null;
        Element xpath = element.getChild("xpath");
        if (xpath != null)
            this.xpath = xpath.getTextTrim();
    }

    @Override
    protected void saveConfig(Element element) {
        // A null xpath writes nothing, which matches the null that loadConfig gives for a missing
        // child.
        if (this.xpath != null)
            element.addContent((new Element("xpath")).setText(this.xpath));
    }
}
