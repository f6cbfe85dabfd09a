/*
 * Caches Swing form documents on disk in ".atoms-sf" under the user's home directory, keyed by
 * login, host, server modification stamp and template. At most once per RECHECK milliseconds it
 * reads the server's swingForm MODIFIED value and compares it with the stamp kept in user
 * Preferences for that host. A different value clears the whole cache. On a miss the document is
 * fetched, its includes are resolved, and it is then stored.
 */
package be.belvino.util.documents;

import be.belvino.atoms.Params;
import be.belvino.util.StringHelper;
import be.belvino.xml.remote.ClientXML;
import be.belvino.xml.text.form.swing.FormPlayer;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import org.jdom.Document;

public class SwingFormCache extends SimpleDocumentCache {

	private static final int RECHECK = 30000;

	private volatile long nextCheck;
	private volatile long modified;

	public SwingFormCache() throws IOException {
		super(new File(new File(System.getProperty("user.home")), ".atoms-sf"));
	}

	public Document getSwingForm(final Params params, final int template) throws Exception {
		final long now = System.currentTimeMillis();
		final String host = params.host.toString();
		if (now > nextCheck) {
			nextCheck = now + RECHECK;
			final String modi = params.clientXML.getDocumentTypeMeta("swingForm", "MODIFIED");
			long modification = StringHelper.parseLong(modi, now);
			boolean dirty = false;
			synchronized (prefs) {
				modified = prefs.getLong(host, 0);
				// Comparing against the persisted stamp lets a restarted program reuse the disk
				// cache while the server stamp is unchanged.
				if (modified != modification) {
					dirty = true;
					modified = modification;
					prefs.putLong(host, modified);
					prefs.flush();
				}
			}
			if (dirty)
				clear();
		}
		// Including modified in the key keeps documents from different server stamps apart.
		final String key = params.login + "-" + host + "-" + modified + "-" + template;
		Document doc = super.get(key);
		if (doc != null)
			return doc;
		doc = params.clientXML.getDocument(template, false);
		FormPlayer.resolveIncludes(params, doc.getRootElement(), false);
		super.set(key, doc);
		return doc;
	}

	public void clear(final ClientXML c, final int template) {
		// Builds the key with the last seen stamp, so only the entry stored under the current
		// stamp is removed.
		super.clear(c.login + "-" + c.host.toString() + "-" + modified + "-" + template);
	}

	private static final Preferences prefs = Preferences.userNodeForPackage(SwingFormCache.class);

}
