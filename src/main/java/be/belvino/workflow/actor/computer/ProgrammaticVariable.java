/*
 * Keeps an array of Code entries loaded from and saved to variable children. Each entry takes the
 * child's id attribute and its trimmed text. clone copies the array, and collectVariables lets a
 * caller gather the ids of the variables assigned here.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.util.Code;
import be.belvino.workflow.actor.ActorComputer;

import java.util.List;
import java.util.Set;

import org.jdom.Element;

/**
 * Assigne des variables programmables
 */
public abstract class ProgrammaticVariable extends ActorComputer {

    /**
     * Code to set variables (variablename + programmatic code)
     */
    protected Code[] operations;

    @Override
    public final Object clone() throws CloneNotSupportedException {
        try {
            ProgrammaticVariable programmatic = (ProgrammaticVariable) this.create(this.getBaseClassName());
            // Array clone is shallow: the copy gets its own array but shares the Code objects with
            // this actor. A null array stays null on the copy.
            if (this.operations != null)
                programmatic.operations = this.operations.clone();
            return programmatic;
        } catch (Exception e) {
            throw new CloneNotSupportedException(e.toString());
        }
    }

    @Override
    public final String toString() {
        return I18n.AToms.tr("Assignation de variables programmables");
    }

    @Override
    protected String getBaseClassName() {
        return "be.belvino.workflow.actor.computer.ProgrammaticVariable";
    }

    @Override
    public final boolean isStart() {
        return false;
    }

    @Override
    protected void loadConfig(Element element) {
        // With no variable children the array stays null rather than empty; saveConfig and
        // collectVariables both check for that.
        this.operations = null;
        List list = element.getChildren("variable");
        int i = 0;
        int size = list.size();
        if (size > 0) {
            this.operations = new Code[size];
            Code operation;
            for (Element variable : (List<Element>) list) {
                // The array is filled in document order, so two children yield operations[0] and
                // operations[1]. The id attribute may be null when a child lacks it.
                operation = new Code(variable.getAttributeValue("id"), variable.getTextTrim());
                this.operations[i++] = operation;
            }
        }
    }

    @Override
    protected void saveConfig(Element element) {
        if (this.operations != null && this.operations.length > 0) {
            Code operation;
            for (int i = 0; i < this.operations.length; i++) {
                operation = this.operations[i];
                element.addContent((new Element("variable")).setAttribute("id", operation.id).setText(operation.name));
            }
        }
    }

    public void collectVariables(Set<String> variables) {
        if (this.operations == null)
            return;
        String variable;
        for (int i = 0; i < this.operations.length; i++) {
            variable = this.operations[i].id;
            // Null or empty ids are skipped. Because variables is a Set, an id assigned twice is
            // added only once.
            if (variable != null && variable.length() > 0)
                variables.add(variable);
        }
    }
}
