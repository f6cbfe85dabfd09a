/*
 * Reads RTF from a byte stream with one character of lookahead into a tree of Group, Keyword and
 * Text tokens, then converts that tree to an XHTML document. Parsing is recursive descent: parse
 * dispatches on the next character to parseGroup, parseKeyword or parseText, and each new token
 * attaches itself to its group. parseToXHTML renders the tree with br, tr0, tr1 and td1 markers,
 * then alternates simplify and removeNull until simplify reports no change, turning the markers
 * into p, table, tr and td.
 */
package be.belvino.util.rtf;

import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;

public class Parser {

  private final InputStream is;
  /**
   * Lookahead character, or -1 when none is buffered; read fills it and consume empties it.
   */
  private int current = -1;
  /**
   * Used only to decode \'hh bytes; parseGroup replaces it when the outermost group holds \ansi,
   * \mac, \pc or \pca.
   */
  private String charset = "ISO-8859-1";

  private Parser(InputStream is) {
    this.is = is;
  }

  public static Token parse(InputStream is) throws IOException {
    return new Parser(is).parse((Group)null);
  }

  public static Document parseToXHTML(InputStream is) throws IOException {
    Element html = new Element("html");
    parse(is).toXHTML(html);
    // One pass can create work for the next, e.g. a table built in one pass has its tr split into
    // td cells in a later one, so the loop runs until nothing changes; removeNull then unwraps
    // leftover markers.
    while (simplify(html, 0))
      removeNull(html);
    // If every child element of html is an inline style, html is renamed to p and wrapped in a new
    // html root; text children are not checked, and a childless html is wrapped too.
    boolean p = true;
    Iterator<Element> it = html.getChildren().iterator();
    while (p && it.hasNext())
      if (!Keyword.isStyle(it.next().getName()))
        p = false;
    if (p)
      html = new Element("html").addContent(html.setName("p"));
    return new Document(html);
  }

  private static boolean isNull(String name) {
    if (name.equals("void"))
      return true;
    if (name.equals("td1"))
      return true;
    if (name.equals("tr0"))
      return true;
    if (name.equals("tr1"))
      return true;
    return false;
  }

  /**
   * Replaces each void, td1, tr0 or tr1 element by its own content, depth first, so unmatched
   * markers vanish while their text stays in place; the index then steps past the n moved nodes
   * and the end bound grows by n.
   */
  private static void removeNull(Element element) {
    List<Content> list = element.getContent();
    int a = 0;
    int z = list.size();
    while (a < z) {
      if (list.get(a) instanceof Element) {
        Element child = (Element)list.get(a);
        removeNull(child);
        if (isNull(child.getName())) {
          list.remove(a);
          z--;
          int n = child.getContent().size();
          JDomHelper.moveContent(child, element, a);
          a += n;
          z += n;
        }
        else
          a++;
      }
      else
        a++;
    }
  }

  /**
   * Styles are pushed below block elements before the table and paragraph passes run, so those
   * passes find markers as direct children; returns true if any pass at this or a deeper level
   * changed something.
   */
  static boolean simplify(Element element, int depth) {
    boolean b = false;
    while (simplifyStyles(element))
      b = true;
    while (simplifyTR(element))
      b = true;
    if (simplifyTD(element))
      b = true;
    if (simplifyBR(element))
      b = true;
    Iterator<Element> it = element.getChildren().iterator();
    while (it.hasNext())
      if (simplify(it.next(), depth + 1))
        b = true;
    return b;
  }

  /**
   * Rebuilds the children into p elements split at br: each original node is taken from just after
   * those already placed, text and inline elements join the current p, a table stays at this level
   * and opens a new p after it, and a br opens a new p unless it is the last node. E.g. [a, br, b]
   * becomes [p(a), p(b)], and [a, br] becomes [p(a)].
   */
  private static boolean simplifyBR(Element element) {
    if (element.getChildren("br").isEmpty())
      return false;
    List<Content> list = element.getContent();
    int n = 0;
    int z = list.size();
    Element p = new Element("p");
    list.add(n++, p);

    for (int a = 0; a < z; a++) {
      Object o = list.remove(n);
      if (o instanceof org.jdom.Text)
        p.addContent((org.jdom.Text)o);
      else if (o instanceof Element) {
        Element e = (Element)o;
        if (e.getName().equals("table")) {
          list.add(n++, e);
          list.add(n++, p = new Element("p"));
        }
        else if (!e.getName().equals("br"))
          p.addContent(e);
        else if (a < z - 1)
          list.add(n++, p = new Element("p"));
      }
    }
    return true;
  }

