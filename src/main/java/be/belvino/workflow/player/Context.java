package be.belvino.workflow.player;

import be.belvino.atoms.Params;
import be.belvino.workflow.remote.Arrow;
import be.belvino.workflow.remote.Info;

import java.awt.Window;

/** Workflow informations reaching a state in a document
 *  No with WorkflowGraph, here, everything is OK in the XML way
 */
public final class Context {

        /** Parent component of openned dialogs */
    public final Window owner;

    /** Parametres de l'application */
    public final Params params;

    /** the arrow that trigger this State */
    public final Arrow arrow;

    /** id of document in this State */
    public int idd;

    /** informations on document in this State */
    public final Info info;

    /**
     * inf is kept as text by Info and parsed on first access; null or empty gives an empty Info.
     * idd is the only field that can change later.
     */
    public Context(Window owner, Params params, Arrow arrow, int idd, String inf) {
        this.owner = owner;
        this.params = params;
        this.arrow = arrow;
        this.idd = idd;
        info = new Info(inf);
    }

}
