/*
 * Holds one RTF control word, with any numeric parameter still attached to its name, and renders
 * it as an XHTML marker, a space or nothing.
 */
package be.belvino.util.rtf;

import java.io.PrintStream;

import org.jdom.Element;

/**
 * Keyword: \name
 */
public final class Keyword extends Token {

  public final String name;

  Keyword(Group parent, String name) {
    super(parent, false);
    this.name = name;
  }

  @Override
  public int getType() {
    return KEYWORD;
  }

  @Override
  void print(PrintStream ps, int indent) {
    indent(ps, indent);
    ps.print('[');
    ps.print(name);
    ps.println(']');
  }

  /**
   * These names equal the element names Group.toXHTML creates, which lets Parser tell inline style
   * elements from block ones.
   */
  static boolean isStyle(String name) {
    return name.equals("b") || name.equals("i") || name.equals("u") || name.equals("sub") || name.equals("sup") || name.equals("strike");
  }

  @Override
  public void toXHTML(Element parent) {
    // \trowd, \row and \cell become the placeholder elements tr0, tr1 and td1, which
    // Parser.simplify later turns into table, tr and td; unlisted keywords add nothing.
    if (name.equals("par"))
      parent.addContent(new Element("br"));
    else if (name.equals("trowd"))
      parent.addContent(new Element("tr0"));
    else if (name.equals("row"))
      parent.addContent(new Element("tr1"));
    else if (name.equals("cell"))
      parent.addContent(new Element("td1"));
    else if (name.equals("tab"))
      parent.addContent(" ");
  }

}
