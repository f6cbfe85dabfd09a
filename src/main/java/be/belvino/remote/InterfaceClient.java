package be.belvino.remote;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

/**
 * Interface destinée à communiquer avec un Agent Client distant.
 */
public interface InterfaceClient {
	/**
	 * Ferme la connexion. aucun exception n'est lancée
	 */
	public void close();

	public boolean isAvailable();

	public File getRemoteFile(String ref) throws Exception;

	public File getRemoteFileNoProxy(String ref) throws Exception;

	public URL getURL(String ref) throws MalformedURLException;

	/**
	 * Permet d'envoyer plusieurs requetes au serveur à travers la même connexion.
	 */
	public void multipleSend(RunnableClient runnable) throws Exception;

	/**
	 * Permet d'envoyer plusieurs requetes au serveur à travers la même connexion.
	 */
	public void multipleSend(String title, RunnableClient runnable) throws Exception;

	/**
	 * Permet d'envoyer plusieurs requetes au serveur à travers la même connexion.
	 */
	public <R> MultipleSendIterator<R> multipleSend(Collection<?> calls) throws Exception;

	/**
	 * Permet d'envoyer plusieurs requetes au serveur à travers la même connexion.
	 */
	@SuppressWarnings("unchecked")
	public <R> MultipleSendIterator<R> multipleSend(MethodCall<R>... calls) throws Exception;

	public void setDialogTitle(String title) throws InterruptedException;

	public void showDialog(boolean show);
}
