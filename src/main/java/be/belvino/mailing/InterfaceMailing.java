package be.belvino.mailing;

import be.belvino.remote.Remote;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

/**
 * Remote mailing operations, reached on the client through ClientMailing.
 */
public interface InterfaceMailing extends Remote {

    /**
     * Récupérer une liste de types destinataires
     * @return l'ensemble des noms de types de destinataires
     */
    public Set<String> getRecipientTypes() throws Exception;

    /**
     * Names of the user variables; EditUserVariableDialog offers them sorted.
     */
    public Set<String> listUserVariables() throws Exception;

    /**
     * Préparer une liste de destinataires
     * @param idMailing l'ID du document mailing
     * @param sentOnly si true, seulement les destinataires auxquels il a été envoyé
     */
    public Set<String> listPreparedRecipients(int idMailing, boolean sentOnly) throws Exception;

    /** Envoyer un mailing */
    public abstract int[] sendMailing(int idmailing, int[] selectedIDs) throws Exception;
    public InputStream sendMailing(OutputStream os, int idmailing, int[] selectedIDs) throws Exception;
}
