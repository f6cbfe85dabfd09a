/*
 * Caches remote content as local files in one directory. Each file is named by
 * StringHelper.getUniqueFileName of a key built from its source, and the file's modification time
 * serves as a version stamp. Every get compares the source's last-modified time, cut to whole
 * seconds, with the cached file's timestamp. Content is copied again only when the file is missing
 * or the two times differ, and the new file is then stamped with the source time. On IOException
 * the cached file is deleted before rethrowing, so a partial copy is never served later. Sources
 * can be URLs, client paths, entries inside zip or jar files fetched through the client, and
 * FileLoaders.
 */
package be.belvino.util.io;

import be.belvino.remote.Client;
import be.belvino.util.StringHelper;
import be.belvino.util.net.URLConnectionHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * <p>
 * Download files provisionally in a specific directory and return the file, or delete it when it's not possible.<br/>
 * The purpose is to avoid downloading files too many times.
 * </p>
 * 
 */
public final class Proxy {
	/**
	 * Times are cut down to a multiple of this, e.g. 5678 ms becomes 5000 ms. A stamp written with
	 * setLastModified then still compares equal on file systems that keep only whole seconds.
	 */
	static final long	PRECISION	= 1000L;
	public final File	directory;

	/**
	 * Constructor.
	 * 
	 * @param directory directory where downloaded files are to be stored
	 */
	public Proxy(final File directory) {
		this.directory = directory;
		// The result is not checked; an existing directory is fine.
		directory.mkdirs();
	}

	/**
	 * <p>
	 * Returns a file cached from file at URL.
	 * </p>
	 * 
	 * @param url URL to download if necessary
	 * @return File object
	 * @throws IOException
	 */
	public File get(final URL url) throws IOException {
		// The default timeout is 120000 ms, which is two minutes.
		return get(url, 120000);
	}

	/**
	 * <p>
	 * Returns a file cached from file at URL.
	 * </p>
	 * 
	 * @param url URL to download if necessary
	 * @param timeout maximum time for downloading file
	 * @return File object
	 * @throws IOException
	 */
	public File get(final URL url, final int timeout) throws IOException {
		final String name = url.toExternalForm();
		final String fileName = StringHelper.getUniqueFileName(name);
		final File file = new File(directory, fileName);
		try {
			final URLConnection connection = url.openConnection();
			URLConnectionHelper.setTimeOut(connection, timeout);
			final long time = connection.getLastModified();
			// getLastModified returns 0 when the server gives no date. The current time cut to the
			// hour is used instead, e.g. 7,300,000 becomes 7,200,000, so such a resource is
			// fetched again at most once per hour.
			final long lastModified = time == 0 ? System.currentTimeMillis() / 3600000L * 3600000L : time / PRECISION * PRECISION;
			if (!file.isFile() || lastModified != file.lastModified()) {
				System.out.println("Proxy.get url " + name);
				FileHelper.copy(connection, file);
				file.setLastModified(lastModified);
			}
			return file;
		} catch (final IOException e) {
			if (file.isFile())
				file.delete();
			throw e;
		}
	}

	/**
	 * The cache key is the zip path and the entry name joined by '/', so the same entry name in
	 * different archives gets separate files.
	 */
	public File get(final Client client, final String zip, final String name) throws ZipException, IOException, Exception {
		final String fileName = StringHelper.getUniqueFileName(zip + "/" + name);
		final File file = new File(directory, fileName);
		try {
			// The archive is itself cached through get(client, zip) before the entry is read.
			final ZipFile zipFile = new ZipFile(get(client, zip));
			try {
				final ZipEntry entry = zipFile.getEntry(name);
				if (entry == null)
					throw new IOException(name + " not found in " + zip);
				if (entry.isDirectory())
					throw new IOException(name + " is a directory");
				final long time = entry.getTime();
				// ZipEntry.getTime returns -1 when no time is stored, and the hourly fallback is
				// used then.
				final long lastModified = time == -1 ? System.currentTimeMillis() / 3600000L * 3600000L : time / PRECISION * PRECISION;
				if (!file.isFile() || lastModified != file.lastModified()) {
					System.out.println("Proxy.get client " + zip + "/" + name);
					final InputStream inputStream = zipFile.getInputStream(entry);
					try {
						FileHelper.copy(inputStream, file);
					} finally {
						inputStream.close();
					}
					file.setLastModified(lastModified);
				}
			} finally {
				zipFile.close();
			}
			return file;
		} catch (final IOException e) {
			if (file.isFile())
				file.delete();
			throw e;
		}
	}

	public synchronized File get(final Client client, final String name) throws Exception {
		// Splits a path that runs through an archive. For "lib/a.jar/x/y.txt" the index is 5, the
		// zip is "lib/a.jar" and the entry is "x/y.txt". If both patterns occur, the later one
		// wins. A path that starts with ".zip/" or ".jar/" is not split, because the index must be
		// above 0.
		final int length = Math.max(name.indexOf(".zip/"), name.indexOf(".jar/"));
		if (length > 0)
			return get(client, name.substring(0, length + 4), name.substring(length + 5));

		// The URL is used only to read the remote time. The content comes from
		// getRemoteFileNoProxy and is moved into place.
		final URL url = client.getURL(name);
		final String realName = url.toExternalForm();
		final String fileName = StringHelper.getUniqueFileName(realName);
		final File file = new File(directory, fileName);
		try {
			final URLConnection connection = url.openConnection();
			URLConnectionHelper.setTimeOut(connection, 120000);
			final long time = connection.getLastModified();
			final long lastModified = time == 0 ? System.currentTimeMillis() / 3600000L * 3600000L : time / PRECISION * PRECISION;
			if (!file.isFile() || lastModified != file.lastModified()) {
				System.out.println("Proxy.get client " + realName + " " + file);
				FileHelper.move(client.getRemoteFileNoProxy(name), file);
				file.setLastModified(lastModified);
			}
			return file;
		} catch (final IOException e) {
			if (file.isFile())
				file.delete();
			throw e;
		}
	}

	public synchronized boolean contains(final FileLoader fileLoader, final String name) throws Exception {
		// The loader's class name is part of the key, so different loaders asking for the same
		// name do not share a file.
		final String fileName = StringHelper.getUniqueFileName(fileLoader.getClass().getName() + ":" + name);
		return new File(directory, fileName).isFile();
	}

	public synchronized File get(final FileLoader fileLoader, final String name, final boolean update) throws Exception {
		final String fileName = StringHelper.getUniqueFileName(fileLoader.getClass().getName() + ":" + name);
		final File file = new File(directory, fileName);
		try {
			// Without update, any existing cached file is returned without asking the loader.
			if (!update && file.isFile())
				return file;
			final long modified = fileLoader.getLastModified(name);
			// Unlike the other sources, a zero time from the loader gets no hourly fallback.
			final long lastModified = modified / PRECISION * PRECISION;
			if (!file.isFile() || lastModified != file.lastModified()) {
				System.out.println("Proxy.get loader " + name);
				FileHelper.move(fileLoader.getFile(name), file);
				file.setLastModified(lastModified);
			}
			return file;
		} catch (final IOException e) {
			if (file.isFile())
				file.delete();
			throw e;
		}
	}
}
