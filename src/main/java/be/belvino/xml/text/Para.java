/*
 * Holds one paragraph-level block (p, dt or h1 to h6) as an ordered list of inline spans, and
 * moves it between JDOM elements, screen layout and edits. load turns an element's content into
 * spans, folding inline formatting, links and classes into each span's style and attributes; save
 * writes the spans back and simplify cleans up the result. calc rebuilds the items list, merges
 * spans and wraps items into lines around left and right floats; paint, findSpan, both find
 * methods, findComponents and findFormItems read that list, so they rely on a prior calc. delete,
 * split, changeStyle and addSpansTo change or move spans, and the Config panel reshapes the
 * surrounding block tree.
 */
package be.belvino.xml.text;

import be.belvino.atoms.I18n;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Offsets are layered: start is this paragraph's absolute offset and each span's start is relative
 * to it, so editing methods subtract start before comparing with span positions.
 */
final class Para extends Block implements StyleConstants {
    /**
     * Inline content in document order; constructors and delete keep at least one span so an empty
     * paragraph still has an empty Text.
     */
    final ArrayList<Span>			spans		= new ArrayList(4);
    /**
     * Layout pieces produced during calc; cleared at the start of calc and by delete and split, so
     * they are only valid after the next calc.
     */
    final ArrayList<SpanItem>		items		= new ArrayList(12);
    /**
     * Element names that simplify never merges even when two are adjacent with equal attributes,
     * so two consecutive br or img stay two elements.
     */
    private static final HashSet<String>	NOT_MERGEABLE	= new HashSet();

    static {
	NOT_MERGEABLE.addAll(Arrays.asList("img", "hr", "br", "map",
					   "area", "input", "select", "option",
					   "optgroup", "textarea", "component"));
    }

    /**
     * Only p, dt and h1 to h6 are accepted; any other tag throws IllegalArgumentException.
     */
    Para(Editor editor, Block parent, String tag, StyleDefinition style) {
	super(editor, parent, tag, style);
	if (!tag.equals("p") && !tag.equals("dt")
	    && !tag.equals("h1") && !tag.equals("h2") && !tag.equals("h3")
	    && !tag.equals("h4") && !tag.equals("h5") && !tag.equals("h6")) {
	    throw new IllegalArgumentException("Para 1: invalid tag " + tag);
	}
    }

    Para(Editor editor, Block parent, String tag, StyleDefinition style, String text) {
	this(editor, parent, tag, style);
	spans.add(new Text(this, text, null, null, null, null, null));
    }

    /**
     * Loads with the null style and no link; if the element yields no span, an empty Text is added
     * so the paragraph always has one.
     */
    Para(Editor editor, Element para, String tag) {
	super(editor, para);
	this.tag = tag;
	if (!tag.equals("p") && !tag.equals("dt")
	    && !tag.equals("h1") && !tag.equals("h2") && !tag.equals("h3")
	    && !tag.equals("h4") && !tag.equals("h5") && !tag.equals("h6")) {
	    throw new IllegalArgumentException("Para 2:invalid tag " + tag);
	}
	load(para, StyleDefinition.NULL_STYLE, null, null, null, null);
	if (spans.isEmpty()) {
	    spans.add(new Text(this, "", null, null, null, null, null));
	}
    }