  /**
   * Finds one run of rows among the direct children, from the first tr0 (a) to the last accepted
   * tr1 (b). A tr1 is accepted only if a td1 came since the previous marker, and a later tr0 is
   * kept only if it directly follows the last tr1 or cells came since the previous marker;
   * otherwise the scan stops. E.g. [tr0, x, td1, tr1] gives a=0, b=3.
   */
  private static boolean simplifyTR(Element element) {
    if (element.getChildren("tr0").isEmpty())
      return false;
    List<Content> list = element.getContent();
    int z = list.size();
    int a = z;
    int b = 0;
    boolean td = false;
    for (int pos = 0; pos < z; pos++) {
      Content content = list.get(pos);
      if (content instanceof Element) {
        Element e = (Element)content;
        if (e.getName().equals("td1")) {
          if (a < z)
            td = true;
        }
        else if (e.getName().equals("tr0")) {
          if (a < z && !td && b + 1 != pos)
            break;
          a = Math.min(a, pos);
          td = false;
        }
        else if (e.getName().equals("tr1")) {
          if (!td)
            break;
          b = Math.max(b, pos);
          td = false;
        }
      }
    }

    // Without a tr0 before an accepted tr1 there is no range, and the content is left unchanged.
    if (a >= b)
      return false;

    Element table = new Element("table");
    Content tr = null;
    // Removing at a each time consumes the range; tr0 and tr1 are dropped and close the current
    // row, so the next other node opens a new tr, while td1 markers stay inside it for simplifyTD.
    for (int pos = a; pos <= b; pos++) {
      Content content = list.remove(a);
      if (content instanceof Element) {
        Element e = (Element)content;
        if (e.getName().equals("tr0") || e.getName().equals("tr1")) {
          tr = null;
          continue;
        }
      }
      if (tr == null)
        table.addContent((Element)(tr = new Element("tr")));
      ((Element)tr).addContent(content);
    }
    list.add(a, table);
    return true;
  }

  /**
   * Splits a tr's content at td1 markers into td elements; content after the last td1 lands in a
   * td that is then removed, so [x, td1, y] yields only td(x).
   */
  private static boolean simplifyTD(Element element) {
    if (!element.getName().equals("tr"))
      return false;
    if (element.getChildren("td1").isEmpty())
      return false;
    List<Content> list = element.getContent();
    int size = list.size();
    List<Element> temps = new ArrayList<Element>();
    Element td = new Element("td");
    temps.add(td);

    for (int pos = 0; pos < size; pos++) {
      Content e = list.remove(0);
      if (e instanceof Element && ((Element)e).getName().equals("td1"))
        temps.add(td = new Element("td"));
      else
        td.addContent(e);
    }
    temps.remove(temps.size() - 1);
    list.addAll(temps);
    return true;
  }

  /**
   * For each inline style child: an empty one is detached, and one holding any non-style element
   * is replaced in place by copies of the style pushed into each child, e.g. b(x, br, y) becomes
   * b(x), br(b()), b(y). New nodes are not revisited in this pass, so simplify calls again until
   * false; only the splitting counts as a change.
   */
  private static boolean simplifyStyles(Element element) {
    boolean b = false;
    List<Content> list = element.getContent();
    int z = list.size();
    int a = 0;
    while (a < z) {
      Object o = list.get(a);
      if (o instanceof Element) {
        Element e = (Element)o;
        if (Keyword.isStyle(e.getName())) {
          List<Content> child = e.getContent();
          int n = child.size();
          if (n == 0) {
            e.detach();
            z--;
            // Index a is not advanced, because detach shifted the next node into it.
            continue;
          }
          boolean p = false;
          for (int i = 0; i < n && !p; i++) {
            Object oo = child.get(i);
            if (oo instanceof Element)
              if (!Keyword.isStyle(((Element)oo).getName()))
                p = true;
          }
          if (p) {
            list.remove(a);
            z--;
            b = true;
            for (int i = 0; i < n; i++) {
              Object oo = child.remove(0);
              if (oo instanceof Element) {
                Element ee = (Element)oo;
                Element s;
                if (Keyword.isStyle(ee.getName()))
                  s = new Element(e.getName()).addContent(ee);
                else {
                  // A non-style child keeps its name but receives a fresh style element holding
                  // its former content, so the style ends up inside it.
                  Element temp = new Element(e.getName());
                  JDomHelper.moveContent(ee, temp);
                  s = new Element(ee.getName()).addContent(temp);
                }
                list.add(a++, s);
                z++;
              }
              else if (oo instanceof org.jdom.Text) {
                list.add(a++, new Element(e.getName()).addContent((org.jdom.Text)oo));
                z++;
              }
            }
          }
          else
            a++;
        }
        else
          a++;
      }
      else
        a++;
    }
    return b;
  }

