/*
 * Models an ordered ("ol") or unordered ("ul") list block whose items are "li" Simple blocks,
 * either loaded from a JDOM element or built empty. Painting runs the Layout paint first and then
 * draws a marker to the left of each item: "- " for ul, or a running number for ol. The inner
 * Config panel offers switching the list type, unlisting into plain paragraphs, or merging a
 * selected range of items. Its action method rewires the parent and blocks links, calls touch on
 * what moved, and returns the block the editor should continue with.
 */
package be.belvino.xml.text;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import org.jdom.Element;

final class List extends Layout {

  List(Editor editor, Block parent, String tag) {
    super(editor, parent, tag);
    if (!tag.equals("ol") && !tag.equals("ul")) {
      throw new IllegalArgumentException("List 1: invalid tag " + tag);
    }
  }

  List(Editor editor, Element node) {
    super(editor, node);

    if (!tag.equals("ol") && !tag.equals("ul")) {
      throw new IllegalArgumentException("List 2: invalid tag " + tag);
    }

    // Only children that load as a block tagged "li" are kept, and each one is reparented to this
    // list; anything else is dropped.
    for (Element child : (java.util.List<Element>) node.getChildren()) {
      Block block = Block.load(editor, child, false);
      if (block != null && block.tag.equals("li")) {
        block.parent = this;
        this.blocks.add(block);
      }
    }

    // An empty list gets one li holding an empty paragraph, so a loaded list always has at least
    // one item to edit.
    if (this.blocks.isEmpty()) {
      Simple simple = new Simple(editor, this, "li");
      simple.blocks.add(new Para(editor, simple, "p", null, ""));
      this.blocks.add(simple);
    }
  }

  void fill(JPanel panel, BlockInfo info) {
    new Config(editor, panel, info);
  }

  /**
   * Markers are drawn only when the superclass reports that it painted, and the clip is restored
   * first because that painting may have changed it.
   */
  boolean paint(Graphics2D g, Rectangle clip, int between, int left) {
    if (super.paint(g, clip, between, left)) {
      g.setClip(clip);

      char[] prefix = null;
      if (!tag.equals("ol")) {
        prefix = "- ".toCharArray();
      }

      for (int i = 0, size = blocks.size(); i < size; i++) {
        if (tag.equals("ol")) {
          // Numbers are rebuilt for each item and are 1-based, so the item at index 2 gets "3. ".
          prefix = (i + 1 + ". ").toCharArray();
        }

        Block block = blocks.get(i);

        // The marker is right-aligned against the item's left edge by starting it at bounds.x
        // minus its width, with the baseline at the top inset plus leading plus ascent.
        int width = block.graphic.charsWidth(prefix, 0, prefix.length);

        int leading = block.graphic.metrics.getLeading();
        int ascent = block.graphic.metrics.getAscent();
        int descent = block.graphic.metrics.getMaxDescent();

        int y = block.bounds.y + block.insets.top;
        block.graphic.draw(g, clip, prefix, 0, prefix.length, block.bounds.x - width, y + leading + ascent, width, y, y + leading + ascent + descent, 0, 0, block.graphic);
      }

      return true;
    } else {
      return false;
    }
  }


  private final class Config extends AbstractConfig {

    Config(Editor editor, JPanel panel, BlockInfo info) {
      super(editor, panel, info);

      ButtonGroup group = new ButtonGroup();
      JPanel subpanel = new JPanel(new GridLayout(0, 1));
      panel.add(subpanel, BorderLayout.CENTER);

      // Only the other list type is offered, together with unlisting; merge appears only when more
      // than one item is selected (son1 < son2).
      if (List.this.tag.equals("ol")) {
        group.add(create(subpanel, "ul"));
      }
      if (List.this.tag.equals("ul")) {
        group.add(create(subpanel, "ol"));
      }
      group.add(create(subpanel, "p"));
      if (info.son1 < info.son2) {
        group.add(create(subpanel, "MERGE"));
      }
    }

    protected Block action(String tag) {
      // switch list type
      if (tag.equals("ol") || tag.equals("ul")) {
        List.this.tag = tag;
        return List.this;
      }

      // unlist transform each cell (Simple) into a paragraph
      if (tag.equals("p")) {
        List.this.touch();
        Block last;

        // The list is removed from its parent, and the item blocks are inserted at its old index.
        // Items and blocks are walked backwards while inserting at a fixed place, which keeps the
        // original order. The returned last is therefore the first block of the first item, or the
        // list itself if no blocks moved.
        int place = List.this.parent.blocks.indexOf(List.this);
        List.this.parent.blocks.remove(place);
        last = List.this;
        for (int i = List.this.blocks.size() - 1; i >= 0; i--) {
          Simple simple = (Simple) List.this.blocks.remove(i);
          simple.parent = null;
          for (int j = simple.blocks.size() - 1; j >= 0; j--) {
            Block block = simple.blocks.remove(j);
            List.this.parent.blocks.add(place, last = block);
            block.parent = List.this.parent;
            block.touch();
          }
        }
        List.this.parent = null;

        return last;
      }

      // merge all cells (ie simple) into the first of them
      if (tag.equals("MERGE")) {
        List.this.touch();
        // Items son2 down to son1+1 are emptied into simple1 at its original size, so they are
        // appended in order. For example, with son1=0 and son2=2, item 2's blocks go in first and
        // item 1's blocks are then inserted before them.
        Simple simple1 = (Simple) List.this.blocks.get(info.son1);
        int place = simple1.blocks.size();
        for (int i = info.son2; i >= info.son1 + 1; i--) {
          Simple simple2 = (Simple) List.this.blocks.remove(i);
          simple2.parent = null;
          for (int j = simple2.blocks.size() - 1; j >= 0; j--) {
            Block block = simple2.blocks.remove(j);
            simple1.blocks.add(place, block);
            block.parent = simple1;
            block.touch();
          }
        }
        return simple1;
      }

      return null;
    }
  }
}