    /**
     * Recursive: formatting elements such as u, em or a span do not become spans themselves but
     * call load again on their children with a derived style, link, alt, target or class. extent
     * grows by each span created at this level, and nested calls add their own.
     */
    void load(Element element, StyleDefinition style, String link, String alt, String target, String meta) {
	Element	map = null;
	for (Content o: (java.util.List<Content>) element.getContent()) {
	    Span s = null;
	    if (o instanceof org.jdom.Text) {
		String text = ((org.jdom.Text) o).getText();
		if (text.length() > 0) {
		    //XXX pas terrible on devrait prendre en compte l'espace de mise en page et laisser une espace classique dans la finale!
		    text = text.replace('\u0080', '\u20ac');            // euro
		    text = text.replace('\u00A0', '\u00AF');            //we dont want &nbsp; here
		    text = text.replace('\u00AD', '\u00A6');            //and not this
		    // Line breaks become spaces and spaces are then normalized; text that ends up empty
		    // adds no span.
		    text = text.replace('\n', ' ');
		    text = text.replace('\r', ' ');
		    text = text.replace('\u0092', '\'');		//XXX temporaire !
		    text = StringHelper.normalizeSpaces(text);
		    if (text.length() > 0) {
			spans.add(s = new Text(this, text, style, link, alt, target, meta));
		    }
		}
	    } else if (o instanceof Element) {
		Element e = (Element) o;
		String name = e.getName();
		// hr and br are stored as a single marker character inside a Text; simplify turns these
		// markers back into hr and br elements on save.
		if (name.equalsIgnoreCase("hr")) {             // html
		    spans.add(s = new Text(this, String.valueOf('\u00FE'), style, link, alt, target, meta));
		} else if (name.equalsIgnoreCase("br")) {             // html
		    spans.add(s = new Text(this, String.valueOf('\u00A4'), style, link, alt, target, meta));
		} else if (name.equalsIgnoreCase("map")) {             // html
		    // A map is held until the next img, which receives it, and is then cleared; a map with
		    // no following img is dropped.
		    map = e;
		} else if (name.equalsIgnoreCase("img")) {             // html cas particulier où nous passons à la fois l'image ET la map (balise ouvrante et fermante)
		    spans.add(s = new Picture(this, style, e, link, target, map));
		    map = null;
		} else if (name.equalsIgnoreCase("audio")) {			// html
		    spans.add(s = new AudioVideo(this, style, link, alt, target, meta, e));
		} else if (name.equalsIgnoreCase("a")) {                // html
		    // A named anchor with no href and no content is kept as its own span; any other anchor
		    // becomes link data for its children.
		    if (e.getAttributeValue("name") != null && e.getAttributeValue("href") == null && e.getContent().isEmpty()) {
			spans.add(s = new SpecialSpan(this, style, link, alt, target, meta, e));
		    } else {
			// The link is type, id and optional idf joined by colons, e.g. type "page", id "12",
			// idf "a" gives "page:12:a".
			String idref = e.getAttributeValue("id");
			String idf = e.getAttributeValue("idf");
			if (idf != null) {
			    idref = idref + ":" + idf;
			}
			String t = StringHelper.getStringOrNull(e.getAttributeValue("target"));
			String params = StringHelper.getStringOrNull(e.getAttributeValue("parameters", ATomsNamespaceHelper.NAMESPACE));
			// "saveFile=true" forces target "_save"; otherwise any target other than "_blank"
			// becomes "_self" and parameters are appended, e.g. target "_top" with parameters
			// "x=1" gives "_self;x=1".
			if ("saveFile=true".equals(params)) {
			    t = "_save";
			} else {
			    if (!"_blank".equals(t)) {
				t = "_self";
			    }
			    if (params != null) {
				t += ";" + params;
			    }
			}

			load(e, style, e.getAttributeValue("type") + ":" + idref, e.getAttributeValue("title"), t, meta);	// Note: we need to handle "jump" for HElement !!!
		    }
		} else if (name.equalsIgnoreCase("span")) {
		    String cl = e.getAttributeValue("class");
		    if (cl == null) {
			cl = "";
		    }
		    // Class "strike" adds strike-through; any other class, including none, replaces meta
		    // for the children.
		    if (cl.equals("strike")) {
			load(e, style.setStrike(STYLE_STRIKE), link, alt, target, meta);
		    } else {
			load(e, style, link, alt, target, cl);
		    }
		} else if (name.equalsIgnoreCase("u")) {              // html
		    load(e, style.setUnder(STYLE_UNDER), link, alt, target, meta);
		} else if (name.equalsIgnoreCase("strike")) {         // html
		    load(e, style.setStrike(STYLE_STRIKE), link, alt, target, meta);
		} else if (name.equalsIgnoreCase("sub")) {            // html
		    load(e, style.setSub(STYLE_SUB), link, alt, target, meta);
		} else if (name.equalsIgnoreCase("sup")) {            // html
		    load(e, style.setSup(STYLE_SUP), link, alt, target, meta);
		} else if (name.equalsIgnoreCase("em") || name.equalsIgnoreCase("i")) {        // html
		    load(e, style.setItalic(STYLE_ITALIC), link, alt, target, meta);
		} else if (name.equalsIgnoreCase("strong") || name.equalsIgnoreCase("b")) {    // html
		    load(e, style.setBold(STYLE_BOLD), link, alt, target, meta);
		} else if (name.equalsIgnoreCase("input") || name.equalsIgnoreCase("select")
			   || name.equalsIgnoreCase("textarea") || name.equalsIgnoreCase("component") || editor.isCustomFormElement(e)) {  // form
		    // A form element whose constructor throws is printed and skipped, adding nothing to
		    // spans or extent.
		    try {
			spans.add(s = new Form(this, e, style, link, alt, target, meta));
		    } catch (Exception ex) {
			ex.printStackTrace();
		    }

		} else if (editor.getAcceptUnknown()) {
		    spans.add(s = new UnknownSpan(this, style, link, alt, target, meta, e));
		} else {
		    System.out.println("Para: unknown inline tag " + name);
		    load(e, style, link, alt, target, meta);
		}
	    }
	    if (s != null) {
		extent += s.extent;
	    }
	}
    }

    /**
     * Returns null without writing when the range misses this paragraph; note endOffset is
     * compared inclusively here, unlike delete.
     */
    Element save(Element parent, int beginOffset, int endOffset) {
	if (beginOffset >= start + extent || endOffset < start) {
	    return null;
	}
	Element para = new Element(tag);
	// Empty meta counts as none, and a class equal to the enclosing div's class is not repeated on
	// the paragraph.
	if (meta != null && meta.length() == 0) {
	    meta = null;
	}
	if (meta != null) {
	    if (parent.getName().equals("div") && meta.equals(parent.getAttributeValue("class"))) {
		meta = null;	// allready set to parent (we should save it as such) XXX check if parent has a parent "div" ?
	    } else {
		para.setAttribute("class", meta);
	    }
	}
	int size = spans.size();
	for (int i = 0; i < size; i++) {
	    Span span = spans.get(i);
	    // When there is more than one span, a span that must stand alone closes the element built
	    // so far (if non-empty), is written into its own element, and a fresh element is opened
	    // only if a later span has non-zero extent. The method then returns the last open element,
	    // or null when the paragraph ended on such a span.
	    if (span.isAloneInPara() && size > 1) {        // form or picture
		if (para.getContent().size() > 0) {	// we have allready written down a paragraph
		    simplify(para);
		    parent.addContent(para);
		    para = new Element(tag);
		    if (meta != null) {
			para.setAttribute("class", meta);
		    }
		}
		span.save(para, beginOffset, endOffset);
		simplify(para);
		parent.addContent(para);
		boolean more = false;
		for (int j = i + 1; j < size && !more; j++) {
		    {
			Span s = spans.get(j);
			if (s.extent > 0) {
			    more = true;
			}
		    }
		}
		if (!more) {
		    para = null;
		} else {
		    para = new Element(tag);
		    if (meta != null) {
			para.setAttribute("class", meta);
		    }
		}
	    } else {
		span.save(para, beginOffset, endOffset);
	    }
	}
	if (para != null) {
	    simplify(para);
	    parent.addContent(para);
	}
	return para;
    }

