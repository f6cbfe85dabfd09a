/*
 * Starts an in-process server, logs in as admin and wraps that ClientXML in a ClientUSER that all
 * tests share. Most tests call the client methods with the arguments the Users, Files and
 * Connections screens send, and check the replies as XML elements, lists or arrays; the child
 * helper picks an element by id, idl or text. Rights changed by a test are set back to 0 in
 * finally. The last test starts a second server through startForClient and logs in with Params to
 * fill a RightModel, and the test before it builds one with no params at all.
 */
package be.belvino.users;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.belvino.StandIn;
import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.editor.AbstractModule;
import be.belvino.util.Code;
import be.belvino.util.data.StringTriple;
import be.belvino.xml.remote.ClientXML;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;

/**
 * The jobs of the Users, Files and Connections tabs through the client's own ClientUSER and
 * ClientXML, with the arguments their screens send, against the server stand-in in-process.
 */
public class UsersTabsTest {

	private static StandInServer server;
	private static ClientXML admin;
	private static ClientUSER users;

	@BeforeClass
	public static void start() throws Exception {
		server = StandIn.start();
		admin = login("admin", "admin");
		users = new ClientUSER(admin);
	}

	@AfterClass
	public static void stop() {
		admin.close();
		server.stop();
	}

	private static ClientXML login(String login, String password) throws Exception {
		return new ClientXML(StandIn.url(server), login, password);
	}

