/*
 * Models a container block (body, blockquote, div, li, dd, dl, or a Cell subclass) that holds
 * child blocks. Loading from JDOM first classifies the node's content. Purely inline content
 * becomes a single Para. Content mixing inline items with block elements has each run of loose
 * inline items wrapped in a new p, and the children are then loaded as blocks. On save, a lone p
 * or div child is unwrapped into the container. The Config panel offers structural edits:
 * unquoting, wrapping a selection in blockquote/div/list/dl, unlisting, merging dt and dd, and
 * turning a dd into dt. Its action method rewires parent and blocks links, touches what moved, and
 * returns the block to continue with.
 */
package be.belvino.xml.text;

import be.belvino.atoms.I18n;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import org.jdom.Content;
import org.jdom.Element;

class Simple extends Layout {

  /**
   * Tag names are lowercased before lookup in these sets. An element found in neither set counts
   * as neither inline nor block during the scan.
   */
  private static final HashSet<String> INLINE = new HashSet<String>(Arrays.asList("span", "sup", "sub", "em", "i", "strong", "b", "u", "strike", "a", "img", "map", "br", "input", "select", "textarea", "component"));
  private static final HashSet<String> BLOCK = new HashSet<String>(Arrays.asList("p", "h1", "h2", "h3", "h4", "h5", "h6", "h6", "table", "dl", "ul", "ol", "blockquote", "div"));


  Simple(Editor editor, Block parent, String tag) {
    super(editor, parent, tag);
    // Cell subclasses skip the tag check; every other instance must use one of the listed
    // container tags.
    if (!(this instanceof Cell) && !tag.equals("body") && !tag.equals("blockquote") && !tag.equals("div") && !tag.equals("li") && !tag.equals("dd") && !tag.equals("dl")) {
      throw new IllegalArgumentException("Simple 1: invalid tag " + tag);
    }
  }


  Simple(Editor editor, Element node) {
    this(editor, node, null);
  }