    /**
     * Component elements and elements in the AToms namespace are left exactly as written by their
     * spans.
     */
    private void simplify(Element e) {
	if (e.getName().equals("component") || ATomsNamespaceHelper.NAMESPACE.equals(e.getNamespace())) {
	    return;
	}
	// First pass: text nodes holding br or hr markers are replaced in place by text, br and hr
	// nodes; k and l track position and length in the live content list, e.g. text "ab", br
	// marker, "c" becomes Text "ab", br, Text "c".
	java.util.List content = e.getContent();
	for (int k = 0, l = content.size(); k < l; ) {
	    Object o = content.get(k);
	    if (o instanceof org.jdom.Text) {
		org.jdom.Text t = (org.jdom.Text) o;
		String contenu = t.getText();
		if (contenu.indexOf('\u00A4') >= 0 || contenu.indexOf('\u00FE') >= 0) {
		    t.detach();
		    l--;
		    StringBuffer b = new StringBuffer();
		    for (int i = 0; i < contenu.length(); i++) {
			char car = contenu.charAt(i);
			if (car == '\u00A4' || car == '\u00FE') {
			    if (b.length() > 0) {
				content.add(k++, new org.jdom.Text(b.toString()));
				l++;
				b = new StringBuffer();
			    }
			    if (car == '\u00A4') {		// BR
				content.add(k++, new org.jdom.Element("br"));
			    } else {				// HR
				content.add(k++, new org.jdom.Element("hr"));
			    }
			    l++;
			} else {
			    b.append(car);
			}
		    }
		    if (b.length() > 0) {
			content.add(k++, new org.jdom.Text(b.toString()));
			l++;
		    }
		    continue;
		}
	    }
	    k++;
	}
	boolean flag;
	// Second pass repeats until no merge happens: two adjacent unnamespaced elements with the same
	// name and equal attributes are merged, e.g. <b>x</b><b>y</b> becomes <b>xy</b>. k is not
	// advanced after a merge, so the merged element is compared with its new neighbour.
	do {
	    flag = false;
	    for (int k = 0, l = content.size(); k < l - 1; ) {
		Object o1 = content.get(k);
		Object o2 = content.get(k + 1);
		boolean change = true;
		if (o1 instanceof Element && o2 instanceof Element) {
		    Element e1 = (Element) o1;
		    Element e2 = (Element) o2;
		    String name = e1.getName();
		    if (Namespace.NO_NAMESPACE.equals(e1.getNamespace()) && Namespace.NO_NAMESPACE.equals(e2.getNamespace())
			&& name.equals(e2.getName()) && !NOT_MERGEABLE.contains(name) && JDomHelper.equals(e1.getAttributes(), e2.getAttributes())) {
			JDomHelper.moveContent(e2, e1);
			e2.detach();
			flag = true;
			l--;
			change = false;
		    }
		}
		if (change) {
		    k++;
		}
	    }
	} while (flag);
	// Third pass applies the same cleanup to every child element.
	for (int k = 0, l = content.size(); k < l; k++) {
	    Object o1 = content.get(k);
	    if (o1 instanceof Element) {
		simplify((Element) o1);
	    }
	}
    }    

