/*
 * Edits XML in a Swing text pane: each reparse in execute builds a Structure from the text, the
 * DTD and the hidden root's prefix and suffix, and the style, tooltip, completion and caret-timer
 * callbacks each take one snapshot of that volatile field. Typing one of = / ! ' " arms a delayed
 * trigger; a later timer call turns it into inserted text with the caret placed inside it. The
 * timer also highlights the content under the caret or selection together with its related parts.
 * F reformats the text through jdom and the private write methods, C toggles a comment, and
 * setDocument fills the editor through the same writer.
 */
package be.belvino.util.swing.editor.xml;

import be.belvino.util.jdom.SortedOutputter;
import be.belvino.util.swing.editor.Highlighter;
import be.belvino.util.swing.editor.xml.dtd.DTD;

import java.awt.Font;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Style;

public final class XmlHighlighter extends Highlighter {
	
	// characters that are written as is, without an entity reference
	private static final BitSet CHARS = new BitSet();
	/**
	 * Milliseconds after the key during which the trigger stays armed; it fires only on the first
	 * timer call after that.
	 */
	private static final long TRIGGER_DELAY = 750;
	public final static Font DEFAULT_FONT = new Font("Courier", Font.PLAIN, 12);
	
    static {
        CHARS.set('\t');
        CHARS.set('\n');
        CHARS.set('\r');
        // BitSet.set(from, to) excludes the upper bound, so this sets 32 through 126 and leaves
        // DEL out.
        CHARS.set(' ', 127);
        CHARS.clear('&');
        CHARS.clear('<');
        CHARS.clear('>');
        CHARS.clear('"');
        // Accented letters used in French are added so they stay literal instead of becoming
        // numeric references.
        final char[] french = "éÉèÈçÇàÀùÙâêîôûÂÊÎÔÛäëïöüÄËÏÖÜ".toCharArray();
        for (int i = 0; i < french.length; i++) {
        	CHARS.set(french[i]);
        }
    }

	private DTD dtd;
	/**
	 * Written by execute and read by the callbacks, which copy it into a local once so a rebuild
	 * in between can't swap it mid-method.
	 */
	volatile Structure structure;
	private long triggerTime;
	private int triggerPosition;
	private char triggerChar;
	/**
	 * lastStructure and lastContent let timer skip work when neither the structure nor the content
	 * under the caret changed since its last call.
	 */
	private Structure lastStructure;
	private Content lastContent;
	private boolean hideRootElement;
	/**
	 * Set by setDocument when the root element is hidden, and passed to each new Structure so
	 * parsing sees the full document.
	 */
	private String prefix, suffix;
	boolean setTagToLowerCase;

	public XmlHighlighter() {
		this(false);
	}
	
	public XmlHighlighter(final boolean hideRootElement) {
		this(DEFAULT_FONT, hideRootElement);
	}

	public XmlHighlighter(final Font font) {
		this(font, false);
	}

	public XmlHighlighter(final Font font, final boolean hideRootElement) {
		super(font);
		this.hideRootElement = hideRootElement;
	}

	/**
	 * One-way switch: no method here clears the flag again.
	 */
	public void setTagToLowerCase() {
		setTagToLowerCase = true;
	}

	@Override
	protected void execute() throws Exception {
		// Clearing first makes the callbacks see null and return while the new Structure is built,
		// instead of using one whose offsets fit the old text.
		structure = null;
		structure = new Structure(getHighlightDocument(), dtd, prefix, suffix);
	}

	public void setDTD(final DTD dtd) {
		this.dtd = dtd;
		getHighlightDocument().update();
	}

	@Override
	protected synchronized void trigger(final char c) {
		// Any key first disarms a pending trigger, so only the last key typed can fire, and only
		// when it is one of the five characters below.
		triggerChar = 0;
		final Caret caret = getHighlightTextPane().getCaret();
		if (caret == null) return;
		if ("=/!'\"".indexOf(c) < 0) return;
		triggerTime = System.currentTimeMillis() + TRIGGER_DELAY;
		triggerPosition = caret.getDot();
		triggerChar = c;
	}

