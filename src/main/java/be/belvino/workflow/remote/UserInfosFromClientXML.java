package be.belvino.workflow.remote;

import be.belvino.users.RightConstants;
import be.belvino.util.data.MapIntInt;
import be.belvino.util.data.TimeOutObject;
import be.belvino.xml.remote.ClientXML;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Interface bien chouette et implementation avec colin maillard et les yeux fermes !!
 */
public class UserInfosFromClientXML implements UserInfos {

    private ClientXML clientXML;

    private final boolean adminWF, adminXML;

    private boolean distantRights = true;

    private TimeOutObject<HashSet<String>> groups;

    private MapIntInt rights;

    public UserInfosFromClientXML(ClientXML clientXML) throws Exception {
        // The group set is cached for the TimeOutObject period of 1000, then fetched again.
        this.groups = new TimeOutObject<HashSet<String>>(null, 1000);
        this.rights = new MapIntInt();

        this.clientXML = clientXML;
        // Admin flags are read once, at right level 3; later changes on the server are not seen.
        this.adminWF = this.clientXML.hasRightOnModule("WORKFLOW", RightConstants.MANAGE);
        this.adminXML = this.clientXML.hasRightOnModule("XML", RightConstants.MANAGE);
    }

    public String getUserID() {
        return clientXML.id_user;
    }

    public String getLogin() {
        return clientXML.login;
    }

    public boolean isAdmin() {
        return adminWF;
    }

    public boolean isServerSide() {
        // Always false, so Structure loads actors for the client side.
        return false;
    }

    public synchronized Set<String> getAllGroups() throws Exception {
        HashSet<String> set = groups.get();
        if (set == null) {
            Set<String> s = clientXML.getAllGroups();
            // A HashSet is reused as it is; any other set is copied.
            if (s instanceof HashSet) set = (HashSet<String>) s;
            else set = new HashSet<String>(s);

            groups.set(set);
        }

        return set;
    }

    /** Pour initialisation en cas d'executePendingArrows() */
    public void clearRights() {
        rights.clear();
        // Drops the cached rights and turns remote lookups back on.
        distantRights = true;
    }

    /** Permet de rajouter des rights de maniere offline
     *  S'applique sur le Module XML !
     */
    public void setRightOnDocument(int idd, int right) {
        rights.put(idd, right);
    }

    /** Coupe la recherche de droits distants */
    public void setDistantRights() {
        distantRights = false;
    }

    public boolean hasRightOnDocument(int idd, int right) throws Exception {
        // Only levels 0 to 3 are valid. Level 0 and XML admins are always granted.
        if (right<RightConstants.NONE || right>RightConstants.MANAGE) return false;
        if (right == RightConstants.NONE || adminXML) return true;

        int r = rights.get(idd, 0);
        // A cached level grants any lower request: a cached 2 grants 1 and 2, but 3 goes to the
        // server.
        if (r >= right) return true;
        if (!distantRights) return false;

        if (!clientXML.hasRightOnDocument(idd, right)) return false;
        // A remote grant is cached at the requested level and never lowers a cached level.
        if (right > r) rights.put(idd, right);
        return true;
    }


    /** Return an ArrayList of string[5]
     *  [0] = id version
     *  [1] = id user
     *  [2] = date du debut de la version
     *  [3] = date de fin de la version
     *  [4] = si l'item est verrouillé != null
     *  Cette liste est ordonnée par numero de version décroissant
     */
    public ArrayList<String[]> getVersions(int idd) throws Exception {
        return clientXML.getVersions(idd);
    }


    /** Return the values of the given metas, in the same order as ids */
    public String[] getMetas(int iddoc, String[] ids) throws Exception {
        Map<String, String> hash = clientXML.getDocumentMetas(iddoc);
        String[] vals = new String[ids.length];
        // Metas the document lacks give null entries.
        for (int i=ids.length-1; i>=0; i--) {
            vals[i] = hash.get(ids[i]);
        }

        return vals;
    }

}