  /**
   * A non-null ptag overrides the element's own tag. A root "html" is accepted and renamed "body",
   * and any other tag outside the container list throws.
   */
  Simple(Editor editor, Element node, String ptag) {
    super(editor, node);

    if (!(this instanceof Cell)) {
      if (ptag == null) {
        ptag = this.tag;
      } else {
        this.tag = ptag;
      }
      if (!ptag.equals("body") && !ptag.equals("blockquote") && !ptag.equals("div") && !ptag.equals("li") && !ptag.equals("dd") && !ptag.equals("dl")) {
        if (this.tag.equals("html")) {
          this.tag = "body";
        } else {
          throw new IllegalArgumentException("Simple 2: invalid tag " + ptag);
        }
      }
    }

    // inline records text or inline elements, and multiline records block elements such as p or
    // table.
    boolean inline = false;
    boolean multiline = false;

    java.util.List content = node.getContent();
    // The scan stops once both an inline item and a block element have been seen, so mixed
    // content is detected wherever its block elements appear.
    for (Iterator iterator = content.iterator(); !(inline && multiline) && iterator.hasNext();) {
      Object object = iterator.next();
      if (object instanceof Element) {
        String tag = ((Element) object).getName();
        if (INLINE.contains(tag.toLowerCase()) || editor.isCustomFormElement((Element) object)) {
          inline = true;
        } else if (BLOCK.contains(tag.toLowerCase())) {
          multiline = true;
        }
      } else if (object instanceof org.jdom.Text) {
        String text = ((org.jdom.Text) object).getTextTrim();
        if (text.length() > 0) {
          if (text.equalsIgnoreCase("<p>HTML</p>")) {
            // drop this literal placeholder text
            iterator.remove();
          } else {
            inline = true;
          }
        }
      }
    }

    // multiline && inline: need to insert all loose inline elements in a paragraph
    if (inline && multiline) {

      // 1. preliminaries
      int index = 0;
      int size = content.size();
      HashSet<Element> newChildren = new HashSet<Element>();

      Element currentParagraph;
      Content currentContent;

      // The loop detaches each text or inline item and appends it to the p just before it if that
      // p was created in this pass; otherwise it inserts a new p at index and steps past it. size
      // is adjusted on every detach and insert so it stays equal to the list length. For example,
      // [text a, b, table, text c] becomes [p(a, b), table, p(c)]. Whitespace-only text is wrapped
      // as well, since this pass does not trim.
      while (index < size) {
        // 2. prepare business
        currentContent = (Content) content.get(index);

        // 3. text chunk are inline elements
        if (currentContent instanceof org.jdom.Text) {
          currentContent.detach();
          --size;

          if (index > 0 && newChildren.contains(content.get(index - 1))) {
            currentParagraph = (Element) content.get(index - 1);
          } else {
            currentParagraph = new Element("p");
            content.add(index++, currentParagraph);

            ++size;
            newChildren.add(currentParagraph);
          }
          currentParagraph.addContent(currentContent);
          continue;
        }

        // 4. inline elements
        if (currentContent instanceof Element) {
          String tag = ((Element) currentContent).getName();

          if (INLINE.contains(tag.toLowerCase()) || editor.isCustomFormElement((Element) currentContent)) {
            currentContent.detach();
            --size;

            if (index > 0 && newChildren.contains(content.get(index - 1))) {
              currentParagraph = (Element) content.get(index - 1);
            } else {
              currentParagraph = new Element("p");
              content.add(index++, currentParagraph);

              ++size;
              newChildren.add(currentParagraph);
            }
            currentParagraph.addContent(currentContent);
            continue;
          }
        }
        ++index;
      }

      // Clearing inline sends the now normalized node down the child-loading path below.
      inline = false;
    }

    // build simple with only a paragraph
    if (inline) {
      // The Para is built from the whole node, so all of its inline content becomes this one
      // paragraph.
      Para paragraph = new Para(editor, node, "p");
      this.blocks.add(paragraph);
      paragraph.parent = this;
    }

    // build simple will all possible inner complex blocks (para or simple or ...)
    else {
      for (Element child : (java.util.List<Element>) node.getChildren()) {
        Block block = null;
        if (!child.getName().equals("hr")) {
          block = Block.load(editor, child, false);
        } else {
          Para p = new Para(editor, new Element("p"), "p");
          p.spans.add(new Text(p, String.valueOf('\u00fe'), StyleDefinition.NULL_STYLE, null, null, null, null));
          block = p;
        }
        if (block != null) {
          this.blocks.add(block);
          block.parent = this;
        }
      }
      // A container never stays empty; it gets one empty paragraph.
      if (this.blocks.isEmpty()) {
        this.blocks.add(new Para(editor, this, "p", null, ""));
      }
    }
  }


  Element save(Element into, int pstart, int pend) {
    Element built = super.save(into, pstart, pend);
    if (built != null) {
      // When a non-body element saves to exactly one content node, and that node is a p or div
      // with no class or the same class, its content is moved up and the wrapper removed. For
      // example, <li><p>x</p></li> becomes <li>x</li>.
      if (!tag.equals("body") && built.getContent().size() == 1) {
        java.util.List children = built.getChildren();
        if (children.size() == 1) {
          Element child = (Element) children.get(0);
          boolean parag = child.getName().equals("p") || child.getName().equals("div");
          boolean classok = child.getAttribute("class") == null || StringHelper.equals(child.getAttributeValue("class"), built.getAttributeValue("class"));
          if (parag & classok) {
            JDomHelper.moveContent(child, built);
            child.detach();
          }
        }
      }
    }
    return built;
  }


  void fill(JPanel panel, BlockInfo info) {
    new Config(editor, panel, info);
  }


