/*
 * Block is the abstract node of the editor's layout tree. Each node keeps its children in blocks,
 * a parent link, pixel bounds with insets, and a position range that starts at start and covers
 * extent positions. Lookups by position or by point descend the children from last to first and
 * return the first non-null hit. delete, getInfo and changeStyle also recurse through the
 * children. touch marks a block and its ancestors dirty, so that the next calc reloads the style
 * from the editor's CSS and merges it with parent.mergedStyle, which must already be computed.
 * load maps a JDOM element name to a concrete subclass.
 */
package be.belvino.xml.text;

import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.ToolkitHelper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom.Element;

/**
 * Subclasses supply paint and save; the base class gives the tree walks, hit tests, border
 * painting and style refresh that they share.
 */
abstract class Block {
    static final int MIN_WIDTH = 16;
    final Editor editor;
    Block parent;
    /**
     * Starts at the origin with size 320x240 until layout changes it, and preferredWidth copies
     * this initial width of 320.
     */
    final Rectangle bounds = new Rectangle(320, 240);
    final Insets insets = new Insets(0, 0, 0, 0);
    /**
     * Set by touch and cleared only by calc after the merged style and graphic have been rebuilt.
     */
    boolean dirty;
    /**
     * A position p belongs to this block when start <= p < start + extent; for example, start 10
     * with extent 5 covers positions 10 to 14.
     */
    int start, extent; // position range
    int preferredWidth = bounds.width;
    /**
     * Searches scan this list from the end, so a later child wins over an earlier one when both
     * match.
     */
    final ArrayList<Block> blocks = new ArrayList<Block>(4);

    String tag;
    String meta;
    StyleDefinition style, mergedStyle;
    GraphicStyle graphic;

    Block(Editor editor, Block parent, String tag, StyleDefinition style) {
        // The parent must share this editor, and the tag must not be null; a null style falls back
        // to NULL_STYLE.
        if (parent != null && editor != parent.editor)
            throw new RuntimeException("editor does not match");
        this.editor = editor;
        if (tag == null)
            throw new NullPointerException("tag");
        this.parent = parent;
        this.tag = tag;
        this.style = style != null ? style : StyleDefinition.NULL_STYLE;
        // Marks this block and its not-yet-dirty ancestors dirty, so the first calc loads the
        // style.
        touch();
    }

    Block(Editor editor, Element element) {
        // The lowercased element name becomes the tag; the block starts without a parent.
        this(editor, null, element.getName().toLowerCase(), null);
        String metaClass = element.getAttributeValue("class");
        // A non-empty class attribute becomes meta, which selects the ".meta" and "tag.meta" CSS
        // rules and gives the block a dotted border.
        if (metaClass != null && metaClass.length() > 0) meta = metaClass;
    }

    /**
     * Checks if the given point is inside the rect but outside the insets
     *
     * @param x the x coordinate of the point to check.
     * @param y the y coordinate of the point to check.
     * @return true if contains.
     */
    boolean containsNoInsets(int x, int y) {
        // Example: with bounds (0,0,100,50) and all insets 5, the point (4,10) gives false, (5,5)
        // gives true and (95,10) gives false.
        return
                // the rect contains the point
                bounds.contains(x, y) &&
                        // but it does not contain the top inset zone
                        y >= bounds.y + insets.top &&
                        // and its does not contain the bottom inset zone
                        y < bounds.y + bounds.height - insets.bottom &&
                        // but it does not contain its left inset zone
                        x >= bounds.x + insets.left &&
                        // and it does not contain its right inset zone
                        x < bounds.x + bounds.width - insets.right;
    }

    // refresh the merged style and graphics when dirty
    boolean calc(int left, int top, int width, int height) {
        if (dirty) {
            // Looks up the CSS rules for this tag and meta before any parent merge.
            mergedStyle = editor.getCSS().get(tag, meta);
            // Insets come from the block's own margin and border width, taken before the style is
            // merged with the parent.
            setMargin(mergedStyle.getMargin(), mergedStyle.getBorderWidth());
            if (parent != null)
                mergedStyle = mergedStyle.mergeWithParent(parent.mergedStyle);
            graphic = mergedStyle.getStyleGraphics();
            dirty = false;
        }
        // The base version always reports true.
        return true;
    }

