package be.belvino.workflow.remote;

import be.belvino.remote.Remote;

import java.util.ArrayList;

import org.jdom.Document;

/** Workflow module
 */
public interface InterfaceWF extends Remote {

    public boolean lockWorkflow() throws Exception;
    public void unlockWorkflow() throws Exception;

    public Document loadWorkflow() throws Exception;
    public void saveWorkflow(Document xml) throws Exception;

    /**
     * Returns one String[] row per document found in the given states.
     */
    public ArrayList<String[]> getDocuments(String[] states) throws Exception;

        /** Execute un (et un seul) arrow d'un document
         *  et attend que ce soit terminé
         */
    public void executeTask(int idd, String idstart, String idtarget, String info) throws Exception;

        /** Execute le nouveau workflow correspondant au document */
    public void trigger(int idd) throws Exception;

    public boolean isInWorkflow(int idd) throws Exception;

}