  private final class Config extends AbstractConfig {
    Config(Editor editor, JPanel panel, BlockInfo info) {
      super(editor, panel, info);

      panel.setLayout(new BorderLayout());

      ButtonGroup group = new ButtonGroup();
      JPanel subpanel = new JPanel(new GridLayout(0, 1));
      panel.add(subpanel, BorderLayout.CENTER);

      if (Simple.this.tag.equals("blockquote") || Simple.this.tag.equals("div")) {
        group.add(create(subpanel, "p"));
      } else {
        if (Simple.this.tag.equals("dl") || Simple.this.tag.equals("li")) {
          group.add(create(subpanel, "p"));
        } else if (Simple.this.tag.equals("dd")) {
          group.add(create(subpanel, "dt"));
        }

        // A dl with a multi-item selection offers only merge; every other case offers the wrapping
        // choices.
        if (Simple.this.tag.equals("dl") && info.son1 < info.son2) {
          group.add(create(subpanel, "MERGE", I18n.AToms.tr("Fusionner")));
        } else {
          group.add(create(subpanel, "blockquote"));
          group.add(create(subpanel, "div"));
          group.add(create(subpanel, "ul"));
          group.add(create(subpanel, "ol"));
          group.add(create(subpanel, "dl"));
        }
      }
    }