    void setMargin(Insets margin, int borderWidth) {
        // Each inset is the margin plus the border width; for example, a left margin of 4 with a
        // border of 1 gives a left inset of 5.
        this.insets.left = margin.left + borderWidth;
        this.insets.top = margin.top + borderWidth;
        this.insets.right = margin.right + borderWidth;
        this.insets.bottom = margin.bottom + borderWidth;
    }

    // returns null if not intersecting the given clipRect
    Rectangle paintBorder(Graphics2D g, Rectangle clipRect, boolean batchMode) {
        // A null return tells the caller that the block lies outside the clip and nothing was
        // drawn.
        if (!bounds.intersects(clipRect))
            return null;
        Rectangle ir = bounds.intersection(clipRect);
        // All later fills and strokes are limited to the visible part of this block.
        g.setClip(ir);
        Color borderColor = null;
        // A border is drawn only when the block spans more than one position and the editor shows
        // symbols.
        if (extent > 1 && editor.showSymbols) {
            borderColor = meta != null ? graphic.middleColor : graphic.lightColor; // fill borders
            // When editing with a current selection, the selected ancestor and the children it
            // covers get stronger border colours.
            if (editor.isEditable() && editor.toolbar.blockInfo != null) {
                BlockInfo blockInfo = editor.toolbar.blockInfo;
                if (blockInfo.ancestor == this) { // selected tag gets a darkened border
                    borderColor = graphic.middleColor;
                } else {
                    // son1 and son2 are checked against the child count before they are used to
                    // index blocks.
                    int childs = blockInfo.ancestor.blocks.size();
                    if ((blockInfo.son1 >= 0 && blockInfo.son1 < childs && blockInfo.ancestor.blocks.get(blockInfo.son1) == this)
                            || (blockInfo.son2 >= 0 && blockInfo.son2 < childs && blockInfo.ancestor.blocks.get(blockInfo.son2) == this)) {
                        borderColor = graphic.foreground; // selected tag children get a foreground border
                        if (blockInfo.son1 != blockInfo.son2) batchMode = true; // fill children background
                    }
                }
            }
        }
        // Batch mode with symbols shown paints the light colour; otherwise the block's own
        // background is used.
        Color color = batchMode && editor.showSymbols ?
                graphic.lightColor :
                graphic.background;
        // Skips the fill when the parent's background already has this colour, because the
        // parent's fill covers the area.
        if (parent == null || !parent.graphic.background.equals(color)) {
            g.setColor(color);
            g.fill(ir);
        }
        if (borderColor != null) {
            g.setColor(borderColor);
            // Blocks with a meta class get a dotted outline, and the stroke is reset to solid
            // afterwards.
            if (meta != null) g.setStroke(GraphicStyle.STROKE_DOTTED);
            // Outlines the inner area one pixel outside the insets; with bounds (0,0,100,50) and
            // insets 5, this is drawRect(4,4,92,42).
            g.drawRect(bounds.x + insets.left - 1, bounds.y + insets.top - 1,
                    bounds.width - (insets.left + insets.right) + 2,
                    bounds.height - (insets.top + insets.bottom) + 2);
            if (meta != null) g.setStroke(GraphicStyle.STROKE_SOLID);
        }
        return ir;
    }

    abstract boolean paint(Graphics2D g, Rectangle clipRect, int dX, int dY);

    void fill(JPanel infoPanel, BlockInfo blockInfo) {
        // The label shows toString followed by both selection spans.
        infoPanel.add(new JLabel(toString() + "," + blockInfo.span1 + "," + blockInfo.span2));
    }

    SpanItem find(int position) {
        // Positions outside the half-open range end the search at once; with no matching child,
        // the base class returns null.
        if (position < start || position >= start + extent) return null;
        for (int i = blocks.size() - 1; i >= 0; --i) {
            SpanItem span = blocks.get(i).find(position);
            if (span != null) return span;
        }
        return null;
    }