    /**
     * Position and start are updated on every call, but layout is redone only when the paragraph
     * is dirty or the width changed. Returns whether the paragraph has any extent.
     */
    boolean calc(int x, int y, int width, int start) {
	bounds.x = x;
	bounds.y = y;
	this.start = start;
	if (dirty || bounds.width != width) {
	    dirty = false;
	    // Margins come from the paragraph's own CSS rule before it is merged with the parent's
	    // style.
	    mergedStyle = editor.getCSS().get(tag, meta);
	    setMargin(mergedStyle.getMargin(), mergedStyle.getBorderWidth());
	    mergedStyle = mergedStyle.mergeWithParent(parent.mergedStyle);
	    graphic = mergedStyle.getStyleGraphics();

	    bounds.width = width;
	    bounds.height = insets.top;
	    items.clear();
	    int si = spans.size();
	    // Every atomic span ends up with non-atomic spans on both sides: an empty Text is inserted
	    // before it when it is first or follows another atomic span (the loop then revisits it),
	    // and after it when it is last or followed by an atomic span, e.g. [Picture] becomes [Text
	    // "", Picture, Text ""].
	    for (int i = 0; i < si; i++) {      // XXX do this when creating spans ?
		Span span = spans.get(i);
		if (span.isAtomic()) {
		    if (i != 0 && !spans.get(i - 1).isAtomic()) {
			if (i + 1 == si || spans.get(i + 1).isAtomic()) {
			    spans.add(i + 1, new Text(this, "",
						      span.style, span.link, span.alt, span.target, null));
			    si++;
			}
		    } else {
			spans.add(i, new Text(this, "",
					      span.style, span.link, span.alt, span.target, null));
			si++;
		    }
		}
	    }
	    // Content width excludes insets but never goes below MIN_WIDTH.
	    width = Math.max(MIN_WIDTH, width - (insets.left + insets.right));
	    extent = 0;
	    preferredWidth = MIN_WIDTH;        // XXX minimum necessary to show a char ;-)
	    int size = spans.size();
	    Span span;
	    // A span that merges with its successor absorbs it and is tried again at the same index,
	    // so whole runs collapse; only unmerged spans are measured, each starting at the running
	    // extent.
	    for (int i = 0; i < size; ) {
		span = spans.get(i);
		if (i != size - 1 && span.merge(spans.get(i + 1))) {
		    spans.remove(i + 1);
		    size--;
		} else {
		    extent += span.calc(editor.getCSS(), extent, width);
		    i++;
		}
	    }
	    // --- wrap it
	    size = items.size();
	    // One offset is reserved past the last span, e.g. text "abc" gives extent 4; split treats
	    // extent - 1 as the end position.
	    extent++;
	    int max = 0;
	    // Left and right float regions; each is reset once the current line's y passes below it.
	    Rectangle left = new Rectangle(insets.left, bounds.height, 0, 0);
	    Rectangle right = new Rectangle(insets.left + width, bounds.height, 0, 0);
	    for (int b = 0, e = 0; b < size; b = e) {
		Metrics metrics = new Metrics(graphic);
		int w = 0;
		SpanItem item = null;
		if (bounds.height >= left.y + left.height) {
		    left.setBounds(insets.left, bounds.height, 0, 0);
		}
		if (bounds.height >= right.y + right.height) {
		    right.setBounds(insets.left + width, bounds.height, 0, 0);
		}
		// images au milieu
		for (e = b; e < size; e++) {
		    // A line ends after an item that forces a break, but only once the line already holds
		    // in-flow content.
		    if (max != 0 && item != null && item.breakAfter()) {
			max = 0;
			break;
		    }
		    item = items.get(e);
		    preferredWidth = Math.max(preferredWidth, item.width);
		    if (item.useFullWidth()) {
			if (max != 0) {
			    max = 0;
			    break;
			}
			item.x = max;
			max += item.width;
			w = max;
			max += item.trailing;
			metrics.add(item.span, true);
		    } else if (item.horizontalPosition() == 3) {
			if (max == 0 || max + item.width < right.x - (left.x + left.width)) {
			    item.x = max;
			    max += item.width;
			    w = max;
			    max += item.trailing;
			    metrics.add(item.span, true);
			} else {
			    max = 0;
			    break;
			}
		    } else if (item.horizontalPosition() == 1) {
			// Left floats extend the left region, right floats push the right edge inward; neither
			// adds to the line's descent.
			item.x = left.x + left.width;
			left.width += item.width;
			metrics.add(item.span, false);
		    } else if (item.horizontalPosition() == 2) {
			right.x -= item.width;
			item.x = right.x;
			metrics.add(item.span, false);
		    }
		}
		// The line's baseline is the current height plus the tallest leading and ascent on the
		// line.
		bounds.height += metrics.leading + metrics.ascent;
		float xpos = left.x + left.width;
		float ic = 0;
		switch (mergedStyle.getAlign()) {
		// Alignment shifts in-flow items by half the free space, by all of it, or spreads it over
		// the gaps, e.g. 30 free pixels and 4 items give 10 per gap; the paragraph's last line is
		// not spread.
		case 3:
		    xpos += Math.max(0, (right.x - (left.x + left.width) - w) / 2);
		    break;
		case 2:
		    xpos += Math.max(0, right.x - (left.x + left.width) - w);
		    break;
		case 4:
		    // last line is not justified
		    if (e < size) {
			ic = Math.max(0, right.x - (left.x + left.width) - w) / (float) Math.max(1, e - b - 1);
		    }
		    break;
		}

		preferredWidth = Math.max(preferredWidth, w);
		// Second pass: items get the line's metrics and baseline, items that break on both sides
		// are placed directly by their position, in-flow items are shifted by xpos, and floats
		// grow their region.
		for (int i = b; i < e; i++) {
		    SpanItem item2 = items.get(i);
		    item2.metrics = metrics;
		    item2.y = bounds.height;
		    if (item2.breakBefore() && item2.breakAfter()) {// in-line form fields
			if (item2.horizontalPosition() == 3) {
			    item2.x = (left.x + left.width + right.x - item2.width) / 2;
			} else if (item2.horizontalPosition() == 1) {
			    item2.x = left.x + left.width;
			} else if (item2.horizontalPosition() == 2) {
			    item2.x = right.x - item2.width;
			}
		    } else if (item2.horizontalPosition() == 3) {
			item2.x += Math.floor(xpos);	// XXX we should be more careful when adding like that (overflow)
			xpos += ic;
		    } else if (item2.horizontalPosition() == 1) {
			left.add(item2);
		    } else if (item2.horizontalPosition() == 2) {
			right.add(item2);
		    }
		}
		bounds.height += metrics.descent;
	    }
	    // The paragraph is tall enough to contain any float that extends below the last line.
	    bounds.height = Math.max(bounds.height, left.y + left.height);
	    bounds.height = Math.max(bounds.height, right.y + right.height);
	    bounds.height += insets.bottom;
	    preferredWidth += insets.left + insets.right;
	}
	return extent > 0;
    }

