/*
 * Part of the server stand-in (see StandInServer): the work behind the rich-text calls of XdbService.
 * The spell checker marks the words of a document that its word list (spellcheck elements of the
 * store) does not hold and proposes the nearest listed words; the sanitizer turns pasted HTML into
 * the XHTML that the client's editor loads, with the JDK's HTML parser.
 */
package server;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;

final class RichText {

	private static final Pattern WORD = Pattern.compile("\\p{L}+(['\u2019]\\p{L}+)?");

	private RichText() {
	}

	/** The words of a list element: its own text, split on blanks, in lower case. */
	static Set<String> words(Element list) {
		final Set<String> words = new TreeSet<String>();
		if (list != null) {
			for (String w : list.getText().toLowerCase(Locale.ROOT).split("\\s+")) {
				if (w.length() > 0) {
					words.add(w);
				}
			}
		}
		return words;
	}

	/**
	 * Marks in place, as span class="orthographe", each word that neither list holds; answers the
	 * words element (word in, prop out, delete="delete" for a word that a user added), or null when
	 * every word is known.
	 */
	static Element spellCheck(Element root, Set<String> known, Set<String> added) {
		final Set<String> unknown = new LinkedHashSet<String>();
		mark(root, known, added, unknown);
		if (unknown.isEmpty()) {
			return null;
		}
		final Element words = new Element("words");
		for (String word : unknown) {
			final Element e = new Element("word").setAttribute("in", word);
			for (String proposal : nearest(word.toLowerCase(Locale.ROOT), known)) {
				e.addContent(new Element("prop").setAttribute("out", proposal));
			}
			for (String proposal : nearest(word.toLowerCase(Locale.ROOT), added)) {
				e.addContent(new Element("prop").setAttribute("out", proposal).setAttribute("delete", "delete"));
			}
			words.addContent(e);
		}
		return words;
	}

	@SuppressWarnings("unchecked")
	private static void mark(Element e, Set<String> known, Set<String> added, Set<String> unknown) {
		for (Content c : new ArrayList<Content>(e.getContent())) {
			if (c instanceof Element) {
				mark((Element) c, known, added, unknown);
			} else if (c instanceof Text) {
				final String text = ((Text) c).getText();
				final Matcher m = WORD.matcher(text);
				final List<Content> parts = new ArrayList<Content>();
				int last = 0;
				while (m.find()) {
					final String lower = m.group().toLowerCase(Locale.ROOT);
					if (known.contains(lower) || added.contains(lower)) {
						continue;
					}
					unknown.add(m.group());
					if (m.start() > last) {
						parts.add(new Text(text.substring(last, m.start())));
					}
					parts.add(new Element("span").setAttribute("class", "orthographe").setText(m.group()));
					last = m.end();
				}
				if (!parts.isEmpty()) {
					if (last < text.length()) {
						parts.add(new Text(text.substring(last)));
					}
					final int index = e.indexOf(c);
					e.removeContent(c);
					e.addContent(index, parts);
				}
			}
		}
	}

	/** The listed words at the smallest edit distance (at most 2) from a word, at most five. */
	private static List<String> nearest(String word, Collection<String> list) {
		final List<String> found = new ArrayList<String>();
		for (int distance = 1; distance <= 2 && found.isEmpty(); distance++) {
			for (String w : list) {
				if (Math.abs(w.length() - word.length()) <= distance && distance(word, w) == distance && found.size() < 5) {
					found.add(w);
				}
			}
		}
		return found;
	}

	private static int distance(String a, String b) {
		int[] previous = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) {
			previous[j] = j;
		}
		for (int i = 1; i <= a.length(); i++) {
			final int[] row = new int[b.length() + 1];
			row[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				row[j] = Math.min(Math.min(row[j - 1], previous[j]) + 1, previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
			}
			previous = row;
		}
		return previous[b.length()];
	}

	/** Elements kept from pasted HTML, with the attributes they keep; the others give their content only. */
	private static final Set<String> KEPT = new HashSet<String>(Arrays.asList("p", "br", "b", "strong", "i", "em", "u", "sub", "sup", "strike", "a",
		"ul", "ol", "li", "dl", "dt", "dd", "h1", "h2", "h3", "h4", "h5", "h6", "blockquote", "table", "tr", "td", "th", "img"));
	private static final Set<String> ATTRIBUTES = new HashSet<String>(Arrays.asList("href", "src", "alt", "title", "colspan", "rowspan"));
	/** Elements whose content is dropped. */
	private static final Set<String> DROPPED = new HashSet<String>(Arrays.asList("head", "script", "style", "title"));

	/** Pasted HTML as html/body XHTML: known elements and attributes kept, the rest dropped. */
	static Document sanitize(String html) throws IOException {
		final Element body = new Element("body");
		final List<Element> open = new ArrayList<Element>();
		open.add(body);
		final int[] skipping = {0};
		new ParserDelegator().parse(new StringReader(html), new HTMLEditorKit.ParserCallback() {
			@Override
			public void handleStartTag(HTML.Tag tag, MutableAttributeSet a, int pos) {
				if (DROPPED.contains(tag.toString())) {
					skipping[0]++;
				} else if (skipping[0] == 0 && KEPT.contains(tag.toString())) {
					final Element e = element(tag, a);
					open.get(open.size() - 1).addContent(e);
					open.add(e);
				}
			}

			@Override
			public void handleEndTag(HTML.Tag tag, int pos) {
				if (DROPPED.contains(tag.toString())) {
					skipping[0]--;
					return;
				}
				for (int i = open.size() - 1; i > 0; i--) {
					if (open.get(i).getName().equals(tag.toString())) {
						open.subList(i, open.size()).clear();
						return;
					}
				}
			}

			@Override
			public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet a, int pos) {
				if (skipping[0] == 0 && KEPT.contains(tag.toString())) {
					open.get(open.size() - 1).addContent(element(tag, a));
				}
			}

			@Override
			public void handleText(char[] data, int pos) {
				if (skipping[0] == 0) {
					open.get(open.size() - 1).addContent(new String(data));
				}
			}
		}, true);
		return new Document(new Element("html").addContent(body));
	}

	private static Element element(HTML.Tag tag, MutableAttributeSet a) {
		final Element e = new Element(tag.toString());
		for (java.util.Enumeration<?> names = a.getAttributeNames(); names.hasMoreElements();) {
			final Object name = names.nextElement();
			if (ATTRIBUTES.contains(name.toString())) {
				e.setAttribute(name.toString(), String.valueOf(a.getAttribute(name)));
			}
		}
		return e;
	}
}
