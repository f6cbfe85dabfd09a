/*
 * Base of the RTF token tree: each token records its group and, unless marked ignorable, appends
 * itself to that group on construction, so creating a token also builds the tree. print dumps the
 * tree with one space of indent per level.
 */
package be.belvino.util.rtf;

import java.io.PrintStream;

import org.jdom.Element;

/**
 * Token
 */
public abstract class Token {

  /**
   * Type codes from getType; Group compares them before casting a child to Keyword.
   */
  public static final int GROUP = 1;
  public static final int KEYWORD = 2;
  public static final int TEXT = 3;

  public final Group parent;

  Token(Group parent, boolean ignorable) {
    this.parent = parent;
    if (parent != null && !ignorable)
      parent.add(this);
  }

  /**
   * Get token type.
   * 
   * @return type
   */
  public abstract int getType();

  abstract void print(PrintStream ps, int indent);

  final void indent(PrintStream ps, int indent) {
    for (int i = 0; i < indent; i++)
      ps.print(' ');
  }

  /**
   * Print token to output stream.
   * 
   * @param ps output stream
   */
  public final void print(PrintStream ps) {
    print(ps, 0);
  }

  public abstract void toXHTML(Element parent);

}