    /**
     * Returns false when the border painter reports nothing to draw; offsets passed to each item
     * are relative to that item.
     */
    boolean paint(Graphics2D g2, Rectangle clip, int begin, int end) {
	Rectangle r = super.paintBorder(g2, clip, begin <= start && end >= start + extent);
	if (r == null) {
	    return false;
	}
	SpanItem item = null;
	int size = items.size();
	for (int i = 0; i < size; i++) {
	    item = items.get(i);
	    item.moveItem(bounds.x, bounds.y);
	    item.paint(g2, bounds.x, bounds.y, r,
		       begin - start - item.start - item.span.start,
		       end - start - item.start - item.span.start);
	}

	// The paragraph mark is placed at the end offset of the last item and drawn only when it
	// touches the clip.
	if (editor.showSymbols && item != null) {
	    // draw the paragraph mark after the last item
	    item.getCoord(editor.caretPoint, start + item.span.start + item.start + item.extent);
	    int width = graphic.charWidth('\u00B6', false);
	    int y1 = editor.caretPoint.y - graphic.metrics.getAscent();
	    int y2 = editor.caretPoint.y + graphic.metrics.getDescent();
	    if (intersects(r, editor.caretPoint.x + width / 2, y1, width, y2 - y1)) {
		g2.setColor(graphic.middleColor);
		g2.drawString(Text.FAKE_PARA_STRING, editor.caretPoint.x + width / 2, editor.caretPoint.y);
	    }
	}
	return true;
    }

    /**
     * Items are tested from last to first, and since an item's y is its baseline, the point is
     * shifted down by the span's ascent before the hit test.
     */
    Span findSpan(Point m, boolean atomic) {
	if (!bounds.contains(m)) {
	    return null;
	}
	int x = m.x - bounds.x;
	int y = m.y - bounds.y;
	for (int i = items.size() - 1; i >= 0; i--) {
	    SpanItem item = items.get(i);
	    if (atomic && !item.span.isAtomic()) {
		continue;
	    }
	    if (item.contains(x, y + item.span.getAscent())) {
		return item.span;
	    }
	}
	return null;
    }

    void fill(JPanel pan, BlockInfo bInfo) {
	new Config(editor, pan, bInfo);
    }

    /**
     * Returns the picture that starts exactly at the given absolute offset.
     */
    Picture findPictureAt(int offset) {
	if (offset < start || offset >= start + extent) {
	    return null;
	}
	for (int i = spans.size() - 1; i >= 0; i--) {
	    Span span = spans.get(i);
	    if (span instanceof Picture && span.start + start == offset) {
		return (Picture) span;
	    }
	}
	return null;
    }

    /**
     * The point is clamped into the content area and stored in m, then tried in three passes: an
     * exact hit, then the nearest item by Manhattan distance with the first relaxed search, then
     * with the wider search.
     */
    public int find(int x, int y, Point m) {
	if (!bounds.contains(x, y)) {
	    return -1;
	}
	if (x < bounds.x + insets.left) {
	    x = bounds.x + insets.left;
	} else if (x >= bounds.x + bounds.width - insets.right) {
	    x = bounds.x + bounds.width - insets.right - 1;
	}
	if (y < bounds.y + insets.top) {
	    y = bounds.y + insets.top;
	} else if (y >= bounds.y + bounds.height - insets.bottom) {
	    y = bounds.y + bounds.height - insets.bottom - 1;
	}
	m.setLocation(x, y);
	int offset, d;
	SpanItem item;
	int size = items.size();
	for (int i = 0; i < size; i++) {
	    if ((offset = items.get(i).find(bounds.x, bounds.y, x, y, true, true)) != -1) {
		return offset;
	    }
	}
	offset = -1;
	d = Integer.MAX_VALUE;
	int backup;
	for (int i = 0; i < size; i++) {
	    if ((backup = (item = items.get(i)).find(bounds.x, bounds.y, x, y, false, true)) != -1) {
		item.getCoord(m, backup);
		int d2 = Math.abs(m.x - x) + Math.abs(m.y - y);
		if (d2 < d) {
		    d = d2;
		    offset = backup;
		}
	    }
	}
	if (offset != -1) {
	    return offset;
	}
	for (int i = 0; i < size; i++) {
	    if ((backup = (item = items.get(i)).find(bounds.x, bounds.y, x, y, false, false)) != -1) {
		item.getCoord(m, backup);
		int d2 = Math.abs(m.x - x) + Math.abs(m.y - y);
		if (d2 < d) {
		    d = d2;
		    offset = backup;
		}
	    }
	}
	return offset;
    }

    /**
     * When no item contains the offset, e.g. the extra end offset reserved by calc, the last item
     * is returned.
     */
    public SpanItem find(int offset) {
	if (offset < start || offset >= start + extent) {
	    return null;
	}
	int size = items.size();
	for (int i = 0; i < size; i++) {
	    SpanItem item = items.get(i);
	    if (item.contains(offset)) {
		return item;
	    }
	}
	return items.get(size - 1);
    }