	void waitForClean() throws InterruptedException {
		getHighlightDocument().waitForClean();
		// After waiting, the timer runs at once with the current caret when the document is clean,
		// so highlighting is refreshed without waiting for the next tick.
		if (!getHighlightDocument().isClean()) return;
		final Caret caret = getHighlightTextPane().getCaret();
		if (caret == null) return;
		timer(caret.getDot(), caret.getMark());
	}

	@Override
	protected void completion() throws Exception {
		getHighlightDocument().waitForClean();
		final Caret caret = getHighlightTextPane().getCaret();
		if (caret == null) return;
		final Structure structure = this.structure;
		if (structure == null) return;
		// Selection bounds are passed in ascending order whichever way the user dragged.
		structure.completion(
				Math.min(caret.getMark(), caret.getDot()),
				Math.max(caret.getMark(), caret.getDot()));
	}

	@Override
	protected Style getStyle(final int position) {
		final Structure structure = this.structure;
		if (structure == null) return null;
		final Content content = structure.findContent(position);
		// hasError picks the error variant of the content's style.
		if (content != null) return content.getStyle(content.hasError());
		return null;
	}

	private void executeTrigger(final Structure structure) {
		// Each case acts only when the content carries ERROR_XML; otherwise nothing is inserted.
		// Text goes in at triggerPosition + 1 and the caret moves to triggerPosition + move + 1.
		final Content content = structure.findContent(triggerPosition);
		if (content == null) return;
		switch (triggerChar) {
		case '=':
			if (!(content instanceof AttributeName)) break;
			if (content.error != Content.ERROR_XML) break;
			// With triggerPosition p, "\"\" " goes in at p + 1 and the caret lands at p + 2,
			// between the two quotes.
			trigger(triggerPosition, "\"\" ", 1, content.getStyle(false));
			break;
		case '/':
			if (!(content instanceof Boundary)) break;
			if (content.error != Content.ERROR_XML) break;
			final Boundary boundary = (Boundary)content;
			// A boundary that is both open and close gets only ">"; a closing boundary gets the
			// parent element's name, so for "item" it inserts "item>" and moves 5, leaving the
			// caret after ">".
			if (boundary.open && boundary.close) {
				trigger(triggerPosition, ">", 1, content.getStyle(false));
			} else if (!boundary.open) {
				final String name = ((Element)boundary.parent).getPrefixedName();
				trigger(triggerPosition, name + ">", name.length() + 1, content.getStyle(false));
			}
			break;
		case '!':
			if (!(content instanceof Comment)) break;
			if (content.error != Content.ERROR_XML) break;
			// "--  -->" is inserted at p + 1 and the caret lands at p + 4, between the two spaces.
			trigger(triggerPosition, "--  -->", 3, content.getStyle(false));
			break;
		case '\'':
		case '"':
			if (!(content instanceof AttributeValue)) break;
			if (content.error != Content.ERROR_XML) break;
			// Move 0 leaves the caret at p + 1, just before the inserted closing quote, so the
			// value is typed between the quotes.
			trigger(triggerPosition, triggerChar + " ", 0, content.getStyle(false));
			break;
		default:
			System.out.println("position " + triggerPosition);
			System.out.println("trigger " + triggerChar);
			System.out.println("content " + content);
			break;
		}
	}