    Span findSpan(Point origin, boolean before) {
        // Checks the whole bounds including insets, then asks the children from last to first.
        if (!bounds.contains(origin)) return null;
        for (int i = blocks.size() - 1; i >= 0; --i) {
            Span span = blocks.get(i).findSpan(origin, before);
            if (span != null) return span;
        }
        return null;
    }

    Block findBlock(Point origin) {
        if (!bounds.contains(origin)) return null;
        for (int i = blocks.size() - 1; i >= 0; --i) {
            Block block = blocks.get(i).findBlock(origin);
            if (block != null) return block;
        }
        // When no child contains the point, this block is the deepest block that contains it.
        return this;
    }

    Picture findPictureAt(int position) {
        if (position < start || position >= start + extent) return null;
        for (int i = blocks.size() - 1; i >= 0; --i) {
            Picture picture = blocks.get(i).findPictureAt(position);
            if (picture != null) return picture;
        }
        return null;
    }

    int find(int x, int y, Point pt) {
        if (!bounds.contains(x, y)) return -1;
        // we do not use the containsNoInsets test which would be too restrictive here
        // when searching for the nearest position near the clicking point (x,y)
        if (x < bounds.x + insets.left) x = bounds.x + insets.left;
        else if (x >= bounds.x + bounds.width - insets.right)
            x = bounds.x + bounds.width - insets.right - 1;
        // Clamps the point into the inner area. With bounds (0,0,100,50) and insets 5, a click at
        // (2,48) becomes (5,44), and pt reports this adjusted point.
        if (y < bounds.y + insets.top) y = bounds.y + insets.top;
        else if (y >= bounds.y + bounds.height - insets.bottom)
            y = bounds.y + bounds.height - insets.bottom - 1;
        pt.setLocation(x, y); // x and y are now inside the insets limits
        for (int i = blocks.size() - 1; i >= 0; --i) {
            int pos = blocks.get(i).find(x, y, pt);
            if (pos != -1) return pos;
        }
        return -1;
    }

    void getInfo(TextInfo infos, int startPosition, int endPosition) {
        // Only blocks whose range overlaps the interval from startPosition to endPosition pass
        // their info on.
        if (startPosition >= start + extent || endPosition <= start) return;
        for (int i = blocks.size() - 1; i >= 0; --i)
            blocks.get(i).getInfo(infos, startPosition, endPosition);
    }

    void changeStyle(int selectionStart, int selectionEnd, int caret, String nonNull, String nonEmpty, String spanClasses, String divClasses) {
        if (selectionEnd >= start + extent || caret <= start) return;
        for (int i = blocks.size() - 1; i >= 0; --i)
            blocks.get(i).changeStyle(selectionStart, selectionEnd, caret, nonNull, nonEmpty, spanClasses, divClasses);
    }

    abstract Element save(Element parent, int startPosition, int endPosition);

    /**
     * Gathers components from every descendant; the base class adds none of its own.
     */
    void findComponents(Set<JComponent> components) {
        int size = blocks.size();
        for (int i = 0; i < size; i++) {
            Block son = blocks.get(i);
            son.findComponents(components);
        }
    }

    /**
     * Returns the same list it was given, after each descendant has added its items.
     */
    java.util.List<Form.Item> findFormItems(java.util.List<Form.Item> formItems, boolean validated) {
        int size = blocks.size();
        for (int i = 0; i < size; i++) {
            Block son = blocks.get(i);
            son.findFormItems(formItems, validated);
        }
        return formItems;
    }

    /**
     * Returns true when the parent should drop this block. A block without overlap is left
     * untouched and returns false.
     */
    boolean delete(int startPosition, int endPosition) {
        if (endPosition <= start || startPosition >= start + extent) return false;
        touch();
        // A non-root block that lies wholly inside the deleted range loses all its children and
        // asks to be removed. The root instead goes through the child loop.
        if (startPosition <= start && endPosition >= start + extent && parent != null) {
            blocks.clear();
            return true;
        }
        for (int i = 0, size = blocks.size(); i < size; ) {
            Block block = blocks.get(i);
            // The index advances only when a child stays, because removing a child shifts the next
            // one into slot i. A removed child is detached from this block.
            if (block.delete(startPosition, endPosition)) {
                blocks.remove(i);
                block.parent = null;
                size--;
            } else i++;
        }
        // A block whose children are all gone reports itself as removable too.
        return blocks.isEmpty();
    }

//
// helpers
//