    void findComponents(Set<JComponent> components) {
	int size = items.size();
	for (int i = 0; i < size; i++) {
	    items.get(i).findComponents(components);
	}
    }

    java.util.List<Form.Item> findFormItems(java.util.List<Form.Item> list, boolean clip) {
	int size = items.size();
	for (int i = 0; i < size; i++) {
	    SpanItem item = items.get(i);
	    if (item instanceof Form.Item) {
		((Form.Item) item).findFormItems(list, clip);
	    }
	}
	return list;
    }

    /**
     * Returns true when the caller should drop this paragraph: either the range covers it
     * completely, or the range reaches its end and it was merged into the next paragraph.
     */
    boolean delete(int begin, int end) {
	if (begin >= start + extent || end <= start) {
	    return false;
	}
	touch();
	items.clear();
	begin -= start;
	end -= start;
	if (begin <= 0 && end >= extent) {
	    return true;
	}
	Block next;
	// Merging prepends all spans to the next paragraph, shifts that paragraph's spans by this
	// extent and gives it this start, leaving this paragraph empty.
	if (begin < extent && end >= extent && ((next = next()) instanceof Para)) {
	    Para para = (Para) next;
	    para.touch();
	    int size = para.spans.size();
	    for (int i = 0; i < size; i++) {
		para.spans.get(i).start += extent;
	    }
	    para.start = start;
	    para.extent += extent;
	    size = spans.size();
	    Span span;
	    for (int i = 0; i < size; i++) {
		span = spans.get(i);
		para.spans.add(i, span);
		span.para = para;
	    }
	    spans.clear();
	    items.clear();
	    para.items.clear();
	    return true;
	}
	int size = spans.size();
	Span span;
	// Each span deletes its part of the relative range; spans that report themselves empty are
	// removed and detached.
	for (int i = 0; i < size; ) {
	    span = spans.get(i);
	    if (span.delete(begin, end)) {
		spans.remove(i);
		span.para = null;
		size--;
	    } else {
		i++;
	    }
	}
	if (spans.size() == 0) {
	    spans.add(new Text(this, "", null, null, null, null, null));
	}
	return false;
    }

    /**
     * Returns the second half, or null when the offset is outside the paragraph. Splitting a
     * heading at its start or end makes the empty half a plain p.
     */
    Para split(int offset) {
	offset -= start;
	if (offset < 0 || offset >= extent) {
	    return null;
	}
	items.clear();
	Para p1, p2;
	if ((tag.equals("h1") || tag.equals("h2") || tag.equals("h3")
	     || tag.equals("h4") || tag.equals("h5") || tag.equals("h6"))) {
	    if (offset == 0) {
		p1 = new Para(editor, parent, "p", style);
		p2 = new Para(editor, parent, tag, style);
	    } else if (offset == extent - 1) {
		p1 = new Para(editor, parent, tag, style);
		p2 = new Para(editor, parent, "p", style);
	    } else {
		p1 = new Para(editor, parent, tag, style);
		p2 = new Para(editor, parent, tag, style);
	    }
	} else {
	    p1 = new Para(editor, parent, tag, style);
	    p2 = new Para(editor, parent, tag, style);
	}
	p1.meta = meta;
	p2.meta = meta;
	int size = spans.size();
	for (int j = 0; j < size; j++) {
	    Span span = spans.get(j);
	    if (span.start + span.extent <= offset) {
		p1.spans.add(span);
		span.para = p1;
	    } else if (span.start >= offset) {
		p2.spans.add(span);
		span.para = p2;
	    } else if (span instanceof Text) {
		Text t = (Text) span;
		String s = t.toString();
		int cut = offset - t.start;
		p1.spans.add(new Text(p1, s.substring(0, cut),
				      t.style, t.link, t.alt, t.target, t.meta));
		p2.spans.add(new Text(p2, s.substring(cut),
				      t.style, t.link, t.alt, t.target, t.meta));
	    }
	}
	if (p1.spans.size() == 0) {
	    p1.spans.add(new Text(p1, "", null, null, null, null, null));
	}
	if (p2.spans.size() == 0) {
	    p2.spans.add(new Text(p2, "", null, null, null, null, null));
	}
	// This paragraph is replaced by p1 in its parent; where p2 goes depends on the surrounding
	// structure.
	int i = parent.blocks.indexOf(this);
	parent.blocks.remove(i);
	spans.clear();
	parent.blocks.add(i, p1);
	// Inside a list item, p2 opens a new li after the current one, and every block after p1 moves
	// into it.
	if (parent != null && parent.tag.equals("li")) {
	    Simple simple = (Simple) parent;
	    Simple sp2 = new Simple(editor, (List) simple.parent, "li");
	    sp2.blocks.add(p2);
	    p2.parent = sp2;
	    List list = (List) simple.parent;
	    list.blocks.add(list.blocks.indexOf(simple) + 1, sp2);
	    Block p3;
	    while ((p3 = p1.next()) != null) {
		p1.parent.blocks.remove(p3);
		p3.parent = sp2;
		sp2.blocks.add(p3);
		p3.touch();
	    }
	} else if (tag.equals("dt")) {
	    Simple d = (Simple) parent;
	    Simple sp2 = new Simple(editor, d, "dd");
	    d.blocks.add(i + 1, sp2);
	    sp2.blocks.add(p2);
	    p2.parent = sp2;
	    p2.tag = "p";
	} else if (parent != null && parent.tag.equals("dd")) {
	    Simple dd1 = (Simple) parent;
	    Simple dl = (Simple) dd1.parent;
	    int k = dl.blocks.indexOf(dd1);
	    dl.blocks.add(k + 1, p2);
	    p2.parent = dl;
	    p2.tag = "dt";
	    Simple dd2 = new Simple(editor, dl, "dd");
	    dl.blocks.add(k + 2, dd2);
	    Block p3;
	    while ((p3 = p1.next()) != null) {
		p1.parent.blocks.remove(p3);
		p3.parent = dd2;
		dd2.blocks.add(p3);
		p3.touch();
	    }
	} else {
	    parent.blocks.add(i + 1, p2);
	}
	p1.touch();
	p2.touch();
	return p2;
    }