	private void trigger(final int position, final String insert, final int move, final Style style) {
		if (insert == null || style == null) return;
		// The edit is deferred to the event dispatch thread, where Swing text components expect
		// changes; a failure there is only printed.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					getHighlightDocument().insertString(position + 1, insert, style);
					getHighlightTextPane().getCaret().setDot(position + move + 1);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void timer(final int dot, final int mark) {
		final Structure structure = this.structure;
		if (structure == null) return;
		// Shares the lock with trigger(char). A selection cancels a pending trigger; once the
		// deadline has passed the trigger runs and this call returns without updating the
		// highlight.
		synchronized (this) {
			if (triggerChar != 0) {
				if (mark != dot) {
					triggerChar = 0;
				} else if (System.currentTimeMillis() > triggerTime) {
					executeTrigger(structure);
					triggerChar = 0;
					return;
				}
			}
		}
		// On a new structure all document highlighting is cleared first; a read-only pane also has
		// its caret moved to offset 0.
		if (lastStructure != structure) {
			lastStructure = structure;
			structure.document.setHighlight(false);
			if (!getHighlightTextPane().isEditable()) {
				Caret caret = getHighlightTextPane().getCaret();
				if (caret != null) caret.moveDot(0);
			}
		}
		Content content = structure.findContent(dot);
		// With a selection, climbs from the content at the dot until it contains the content at
		// the mark, so the marked content covers both ends.
		if (mark != dot && content != null) {
			final Content endContent = structure.findContent(mark);
			if (endContent != null)
				while (content != null && !endContent.isDescendantOf(content)) {
					content = content.parent;
				}
		}
		if (lastContent != content) {
			lastContent = content;
			final Set<Content> previous = new HashSet<Content>(structure.marked);
			structure.marked.clear();
			if (content != null) {
				structure.marked.add(content);
				// A boundary marks every boundary of its element, such as the start and end tags
				// together; any other parent marks all of its children.
				if (content instanceof Boundary) {
					for (final Content c : ((Element)content.parent).list) {
						if (c instanceof Boundary) {
							structure.marked.add(c);
						}
					}
				} else if (content instanceof Parent) {
					for (final Content c : ((Parent)content).list) {
						structure.marked.add(c);
					}
				}
			}
			// Old and new marked contents are both refreshed so that those leaving the set are
			// repainted too; contents of a replaced structure are skipped.
			previous.addAll(structure.marked);
			for (final Content c : previous) {
				if (c.structure != this.structure) continue;
				c.setHighlight(c.hasError());
			}
		}
	}

	@Override
	protected void special(final int keyCode) throws Exception {
		final Structure structure = this.structure;
		if (structure == null) return;
		// Groups all edits of one key into a single compound edit; endCompound runs in finally,
		// even after the early return in case C.
		getHighlightTextPane().startCompound();
		try {
			switch (keyCode) {
			case KeyEvent.VK_F:
				org.jdom.Document document;
				try {
					// If the text can't be saved as a jdom document, nothing is reformatted.
					document = structure.document.saveDocument(false);
				} catch (final Exception e) {
					break;
				}
				final StringWriter writer = new StringWriter();
				// With hideRootElement only the root's children are written, matching the text the
				// editor holds.
				write(writer, document, hideRootElement);
				getHighlightDocument().replaceAll(writer.toString(), false);
				waitForClean();
				break;
			case KeyEvent.VK_C:
				final Caret caret = getHighlightTextPane().getCaret();
				if (caret == null) return;
				int start = Math.min(caret.getDot(), caret.getMark());
				int end = Math.max(caret.getDot(), caret.getMark());
				Content content;
				if (start == end) {
					content = structure.document.findContent(start);
				} else {
					content = structure.document.findContent(start, end);
				}
				// Toggles a comment: an existing comment is replaced by its bare text, and end
				// shrinks by 7 for the removed "<!--" and "-->".
				if (content instanceof Comment) {
					start = content.start;
					end = content.end;
					getHighlightDocument().replace(
							start, end - start, ((Comment)content).text, getHighlightDocument().getStyle(
									Text.STYLE));
					end -= 7;
				} else if ((content instanceof TextOrEntity)
						|| (start == end && content instanceof Document)) {
					// Without a selection an empty "<!---->" is inserted and the caret goes
					// between its markers, 4 characters in; a selection is wrapped and grows by 7.
					if (start == end) {
						getHighlightDocument().insertString(start, "<!---->", getHighlightDocument().getStyle(Comment.STYLE));
						start += 4;
						end = start;
					} else {
						final String text = getHighlightDocument().getText(start, end - start);
						getHighlightDocument().replace(
								start, end - start, "<!--" + text + "-->", getHighlightDocument().getStyle(
										Comment.STYLE));
						end += 7;
					}
				} else {
					// Otherwise climbs to the nearest document or element, removes its inner
					// comments because comments can't nest, shortens its end by the returned
					// count, and wraps the whole of it.
					while (!(content instanceof DocumentOrElement)) {
						if (content == null) return;
						content = content.parent;
					}
					final int count = ((DocumentOrElement)content).removeComments();
					start = content.start;
					end = content.end - count;
					getHighlightDocument().replace(
							start,
							end - start,
							"<!--" + getHighlightDocument().getText(start, end - start) + "-->",
							getHighlightDocument().getStyle(Comment.STYLE));
					end += 7;
				}
				// The new range is selected after reparsing so the toggled region is shown.
				waitForClean();
				getHighlightTextPane().select(start, end);
				break;
			default:
				break;
			}
		} finally {
			getHighlightTextPane().endCompound();
		}
	}

	@Override
	public String getToolTipText(final int position) {
		final Structure structure = this.structure;
		if (structure == null) return null;
		final Content content = structure.findContent(position);
		if (content == null) return null;
		// The content's message is the tooltip, or null when no content is found.
		return content.message;
	}

	/**
	 * Collapses each run of characters at or below 0x20 into one space. A true flag keeps one
	 * space at that edge when the text has whitespace there; false drops it. "  a \n b  " gives "a
	 * b" with both false and " a b " with both true; the original instance is returned when
	 * nothing changed.
	 */
	private String normalizeText(final String text, final boolean trimmedLeft, final boolean trimmedRight) {
		if (text == null) return null;
		final int length = text.length();
		if (length == 0) return text;
		boolean ws = !trimmedLeft;
		final StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			final char c = text.charAt(i);
			if (c > 0x20) {
				if (ws && (trimmedLeft || builder.length() > 0)) builder.append(' ');
				builder.append(c);
				ws = false;
			} else {
				if (!ws) ws = true;
			}
		}
		if (ws && trimmedRight) builder.append(' ');
		final String newtext = builder.toString();
		if (newtext.equals(text)) return text;
		return newtext;
	}

