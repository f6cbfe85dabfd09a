package be.belvino.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import be.belvino.parser.VariableSet;

public class StringHelperTest {

	@Test
	public void mapsAndCollectionsRoundTripWithSeparatorsAndEmptyValues() {
		final Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("method", "get;Document");
		map.put("a=b", "/tag/x\\y");
		map.put("lines", "one\r\ntwo");
		map.put("empty", "");
		for (char escape : new char[] { '/', '\\' }) {
			final String s = StringHelper.encodeToString(map, escape);
			assertEquals(map, StringHelper.decodeToMap(s, new TreeMap<String, String>(), escape));
		}
		assertEquals(map, StringHelper.decodeToMap(StringHelper.encodeToString(map), null));
		assertNull(StringHelper.decodeToMap(null, null));

		final List<String> list = Arrays.asList("title|http://h/a;b", "", "x=/y");
		assertEquals(list, StringHelper.decodeToCollection(StringHelper.encodeToString(list), new ArrayList<Object>()));
		assertEquals(list, StringHelper.fromString(StringHelper.toString(list)));
		assertTrue(StringHelper.fromString(null).isEmpty());
	}

	@Test
	public void parsersFallBackToTheDefault() {
		assertEquals(42, StringHelper.parseInt(" 42 ", -1));
		assertEquals(-1, StringHelper.parseInt("4x", -1));
		assertEquals(-1, StringHelper.parseInt(null, -1));
		assertEquals(7L, StringHelper.parseLong("", 7L));
		assertEquals(0.5, StringHelper.parseDouble("abc", 0.5), 0);
		assertEquals(2f, StringHelper.parseFloat("1,5", 2f), 0);
		assertEquals(1234.5, StringHelper.parseApproxDouble("1.234,5 €", 0), 1e-9);
		assertTrue(Double.isNaN(StringHelper.parseApproxDouble("n/a", Double.NaN)));
	}

	@Test
	public void localesWithAndWithoutCountry() {
		assertEquals("fr-BE", StringHelper.localeToString(new Locale("fr", "BE")));
		assertEquals("nl", StringHelper.localeToString(new Locale("nl")));
		assertEquals(new Locale("fr", "BE"), StringHelper.parseLocale("fr-BE"));
		assertEquals(new Locale("en"), StringHelper.parseLocale("en"));
		assertNull(StringHelper.parseLocale(null));
	}

	@Test
	public void encryptIsDeterministicAndReversible() {
		final String e = StringHelper.encrypt("Mot de passe é;=");
		assertEquals(e, StringHelper.encrypt("Mot de passe é;="));
		assertNotEquals("Mot de passe é;=", e);
		assertEquals("Mot de passe é;=", StringHelper.decrypt(e));
		assertEquals("", StringHelper.decrypt(StringHelper.encrypt("")));
		assertNull(StringHelper.decrypt(null));
	}

	@Test
	public void compareIgnoreAllSortsAccentsWithTheirLetter() {
		final List<String> list = new ArrayList<String>(Arrays.asList("Zèbre", "été", "Eu", "abc", "Etre", null));
		list.sort(StringHelper::compareIgnoreAll);
		assertEquals(Arrays.asList(null, "abc", "été", "Etre", "Eu", "Zèbre"), list);
	}

	@Test
	public void replaceSubstitutesVariablesAndRejectsUnknownOnes() {
		final VariableSet set = new VariableSet() {
			public Object get(String name) throws NoSuchFieldException {
				if (name.equals("IDD")) return Integer.valueOf(12);
				if (name.equals("a[b]")) return "x";
				throw new NoSuchFieldException(name);
			}

			public Object function(String function, Object[] args) {
				return null;
			}
		};
		assertEquals("M.IDD=12 and x [:", StringHelper.replace("M.IDD=[:IDD] and [:a[b]][:] [:", set));
		try {
			StringHelper.replace("[:other]", set);
			throw new AssertionError("unknown variable accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
