/*
 * Part of the server stand-in (see StandInServer): the /servlet/Reporting endpoint and the embedded
 * database that it reports on, an in-memory H2 database filled from reporting.sql beside the data
 * file at first use. A GET answers "OK". A form POST runs one report of a report document of the
 * store: ATOMS-R is the id of its sql element, ATOMS-D the document, ATOMS-L and ATOMS-P the login
 * and encrypted password. The SQL of its request element runs as written, except that each [:name]
 * in it is a parameter marker bound to the form field of that name, typed by the report's param of
 * that name. The answer streams <reporting><meta cols><column ID label type size/></meta><result>
 * <r><c>…</c></r></result></reporting> (dates as epoch ms, booleans as 1/0, NULL as <c n="1"/>), or
 * is <error>message</error>. A mapping element of data.xml (id, tag, table, key, name column,
 * category) makes the rows of a table documents: document id = key + mapping id * 2^24, content
 * <tag><COLUMN>value</COLUMN>…</tag>.
 */
package server;

import be.belvino.database.Database;
import be.belvino.util.StringHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

import com.sun.net.httpserver.HttpExchange;

public class ReportingService extends Service {

	/** The first document id that is a row of a mapped table. */
	static final int MAPPED = 1 << 24;
	private static final Pattern PARAMETER = Pattern.compile("\\[:([^\\]\\s]+)\\]");
	private static final XMLOutputter XML = new XMLOutputter();
	private static final Map<Store, Connection> DATABASES = new WeakHashMap<Store, Connection>();

	/** The database of this store, made from reporting.sql beside its data file at first use. */
	static Connection database(Store store) throws SQLException {
		synchronized (DATABASES) {
			Connection connection = DATABASES.get(store);
			if (connection == null) {
				connection = DriverManager.getConnection("jdbc:h2:mem:");
				final Statement statement = connection.createStatement();
				statement.execute("RUNSCRIPT FROM '" + new File(store.folder, "reporting.sql").getPath().replace("'", "''") + "' CHARSET 'UTF-8'");
				statement.close();
				DATABASES.put(store, connection);
			}
			return connection;
		}
	}

