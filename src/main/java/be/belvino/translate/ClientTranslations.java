package be.belvino.translate;

import be.belvino.remote.InterfaceClient;

/**
 * Uses the same servlet path as ClientTranslator.
 */
public interface ClientTranslations extends InterfaceClient, InterfaceTranslations
{
	/** URL du servlet côté serveur. */

	public final String SERVLET = "/servlet/Translate";
}
