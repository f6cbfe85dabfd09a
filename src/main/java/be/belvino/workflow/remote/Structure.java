/*
 * Builds the runtime workflow model from an XML schema, as seen by one user. read walks the root's
 * children recursively: sections and states may contain further elements. It creates State objects
 * for normal, start, end and synchro nodes, and an Arrow for each arrow element whose start and
 * end states are already known. Arrows are linked into their states' outs and ins, then added to
 * the main or start list if the element-level user check allows it. For a non-admin user the
 * constructor then drops states that no kept arrow leaves from, and sorts both lists.
 * getArrowsStartingAt applies the per-document Arrow.checkUser on top of that.
 */
package be.belvino.workflow.remote;

import be.belvino.util.StringHelper;
import be.belvino.workflow.actor.Actor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

/** Representation of the workflow schema */
public final class Structure {

        /** Liste de toutes les fleches sans Start arrow (propriété de Graph) */
    private final ArrayList<Arrow> arrows;
        /** Liste de toutes les fleches Start arrow (propriété de Graph) */
    private final ArrayList<Arrow> startArrows;
        /** Liste de tous les états (propriété de Graph) */
    private final HashMap<String, State> states;

    /**
     * Holds the IDs of all END states. These stay here even when the state itself is later removed
     * from states.
     */
    private final HashSet<String> endStateIds;
    
        /** Current user */
    private final UserInfos userinfos;

    /** Store stateIDs, calculated only for non-admin user */
    private String[] ids;

    /**
     * The ClassLoader is handed to Actor.load to build each arrow's actor.
     */
    public Structure(ClassLoader loader, Document xml, UserInfos userinfos) throws Exception {
        this.states = new HashMap<String, State>();
        this.arrows = new ArrayList<Arrow>();
        this.startArrows = new ArrayList<Arrow>();
        this.endStateIds = new HashSet<String>();
        this.userinfos = userinfos;
        
        Iterator<?> ite = xml.getRootElement().getChildren().iterator();

        read(loader, ite);

        // With no user or an admin user, every state is kept. This early return also skips the
        // sort below, so arrows stay in document order in that case.
        if (this.userinfos == null || this.userinfos.isAdmin()) return;

        // enleve les "state" pas atteignable par des arrows autorises
        int max = arrows.size();
        // Only the main arrow list is scanned, not startArrows. A state left only by start arrows,
        // or by arrows this user may not run, is removed.
        for (Iterator<Map.Entry<String, State>> it=states.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, State> entry = it.next();

            int i=0;
            while (i<max && arrows.get(i).start != entry.getValue()) i++;

            if (i>=max) it.remove();
        }
        
        // Arrow.compareTo subtracts this arrow's priority from the other's, so the highest
        // priority comes first.
        Collections.sort(arrows);
        Collections.sort(startArrows);
    }

