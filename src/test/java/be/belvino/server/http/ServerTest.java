/*
 * Checks the HTTP Server through ClasspathServer, a subclass whose execute maps each request to a
 * resource of this package and serves it, or answers 404. The test fetches an existing and a
 * missing page with HttpURLConnection.
 */
package be.belvino.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

public class ServerTest {

	/** Serves the files of this package from the classpath, as the map component does. */
	static final class ClasspathServer extends Server {
		ClasspathServer() throws java.io.IOException {
			// Port 0; the port actually used is read back with getPort.
			super(0);
		}

		protected void execute(Request req, Response res) throws Exception {
			// The path and name of the request are appended to the package folder, so a request
			// for /hello.html looks for hello.html there.
			URL f = getClass().getClassLoader().getResource("be/belvino/server/http" + req.getPath() + req.getName());
			if (f == null)
				res.sendError(404, "file not found " + req.getQuery());
			else
				serveFile(new File(f.toURI()), req, res, false);
		}
	}

	@Test
	public void getServesClasspathFileWithStatusAndType() throws Exception {
		Server server = new ClasspathServer();
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/hello.html").openConnection();
			assertEquals(200, c.getResponseCode());
			assertTrue(c.getContentType().startsWith("text/html"));
			// The "\\A" delimiter makes next() return the whole body at once.
			assertEquals("<html><body>hello</body></html>", new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().trim());

			c = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/missing.html").openConnection();
			assertEquals(404, c.getResponseCode());
		} finally {
			server.close();
		}
	}
}
