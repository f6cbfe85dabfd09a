/*
 * Stand-in for the content server that the program is a client of (see README). That server cannot
 * be had, so this small program speaks the client's own protocol (be.belvino.remote) on 127.0.0.1:
 * the multipart request whose string map travels RSA-encrypted in data* blocks with the #rnd seed,
 * its XOR-ciphered object and file parts, answers as class name plus payload (ciphered, after "#@"),
 * <error> answers, streaming calls with their in-stream error marker, multipleSend, the availability
 * probe, and plain GETs of files from the files/ folder beside the data file. Each servlet path is
 * served by a Service subclass; every answer is computed from the in-memory Store seeded from
 * data.xml in this folder. It covers only what the program's screens call.
 *
 * Start: java server.StandInServer [port [data file]]; defaults from the system properties
 * server.port (8090) and server.data (stubs/server/data.xml); the private key is server.key, by
 * default private.key beside the data file.
 */
package server;

import be.belvino.crypto.CryptedInputStream;
import be.belvino.crypto.CryptedOutputStream;
import be.belvino.crypto.CryptoHelper;
import be.belvino.crypto.Random19937;
import be.belvino.remote.Remote;
import be.belvino.util.StringHelper;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class StandInServer implements HttpHandler {

	/**
	 * Per servlet path: its service, then the client classes that call it; a call is a streaming
	 * call when such a class reads it as one, as the client's WorkContext decides.
	 */
	private static final Object[][] ENDPOINTS = {
		{"XDB", XdbService.class, "be.belvino.xml.remote.ClientXML"},
		{"Repository", RepositoryService.class, "be.belvino.repository.ClientMM"},
		{"Manager", ManagerService.class, "be.belvino.users.ClientUSER"},
		{"Translate", TranslateService.class, "be.belvino.translate.ClientTranslator", "be.belvino.translate.ClientTranslations"},
		{"Workflow", WorkflowService.class, "be.belvino.workflow.remote.ClientWF"},
		{"Newsletter", NewsletterService.class, "be.belvino.newsletter.ClientNEWS"},
		{"Classifier", ClassifierService.class, "be.belvino.classifier.ClientClassifier"},
		{"Mailing", MailingService.class, "be.belvino.mailing.ClientMailing"},
		{"Reporting", ReportingService.class},
	};
	private static final Pattern ATTRIBUTE = Pattern.compile("[; ](name|filename)=\"([^\"]*)\"");
	private static final SecureRandom RANDOM = new SecureRandom();

	public final Store store;
	private final PrivateKey key;
	private final File files;
	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	/** Starts serving on 127.0.0.1 (port 0: a free port). */
	public StandInServer(int port, File data, File key) throws Exception {
		store = new Store(data);
		files = new File(data.getAbsoluteFile().getParentFile(), "files");
		final InputStream in = new FileInputStream(key);
		try {
			this.key = CryptoHelper.loadPrivateKey(in);
		} finally {
			in.close();
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.setExecutor(executor);
		http.start();
		// "{server}" in a value of the data stands for this server's own address
		for (Iterator<?> i = store.root.getDescendants(new ElementFilter()); i.hasNext();) {
			for (Object a : ((Element) i.next()).getAttributes()) {
				((Attribute) a).setValue(((Attribute) a).getValue().replace("{server}", "http://" + http.getAddress().getHostString() + ":" + getPort()));
			}
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		final int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("server.port", "8090"));
		final File data = new File(args.length > 1 ? args[1] : System.getProperty("server.data", "stubs/server/data.xml"));
		final File key = new File(System.getProperty("server.key", new File(data.getAbsoluteFile().getParentFile(), "private.key").getPath()));
		final StandInServer server = new StandInServer(port, data, key);
		System.out.println("server stand-in: http://" + server.http.getAddress().getHostString() + ":" + server.getPort() + "/ (data " + data + ")");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			final String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "/");
			if (!path.startsWith("/servlet/")) {
				if (path.startsWith("/template/") && XdbService.template(store, exchange, path)) {
					return;
				}
				file(exchange, path);
				return;
			}
			final String name = path.substring(9).replaceFirst("/.*", "");
			for (Object[] endpoint : ENDPOINTS) {
				if (endpoint[0].equals(name)) {
					final Service service = ((Class<?>) endpoint[1]).asSubclass(Service.class).getDeclaredConstructor().newInstance();
					service.store = store;
					final String type = exchange.getRequestHeaders().getFirst("Content-Type");
					if ("POST".equals(exchange.getRequestMethod()) && type != null && type.startsWith("multipart/form-data")) {
						call(exchange, service, endpoint, type);
					} else {
						service.plain(exchange);
					}
					return;
				}
			}
			text(exchange, 404, "no such servlet: " + name);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				text(exchange, 500, e.toString());
			} catch (Exception ignore) {
				// the answer was already under way
			}
		} finally {
			exchange.close();
		}
	}

	/** One remote call, as the client's CryptedRequest sends it and its WorkContext reads the answer. */
	private void call(HttpExchange exchange, Service service, Object[] endpoint, String contentType) throws Exception {
		final Map<String, Part> parts = parts(exchange.getRequestBody().readAllBytes(), contentType);
		if (!parts.containsKey("#rnd")) {
			text(exchange, 400, "no #rnd part");
			return;
		}
		final int[] seed = Random19937.toInt(CryptoHelper.decrypt(parts.get("#rnd").bytes, key));
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int i = 0; parts.containsKey("data" + i); i++) {
			data.write(CryptoHelper.decrypt(parts.get("data" + i).bytes, key));
		}
		final Map<String, String> map = StringHelper.decodeToMap(new String(data.toByteArray(), StandardCharsets.UTF_8), new HashMap<String, String>());
		final String method = map.get("method");
		final int n = StringHelper.parseInt(map.get("n"), 0);
		final boolean streaming = n > 0 && "null".equals(map.get("c1")) && streams(endpoint, method, n);
		final Object[] args = new Object[n];
		Method m = null;
		Exception error = null;
		try {
			if (method == null) {
				// the availability probe carries no method
				if (!map.containsKey("available")) {
					throw new Exception("method is null");
				}
			} else {
				final String login = StringHelper.decrypt(map.get("a"));
				synchronized (store) {
					service.user = store.authenticate(login, StringHelper.decrypt(map.get("b")));
				}
				if (service.user == null) {
					throw new SecurityException("login or password refused: " + login);
				}
				service.uid = map.get("c");
				service.locale = map.get("l") == null ? null : StringHelper.parseLocale(map.get("l"));
				final Class<?>[] types = new Class<?>[n];
				for (int i = 0; i < n; i++) {
					args[i] = argument(map.get("c" + (i + 1)), map.get("o" + (i + 1)), parts.get("o" + (i + 1)), seed);
					types[i] = args[i] == null ? null : args[i].getClass();
				}
				System.out.println(login + ": " + endpoint[0] + "." + method);
				m = service.find(method, types);
			}
		} catch (Exception e) {
			error = e;
		}
		if (service.user != null && !hasSessionCookie(exchange)) {
			final String cookie = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
			synchronized (store) {
				store.cookies.put(cookie, service.user);
			}
			exchange.getResponseHeaders().add("Set-Cookie", "session=" + cookie + "; Path=/");
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, 0);
		final OutputStream body = exchange.getResponseBody();
		body.write('#');
		body.write('@');
		final CryptedOutputStream crypted = new CryptedOutputStream(body, seed);
		final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(crypted));
		if (streaming) {
			try {
				if (error != null) {
					throw error;
				}
				args[0] = out;
				service.call(m, args, !"multipleSend".equals(method));
			} catch (Exception e) {
				out.write(Remote.ERROR_ID);
				out.writeUTF(message(e));
			}
		} else {
			Object result = null;
			try {
				if (error != null) {
					throw error;
				}
				result = m == null ? null : service.call(m, args, true);
			} catch (Exception e) {
				error = e;
			}
			if (error != null) {
				out.writeUTF("<error>");
				out.writeUTF(message(error));
			} else {
				writeResult(out, result);
			}
		}
		out.flush();
		crypted.finish();
	}

	/** True when a client class of this endpoint reads the answer to this method as a raw stream. */
	private static boolean streams(Object[] endpoint, String method, int n) {
		if ("multipleSend".equals(method)) {
			return n == 2;
		}
		for (int i = 2; i < endpoint.length; i++) {
			try {
				for (Method m : Class.forName((String) endpoint[i], false, StandInServer.class.getClassLoader()).getMethods()) {
					if (m.getName().equals(method) && m.getParameterCount() == n && m.getParameterTypes()[0] == OutputStream.class && m.getReturnType() == InputStream.class) {
						return true;
					}
				}
			} catch (Throwable t) {
				// that client class is not in this build
			}
		}
		return false;
	}

	/** An argument as the client's CryptedRequest sends it: as text in the map, or as a ciphered part. */
	private static Object argument(String type, String text, Part part, int[] seed) throws Exception {
		if (type == null || "null".equals(type)) {
			return null;
		}
		if (text != null) {
			switch (type) {
			case "java.lang.Integer": return Integer.valueOf(text);
			case "java.lang.Long": return Long.valueOf(text);
			case "java.lang.Short": return Short.valueOf(text);
			case "java.lang.Byte": return Byte.valueOf(text);
			case "java.lang.Boolean": return Boolean.valueOf(text);
			case "java.lang.Character": return text.charAt(0);
			case "java.lang.Double": return Double.valueOf(text);
			case "java.lang.Float": return Float.valueOf(text);
			default: return text;
			}
		}
		if (part == null) {
			throw new IllegalArgumentException("argument of class " + type + " missing");
		}
		final InputStream in = new CryptedInputStream(new ByteArrayInputStream(part.bytes), seed);
		if ("java.io.File".equals(type)) {
			final File directory = Files.createTempDirectory("stand-in").toFile();
			directory.deleteOnExit();
			final File file = new File(directory, new File(part.filename).getName());
			file.deleteOnExit();
			Files.copy(in, file.toPath());
			return file;
		}
		if ("org.jdom.Document".equals(type)) {
			return new SAXBuilder().build(new GZIPInputStream(in));
		}
		return new ObjectInputStream(new GZIPInputStream(in)).readObject();
	}

	/** The answer of a call, as the client's WorkContext reads it. */
	static void writeResult(DataOutputStream out, Object o) throws IOException {
		if (o == null) {
			out.writeUTF("null");
			return;
		}
		final Class<?> c = o.getClass();
		out.writeUTF(o instanceof BufferedImage ? BufferedImage.class.getName() : c.getName());
		if (c == String.class) {
			out.writeInt(((String) o).length());
			out.writeChars((String) o);
		} else if (c == Integer.class) {
			out.writeInt((Integer) o);
		} else if (c == Boolean.class) {
			out.writeBoolean((Boolean) o);
		} else if (c == Long.class) {
			out.writeLong((Long) o);
		} else if (c == Short.class) {
			out.writeShort((Short) o);
		} else if (c == Character.class) {
			out.writeChar((Character) o);
		} else if (c == Byte.class) {
			out.writeByte((Byte) o);
		} else if (c == Double.class) {
			out.writeDouble((Double) o);
		} else if (c == Float.class) {
			out.writeFloat((Float) o);
		} else if (o instanceof BufferedImage) {
			ImageIO.write((BufferedImage) o, "png", out);
		} else {
			if (c == File.class) {
				out.writeInt((int) ((File) o).length());
			}
			gzip(out, o);
		}
	}

	/** Writes gzipped: a document as XML, a Properties in its store format, a file's bytes, else the serialized object. */
	static void gzip(OutputStream out, Object o) throws IOException {
		final GZIPOutputStream gzip = new GZIPOutputStream(new FilterOutputStream(out) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				flush();
			}
		});
		try {
			if (o instanceof Document) {
				new XMLOutputter().output((Document) o, gzip);
			} else if (o.getClass() == Properties.class) {
				((Properties) o).store(gzip, null);
			} else if (o.getClass() == File.class) {
				Files.copy(((File) o).toPath(), gzip);
			} else {
				final ObjectOutputStream stream = new ObjectOutputStream(gzip);
				stream.writeObject(o);
				stream.flush();
			}
		} finally {
			gzip.close();
		}
	}

	static String message(Throwable e) {
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	static void text(HttpExchange exchange, int code, String text) throws IOException {
		final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/** A plain GET of a file of the files/ folder, with its time as Last-Modified (read by the client's Proxy). */
	private void file(HttpExchange exchange, String path) throws IOException {
		File file = new File(files, path);
		if (file.isDirectory()) {
			file = new File(file, "index.html");
		}
		if (path.contains("..") || !file.isFile()) {
			text(exchange, 404, "no such file: " + path);
			return;
		}
		exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)));
		exchange.sendResponseHeaders(200, file.length());
		Files.copy(file.toPath(), exchange.getResponseBody());
	}

	private static boolean hasSessionCookie(HttpExchange exchange) {
		final String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		return cookie != null && cookie.startsWith("session=");
	}

	/** One part of a multipart body. */
	private static final class Part {
		String filename;
		byte[] bytes;
	}

	/** The parts of a multipart/form-data body by name. */
	private static Map<String, Part> parts(byte[] body, String contentType) {
		final String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
		final byte[] delimiter = ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		final Map<String, Part> parts = new HashMap<String, Part>();
		int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		while (pos >= 0) {
			pos += boundary.length();
			if (pos + 2 > body.length || body[pos] == '-' && body[pos + 1] == '-') {
				break;
			}
			final int headers = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			final int end = headers < 0 ? -1 : indexOf(body, delimiter, headers + 4);
			if (end < 0) {
				break;
			}
			final Part part = new Part();
			part.bytes = Arrays.copyOfRange(body, headers + 4, end);
			String name = null;
			final Matcher matcher = ATTRIBUTE.matcher(new String(body, pos, headers - pos, StandardCharsets.ISO_8859_1));
			while (matcher.find()) {
				if ("name".equals(matcher.group(1))) {
					name = matcher.group(2);
				} else {
					part.filename = matcher.group(2);
				}
			}
			parts.put(name, part);
			pos = end + 2;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		search:
		for (int i = from, n = data.length - pattern.length; i <= n; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue search;
				}
			}
			return i;
		}
		return -1;
	}
}
