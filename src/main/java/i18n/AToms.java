/*
 * A resource bundle whose table holds only one entry: the empty key, mapped to the catalog header
 * text. Keys sit at even slots and their values in the next slot. handleGetObject returns a value
 * only for an exact key match and null otherwise, so ResourceBundle.getObject then asks the
 * parent. getKeys walks the even slots and skips null ones.
 */
package i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class AToms extends ResourceBundle {
	public Object handleGetObject (String key) throws MissingResourceException {
		int hash_val = key.hashCode () & 0x7fffffff;
		// Any value modulo 1 is 0, so idx is always 0 and only the first key slot is checked.
		int idx = (hash_val % 1) << 1;
		{
			Object found = table[idx];
			if (found != null && key.equals (found)) return table[idx + 1];
		}
		// Returning null rather than throwing lets ResourceBundle try the parent bundle before it
		// reports a missing key.
		return null;
	}
	public Enumeration getKeys () {
		return 
		new Enumeration() {
			private int idx = 0;
			{ while (idx < table.length && table[idx] == null) idx += 2; }
			public boolean hasMoreElements () { return idx < table.length; }
			public Object nextElement () {
				Object key = table[idx];
				do idx += 2; while (idx < table.length && table[idx] == null);
				return key;
			}
		};
	}
	public ResourceBundle getParent () { return parent; }
	private static final String[] table;
	static {
		String[] t = new String[2];
		int i = 0;
		t[i++] = "";
		t[i++] = "Project-Id-Version: AToms client \n"
					+ "Report-Msgid-Bugs-To: \n"
					+ "POT-Creation-Date: 2015-05-13 15:59+0200\n"
					+ "PO-Revision-Date: 2015-05-13 15:59+0200\n"
					+ "Last-Translator: Automatically generated\n"
					+ "Language-Team: none\n"
					+ "Language: fr_BE\n"
					+ "MIME-Version: 1.0\n"
					+ "Content-Type: text/plain; charset=UTF-8\n"
					+ "Content-Transfer-Encoding: 8bit\n"
					+ "Plural-Forms: nplurals=2; plural=(n > 1);\n";
		table = t;
	}
}
