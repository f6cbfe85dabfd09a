package be.belvino.translate;

import be.belvino.remote.InterfaceClient;

/**
 * Uses the same servlet path as ClientTranslations.
 */
public interface ClientTranslator extends InterfaceClient, InterfaceTranslator
{
	/** URL du servlet côté serveur. */

	public final String SERVLET = "/servlet/Translate";
}
