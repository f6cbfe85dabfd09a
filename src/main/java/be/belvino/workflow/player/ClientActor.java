package be.belvino.workflow.player;

/** Interface used by actors that can be executed on client side
 */
public interface ClientActor {

    /**
     * Runs the actor on the client with the given context. Any exception may reach the caller.
     */
    public boolean executeOnClient(Context ctx) throws Exception;

}