    protected Block action(String tag) {
      Block block = null;

      // unquote delete itself and replace blocks into his parent
      if (tag.equals("p") && (Simple.this.tag.equals("blockquote") || Simple.this.tag.equals("div"))) {
        // Unquoting removes this container and inserts its blocks at its old index in reverse,
        // which keeps their order. It returns the first moved block, or the parent if there were
        // none.
        int place = Simple.this.parent.blocks.indexOf(Simple.this);
        Simple.this.touch();

        Simple.this.parent.blocks.remove(place);

        Block last = Simple.this.parent;
        for (int i = Simple.this.blocks.size() - 1; i >= 0; i--) {
          final Block b = last = Simple.this.blocks.remove(i);
          Simple.this.parent.blocks.add(place, b);
          b.parent = Simple.this.parent;
          b.touch();
        }
        Simple.this.parent = null;

        return last;
      }

      if (tag.equals("blockquote") || tag.equals("div")) {
        block = new Simple(Simple.this.editor, Simple.this, tag);
      }

      else if (tag.equals("dl")) {
        block = new Simple(Simple.this.editor, Simple.this, tag);
      } else if (tag.equals("ul") || tag.equals("ol")) {
        block = new List(Simple.this.editor, Simple.this, tag);
      } // unlist transform each list (List) into a paragraph
      else if (tag.equals("p") && Simple.this.tag.equals("li")) {
        // Unlisting one li splits its list. Items after it move into a new list2 placed after
        // list1, this li's blocks go between the two lists, and the li itself is dropped. For
        // example, with list1 [A, B, C] and this=B, the result is list1 [A], B's blocks, list2
        // [C]. Any list left empty is removed.
        List list1 = (List) Simple.this.parent;
        Block gramma = list1.parent;

        int place = gramma.blocks.indexOf(list1);
        List list2 = new List(Simple.this.editor, gramma, list1.tag);
        gramma.blocks.add(place + 1, list2);

        Block last = gramma;

        for (int i = Simple.this.blocks.size() - 1; i >= 0; i--) {
          final Block b = last = Simple.this.blocks.remove(i);
          b.parent = gramma;
          gramma.blocks.add(place + 1, b);
          b.touch();
        }

        // Items are popped from the end of list1 and pushed onto the front of list2 until this li
        // is reached; this li is removed too but not re-added.
        for (int i = list1.blocks.size() - 1; i >= 0; i--) {
          Simple simple = (Simple) list1.blocks.remove(i);
          simple.parent = null;

          if (simple == Simple.this) {
            break;
          }

          simple.parent = list2;
          list2.blocks.add(0, simple);
          simple.touch();
        }

        if (list1.blocks.isEmpty()) {
          list1.parent = null;
          gramma.blocks.remove(list1);
        }

        if (list2.blocks.isEmpty()) {
          list2.parent = null;
          gramma.blocks.remove(list2);
        }

        return last;
      } // unlist transform each cell (dl) into a paragraph
      else if (tag.equals("p") && Simple.this.tag.equals("dl")) {
        // Unlisting a dl puts the children of each dd in place of the dl and retags every other
        // child (dt) as "p", keeping the original order through reverse insertion.
        Simple.this.touch();

        int place = Simple.this.parent.blocks.indexOf(Simple.this);
        Simple.this.parent.blocks.remove(place);

        Block last = Simple.this.parent;
        for (int i = Simple.this.blocks.size() - 1; i >= 0; i--) {
          Block blockDl = Simple.this.blocks.remove(i);
          if (blockDl.tag.equals("dd")) {
            // extract all children of dd
            blockDl.parent = null;
            for (int j = blockDl.blocks.size() - 1; j >= 0; j--) {
              Block b = blockDl.blocks.remove(j);
              Simple.this.parent.blocks.add(place, b);
              b.parent = Simple.this.parent;
              b.touch();
              last = Simple.this.parent;
            }
          } else {
            last = blockDl;
            blockDl.tag = "p";
            Simple.this.parent.blocks.add(place, blockDl);
            blockDl.parent = Simple.this.parent;
            blockDl.touch();
          }
        }
        Simple.this.parent = null;

        return last;
      } // merge the selected dt and dd into a single dd
      else if (tag.equals("MERGE") && Simple.this.tag.equals("dl")) {
        // The selected range son1..son2 is replaced by one new dd at son1. A dt becomes a p inside
        // it, and the contents of a dd are moved in; inserting at the front while walking
        // backwards keeps the order. block stays null, so this path returns this dl.
        Simple.this.touch();

        Simple dd = new Simple(Simple.this.editor, Simple.this, "dd");

        for (int i = info.son2; i >= info.son1; i--) {
          Block subBlock = Simple.this.blocks.remove(i);
          if (subBlock.tag.equals("dt")) {
            // case dt out of a dd
            subBlock.parent = dd;
            subBlock.tag = "p";
            dd.blocks.add(0, subBlock);
            subBlock.touch();
          } else if (subBlock.tag.equals("dd")) {
            // case merge dd inside a dl
            subBlock.parent = null;
            for (int j = subBlock.blocks.size() - 1; j >= 0; j--) {
              Block block1 = subBlock.blocks.remove(j);
              block1.parent = dd;
              dd.blocks.add(0, block1);
              block1.touch();
            }
          }
        }

        Simple.this.blocks.add(info.son1, dd);
        dd.touch();
      } // switch between dt and dd
      else if (tag.equals("dt") && Simple.this.tag.equals("dd")) {
        // Each child of this dd is retagged "dt" and placed at the dd's old position, and the dd
        // is removed. The method returns the first child, or the parent if there were none.
        int place = Simple.this.parent.blocks.indexOf(Simple.this);
        Simple.this.touch();

        Simple.this.parent.blocks.remove(place);

        Block dt = Simple.this.parent;
        for (int i = Simple.this.blocks.size() - 1; i >= 0; i--) {
          dt = Simple.this.blocks.remove(i);
          Simple.this.parent.blocks.add(place, dt);
          dt.parent = Simple.this.parent;
          dt.tag = "dt";
          dt.touch();
        }

        Simple.this.parent = null;
        return dt;
      } else {
        return null;
      }
      // The selected children son2 down to son1 are moved into the new block at index 0, which
      // preserves their order, and the block then takes their place at son1. For a dl, an even
      // offset from son1 becomes a dt and an odd offset is wrapped in a dd, so son1=2 and son2=5
      // give dt, dd, dt, dd. For ul/ol each child is wrapped in its own li.
      if (block != null) {
        for (int i = info.son2; i >= info.son1; i--) {
          Block moved = Simple.this.blocks.remove(i);
          if (tag.equals("dl")) {
            if (((i - info.son1) & 0x1) == 1) {
              Simple dd = new Simple(Simple.this.editor, block, "dd");
              dd.blocks.add(moved); // as child of dd
              moved.parent = dd;
              moved.touch();
              block.blocks.add(0, dd);
            } else {
              moved.tag = "dt";  // switch to dt
              moved.parent = block; // keep as child of current dl
              moved.touch();
              block.blocks.add(0, moved);
            }
          } else if (tag.equals("ul") || tag.equals("ol")) {
            Simple li = new Simple(Simple.this.editor, block, "li");
            li.blocks.add(moved); // as child of li
            moved.parent = li;
            moved.touch();
            block.blocks.add(0, li);
          } else {
            moved.parent = block;
            moved.touch();
            block.blocks.add(0, moved);
          }
        }
        Simple.this.blocks.add(info.son1, block);
        return block;
      } else {
        return Simple.this;
      }
    }
  }
}
