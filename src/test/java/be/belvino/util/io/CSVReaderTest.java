/*
 * Checks that CSVReader, with ',' as separator and '"' as quote, returns one field or the rest of
 * a line, and null once the input is used up.
 */
package be.belvino.util.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;

public class CSVReaderTest {

	@Test
	public void eachFieldEndsAtTheSeparatorAndEachLineAtItsEnd() throws Exception {
		final CSVReader csv = new CSVReader(new StringReader("\"id\",\"a \"\"b\"\"\", c ,\"x;y\"\r\n3,,Oui\n"), ',', '"');
		assertEquals("id", csv.nextString());
		// nextString took only "id", so readLine returns the rest of the line: doubled quotes
		// become one quote, spaces around c are dropped, and the ';' inside quotes stays.
		assertArrayEquals(new String[] {"a \"b\"", "c", "x;y"}, csv.readLine());
		// "\r\n" and "\n" both end a line, and an empty field is returned as "".
		assertArrayEquals(new String[] {"3", "", "Oui"}, csv.readLine());
		assertNull(csv.readLine());
	}
}