    private void write(final Writer writer, final org.jdom.Document doc, final boolean hideRootElement) throws IOException {
        final ArrayList<org.jdom.Namespace> stack = new ArrayList<org.jdom.Namespace>();
        // These two namespaces start on the stack so they are never declared.
        stack.add(org.jdom.Namespace.NO_NAMESPACE);
        stack.add(org.jdom.Namespace.XML_NAMESPACE);
        for (final Iterator<?> iterator = (hideRootElement ? doc.getRootElement().getContent() : doc.getContent()).iterator(); iterator.hasNext();) {
            final org.jdom.Content content = (org.jdom.Content)iterator.next();
            write(writer, content, "", false, stack);
        }
    }

    private void write(final Writer writer, final org.jdom.Content content, final String indent, final boolean cdata, final ArrayList<org.jdom.Namespace> stack)
    throws IOException {
        // Here cdata means whitespace is preserved: no indentation, normalizing or newlines are
        // added.
        if ((content instanceof org.jdom.Text)) {
            String text = ((org.jdom.Text)content).getText();
            if (!cdata) {
                // Indented text is trimmed, dropped when empty and put on its own line; inline
                // text keeps one space at each edge that had whitespace.
                if (indent.length() > 0) {
                    text = normalizeText(text, false, false);
                    if (text.length() == 0) return;
                    writer.write(indent);
                } else {
                    text = normalizeText(text, true, true);
                }
            }
            write(writer, text, false, true);
            if (!cdata && indent.length() > 0) {
                writer.write('\n');
            }
        } else if ((content instanceof org.jdom.Element)) {
            // The element works on a copy, so its namespace declarations reach only its
            // descendants and not its siblings.
            final ArrayList<org.jdom.Namespace> localStack = (ArrayList<org.jdom.Namespace>)stack.clone();
            if (!cdata && indent.length() > 0) {
                writer.write(indent);
            }
            final org.jdom.Element element = (org.jdom.Element)content;
            final String qualifier = element.getQualifiedName();
            writer.write('<');
            writer.write(qualifier);
            write(writer, element.getNamespace(), localStack);
            for (final org.jdom.Namespace additional :	(List<org.jdom.Namespace>)element.getAdditionalNamespaces()) {
				write(writer, additional, localStack);
            }
            boolean preserve = cdata;
            org.jdom.Attribute[] attributes = (org.jdom.Attribute[])element.getAttributes().toArray(new org.jdom.Attribute[element.getAttributes().size()]);
            // Attributes are written in the order of SortedOutputter's name comparator, so output
            // doesn't depend on their order in the element.
            Arrays.sort(attributes, SortedOutputter.ATTRIBUTE_NAME_COMPARATOR);
            for (final org.jdom.Attribute attribute:	attributes) {
                write(writer, attribute, localStack);
                // xml:space="preserve" switches whitespace preservation on for this element's
                // content, "default" switches it off.
                if (attribute.getNamespace() == org.jdom.Namespace.XML_NAMESPACE &&
                    attribute.getName().equals("space")) {
                    if (attribute.getValue().equals("preserve")) preserve = true;
                    else if (attribute.getValue().equals("default")) preserve = false;
                }
            }
            List<?> list = element.getContent();
            // An empty element is self-closed unless the DTD asks to keep it open or it has no
            // parent element, so an empty root is written as a start and end tag.
            if (list.isEmpty() && (dtd == null || !dtd.keepOpen(qualifier)) && element.getParentElement() != null) {
                writer.write(" />");
                if (!cdata) writer.write('\n');
                return;
            }
            writer.write('>');
            if (!list.isEmpty()) {
                if (preserve) {
                    for (final Iterator<?> iterator = list.iterator(); iterator.hasNext();) {
                        final org.jdom.Content sub = (org.jdom.Content)iterator.next();
                        write(writer, sub, indent, true, localStack);
                    }
                } else {
                    // Text-only content stays inline; any element or comment child puts each child
                    // on its own line, one tab deeper, with the end tag back at this indent.
                    boolean onlyText = true;
                    final Iterator<?> iterator = list.iterator();
                    while (onlyText && iterator.hasNext()) {
                        final Object o = iterator.next();
                        if (!(o instanceof org.jdom.Text)) {
                            onlyText = false;
                        }
                    }
                    if (onlyText) {
                        final Iterator<?> iterator1 = list.iterator();
                        while (iterator1.hasNext()) {
                            final org.jdom.Content sub = (org.jdom.Content)iterator1.next();
                            write(writer, sub, "", false, localStack);
                        }
                    } else {
                        writer.write('\n');
                        final String inner = indent + "\t";
                        final Iterator<?> iterator1 = list.iterator();
                        while (iterator1.hasNext()) {
                            final org.jdom.Content sub = (org.jdom.Content)iterator1.next();
                            write(writer, sub, inner, false, localStack);
                        }
                        writer.write(indent);
                    }
                }
            }
            writer.write('<');
            writer.write('/');
            writer.write(qualifier);
            writer.write('>');
            if (!cdata) writer.write('\n');
        } else if ((content instanceof org.jdom.Comment)) {
            // Comment text escapes '&' but keeps '<', '>' and '"' as they are.
            if (!cdata && indent.length() > 0) {
                writer.write(indent);
            }
            writer.write("<!--");
            write(writer, ((org.jdom.Comment)content).getText(), false, false);
            writer.write("-->");
            if (!cdata) writer.write('\n');
        }
    }

