/*
 * Shows a Table as a grid scaled to the component's size and lets the user restructure it with the
 * mouse. paintComponent lays out each distinct cell and stores its pixel bounds in the cell, and
 * find, getX and getY then read those bounds, so hit-testing and grid conversion follow the layout
 * of the last paint. Mouse motion tracks the hovered cell and which of its edges is near. A press
 * selects a cell and starts a drag that either swaps contents between cells or, from an edge,
 * resizes the cell through remove. A secondary click on the selected cell opens a popup whose
 * actions rebuild the whole table with a row or column added or removed.
 */
package be.belvino.util.table;

import be.belvino.atoms.Params;
import be.belvino.util.Helper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.BitSet;
import java.util.HashSet;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * <b>TableEditor</b> is a graphical editor for {@link be.belvino.util.table.Table Tables}.
 */
public final class TableEditor extends JComponent implements MouseMotionListener,
MouseListener,
ActionListener {
	/**
	 * Inset in pixels between a cell's grid bounds and its drawn rectangle; also the width of the
	 * hover stroke.
	 */
	private final static int BORDER = 3;
	/**
	 * Dashed 4-on, 4-off outline drawn around every cell.
	 */
	private final static Stroke STROKE_BORDER = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 4, new float[] { 4, 4 }, 0);
	private final static Stroke STROKE_SELECTED = new BasicStroke(BORDER);
	private final static Stroke STROKE_CONTENT = new BasicStroke(1);

	/**
	 * Replaced by a new Table instance after each add or delete action, so a reference kept from
	 * the constructor argument stops tracking edits from then on.
	 */
	public Table table;

	/**
	 * Cell chosen by the last press; it is painted gray and is the target of the popup actions.
	 */
	private Table.Cell selected;
	/**
	 * Cell under the pointer, updated by mouseMoved and cleared when the pointer leaves the
	 * component.
	 */
	private Table.Cell over;
	/**
	 * Cell being dragged between press and release; null when no primary-button drag is active. It
	 * follows the content when contents are swapped.
	 */
	private Table.Cell dragged;
	// 0 = inside the cell, 1 = left, 2 = right, 3 = top, 4 = bottom edge
	private int edge;
	/**
	 * Value of edge captured at the press, so the drag keeps its mode even after the pointer
	 * leaves the edge zone.
	 */
	private int draggedEdge;
	private final JPopupMenu popup;
	private final JMenuItem menuAddRowBefore, menuAddRowAfter, menuAddColBefore, menuAddColAfter;
	private final JMenuItem menuDeleteRow, menuDeleteCol;

	/**
	 * Creates a <code>TableEditor</code> on the provided {@link be.belvino.util.table.Table Table}.
	 */
	public TableEditor(Table aTable) {
		table = aTable;
		setPreferredSize(new Dimension(480, 480));
		addMouseMotionListener(this);
		addMouseListener(this);

		popup = new JPopupMenu();
		{
			JMenu menu;
			popup.add(menu = new JMenu("Ajouter"));
			{
				JMenu menu2;
				menu.add(menu2 = new JMenu("Ligne"));
				menu2.add(menuAddRowBefore = new JMenuItem("au dessus"));
				menu2.add(menuAddRowAfter = new JMenuItem("en dessous"));
				menu.add(menu2 = new JMenu("Colonne"));
				menu2.add(menuAddColBefore = new JMenuItem("a gauche"));
				menu2.add(menuAddColAfter = new JMenuItem("à droite"));
			}
			popup.add(menu = new JMenu("Supprimer"));
			{
				menu.add(menuDeleteRow = new JMenuItem("Ligne"));
				menu.add(menuDeleteCol = new JMenuItem("Colonne"));
			}
		}
		// All six items share actionPerformed, which tells them apart by the event source.
		menuAddRowBefore.addActionListener(this);
		menuAddRowAfter.addActionListener(this);
		menuAddColBefore.addActionListener(this);
		menuAddColAfter.addActionListener(this);
		menuDeleteRow.addActionListener(this);
		menuDeleteCol.addActionListener(this);
	}

	/**
	 * Tracks the cells already drawn in the current paint; a merged cell occupies several array
	 * slots but must be laid out and drawn once.
	 */
	private final HashSet paintSet = new HashSet();
	public void paintComponent(Graphics g) {
		try {
			final int w = getWidth();
			final int h = getHeight();
			final Graphics2D g2d = (Graphics2D) g;
			g.setColor(Color.white);
			g.fillRect(0, 0, w, h);
			final int rows = table.getRows();
			final int cols = table.getCols();
			g2d.setStroke(STROKE_BORDER);
			g.setColor(Color.gray);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, Params.antialias);
			final FontMetrics fm = g2d.getFontMetrics();
			final int lineHeight = fm.getHeight();
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					final Table.Cell cell = table.cells[row][col];
					// A row-major scan meets a merged cell first at its top-left slot, so row and
					// col are its origin. Example: at 480 px wide with 4 columns, a cell at column
					// 1 spanning 2 gets x1=120 and x2=360.
					if (paintSet.add(cell)) {
						// These bounds are stored in the cell and reused by find, getX, getY and
						// the repaint rectangles.
						cell.x1 = col * w / cols;
						cell.y1 = row * h / rows;
						cell.x2 = (col + cell.cols) * w / cols;
						cell.y2 = (row + cell.rows) * h / rows;
						if (selected == cell) {
							g.setColor(Color.gray);
							g.fillRect(cell.x1 + BORDER, cell.y1 + BORDER, cell.x2 - cell.x1 - 2 * BORDER, cell.y2 - cell.y1 - 2 * BORDER);
						} else if (over == cell) {
							g.setColor(Color.lightGray);
							g.fillRect(cell.x1 + BORDER, cell.y1 + BORDER, cell.x2 - cell.x1 - 2 * BORDER, cell.y2 - cell.y1 - 2 * BORDER);
							g.setColor(Color.gray);
						}
						g.drawRect(cell.x1 + BORDER, cell.y1 + BORDER, cell.x2 - cell.x1 - 2 * BORDER, cell.y2 - cell.y1 - 2 * BORDER);
						if (over == cell) {
							g.setColor(Color.black);
							g2d.setStroke(STROKE_SELECTED);
							// Thickens only the side matching the hovered edge, or the whole
							// outline when the pointer is inside the cell.
							switch (edge) {
								case 0:
									g.drawRect(cell.x1 + BORDER, cell.y1 + BORDER, cell.x2 - cell.x1 - 2 * BORDER, cell.y2 - cell.y1 - 2 * BORDER);
									break;
								case 1:
									g.drawLine(cell.x1 + BORDER, cell.y1, cell.x1 + BORDER, cell.y2);
									break;
								case 2:
									g.drawLine(cell.x2 - BORDER, cell.y1, cell.x2 - BORDER, cell.y2);
									break;
								case 3:
									g.drawLine(cell.x1, cell.y1 + BORDER, cell.x2, cell.y1 + BORDER);
									break;
								case 4:
									g.drawLine(cell.x1, cell.y2 - BORDER, cell.x2, cell.y2 - BORDER);
									break;
							}
							g.setColor(Color.gray);
							g2d.setStroke(STROKE_BORDER);
						}
						if (cell.object != null) {
							g.setColor(Color.black);
							g2d.setStroke(STROKE_CONTENT);
							// A non-empty cell is marked with a diagonal cross behind its text.
							g.drawLine(cell.x1 + BORDER, cell.y1 + BORDER, cell.x2 - BORDER, cell.y2 - BORDER);
							g.drawLine(cell.x1 + BORDER, cell.y2 - BORDER, cell.x2 - BORDER, cell.y1 + BORDER);
							g2d.setStroke(STROKE_BORDER);
							final int pw = cell.x2 - cell.x1 - 2 * BORDER;
							final int ph = cell.y2 - cell.y1 - 2 * BORDER;
							// Text is drawn only when at least one line fits vertically.
							if (ph >= lineHeight) {
								final String str = table.context.toString(cell.object);
								String txt = str;
								if (txt != null) {
									// shorten the text with "..." until it fits the cell
									for (;;) {
										// On the first overflow "..." is appended to the full
										// string. Each later pass drops the character before the
										// ellipsis, e.g. "Bordeaux" becomes "Bordeaux..." and then
										// "Bordeau...", stopping at the bare "..." even if that
										// still overflows. width is measured anew on each pass and
										// is also used to centre the text.
										int width = fm.stringWidth(txt);
										if (width > pw) {
											if (txt == str) {
												txt = txt + "...";
												continue;
											}
											if (txt.length() != 3) {
												txt = txt.substring(0, txt.length() - 4) + "...";
												continue;
											}
										}
										if (txt.length() > 0) {
											g.setColor(Color.white);
											// A white box behind the text, centred horizontally
											// and around the vertical middle, keeps the cross
											// lines from running through the text.
											g.fillRect(cell.x1 + BORDER + (pw - width) / 2,
											           cell.y1 + BORDER + ph / 2 - fm.getAscent() / 2,
											           width,
											           fm.getAscent() + fm.getDescent());
											g.setColor(Color.black);
											g.drawString(txt,
											             cell.x1 + BORDER + (pw - width) / 2,
											             cell.y1 + BORDER + ph / 2 + fm.getAscent() / 2);
										}
										break;
									}
								}
							}
							g.setColor(Color.gray);
						}
					}
				}
			}
		} finally {
			// Cleared in finally so that an exception mid-paint does not leave stale entries that
			// would make the next paint skip cells.
			paintSet.clear();
		}
	}

	/**
	 * Bounds are inclusive at both ends, so a point on a shared edge goes to the cell met first in
	 * row-major order. Returns null when no cell contains the point.
	 */
	private Table.Cell find(int x, int y) {
		final int rows = table.getRows();
		final int cols = table.getCols();
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				final Table.Cell cell = table.cells[row][col];
				if (cell.x1 <= x && cell.x2 >= x && cell.y1 <= y && cell.y2 >= y) {
					return cell;
				}
			}
		}
		return null;
	}

	public void mouseMoved(MouseEvent event) {
		final Table.Cell aOver = over;
		final int aEdge = edge;
		final int x = event.getX();
		final int y = event.getY();
		over = find(x, y);
		if (over == null) {
			edge = 0;
		} else if (x <= over.x1 + 15) {
			edge = 1;
		} else if (x >= over.x2 - 15) {
			edge = 2;
		} else if (y <= over.y1 + 15) {
			edge = 3;
		} else if (y >= over.y2 - 15) {
			edge = 4;
		} else {
			edge = 0;
		}
		switch (edge) {
			case 0: setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); break;
			case 1: setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));  break;
			case 2: setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));  break;
			case 3: setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));  break;
			case 4: setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));  break;
		}
		// Only the old and new hovered cells are repainted, within 50 ms, and only when the
		// hovered cell or the edge changed.
		if (aEdge != edge || !Helper.equals(over, aOver)) {
			if (aOver != null) {
				repaint(50, aOver.x1, aOver.y1, aOver.x2 - aOver.x1, aOver.y2 - aOver.y1);
			}
			if (over != null) {
				repaint(50, over.x1, over.y1, over.x2 - over.x1, over.y2 - over.y1);
			}
		}
	}

	public void mouseClicked(MouseEvent event) {
		final int x = event.getX();
		final int y = event.getY();
		// The popup opens only for a meta-down click, which is how Swing reports the secondary
		// button, on the cell already selected by the press that came before it.
		if (event.isMetaDown() && selected != null && find(x, y) == selected) {
			boolean canDeleteRow = true;
			boolean canDeleteCol = true;
			Table.Cell cell;
			final int rows = table.getRows();
			final int cols = table.getCols();
			final int s_x1 = getX(selected.x1);
			final int s_y1 = getY(selected.y1);
			final int s_x2 = getX(selected.x2);
			final int s_y2 = getY(selected.y2);
			final HashSet set = new HashSet();
			// Deletion is disabled when it would remove some non-empty cell entirely. A cell whose
			// column overlap with the selected span is at least its own width lies wholly inside
			// the deleted columns. Example: the selected cell covers columns 1–3 and a filled
			// one-column cell sits at column 2; the overlap is 1, which is at least 1, so column
			// deletion is turned off. The loops stop once both flags are false.
			for (int row = 0; row < rows && (canDeleteRow || canDeleteCol); row++) {
				for (int col = 0; col < cols && (canDeleteRow || canDeleteCol); col++) {
					if ((cell = table.cells[row][col]) != null && cell.object != null && set.add(cell)) {
						final int x1 = getX(cell.x1);
						final int y1 = getY(cell.y1);
						final int x2 = getX(cell.x2);
						final int y2 = getY(cell.y2);
						int t3 = Math.min(x2, s_x2) - Math.max(x1, s_x1);
						if (t3 > 0 && t3 >= cell.cols) {
							canDeleteCol = false;
						}
						t3 = Math.min(y2, s_y2) - Math.max(y1, s_y1);
						if (t3 > 0 && t3 >= cell.rows) {
							canDeleteRow = false;
						}
					}
				}
			}
			menuDeleteRow.setEnabled(canDeleteRow);
			menuDeleteCol.setEnabled(canDeleteCol);
			popup.show(this, event.getX(), event.getY());
		}
	}

	public void mouseEntered(MouseEvent event) {}
	/**
	 * Clears the hover highlight when the pointer leaves the component.
	 */
	public void mouseExited(MouseEvent event) {
		if (over != null) {
			repaint(50, over.x1, over.y1, over.x2 - over.x1, over.y2 - over.y1);
			over = null;
		}
	}

	/**
	 * Any button selects the hovered cell, or clears the selection when none is hovered. Only a
	 * non-meta press starts a drag and captures the current edge.
	 */
	public void mousePressed(MouseEvent event) {
		final Table.Cell aSelected = selected;
		selected = over;
		if (aSelected != null) {
			repaint(50, aSelected.x1, aSelected.y1, aSelected.x2 - aSelected.x1, aSelected.y2 - aSelected.y1);
		}
		if (selected != null) {
			repaint(50, selected.x1, selected.y1, selected.x2 - selected.x1, selected.y2 - selected.y1);
		}
		if (!event.isMetaDown()) {
			dragged = selected;
			draggedEdge = edge;
		}
	}

	public void mouseReleased(MouseEvent event) {
		dragged = null;
	}

	/**
	 * Maps a pixel x to the nearest column boundary by rounding x*cols/w through (2*x*cols + w) /
	 * (2*w), then clamps to 0..cols. Example: w=480, cols=4, x=180 gives 1920/960 = 2. Rounding
	 * recovers the exact index from the truncated bounds written by paintComponent.
	 */
	private int getX(int x) {
		final int cols = table.getCols();
		final int w = getWidth();
		final int x1 = (2 * x * cols + w) / (2 * w);
		if (x1 <= 0) {
			return 0;
		}
		if (x1 >= cols) {
			return cols;
		}
		return x1;
	}

	/**
	 * Same rounding and clamping as getX, for row boundaries.
	 */
	private int getY(int y) {
		final int rows = table.getRows();
		final int h = getHeight();
		final int y1 = (2 * y * rows + h) / (2 * h);
		if (y1 <= 0) {
			return 0;
		}
		if (y1 >= rows) {
			return rows;
		}
		return y1;
	}

	public void mouseDragged(MouseEvent event) {
		if (dragged == null) {
			return;
		}
		final int x = event.getX();
		final int y = event.getY();
		// Dragging from inside a cell finds the pointer's cell by truncating division. When that
		// cell differs from the dragged one and either has content, their objects are swapped.
		// Selection, hover and drag then follow the content, so it can be carried across several
		// cells.
		if (draggedEdge == 0) {
			int col = x * table.getCols() / getWidth();
			int row = y * table.getRows() / getHeight();
			if (col >= 0 && col < table.getCols() && row >= 0 && row < table.getRows()) {
				Table.Cell c = table.cells[row][col];
				if (c != null && c != dragged &&
					(c.object != null || dragged.object != null)) {
					Object object = c.object;
					c.object = dragged.object;
					dragged.object = object;
					over = c;
					selected = c;
					dragged = c;
					repaint();
				}
			}
			return;
		}
		// Edge drag: the cell's current span and the pointer position, both in grid boundaries.
		final int d_x1 = getX(dragged.x1);
		final int d_y1 = getY(dragged.y1);
		final int d_x2 = getX(dragged.x2);
		final int d_y2 = getY(dragged.y2);
		final int x1 = getX(x);
		final int y1 = getY(y);
		switch (draggedEdge) {
			// Each case returns when the boundary has not moved or would meet or cross the
			// opposite side, so at least one row or column remains. Example: with the left edge at
			// 2 and the right at 4, a pointer rounding to 4 is ignored.
			case 1: if (x1 == d_x1 || x1 >= d_x2) { return; }
			remove(dragged, x1, d_y1, d_x2, d_y2);
			break;
			case 2: if (x1 == d_x2 || x1 <= d_x1) { return; }
			remove(dragged, d_x1, d_y1, x1, d_y2);
			break;
			case 3: if (y1 == d_y1 || y1 >= d_y2) { return; }
			remove(dragged, d_x1, y1, d_x2, d_y2);
			break;
			case 4: if (y1 == d_y2 || y1 <= d_y1) { return; }
			remove(dragged, d_x1, d_y1, d_x2, y1);
			break;
		}
	}

	/**
	 * Resizes dragged to columns A1..A2 and rows B1..B2, ends exclusive, in grid units. It returns
	 * false with nothing changed when another non-empty cell lies wholly inside the target.
	 * Otherwise each overlapping cell is trimmed to its biggest remaining rectangle, or dropped
	 * when wholly covered, which only empty cells can be. dragged is then written over the target,
	 * and each position left uncovered gets a new empty cell.
	 */
	private boolean remove(Table.Cell dragged, int A1, int B1, int A2, int B2) {
		int x1, y1, x2, y2, a, b;
		final int rows = table.getRows();
		final int cols = table.getCols();
		final HashSet set = new HashSet();
		Table.Cell cell;
		for (a = 0; a < rows; a++) {
			for (b = 0; b < cols; b++) {
				cell = table.cells[a][b];
				if (cell != null && cell != dragged && cell.object != null && set.add(cell)) {
					x1 = getX(cell.x1);
					y1 = getY(cell.y1);
					x2 = getX(cell.x2);
					y2 = getY(cell.y2);
					if (x1 >= A1 && x2 <= A2 && y1 >= B1 && y2 <= B2) {
						return false;
					}
				}
			}
		}
		final BitSet bitset = new BitSet(rows * cols);
		set.clear();
		for (a = 0; a < rows; a++) {
			for (b = 0; b < cols; b++) {
				cell = table.cells[a][b];
				if (cell != null) {
					// The dragged cell's old slots are cleared; it is written again after the loop
					// at its new extent.
					if (cell == dragged) {
						table.cells[a][b] = null;
					} else if (set.add(cell)) {
						x1 = getX(cell.x1);
						y1 = getY(cell.y1);
						x2 = getX(cell.x2);
						y2 = getY(cell.y2);
						// Overlap test on half-open spans. The cell's slots are cleared first and
						// then rewritten at its trimmed extent.
						if (x1 < A2 && x2 > A1 && y1 < B2 && y2 > B1) {
							for (int a1 = 0; a1 < cell.rows; a1++) {
								for (int b1 = 0; b1 < cell.cols; b1++) {
									table.cells[y1 + a1][x1 + b1] = null;
								}
							}
							if (x1 >= A1 && x2 <= A2 && y1 >= B1 && y2 <= B2) {
								continue;
							}
							// Example: a 2-row, 3-column cell over rows 0–1 and columns 0–2 loses
							// column 2 to the target. Rect marks (2,0) and (2,1), the biggest free
							// block is 2×2 at (0,0), and the cell keeps rows 0–1 and columns 0–1.
							final Rect r = new Rect(cell.rows, cell.cols);
							for (int b1 = B1; b1 < B2; b1++) {
								for (int a1 = A1; a1 < A2; a1++) {
									r.remove(a1 - x1, b1 - y1);
								}
							}
							final Rectangle br = r.findBiggest();
							cell.rows = br.height;
							cell.cols = br.width;
							x1 += br.x;
							y1 += br.y;
							for (int a1 = 0; a1 < cell.rows; a1++) {
								for (int b1 = 0; b1 < cell.cols; b1++) {
									table.cells[y1 + a1][x1 + b1] = cell;
								}
							}
						}
					}
				}
			}
		}
		dragged.rows = B2 - B1;
		dragged.cols = A2 - A1;
		for (a = 0; a < dragged.rows; a++) {
			for (b = 0; b < dragged.cols; b++) {
				table.cells[B1 + a][A1 + b] = dragged;
			}
		}
		// Marks every slot covered by some cell. The row-major scan meets each cell at its
		// top-left, so (a,b) is its origin.
		set.clear();
		for (a = 0; a < rows; a++) {
			for (b = 0; b < cols; b++) {
				cell = table.cells[a][b];
				if (cell != null && set.add(cell)) {
					for (int a1 = 0; a1 < cell.rows; a1++) {
						for (int b1 = 0; b1 < cell.cols; b1++) {
							bitset.set((a + a1) * cols + b + b1);
						}
					}
				}
			}
		}
		// fill every uncovered position with a new empty cell
		int i = - 1;
		final int max = rows * cols;
		// Each clear bit is a slot with no cell. Example: with 2 columns, bit 3 is row 1, column
		// 1.
		while ((i = bitset.nextClearBit(i+1)) < max) {
			table.cells[i / cols][i % cols] = table.new Cell();
		}
		repaint();
		return true;
	}

	/**
	 * Grid of one cell's positions in which a set bit means the target rectangle takes that
	 * position; x is the column and y the row.
	 */
	final class Rect {
		final int rows;
		final int cols;
		private final BitSet bs;
		Rect(int rows, int cols) {
			this.rows = rows;
			this.cols = cols;
			this.bs = new BitSet(rows * cols);
		}

		boolean get(int x, int y) {
			return bs.get(y * cols + x);
		}

		/**
		 * Out-of-range positions are ignored, so callers can pass the whole target rectangle in
		 * coordinates relative to the cell.
		 */
		void remove(int x, int y) {
			if (x < 0 || x >= cols || y < 0 || y >= rows) {
				return;
			}
			bs.set(y * cols + x);
		}

		// largest rectangle made only of positions that were not removed
		Rectangle findBiggest() {
			// Brute force over every free origin and every width and height. A block is checked
			// only when its area is at least the best so far. Because ties use >=, the last
			// equal-area block found wins. Returns a zero-size Rectangle when every position is
			// taken.
			Rectangle r = new Rectangle(), r2;
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < cols; x++) {
					if (!get(x, y)) {
						for (int h = 1; y + h <= rows; h++) {
							for (int w = 1; x + w <= cols; w++) {
								if ((w * h) >= (r.width * r.height)) {
									boolean ok = true;
									for (int yy = y; yy < y + h && ok; yy++) {
										for (int xx = x; xx < x + w && ok; xx++) {
											if (get(xx, yy)) {
												ok = false;
											}
										}
									}
									if (ok) {
										r2 = new Rectangle(x, y, w, h);
										r = r2;
									}
								}
							}
						}
					}
				}
			}
			return r;
		}
	}

	/**
	 * Each action builds a new Table of adjusted size, creates new Cell instances on it and copies
	 * each cell's object and span. Positions come from the selected cell's grid boundaries x1..x2
	 * and y1..y2. The new table then replaces table, and hover, selection and drag are cleared.
	 */
	public void actionPerformed(ActionEvent event) {
		if (selected == null) {
			return;
		}
		final int x1 = getX(selected.x1);
		final int x2 = getX(selected.x2);
		final int y1 = getY(selected.y1);
		final int y2 = getY(selected.y2);
		Object o = event.getSource();
		final int rows = this.table.getRows();
		final int cols = this.table.getCols();
		final HashSet set = new HashSet();
		Table aTable = null;
		// Deletes rows y1..y2-1. Cells ending at or above y1 keep their place, and cells starting
		// at or below y2 move up by the deleted count. The rest lose the overlapped rows and start
		// at y1 if they began inside. Example for rows 2–3: a cell over rows 1–4 becomes two rows
		// at row 1, a one-row cell at row 3 drops to zero rows and is not copied, and a cell at
		// row 5 moves to row 3.
		if (o == menuDeleteRow) {
			aTable = new Table(this.table.context, rows - (y2 - y1), cols);
			for(int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					Table.Cell cell = this.table.cells[row][col];
					if (cell != null && set.add(cell)) {
						int x = getX(cell.x1);
						int y = getY(cell.y1);
						int y_2 = getY(cell.y2);
						Table.Cell c2 = aTable.new Cell();
						c2.object = cell.object;
						c2.rows = cell.rows;
						c2.cols = cell.cols;
						if (y_2 > y1) {
							if (y >= y2) {
								y -= (y2 - y1);
							} else {
								c2.rows -= Math.min(y_2, y2) - Math.max(y, y1);
								if (y1 < y) {
									y -= y - y1;
								}
							}
						}
						if (c2.rows > 0 && c2.cols > 0 && y < aTable.getRows()) {
							for (int r = 0; r < c2.rows; r++) {
								for (int c = 0; c < c2.cols; c++) {
									aTable.cells[y + r][x + c] = c2;
								}
							}
						}
					}
				}
			}
		} else if (o == menuDeleteCol) {
			// Same scheme as row deletion, applied to columns x1..x2-1.
			aTable = new Table(this.table.context, rows, cols - (x2 - x1));
			for(int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					Table.Cell cell = this.table.cells[row][col];
					if (cell != null && set.add(cell)) {
						int x = getX(cell.x1);
						int x_2 = getX(cell.x2);
						int y = getY(cell.y1);
						Table.Cell c2 = aTable.new Cell();
						c2.object = cell.object;
						c2.rows = cell.rows;
						c2.cols = cell.cols;
						if (x_2 > x1) {
							if (x >= x2) {
								x -= (x2 - x1);
							} else {
								c2.cols -= Math.min(x_2, x2) - Math.max(x, x1);
								if (x1 < x) {
									x -= x - x1;
								}
							}
						}
						if (c2.rows > 0 && c2.cols > 0 && x < aTable.getCols()) {
							for (int r = 0; r < c2.rows; r++) {
								for (int c = 0; c < c2.cols; c++) {
									aTable.cells[y + r][x + c] = c2;
								}
							}
						}
					}
				}
			}
		} else if (o == menuAddRowAfter || o == menuAddRowBefore) {
			// Before uses the selected cell's top boundary, after uses its bottom. Cells crossing
			// y0 grow by one row so the new row continues them, and cells starting at or below y0
			// shift down by one. Example: adding below a cell over rows 1–2 gives y0=3; a cell
			// over rows 2–4 grows to four rows, and a cell at row 3 moves to row 4.
			int y0 = o == menuAddRowBefore ? y1 : y2;
			aTable = new Table(this.table.context, rows + 1, cols);
			for(int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					Table.Cell cell = this.table.cells[row][col];
					if (cell != null && set.add(cell)) {
						int x = getX(cell.x1);
						int y = getY(cell.y1);
						int y_2 = getY(cell.y2);
						Table.Cell c2 = aTable.new Cell();
						c2.object = cell.object;
						c2.rows = cell.rows;
						c2.cols = cell.cols;
						if (y_2 > y0) {
							if (y >= y0) {
								y++;
							} else {
								c2.rows++;
							}
						}
						for (int r = 0; r < c2.rows; r++) {
							for (int c = 0; c < c2.cols; c++) {
								aTable.cells[y + r][x + c] = c2;
							}
						}
					}
				}
			}
		} else if (o == menuAddColAfter || o == menuAddColBefore) {
			// Same scheme as row insertion, around the left (before) or right (after) boundary.
			final int x0 = o == menuAddColBefore ? x1 : x2;
			aTable = new Table(this.table.context, rows, cols + 1);
			for(int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					Table.Cell cell = this.table.cells[row][col];
					if (cell != null && set.add(cell)) {
						int x = getX(cell.x1);
						int x_2 = getX(cell.x2);
						int y = getY(cell.y1);
						Table.Cell c2 = aTable.new Cell();
						c2.object = cell.object;
						c2.rows = cell.rows;
						c2.cols = cell.cols;
						if (x_2 > x0) {
							if (x >= x0) {
								x++;
							} else {
								c2.cols++;
							}
						}
						for (int r = 0; r < c2.rows; r++) {
							for (int c = 0; c < c2.cols; c++) {
								aTable.cells[y + r][x + c] = c2;
							}
						}
					}
				}
			}
		}
		// aTable stays null only when the source is none of the six menu items.
		if (aTable != null) {
			this.table = aTable;
			dragged = selected = over = null;
			repaint();
		}
	}
}
