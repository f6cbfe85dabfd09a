package be.belvino.workflow.remote;

import java.util.ArrayList;

/** Represents a state in the workflow */
public final class State {
    /** Etat normal */
    public static final short NORMAL = 1;
    /** Etat start */
    public static final short START = 2;
    /** Etat end */
    public static final short END = 3;
    /** Etat synchro */
    public static final short SYNCHRO = 4;

        /** Champ genre etat */
    public final short type;
        /** Identifiant d'etat unique */
    public final String id;
        /** Nom du label */
    public final String name;

    /** list of outputs */
    public final ArrayList<Arrow> outs;
    /** list of intputs */
    public final ArrayList<Arrow> ins;

    /** Used for SYNCHRO state */
    public int count;

    /**
     * Nameless START, END and SYNCHRO states are created with a null name. Structure fills outs
     * and ins while it reads the arrows.
     */
    public State(short type, String id, String name) {
        this.type = type;
        this.id = id;
        this.name = name;

        outs = new ArrayList<Arrow>(3);
        ins = new ArrayList<Arrow>(3);
    }

    @Override
    public String toString() {
        return "state "+name+"("+id+"):"+type;
    }

}
