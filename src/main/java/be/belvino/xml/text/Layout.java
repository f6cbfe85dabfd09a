/*
 * Container blocks whose children are blocks rather than tokens. calc stacks the children
 * vertically below the top inset, giving each child the running character offset and summing their
 * extents and heights; children that fail calc are detached and removed. paint draws the border,
 * then only the children overlapping the clip. save writes an element with this tag and the
 * children's own output when the block's span meets the requested range.
 */
package be.belvino.xml.text;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.jdom.Element;

/**
 * Includes all blocks that handle blocks instead of tokens.
 */
abstract class Layout extends Block {

    Layout(Editor editor, Block parent, String meta) {
        super(editor, parent, meta, null);
    }

    Layout(Editor creator, Element element) {
        super(creator, element);
    }

    @Override
    Element save(Element parent, int from, int to) {
        // Returns null when the range lies entirely outside this block's characters.
        if (from >= start + extent || to < start)return null;
        Element result = new Element(tag);
        parent.addContent(result);
        if (meta != null && meta.length() > 0) result.setAttribute("class", meta);
        for (int i = 0, l = blocks.size(); i < l; i++){
            Block b = blocks.get(i);
            b.save(result, from, to);
        }

        return result;
    }

    @Override
    boolean paint(Graphics2D graphics, Rectangle clip, int start, int end) {
        // The flag is true when the whole block lies within the painted range; a null clip means
        // nothing inside needs painting.
        clip = super.paintBorder(graphics, clip, start <= this.start && end >= this.start + extent);
        if (clip == null) return false;
        for (int i = 0, l = blocks.size(); i < l; i++){
            Block b = blocks.get(i);
            // Children are stacked top to bottom by calc, so the first one below the clip ends the
            // loop.
            if (b.bounds.y >= clip.y + clip.height) {
                break;
            } else if (b.bounds.y + b.bounds.height >= clip.y) {
                b.paint(graphics, clip, start, end);
            }
        }
        return true;
    }

    @Override
    boolean calc(int x, int y, int width, int start) {
        if (!super.calc(x, y, width, start)) return false;
        bounds.setBounds(x, y, width, insets.top);
        this.start = start;
        preferredWidth = MIN_WIDTH;
        extent = 0;
        x += insets.left;
        width = Math.max(MIN_WIDTH, width - (insets.left + insets.right));
        for (int i = 0, l = blocks.size(); i < l; i++){
            Block b = blocks.get(i);
            // Each child starts at this block's start plus the extent already laid out.
            if (b.calc(x, y + bounds.height, width, this.start + extent)) {
                extent += b.extent;
                bounds.height += b.bounds.height;
                preferredWidth = Math.max(preferredWidth, b.preferredWidth);
            } else {
                // Removing a child shifts the list, so i and l step back to avoid skipping the
                // next one.
                b.parent = null;
                blocks.remove(i);
                i--;
                l--;
            }
        }
        bounds.height += insets.bottom;
        // A layout with no content reports failure, so an enclosing Layout removes it as well.
        return extent > 0;
    }
}
