/*
 * Workflow client that forwards each InterfaceWF call to the "/servlet/Workflow" endpoint through
 * send, passing the operation name and its arguments, then casts the reply to the declared return
 * type. The timeout is raised to 300*1000 in both constructors because workflow operations on the
 * server can take long.
 */
package be.belvino.workflow.remote;

import be.belvino.remote.Client;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.jdom.Document;

public class ClientWF extends Client implements InterfaceWF {

    public ClientWF(URL url, String login, String passwd) throws MalformedURLException {
        super(url, "/servlet/Workflow", login, passwd);

        // grandes durees du serveur
        setTimeOut(300*1000);
    }

    /**
     * Builds on an existing Client but targets the workflow servlet path.
     */
    public ClientWF(Client client) throws MalformedURLException {
        super(client, "/servlet/Workflow");

        // grandes durees du serveur
        setTimeOut(300*1000);
    }

    @Override
    public Document loadWorkflow() throws Exception {
        return (Document) send("loadWorkflow");
    }

    @Override
    public void saveWorkflow(Document xml) throws Exception {
        send("saveWorkflow", xml);
    }

    @Override
    public ArrayList<String[]> getDocuments(String[] states) throws Exception {
        // The states array is wrapped in an Object[] so it travels as one argument. Passed bare, a
        // String[] would itself be taken as the variable argument list and spread into separate
        // arguments.
        return (ArrayList) send("getDocuments", new Object[]{states});
    }

    @Override
    public void executeTask(int idd, String start, String target, String info) throws Exception {
        send("executeTask", idd, start, target, info);
    }

    @Override
    public boolean lockWorkflow() throws Exception {
        // The reply must be a Boolean; a null reply fails when it is unboxed.
        return ((Boolean) send("lockWorkflow")).booleanValue();
    }

    @Override
    public void unlockWorkflow() throws Exception {
        send("unlockWorkflow");
    }

    @Override
    public void trigger(int idd) throws Exception {
        send("trigger", idd);
    }

    @Override
    public boolean isInWorkflow(int idd) throws Exception {
        return ((Boolean) send("isInWorkflow", idd)).booleanValue();
    }

}
