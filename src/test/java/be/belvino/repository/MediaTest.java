/*
 * Exercises the media repository through the ClientMM of Params logged in by StandIn.login against
 * a StandInServer. It covers categories, rights, translations, resources, uploaded files and
 * thumbnails, dropped files, links, keywords, maintenance and ImageHelper's scaling. The server,
 * the Params, their ClientMM and a temporary image folder are set up once and shared by every
 * test. Each test therefore creates its own resources and categories under the category ids the
 * server already holds. image writes generated pictures into that folder, and category searches
 * the tree returned by getCategories.
 */
package be.belvino.repository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.belvino.StandIn;
import be.belvino.atoms.Params;
import be.belvino.editor.AbstractModule;
import be.belvino.users.RightConstants;
import be.belvino.util.image.ImageHelper;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;

/** The media jobs, through the client's own classes, logged in through its login dialog, against the server stand-in. */
public class MediaTest {

	private static StandInServer server;
	private static Params params;
	private static ClientMM mm;
	/**
	 * Folder for the files written by image and by the tests; stop does not delete it.
	 */
	private static File images;

	@BeforeClass
	public static void start() throws Exception {
		server = StandIn.startForClient();
		AbstractModule.init("SansSerif", 11);
		params = StandIn.login("admin", "admin");
		mm = params.clientMM;
		images = Files.createTempDirectory("media").toFile();
	}

	@AfterClass
	public static void stop() {
		params.close();
		server.stop();
	}