    private void write(final Writer writer, final org.jdom.Attribute attribute, final List<org.jdom.Namespace> localStack)
    throws IOException {
        // A namespace is declared for an attribute that has one, or for any attribute of the root
        // element.
        if (attribute.getNamespace() != org.jdom.Namespace.NO_NAMESPACE || attribute.getParent().isRootElement()) {
            write(writer, attribute.getNamespace(), localStack);
        }
        writer.write(' ');
        writer.write(attribute.getQualifiedName());
        writer.write('=');
        writer.write('\"');
        if (attribute.getValue() != null) {
            // Attribute values escape '"' as well as '&', '<' and '>'.
            write(writer, attribute.getValue(), true, true);
        }
        writer.write('\"');
    }

    private void write(final Writer writer, final org.jdom.Namespace namespace, final List<org.jdom.Namespace> localStack)
    throws IOException {
        // Finds an entry with the same prefix: an equal namespace is already declared and nothing
        // is written; a different binding is removed and replaced by the new one.
        final Iterator<org.jdom.Namespace> iterator = localStack.iterator();
        while (iterator.hasNext()) {
            final org.jdom.Namespace stacked = iterator.next();
            if (!namespace.getPrefix().equals(stacked.getPrefix())) continue;
            if (namespace.equals(stacked)) return;
            iterator.remove();
            break;
        }
        localStack.add(namespace);
        writer.write(" xmlns");
        if (namespace.getPrefix().length() > 0) {
            writer.write(':');
            writer.write(namespace.getPrefix());
        }
        writer.write('=');
        writer.write('\"');
        // The URI is written without escaping.
        writer.write(namespace.getURI());
        writer.write('\"');
    }

