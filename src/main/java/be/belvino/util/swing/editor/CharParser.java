package be.belvino.util.swing.editor;

import be.belvino.util.StringHelper;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Presents before, the document and after as one character stream, read in that order.
 */
public final class CharParser {

	private final Reader[] readers;
	/**
	 * -1 means no character is buffered. get() only peeks; consume() advances.
	 */
	private int current = -1;
	private int index;
	private int position;

	public CharParser(final HighlightDocument document, final String before, final String after) {
		readers = new Reader[3];
		readers[0] = new StringReader(StringHelper.getStringNotNull(before));
		readers[1] = document.getReader();
		readers[2] = new StringReader(StringHelper.getStringNotNull(after));
	}
	
	/**
	 * Closes the document reader and ends parsing.
	 */
	public void close() throws IOException {
		readers[1].close();
		index = 3;
	}
	
	/**
	 * @return the current character
	 */
	public  int get() throws IOException {
		if (current != -1) {
			return current;
		}
		while (index <= 2) {
			current = readers[index].read();
			if (current != -1) {
				return current;
			}
			index++;
		}
		return -1;
	}

	public int getPosition() {
		return position;
	}
	
	public void consume() {
		if (current != -1) {
			current = -1;
			// Only document characters are counted, so position is an offset into the document.
			if (index == 1) {position ++;}
		}
	}

	/**
	 * If the next character is not c, throws an IOException, otherwise 
	 * advance to the next character
	 * @param c
	 */
	public void consume(char c) throws IOException {
		if ((char)get() != c) { 
			throw new IOException("expecting " + c);
		}
		consume();
	}
}