	/**
	 * Writes a black image of the given size with one red pixel at its origin. The format is the
	 * text after the last dot of the name, "png" for "dune.png".
	 */
	private static File image(String name, int width, int height) throws Exception {
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0xff0000);
		final File file = new File(images, name);
		ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), file);
		return file;
	}

	@SuppressWarnings("unchecked")
	private static Element category(Element parent, String idc) {
		for (Element e : (List<Element>) parent.getChildren("category")) {
			final Element found = idc.equals(e.getAttributeValue("id")) ? e : category(e, idc);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void categoriesAreCreatedOrderedLockedAndDeleted() throws Exception {
		// s1 of the returned pair is the new category's id; both A and B are created under
		// category "1".
		final String a = mm.createSubCategory("1", params.id_langue, "A").s1;
		final String b = mm.createSubCategory("1", null, "B").s1;
		assertTrue(mm.swapCategories(a, b));
		final Element photos = category(mm.getCategories(params.id_langue).getRootElement(), "1");
		final List<?> children = photos.getChildren("category");
		// A and B, just added, are the last two children of category 1, and after the swap B comes
		// first.
		assertEquals("B", ((Element) children.get(children.size() - 2)).getText());
		assertEquals("A", ((Element) children.get(children.size() - 1)).getText());

		// an alias locks the category: it can be neither deleted nor moved
		mm.setAliasForCategory(a, "CAT-A");
		assertEquals(3, mm.setState(a, 1));
		assertFalse(mm.deleteCategory(a));
		assertFalse(mm.moveCategory(b, a));
		assertEquals(a, mm.getCategoryForAlias("CAT-A"));
		assertTrue(mm.deleteCategory(b));

		// destroy reports what it removed: the category and the resource in it
		mm.createRessource(a, null, "R");
		// destroyCategory reports what it removed as a stream of bytes.
		final InputStream in = mm.destroyCategory(null, a);
		final byte[] removed = in.readAllBytes();
		in.close();
		// Sorting makes the comparison independent of the order in which the bytes arrive.
		Arrays.sort(removed);
		assertArrayEquals(new byte[] { 1, 3 }, removed);
		assertNull(category(mm.getCategories(params.id_langue).getRootElement(), a));
	}

	@Test
	public void anEditorsRightsFollowItsRules() throws Exception {
		// editor: MM at level 2, withdrawn on Logos (4)
		synchronized (server.store) {
			server.store.find("user", "login", "editor").addContent(new Element("right").setAttribute("module", "MM")
					.setAttribute("filter", "C4").setAttribute("level", "-2"));
		}
		// A second ClientMM logged in as "editor", closed in finally.
		final ClientMM editor = new ClientMM(params.host, "editor", "editor");
		try {
			assertTrue(editor.hasRightOnCategory("2", RightConstants.WRITE));
			assertFalse(editor.hasRightOnCategory("2", RightConstants.MANAGE));
			assertFalse(editor.hasRightOnCategory("4", RightConstants.WRITE));
			assertTrue(editor.hasRightOnCategory("4", RightConstants.READ));
			assertTrue(editor.createRessource("2", null, "Permis") != null);
			try {
				editor.createRessource("4", null, "Refus");
				fail("created where the right is withdrawn");
			} catch (Exception e) {
				assertTrue(e.toString(), e.toString().contains("#RIGHT"));
			}
			try {
				// read() is called on the returned stream so that a refusal reported through it is
				// raised inside the try.
				editor.destroyCategory(null, "5").read();
				fail("destroyed below level 3");
			} catch (Exception e) {
				assertTrue(e.toString(), e.toString().contains("#RIGHT"));
			}
		} finally {
			editor.close();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aNameTranslatedInTheTreeTableIsSaved() throws Exception {
		// Category "3" has one translation of type "C" with one text per language id; the text
		// with id "2" is replaced.
		final Document document = mm.getTranslations("3");
		final Element translation = document.getRootElement().getChild("category").getChild("translation");
		assertEquals("C", translation.getAttributeValue("type"));
		for (Element text : (List<Element>) translation.getChildren("text")) {
			if (text.getAttributeValue("id").equals("2")) {
				text.setText("Bouwwerken");
			}
		}
		translation.setAttribute("touched", "touched");
		mm.setTranslations(document);
		// The names are read back by the translation's id: the nl name shows the change and the fr
		// name was kept.
		final Map<Locale, String> names = params.clientTranslator.getTranslationMapLocaleToString(Integer.parseInt(translation.getAttributeValue("id")));
		assertEquals("Bouwwerken", names.get(new Locale("nl")));
		assertEquals("Bâtiments", names.get(new Locale("fr")));
	}

	@Test
	public void aNewResourceIsFoundByItsTextsAndDeleted() throws Exception {
		final String idr = mm.createRessource("3", params.id_langue, "Pont levis");
		mm.save(idr, "Pont levis", "Le pont du château", "", params.id_langue, 3, true, params.login, "");
		// The search for "château" finds the resource through the description given to save.
		assertEquals(1, mm.search(params.id_langue, "3", null, null, null, "château", 0).size());
		final String[] row = mm.search(params.id_langue, "3", null, null, null, "pont", 0).get(0);
		assertEquals(idr, row[0]);
		assertEquals("Le pont du château", row[2]);
		assertEquals("1", row[8]);
		// With 1 as the last argument the same query finds nothing, while with 0 it finds the
		// resource.
		assertTrue(mm.search(params.id_langue, "3", null, null, null, "pont", 1).isEmpty());
		assertTrue(ModuleMM.deleteResource(null, params, Integer.parseInt(idr), null));
		assertTrue(mm.search(params.id_langue, "3", null, null, null, "pont", 0).isEmpty());
	}

	@Test
	public void anUploadedFileIsFoundAndItsThumbnailLoads() throws Exception {
		final String idr = mm.createRessource("2", params.id_langue, "Dune");
		final File file = image("dune.png", 400, 200);
		final String idf = mm.newFile(file, "PNG", idr, params.id_langue, "20", params.login, "dune.png", null, true);
		// The thumbnail becomes a second file of the resource, which is why loadFiles lists 2
		// below.
		DialogFichier.sendThumbnail(params, idr, idf, file);

		// Category 1 with its subcategories, file name "dune", width at least 300: the 400-pixel
		// image passes.
		final Map<String, Object> query = new HashMap<String, Object>();
		query.put("IDC", "1");
		query.put("SUB", "true");
		query.put("FILENAME", "dune");
		query.put("WIDTH_MIN", 300);
		final List<?> files = mm.searchFiles(params.id_langue, query).getRootElement().getChildren("file");
		assertEquals(1, files.size());
		assertEquals(idf, ((Element) files.get(0)).getAttributeValue("idf"));
		assertEquals("Dune", ((Element) files.get(0)).getAttributeValue("text"));

		// The 400×200 image becomes 80×40, with its longer side set to 80 and its 2:1 ratio kept.
		final BufferedImage thumbnail = ImageIO.read(params.getThumbnailForIDF(idf));
		assertEquals(80, thumbnail.getWidth());
		assertEquals(40, thumbnail.getHeight());
		assertEquals(2, mm.loadFiles(idr, false).size());
		// deleting the file deletes its thumbnail too
		assertTrue(ModuleMM.deleteFile(null, params, Integer.parseInt(idf)));
		assertTrue(mm.loadFiles(idr, false).isEmpty());
	}

	@Test
	public void droppedFilesBecomeResourcesNamedAfterThem() throws Exception {
		final String idc = mm.createSubCategory("4", null, "Import").s1;
		// Each drop makes a resource in idc named after the file.
		final DropFilter filter = DropFilter.get(params);
		assertTrue(filter instanceof DefaultDropFilter);
		assertTrue(filter.drop(idc, image("vague.photo.jpeg", 160, 120)));
		final File text = new File(images, "notes.c");
		Files.write(text.toPath(), "x".getBytes());
		assertTrue(filter.drop(idc, text));

		// Column 1 of a row is the name and column 6 its list of qualities.
		final ArrayList<String[]> rows = mm.search(params.id_langue, idc, null, null, null, null, 0);
		assertEquals(2, rows.size());
		final Map<String, String> qualities = new HashMap<String, String>();
		for (String[] row : rows) {
			qualities.put(row[1], row[6]);
		}
		// the image has its file and its thumbnail; the extension is cut from 2 to 4 letters only
		assertEquals("2,10,20", qualities.get("vague.photo"));
		assertEquals("1,20", qualities.get("notes.c"));
	}

	@Test
	public void resourcesAreLinkedMovedAndUnlinked() throws Exception {
		final String idr = mm.createRessource("2", null, "Lien");
		assertTrue(mm.createLink("4", idr));
		// A second link to category 2 fails because the resource was created there.
		assertFalse(mm.createLink("2", idr));
		assertEquals("L", mm.search(params.id_langue, "4", null, null, null, "lien", 0).get(0)[7]);
		assertTrue(mm.moveRessource("4", idr));
		// Column 7 goes from "L" to "R" once the resource is moved into category 4.
		assertEquals("R", mm.search(params.id_langue, "4", null, null, null, "lien", 0).get(0)[7]);
		assertTrue(mm.createLink("5", idr));
		assertTrue(mm.removeLink("5", idr, false));
		// Removing the same link a second time returns false.
		assertFalse(mm.removeLink("5", idr, false));
	}

	@Test
	public void aKeywordAddedToTwoResourcesListsForBoth() throws Exception {
		final String r1 = mm.createRessource("4", null, "K1"), r2 = mm.createRessource("4", null, "K2");
		final String[] both = { r1, r2 };
		// Keyword "3" is added to both resources; on the pair, getKeywords counts 2 for it and 0
		// for every other keyword.
		mm.changeKeyword(both, "3", true);
		for (Object o : mm.getKeywords(both).getRootElement().getChildren("keyword")) {
			final Element keyword = (Element) o;
			assertEquals(keyword.getAttributeValue("id").equals("3") ? "2" : "0", keyword.getAttributeValue("count"));
		}
		assertArrayEquals(new String[] { "TOUR" }, mm.getKeywords(r1, "1"));
		assertArrayEquals(new String[] { "TOWER" }, mm.getKeywords(r2, "3"));
		// a new word in one language makes a keyword; the keywords without a word in the language stay
		mm.setKeywords(r1, "1", new String[] { "DONJON" });
		assertArrayEquals(new String[] { "DONJON" }, mm.getKeywords(r1, "1"));
		mm.setKeywords(r1, "3", new String[] { "SEA" });
		// SEA, set in language "3", brings a keyword whose word in language "1" is MER, next to
		// DONJON.
		assertArrayEquals(new String[] { "DONJON", "MER" }, mm.getKeywords(r1, "1"));
	}

	@Test
	public void maintenanceRebuildsThumbnailsCleansAndDeploys() throws Exception {
		final String idr = mm.createRessource("4", null, "Maintenance");
		final File file = image("m.png", 100, 300);
		final String idf = mm.newFile(file, "PNG", idr, null, "20", params.login, "m.png", null, true);
		DialogFichier.sendThumbnail(params, idr, idf, file);
		// The thumbnail is sent twice for the same file, yet the search must find one file whose
		// pere is idf.
		DialogFichier.sendThumbnail(params, idr, idf, file);
		final Map<String, Object> query = new HashMap<String, Object>();
		query.put("IDC", "4");
		int thumbnails = 0;
		for (Object o : mm.searchImages(params.id_langue, query).getRootElement().getChildren("file")) {
			thumbnails += idf.equals(((Element) o).getAttributeValue("pere")) ? 1 : 0;
		}
		assertEquals("a new thumbnail replaces the one made from the same file", 1, thumbnails);

		mm.createRessource("4", null, "Vide");
		// clean removes at least "Vide", which has no file, but keeps "Maintenance", which has
		// one; a second clean returns 0.
		assertTrue(mm.clean() >= 1);
		assertTrue(mm.search(params.id_langue, "4", null, null, null, "vide", 0).isEmpty());
		assertEquals(1, mm.search(params.id_langue, "4", null, null, null, "maintenance", 0).size());
		assertEquals(0, mm.clean());
		try {
			// The resource holds only a PNG, so deployWAR fails with a message containing "no
			// WAR".
			mm.deployWAR(idr);
			fail("deployed a resource without a WAR file");
		} catch (Exception e) {
			assertTrue(e.toString(), e.toString().contains("no WAR"));
		}
		assertTrue(mm.isIndexStarted());
	}

	@Test
	public void thumbnailsKeepTheImageRatio() throws Exception {
		final BufferedImage wide = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
		// 320×200 becomes 80 wide and 200·80/320 = 50 high.
		final BufferedImage scaled = ImageHelper.buildScaledImage(wide, ClientMM.THUMB_SIZE);
		assertEquals(80, scaled.getWidth());
		assertEquals(50, scaled.getHeight());
		final BufferedImage small = new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB);
		// 40×60 already fits, so the same instance comes back unscaled.
		assertTrue(small == ImageHelper.buildScaledImage(small, ClientMM.THUMB_SIZE));
		final File notAnImage = new File(images, "not.jpg");
		Files.write(notAnImage.toPath(), "text".getBytes());
		// A file that isn't an image gives null rather than an exception.
		assertNull(ImageHelper.buildScaledImageFile(notAnImage, ClientMM.THUMB_SIZE));
		// a transparent image makes a JPEG thumbnail too
		final File transparent = new File(images, "t.png");
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB), "png", transparent);
		assertEquals(80, ImageIO.read(ImageHelper.buildScaledImageFile(transparent, ClientMM.THUMB_SIZE)).getWidth());
		// and so does one with 16-bit channels, in its own colours: a red top stays red
		final ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
		final BufferedImage deep = new BufferedImage(cm, cm.createCompatibleWritableRaster(120, 90), false, null);
		// 0xff00 in the red band is close to the 16-bit maximum, and the other bands stay 0.
		// 120×90 becomes 80×60, so row 5 comes from the red top 45 rows.
		final int[] red = new int[120 * 45];
		Arrays.fill(red, 0xff00);
		deep.getRaster().setSamples(0, 0, 120, 45, 0, red);
		final File deepFile = new File(images, "d.png");
		ImageIO.write(deep, "png", deepFile);
		final Color top = new Color(ImageIO.read(ImageHelper.buildScaledImageFile(deepFile, ClientMM.THUMB_SIZE)).getRGB(40, 5));
		assertTrue(top.toString(), top.getRed() > 200 && top.getGreen() < 50 && top.getBlue() < 50);
	}

	@Test
	public void aVeryLongImageGetsAThumbnailToo() throws Exception {
		final File thumb = ImageHelper.buildScaledImageFile(image("long.png", 1000, 5), ClientMM.THUMB_SIZE);
		// 1000×5 gives a height of 5·80/1000 = 0.4, yet the thumbnail keeps 1 pixel.
		assertEquals(80, ImageIO.read(thumb).getWidth());
		assertEquals(1, ImageIO.read(thumb).getHeight());
	}
}
