package be.belvino.xml.io;

import be.belvino.util.HtmlHelper;
import be.belvino.util.data.StringPair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Comment;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;

/**
 * This class is not thread-safe.
 */
@SuppressWarnings("unchecked")
public final class XmlWriter {

  public static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

  private final static byte[] DOCTYPE;
  private final static byte[] PUBLIC;
  private final static byte[] SYSTEM;

  private final static byte[] HEADER;
  private final static byte[] START_COMMENT;
  private final static byte[] END_COMMENT;
  private final static byte[] START_CDATA;
  private final static byte[] END_CDATA;
  private final static byte[] QUOT;
  private final static byte[] AMP;
  private final static byte[] LT;
  private final static byte[] GT;
  private final static byte[] EURO;

  static {
    try {
      HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes("UTF-8");

      DOCTYPE = "<!DOCTYPE ".getBytes("UTF-8");
      PUBLIC = " PUBLIC \"".getBytes("UTF-8");
      SYSTEM = " SYSTEM \"".getBytes("UTF-8");

      START_COMMENT = "<!--".getBytes("UTF-8");
      END_COMMENT = "-->".getBytes("UTF-8");

      START_CDATA = "<![CDATA[".getBytes("UTF-8");
      END_CDATA = "]]>".getBytes("UTF-8");

      QUOT = "&quot;".getBytes("UTF-8");
      AMP = "&amp;".getBytes("UTF-8");
      LT = "&lt;".getBytes("UTF-8");
      GT = "&gt;".getBytes("UTF-8");

      EURO = "&euro;".getBytes("UTF-8");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  protected final OutputStream output;

  private final byte[] indent;

  private final byte[] newline;

  /**
   * Start tag not yet written; null when nothing is pending.
   */
  private Tag entity;

  private boolean preserve;

  /**
   * Shared marker pushed for block comments; it has no uri or name.
   */
  private final static Tag commentTag = new Tag(null, null);

  private final ArrayList<Tag> stack;

  /**
   * Attribute namespaces already declared in the tag being written.
   */
  private HashSet<String> ans;

  /**
   * Keeps attributes in the order they were first set.
   */
  private LinkedHashMap<String, StringPair> attributes;

  private char previouschar;

  private boolean prolog;

  private boolean html;

  private boolean xhtml;

  private boolean noentity;

  private boolean comment;

  /**
   * 
   * @param os
   * @param indent
   *          null or empty for no indentation
   * @param newline
   *          null or empty for no line breaks
   * @param skipHeader
   *          can be false
   * @throws IOException
   */
  public XmlWriter(OutputStream os, String indent, String newline, boolean skipHeader) throws IOException {
    // Empty indent or newline strings are treated as null, which turns indentation or line breaks
    // off.
    if (indent != null) {
      int len = indent.length();
      if (len <= 0) {
        indent = null;
      }
    }
    if (newline != null) {
      int len = newline.length();
      if (len <= 0) {
        newline = null;
      }
    }

    this.output = os;
    if (indent == null) {
      this.indent = null;
    } else {
      this.indent = indent.getBytes("UTF-8");
    }
    if (newline == null) {
      this.newline = null;
    } else {
      this.newline = newline.getBytes("UTF-8");
    }
    this.stack = new ArrayList<Tag>();
    this.ans = new HashSet<String>();
    this.attributes = new LinkedHashMap<String, StringPair>();

    // The header always ends with CR LF, whatever newline was given.
    if (!skipHeader) {
      os.write(HEADER);
    }
    // Output options can be changed only while prolog is true, that is, before setDocType or the
    // first element.
    this.prolog = true;
  }

  /**
   * 
   * @param os
   * @param indent
   *          null or empty for no indentation
   * @param newline
   *          null or empty for no line breaks
   * @throws IOException
   */
  public XmlWriter(OutputStream os, String indent, String newline) throws IOException {
    this(os, indent, newline, false);
  }

  /**
   * 
   * @param os
   * @param indent
   *          null or empty for no indentation
   * @throws IOException
   */
  public XmlWriter(OutputStream os, String indent) throws IOException {
    this(os, indent, "\r\n");
  }

  /**
   * 
   * @param os
   * @throws IOException
   */
  public XmlWriter(OutputStream os) throws IOException {
    this(os, "\t", "\r\n");
  }

  /**
   * HTML mode upper-cases element names and writes non-ASCII chars as references.
   */
  public void setHTML(boolean html) throws IOException {
    if (!this.prolog) {
      throw new IOException("not in prolog");
    }
    this.html = html;
  }

  public void setNoEntity(boolean noentity) throws IOException {
    if (!this.prolog) {
      throw new IOException("not in prolog");
    }
    this.noentity = noentity;
  }

  public void setXHTML(boolean xhtml) throws IOException {
    if (!this.prolog) {
      throw new IOException("not in prolog");
    }
    this.xhtml = xhtml;
  }

  /**
   * Set the document type
   * 
   * 
   * @param docType
   *          name
   * @param publicId
   *          can be null
   * @param systemId
   *          can be null
   * @throws IOException
   */
  public XmlWriter setDocType(String docType, String publicId, String systemId) throws IOException {
    if (!this.prolog)
      throw new IOException("not in prolog");
    // The doctype can be written once, and only before the first element.
    this.prolog = false;

    this.output.write(DOCTYPE);
    writeUTF8(docType);

    // A public id is written only together with a system id; a public id alone is dropped.
    if (publicId != null && systemId != null) {
      this.output.write(PUBLIC);
      writeUTF8(publicId);
      this.output.write('"');
      this.output.write(' ');
      this.output.write('"');
      writeUTF8(systemId);
      this.output.write('"');
    } else if (systemId != null) {
      this.output.write(SYSTEM);
      writeUTF8(systemId);
      this.output.write('"');
    }
    this.output.write('>');
    return endLine();
  }

  /**
   * 
   * Searches for the given namespace uri in the stack.
   * 
   * @param uri
   */
  boolean find(String uri) {
    // Linear search over the open tags; an empty uri and the XML namespace never need a
    // declaration.
    if (uri == null || uri.length() <= 0) {
      // xmlns="" == prefix.length() == 0
      return true;
    } else if (XML_NAMESPACE.equals(uri)) {
      return true;
    } else {
      for (int i = 0, len = this.stack.size(); i < len; i++) {
        Tag te = this.stack.get(i);
        if (uri.equals(te.uri)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * The prefix is taken from the qualified name; with none, a default namespace is declared.
   */
  private void writeNamespace(String qname, String uri) throws IOException {
    writeUTF8(" xmlns");
    int i = qname.indexOf(':');
    if (i > 0) {
      this.output.write(':');
      writeUTF8(qname.substring(0, i));
    }
    this.output.write('=');
    writeValue(uri);
  }

  private void writeDecimal(int i) throws IOException {
    this.output.write('&');
    this.output.write('#');
    String s = Integer.toString(i);
    for (int j = 0, len = s.length(); j < len; j++) {
      // The digits are ASCII, so the mask leaves each byte unchanged.
      this.output.write(0x7F & s.charAt(j));
    }
    this.output.write(';');
  }

  private final void writeValue(String value) throws IOException {
    this.output.write('"');
    for (int i = 0, len = value.length(); i < len; i++) {
      char ch = value.charAt(i);
      if (ch <= 127) {
        switch (ch) {
        case '"':
          this.output.write(QUOT);
          break;
        case '<':
          this.output.write(LT);
          break;
        case '>':
          this.output.write(GT);
          break;
        case '&':
          this.output.write(AMP);
          break;
        // Numeric references keep CR, LF and tab from being turned into spaces when the value is
        // read back, e.g. a line feed becomes "&#10;".
        case '\r':
          // preserve line breaks
          writeDecimal(ch);
          break;
        case '\n':
          // preserve line breaks
          writeDecimal(ch);
          break;
        case '\t':
          // preserve tabs
          writeDecimal(ch);
          break;
        default:
          // Any other control character below 32 is replaced by a plain space.
          if (ch <= 32) {
            // 32 = space
            this.output.write(' ');
          } else {
            writeUTF8(this.output, ch);
          }
          break;
        }
      } else {
        // In HTML or XHTML output without noentity, every non-ASCII char becomes a decimal
        // reference, e.g. 'é' (0xE9) becomes "&#233;", and the char 0x80 becomes the EURO entity.
        if (!this.noentity && (this.xhtml || this.html)) {
          if (ch == 0x80) {
            this.output.write(EURO);
          } else {
            writeDecimal(ch);
          }
        } else {
          writeUTF8(this.output, ch);
        }
      }
    }
    this.output.write('"');
  }

  /**
   * Shows the pending tag
   * 
   * @param close
   *          true if 'close'
   * @return true if flushed
   */
  private boolean flush(boolean close) throws IOException {
    // A start tag is held back in entity until the next call, so attributes can still be added and
    // an element ended with no content can be written as an empty tag. Returns false when nothing
    // was pending.
    if (this.entity == null) {
      return false;
    } else {
      startLine();

      this.output.write('<');
      writeUTF8(this.entity.qname);

      // A namespace is declared only when no open ancestor has the same uri. Only the uri is
      // compared, not the prefix.
      if (!find(this.entity.uri)) {
        writeNamespace(this.entity.qname, this.entity.uri);
      }

      if (!this.attributes.isEmpty()) {
        this.ans.clear();
        for (Map.Entry<String, StringPair> me : this.attributes.entrySet()) {
          String key = me.getKey();
          StringPair sp = me.getValue();

          // ans keeps one start tag from declaring the same attribute namespace twice; it is
          // cleared before and after each tag.
          if (sp.s1 != null && sp.s1.length() > 0) {
            // attribute uri
            if (!this.ans.contains(sp.s1) && !find(sp.s1)
                && !(sp.s1.equals(this.entity.uri) && samePrefix(key, this.entity.qname))) {
              // not yet written uri and uri not previously written
              writeNamespace(key, sp.s1);
              this.ans.add(sp.s1);
            }
          }

          this.output.write(' ');
          writeUTF8(key);
          this.output.write('=');
          writeValue(sp.s2);

          // Recorded on the tag so that indentation and line breaks stop inside it and come back
          // after it ends.
          if ("xml:space".equals(key)) {
            if ("preserve".equals(sp.s2)) {
              this.entity.preserve = Boolean.TRUE;
            } else if ("default".equals(sp.s2)) {
              this.entity.preserve = Boolean.FALSE;
            }
          }
        }
        this.attributes.clear();
        this.ans.clear();
      }
      // HTML writes empty tags as "<BR>" with no end and all others with an explicit end tag.
      // XHTML writes "<br />" for empty tags, and plain XML always self-closes.
      if (close) {
        if (this.html) {
          if (!HtmlHelper.isEmptyTag(this.entity.qname)) {
            this.output.write('>');
            this.output.write('<');
            this.output.write('/');
            writeUTF8(this.entity.qname);
          }
        } else if (this.xhtml) {
          if (HtmlHelper.isEmptyTag(this.entity.qname)) {
            // empty tags are written as "<br />"
            this.output.write(' ');
            this.output.write('/');
          } else {
            this.output.write('>');
            this.output.write('<');
            this.output.write('/');
            writeUTF8(this.entity.qname);
          }
        } else {
          // written as "<a />"
          this.output.write(' ');
          this.output.write('/');
        }
        this.output.write('>');
        this.entity = null;
      } else {
        this.output.write('>');
        this.stack.add(this.entity);
        this.entity = null;
      }

      // Preserve mode comes from the innermost open tag that set xml:space. Null means inherit,
      // and with no tag setting it, it is off. A tag closed as empty is never pushed, so its own
      // setting is dropped here.
      Boolean p = null;
      for (int i = this.stack.size() - 1; i >= 0 && p == null; i--) {
        p = this.stack.get(i).preserve;
      }
      this.preserve = (p == null) ? Boolean.FALSE : p;
      endLine();
      return true;
    }
  }

  private static boolean samePrefix(String a, String b) {
    int i = a.indexOf(':');
    return i > 0 && b.startsWith(a.substring(0, i + 1));
  }

  /**
   * start an element with no namespace
   * 
   * @param entity
   * @return this object
   * @throws IOException
   * @throws NullPointerException
   */
  public XmlWriter writeElement(String entity) throws IOException {
    return writeElement(null, entity);
  }

  /**
   * start an element with given namespace
   * 
   * @param uri
   * @param entity
   * @return this object
   * @throws IOException
   */
  public XmlWriter writeElement(String uri, String entity) throws IOException {
    if (entity == null) {
      throw new NullPointerException();
    } else {
      if (this.html) {
        // Names are upper-cased in HTML mode, so end tags given by name are upper-cased too before
        // comparing.
        entity = entity.toUpperCase();
      }
      this.prolog = false;
      flush(false);
      this.entity = new Tag(uri, entity);
      return this;
    }
  }

  /**
   * Leaves the outermost element open.
   */
  public XmlWriter endElementsButLast() throws IOException {
    while (this.stack.size() > 1) {
      endElement();
    }
    return this;
  }

  /**
   * end current entity
   * 
   * @return this object
   * @throws IOException
   */
  public XmlWriter endElement() throws IOException {
    return endElement(null, null);
  }

  /**
   * closes actual entity
   * 
   * @param entity
   *          entity to end,
   * @return this object
   * @throws IOException
   */
  public XmlWriter endElement(String entity) throws IOException {
    return endElement(null, entity);
  }

  /**
   * end actual entity
   * 
   * @param uri
   *          namespace
   * @param entity
   *          entity to end,
   * @return this object
   * @throws IOException
   */
  public XmlWriter endElement(String uri, String entity) throws IOException {
    // A pending start tag is closed as empty here, and the name arguments are not checked against
    // it.
    if (flush(true)) {
      return this;
    } else {
      int idx = this.stack.size();
      if (idx <= 0) {
        throw new IOException("no entity");
      } else {
        Tag tag = this.stack.remove(idx - 1);

        // With no name given, the open tag's own name is used.
        if (entity == null) {
          uri = tag.uri;
          entity = tag.qname;
        } else {
          if (this.html) {
            entity = entity.toUpperCase();
          }
          // assert
          if (!entity.equals(tag.qname)) {
            // Only the qualified name is compared; the uri argument is never checked.
            throw new IOException("entity not matching: " + entity + " != " + tag);
          }
        }

        startLine();
        this.output.write('<');
        this.output.write('/');
        writeUTF8(entity);
        this.output.write('>');
        Boolean p = null;
        for (int i = this.stack.size() - 1; i >= 0 && p == null; i--) {
          p = this.stack.get(i).preserve;
        }
        this.preserve = (p == null) ? Boolean.FALSE : p;
        return endLine();
      }
    }
  }

  public XmlWriter startComment() throws IOException {
    flush(false);

    // Comments cannot nest.
    if (this.comment) {
      throw new IllegalStateException("Cannot imbricate comments");
    } else {
      startLine();
      // The shared comment marker on the stack indents the comment body one level deeper and lets
      // endComment check that no element is still open inside the comment.
      this.stack.add(commentTag);
      this.output.write(START_COMMENT);
      this.comment = true;
      // Resets the hyphen check so a hyphen written before the comment does not count.
      this.previouschar = 0;
      return endLine();
    }
  }

  public XmlWriter endComment() throws IOException {
    if (!this.comment)
      throw new IllegalStateException("Not in a comment");
    flush(false);

    Tag tag = this.stack.remove(this.stack.size() - 1);
    // Compared by identity; only the shared marker counts.
    if (tag != commentTag) {
      throw new IOException("Closing comment at wrong place, you were supposed to close " + tag + " here");
    }

    startLine();
    this.output.write(END_COMMENT);
    this.comment = false;
    return endLine();
  }

  /**
   * replaces special chars with entities
   * 
   * @param buf
   *          string buffer
   * @param ch
   *          input char
   */
  public static void encode(StringBuffer buf, char ch) {
    // Unlike the writer's own escaping, this also escapes the apostrophe and writes every
    // non-ASCII char as a hex reference, e.g. 'é' becomes "&#xe9;".
    if (ch <= 127) {
      switch (ch) {
      case '&':
        buf.append("&amp;");
        break;
      case '"':
        buf.append("&quot;");
        break;
      case '\'':
        buf.append("&#39;");
        break;
      case '<':
        buf.append("&lt;");
        break;
      case '>':
        buf.append("&gt;");
        break;
      default:
        buf.append(ch);
        break;
      }
    } else {
      buf.append("&#x").append(Integer.toHexString(ch)).append(';');
    }
  }

  /**
   * replaces special chars with entities
   * 
   * @param body
   *          not null
   * @return body as entity-coded string
   */
  public static String encode(String body) {
    int len = body.length();
    StringBuffer sb = new StringBuffer(len + 8);
    for (int i = 0; i < len; i++) {
      encode(sb, body.charAt(i));
    }
    return sb.toString();
  }

  /**
   * writes an attribute to the current entity
   * 
   * @param name
   *          attributes name
   * @param value
   *          attributes value
   * @return this object
   * @throws IOException
   */
  public XmlWriter writeAttribute(String name, String value) throws IOException {
    return writeAttribute(null, name, value);
  }

  /**
   * writes an attribute to the current entity
   * 
   * @param name
   *          attributes name
   * @param value
   *          attributes value
   * @return this object
   * @throws IOException
   */
  public XmlWriter writeAttribute(String name, int value) throws IOException {
    return writeAttribute(null, name, String.valueOf(value));
  }

  /**
   * writes an attribute to the current entity
   * 
   * @param name
   *          attributes name
   * @param value
   *          attributes value
   * @return this object
   * @throws IOException
   */
  public XmlWriter writeAttribute(String name, long value) throws IOException {
    return writeAttribute(null, name, String.valueOf(value));
  }

  /**
   * writes an attribute to the current entity
   * 
   * @param uri
   *          namespace
   * @param name
   *          attributes name
   * @param value
   *          attributes value
   * @return this object
   * @throws IOException
   */
  public XmlWriter writeAttribute(String uri, String name, String value) throws IOException {
    // A null value is skipped. Otherwise a start tag must still be pending, that is, no content
    // written since writeElement.
    if (value == null) {
      return this;
    } else if (this.entity == null) {
      throw new IOException("no entity");
    } else {
      // A repeated name replaces the value but keeps the first position; a different value only
      // prints a warning.
      StringPair old = this.attributes.put(name, new StringPair(uri, value));
      if (old != null && !value.equals(old.s2))
        new IllegalStateException("Warning: attribute '" + name + "' already set to '" + old + "' (new value '" + value + "')").printStackTrace();
    }
    return this;
  }

  private void startLine() throws IOException {
    if (this.preserve) {

    } else if (this.indent != null) {
      // One indent per open tag, open comments included.
      for (int i = this.stack.size() - 1; i >= 0; i--) {
        this.output.write(this.indent);
      }
    }
  }

  private XmlWriter endLine() throws IOException {
    if (this.preserve) {

    } else if (this.newline != null) {
      this.output.write(this.newline);
    }
    return this;
  }

  private void writeChar(char ch) throws IOException {
    if (this.comment) {
      // forbiden "--" inside comments
      if ((ch == '-') && (this.previouschar == '-')) {
        // A space goes between two hyphens so the comment never holds "--", e.g. "a--b" is written
        // as "a- -b".
        writeUTF8(this.output, ' ');
      }
      writeUTF8(this.output, ch);
      this.previouschar = ch;
    } else if (ch <= 127) {
      switch (ch) {
      case '<':
        this.output.write(LT);
        break;
      case '>':
        this.output.write(GT);
        break;
      case '&':
        this.output.write(AMP);
        break;
      default:
        // Control characters other than CR, LF and tab are written as numeric references; double
        // quotes stay as they are in text.
        if ((ch < 32) && (ch != '\n') && (ch != '\r') && (ch != '\t')) {
          writeDecimal(ch);
        } else {
          this.output.write(ch);
        }
        break;
      }
    } else {
      if (!this.noentity && (this.xhtml || this.html)) {
        if (ch == 0x80) {
          this.output.write(EURO);
        } else {
          writeDecimal(ch);
        }
      } else {
        writeUTF8(this.output, ch);
      }
    }
  }

  /**
   * write char body of an entity
   * 
   * @param buf
   *          char buffer
   * @param off
   *          offset
   * @param len
   *          length
   * @return this instance
   * @throws IOException
   */
  public XmlWriter writeText(char[] buf, int off, int len) throws IOException {
    // off + len must stay inside buf.
    flush(false);

    startLine();
    for (int i = 0; i < len; i++) {
      writeChar(buf[off + i]);
    }
    return endLine();
  }

  /**
   * write binary stream in HEX format
   * 
   * @param is
   * @return this instance
   * @throws IOException
   */
  public XmlWriter writeBLOB(InputStream is) throws IOException {
    flush(false);

    // Two lowercase hex digits per byte, with a line break after every 40 bytes (80 digits); no
    // indentation is written.
    int count = 0;
    for (int ch;; count++) {
      ch = is.read();
      if (ch == -1) {
        break;
      }
      this.output.write(Character.forDigit((ch >> 4) & 0xF, 16));
      this.output.write(Character.forDigit((ch) & 0xF, 16));
      if ((count % 40) == 39) {
        endLine();
      }
    }
    // Adds the final line break unless the last full line already ended it, and also ends the line
    // for an empty stream.
    if ((count == 0) || ((count % 40) != 0)) {
      endLine();
    }
    return this;
  }

  /**
   * @param reader
   * @return this instance
   * @throws IOException
   */
  public XmlWriter writeCLOB(Reader reader) throws IOException {
    // Characters are escaped like text but written with no indentation or line breaks.
    flush(false);

    int ch;
    for (;; writeChar((char) ch)) {
      ch = reader.read();
      if (ch == -1) {
        break;
      }
    }
    return this;
  }

  public XmlWriter writeText(String body) throws IOException {
    flush(false);
    startLine();
    for (int i = 0, len = body.length(); i < len; i++) {
      writeChar(body.charAt(i));
    }
    endLine();
    return this;
  }

  /**
   * Write a character encoded as UTF-8
   * 
   * @param out
   * @param v
   * @throws IOException
   */
  public static void writeUTF8(OutputStream out, int v) throws IOException {
    // Encodes one value of at most 0xFFFF as one to three bytes, e.g. 'é' (0xE9) gives 0xC3 0xA9;
    // negative or larger values throw.
    if (v < 0) {
      throw new IOException("not UTF-8: 0x" + Integer.toHexString(v));
    } else if (v <= 0x007F) {
      out.write(v);
    } else if (v <= 0x07FF) {
      out.write(0xC0 | ((v >> 6) & 0x1F));
      out.write(0x80 | ((v) & 0x3F));
    } else if (v <= 0xFFFF) {
      out.write(0xE0 | ((v >> 12) & 0x0F));
      out.write(0x80 | ((v >> 6) & 0x3F));
      out.write(0x80 | ((v) & 0x3F));
    } else {
      throw new IOException("not UTF-8: 0x" + Integer.toHexString(v));
    }
  }

  private void writeUTF8(String s) throws IOException {
    for (int i = 0, len = s.length(); i < len; i++) {
      writeUTF8(this.output, s.charAt(i));
    }
  }

  public XmlWriter writeComment(String comment) throws IOException {
    if (this.comment)
      throw new IllegalStateException("Already in a comment");
    flush(false);
    startLine();
    this.output.write(START_COMMENT);
    writeUTF8(comment);
    this.output.write(END_COMMENT);
    return endLine();
  }

  public XmlWriter writeData(String body) throws IOException {
    flush(false);
    startLine();
    this.output.write(START_CDATA);
    writeUTF8(body);
    this.output.write(END_CDATA);
    return endLine();
  }

  /**
   * Syntax suggar to <code>writeElement(entity).endElement()</code>
   * 
   * @param entity
   * @return this object
   * @throws IOException
   */
  public XmlWriter writeEmptyElement(String entity) throws IOException {
    return writeElement(null, entity).endElement();
  }

  public void flush() throws IOException {
    this.output.flush();
  }

  public void close() throws IOException {
    close(true);
  }

  /**
   * writes pending tags, then closes the stream or only flushes it
   * 
   * @param closeOutput
   * @throws IOException
   */
  public void close(boolean closeOutput) throws IOException {
    // Ends every open element, a pending start tag included, before closing or flushing the
    // stream.
    while (this.entity != null || !this.stack.isEmpty()) {
      endElement();
    }
    if (closeOutput) {
      this.output.close();
    } else {
      this.output.flush();
    }
  }

  /**
   * Document is not closed.
   * 
   * @param doc
   * @return this element
   * @throws IOException
   */
  public XmlWriter writeDocument(Document doc) throws IOException {
    // Only the root element is written; the doctype and anything outside the root are not.
    return writeElement(doc.getRootElement());
  }

  public XmlWriter writeElement(Element element) throws IOException {
    writeElement(element.getNamespaceURI(), element.getQualifiedName());
    for (Attribute attribute : (List<Attribute>) element.getAttributes()) {
      writeAttribute(attribute.getNamespaceURI(), attribute.getQualifiedName(), attribute.getValue());
    }
    writeList(element.getContent());
    return endElement(element.getNamespaceURI(), element.getQualifiedName());
  }

  /**
   * write a list of content
   * 
   * @param content
   * @return this instance
   * @throws IOException
   */
  public XmlWriter writeList(List<? extends Content> content) throws IOException {
    // CDATA must be tested before Text because in JDOM CDATA is a subclass of Text. Other content
    // types are skipped.
    for (Content item : content) {
      if (item instanceof Element) {
        writeElement((Element) item);
      } else if (item instanceof CDATA) {
        writeData(((CDATA) item).getText());
      } else if (item instanceof Text) {
        writeText(((Text) item).getText());
      } else if (item instanceof Comment) {
        writeComment(((Comment) item).getText());
      }
    }
    return this;
  }

  private final static class Tag {

    final String uri;

    final String qname;

    /**
     * Null inherits the setting of the enclosing tag.
     */
    Boolean preserve;

    Tag(String uri, String qname) {
      this.uri = uri;
      this.qname = qname;
    }

    /**
     * only qname is showed
     */
    public String toString() {
      return this.qname;
    }
  }
}
