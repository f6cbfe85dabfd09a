package be.belvino.classifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import be.belvino.StandIn;
import be.belvino.xml.remote.ClientXML;

import java.util.List;

import org.junit.Test;

import server.StandInServer;

/** Automatic classification through the client's ClientClassifier against the server stand-in. */
public class ClassifierTest {

	@Test
	public void findRanksTheCategoriesByTheWordsTheyShareAndAReindexCountsTheNewLinks() throws Exception {
		final StandInServer server = StandIn.start();
		final ClientXML xml = new ClientXML(StandIn.url(server), "admin", "admin");
		try {
			final ClientClassifier client = new ClientClassifier(xml);
			assertArrayEquals(new String[] {"Thèmes"}, client.getClassifiers());
			assertEquals(110, client.getCategories("Thèmes").get(0).id);
			// "Accord mets et vins" shares more words with the wines than with the cooking
			List<InterfaceClassifier.Result> found = client.find("Thèmes", 111, 8);
			assertEquals(2, found.size());
			assertEquals(111, found.get(0).idc);
			assertEquals("Thèmes/Vins", found.get(0).fullname);
			assertEquals(112, found.get(1).idc);
			assertEquals(1, found.get(1).position);
			assertTrue(found.get(0).score > found.get(1).score);
			assertEquals(1, client.find("Thèmes", 111, 1).size());
			// filed under the wines, it is found there whole once the classifier is indexed again
			xml.addLink(111, 111);
			assertTrue(client.find("Thèmes", 111, 1).get(0).score < 1);
			client.reset("Thèmes", 0);
			assertEquals(1, client.find("Thèmes", 111, 1).get(0).score, 0);
		} finally {
			xml.close();
			server.stop();
		}
	}
}