    /**
     * Spans are visited last to first with the range made relative to the paragraph.
     */
    void getInfo(TextInfo info, int begin, int end) {
	if (begin >= start + extent || end <= start) {
	    return;
	}
	begin -= start;
	end -= start;
	int size = spans.size();
	for (int i = size - 1; i >= 0; i--) {
	    Span span = spans.get(i);
	    span.getInfo(info, begin, end);
	}
    }

    /**
     * Only spans for which sameStyle returns false and that overlap the relative range are
     * changed. Atomic spans and fully covered spans are restyled whole; a partly covered Text is
     * cut into two or three Text spans and only the covered piece is restyled, e.g. "abcdef" with
     * range 2 to 4 becomes "ab", restyled "cd", "ef". i and size follow the inserted pieces so the
     * loop continues after them.
     */
    void changeStyle(int flags, int begin, int end, String link, String alt, String target, String classe) {
	if (begin >= start + extent || end <= start) {
	    return;
	}
	begin -= start;
	end -= start;
	touch();
	int size = spans.size();
	Span	span, p1;
	Text t;
	for (int i = 0; i < size; i++) {
	    span = spans.get(i);
	    boolean diff = span.sameStyle(flags, link, alt, target, classe);
	    if (!diff) {
		int ld = begin - span.start;
		int rd = end - span.start;
		if (ld < span.extent && rd > 0) {
		    boolean ldiff = ld > 0;
		    boolean rdiff = rd < span.extent;
		    if (span.isAtomic() || (!ldiff && !rdiff)) {	// leave atomics or spans that match range
			span.changeStyle(flags, link, alt, target, classe);
		    } else if (span instanceof Text) {
			t = (Text) span;
			String s = span.toString();
			if (ldiff && !rdiff) {
			    spans.remove(i);
			    size--;
			    span.para = null;
			    spans.add(i++, p1 = new Text(this, s.substring(0, ld),
							 t.style, t.link, t.alt, t.target, t.meta));
			    size++;
			    spans.add(i, span = new Text(this, s.substring(ld),
							 t.style, t.link, t.alt, t.target, t.meta));
			    size++;
			    span.changeStyle(flags, link, alt, target, classe);
			} else if (rdiff && !ldiff) {
			    spans.remove(i);
			    size--;
			    span.para = null;
			    spans.add(i++, p1 = new Text(this, s.substring(0, rd),
							 t.style, t.link, t.alt, t.target, t.meta));
			    size++;
			    p1.changeStyle(flags, link, alt, target, classe);
			    spans.add(i, span = new Text(this, s.substring(rd),
							 t.style, t.link, t.alt, t.target, t.meta));
			    size++;
			} else {
			    spans.remove(i);
			    size--;
			    span.para = null;
			    spans.add(i++, p1 = new Text(this, s.substring(0, ld),
							 t.style, t.link, t.alt, t.target, t.meta));
			    size++;
			    spans.add(i++, span = new Text(this, s.substring(ld, rd),
							   t.style, t.link, t.alt, t.target, t.meta));
			    size++;
			    span.changeStyle(flags, link, alt, target, classe);
			    spans.add(i, span = new Text(this, s.substring(rd),
							 t.style, t.link, t.alt, t.target, t.meta));
			    size++;
			}
		    }
		}
	    }
	}
    }

    /**
     * Moves every span, in order, to the end of the other paragraph and reparents it, leaving this
     * one empty.
     */
    void addSpansTo(Para added) {
	for (Iterator it = spans.iterator(); it.hasNext(); ) {
	    Span s = (Span) it.next();
	    it.remove();
	    added.spans.add(s);
	    s.para = added;
	}
    }

    /**
     * Per-line maximum ascent, descent and leading, starting from the paragraph's own font
     * metrics.
     */
    static final class Metrics {
	int	ascent;
	int	descent;
	int	leading;

	Metrics(GraphicStyle gs) {
	    ascent = gs.metrics.getAscent();
	    descent = gs.metrics.getDescent();
	    leading = gs.metrics.getLeading();
	}

	/**
	 * Floats pass false, so they raise the line's ascent and leading but not its descent.
	 */
	void add(Span span, boolean desc) {
	    ascent = Math.max(ascent, span.getAscent());
	    leading = Math.max(leading, span.getLeading());
	    if (desc) {
		descent = Math.max(descent, span.getDescent());
	    }
	}
    }

