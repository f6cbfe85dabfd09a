package be.belvino.workflow.remote;

import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.workflow.actor.Actor;
import be.belvino.workflow.actor.ActorHuman;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** Represents an arrow in the workflow
 */
public final class Arrow implements Comparable<Arrow>{
    /** Tout le monde */
    public static final int AUTHOR_DEFAULT = -1;
    /**
     * Codes read from the "author" attribute. Any code not listed here makes checkUser refuse.
     */
    public static final int AUTHOR_FIRST = 0;
    public static final int AUTHOR_LAST = 1;
    public static final int AUTHOR_FREEZE = 2;
    public static final int AUTHOR_INFO = 3;
    public static final int AUTHOR_META = 4;


        /** Départ de la flèche (never null) */
    public final State start;
        /** Arrivée de la flèche (never null) */
    public final State end;
        /** Identifiant de la flèche UNIQUE dans un schéma (never null) */
    public final String id;
        /** Nom de l'action par laquelle on accéde au nouvel état (never null) */
    public final String name;
        /** Délai d'execution de la fleche en mms (exclude START end END arrows) */
    public final int when;
        /** Priority (used in ordering arrows) */
    public final int priority;
        /** Actor executed before moving documents AND after finding out where to move documents */
    public final Actor actor;
        /** Qui peut lancer cette action ? */
    private final int author;
        /** Metas du document ENUM qui peuvent lancer cette action */
    private final String[] authorMetas;
        /** Les valeurs des metas doivent-elles subir une transformation particuliere ? */
    private final boolean metaMapped;

    public Arrow(String id, State start, State end, String name, int when, Actor actor, int author, int priority) {
        this(id, start, end, name, when, actor, author, null, false, priority);
    }

    /** metaMapped: boolean pour indiquer s'il faut simplifier les ID systemes au sein des categories */
    public Arrow(String id, State start, State end, String name, int when, Actor actor, String authorMetas, boolean metaMapped, int priority) {
        // Forces AUTHOR_META, so authorMetas must not be null.
        this(id, start, end, name, when, actor, AUTHOR_META, authorMetas, metaMapped, priority);
    }

    private Arrow(String id, State start, State end, String name, int when, Actor actor, int author, String authorMetas, boolean metaMapped, int priority) {
        // Only meta authorship needs names. The string is split on ';', so "a;b" checks the two
        // metas a and b.
        if (author == AUTHOR_META && authorMetas == null) throw new NullPointerException("Missing meta name for author==AUTHOR_META");

        this.id = id;
        this.start = start;
        this.end = end;
        this.name = name;
        this.when = when;
        this.actor = actor;
        this.author = author;
        if (authorMetas==null) this.authorMetas = null;
        else this.authorMetas = Tokenizer.toArray(authorMetas, ';');
        this.metaMapped = metaMapped;
        this.priority = priority;
    }

    @Override
    public String toString() {
        return "arrow \""+name+"\" from "+start+" to "+end;
    }

    /** return priority (0 means the actor's priority is used) */
    public int getPriority() {
        // A priority of 0 defers to the actor, which must then be non-null.
        if (priority != 0) return priority;        
        else return actor.getPriority();
    }

    /** Compare les priorités */
    public int compareTo(Arrow o) {
        // Higher priority sorts first: with priorities 5 and 2 the result is 2-5 = -3, so the
        // arrow with 5 comes first.
        return (o.getPriority() - getPriority());
    }    

    /** Return true if given user can execute this arrow */
    public boolean checkUser(Info inf, UserInfos info, int idd) {
        // AUTHOR_DEFAULT skips every check, including the document right of human actors.
        if (author == AUTHOR_DEFAULT) return true;
        
        try {
            // Human actors also need their right on the document before the author rule is tried.
            if (actor instanceof ActorHuman) {
                if (!info.hasRightOnDocument(idd, ((ActorHuman) actor).getRight())) return false;
            }

            if (author == AUTHOR_INFO) {
                // The IDU info value is a comma-separated list of user or group IDs.
                String idu = (String) inf.get("IDU");
                return idu != null && checkUser(info, Tokenizer.addToCollection(idu, ',', new HashSet<String>()));

            } else if (author == AUTHOR_FIRST || author == AUTHOR_LAST || author == AUTHOR_FREEZE) {
                ArrayList<String[]> versions = info.getVersions(idd);
                int pos = versions.size();
                // A document with no versions lets any user through.
                if (pos == 0) return true;

                pos = -1;
                if (author == AUTHOR_FIRST) pos = 0;
                else if (author == AUTHOR_LAST) pos = versions.size() - 1;
                else if (author == AUTHOR_FREEZE) {
                    // Versions are newest first, so i+1 is the version just older than the newest
                    // one with a "1" in field [4]. For example, with [v3, v2 locked, v1] the user
                    // of v1 is checked.
                    for (int i=0, max=versions.size(); i<max; i++) {
                        if ("1".equals( versions.get(i)[4] )) {
                            pos = i+1;
                            break;
                        }
                    }
                }

                // Refuses when no version has a "1" in field [4] (pos stays -1), or when that
                // version is the oldest.
                if (pos < 0 || pos >= versions.size()) return false;

                String[] version = versions.get(pos);
                // Compares the login with field [1] of the chosen version.
                if (info.getLogin().equals(version[1])) return true;
                return false;

            } else if (author == AUTHOR_META) {
                // Each meta value is a space-separated list of IDs; null values are ignored.
                String[] metas = info.getMetas(idd, authorMetas);
                HashSet<String> ids = new HashSet<String>();

                for (int p=metas.length-1; p >= 0; p--) {
                    if (metas[p] != null) Tokenizer.addToCollection(metas[p], ' ', ids);
                }

                // Numeric IDs keep only their low 16 bits, so 65537 becomes "1". Non-numeric IDs
                // are kept as they are.
                if (metaMapped) {
                    HashSet<String> h = new HashSet<String>();
                    for (String id : ids) {
                        int i = StringHelper.parseInt(id, -1);
                        if (i < 0) h.add(id);
                        else h.add( String.valueOf(i & 0xffff) );
                    }

                    ids = h;
                }

                if (!checkUser(info, ids)) return false;

            } else {
                return false;
            }

            // TODO: look for advanced right ?

            return true;

        } catch (Exception ex) {
            // Any exception denies the action. Exceptions whose text contains "#RIGHT" are not
            // printed.
            if (ex.toString().indexOf("#RIGHT")<0) ex.printStackTrace();
            return false;
        }
    }

    /**
     * Passes if the ID set holds the user ID or any of the user's groups.
     */
    private boolean checkUser(UserInfos info, Set<String> ids) throws Exception {
        if (ids.contains(info.getUserID())) {
           return true;
        }

        boolean ok = false;
        for (Object id : info.getAllGroups()) {
            if (ids.contains(id)) {
                ok = true;
                break;
            }
        }

        return ok;
    }

}
