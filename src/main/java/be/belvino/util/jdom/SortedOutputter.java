/*
 * Extends the JDOM outputter to print attributes sorted by qualified name. When expansion is on,
 * each attribute and namespace declaration also goes on its own indented line. In that mode
 * printElement wraps the writer in LevelWriter, which holds the element's depth and turns certain
 * tag fragments into line breaks; printAttributes reads the same depth. Indent and line separator
 * come from userFormat, and a null indent turns the extra layout off.
 */
package be.belvino.util.jdom;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.EntityRef;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class SortedOutputter extends XMLOutputter {

  /**
   * Uses String.compareTo on qualified names, so the order follows char codes: "Zeta" sorts before
   * "alpha", and "a:b" before "ab".
   */
  public static final Comparator<Attribute> ATTRIBUTE_NAME_COMPARATOR = new Comparator<Attribute>() {
    public int compare(Attribute a1, Attribute a2) {
      return a1.getQualifiedName().compareTo(a2.getQualifiedName());
    }
  };

  /**
   * Starts from the inherited format and is replaced by the Format constructor and setFormat. The
   * expanded layout reads its indent and line separator from here.
   */
  private Format userFormat = getFormat();
  /**
   * Off by default. Attributes are then sorted but stay on the tag's line, each preceded by a
   * space.
   */
  private boolean expandAttributes;

  public SortedOutputter() {
    super();
  }

  public SortedOutputter(Format format) {
    super(format);
    userFormat = format;
  }

  public SortedOutputter(XMLOutputter that) {
    super(that);
  }

  public void setFormat(Format newFormat) {
    super.setFormat(newFormat);
    userFormat = newFormat;
  }

  /**
   * Wraps the output during expanded printing. It matches whole strings and adds line breaks
   * around them. Other strings and single chars pass through unchanged.
   */
  private class LevelWriter extends FilterWriter {

    /**
     * Depth of the element being printed, set by printElement before each call to the superclass.
     */
    int level;
    /**
     * textOnly marks an element whose children are only text or entity references. textOnlyOpen
     * stays true until that element's closing tag starts.
     */
    private boolean textOnly = false;
    private boolean textOnlyOpen = false;

    LevelWriter(Writer that) {
      super(that);
    }

    void setTextOnly(boolean newTextOnly) {
      textOnly = newTextOnly;
      textOnlyOpen = newTextOnly;
    }

    public void write(String s) throws IOException {
      String indent = userFormat.getIndent();
      if (indent == null) {
        super.write(s);
      } else if (" xmlns".equals(s)) {
        printIndent(out, indent, level + 1);
        super.write("xmlns");
      } else if ("></".equals(s)) {
        textOnlyOpen = false;
        super.write(">");
        printIndent(out, indent, level);
        super.write("</");
      } else if (textOnly && textOnlyOpen && ">".equals(s)) {
        super.write(">");
        printIndent(out, indent, level + 1);
      } else if (textOnly && "</".equals(s)) {
        textOnlyOpen = false;
        printIndent(out, indent, level);
        super.write("</");
      } else {
        super.write(s);
      }
    }

  }

  /**
   * A writer that is already a LevelWriter is reused, so only its level changes. Text-only
   * elements get the text layout. The finally block clears that flag even when printing throws, so
   * later elements are not affected.
   */
  protected void printElement(Writer out, Element element, int level, XMLOutputter.NamespaceStack stack) throws IOException {
    if (expandAttributes) {
      if (!(out instanceof LevelWriter)) {
        out = new LevelWriter(out);
      }
      ((LevelWriter) out).level = level;
      if (hasNonText(element)) {
        super.printElement(out, element, level, stack);
      } else {
        ((LevelWriter) out).setTextOnly(true);
        try {
          super.printElement(out, element, level, stack);
        } finally {
          ((LevelWriter) out).setTextOnly(false);
        }
      }
    } else {
      super.printElement(out, element, level, stack);
    }
  }

  /**
   * Returns true at the first child that is neither Text nor EntityRef. An element with no
   * children returns false and gets the text-only layout.
   */
  @SuppressWarnings("unchecked")
  private boolean hasNonText(Element element) {
    for (Content content : (List<Content>) element.getContent()) {
      if (!(content instanceof Text) && !(content instanceof EntityRef)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Prints an array of Attributes, sorted by name. If expand attributes flag
   * is set, each attribute is printed on a separate line.
   *
   * @param out The writer used to print.
   * @param list List of Attribute objects to be printed.
   * @param element Element owning the attributes.
   * @param stack NamespaceStack containing namespace information for the
   * current scope
   */
  @SuppressWarnings("unchecked")
  protected void printAttributes(Writer out, List list, Element element, XMLOutputter.NamespaceStack stack) throws IOException {
    String indent;
    int attsLevel;
    int i;
    Namespace ns;
    String prefix;
    String uri;
    String value;
    // With no attributes, the expanded layout still writes a line break at the element's depth
    // before the start tag is closed, matching elements that have attributes.
    if (list.isEmpty()) {
      if (expandAttributes && userFormat.getIndent() != null) {
        int level;
        if (out instanceof LevelWriter) {
          level = ((LevelWriter) out).level;
        } else {
          level = 0;
        }
        printIndent(out, userFormat.getIndent(), level);
      }
      return;
    }
    // Sorts a new array, so the element's own attribute list keeps its order.
    Attribute[] attributes = (Attribute[]) list.toArray(new Attribute[list.size()]);
    Arrays.sort(attributes, ATTRIBUTE_NAME_COMPARATOR);
    // Attributes go one level below the element. Without a LevelWriter, the element is taken as
    // depth 0. Outside expansion, indent stays null and attsLevel is not used.
    if (expandAttributes) {
      indent = userFormat.getIndent();
      if (out instanceof LevelWriter) {
        attsLevel = ((LevelWriter) out).level + 1;
      } else {
        attsLevel = 1;
      }
    } else {
      indent = null;
      attsLevel = 1;
    }
    for (i = 0; i < attributes.length; i++) {
      ns = attributes[i].getNamespace();
      prefix = ns.getPrefix();
      // A namespace other than none or xml is declared when the stack maps its prefix to a
      // different URI. Pushing it stops later attributes in that namespace from declaring it
      // again.
      if (!(ns == Namespace.NO_NAMESPACE || ns == Namespace.XML_NAMESPACE)) {
        uri = ns.getURI();
        if (!uri.equals(stack.getURI(prefix))) { // output a new namespace declaration
          out.write(" xmlns");
          if (prefix.length() > 0) {
            out.write(':');
            out.write(prefix);
          }
          out.write("=\"");
          out.write(escapeAttributeEntities(uri));
          out.write('"');
          stack.push(ns);
        }
      }
      if (indent != null) {
        printIndent(out, indent, attsLevel);
      } else {
        out.write(' ');
      }
      if ((prefix != null) && prefix.length() > 0) {
        out.write(prefix);
        out.write(':');
        out.write(attributes[i].getName());
      } else {
        out.write(attributes[i].getName());
      }
      out.write('=');
      out.write('"');
      value = attributes[i].getValue();
      out.write(escapeAttributeEntities(value));
      out.write('"');
    }
    // The final break at the element's own depth puts whatever closes the start tag back at the
    // element's indent. Example: indent "\t" with the element at level 1 puts attributes after two
    // tabs and the close after one.
    if (indent != null) {
      printIndent(out, indent, attsLevel - 1);
    }
  }

  /**
   * Always writes the line separator first. An empty indent, or a height of 0 or less, adds
   * nothing after it. Example: "\t" with height 2 gives the separator plus two tabs.
   */
  private void printIndent(Writer os, String indent, int height) throws IOException {
    os.write(userFormat.getLineSeparator());
    if (indent.length() > 0) {
      for (; height > 0; height--) {
        os.write(indent);
      }
    }
  }

  public boolean isAttributesExpanded() {
    return expandAttributes;
  }

  public void setAttributesExpanded(boolean expandAttributes) {
    this.expandAttributes = expandAttributes;
  }

}
