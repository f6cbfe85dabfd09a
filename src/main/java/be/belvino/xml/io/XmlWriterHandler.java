/*
 * Turns SAX content and lexical events into XmlWriter calls: element starts with their attributes,
 * element ends, text and comments. Character data between startCDATA and endCDATA is gathered in a
 * buffer and written as one CDATA section at endCDATA. endDocument closes the writer. Any
 * exception from a writer call becomes a SAXException. Whitespace, processing instructions, DTD,
 * entity, locator and prefix-mapping events are dropped.
 */
package be.belvino.xml.io;

import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class XmlWriterHandler implements ContentHandler, LexicalHandler {
  private final XmlWriter writer;
  /**
   * Null outside a CDATA section; otherwise it gathers characters until endCDATA.
   */
  private StringBuilder cdata = null;

  public XmlWriterHandler(OutputStream os) throws IOException {
    // XmlWriter turns empty indent and newline strings into null, so the output has no indentation
    // or line breaks but still gets the XML header.
    this(new XmlWriter(os, "", ""));
  }

  public XmlWriterHandler(XmlWriter writer) {
    this.writer = writer;
  }

  /**
   * closes output stream
   */
  public void endDocument() throws SAXException {
    try {
      // Before the stream is closed, close writes the pending tag and end tags for every open
      // element.
      this.writer.close();
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }

  /**
   * writes entity begin
   * 
   * @param namespaceURI
   * @param localName
   * @param qName
   * @param atts
   */
  public void startElement(//
      String namespaceURI, // XmlNamespace
      String localName, // XmlEntity
      String qName, // XmlEntity
      Attributes atts) throws SAXException {
    try {
      // The element stays pending, so the attributes added next still land in its start tag.
      this.writer.writeElement(namespaceURI, qName);
      for (int i = 0, len = atts.getLength(); i < len; i++) {
        this.writer.writeAttribute(atts.getURI(i), atts.getQName(i), atts.getValue(i));
      }
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    try {
      // If the start tag was already written, qName must match the innermost open element, or an
      // IOException is thrown.
      this.writer.endElement(namespaceURI, qName);
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      if (this.cdata != null) {
        this.cdata.append(ch, start, length);
      } else {
        this.writer.writeText(ch, start, length);
      }
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {

  }

  public void processingInstruction(String target, String data) throws SAXException {

  }

  public void skippedEntity(String name) throws SAXException {

  }

  public void setDocumentLocator(Locator locator) {

  }

  public void startDocument() throws SAXException {

  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {

  }

  public void endPrefixMapping(String prefix) throws SAXException {

  }

  public void comment(char[] ch, int start, int length) throws SAXException {
    try {
      this.writer.writeComment(new String(ch, start, length));
    } catch (Exception e) {
      throw new SAXException(e);
    }

  }

  public void endCDATA() throws SAXException {
    try {
      if (this.cdata != null) {
        this.writer.writeData(this.cdata.toString());
        // Clearing the buffer sends later characters back to writeText.
        this.cdata = null;
      }
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  public void endDTD() throws SAXException {

  }

  public void endEntity(String name) throws SAXException {

  }

  public void startCDATA() throws SAXException {
    if (this.cdata == null) {
      this.cdata = new StringBuilder();
    }
  }

  public void startDTD(String name, String publicId, String systemId) throws SAXException {

  }

  public void startEntity(String name) throws SAXException {

  }
}
