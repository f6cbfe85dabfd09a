/*
 * Holds a run of literal RTF text and renders it as a plain text node; empty text is passed to
 * Token as ignorable, so it never joins its group.
 */
package be.belvino.util.rtf;

import java.io.PrintStream;

import org.jdom.Element;

/**
 * Text: text
 */
public final class Text extends Token {

  public final String text;

  Text(Group parent, String text) {
    super(parent, text.length() == 0);
    this.text = text;
  }

  @Override
  public int getType() {
    return TEXT;
  }

  @Override
  void print(PrintStream ps, int indent) {
    indent(ps, indent);
    ps.print('"');
    ps.print(text);
    ps.println('"');
  }

  @Override
  public void toXHTML(Element parent) {
    parent.addContent(text);
  }

}