    /**
     * Panel of conversion choices: a dt can only become a dd; other paragraphs get paragraph,
     * heading, wrapper and list choices, plus row insertion when inside li or dd.
     */
    private final class Config extends AbstractConfig {
	Config(Editor editor, JPanel pan, BlockInfo bInfo) {
	    super(editor, pan, bInfo);
	    ButtonGroup group = new ButtonGroup();
	    JPanel p_group = new JPanel(new GridLayout(0, 1));
	    pan.add(p_group, BorderLayout.CENTER);
	    if (tag.equals("dt")) {
		group.add(create(p_group, "dd"));
	    } else {
		group.add(create(p_group, "p"));
		group.add(create(p_group, "h2"));
		group.add(create(p_group, "h3"));
		group.add(create(p_group, "h4"));
		group.add(create(p_group, "h5"));
		group.add(create(p_group, "h6"));
		group.add(create(p_group, "blockquote"));
		group.add(create(p_group, "div"));
		group.add(create(p_group, "ul"));
		group.add(create(p_group, "ol"));
		group.add(create(p_group, "dl"));
		String tagParent = parent.tag;
		if ("li".equals(tagParent) || "dd".equals(tagParent)) {
		    group.add(create(p_group, "ADD_ROW_BEFORE", I18n.AToms.tr("Ajouter une ligne avant")));
		    group.add(create(p_group, "ADD_ROW_AFTER", I18n.AToms.tr("Ajouter une ligne après")));
		}
	    }
	}

	/**
	 * Returns the block to work with after the change, or null when the user cancels a list
	 * prompt.
	 */
	protected Block action(String tw) {
	    if (tw.equals("blockquote") || tw.equals("div")) {
		Simple bq = new Simple(editor, parent, tw);
		int a = parent.blocks.indexOf(Para.this);
		parent.blocks.set(a, bq);
		parent = bq;
		bq.blocks.add(Para.this);
		return bq;
	    } else if (tw.equals("dd")) {
		Simple dd = new Simple(editor, parent, "dd");
		int a = parent.blocks.indexOf(Para.this);
		parent.blocks.set(a, dd);
		tag = "p";
		parent = dd;
		dd.blocks.add(Para.this);
		return Para.this;
	    } else if (tw.equals("dl")) {
		Simple dl = new Simple(editor, parent, tw);
		int a = parent.blocks.indexOf(Para.this);
		parent.blocks.set(a, dl);
		parent = dl;
		tag = "dt";
		dl.blocks.add(Para.this);
		Simple dd = new Simple(editor, dl, "dd");
		dl.blocks.add(dd);
		Para p = new Para(editor, dd, "p", style, "");
		dd.blocks.add(p);
		return dl;
	    } else if (tw.equals("ul") || tw.equals("ol")) {
		// For a p inside an li that is not its first block, the user chooses: yes moves this
		// paragraph and all following blocks into a new li after the current one, no nests a new
		// list, cancel aborts. A first or only p is asked to confirm a nested list.
		if (tag.equals("p") && parent.tag.equals("li")) {
		    boolean nouv = true;
		    if (parent.blocks.size() > 1 && parent.blocks.indexOf(Para.this) > 0) {
			nouv = false;
			int rs = JOptionPane.showConfirmDialog(panel, I18n.AToms.tr("Dans la même liste ?"), editor.getFullName(tw), JOptionPane.YES_NO_CANCEL_OPTION);
			if (rs == JOptionPane.CANCEL_OPTION) {
			    return null;
			}
			if (rs == JOptionPane.YES_OPTION) {
			    Simple li1 = (Simple) parent;
			    List list = (List) parent.parent;
			    int i = li1.blocks.indexOf(Para.this);
			    Simple li2 = new Simple(editor, list, "li");
			    int n = list.blocks.indexOf(li1);
			    list.blocks.add(n + 1, li2);
			    for (n = li1.blocks.size() - 1; n >= i; n--) {
				Para p = (Para) li1.blocks.remove(n);
				li2.blocks.add(0, p);
				p.parent = li2;
			    }
			    return li2;
			}
		    }
		    if (nouv && JOptionPane.showConfirmDialog(panel, I18n.AToms.tr("Créer une nouvelle liste dans la liste ?"), editor.getFullName(tw), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return null;
		    }
		}
		List list = new List(editor, parent, tw);
		int a = parent.blocks.indexOf(Para.this);
		parent.blocks.set(a, list);
		Simple li1 = new Simple(editor, list, "li");
		list.blocks.add(li1);
		li1.blocks.add(Para.this);
		parent = li1;
		return list;
	    } else if (tw.equals("ADD_ROW_BEFORE")) {
		// The new row goes at the start of the parent's blocks, not directly before this
		// paragraph; ADD_ROW_AFTER likewise appends at the end.
		Para p = new Para(editor, parent, tag, style, "");
		parent.blocks.add(0, p);
		p.touch();
		return p;
	    } else if (tw.equals("ADD_ROW_AFTER")) {
		Para p = new Para(editor, parent, tag, style, "");
		parent.blocks.add(p);
		p.touch();
		return p;
	    } else {
		// Any other choice, such as p or a heading, only changes the tag.
		tag = tw;
		return Para.this;
	    }
	}
    }
}