    static boolean intersects(Rectangle clipRect, int x, int y, int width, int height) {
        // The comparisons are strict, so rectangles that only touch do not intersect; for example,
        // a clip at (0,0,10,10) and x = 10 gives false.
        return y < clipRect.y + clipRect.height && clipRect.y < y + height
                && x < clipRect.x + clipRect.width && clipRect.x < x + width;
    }

    final void touch() {
        // Climbs the parent chain and stops at the first block that is already dirty. When it
        // reaches the root, it also touches the editor's span.
        for (Block block = this; block != null && !block.dirty; block = block.parent) {
            block.dirty = true;
            if (block.parent == null && block.editor.getSpan() != null)
                block.editor.getSpan().touch();
        }
    }

    /**
     * Marks this block, its ancestors and every descendant dirty.
     */
    final void touchAll() {
        touch();
        for (int i = 0, size = blocks.size(); i < size; i++) {
            Object son = blocks.get(i);
            if (son instanceof Block)
                ((Block) son).touchAll();
        }
    }

    final Block previous() {
        if (parent == null) return null;
        // Both sibling lookups use indexOf in the parent and return null for the first or last
        // child, and for a block with no parent.
        int index = parent.blocks.indexOf(this);
        if (index <= 0) return null;
        return parent.blocks.get(index - 1);
    }

    final Block next() {
        if (parent == null) return null;
        int index = parent.blocks.indexOf(this);
        if (index >= parent.blocks.size() - 1) return null;
        return parent.blocks.get(index + 1);
    }

    void indent(PrintStream out, int n) {
        for (int i = 0; i < n; i++) out.print(' ');
    }

    boolean isParentOf(Block son) {
        // Also true when son is this block itself, so this tests ancestor-or-self.
        while (son != null) {
            if (son == this) return true;
            son = son.parent;
        }
        return false;
    }

    static Block commonAncestorOf(Block block1, Block block2) {
        // Climbs from block1 until it is an ancestor of block2 or of block2 itself. The result is
        // null when the two blocks lie in different trees.
        while (block1 != null) {
            if (block1.isParentOf(block2)) break;
            block1 = block1.parent;
        }
        return block1;
    }

    public String toString() {
        return tag + ":[" + start + "," + (start + extent) + "]";
    }

    static Block load(Editor editor, Element element, boolean reset) {
        String name = element.getName().toLowerCase();
        // Dispatches on the lowercased element name. A null result means that no block is built,
        // as for col and metas, so callers must handle null.
        if (name.equals("table")) return new Table(editor, element);
        if (name.equals("td") || name.equals("th")) return new Cell(editor, element);
        if (name.equals("col")) return null;
        if (name.equals("p") || name.equals("dt")
                || name.equals("h1") || name.equals("h2") || name.equals("h3")
                || name.equals("h4") || name.equals("h5") || name.equals("h6"))
            return new Para(editor, element, name);
        if (name.equals("dl") || name.equals("dd")
                || name.equals("li") || name.equals("body") || name.equals("html")
                || name.equals("blockquote") || name.equals("div")) {
            // A div-like element whose type attribute in that namespace is "embed" becomes
            // EmbedCode instead of Simple.
            if ("embed".equals(element.getAttributeValue("type", ATomsNamespaceHelper.NAMESPACE)))
                return new EmbedCode(editor, element);
            return new Simple(editor, element, name);
        }
        if (name.equals("ul") || name.equals("ol")) return new List(editor, element);
        if (name.equals("anchor"))
            return new Special(editor, element, ToolkitHelper.getIcon("images/chain.gif"), element.getAttributeValue("name"));
        if (name.equals("metas")) return null;
        // With reset set, an unknown tag becomes a body block. Otherwise the tag is reported on
        // standard output and yields UnknownBlock or null, depending on the editor.
        if (reset) return new Simple(editor, element, "body");
        System.out.println("Block: unknown tag " + name);
        if (editor.getAcceptUnknown())
            return new UnknownBlock(editor, element);
        return null;
    }
}
