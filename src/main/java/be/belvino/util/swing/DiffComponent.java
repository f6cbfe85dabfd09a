/*
 * Shows two texts side by side with their differences marked. The set methods read each text into
 * lines, cutting long lines into pieces of at most split characters, and load those lines into
 * both text areas. They then build a longest-common-subsequence table whose backtrace becomes a
 * list of blocks: equal, left-only, right-only or changed runs of lines. That block list is the
 * shared state that every painter reads: the text areas shade block rows, the middle Panel joins
 * matching blocks with lines, and the two Tracks draw a whole-text marker strip. One vertical
 * scroll bar, counted in tenths of a right-hand line, drives both texts through move2To, and caret
 * moves, wheel turns and track clicks all end in that bar or in move1To/move2To.
 */
package be.belvino.util.swing;

import be.belvino.awt.Utils;
import be.belvino.util.StringHelper;
import be.belvino.util.jdom.SortedOutputter;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Line2D;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;

import org.jdom.Document;
import org.jdom.output.Format;

public class DiffComponent extends JPanel {
  
  /**
   * Translucent fill colors by block type: the BACK_ADD constant marks left-only blocks (type -1),
   * BACK_REMOVE right-only blocks (type +1), BACK_CHANGE changed blocks (type 2), and BACK_SAME
   * the unchanged block holding the focused caret line.
   */
  private static final Color COLOR_BACK_ADD      = new Color(0x60ff6060, true);
  private static final Color COLOR_BACK_REMOVE   = new Color(0x6060ff60, true);
  private static final Color COLOR_BACK_CHANGE   = new Color(0x60ffff60, true);
  private static final Color COLOR_BACK_SAME     = new Color(0x60e0e0e0, true);
  
  /**
   * Outline and connector colors, paired with the fill colors above by block type; black replaces
   * them for the block that holds the caret line of the focused text area.
   */
  private static final Color COLOR_FRONT_ADD     = new Color(0xa0ff2020, true);
  private static final Color COLOR_FRONT_REMOVE  = new Color(0xa020ff20, true);
  private static final Color COLOR_FRONT_CHANGE  = new Color(0xa0ffc020, true);
  private static final Color COLOR_FRONT_SAME    = new Color(0xa0000000, true);
  
  private static final BasicStroke STROKE = new BasicStroke(2f);
  /**
   * Single line shape reused by each drawArrow call instead of allocating one per segment.
   */
  private static final Line2D.Float LINE  = new Line2D.Float();
  private static final int SCALE = 10;
  /**
   * Arrowhead size passed to drawArrow; zero makes every connector a plain line.
   */
  private static final float ARROW = 0;

  private final SortedOutputter outputter;
  private final DiffTextArea ta1;
  private final DiffTextArea ta2;
  private final JScrollBar scroll;
  private final Panel panel;
  private final Track trackL;
  private final Track trackR;
  private final int split;  // Maximum line length (cut line in pieces)
  /**
   * Pixel height of one text row, used by all painters and by move1To/move2To to turn line numbers
   * into y coordinates.
   */
  private final int rowHeight;
  /**
   * Diff result, rebuilt by each set call; when a comparison ran, the blocks are in text order and
   * each line of either text lies in exactly one block.
   */
  private final ArrayList<Block> blocks = new ArrayList<Block>();
  private final JLabel title1;
  private final JLabel title2;
  /**
   * Set while caretUpdate runs, so the caret and scroll changes it causes itself do not start
   * another round.
   */
  private volatile boolean locked = false;
  
