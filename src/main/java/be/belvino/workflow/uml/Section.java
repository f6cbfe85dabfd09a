/*
 * Lays out pseudo-states in a grid held in a fixed 32 by 32 array, of which only the first rows by
 * cols cells are live. calcLocal sizes every row and column from its largest child and stores the
 * results in rowSpaces and colSpaces. calcGlobal, paint and find then reuse those sizes to turn
 * grid indices into pixel cells, so calcLocal must run first. find records the empty cell under
 * the mouse in selr and selc. The row, column, add and paste methods act on that cell. save writes
 * each occupied cell tagged with its row and column.
 */
package be.belvino.workflow.uml;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

final class Section extends Item {
  /**
   * Dotted pen for the grid lines: 1 pixel drawn, then 7 skipped.
   */
  static final Stroke STROKE = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, new float[]{1.0f, 7.0f}, 0.0f);

  /**
   * Live extent of the grid; the insert methods stop growing it at 32.
   */
  int rows, cols;
  /**
   * Empty cell picked by the last find, or -1 when none.
   */
  int selr, selc;
  /**
   * Indexed [row][column].
   */
  PseudoState pstates[][];
  /**
   * Pixel height of each row and width of each column, filled by calcLocal.
   */
  int rowSpaces[];
  int colSpaces[];

  Section(Item owner, String id) {
    super(owner);
    if (id == null)
      id = Long.toString(getUniqueID(), 36);
    setID(id);
    pstates = new PseudoState[32][32];
    rowSpaces = new int[32];
    colSpaces = new int[32];
    // A section with no owner starts as 6 by 8 cells; a nested one starts as 3 by 3.
    if (owner == null) {
      rows = 6;
      cols = 8;
    } else
      rows = cols = 3;
  }

  /**
   * Copies all 32 slots, not just the live extent. The selection is cleared, and pstateMap is
   * handed to each child copy, where children such as Start record their old-to-new pairs.
   */
  protected Item copy(Item newOwner, Map<PseudoState, PseudoState> pstateMap) throws Exception {
    final Section item = new Section(newOwner, null);
    item.rows = rows;
    item.cols = cols;
    item.selr = -1;
    item.selc = -1;
    for (int p = 0; p < 32; p++) {
      item.rowSpaces[p] = rowSpaces[p];
      item.colSpaces[p] = colSpaces[p];
      for (int q = 0; q < 32; q++)
        if (pstates[p][q] != null)
          item.pstates[p][q] = (PseudoState) pstates[p][q].copy(item, pstateMap);
    }
    return item;
  }

  /**
   * Children are sized first because each row height and column width is derived from the
   * children's local sizes.
   */
  void calcLocal(boolean vis) {
    visible = vis;
    int i, j, sz;
    for (i = 0; i < rows; i++)
      for (j = 0; j < cols; j++)
        if (pstates[i][j] != null)
          pstates[i][j].calcLocal(vis);
    // When hidden, rowSpaces and colSpaces keep their previous values.
    if (!vis)
      return;
    int w = 0;
    int h = 0;
    for (i = 0; i < rows; i++) {
      sz = 0;
      for (j = 0; j < cols; j++)
        if (pstates[i][j] != null)
          sz = Math.max(sz, pstates[i][j].local.height);
      // An empty row gets 40 pixels, otherwise the tallest child plus 20. With children 30 and 50
      // high the row is 70, and the 30-high child is placed at h + (70 - 30) / 2 = h + 20.
      if (sz == 0)
        sz = 40;
      else
        sz += 20;
      rowSpaces[i] = sz;
      for (j = 0; j < cols; j++)
        if (pstates[i][j] != null)
          pstates[i][j].local.y = h + (sz - pstates[i][j].local.height) / 2;
      h += sz;
    }
    for (j = 0; j < cols; j++) {
      sz = 0;
      for (i = 0; i < rows; i++)
        if (pstates[i][j] != null)
          sz = Math.max(sz, pstates[i][j].local.width);
      if (sz == 0)
        sz = 40;
      else
        sz += 20;
      colSpaces[j] = sz;
      for (i = 0; i < rows; i++)
        if (pstates[i][j] != null)
          pstates[i][j].local.x = w + (sz - pstates[i][j].local.width) / 2;
      w += sz;
    }
    // The section's size is the sum of all row heights and column widths.
    local.setSize(w, h);
  }

  void calcEndPoint(int xEnd, int yEnd, Point endPoint) {
    // A section has no outline of its own, so arrow ends are resolved by the enclosing item.
    parent.calcEndPoint(xEnd, yEnd, endPoint);
  }

  void calcGlobal() {
    if (!visible)
      return;
    // Global bounds are local bounds moved by the parent's global origin, so the parent must be
    // computed before its children.
    global.setBounds(local);
    if (parent != null)
      global.translate(parent.global.x, parent.global.y);
    for (int i = 0; i < rows; i++)
      for (int j = 0; j < cols; j++)
        if (pstates[i][j] != null)
          pstates[i][j].calcGlobal();
  }

  <A extends Arrow> void paint(Graph<A> graph, Graphics2D g, Rectangle r) {
    if (!visible)
      return;
    if (!r.intersects(global))
      return;
    int x, y, xx, yy, ymin, ymax, xmin, xmax;
    // The whole section is highlighted only when it is selected without a cell.
    if (graph.selected == this && selr == -1) {
      g.setColor(Graph.SELECTED_LIGHT);
      g.fillRoundRect(global.x, global.y, global.width, global.height, 16, 16);
    }

    // Dotted lines go between rows and between columns only, so rows - 1 and cols - 1 lines,
    // clipped to r.
    if (graph.selected == this || (graph.target == this && graph.dragging)) {
      final Stroke stroke = g.getStroke();
      g.setStroke(STROKE);
      g.setColor(Color.LIGHT_GRAY);
      y = global.y;
      xmin = Math.max(r.x, global.x);
      xmax = Math.min(r.x + r.width, global.x + global.width);
      // yy accumulates row heights. With rowSpaces 40 and 70 and three rows, lines fall at
      // global.y + 40 and global.y + 110.
      for (int i = 0; i < rows - 1; i++, y = yy) {
        yy = y + rowSpaces[i];
        if (yy >= r.y && yy < r.y + r.height)
          g.drawLine(xmin, yy, xmax, yy);
      }
      x = global.x;
      ymin = Math.max(r.y, global.y);
      ymax = Math.min(r.y + r.height, global.y + global.height);
      for (int i = 0; i < cols - 1; i++, x = xx) {
        xx = x + colSpaces[i];
        if (xx >= r.x && xx < r.x + r.width)
          g.drawLine(xx, ymin, xx, ymax);
      }
      g.setStroke(stroke);
    }

    // Walks the cells in pixel order. An empty selected cell is highlighted and also outlined when
    // the section is the drop target.
    y = global.y;
    for (int i = 0; i < rows; i++, y = yy) {
      x = global.x;
      yy = y + rowSpaces[i];
      for (int j = 0; j < cols; j++, x = xx) {
        xx = x + colSpaces[j];
        if (pstates[i][j] != null)
          pstates[i][j].paint(graph, g, r);
        else if ((graph.selected == this || graph.target == this) && i == selr && j == selc) {
          g.setColor(Graph.SELECTED_LIGHT);
          g.fillRoundRect(x, y, xx - x, yy - y, 16, 16);
          if (graph.target == this) {
            g.setColor(Graph.SELECTED_DARK);
            g.drawRoundRect(x, y, xx - x, yy - y, 16, 16);
          }
        }
      }
    }
  }

  <A extends Arrow> Item find(Graph<A> graph, int xMouse, int yMouse) {
    // The selection is reset on every call, so a miss or a hit on a child leaves no cell selected.
    selr = selc = -1;
    if (!visible || !global.contains(xMouse, yMouse))
      return null;
    int y = global.y;
    for (int i = 0; i < rows; i++) {
      int x = global.x;
      int yl = y + rowSpaces[i];
      for (int j = 0; j < cols; j++) {
        int xl = x + colSpaces[j];
        if (pstates[i][j] != null) {
          Item f = pstates[i][j].find(graph, xMouse, yMouse);
          if (f != null)
            return f;
        } else if (selr == -1 && xMouse >= x && xMouse < xl && yMouse >= y && yMouse < yl) {
          selr = i;
          selc = j;
          return this;
        }
        x = xl;
      }
      y = yl;
    }
    // The point is inside the section but not on an empty cell or a child hit, so the section is
    // returned with no cell selected.
    return this;
  }

  <A extends Arrow> boolean addCells(Graph<A> graph) { // double the number of rows and columns
    // Interleaves an empty column before each original column and one after the last, then does
    // the same for rows. Three columns A, B, C become _, A, _, B, _, C, _, which is 2c + 1. Growth
    // stops when 32 is reached.
    boolean changed = false;
    int i, j;
    int c = cols;
    for (i = 0; i <= c && cols < 32; i++) {
      if (i < c)
        for (j = 0; j < rows; j++) {
          // Shifts the tail starting at 2i right by one and clears 2i. The i == c pass only
          // appends the trailing empty column.
          System.arraycopy(pstates[j], 2 * i, pstates[j], 2 * i + 1, c - i);
          pstates[j][2 * i] = null;
        }
      cols++;
    }
    if (cols != c)
      changed = true;
    int r = rows;
    for (i = 0; i <= r && rows < 32; i++) {
      if (i < r) {
        System.arraycopy(pstates, 2 * i, pstates, 2 * i + 1, r - i);
        // A fresh array is needed because the shift leaves slots 2i and 2i + 1 referring to the
        // same row.
        pstates[2 * i] = new PseudoState[32];
      }
      rows++;
    }
    if (rows != r)
      changed = true;
    return changed;
  }

  boolean addRowBefore() {
    // Needs a selected cell from find. selr is not moved, so afterwards it points at the new empty
    // row.
    if (rows < 32 && selr > -1) {
      System.arraycopy(pstates, selr, pstates, selr + 1, rows - selr);
      pstates[selr] = new PseudoState[32];
      rows++;
      return true;
    }
    return false;
  }

  boolean addRowAfter() {
    // The new row goes below the selected one, and the selection stays on the original row.
    if (rows < 32 && selr > -1) {
      System.arraycopy(pstates, selr + 1, pstates, selr + 2, rows - selr - 1);
      pstates[selr + 1] = new PseudoState[32];
      rows++;
      return true;
    }
    return false;
  }

  boolean addColumnBefore() {
    int j;
    // Same as addRowBefore but per row array: slots from selc onward move right and selc is
    // cleared.
    if (cols < 32 && selc > -1) {
      for (j = 0; j < rows; j++) {
        System.arraycopy(pstates[j], selc, pstates[j], selc + 1, cols - selc);
        pstates[j][selc] = null;
      }
      cols++;
      return true;
    }
    return false;
  }

  boolean addColumnAfter() {
    int j;
    // Inserts the empty column right of the selected one.
    if (cols < 32 && selc > -1) {
      for (j = 0; j < rows; j++) {
        System.arraycopy(pstates[j], selc + 1, pstates[j], selc + 2, cols - selc - 1);
        pstates[j][selc + 1] = null;
      }
      cols++;
      return true;
    }
    return false;
  }

  <A extends Arrow> boolean deleteCells(Graph<A> graph) {
    // Removes every fully empty row, then every fully empty column. The column pass sees the
    // reduced row count.
    boolean changed = false;
    int i, j;
    i = 0;
    while (i < rows) {
      PseudoState ps[] = pstates[i];
      boolean isempty = true;
      for (j = 0; j < cols && isempty; j++)
        if (ps[j] != null)
          isempty = false;
      if (isempty) {
        // Clamping to 31 - i keeps the copy inside the 32-slot array when rows is 32.
        System.arraycopy(pstates, i + 1, pstates, i, Math.min(rows - i, 31 - i));
        // The vacated last slot gets a fresh array so it no longer shares the row shifted above
        // it.
        pstates[--rows] = new PseudoState[32];
        changed = true;
      } else
        i++;
    }
    j = 0;
    while (j < cols) {
      boolean isempty = true;
      for (i = 0; i < rows && isempty; i++)
        if (pstates[i][j] != null)
          isempty = false;
      if (isempty) {
        for (i = 0; i < rows; i++) {
          PseudoState ps[] = pstates[i];
          System.arraycopy(ps, j + 1, ps, j, Math.min(cols - j, 31 - j));
          // Clears the duplicate left at the old last column.
          ps[cols - 1] = null;
        }
        cols--;
        changed = true;
      } else
        j++;
    }
    if (changed) {
      // When anything was deleted, the grid keeps at least one row and column. An all-empty 3 by 3
      // grid ends as 1 by 1.
      rows = Math.max(rows, 1);
      cols = Math.max(cols, 1);
    }
    return changed;
  }

  boolean deleteRow() {
    // Deletes the selected row only if it holds no state.
    if (selr > -1 && rows > 0) {
      PseudoState ps[] = pstates[selr];
      boolean isempty = true;
      for (int j = 0; j < cols && isempty; j++) {
        if (ps[j] != null)
          isempty = false;
      }
      if (isempty) {
        System.arraycopy(pstates, selr + 1, pstates, selr, Math.min(rows - selr, 31 - selr));
        pstates[--rows] = new PseudoState[32];
        return true;
      }
    }
    return false;
  }

  boolean deleteColumn() {
    // Deletes the selected column only if every live row has it empty.
    if (selc > -1 && cols > 0) {
      boolean isempty = true;
      for (int i = 0; i < rows && isempty; i++) {
        if (pstates[i][selc] != null)
          isempty = false;
      }
      if (isempty) {
        for (int i = 0; i < rows; i++) {
          PseudoState ps[] = pstates[i];
          System.arraycopy(ps, selc + 1, ps, selc, Math.min(cols - selc, 31 - selc));
          ps[cols - 1] = null;
        }
        cols--;
        return true;
      }
    }
    return false;
  }

  boolean remove(Item item, Set<PseudoState> arrowsToRemove) {
    // Searches only this grid's direct cells. The matching child passes arrowsToRemove to its own
    // remove before its slot is cleared.
    for (int i = 0; i < rows; i++)
      for (int j = 0; j < cols; j++)
        if (pstates[i][j] == item) {
          pstates[i][j].remove(arrowsToRemove);
          pstates[i][j] = null;
          return true;
        }
    return false;
  }

  void remove(Set<PseudoState> arrowsToRemove) {
    // Passes the set to every child; a null set does nothing.
    if (arrowsToRemove == null)
      return;
    for (int i = 0; i < rows; i++)
      for (int j = 0; j < cols; j++)
        if (pstates[i][j] != null)
          pstates[i][j].remove(arrowsToRemove);
  }

  boolean isEmpty() {
    // Only the live extent is checked.
    for (int i = 0; i < rows; i++)
      for (int j = 0; j < cols; j++)
        if (pstates[i][j] != null)
          return false;
    return true;
  }

  <A extends Arrow> boolean addBar(Graph<A> graph) {
    // Needs a cell selected by find. The new Synchro fills it and becomes the graph's selection;
    // addInitialState, addFinalState and addState work the same way with other types.
    if (selr == -1 || selc == -1)
      return false;
    graph.selected = pstates[selr][selc] = new Synchro(this, null);
    return true;
  }

  <A extends Arrow> boolean addInitialState(Graph<A> graph) {
    if (selr == -1 || selc == -1)
      return false;
    graph.selected = pstates[selr][selc] = new Start(this, null);
    return true;
  }

  <A extends Arrow> boolean addFinalState(Graph<A> graph) {
    if (selr == -1 || selc == -1)
      return false;
    graph.selected = pstates[selr][selc] = new End(this, null);
    return true;
  }

  <A extends Arrow> boolean addState(Graph<A> graph) {
    if (selr == -1 || selc == -1)
      return false;
    graph.selected = pstates[selr][selc] = new State(this, null, null, null);
    return true;
  }

  Element save() throws Exception {
    // Empty cells are not written; each child element gets row and col attributes so it can be
    // placed back.
    final Element se = new Element("section");
    se.setAttribute("rows", String.valueOf(rows));
    se.setAttribute("cols", String.valueOf(cols));
    for (int i = 0; i < rows; i++)
      for (int j = 0; j < cols; j++)
        if (pstates[i][j] != null) {
          Element elt = pstates[i][j].save();
          elt.setAttribute("row", String.valueOf(i));
          elt.setAttribute("col", String.valueOf(j));
          se.addContent(elt);
        }
    return se;
  }

  String getToolTipText() {
    // Sections show no tooltip.
    return null;
  }

  boolean paste(Item item) {
    // Fails when nothing is selected or the selected cell is occupied. The item must be a
    // PseudoState, or the cast throws.
    if (item == null || selr == -1 || selc == -1 || pstates[selr][selc] != null)
      return false;
    item.parent = this;
    pstates[selr][selc] = (PseudoState) item;
    return true;
  }

  boolean isAncestorOrSelf(Item item) {
    if (item == null)
      return false;
    if (item == this)
      return true;
    // An arrow counts as inside when either of its ends is inside.
    if (item instanceof Arrow) {
      Arrow a = (Arrow) item;
      if (isAncestorOrSelf(a.start))
        return true;
      if (isAncestorOrSelf(a.end))
        return true;
      return false;
    }
    // Any other item is inside when this section is on its parent chain.
    for (Item it = item; it != null; it = it.parent)
      if (this == it)
        return true;
    return false;
  }

  protected Item find(String str) {
    // The section's own match wins, then children are tried in row-major order until one matches.
    Item item = super.find(str);
    for (int i = 0; i < rows && item == null; i++)
      for (int j = 0; j < cols && item == null; j++)
        if (pstates[i][j] != null)
          item = pstates[i][j].find(str);
    return item;
  }
}