    /**
     * Characters in CHARS are written as they are. '&' is always escaped. '"' is escaped only when
     * entitiesToo is set, and '<' and '>' only when specificEntities is set. Anything else becomes
     * a numeric reference: '©' becomes "&#169;", unless the DTD maps "&#169;" or "&#H169;" to an
     * entity name.
     */
    private void write(final Writer writer, final String value, final boolean entitiesToo, final boolean specificEntities) throws IOException {
        if (value == null) return;
        final int length = value.length();
        if (length == 0) return;
        for (int i = 0; i < length; i++) {
            final char ch = value.charAt(i);
            // '&', '<', '>' and '"' are cleared from CHARS, so they always reach the branches
            // below.
            if (CHARS.get(ch)) {
              writer.write(ch);
              continue;
            } else if (ch == '"') {
              if (entitiesToo) {
                writer.write("&quot;");
              } else {
                writer.write(ch);
              }
              continue;
            } else if (ch == '&') {
              writer.write("&amp;");
              continue;
            } else if (specificEntities) {
	              if (ch == '<') {
	                writer.write("&lt;");
	                continue;
	              } else if (ch == '>') {
	                writer.write("&gt;");
	                continue;
	              }
            } else {
	              if (ch == '<') {
	                  writer.write(ch);
	                  continue;
	              } else if (ch == '>') {
	                  writer.write(ch);
	                  continue;
	              }
            }
            // Anything not handled above, including control characters other than tab, CR and LF,
            // ends here.
            String entity = "&#" + (int)ch + ";";
            if (dtd != null) {
	            final String reference = dtd.getEntityName(entity);
	            if (reference != null) {
	                writer.write(reference);
	                continue;
	            } else {
		            final String alt = "&#H" + (int)ch + ";";
		            final String altReference = dtd.getEntityName(alt);
		            if (altReference != null) {
		                writer.write(altReference);
		                continue;
		            }
	            }
            }
            writer.write(entity);
        }
    }

	public org.jdom.Document getDocument() throws Exception {
		return getDocument(false);
	}

	public org.jdom.Document getDocument(boolean keepIds) throws Exception {
		// When nothing was parsed yet and the pane isn't showing, the parse runs at once instead
		// of waiting for the document to become clean.
		if (structure == null && !getHighlightTextPane().isShowing()) {
			getHighlightDocument().executeImmediately();
		} else {
			getHighlightDocument().waitForClean();
		}
		return structure.document.saveDocument(keepIds);
	}

	public String getErrors() {
		try {
			if (structure == null && !getHighlightTextPane().isShowing()) {
				getHighlightDocument().executeImmediately();
			} else {
				getHighlightDocument().waitForClean();
			}
			// A LinkedHashSet drops repeated messages while keeping their first order; they are
			// joined with CRLF, and null means no errors.
			final LinkedHashSet<String> errors = new LinkedHashSet<String>();
			structure.document.getErrors(errors);
			if (errors.isEmpty()) return null;
			final StringBuilder builder = new StringBuilder();
			for (final String error : errors) {
				if (builder.length() > 0) builder.append("\r\n");
				builder.append(error);
			}
			return builder.toString();
		} catch (final Exception e) {
			return e.getMessage();
		}
	}

	public void setDocument(final org.jdom.Document document) throws IOException,
	BadLocationException {
		final StringWriter writer = new StringWriter();
		// The root is always written here; when it is hidden, its tags are cut off below.
		write(writer, document, false);
		String text = writer.toString();
		if (hideRootElement) {
			// The prefix runs up to and including the first '>', the suffix from the last "</".
			// For "<r a=\"1\">\n\t<x />\n</r>\n" the prefix is "<r a=\"1\">", the suffix "</r>\n"
			// and the editor gets "\n\t<x />\n".
			final int start = text.indexOf('>');
			final int end = text.lastIndexOf("</");
			prefix = text.substring(0, start + 1);
			suffix = text.substring(end);
			text = text.substring(start + 1, end);
		} else {
			prefix = suffix = null;
		}
		getHighlightDocument().replaceAll(text, true);
	}
}
