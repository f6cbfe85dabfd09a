/*
 * Checks how an arrow's author rule decides whether a user may run it on a document, using an
 * in-memory UserInfos whose versions and metas the test fills, and how Info parses, escapes and
 * writes its key=value string. checkUser takes the info, the user and a document id, and the rule
 * chooses whether versions, the IDU info value or listed metas are compared with the user's id and
 * groups.
 */
package be.belvino.workflow.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import be.belvino.users.RightConstants;
import be.belvino.workflow.actor.human.client.Edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class WorkflowRulesTest {

	/** The user "bob" (id 7, group 3), with right 2 on document 1 only. */
	static final class User implements UserInfos {
		/**
		 * Each version row is id, login, two numbers and a frozen flag ('1' or null); the test
		 * appends to this list to change what getVersions returns.
		 */
		final ArrayList<String[]> versions = new ArrayList<String[]>();
		final Map<String, String> metas = new HashMap<String, String>();

		public String getUserID() { return "7"; }
		public String getLogin() { return "bob"; }
		public boolean isAdmin() { return false; }
		public boolean isServerSide() { return false; }
		public Set<String> getAllGroups() { return new HashSet<String>(Arrays.asList("3")); }
		/**
		 * Only document 1 gives any right, and only rights up to WRITE.
		 */
		public boolean hasRightOnDocument(int idd, int right) { return idd == 1 && right <= RightConstants.WRITE; }
		public ArrayList<String[]> getVersions(int idd) { return versions; }
		/**
		 * Any id with no entry in metas gives null at its position.
		 */
		public String[] getMetas(int idd, String[] ids) {
			final String[] values = new String[ids.length];
			for (int i = 0; i < ids.length; i++) {
				values[i] = metas.get(ids[i]);
			}
			return values;
		}
	}

	private static Arrow arrow(int author) {
		// Both states are NORMAL and distinct, so between calls only the author rule changes.
		return new Arrow("a", new State(State.NORMAL, "s1", "S1"), new State(State.NORMAL, "s2", "S2"), "go", 0, new Edit(), author, 0);
	}

	private static String[] version(String id, String login, boolean frozen) {
		// The fifth column is '1' when the version is frozen and null otherwise.
		return new String[] { id, login, "0", "0", frozen ? "1" : null };
	}

	@Test
	public void arrowChecksDocumentRightThenAuthorRule() {
		final User user = new User();
		final Info info = new Info(null);
		assertTrue(arrow(Arrow.AUTHOR_DEFAULT).checkUser(info, user, 2));
		assertFalse(arrow(Arrow.AUTHOR_FIRST).checkUser(info, user, 2));
		// no versions: anyone
		assertTrue(arrow(Arrow.AUTHOR_FIRST).checkUser(info, user, 1));
		// versions oldest first; the frozen one is followed by bob's
		user.versions.addAll(Arrays.asList(version("1", "ann", false), version("2", "carl", true), version("3", "bob", false)));
		// The first version is another login's, so AUTHOR_FIRST refuses; the last is the user's,
		// so AUTHOR_LAST accepts; the user's version comes after the frozen one, so AUTHOR_FREEZE
		// accepts.
		assertFalse(arrow(Arrow.AUTHOR_FIRST).checkUser(info, user, 1));
		assertTrue(arrow(Arrow.AUTHOR_LAST).checkUser(info, user, 1));
		assertTrue(arrow(Arrow.AUTHOR_FREEZE).checkUser(info, user, 1));
		// With the second version unfrozen, AUTHOR_FREEZE now refuses.
		user.versions.get(1)[4] = null;
		assertFalse(arrow(Arrow.AUTHOR_FREEZE).checkUser(info, user, 1));
		// IDU info: user or group ids, comma separated
		assertFalse(arrow(Arrow.AUTHOR_INFO).checkUser(info, user, 1));
		// IDU lists 5 and 3; the user's id is 7, but the user belongs to group 3, so the check
		// passes.
		info.set("IDU", "5,3");
		assertTrue(arrow(Arrow.AUTHOR_INFO).checkUser(info, user, 1));
		// metas: ids separated by spaces, the low 16 bits when mapped
		final State s = new State(State.NORMAL, "s", "S");
		// REVIEWER holds 9 and 65543, and 65543 is 65536 + 7, so its low 16 bits give 7, the
		// user's id, while 9 matches nothing; only the arrow whose boolean turns that mapping on
		// accepts. OWNER has no value at all.
		user.metas.put("REVIEWER", "9 65543");
		assertFalse(new Arrow("m", s, s, "m", 0, new Edit(), "OWNER;REVIEWER", false, 0).checkUser(info, user, 1));
		assertTrue(new Arrow("m", s, s, "m", 0, new Edit(), "OWNER;REVIEWER", true, 0).checkUser(info, user, 1));
		assertFalse(arrow(9).checkUser(info, user, 1));
	}

	@Test
	public void infoReadsAndWritesSeparatorsEscaped() {
		// '/' escapes: '/;' reads as ';', '/=' as '=' and '/n' as a newline, while an entry with
		// no '=' gives null.
		final Info info = new Info("a=1;b=x/;y/=z;c=l1/nl2;d");
		assertEquals("1", info.get("a"));
		assertEquals("x;y=z", info.get("b"));
		assertEquals("l1\nl2", info.get("c"));
		assertNull(info.get("d"));
		// A '/' that starts no escape survives the round trip, and setting a key to null leaves it
		// out of the written string.
		info.set("e", "p/q");
		info.set("a", null);
		final Info copy = new Info(info.toString());
		assertNull(copy.get("a"));
		assertEquals("x;y=z", copy.get("b"));
		assertEquals("l1\nl2", copy.get("c"));
		assertEquals("p/q", copy.get("e"));
		// loadFromString merges into the existing entries: b is replaced and e is kept.
		copy.loadFromString("b=2");
		assertEquals("2", copy.get("b"));
		assertEquals("p/q", copy.get("e"));
		// An empty source writes back as an empty string.
		assertEquals("", new Info("").toString());
	}
}