	/**
	 * Returns the first child whose id attribute, idl attribute or text equals id; null when none
	 * does.
	 */
	private static Element child(Element parent, String id) {
		for (Object o : parent.getChildren()) {
			final Element e = (Element) o;
			if (id.equals(e.getAttributeValue("id")) || id.equals(e.getAttributeValue("idl")) || id.equals(e.getText())) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void groupsAndUsersAreMadeMovedDuplicatedLockedAndDeleted() throws Exception {
		// createGroup returns the new group's id, which is then found among the children of group
		// 2.
		final String group = users.createGroup("2", "Relecteurs");
		assertEquals("Relecteurs", child(child(users.getGroups().getRootElement(), "2"), group).getAttributeValue("name"));
		// setUserInfo returns the id of the new user, placed in the new group.
		final String rita = users.setUserInfo(group, null, "rita", "Rita-pass1", "Rita", "Reader", "rita@example.org", "", "");
		assertEquals(Arrays.asList(new StringTriple(rita, "Rita Reader", "U")), users.getGroupMembers(group));
		// A group that still has a member is not deleted, and false is returned.
		assertFalse(users.deleteGroup(group));
		// dragged onto Traducteurs and moved there
		users.addToGroup("4", rita);
		// Adding to group 4 and then removing from the old group moves the user; group 4 is then
		// its only category.
		users.removeFromGroup(group, rita);
		assertEquals(Arrays.asList("4"), users.getContainingCategories("USER", rita));
		// The copy logs in with the first user's password.
		final String copy = users.duplicateUser(rita, "rita2");
		login("rita2", "Rita-pass1").close();
		users.setLocked(rita, true);
		// Element 7 of the user info holds the locked flag.
		assertEquals("true", users.getUserInfo(rita)[7]);
		try {
			login("rita", "Rita-pass1").close();
			fail("a locked user logs in");
		} catch (Exception expected) {
			// refused
		}
		// && stops at the first deletion that fails, so any later ones are not tried.
		assertTrue(users.deleteGroup(copy) && users.deleteGroup(rita) && users.deleteGroup(group));
	}

	@Test
	public void rulesReachMembersThroughSubgroupsAndStopWhereNotInherited() throws Exception {
		// translator (5) is in Traducteurs (4), a subgroup of Rédacteurs (2), which writes XML
		users.setRight("2", "USER", "", 2);
		users.setRight("5", "XML", "", -2);
		users.setRight("4", "XML", "C1", 259);
		try {
			final ClientXML translator = login("translator", "translator");
			try {
				assertArrayEquals(new int[] { 2, 1, 2 }, translator.getRightsOnModules(new String[] { "USER", "XML", "TRANSLATOR" }));
				assertTrue(translator.hasRightOnCategory(1, RightConstants.MANAGE));
				assertFalse(translator.hasRightOnCategory(2, RightConstants.WRITE));
			} finally {
				translator.close();
			}
			// User 5's rules come with those of group 2 first and the user's own last.
			final List<String[]> rules = users.getRights(null, "5");
			assertEquals("2", rules.get(0)[0]);
			assertEquals("5", rules.get(rules.size() - 1)[0]);
		} finally {
			// Each rule is set back to 0 so the other tests see the rights they started with.
			users.setRight("2", "USER", "", 0);
			users.setRight("5", "XML", "", 0);
			users.setRight("4", "XML", "C1", 0);
		}
	}

	@Test
	public void pickersPreselectTheCategoryOfADocumentAndFindGroups() throws Exception {
		// as DialogPickDoc opens on a document, and DialogPickOne searches groups only
		final TreeCategories tree = new TreeCategories(users.getCategories("NEWSLETTER"), users.getContainingCategories("NEWSLETTER", "12").get(0));
		assertEquals("Archives", tree.getSelectedName());
		assertEquals(Arrays.asList(new Code("12", null)), users.listDocuments("NEWSLETTER", tree.getSelectedID()));
		// The search finds the single group Traducteurs, with null as its second field.
		final List<String[]> found = users.findUserOrGroup("DUCTEUR", false, true);
		assertArrayEquals(new String[] { "4", null, "Traducteurs" }, found.get(0));
		assertEquals(1, found.size());
	}

	@Test
	public void filesAreSavedListedWithTheirLengthRenamedAndDeleted() throws Exception {
		users.createDirectory("/t");
		final File file = File.createTempFile("users", ".txt");
		// "hello" takes five bytes in UTF-8, so the listed length is "5".
		Files.write(file.toPath(), "hello".getBytes("UTF-8"));
		users.saveFile("/t/a.txt", file);
		assertEquals("5", child(users.listFiles("/t").getRootElement(), "a.txt").getAttributeValue("length"));
		users.renameFile("/t/a.txt", "/t/b.txt");
		assertEquals("hello", new String(Files.readAllBytes(users.loadFile("/t/b.txt").toPath()), "UTF-8"));
		try {
			// Saving null at a path deletes it, and a directory that still holds a file is
			// refused.
			users.saveFile("/t", null);
			fail("a directory that is not empty is deleted");
		} catch (Exception expected) {
			// refused
		}
		// The file is deleted first so that its directory can then be deleted.
		users.saveFile("/t/b.txt", null);
		users.saveFile("/t", null);
		assertNull(child(users.listFiles("/").getRootElement(), "t"));
		file.delete();
	}

	@Test
	public void aSecondClientsLocksAreListedAndReleasedAndItsSessionEnded() throws Exception {
		final ClientXML editor = login("editor", "editor");
		try {
			// ModuleLocks offers to disconnect only sessions with a positive id
			assertTrue(editor.getUID() > 0);
			// Opening document 11 makes the logged infos list it under the session's uid.
			editor.getDocument(11, -1, true);
			new ClientUSER(editor).getLock("workflow:1", null);
			// The uid as a string is what the session's idl attribute is matched against.
			final String idl = String.valueOf(editor.getUID());
			assertEquals("11", child(child(admin.getLoggedInfos().getRootElement(), idl), "11").getAttributeValue("idd"));
			assertEquals("editor", ((Element) users.listLocks().getRootElement().getChildren().get(0)).getAttributeValue("login"));
			// Ejecting with document 11 removes only that document from the session.
			admin.ejectUser(editor.getUID(), 11);
			assertTrue(child(admin.getLoggedInfos().getRootElement(), idl).getChildren().isEmpty());
			assertTrue(users.releaseLock("workflow:1"));
			// Ejecting with 0 removes the whole session from the logged infos.
			admin.ejectUser(editor.getUID(), 0);
			assertNull(child(admin.getLoggedInfos().getRootElement(), idl));
			try {
				// check throws once the session has been ended.
				editor.check(false, false, null);
				fail("an ended session goes on");
			} catch (Exception expected) {
				// refused
			}
		} finally {
			editor.close();
		}
	}

	@Test
	public void rightModelMergesRulesOnTheSameScopeAndShowsThoseNotInherited() {
		// Built with no params, so only the methods that need no server are used.
		final ModuleUSER.RightModel model = new ModuleUSER.RightModel(null);
		final String[] group = { "2", "XML", "C5", "", "258" }, user = { "3", "XML", "C5", "", "-1" }, document = { "3", "XML", "D5", "", "1" };
		// Two rules on the same module and scope C5 are equal although their subjects differ;
		// scope D5 is not.
		assertTrue(model.equals(group, user));
		assertFalse(model.equals(user, document));
		model.data.addAll(Arrays.asList(group, user));
		// Row 0 shows a plus and Ecrire marked not inherited, row 1 a minus and Lire with the
		// minus icon in column 4.
		assertEquals("+" + I18n.AToms.tr("Ecrire") + " (" + I18n.AToms.tr("Non h\u00e9rit\u00e9") + ")", model.getValueAt(0, 5));
		assertEquals("-" + I18n.AToms.tr("Lire"), model.getValueAt(1, 5));
		assertEquals(ClientUSER.ICON_MINUS, model.getValueAt(1, 4));
	}

	@Test
	public void rulesShowTheNewNameOfARenamedGroupWhenReloaded() throws Exception {
		// A second server started for the client side carries the Params login of this test and is
		// stopped in finally.
		final StandInServer other = StandIn.startForClient();
		AbstractModule.init("SansSerif", 12);
		final Params params = StandIn.login("admin", "admin");
		try {
			// as reloadRules fills the Users tab's rules table, before and after EDIT_CAT renames group 6
			final ModuleUSER.RightModel model = new ModuleUSER.RightModel(params);
			model.data.add(new String[] { "6", "XML", "", "", "1" });
			// Names are loaded once before the rename of group 6 and again after it, as a reload
			// would do.
			model.loadNames();
			params.clientUSER.setGroupName("6", "Correcteurs");
			model.loadNames();
			// Column 0 shows the group's new name after the second load.
			assertEquals("Correcteurs", model.getValueAt(0, 0));
		} finally {
			params.close();
			other.stop();
		}
	}
}
