/*
 * Writes JDOM elements, content lists and documents as XHTML through XmlWriter, as UTF-8 bytes, as
 * a String or as chars on a Writer. The String forms write bytes into an in-memory stream and
 * decode them. The Writer forms pass the bytes through UTF8OutputStream, which turns them back
 * into chars. Elements and lists are passed with fragment true, documents with fragment false.
 */
package be.belvino.util.jdom;

import be.belvino.util.io.ByteArrayStream;
import be.belvino.util.io.UTF8OutputStream;
import be.belvino.xml.io.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;

public class XHTMLOutputter {

  /**
   * When true, output uses one tab per level of indent and CR LF line ends; otherwise both are
   * passed as null.
   */
  private final boolean pretty;

  public XHTMLOutputter() {
    this(false);
  }

  public XHTMLOutputter(boolean pretty) {
    this.pretty = pretty;
  }

  public void output(Element element, OutputStream out) throws IOException {
    getXmlWriter(out, true).writeElement(element).close(false);
  }

  public void output(List<? extends Content> list, OutputStream out) throws IOException {
    getXmlWriter(out, true).writeList(list).close(false);
  }

  public void output(Document doc, OutputStream out) throws IOException {
    getXmlWriter(out, false).writeDocument(doc).close(false);
  }

  private XmlWriter getXmlWriter(OutputStream out, boolean fragment) throws IOException {
    XmlWriter xml = new XmlWriter(out, pretty ? "\t" : null, pretty ? "\r\n" : null, fragment);
    xml.setXHTML(true);
    return xml;
  }

  public String outputString(Element element) {
    try {
      // Only the first size() bytes of the shared array are decoded as UTF-8. An IOException is
      // rethrown as an unchecked IllegalStateException.
      ByteArrayStream out = new ByteArrayStream(512);
      output(element, out);
      return new String(out.getSharedArray(), 0, out.size(), "UTF-8");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public String outputString(List<? extends Content> list) {
    try {
      ByteArrayStream out = new ByteArrayStream(512);
      output(list, out);
      return new String(out.getSharedArray(), 0, out.size(), "UTF-8");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public String outputString(Document doc) {
    try {
      ByteArrayStream out = new ByteArrayStream(1024);
      output(doc, out);
      return new String(out.getSharedArray(), 0, out.size(), "UTF-8");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public void output(Element element, Writer out) throws IOException {
    UTF8OutputStream utf8 = new UTF8OutputStream(out);
    output(element, utf8);
    // Throws if the bytes stopped partway through a UTF-8 sequence. check itself neither flushes
    // nor closes the Writer.
    utf8.check();
  }

  public void output(List<? extends Content> list, Writer out) throws IOException {
    UTF8OutputStream utf8 = new UTF8OutputStream(out);
    output(list, utf8);
    utf8.check();
  }

  public void output(Document doc, Writer out) throws IOException {
    UTF8OutputStream utf8 = new UTF8OutputStream(out);
    output(doc, utf8);
    utf8.check();
  }

}