	@Override
	protected void plain(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			StandInServer.text(exchange, 200, "OK");
			return;
		}
		final Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			final int i = pair.indexOf('=');
			if (i > 0) {
				form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, 0);
		final Writer out = new OutputStreamWriter(new BufferedOutputStream(exchange.getResponseBody()), StandardCharsets.UTF_8);
		try {
			report(form, out);
		} catch (Exception e) {
			e.printStackTrace();
			out.write("<error>" + XML.escapeElementEntities(StandInServer.message(e)) + "</error>");
		}
		out.close();
	}

	/** Runs the report that the form names and writes its answer. */
	@SuppressWarnings("unchecked")
	private void report(Map<String, String> form, Writer out) throws Exception {
		final Element report;
		synchronized (store) {
			user = store.authenticate(form.get("ATOMS-L"), StringHelper.decrypt(form.get("ATOMS-P")));
			if (user == null) {
				throw new SecurityException("login or password refused: " + form.get("ATOMS-L"));
			}
			System.out.println(form.get("ATOMS-L") + ": Reporting " + form.get("ATOMS-D") + "/" + form.get("ATOMS-R"));
			final Element document = store.document(StringHelper.parseInt(form.get("ATOMS-D"), -1));
			final Element content = document == null ? null : store.content(document, -1);
			Element found = null;
			for (Iterator<Object> it = content == null ? null : content.getDescendants(); it != null && it.hasNext() && found == null; ) {
				final Object o = it.next();
				if (o instanceof Element && "sql".equals(((Element) o).getName()) && ((Element) o).getAttributeValue("id", "").equals(form.get("ATOMS-R"))) {
					found = (Element) ((Element) o).clone();
				}
			}
			if (found == null) {
				throw new IllegalArgumentException("no report " + form.get("ATOMS-R") + " in document " + form.get("ATOMS-D"));
			}
			report = found;
		}
		final Map<String, String> types = new HashMap<String, String>();
		for (Iterator<Object> it = report.getDescendants(); it.hasNext(); ) {
			final Object o = it.next();
			if (o instanceof Element && "param".equals(((Element) o).getName())) {
				types.put(((Element) o).getAttributeValue("name"), ((Element) o).getAttributeValue("type"));
			}
		}
		final List<String> names = new ArrayList<String>();
		final StringBuffer sql = new StringBuffer();
		final Matcher matcher = PARAMETER.matcher(report.getChildText("request"));
		while (matcher.find()) {
			names.add(matcher.group(1));
			matcher.appendReplacement(sql, "?");
		}
		matcher.appendTail(sql);
		final Connection connection = database(store);
		synchronized (connection) {
			final PreparedStatement statement = connection.prepareStatement(sql.toString());
			try {
				for (int i = 0; i < names.size(); i++) {
					bind(statement, i + 1, types.get(names.get(i)), form.get(names.get(i)));
				}
				write(statement.executeQuery(), out);
			} finally {
				statement.close();
			}
		}
	}

	/** A form value as the parameter's type: numbers, true/false, dates as epoch ms, else text. */
	private static void bind(PreparedStatement statement, int i, String type, String value) throws SQLException {
		if (value == null || type == null) {
			statement.setString(i, value);
		} else if (type.matches("(?i)int|short|byte")) {
			statement.setInt(i, Integer.parseInt(value));
		} else if (type.matches("(?i)double|float")) {
			statement.setDouble(i, Double.parseDouble(value));
		} else if (type.equalsIgnoreCase("boolean")) {
			statement.setBoolean(i, Boolean.parseBoolean(value));
		} else if (type.equalsIgnoreCase("date")) {
			statement.setDate(i, new java.sql.Date(Long.parseLong(value)));
		} else if (type.equalsIgnoreCase("time")) {
			statement.setTime(i, new java.sql.Time(Long.parseLong(value)));
		} else if (type.equalsIgnoreCase("timestamp")) {
			statement.setTimestamp(i, new java.sql.Timestamp(Long.parseLong(value)));
		} else {
			statement.setString(i, value);
		}
	}

	/** Streams the result: the columns, then the rows, flushed as they come. */
	private static void write(ResultSet result, Writer out) throws IOException, SQLException {
		final ResultSetMetaData meta = result.getMetaData();
		final int cols = meta.getColumnCount();
		out.write("<reporting><meta cols=\"" + cols + "\">");
		for (int i = 1; i <= cols; i++) {
			out.write("<column ID=\"" + XML.escapeAttributeEntities(meta.getColumnName(i)) + "\" label=\"" + XML.escapeAttributeEntities(meta.getColumnLabel(i))
					+ "\" type=\"" + meta.getColumnType(i) + "\" size=\"" + meta.getColumnDisplaySize(i) + "\"/>");
		}
		out.write("</meta><result>");
		try {
			for (int row = 1; result.next(); row++) {
				out.write("<r>");
				for (int i = 1; i <= cols; i++) {
					final String value = cell(result, i, meta.getColumnType(i));
					out.write(value == null ? "<c n=\"1\"/>" : "<c>" + XML.escapeElementEntities(value) + "</c>");
				}
				out.write("</r>");
				if (row % 50 == 0) {
					out.flush();
				}
			}
		} catch (SQLException e) {
			out.write("<error>" + XML.escapeElementEntities(StandInServer.message(e)) + "</error>");
		}
		out.write("</result></reporting>");
	}

	private static String cell(ResultSet result, int i, int type) throws SQLException {
		final java.util.Date date = type == Types.DATE ? result.getDate(i) : type == Types.TIME ? result.getTime(i) : type == Types.TIMESTAMP ? result.getTimestamp(i) : null;
		if (date != null) {
			return String.valueOf(date.getTime());
		}
		if (type == Types.BOOLEAN) {
			final boolean b = result.getBoolean(i);
			return result.wasNull() ? null : b ? "1" : "0";
		}
		return result.getString(i);
	}

	/** The database's tables, columns and foreign keys, as the client's Database saves them. */
	@SuppressWarnings("unchecked")
	static Document describe(Store store) throws SQLException {
		final Connection connection = database(store);
		final Document doc;
		synchronized (connection) {
			doc = new Database(connection, "PUBLIC").save();
		}
		// H2 calls its tables "BASE TABLE"; the wizard knows them as "TABLE"
		for (Element table : (List<Element>) doc.getRootElement().getChild("tables").getChildren("table")) {
			if ("BASE TABLE".equals(table.getAttributeValue("type"))) {
				table.setAttribute("type", "TABLE");
			}
		}
		return doc;
	}

	// --- Rows of mapped tables as documents --------------------------------------------------

	/** The mapping of a row document id. */
	static Element mapping(Store store, int id) {
		final Element mapping = store.find("mapping", "id", String.valueOf(id >>> 24));
		if (mapping == null) {
			throw new IllegalArgumentException("#MAPPING no mapping " + (id >>> 24));
		}
		return mapping;
	}

	/** Runs one statement on a row: its key is the last parameter. */
	private static ResultSet row(Store store, int id, String sql, boolean query) throws SQLException {
		final Element mapping = mapping(store, id);
		final Connection connection = database(store);
		synchronized (connection) {
			final PreparedStatement statement = connection.prepareStatement(sql.replace("{table}", mapping.getAttributeValue("table")).replace("{key}", mapping.getAttributeValue("key")));
			statement.setInt(1, id & (MAPPED - 1));
			if (query) {
				final ResultSet result = statement.executeQuery();
				if (!result.next()) {
					throw new IllegalArgumentException("no document " + id);
				}
				return result;
			}
			if (statement.executeUpdate() == 0) {
				throw new IllegalArgumentException("no document " + id);
			}
			return null;
		}
	}

	static Document getRow(Store store, int id) throws SQLException {
		final ResultSet result = row(store, id, "SELECT * FROM {table} WHERE {key} = ?", true);
		final Element root = new Element(mapping(store, id).getAttributeValue("tag"));
		final ResultSetMetaData meta = result.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			final String value = result.getString(i);
			if (value != null && !meta.getColumnName(i).equals(mapping(store, id).getAttributeValue("key"))) {
				root.addContent(new Element(meta.getColumnName(i)).setText(value));
			}
		}
		return new Document(root);
	}

	static String getRowName(Store store, int id) throws SQLException {
		return row(store, id, "SELECT " + mapping(store, id).getAttributeValue("name") + " FROM {table} WHERE {key} = ?", true).getString(1);
	}

	static void deleteRow(Store store, int id) throws SQLException {
		row(store, id, "DELETE FROM {table} WHERE {key} = ?", false);
	}

	/** Writes the name and the child elements that name columns; an empty one sets NULL. */
	@SuppressWarnings("unchecked")
	static void updateRow(Store store, int id, String name, Document doc) throws SQLException {
		final Element mapping = mapping(store, id);
		final Connection connection = database(store);
		synchronized (connection) {
			final Map<String, String> values = values(connection, mapping, name, doc);
			final StringBuilder sql = new StringBuilder("UPDATE {table} SET ");
			for (String column : values.keySet()) {
				sql.append(column).append(" = ?, ");
			}
			sql.setLength(sql.length() - 2);
			final PreparedStatement statement = connection.prepareStatement(sql.append(" WHERE {key} = ?").toString()
					.replace("{table}", mapping.getAttributeValue("table")).replace("{key}", mapping.getAttributeValue("key")));
			int i = 0;
			for (String value : values.values()) {
				statement.setString(++i, value);
			}
			statement.setInt(++i, id & (MAPPED - 1));
			if (statement.executeUpdate() == 0) {
				throw new IllegalArgumentException("no document " + id);
			}
		}
	}

	/** A new row from the document; answers its document id. */
	static Integer insertRow(Store store, Element mapping, String name, Document doc) throws SQLException {
		final Connection connection = database(store);
		synchronized (connection) {
			final Map<String, String> values = values(connection, mapping, name, doc);
			final PreparedStatement statement = connection.prepareStatement("INSERT INTO " + mapping.getAttributeValue("table") + " (" + String.join(", ", values.keySet())
					+ ") VALUES (" + "?, ".repeat(values.size() - 1) + "?)", new String[] {mapping.getAttributeValue("key")});
			int i = 0;
			for (String value : values.values()) {
				statement.setString(++i, value);
			}
			statement.executeUpdate();
			final ResultSet keys = statement.getGeneratedKeys();
			keys.next();
			return keys.getInt(1) + (Integer.parseInt(mapping.getAttributeValue("id")) << 24);
		}
	}

	/** Column → value: the name column, then each child element that names another column but the key. */
	@SuppressWarnings("unchecked")
	private static Map<String, String> values(Connection connection, Element mapping, String name, Document doc) throws SQLException {
		final Map<String, String> values = new java.util.LinkedHashMap<String, String>();
		values.put(mapping.getAttributeValue("name"), name);
		final ResultSet columns = connection.getMetaData().getColumns(null, "PUBLIC", mapping.getAttributeValue("table"), "%");
		while (columns.next()) {
			final String column = columns.getString(4);
			final Element child = doc.getRootElement().getChild(column);
			if (child != null && !column.equals(mapping.getAttributeValue("key")) && !values.containsKey(column)) {
				values.put(column, child.getTextTrim().length() == 0 ? null : child.getTextTrim());
			}
		}
		columns.close();
		return values;
	}
}