    private void read(ClassLoader loader, Iterator<?> ite) throws Exception {
        while (ite.hasNext()) {
            Element node = (Element) ite.next();
            String name = node.getName();

            // Loader entries need no handling here; actor classes come through the given
            // ClassLoader.
            if (name.equals("loader")) {
                continue;

            } else if (name.equals("section")) {
                // Sections are only containers; their children are read as if they sat at this
                // level.
                read(loader, node.getChildren().iterator());
                
            } else if (name.equals("state")) {
                State st = new State(State.NORMAL, node.getAttributeValue("id"), node.getAttributeValue("name"));
                states.put(st.id, st);
                // A state's children are read too, so arrows nested inside a state element are
                // loaded.
                read(loader, node.getChildren().iterator());
                
            } else if (name.equals("start")) {
                // START, END and SYNCHRO states carry an ID but no name.
                State st = new State(State.START, node.getAttributeValue("id"), null);
                states.put(st.id, st);
                
            } else if (name.equals("end")) {
                State st = new State(State.END, node.getAttributeValue("id"), null);
                states.put(st.id, st);
                endStateIds.add(st.id);
                
            } else if (name.equals("synchro")) {
                State st = new State(State.SYNCHRO, node.getAttributeValue("id"), null);
                states.put(st.id, st);
                
            } else if (name.equals("arrow")) {
                // The last argument is true when there is no user or the code runs server side.
                Actor act = Actor.load(loader, node, userinfos == null || userinfos.isServerSide());
                // With a user, automatic actors are skipped; with no user, only automatic ones are
                // kept. An actor that fails to load skips the arrow entirely.
                if (act == null || act.isAutomatic() == (userinfos != null)) continue;

                // States are looked up in the map built so far, so an arrow placed before its
                // states in the document finds null and is dropped.
                State start = states.get(node.getAttributeValue("start"));
                State end = states.get(node.getAttributeValue("end"));
                if (start != null && end != null) {
                    Arrow arrow = null;

                    String type = node.getAttributeValue("when");
                    // A missing "when" means 0. A non-numeric value throws NumberFormatException
                    // and aborts construction.
                    if (type == null) type = "0";

                    Element ele = node.getChild("users");
                    int author = Arrow.AUTHOR_DEFAULT;

                    if (ele != null) {
                        // A missing or unparsable author falls back to AUTHOR_DEFAULT, which lets
                        // everyone run the arrow.
                        author = StringHelper.parseInt(ele.getAttributeValue("author"), Arrow.AUTHOR_DEFAULT);
                        if (author == Arrow.AUTHOR_META) {
                            String metas = ele.getAttributeValue("metas");
                            boolean mapped = "true".equals( ele.getAttributeValue("metaMapped") );
                            arrow = new Arrow(node.getAttributeValue("id"), start, end, node.getAttributeValue("name"),
                                                Integer.parseInt(type), act, metas, mapped,
                                                StringHelper.parseInt(node.getAttributeValue("priority"),0));
                        }
                    }

                    // Reached for every author value except AUTHOR_META. For AUTHOR_META, a
                    // missing "metas" attribute makes the Arrow constructor throw.
                    if (arrow == null) arrow = new Arrow(node.getAttributeValue("id"), start, end, node.getAttributeValue("name"),
                                                        Integer.parseInt(type), act, author,
                                                        StringHelper.parseInt(node.getAttributeValue("priority"),0));
                    
                    // Arrows are linked into their states even when the user check below fails, so
                    // ins and outs list every loaded arrow.
                    start.outs.add(arrow);
                    end.ins.add(arrow);

                    // Arrows with no users element are kept only for a null or admin user, because
                    // checkUser returns false for a null element otherwise.
                    if (checkUser(ele)) {
                        if (act.isStart()) startArrows.add(arrow);
                        else arrows.add(arrow);
                    }
                }

                // Counts incoming arrows for a synchro state, including arrows whose start state
                // was missing or that this user cannot run. Arrows skipped because of their actor
                // are not counted.
                if (end != null && end.type == State.SYNCHRO) {
                    end.count++;
                }

            } else {
                System.err.println("unknown tag "+ name);
            }
        }
    }

    /**
     * With an "author" attribute the decision is left to Arrow.checkUser per document. Otherwise
     * the user must match a user child, or a group child by user ID or by one of the user's
     * groups.
     */
    private boolean checkUser(Element ele) throws Exception {
        if (userinfos == null || userinfos.isAdmin()) return true;
        if (ele == null) return false;

        if (ele.getAttributeValue("author") != null) return true;

        String iduser = userinfos.getUserID();
        Set<String> ids = userinfos.getAllGroups();

        for (Element child : (List<Element>) ele.getChildren()) {
            String id = child.getAttributeValue("id");

            if (child.getName().equals("user")) {
                if (iduser.equals(id)) return true;

            } else if (child.getName().equals("group")) {
                if (iduser.equals(id)) return true;
                else if (ids.contains(id)) return true;
            }
        }

        return false;
    }

    /**
     * Only main arrows are searched, not start arrows. A null user gets an empty result, while an
     * admin gets every arrow from that state.
     */
    public Collection<Arrow> getArrowsStartingAt(String id, Info info, int idd) {
        ArrayList<Arrow> result = new ArrayList<Arrow>();

        for (Arrow arrow : arrows) {
            if (id.equals(arrow.start.id)) {
                if (userinfos != null) {
                    if (userinfos.isAdmin() || arrow.checkUser(info, userinfos, idd)) result.add(arrow);
                }
            }
        }

        return result;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<Arrow> getAllArrows() {
        return arrows;
    }

    public List<Arrow> getStartArrows() {
        return startArrows;
    }

    public Set<String> getStateIDs() {
        return states.keySet();
    }

    /** Return all State IDs as an array of Strings, but only for non-admin user */
    public String[] getStateIDsAsArray() {
        // The array is built once and cached, so it reflects the states as they stood after
        // construction.
        if (userinfos == null || userinfos.isAdmin()) return null;
        
        if (ids == null) {
            ids = new String[states.size()];
            states.keySet().toArray(ids);
        }

        return ids;
    }

    /** Return true if given id is an END state */
    public boolean containsEndState(String id) {
        // Still true for END states that were removed from states for a non-admin user.
        return endStateIds.contains(id);
    }

    /** Return true if stateID is present and user can execute this state */
    public boolean containsState(String id) {
        return states.get(id) != null;
    }

}
