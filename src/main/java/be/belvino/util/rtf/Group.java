/*
 * Holds the tokens of one brace-delimited RTF group in source order and renders them as XHTML.
 * Each child token adds itself through add while it is being constructed, and once the first token
 * is the keyword "*" the group stops taking children. toXHTML skips header destinations, picks
 * inline styles from the group's leading keywords, wraps the output in matching elements and
 * renders every child into the innermost one.
 */
package be.belvino.util.rtf;

import be.belvino.util.UnmodifiableIterator;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Group: {...}
 */
public final class Group extends Token {

  /**
   * Children in source order; only add appends to this list.
   */
  private final ArrayList<Token> list = new ArrayList<Token>();
  /**
   * One bit per inline style, so toXHTML can collect several in one int; isAlready expects exactly
   * one bit.
   */
  private static final int BOLD = 0x01;
  private static final int ITALIC = 0x02;
  private static final int STRIKE = 0x04;
  private static final int SUB = 0x08;
  private static final int SUP = 0x10;
  private static final int UNDER = 0x20;
  /**
   * Set once the group begins with \*; parseText reads it to skip building text inside such
   * groups.
   */
  boolean ignorable;

  Group(Group parent) {
    super(parent, false);
  }

  /**
   * Called from the Token constructor. When the second token arrives and the first is \*, the
   * group turns ignorable, so only the \* keyword stays in the list and every later token is
   * dropped.
   */
  void add(Token token) {
    if (!ignorable && getTokenCount() == 1 && getTokenAt(0).getType() == KEYWORD && ((Keyword)getTokenAt(0)).name.equals("*"))
      ignorable = true;
    if (!ignorable)
      list.add(token);
  }

  @Override
  public int getType() {
    return GROUP;
  }

  public int getTokenCount() {
    return list.size();
  }

  public Token getTokenAt(int idx) {
    return list.get(idx);
  }

  public Iterator<Token> getIterator() {
    return new UnmodifiableIterator<Token>(list.iterator());
  }

  @Override
  void print(PrintStream ps, int indent) {
    indent(ps, indent);
    ps.println('{');
    int size = getTokenCount();
    for (int i = 0; i < size; i++)
      getTokenAt(i).print(ps, indent + 1);
    indent(ps, indent);
    ps.println('}');
  }

  /**
   * Checks parent itself and then each ancestor for the element that matches one style bit, so
   * nested groups like {\b {\b x}} produce a single b element.
   */
  boolean isAlready(Element parent, int key) {
    Element e = parent;
    while (e != null) {
      switch (key) {
        case BOLD:
          if (e.getName().equals("b"))
            return true;
          break;
        case ITALIC:
          if (e.getName().equals("i"))
            return true;
          break;
        case UNDER:
          if (e.getName().equals("u"))
            return true;
          break;
        case STRIKE:
          if (e.getName().equals("strike"))
            return true;
          break;
        case SUB:
          if (e.getName().equals("sub"))
            return true;
          break;
        case SUP:
          if (e.getName().equals("sup"))
            return true;
          break;
      }
      e = e.getParentElement();
    }
    return false;
  }

  @Override
  public void toXHTML(Element parent) {
    int count = getTokenCount();
    if (count <= 0)
      return;
    // Groups opening with \* or one of these header destinations produce no output at all.
    Token first = getTokenAt(0);
    if (first.getType() == KEYWORD) {
      Keyword keyword = (Keyword)first;
      if (keyword.name.equals("*"))
        return;
      if (keyword.name.equals("fonttbl"))
        return;
      if (keyword.name.equals("colortbl"))
        return;
      if (keyword.name.equals("stylesheet"))
        return;
      if (keyword.name.equals("info"))
        return;
      if (keyword.name.equals("header"))
        return;
      if (keyword.name.equals("footer"))
        return;
    }

    // A group made only of keywords, such as {\b}, gets no style because it has no content to
    // wrap.
    boolean onlyKeywords = true;
    for (int i = 0; i < count && onlyKeywords; i++)
      if (getTokenAt(i).getType() != KEYWORD)
        onlyKeywords = false;

    int style = 0;
    if (!onlyKeywords) {
      // Only the run of keywords before the first non-keyword token counts; \b0 does not match "b"
      // because the numeric parameter stays part of the keyword name.
      for (int i = 0; i < count; i++) {
        Token token = getTokenAt(i);
        if (token.getType() != KEYWORD)
          break;
        Keyword keyword = (Keyword)token;
        if (keyword.name.equals("b"))
          style |= BOLD;
        else if (keyword.name.equals("i"))
          style |= ITALIC;
        else if (keyword.name.equals("strike") || keyword.name.equals("strike1"))
          style |= STRIKE;
        else if (keyword.name.equals("sub"))
          style |= SUB;
        else if (keyword.name.equals("super"))
          style |= SUP;
        else if (keyword.name.equals("ul"))
          style |= UNDER;
      }
    }
    // Wrappers are added in the fixed order sup, sub, i, b, u, strike, each nested in the one
    // before, e.g. {\b\i x} under p yields p/i/b/x.
    if (style != 0) {
      Element element, e = parent;
      if ((style & SUP) != 0 && !isAlready(e, SUP)) {
        e.addContent(element = new Element("sup"));
        e = element;
      }
      if ((style & SUB) != 0 && !isAlready(e, SUB)) {
        e.addContent(element = new Element("sub"));
        e = element;
      }
      if ((style & ITALIC) != 0 && !isAlready(e, ITALIC)) {
        e.addContent(element = new Element("i"));
        e = element;
      }
      if ((style & BOLD) != 0 && !isAlready(e, BOLD)) {
        e.addContent(element = new Element("b"));
        e = element;
      }
      if ((style & UNDER) != 0 && !isAlready(e, UNDER)) {
        e.addContent(element = new Element("u"));
        e = element;
      }
      if ((style & STRIKE) != 0 && !isAlready(e, STRIKE)) {
        e.addContent(element = new Element("strike"));
        e = element;
      }
      // All children are then written into the innermost wrapper, including the style keywords,
      // which render nothing.
      parent = e;
    }

    for (int i = 0; i < count; i++)
      getTokenAt(i).toXHTML(parent);
  }

}
