/*
 * Logs in once for the whole class, then each test builds a new Reporting from the sql element
 * with id "wines" in document 300, after editing its param elements in memory, and drives the
 * report's search components by their names. The static server and params are shared by every test
 * and by Context, so login must run before any report is made, and stop closes the session before
 * the server goes down. The tests check the rows a run returns, the refusal of bad parameters, a
 * float default of zero, the reset button, and a Database model built from the first mapping's
 * infos.
 */
package be.belvino.stats.module.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import be.belvino.StandIn;
import be.belvino.atoms.Params;
import be.belvino.database.Database;
import be.belvino.database.ForeignKey;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.AbstractWindow;
import be.belvino.stats.module.ModuleReporting;
import be.belvino.stats.module.ReportingParams;
import be.belvino.util.swing.JDateField;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;

/** Reports of the seeded report document (300) run through the client's Reporting against the server stand-in. */
public class ReportingTest {

	private static StandInServer server;
	private static Params params;

	@BeforeClass
	public static void login() throws Exception {
		// The server is started first because the login below connects to it.
		server = StandIn.startForClient();
		// The login dialog is modal: Params waits in its own thread while the dialog is filled in.
		AbstractModule.init("DejaVu Sans", 12);
		// These Params are what Context.getParams hands to every Reporting made in this class.
		params = StandIn.login("admin", "admin");
	}

	@AfterClass
	public static void stop() {
		// The session is closed while the server is still up to receive it.
		params.close();
		server.stop();
	}

	/** A report of the seeded document, its region a plain int field set to Rhône (4). */
	private static Reporting wines() throws Exception {
		final Document doc = params.clientXML.getDocument(300);
		// Walks every sql element under the root; the first one whose id is "wines" is used, and
		// later ones are never looked at.
		for (Iterator<?> it = doc.getRootElement().getDescendants(new ElementFilter("sql")); it.hasNext(); ) {
			final Element sql = (Element) it.next();
			if ("wines".equals(sql.getAttributeValue("id"))) {
				for (Iterator<?> p = sql.getDescendants(new ElementFilter("param")); p.hasNext(); ) {
					final Element param = (Element) p.next();
					if ("region".equals(param.getAttributeValue("name"))) {
						// Dropping combo and setting def to "4" turns region into a plain field
						// holding 4, which is why the request below carries region "4".
						param.removeAttribute("combo");
						param.setAttribute("def", "4");
					}
				}
				// The report is built from the edited element, so it sees the changed region
				// parameter.
				return new Reporting(new Context(), 300, sql);
			}
		}
		// Reached only when document 300 has no sql element with id "wines".
		throw new IllegalStateException("no report wines");
	}

	private static JTextField name(Reporting report) {
		// Returns null when no component is named "name"; a component of another type with that
		// name gives a ClassCastException.
		return (JTextField) find(report.getSearchComponent(), "name");
	}

	/**
	 * Depth-first search: c itself is checked first, then each child in order, and the loop
	 * condition stops at the first match; null when nothing matches.
	 */
	private static Component find(Component c, String name) {
		Component found = name.equals(c.getName()) ? c : null;
		for (int i = 0; found == null && c instanceof Container && i < ((Container) c).getComponentCount(); i++) {
			found = find(((Container) c).getComponent(i), name);
		}
		return found;
	}

	@Test
	public void aReportRunWithItsParametersGivesTheMatchingRows() throws Exception {
		final Reporting report = wines();
		// executeAndWait blocks until the run is over, so the table can be read straight away.
		report.executeAndWait();
		final JTable table = report.getTable();
		// Rhône, from 2000, at most 100: Côte-Rôtie 2017 and Tavel 2022 (not yet bottled: NULL date)
		assertEquals(2, table.getRowCount());
		assertEquals("Côte-Rôtie", table.getValueAt(0, 1));
		assertEquals("Tavel", table.getValueAt(1, 1));
		// In Tavel's row, column 6 holds TRUE and column 5 holds the null date.
		assertEquals(Boolean.TRUE, table.getValueAt(1, 6));
		assertNull(table.getValueAt(1, 5));
		// With the pattern "T%" a second run leaves one row, whose column 0 is 9.
		name(report).setText("T%");
		report.executeAndWait();
		assertEquals(1, table.getRowCount());
		assertEquals(9, table.getValueAt(0, 0));
	}

