package be.belvino.workflow.remote;

import java.util.ArrayList;
import java.util.Set;

/** Iterface used by Workflow to work and store informations on loged user.
 *
 * For Tree zero, the only expected implementation implements XML-explorer functionnality.
 * The aim of this interface is to delegate developing - it could be a much slower
 * implementation.
 */
public interface UserInfos {

    public String getUserID();

    public String getLogin();

    /**
     * Admins see every state and arrow in Structure and bypass Arrow.checkUser.
     */
    public boolean isAdmin();

    /** Return true if executed from server side */
    public boolean isServerSide();

    /**
     * May throw; Arrow.checkUser then denies the action.
     */
    public Set<String> getAllGroups() throws Exception;

    public boolean hasRightOnDocument(int idd, int right) throws Exception;

    /** Return an ArrayList of string[5] or null :
     *  [0] = id version
     *  [1] = id user
     *  [2] = date du debut de la version
     *  [3] = date de fin de la version
     *  [4] = si l'item est verrouill when not null
     *  Cette liste est ordonnee par numero de version decroissant : le plus recent en 1er
     */
    public ArrayList<String[]> getVersions(int idd) throws Exception;

    /** Return the values of the given metas, in the same order as ids */
    public String[] getMetas(int idd, String[] ids) throws Exception;
}
