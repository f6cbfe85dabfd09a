/*
 * Persists JDOM documents as XML files in one directory, one file per string key, and every public
 * method is synchronized on the cache instance. get parses the key's file and returns null when
 * the file is absent or fails to parse, deleting a file that failed. set writes the document, or
 * deletes the file when given null.
 */
package be.belvino.util.documents;

import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.io.FileHelper;

import java.io.File;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * Simple file based document cache. Will store a Document (JDOM) into a given directory. The file will have a
 * filename created from a given key string.
 * 
 */
public class SimpleDocumentCache {

	protected final File dir;

	public SimpleDocumentCache(final File dir) throws IOException {
		this.dir = dir;
		// mkdirs returns false when the directory already exists, so success is checked with
		// isDirectory instead.
		dir.mkdirs();
		if (!dir.isDirectory())
			throw new IOException("could not create " + dir);
	}

	private static String convert(final String key) {
		// The file name is built from the key length plus its int and long hashes written in base
		// 36. The masks clear the sign bit, so no minus sign appears in the name.
		return "cache-" + key.length() + "-" + Integer.toString(key.hashCode() & 0x7FFFFFFF, 36) + "-"
				+ Long.toString(StringHelper.longHashCode(key) & 0x7FFFFFFFFFFFFFFFL, 36) + ".xml";
	}

	public synchronized void clear() {
		FileHelper.delete(dir, false);
	}

	public synchronized void clear(final String key) {
		new File(dir, convert(key)).delete();
	}

	public synchronized Document get(final String key) {
		final File file = new File(dir, convert(key));
		if (!file.isFile())
			return null;
		try {
			final SAXBuilder builder = new SAXBuilder();
			// do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return builder.build(file);
		} catch (final Exception e) {
			e.printStackTrace();
			// Removing an unparsable file makes later gets for this key return null until set
			// writes a new copy.
			file.delete();
		}
		return null;
	}

	public synchronized void set(final String key, final Document document) throws IOException {
		final File file = new File(dir, convert(key));
		if (document == null) {
			FileHelper.delete(file);
			return;
		}
		JDomHelper.save(document, file);
	}

}