	@Test
	public void aRequiredOrMalformedParameterStopsTheRequest() throws Exception {
		final Reporting report = wines();
		final Map<String, String> fields = new HashMap<String, String>();
		name(report).setText("");
		// getRequestParams returns the name of the parameter it refuses: here the empty, required
		// name.
		assertEquals("name", report.getRequestParams(fields));
		name(report).setText("O'Hara");
		// A value holding a quote is refused the same way, again by naming the parameter.
		assertEquals("name", report.getRequestParams(fields));
		name(report).setText("C%");
		// Null means every parameter was accepted, and fields now holds each value as a string, as
		// the three checks below show.
		assertNull(report.getRequestParams(fields));
		assertEquals("C%", fields.get("name"));
		assertEquals("4", fields.get("region"));
		assertEquals("false", fields.get("organic"));
	}

	@Test
	public void aFloatParameterTakesZero() throws Exception {
		final Document doc = params.clientXML.getDocument(300);
		Element sql = null;
		for (Iterator<?> it = doc.getRootElement().getDescendants(new ElementFilter("param")); it.hasNext(); ) {
			final Element param = (Element) it.next();
			param.removeAttribute("combo");
			if ("maxprice".equals(param.getAttributeValue("name"))) {
				param.setAttribute("type", "float").setAttribute("def", "0");
				// Climbs four levels from the maxprice param to its enclosing element, so this
				// relies on how deeply params sit in document 300; the loop also drops combo from
				// every param it visits.
				sql = param.getParentElement().getParentElement().getParentElement().getParentElement();
			}
		}
		final Map<String, String> fields = new HashMap<String, String>();
		// A def of "0" typed as float is accepted rather than treated as missing, and it comes
		// back as "0.0".
		assertNull(new Reporting(new Context(), 300, sql).getRequestParams(fields));
		assertEquals("0.0", fields.get("maxprice"));
	}

	@Test
	public void resetGivesTheFieldsTheirFirstValues() throws Exception {
		final Reporting report = wines();
		final JDateField bottled = (JDateField) find(report.getSearchComponent(), "bottled");
		// The date shown at first is kept so that the reset can be compared with it.
		final java.util.Date first = bottled.getDate();
		bottled.setDate(new java.util.Date());
		name(report).setText("T%");
		((JButton) find(report.getSearchComponent(), "Réinitialiser")).doClick();
		// The reset gives back the first date and the name's first value "%", undoing both changes
		// made above.
		assertEquals(first, bottled.getDate());
		assertEquals("%", name(report).getText());
	}

	@Test
	public void theWizardModelListsTheTablesAndTheirForeignKey() throws Exception {
		// The id of the first mapping element picks which mapping infos the Database is built
		// from.
		final Element mapping = (Element) params.clientXML.getMappings().getRootElement().getChildren("mapping").get(0);
		final Database database = new Database(params.clientXML.getMappingInfos(Integer.parseInt(mapping.getAttributeValue("id"))));
		assertNotNull(database.getTable("REGION"));
		assertTrue(database.getTable("WINE").getColumn("ID").primary);
		// The foreign key runs from WINE to REGION, and its first source column is REGION_ID.
		final ForeignKey key = database.getForeignKey("FK_WINE_REGION");
		assertEquals("WINE", key.getTableSource().name);
		assertEquals("REGION", key.getTableDestination().name);
		assertEquals("REGION_ID", key.getColumnSources()[0].name);
	}

	/** What a report needs of the screen that shows it. */
	private static final class Context implements ReportingParams {
		/**
		 * Returns the shared static params, so a Context works only once login has run.
		 */
		public Params getParams() {
			return params;
		}

		/**
		 * No window, main window or module is given, so the report runs without a screen around
		 * it.
		 */
		public Window getWindow() {
			return null;
		}

		public AbstractWindow getMainWindow() {
			return null;
		}

		public void reload(boolean all) {
		}

		public void setEnabled(String command, boolean b) {
		}

		public ModuleReporting getModule() {
			return null;
		}

		/**
		 * Each call makes a new document whose root element is named after name.
		 */
		public Document createDocument(String name) {
			return new Document(new Element(name));
		}

		public boolean hasPreview() {
			return false;
		}
	}
}