  /**
   * split limits how many characters the readers keep in one line piece; font is applied to the
   * whole panel and fixes rowHeight.
   */
  public DiffComponent(int split, Font font) {
    super(new GridBagLayout());
    
    outputter = new SortedOutputter(Format.getPrettyFormat()
                                    .setOmitDeclaration(true)
                                    .setExpandEmptyElements(true));
    
    this.split = split;
    
    GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1, 1
    , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
    
    // Columns from left to right: left track, left text with its title, connector panel, right
    // text with its title, shared vertical bar, right track; only the two text columns get extra
    // width.
    gbc.gridx = 0; gbc.weightx = 0;
    add(trackL = new Track(false), gbc);

    gbc.gridx = 1; gbc.weightx = +1;
    JPanel panel1 = new JPanel(new BorderLayout());
    // The panes never show their own vertical bar; vertical position comes only from the shared
    // scroll bar through move2To and move1To.
    JScrollPane sp1 = new JScrollPane(ta1 = new DiffTextArea(false)
    , JScrollPane.VERTICAL_SCROLLBAR_NEVER
    , JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    panel1.add(sp1, BorderLayout.CENTER);
    panel1.add(title1 = new JLabel(" ", SwingConstants.CENTER), BorderLayout.NORTH);
    add(panel1, gbc);
    
    gbc.gridx = 2; gbc.weightx = 0;
    add(panel = new Panel(), gbc);

    gbc.gridx = 3; gbc.weightx = +1;
    JPanel panel2 = new JPanel(new BorderLayout());
    JScrollPane sp2 = new JScrollPane(ta2 = new DiffTextArea(true)
    , JScrollPane.VERTICAL_SCROLLBAR_NEVER
    , JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    panel2.add(sp2, BorderLayout.CENTER);
    panel2.add(title2 = new JLabel(" ", SwingConstants.CENTER), BorderLayout.NORTH);
    add(panel2, gbc);
    
    gbc.gridx = 4; gbc.weightx = 0;
    add(scroll = new JScrollBar(), gbc);

    gbc.gridx = 5; gbc.weightx = 0;
    add(trackR = new Track(true), gbc);
    
    scroll.setUnitIncrement(1);
    // A page step is ten lines.
    scroll.setBlockIncrement(10 * SCALE); 
    // Any change of the bar value, from the user or from setValue calls, scrolls both texts to the
    // matching position without writing back to the bar.
    scroll.getModel().addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        move2To(scroll.getValue() / (float) SCALE, false);
        repaintAll();
      }
    });
    // The visible row count sets the bar's extent, so a resize has to recompute the range.
    scroll.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        updateScroll();
        repaintAll();
      }
    });

    Utils.setFont(this, font);
    rowHeight = ta1.getFontMetrics(font).getHeight();
    
    final BoundedRangeModel br1 = sp1.getHorizontalScrollBar().getModel();
    final BoundedRangeModel br2 = sp2.getHorizontalScrollBar().getModel();
    final ChangeListener listener = new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        BoundedRangeModel source;
        BoundedRangeModel target;
        if (e.getSource() == br1) {
          source = br1; target = br2;
        } else if (e.getSource() == br2) {
          source = br2; target = br1;
        } else return;
        // Maps the moved bar onto the other by the same fraction of its scrollable range; for
        // example, source value 100 of range 400 sets the target, with range 200, to 50. Nothing
        // happens while either pane has nothing to scroll.
        float max = source.getMaximum() - source.getExtent();
        float ot  = target.getMaximum() - target.getExtent();
        if (max <= 0 || ot <= 0) return;
        target.setValue(Math.round(ot * source.getValue() / max));
      }
    };
    br1.addChangeListener(listener);
    br2.addChangeListener(listener);
    // Wheel turns anywhere on the component go to the shared bar: one unit step moves one line
    // (SCALE bar units) and one block step moves blockIncrement units. The event is consumed so
    // the panes do not also scroll on their own.
    final MouseWheelListener mwl = new MouseWheelListener() {
      @Override
      public void mouseWheelMoved(MouseWheelEvent e) {
        if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
          scroll.setValue(scroll.getValue() + e.getUnitsToScroll() * SCALE);
        } else if (e.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
          scroll.setValue(scroll.getValue() + e.getUnitsToScroll() * scroll.getBlockIncrement());
        }
        e.consume();
      }
    };
    ta1.addMouseWheelListener(mwl);
    ta2.addMouseWheelListener(mwl);
    scroll.addMouseWheelListener(mwl);
    trackL.addMouseWheelListener(mwl);
    trackR.addMouseWheelListener(mwl);
    panel.addMouseWheelListener(mwl);
  }

  /**
   * Bar values run from 0 to lineCount*SCALE, with the visible rows as extent. For example, 200
   * right lines with 20 rows visible give maximum 2200, extent 200 and values 0 to 2000. The
   * extent is capped at the content size for short texts.
   */
  private void updateScroll() {
    int maxValue = ta2.getLineCount() * SCALE;
    int extent = Math.min(maxValue, ta2.getVisibleRect().height * SCALE / rowHeight);
    scroll.setMaximum(maxValue + extent);
    scroll.setVisibleAmount(extent);
  }

  /**
   * Null or empty titles become a single space, as at construction, so each label still takes a
   * text row.
   */
  public void setTitle(String title1, String title2) {
    if (title1 == null || title1.length() == 0) title1 = " ";
    if (title2 == null || title2.length() == 0) title2 = " ";
    this.title1.setText(title1);
    this.title2.setText(title2);
  }

  /**
   * Only changes how later set(Document, Document) calls format their documents; texts already
   * shown stay as they are.
   */
  public void setAttributesExpanded(boolean attributesExpanded) {
    outputter.setAttributesExpanded(attributesExpanded);
  }
  
  /**
   * The string reader declares no IOException, so this branch only satisfies the shared signature
   * and rethrows the exception unchecked.
   */
  public void set(String text1, String text2) {
    try {
      set(new LineReaderFromString(text1),
          new LineReaderFromString(text2));
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
  }
  
  /**
   * Reads both readers to their end before comparing; nothing here closes them.
   */
  public void set(Reader reader1, Reader reader2) throws IOException {
    set(new LineReaderFromReader(reader1),
        new LineReaderFromReader(reader2));
  }
  
  /**
   * A null document shows as an empty text; other documents are pretty-printed by the outputter
   * first, so the comparison works line by line on the formatted XML.
   */
  public void set(Document doc1, Document doc2) {
    String string1 = doc1 != null ? outputter.outputString(doc1) : null;
    String string2 = doc2 != null ? outputter.outputString(doc2) : null;
    set(string1, string2);
  }
  
  /**
   * Reads both line lists and loads them into the text areas with CRLF between lines, so text-area
   * line i is list index i, which every block index relies on. It then builds blocks through the
   * LCS table, the backtrace and the merging of removal-then-addition pairs, and finally resets
   * the view to the top.
   */
  private void set(AbstractLineReader reader1, AbstractLineReader reader2) throws IOException {
    ArrayList<Line> lines1 = getLines(reader1);
    ArrayList<Line> lines2 = getLines(reader2);
    int n1 = lines1.size();
    int n2 = lines2.size();
    
    blocks.clear();
    
    StringBuilder sb = new StringBuilder(4096);
    for (int i = 0; i < n1; i++) {
      sb.append(lines1.get(i).string);
      if (i < n1 - 1) sb.append(StringHelper.CRLF);
    }
    ta1.setText(sb.toString());
    sb.setLength(0);
    for (int i = 0; i < n2; i++) {
      sb.append(lines2.get(i).string);
      if (i < n2 - 1) sb.append(StringHelper.CRLF);
    }
    ta2.setText(sb.toString());
    
    // Find differences
    short[][] counter = null;
    // The table needs (n1+1)*(n2+1) shorts; at ten million cells or more no table and no blocks
    // are built, so the texts show unmarked and move1To/move2To find nothing. For example, 3000 by
    // 3000 lines passes and 4000 by 4000 does not.
    if ((long) (n1 + 1) * (n2 + 1) < 10000000) {
      counter = new short[n1 + 1][n2 + 1];
      // counter[i][j] is the longest common subsequence length of lines1 from i and lines2 from j,
      // filled from the ends backwards; row n1 and column n2 stay 0. Reads are masked with 0xffff
      // so the stored shorts count up to 65535 instead of turning negative after 32767.
      for (int i = n1 - 1; i >= 0; i--) {
        Line l1 = lines1.get(i);
        for (int j = n2 - 1; j >= 0; j--) {
          if (l1.equals(lines2.get(j))) {
            counter[i][j] = (short) ((counter[i + 1][j + 1] & 0xffff) + 1);
          } else {
            counter[i][j] = (short) Math.max(counter[i + 1][j] & 0xffff, counter[i][j + 1] & 0xffff);
          }
        }
      }
      // Backtrace
      Block block = null;
      // Walks both lists from their start, extending the current block while its type matches and
      // opening a new one when the type changes; i1 and i2 always point at the next unplaced
      // lines, which is where each new Block starts.
      for (int i1 = 0, i2 = 0; i1 < n1 || i2 < n2;) {
        if (i1 >= n1) {
          if (block == null || block.type != +1) {
            blocks.add(block = new Block(i1, i2, +1));
          }
          block.n2++;
          i2++;
        } else
        if (i2 >= n2) {
          if (block == null || block.type != -1) {
            blocks.add(block = new Block(i1, i2, -1));
          }
          block.n1++;
          i1++;
        } else
        if (lines1.get(i1).equals(lines2.get(i2))) {
          if (block == null || block.type != 0) {
            blocks.add(block = new Block(i1, i2, 0));
          }
          block.n1++;
          block.n2++;
          i1++;
          i2++;
        } else {
          // Otherwise the code steps whichever side keeps the longer common subsequence, and on a
          // tie the left line goes first. A replaced run therefore tends to come out as a -1 block
          // followed by a +1 block, the pair the merge below looks for; for example, left a,b
          // against right a,c gives blocks 0 (a), -1 (b) and +1 (c).
          if ((counter[i1 + 1][i2] & 0xffff) >= (counter[i1][i2 + 1] & 0xffff)) {
            if (block == null || block.type != -1) {
              blocks.add(block = new Block(i1, i2, -1));
            }
            block.n1++;
            i1++;
          } else {
            if (block == null || block.type != +1) {
              blocks.add(block = new Block(i1, i2, +1));
            }
            block.n2++;
            i2++;
          }
        }
      }
      // Drops the table before the intra-line pass.
      counter = null;
    }

    // Look for intra-line-differences
    for (int i = 0, n = blocks.size() - 1; i < n;) {
      Block b1 = blocks.get(i);
      Block b2 = blocks.get(i + 1);
      if (b1.type == -1 && b2.type == +1) {
        b1.type = 2;
        b1.n2 = b2.n2;
        blocks.remove(i + 1);
        n--;
        b1.compare(lines1, lines2);
      } else {
        i++;
      }
    }

    // Moving the bar to 0 scrolls both texts to the top through its change listener; updateScroll
    // then fits the range to the new right line count.
    scroll.setValue(0);
    updateScroll();
    // Carets return to the start; caretUpdate only acts in a focused area.
    ta1.setCaretPosition(0);
    ta2.setCaretPosition(0);
    repaintAll();
  }

  /**
   * Every painter reads blocks and the focus and caret state, so all of them are refreshed
   * together.
   */
  private void repaintAll() {
    ta1.repaint();
    ta2.repaint();
    panel.repaint();
    trackL.repaint();
    trackR.repaint();
    scroll.repaint();
  }
  
  private void move2To(float pos, boolean adjustScroll) {
    for (int i = 0, hi = blocks.size() - 1; i <= hi;) {
      Block block = blocks.get(i);
      
      if ((block.l2 <= pos && block.l2 + block.n2 > pos)
          || (i == 0 && pos < 0)
          || (i == hi && pos > 1)) {
        float f = (pos - block.l2) / block.n2;
        if (f < 0) {
          f = 0;
        } else if (f > 1) {
          f = 1;
        }
        float l1 = block.l1 + block.n1 * f;
        // Each text scrolls so that a five-row band, starting two rows above its target line, is
        // visible, keeping context around the line.
        ta1.scrollRectToVisible(new Rectangle(0,
                                            Math.round((l1 - 2) * rowHeight),
                                            1,
                                            5 * rowHeight));
        ta2.scrollRectToVisible(new Rectangle(0,
                                            Math.round((pos - 2) * rowHeight),
                                            1,
                                            5 * rowHeight));
        // Setting the bar fires its listener, which repeats the move with adjustScroll false, so
        // there is no endless loop.
        if (adjustScroll) {
          scroll.setValue(Math.round(pos * SCALE));
        }
        break;
      } else {
        i++;
      }
    }
  }

  /**
   * Mirror of move2To for a left-text position: the block is found by its left rows, and the bar
   * is set from the mapped right line because the bar counts right lines.
   */
  private void move1To(float pos, boolean adjustScroll) {
    for (int i = 0, hi = blocks.size() - 1; i <= hi;) {
      Block block = blocks.get(i);
      
      if ((block.l1 <= pos && block.l1 + block.n1 > pos)
          || (i == 0 && pos < 0)
          || (i == hi && pos > 1)) {
        float f = (pos - block.l1) / block.n1;
        if (f < 0) {
          f = 0;
        } else if (f > 1) {
          f = 1;
        }
        float l2 = block.l2 + block.n2 * f;
        ta1.scrollRectToVisible(new Rectangle(0,
                                            Math.round((pos - 2) * rowHeight),
                                            1,
                                            5 * rowHeight));
        ta2.scrollRectToVisible(new Rectangle(0,
                                            Math.round((l2 - 2) * rowHeight),
                                            1,
                                            5 * rowHeight));
        if (adjustScroll) {
          scroll.setValue(Math.round(l2 * SCALE));
        }
        break;
      } else {
        i++;
      }
    }
  }

  /**
   * Drains the reader into a list; an empty text gives an empty list.
   */
  private static ArrayList<Line> getLines(AbstractLineReader lr) throws IOException {
    ArrayList<Line> lines = new ArrayList<Line>(64);
    Line l;
    while ((l = lr.read()) != null) {
      lines.add(l);
    }
    return lines;
  }
  
  /**
   * Draws a line from (x1,y1) to (x2,y2). When asize is positive and the line is at least one
   * pixel long, it also draws two head strokes back from the end along the unit direction, each
   * turned to one side by half of the perpendicular.
   */
  private void drawArrow(final Graphics2D g2d, final float x1, final float y1, final float x2, final float y2, final float asize) {
    LINE.setLine(x1, y1, x2, y2);
    g2d.draw(LINE);
    if (asize > 0) {
      float dx = (x2 - x1);
      float dy = (y2 - y1);
      float z = dx*dx+dy*dy;
      if (z >= 1f) {
        z = (float) (1.0 / Math.sqrt(z));
        dx *= z;
        dy *= z;
        LINE.setLine(x2,
                     y2,
                     x2 - asize * (dx - 0.5f * dy),
                     y2 - asize * (dy + 0.5f * dx));
        g2d.draw(LINE);
        LINE.setLine(x2,
                     y2,
                     x2 - asize * (dx + 0.5f * dy),
                     y2 - asize * (dy - 0.5f * dx));
        g2d.draw(LINE);
      }
    }
  }
  
  /**
   * A run of lines: l1/n1 in the left text and l2/n2 in the right. Type 0 means equal lines, -1
   * lines only on the left (n2 is 0), +1 lines only on the right (n1 is 0), and 2 a changed run
   * made by the merge step.
   */
  private static final class Block {
    int type;
    private int l1, l2, n1, n2; // Lines and number of lines
    private int d1, d2;         // Intra-line difference
    Block(int l1, int l2, int type) {
      this.l1 = l1; this.l2 = l2; this.type = type;
    }
    int getL(boolean right) { 
      return right ? l2 : l1;
    }
    int getN(boolean right) {
      return right ? n2 : n1;
    }
    @Override
    public String toString() {
      return type + "=" + l1 + ":" + n1 + ", " + l2 + ":" + n2;
    }

    /**
     * Sets d1 to the length of the common prefix of the block's first left and right lines, and d2
     * to the length of the common suffix of its last lines; caretUpdate uses them to select only
     * the differing middle. For example, value=10 against value=12 gives d1 7 and d2 0. This needs
     * n1 and n2 of at least 1, which merged type 2 blocks have.
     */
    void compare(ArrayList<Line> lines1, ArrayList<Line> lines2) {
      final String string1 = lines1.get(getL(false)).string;
      final String string2 = lines2.get(getL(true)).string;
      final int len1 = string1.length();
      final int len2 = string2.length();
      final int min = Math.min(len1, len2);
      for (d1 = 0; d1 < min && string1.charAt(d1) == string2.charAt(d1);) d1++;
      final String string3 = lines1.get(getL(false) + getN(false) - 1).string;
      final String string4 = lines2.get(getL(true) + getN(true) - 1).string;
      final int len3 = string3.length();
      final int len4 = string4.length();
      final int min2 = Math.min(len3, len4);
      for (d2 = 0; d2 < min2 && string3.charAt(len3 - 1 - d2) == string4.charAt(len4 - 1 - d2);) d2++;
    }
  }

  /**
   * Each read call hands out one Line, then null at the end; lines counts the Lines handed out, so
   * numbering starts at 1, and position tracks the offset in the source.
   */
  private abstract static class AbstractLineReader {
    protected int lines;
    protected int position;
    abstract Line read() throws IOException;
  }
  
  /**
   * One line piece of at most split characters, numbered in the order the reader produced it.
   */
  private static final class Line {
    final String string;
    final int number;
    final int length;
    Line(int number, int position, String string) {
      this.number = number;
      this.string = string;
      this.length = string.length();
    }
    @Override
    public boolean equals(Object line) {
      // Equality compares only the text, with the cheap checks first: length, then hash code, then
      // the characters; the LCS table calls this for every line pair.
      Line l = (Line) line;
      if (length != l.length) return false;
      if (string.hashCode() != l.string.hashCode()) return false;
      return string.equals(l.string);
    }
    @Override
    public String toString() {
      return number + ": " + string;
    }
  }

  /**
   * Reads characters with one character of lookahead held in next, where -1 means nothing is
   * buffered. A line ends at CR, LF, CR LF or end of input, or it is cut once split characters are
   * collected, and the rest then continues as the next line.
   */
  private final class LineReaderFromReader extends AbstractLineReader {
    private int next = -1;
    private final StringBuilder sb = new StringBuilder(256);
    Reader reader;
    LineReaderFromReader(Reader reader) {
      this.reader = reader;
    }
    private int get() throws IOException {
      if (next == -1) next = reader.read();
      return next;
    }
    private void consume() {
      next = -1; position++;
    }
    @Override
    Line read() throws IOException {
      // The local copy keeps this line's start offset while consume advances the field.
      int position = this.position;
      int c = get();
      while (!(c == '\r' || c == '\n' || c == -1)) {
        if (sb.length() == split) {
          Line line = new Line(++lines, position, sb.toString());
          sb.setLength(0);
          return line;
        }
        sb.append((char) c);
        consume(); c = get();
      }
      // End of input with nothing collected ends the stream, so a final terminator adds no empty
      // line and an empty input yields no lines.
      if (c == -1 && sb.length() == 0) return null;
      Line line = new Line(++lines, position, sb.toString());
      sb.setLength(0);
      consume();
      // A CR followed by LF counts as one terminator.
      if (c == '\r' && get() == '\n') consume();
      return line;
    }
  }

  /**
   * Applies the same line rules to offsets in a string; a null string counts as empty text.
   */
  private final class LineReaderFromString extends AbstractLineReader {
    private final String string;
    private final int length;
    LineReaderFromString(String string) {
      if (string == null) string = "";
      this.string = string;
      this.length = string.length();
    }
    @Override
    Line read() {
      if (position >= length) return null;
      int p = position;
      loop:
      while (position < length) {
        char c = string.charAt(position);
        switch (c) {
          case '\r':
          case '\n':
            break loop;
          default:
        }
        // After split characters the piece is returned without consuming anything, so the next
        // call continues the same source line; with split 80, a 200-character line yields pieces
        // of 80, 80 and 40.
        if (position - p >= split) {
          return new Line(++lines, p, string.substring(p, position));
        }
        position++;
      }
      Line line = new Line(++lines, p, string.substring(p, position));
      // Steps over the terminator, and over the LF of a CR LF pair as well.
      if (position < length && string.charAt(position++) == '\r'
          && position < length && string.charAt(position) == '\n') position++;
      return line;
    }
  }
  
  /**
   * Read-only text area for one side (right selects the right-hand block rows); it paints block
   * bands over its text and drives scrolling and selection from its caret.
   */
  private final class DiffTextArea extends JTextArea implements FocusListener, CaretListener {
    final boolean right;
    DiffTextArea(boolean right) {
      super(8, 24);
      this.right = right;
      setEditable(false);
      setLineWrap(false);
      // Not opaque, so paintComponent fills the white background itself before drawing the text
      // and the bands.
      setOpaque(false);
      setForeground(Color.black);
      addFocusListener(this);
      addCaretListener(this);
    }
    @Override
    protected void paintComponent(Graphics g) {
      // Only the clip area is filled; without a clip, the viewport's visible area is used instead.
      Rectangle rect = g.getClipBounds();
      if (rect == null) {
        JViewport vp = (JViewport) getParent();
        rect = new Rectangle(vp.getViewPosition(),vp.getExtentSize());
      }
      g = g.create();
      g.setColor(Color.white);
      g.fillRect(rect.x, rect.y, rect.width, rect.height);
      super.paintComponent(g);
      Rectangle rect1 = new Rectangle(0, 0, getWidth() - 1, 0);
      // Check focus state and calculate current line(s)
      int sl1 = -1, sl2 = -1;
      // The caret line of whichever area has focus marks the block to emphasize in both text
      // areas.
      try {
        if (ta1.hasFocus()) {
          sl1 = ta1.getLineOfOffset(ta1.getCaretPosition());
        } else if (ta2.hasFocus()) {
          sl2 = ta2.getLineOfOffset(ta2.getCaretPosition());
        }
      } catch (BadLocationException e) {
        e.printStackTrace();
      }

      // Each block becomes a band over its rows on this side. A block with no rows here becomes a
      // thin band at its insertion point; otherwise the band is one pixel shorter so that
      // neighbouring bands do not overlap.
      for (final Block block : blocks) {
        final int l = right ? block.l2 : block.l1;
        final int n = right ? block.n2 : block.n1;
        // 8 is a magic vertical offset
        rect1.y = l * rowHeight + 8;
        rect1.height = n * rowHeight;
        if (n == 0) {
          rect1.y--; rect1.height++;
        } else {
          rect1.height--;
        }
        // Only bands that meet the clip are painted.
        if (rect.intersects(rect1)) {
          Color backColor;
          Color frontColor;
          switch (block.type) {
            case +1: backColor = COLOR_BACK_REMOVE;
                     frontColor = COLOR_FRONT_REMOVE;
                     break;
            case +2: backColor = COLOR_BACK_CHANGE;
                     frontColor = COLOR_FRONT_CHANGE;
                     break;
            case -1: backColor = COLOR_BACK_ADD;
                     frontColor = COLOR_FRONT_ADD;
                     break;
            case  0: backColor = COLOR_BACK_SAME;
                     frontColor = COLOR_FRONT_SAME;
                     break;
            default: continue;
          }
          // Override colors if focus to make it stand out
          if (sl1 >= 0 && block.l1 <= sl1 && block.l1 + block.n1 > sl1) {
            frontColor = Color.black;
          } else
          if (sl2 >= 0 && block.l2 <= sl2 && block.l2 + block.n2 > sl2) {
            frontColor = Color.black;
          } else
          if (block.type == 0) continue;
          
          g.setColor(backColor);
          g.fillRect(rect1.x, rect1.y, rect1.width, rect1.height);
          
          g.setColor(frontColor);
          g.drawRect(rect1.x, rect1.y, rect1.width, rect1.height);
        }
      }
      
    }
    @Override
    public void focusGained(FocusEvent e) {
      repaintAll();
    }
    @Override
    public void focusLost(FocusEvent e) {
      repaintAll();
    }
    /**
     * On a caret move in the focused area, scrolls both texts to the caret line and its
     * counterpart. When that line lies in a changed block, it selects the block's differing middle
     * in both areas, from d1 characters after the first line's start to d2 characters before the
     * last line's end.
     */
    @Override
    public void caretUpdate(CaretEvent e) {
      // select below moves the carets and fires this method again, and the flag ends that second
      // round.
      if (locked) return;
      locked = true;
      Block found = null;
      try {
        if (right && ta2.hasFocus()) {
          int l2 = ta2.getLineOfOffset(ta2.getCaretPosition());
          move2To(l2 + 0.5f, true);
          repaintAll();
          for (Iterator<Block> i = blocks.iterator(); i.hasNext();) {
            Block block = i.next();
            if (block.l2 <= l2 && block.l2 + block.n2 > l2) {
              found = block;
              break;
            }
          }
        } else if (!right && ta1.hasFocus()) {
          int l1 = ta1.getLineOfOffset(ta1.getCaretPosition());
          move1To(l1 + 0.5f, true);
          repaintAll();
          for (Iterator<Block> i = blocks.iterator(); i.hasNext();) {
            Block block = i.next();
            if (block.l1 <= l1 && block.l1 + block.n1 > l1) {
              found = block;
              break;
            }
          }
        }
        if (found == null || found.type != 2) return;

        int s1 = ta1.getLineStartOffset(found.getL(false)) + found.d1;
        int last1 = found.getL(false) + found.getN(false) - 1;
        int e1 = ta1.getLineEndOffset(last1) - found.d2;
        // getLineEndOffset includes the CRLF that set placed after each line but the last, and for
        // the last line it lies one past the text, so that much is taken off the end.
        ta1.select(s1, e1 - (last1 < ta1.getLineCount() - 1 ? StringHelper.CRLF.length() : 1));

        int s2 = ta2.getLineStartOffset(found.getL(true)) + found.d1;
        int last2 = found.getL(true) + found.getN(true) - 1;
        int e2 = ta2.getLineEndOffset(last2) - found.d2;
        ta2.select(s2, e2 - (last2 < ta2.getLineCount() - 1 ? StringHelper.CRLF.length() : 1));
      } catch (BadLocationException e1) {
        e1.printStackTrace();
      } finally {
        locked = false;
      }
    }
  }

  /**
   * Strip between the two texts that draws one connector per block, from the middle of its visible
   * left rows to the middle of its visible right rows.
   */
  private final class Panel extends JComponent {
    Panel() {
      setMinimumSize(new Dimension(32, 20));
      setPreferredSize(new Dimension(64, 320));
    }
    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      int w = getWidth();
      int h = getHeight();
      g = g.create();
      g.setColor(getBackground());
      g.fillRect(0, 0, w, h);
      Graphics2D g2d = (Graphics2D) g;
      g2d.setStroke(STROKE);
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      Rectangle rect1 = DiffComponent.this.ta1.getVisibleRect();
      Rectangle rect2 = DiffComponent.this.ta2.getVisibleRect();
      Rectangle line1 = new Rectangle(0, 0, DiffComponent.this.ta1.getWidth(), 0);
      Rectangle line2 = new Rectangle(0, 0, DiffComponent.this.ta2.getWidth(), 0);
      // o1 and o2 are this panel's vertical offsets from each text area's origin, turning text
      // coordinates into panel coordinates.
      int o1 = getLocationOnScreen().y - DiffComponent.this.ta1.getLocationOnScreen().y;
      int o2 = getLocationOnScreen().y - DiffComponent.this.ta2.getLocationOnScreen().y;
      // Check focus state and calculate current line(s)
      Color color = null;
      int sl1 = -1, sl2 = -1;
      try {
        if (ta1.hasFocus()) {
          sl1 = ta1.getLineOfOffset(ta1.getCaretPosition());
        } else if (ta2.hasFocus()) {
          sl2 = ta2.getLineOfOffset(ta2.getCaretPosition());
        }
      } catch (BadLocationException e1) {
        e1.printStackTrace();
      }
      for (Block block : DiffComponent.this.blocks) {
        line1.y = block.l1 * rowHeight;
        line1.height = block.n1 * rowHeight;
        if (block.n1 == 0) {
          line1.y--; line1.height++;
        }
        line2.y = block.l2 * rowHeight;
        line2.height = block.n2 * rowHeight;
        if (block.n2 == 0) {
          line2.y--; line2.height++;
        }
        // Blocks that are off screen on both sides are skipped; a side that is not visible uses
        // the middle of the whole block.
        if (line1.intersects(rect1) || line2.intersects(rect2)) {
          int y1 = line1.intersects(rect1)
                   ? line1.intersection(rect1).y + line1.intersection(rect1).height / 2
                   : line1.y + line1.height / 2;
          int y2 = line2.intersects(rect2)
                   ? line2.intersection(rect2).y + line2.intersection(rect2).height / 2
                   : line2.y + line2.height / 2;
          // Override colors if focus to make it stand out
          if (sl1 >= 0 && block.l1 <= sl1 && block.l1 + block.n1 > sl1) {
            color = Color.black;
          } else
          if (sl2 >= 0 && block.l2 <= sl2 && block.l2 + block.n2 > sl2) {
            color = Color.black;
          } else {
            // Unchanged blocks draw only when they hold the focused caret line.
            if (block.type == 0) continue;
            switch (block.type) {
              case +1: color = COLOR_FRONT_REMOVE; break;
              case +2: color = COLOR_FRONT_CHANGE; break;
              case -1: color = COLOR_FRONT_ADD;    break;
              default: continue;
            }
          }
          g.setColor(color);
          y1 += 8; y2 += 8; // Magic offset
          DiffComponent.this.drawArrow(g2d, 0, y1 - o1, w, y2 - o2, ARROW);
        }
      }
    }
  }

  /**
   * Marker strip beside one text: it scales each non-equal block onto its height, and a click
   * jumps to the matching part of the right text.
   */
  private final class Track extends JComponent {
    private final boolean right;
    Track(boolean right) {
      this.right = right;
      setMinimumSize(new Dimension(12, 20));
      setPreferredSize(new Dimension(12, 20));
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          int h = StringHelper.parseInt(String.valueOf(UIManager.getDefaults().get("ScrollBar.width")), 16);
          float f = (e.getY() - h) / (float)(getHeight() - 2 * h);
          if (f < 0) f = 0; else if (f > 1) f = 1;
          move2To((scroll.getMaximum() - scroll.getVisibleAmount()) * f / SCALE, true);
          repaintAll();
        }
      });
    }
    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      final int h = StringHelper.parseInt(String.valueOf(UIManager.getDefaults().get("ScrollBar.width")), 16);
      final int w = getWidth();
      final int rh = getHeight() - 2 * h;
      
      g = g.create();
      g.setColor(Color.white);
      g.fillRect(0, h, w, rh);
      g.setColor(Color.black);
      g.drawRect(0, h - 1, w - 1, rh);
      g.setColor(Color.black);

      // At least 1, so an empty text does not divide by zero.
      final int n = Math.max(1, (right ? ta2 : ta1).getLineCount());
      
      for (final Block block : blocks) {
        switch (block.type) {
          case +1: g.setColor(COLOR_BACK_REMOVE);
                   break;
          case +2: g.setColor(COLOR_BACK_CHANGE);
                   break;
          case -1: g.setColor(COLOR_BACK_ADD);
                   break;
          default: continue;
        }
        int y = h + Math.min(rh - 1, rh * block.getL(right) / n);
        int nl = Math.max((rh * block.getN(right)) / n, 1);
        g.fillRect(1, y, w - 2, nl);
        switch (block.type) {
          case +1: g.setColor(COLOR_FRONT_REMOVE);
                   break;
          case +2: g.setColor(COLOR_FRONT_CHANGE);
                   break;
          case -1: g.setColor(COLOR_FRONT_ADD);
                   break;
        }
        g.drawRect(1, y, w - 3, nl - 1);
      }
    }
  }
  
}
