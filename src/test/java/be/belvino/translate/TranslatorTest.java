package be.belvino.translate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.belvino.StandIn;
import be.belvino.remote.ClientProxy;
import be.belvino.repository.ClientMM;
import be.belvino.xml.remote.ClientXML;

import java.net.URL;
import java.util.Locale;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;

/** The Translations tab and the collections, through the client's translator proxies against the server stand-in. */
public class TranslatorTest {

	private static StandInServer server;
	private static ClientXML admin;
	private static ClientTranslator translator;

	@BeforeClass
	public static void start() throws Exception {
		server = StandIn.start();
		admin = new ClientXML(url(), "admin", "admin");
		translator = (ClientTranslator) ClientProxy.getSpecializedClient(admin, ClientTranslator.class);
	}

	@AfterClass
	public static void stop() {
		admin.close();
		server.stop();
	}

	private static URL url() throws Exception {
		return StandIn.url(server);
	}

	@Test
	public void textUpdatedInALocaleReadsBackInThatLocale() throws Exception {
		final int id = translator.createText("test.hello", "Site", "Bonjour", null);
		assertTrue(translator.updateText(id, "Hello", Locale.ENGLISH));
		assertFalse("the same text again changes nothing", translator.updateText(id, "Hello", Locale.ENGLISH));
		assertEquals("Hello", translator.getTranslationMapLocaleToString(id).get(Locale.ENGLISH));
		assertEquals("Hello", translator.getTranslatedText(id, Locale.ENGLISH));
		assertEquals("a locale without text gives the default text", "Bonjour", translator.getTranslatedText(id, new Locale("nl")));
		assertEquals(id, translator.getTextIDFromAlias("test.hello"));
		for (Object o : translator.listTexts("Site").getRootElement().getChildren("text")) {
			if (((Element) o).getAttributeValue("id").equals(String.valueOf(id))) {
				assertEquals("Bonjour", ((Element) o).getChildText("default"));
				return;
			}
		}
		fail("not listed in its group");
	}

	@Test
	public void aGroupIsDeletedOnlyWhenEmpty() throws Exception {
		translator.createGroup("Boutons");
		assertTrue(translator.listGroups().contains("Boutons"));
		final int id = translator.createText(null, "Boutons", "OK", null);
		try {
			translator.deleteGroup("Boutons");
			fail("a group with texts was deleted");
		} catch (Exception e) {
			assertTrue(e.toString(), e.toString().contains("not empty"));
		}
		assertTrue(translator.setGroup(id, null));
		translator.deleteGroup("Boutons");
		assertFalse(translator.listGroups().contains("Boutons"));
	}

	@Test
	public void withoutTranslatorRightAChangeIsRefused() throws Exception {
		final ClientXML editor = new ClientXML(url(), "editor", "editor");
		try {
			((ClientTranslator) ClientProxy.getSpecializedClient(editor, ClientTranslator.class)).updateText(3, "Non", Locale.FRENCH);
			fail("changed without right");
		} catch (Exception e) {
			assertTrue(e.toString(), e.toString().contains("#RIGHT"));
		} finally {
			editor.close();
		}
	}

	@Test
	public void collectionCreatedAndTermAddedListBack() throws Exception {
		final ClientTranslations collections = (ClientTranslations) ClientProxy.getSpecializedClient(admin, ClientTranslations.class);
		collections.createCollection("footer");
		assertTrue(collections.lockCollection("footer"));
		final Document terms = collections.getCollection("footer");
		CollectionEditor.insertNewTerm(terms, "copyright");
		collections.updateCollection("footer", terms);
		collections.unlockCollection("footer");
		collections.addTranslation("footer", "en");
		final Document en = collections.getTranslation("footer", "en");
		TranslateHelper.updateTranslation(collections.getCollection("footer"), en);
		en.getRootElement().getChild("copyright").setText("All rights reserved");
		collections.updateTranslation("footer", "en", en);

		assertTrue(java.util.Arrays.asList(collections.getCollections()).contains("footer"));
		assertEquals("copyright", ((Element) collections.getCollection("footer").getRootElement().getChildren("term").get(0)).getAttributeValue("name"));
		assertArrayEquals(new String[] {"en"}, collections.getTranslations("footer"));
		assertEquals("All rights reserved", collections.getTranslation("footer", "en").getRootElement().getChildText("copyright"));
	}

	@Test
	public void aCollectionLockedByAnotherClientIsNotChanged() throws Exception {
		final ClientTranslations mine = (ClientTranslations) ClientProxy.getSpecializedClient(admin, ClientTranslations.class);
		final ClientTranslations other = (ClientTranslations) ClientProxy.getSpecializedClient(admin, ClientTranslations.class);
		assertTrue(mine.lockTranslation("menus", "en"));
		assertFalse(other.lockTranslation("menus", "en"));
		try {
			other.updateTranslation("menus", "en", other.getTranslation("menus", "en"));
			fail("changed under another client's lock");
		} catch (Exception e) {
			assertTrue(e.toString(), e.toString().contains("#LOCK:admin"));
		}
		mine.unlockTranslation("menus", "en");
		assertTrue(other.lockTranslation("menus", "en"));
		other.unlockTranslation("menus", "en");
	}

	@Test
	public void aMediaKeywordTranslatedHereIsTheMediaKeyword() throws Exception {
		final Element keyword = (Element) translator.listTexts("atoms:MM_KEYWORD").getRootElement().getChildren("text").get(1);
		final Map<Locale, String> names = translator.getTranslationMapLocaleToString(Integer.parseInt(keyword.getAttributeValue("id")));
		assertEquals("SUN", names.get(Locale.ENGLISH));
		names.put(Locale.ENGLISH, "SUNSHINE");
		assertTrue(translator.updateText(Integer.parseInt(keyword.getAttributeValue("id")), names));
		// the media keeps its words by language id, 3 being English
		assertTrue(new XMLOutputter().outputString(new ClientMM(admin).getKeywords((String[]) null)).contains("<text id=\"1\">SOLEIL</text><text id=\"2\">ZON</text><text id=\"3\">SUNSHINE</text>"));
	}
}