  int read() throws IOException {
    // At end of stream current stays -1, so each later read asks the stream again and gets -1.
    if (current == -1)
      current = is.read();
    return current;
  }

  void consume() {
    current = -1;
  }

  /**
   * A mismatch throws an IOException naming the expected character; an unterminated group fails
   * this way at its closing consume('}').
   */
  void consume(char c) throws IOException {
    if (read() != c)
      throw new IOException(c + " expected");
    consume();
  }

  Token parse(Group parent) throws IOException {
    int ch = read();
    switch (ch) {
      case -1:
        return null; // end of stream
      case '\\':
        return parseKeyword(parent);
      case '{':
        return parseGroup(parent);
      // The closing brace is left unconsumed so parseGroup can match it after its loop.
      case '}':
        return null;
      default:
        return parseText(parent);
    }
  }

  Token parseGroup(Group parent) throws IOException {
    consume('{');
    Group group = new Group(parent);
    while (true) {
      Token token = parse(group);
      if (token == null)
        break;
      // Only keywords directly inside the outermost group choose the charset.
      if (parent == null && token instanceof Keyword) {
        Keyword keyword = (Keyword)token;
        if (keyword.name.equalsIgnoreCase("ANSI"))
          charset = "Cp1252";
        else if (keyword.name.equalsIgnoreCase("mac"))
          charset = "MacRoman";
        else if (keyword.name.equalsIgnoreCase("pc"))
          charset = "Cp437";
        else if (keyword.name.equalsIgnoreCase("pca"))
          charset = "Cp850";
      }
    }
    consume('}');
    return group;
  }

  Token parseKeyword(Group parent) throws IOException {
    consume('\\');
    int ch;
    StringBuilder sb = new StringBuilder(8);
    // Letters, digits and hyphens accumulate, so a parameter stays in the name (\fs24 gives fs24);
    // a space or control character ends the word and is consumed, a line break right after the
    // backslash becomes the word, and any other symbol is a one-character word, with \' also
    // taking the next two characters.
    do {
      ch = read();
      if (ch == -1)
        return null;
      if (ch <= 32) {
        if (sb.length() == 0 && (ch == '\n' || ch == '\r'))
          sb.append((char)ch);
        consume();
        break;
      }
      if (ch == '-' || ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z') {
        sb.append((char)ch);
        consume();
        continue;
      }
      if (sb.length() == 0) {
        sb.append((char)ch);
        consume();
        if (ch == '\'') {
          sb.append((char)read());
          consume();
          sb.append((char)read());
          consume();
        }
      }
      break;
    } while (true);
    // Reached when a space or other control character follows the backslash; that character
    // becomes literal text.
    if (sb.length() == 0) {
      System.err.println("ignoring empty keyword in RTF (" + ch + ')');
      return new Text(parent, Character.toString((char)ch));
    }
    String s = sb.toString();
    if (s.equals("rquote"))
      return new Text(parent, "'");
    if (s.startsWith("'"))
      return new Text(parent, new String(new byte[] {(byte)Integer.parseInt(s.substring(1), 16)}, charset));
    if (s.equals("\\") || s.equals("{") || s.equals("}"))
      return new Text(parent, s);
    if (s.equals("~"))
      return new Text(parent, "\u00A0");
    if (s.equals("-") || s.equals("_"))
      return new Text(parent, "-");
    // A backslash before a line break counts as a paragraph break.
    if (s.charAt(0) == '\n' || s.charAt(0) == '\r')
      s = "par";
    return new Keyword(parent, s);
  }

  Token parseText(Group parent) throws IOException {
    // Inside an ignorable group characters are still consumed but no text is built, and the
    // resulting empty Text is not added to the group.
    StringBuilder sb = parent.ignorable ? null : new StringBuilder();
    int total = 0;
    while (true) {
      int ch = read();
      if (ch == -1 || ch == '{' || ch == '}' || ch == '\\')
        break;
      if (sb != null) {
        // Each byte is taken as one char, and some quote characters are replaced by plain ASCII
        // quotes.
        if (ch == 180 || ch == 146 || ch == 8217)
          sb.append('\'');
        else if (ch == 171 || ch == 187)
          sb.append('"');
        else if (ch == 8230)
          sb.append("...");
        else
          sb.append((char)ch);
      }
      total++;
      consume();
    }
    if (total == 0)
      return null;
    String s = "";
    if (sb != null) {
      int i = 0;
      // Line breaks and other control characters are removed before spaces are normalized, since
      // paragraphs come from \par rather than from newlines.
      while (i < sb.length()) {
        if (sb.charAt(i) < 32)
          sb.deleteCharAt(i);
        else
          i++;
      }
      s = StringHelper.normalizeSpaces(sb.toString());
    }
    return new Text(parent, s);
  }

}
