/*
 * Models a table block in the editor's document tree: it reads a table element into Cell children
 * with row and column positions and spans, writes them back, lays them out and paints them. The
 * cells live in the inherited blocks list. check rebuilds the position grid from that list, fills
 * holes with new 1x1 cells and sorts the list. simplify calls check and removes rows or columns
 * that no single-span cell occupies. Structural edits (insert, delete, split, merge) adjust each
 * cell's spans and then call simplify, so the grid and size arrays match rows and cols afterwards.
 * calc derives column widths and row heights that paint reuses, and the inner Config panel exposes
 * the editing commands and a width slider.
 */
package be.belvino.xml.text;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.util.StringHelper;
import be.belvino.xml.text.cells.CellPointer;
import be.belvino.xml.text.cells.TableEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom.Element;

public final class Table extends Block {
    /**
     * Scope values for setMeta's extent argument: the given cell's row, its column, or every td
     * cell of the table. Any other value styles nothing.
     */
    static final int STYLE_ROW = 1;
    static final int STYLE_COL = 2;
    static final int STYLE_TABLE = 3;
    /**
     * Nombre de lignes.
     */
    int rows;
    /**
     * Nombre de colonnes.
     */
    int cols;
    /**
     * Pourcentage de la largeur de la table occupé par chaque colonne.
     */
    float[] ratios;
    /**
     * Part de la largeur de la page occupée par le tableau. 0.0F : largeur minimale.
     */
    float ratio;
    /**
     * Matrice associant les cellules à leur position.
     */
    private Cell[][] array;
    /**
     * Largeur préférentielle calculée au cours du layout.
     */
    private float[] preferreds;
    /**
     * Largeur définitive en pixels des colonnes.
     */
    private int[] widths;
    /**
     * Hauteur en pixels des lignes.
     */
    private int[] heights;
    /**
     * Summary attribute text; null when absent. Neither the constructor nor the SUMMARY command
     * stores an empty value.
     */
    private String summary;

    /**
     * Creates a table with only its row and column counts set. The cell list starts empty and the
     * size arrays stay null until check runs, which then fills every slot with a new 1x1 td cell.
     */
    Table(Editor editor, Block parent, int rows, int cols) {
        super(editor, parent, "table", null);
        this.rows = rows;
        this.cols = cols;
    }

    /**
     * Builds the table from a table element. The column count is the sum of the column spans of
     * the td and th cells in the first tr child; if that sum is 0 the constructor returns with no
     * cells. Cells of every tr are then placed in the next free slot of a row-major occupancy
     * bitset, so spans from earlier rows push later cells right or down.
     */
    Table(Editor editor, Element element) {
        super(editor, element);

        if (!tag.equals("table")) {
            throw new IllegalArgumentException("Table: invalid tag " + tag);
        }

        int percent;
        BitSet set = new BitSet();
        ArrayList list = new ArrayList();
        String s = element.getAttributeValue("width");
        String s1;

        // Only a percent width is read. "50%" gives ratio 0.5, values at or below 0 give 0
        // (minimum width) and values of 100 or more give 1. A width without % leaves ratio at 0.
        // Integer.parseInt throws NumberFormatException if the text before % is not an integer.
        if (s != null && s.endsWith("%")) {
            percent = Integer.parseInt(s.substring(0, s.length() - 1));

            if (percent <= 0) {
                ratio = 0.0F;
            } else if (percent >= 100) {
                ratio = 1.0F;
            } else {
                ratio = (float) percent * 0.01F;
            }
        }

        if ((s1 = element.getAttributeValue("summary")) != null && s1.length() > 0) {
            summary = s1;
        }

        // Le nombre de colonnes est déterminé par la première ligne
        boolean first = true;

        for (Iterator iter = element.getChildren().iterator(); iter.hasNext(); ) {
            Element element1 = (Element) iter.next();

            if (element1.getName().equalsIgnoreCase("TR")) {
                list.clear();

                for (Iterator iter1 = element1.getChildren().iterator();
                     iter1.hasNext(); ) {
                    Element element2 = (Element) iter1.next();
                    // Any child that does not load as a td or th block is skipped; the casts to
                    // Cell below depend on td and th loading as Cell.
                    Block block = Block.load(editor, element2, false);

                    if (block != null && (block.tag.equals("td") || block.tag.equals("th"))) {
                        list.add(block);

                        if (first) {
                            cols += ((Cell) block).cols;
                        }
                    }
                }

                if (first) {
                    first = false;

                    if (cols == 0) {
                        return;
                    }

                    // ratios is sized once, from the first row's column count, and holds fractions
                    // from 0 to 1.
                    ratios = new float[cols];
                }

                for (Iterator iter2 = list.iterator(); iter2.hasNext(); ) {
                    Cell block1 = (Cell) iter2.next();
                    // nextClearBit(0) is the first unoccupied slot in row-major order. Example
                    // with cols = 3: a first-row cell spanning 2 rows at (0,0) sets bits 0 and 3.
                    // After the rest of row 0 fills bits 1 and 2, the next cell lands on bit 4,
                    // which is row 1, column 1. Placement ignores which tr a cell came from.
                    block1.row = set.nextClearBit(0) / cols;
                    block1.col = set.nextClearBit(0) % cols;
                    // rows grows to cover the lowest row any span reaches, so a rowspan reaching
                    // past the last tr still adds rows.
                    rows = Math.max(rows, block1.row + block1.rows);

                    for (int i = block1.row; i < block1.row + block1.rows; i++) {
                        for (int j = block1.col; j < block1.col + block1.cols; j++) {
                            set.set(i * cols + j);
                        }
                    }

                    // Each placed cell is reparented to this table and appended in the order read.
                    block1.parent = this;
                    blocks.add(block1);

                    // Column fractions come only from single-column cells, and the largest cell
                    // value wins. Cells spanning several columns leave ratios untouched.
                    if (block1.cols == 1) {
                        ratios[block1.col] = Math.max(ratios[block1.col], block1.ratio);
                    }
                }
            }
        }
    }

    /**
     * Writes the table if its text range overlaps [start, end]: the class, summary and width
     * attributes, one col element per column when any column has a fraction, then a tr per row
     * holding each cell's own save. Returns null when the range misses the table entirely.
     */
    @Override
    Element save(Element element, int start, int end) {
        if (start >= this.start + extent || end < this.start) {
            return null;
        }

        Element element1 = new Element(tag);
        element.addContent(element1);

        if (meta != null && meta.length() > 0) {
            element1.setAttribute("class", meta);
        }

        if (summary != null && summary.length() > 0) {
            element1.setAttribute("summary", summary);
        }

        // A ratio of 0 writes no width, which reads back as minimum width. A ratio of 0.004 also
        // rounds to 0% and is dropped.
        int percent = Math.round(ratio * 100.0F);

        if (percent > 0) {
            element1.setAttribute("width", percent + "%");
        }

        BitSet set = new BitSet(cols);
        boolean b = false;
        int i;
        Element element2;

        // col elements are written only if some fraction reaches 0.005, the smallest value that
        // rounds to 1%. Every column then gets one, carrying a width only where its fraction
        // rounds above 0.
        for (i = 0; i < ratios.length; i++) {
            if (ratios[i] >= 0.005F) {
                b = true;

                break;
            }
        }

        if (b) {
            for (i = 0; i < ratios.length; i++) {
                element2 = new Element("col");
                percent = Math.round(ratios[i] * 100.0F);

                if (percent > 0) {
                    element2.setAttribute("width", percent + "%");
                }

                element1.addContent(element2);
            }
        }

        Element element3 = null;
        i = -1;
        int length = blocks.size();

        for (int j = 0; j < length; j++) {
            Cell block = (Cell) blocks.get(j);

            // A new tr starts whenever a cell's row exceeds the last one seen. Each row gets a
            // single tr only if cells are listed in non-decreasing row order, and a row covered
            // entirely by rowspans from above gets no tr at all.
            if (block.row > i) {
                i = block.row;
                element3 = new Element("tr");
                element1.addContent(element3);
            }

            element2 = block.save(element3, start, end);

            // The column width is also written on the first saved single-column cell of each
            // column, tracked by the bitset, but only when col elements were written.
            if (element2 != null && block.cols == 1 && !set.get(block.col)) {
                set.set(block.col);

                if (b) {
                    percent = Math.round(ratios[block.col] * 100.0F);

                    if (percent > 0) {
                        element2.setAttribute("width", percent + "%");
                    }
                }
            }
        }

        return element1;
    }

    /**
     * Removes rows startRow..endRow inclusive. Out-of-range or reversed bounds, or a table of one
     * row, change nothing. Each cell loses the part of its span inside the range and moves up by
     * the number of deleted rows above it; cells lying entirely inside are dropped. Iterating
     * backwards keeps removals from skipping entries.
     */
    void deleteRows(int startRow, int endRow) {
        if (startRow > endRow || startRow < 0 || endRow < 0 || startRow >= rows || endRow >= rows || rows <= 1) {
            return;
        }

        touch();
        rows -= endRow - startRow + 1;

        for (int i = blocks.size() - 1; i >= 0; i--) {
            Cell block = (Cell) blocks.get(i);

            if (block.row + block.rows > startRow) {
                // j is the overlap of the cell's span with the deleted range and k the upward
                // shift. Deleting rows 2..3: a cell on rows 1..3 gets j = 4 - 2 = 2 and k = -1, so
                // it keeps row 1 with 1 row. A cell on rows 3..4 gets j = 1 and k = 1 and becomes
                // row 2 with 1 row. A cell at row 5 gets j = -1 and k = 2 and moves to row 3.
                int j = Math.min(endRow + 1, block.row + block.rows) - Math.max(startRow, block.row);
                int k = Math.min(endRow - startRow + 1, block.row - startRow);

                if (j >= block.rows) {
                    blocks.remove(i);
                    block.parent = null;
                } else {
                    if (j > 0) {
                        block.rows -= j;
                    }

                    if (k > 0) {
                        block.row -= k;
                    }
                }
            }
        }

        // simplify rebuilds the grid, fills any holes with new cells and removes rows or columns
        // left without a single-span cell.
        simplify();
    }

    /**
     * Opens an empty row at index row; an index equal to rows appends one at the bottom. Cells
     * starting at or below it move down and cells spanning across it grow by one. Slots of the new
     * row not covered by a grown span are filled with new 1x1 cells by check inside simplify. If
     * grown spans cover every slot, simplify removes the row again.
     */
    void insertRow(int row) {
        if (row < 0 || row > rows) {
            return;
        }

        touch();
        rows++;

        for (int i = blocks.size() - 1; i >= 0; i--) {
            Cell block = (Cell) blocks.get(i);

            if (block.row >= row) {
                block.row++;
            } else if (block.row + block.rows > row) {
                block.rows++;
            }
        }

        simplify();
    }

    /**
     * Splits the cell covering (row, column) into two rows. A cell spanning several rows just
     * loses its last row, and check fills the freed slots with new cells. A single-row cell
     * instead forces a new row under it: every other cell reaching past row grows if it starts at
     * or above row, and moves down otherwise.
     */
    void splitVert(int row, int column) {
        if (row < 0 || row >= rows || column < 0 || column >= cols) {
            return;
        }

        // simplify runs first so that array reflects the current cells before the lookup.
        simplify();
        touch();

        Cell block = array[row][column];

        if (block.rows > 1) {
            block.rows--;
        } else {
            rows++;

            for (int i = blocks.size() - 1; i >= 0; i--) {
                Cell block1 = (Cell) blocks.get(i);

                if (block1 != block && block1.row + block1.rows > row) {
                    if (block1.row <= row) {
                        block1.rows++;
                    } else {
                        block1.row++;
                    }
                }
            }
        }

        simplify();
    }

    /**
     * Removes columns startColumn..endColumn inclusive, mirroring deleteRows on columns and also
     * dropping their entries from ratios. A single-column table or bad bounds change nothing.
     */
    void deleteColumns(int startColumn, int endColumn) {
        if (startColumn > endColumn || startColumn < 0 || endColumn < 0 || startColumn >= cols || endColumn >= cols ||
                cols <= 1) {
            return;
        }

        int j = endColumn - startColumn + 1;
        touch();
        cols -= j;

        float[] afloat = ratios;
        ratios = new float[cols];

        if (startColumn > 0) {
            System.arraycopy(afloat, 0, ratios, 0, startColumn);
        }

        // Copies the fractions to the right of the removed range. Example: with 5 columns,
        // deleting 1..2 leaves 3; index 0 is kept and old entries 3..4 move to 1..2.
        if (startColumn < cols) {
            System.arraycopy(afloat, endColumn + 1, ratios, startColumn, cols - startColumn);
        }

        for (int i = blocks.size() - 1; i >= 0; i--) {
            Cell block = (Cell) blocks.get(i);

            if (block.col + block.cols > startColumn) {
                int k = Math.min(endColumn + 1, block.col + block.cols) - Math.max(startColumn, block.col);
                int l = Math.min(endColumn - startColumn + 1, block.col - startColumn);

                if (k >= block.cols) {
                    blocks.remove(i);
                    block.parent = null;
                } else {
                    if (k > 0) {
                        block.cols -= k;
                    }

                    if (l > 0) {
                        block.col -= l;
                    }
                }
            }
        }

        simplify();
    }

    /**
     * Inserts fraction f at index column of ratios and increments cols. Unlike the editing
     * methods, it throws IllegalArgumentException for an index outside 0..cols instead of
     * returning.
     */
    private void insertRatio(int column, float f) {
        if (column < 0 || column > cols) {
            throw new IllegalArgumentException();
        }

        cols++;

        float[] afloat = ratios;
        ratios = new float[cols];

        if (column > 0) {
            System.arraycopy(afloat, 0, ratios, 0, column);
        }

        if (column + 1 < cols) {
            System.arraycopy(afloat, column, ratios, column + 1, cols - column - 1);
        }

        ratios[column] = f;
    }

    /**
     * Opens a new column with no set fraction at index column, shifting or widening cells the same
     * way insertRow does for rows.
     */
    void insertColumn(int column) {
        if (column < 0 || column > cols) {
            return;
        }

        touch();
        insertRatio(column, 0.0F);

        for (int i = blocks.size() - 1; i >= 0; i--) {
            Cell block = (Cell) blocks.get(i);

            if (block.col >= column) {
                block.col++;
            } else if (block.col + block.cols > column) {
                block.cols++;
            }
        }

        simplify();
    }

    /**
     * Splits the cell covering (row, column) into two columns. A multi-column cell loses its last
     * column. A single-column cell has its column's fraction halved and a copy of that half
     * inserted beside it, so together the two keep the original share. Every other cell crossing
     * that column widens, and cells to its right shift.
     */
    void splitHorz(int row, int column) {
        if (row < 0 || row >= rows || column < 0 || column >= cols) {
            return;
        }

        simplify();
        touch();

        Cell block = array[row][column];

        if (block.cols > 1) {
            block.cols--;
        } else {
            // Example: a 40% column becomes two 20% columns, and check fills the new slot beside
            // the split cell with a new cell.
            ratios[column] *= 0.5F;
            insertRatio(column, ratios[column]);

            for (int i = blocks.size() - 1; i >= 0; i--) {
                Cell block1 = (Cell) blocks.get(i);

                if (block1 != block && block1.col + block1.cols > column) {
                    if (block1.col <= column) {
                        block1.cols++;
                    } else {
                        block1.col++;
                    }
                }
            }
        }

        simplify();
    }

    /**
     * Repeats until nothing changes. Each pass rebuilds via check, then deletes the first row that
     * no single-row cell covers, or else the first column that no single-column cell covers, and
     * loops again. Such a row adds nothing because every cell over it spans further, and deleting
     * it shrinks those spans by one. deleteRows and deleteColumns call simplify themselves, so
     * each removal runs a nested pass of this loop.
     */
    private void simplify() {
        do {
            boolean b = true;
            check();

            int i;
            int j;
            Cell block;

            // A lone row or column is never removed here, so the table keeps at least one of each.
            if (rows > 1) {
                for (i = 0; i < rows && b; i++) {
                    boolean b1 = true;

                    for (j = blocks.size() - 1; j >= 0 && b1; j--) {
                        block = (Cell) blocks.get(j);

                        // Example: two side-by-side cells each spanning rows 0..1 of a two-row
                        // table leave row 0 without a single-row cell. Row 0 is deleted and each
                        // cell ends with one row.
                        if (block.row <= i && block.row + block.rows > i && block.rows <= 1) {
                            b1 = false;
                        }
                    }

                    if (b1) {
                        deleteRows(i, i);
                        b = false;
                    }
                }
            }

            if (cols > 1) {
                for (i = 0; i < cols && b; i++) {
                    boolean b2 = true;

                    for (j = blocks.size() - 1; j >= 0 && b2; j--) {
                        block = (Cell) blocks.get(j);

                        if (block.col <= i && block.col + block.cols > i && block.cols <= 1) {
                            b2 = false;
                        }
                    }

                    if (b2) {
                        deleteColumns(i, i);
                        b = false;
                    }
                }
            }

            if (b) {
                break;
            }

            // touch is called after each pass that removed something.
            touch();
        }
        while (true);
    }

    /**
     * Brings the derived state in line with rows and cols. It resizes ratios, preferreds, widths
     * and heights when their lengths differ; reallocation zeroes them and discards column
     * fractions. It then rebuilds array from the cell list, drops invalid cells, fills holes and
     * sorts the list.
     */
    private void check() {
        if (ratios == null || ratios.length != cols) {
            ratios = new float[cols];
        }

        if (preferreds == null || preferreds.length != cols) {
            preferreds = new float[cols];
        }

        if (widths == null || widths.length != cols) {
            widths = new int[cols];
        }

        if (heights == null || heights.length != rows) {
            heights = new int[rows];
        }

        // The grid is cleared and reused when its dimensions already match, otherwise reallocated.
        if (array != null && array.length == rows && array[ 0 ].length == cols) {
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    array[ i ][ j ] = null;
                }
            }
        } else {
            array = new Cell[ rows ][ cols ];
        }

        // Walking the list backwards, a cell is kept only if its parent is this table and its
        // whole span lies inside the grid without overlapping a cell already placed. Of two
        // overlapping cells, the one later in the list wins and the other is removed with its
        // parent cleared.
        for (int k = blocks.size() - 1; k >= 0; k--) {
            Cell block = (Cell) blocks.get(k);
            boolean b = block.parent == this;

            int l;

            for (int i1 = block.row; i1 < block.row + block.rows && b; i1++) {
                if (i1 < 0 || i1 >= rows) {
                    b = false;
                }

                for (l = block.col; l < block.col + block.cols && b; l++) {
                    if (l >= 0 && l < cols) {
                        if (array[ i1 ][ l ] != null) {
                            b = false;
                        }
                    } else {
                        b = false;
                    }
                }
            }

            if (!b) {
                blocks.remove(k);
                block.parent = null;
            } else {
                for (int j1 = block.row; j1 < block.row + block.rows && b; j1++) {
                    for (l = block.col; l < block.col + block.cols && b; l++) {
                        array[ j1 ][ l ] = block;
                    }
                }
            }
        }

        Cell block1;

        // Every slot still empty gets a new 1x1 td cell, so after check each slot refers to
        // exactly one cell and the spans tile the grid.
        for (int l1 = 0; l1 < rows; l1++) {
            for (int k1 = 0; k1 < cols; k1++) {
                if (array[ l1 ][ k1 ] == null) {
                    array[ l1 ][ k1 ] = block1 = new Cell(editor, this, "td", l1, k1, 1, 1);
                    blocks.add(block1);
                }
            }
        }

        // Sorting uses Cell's natural ordering; save, calc and the merge command read the list in
        // this order.
        Collections.sort((ArrayList) blocks);
    }

    /**
     * Lays the table out at (x, y) within width and returns false when it has no rows or columns.
     * Column widths are recomputed only when the table is dirty or width changed. Cell positions,
     * row heights, extent and the text start are recomputed on every call.
     */
    @Override
    boolean calc(int x, int y, int width, int position) {
        if (rows <= 0 || cols <= 0) {
            return false;
        }

        boolean b = dirty || bounds.width != width;
        int i;
        int readWidth;

        if (b) {
            check();
        }

        super.calc(x, y, width, position);

        if (b) {
            int j = blocks.size();
            readWidth = width - (insets.left + insets.right);

            // With a set table fraction the usable width is scaled: 600 px of content at ratio 0.5
            // gives 300. At ratio 0 the full content width is available and content-sized columns
            // take only what they need.
            if (ratio > 0.0F) {
                readWidth = Math.round((float) readWidth * ratio);
            }

            int l = Math.max(MIN_WIDTH, readWidth);
            int column = l;

            // Columns with a fraction get max(MIN_WIDTH, round(fraction * l)) pixels, which are
            // subtracted from the remainder. The other columns reset their preferred width to 0
            // and share what is left, at least MIN_WIDTH.
            for (int k = 0; k < cols; k++) {
                widths[ k ] = 0;

                if (ratios[ k ] > 0.0F) {
                    widths[ k ] = Math.max(MIN_WIDTH, Math.round(ratios[ k ] * (float) l));
                    column -= widths[ k ];
                } else {
                    preferreds[ k ] = 0.0F;
                }
            }

            int freeWidth = Math.max(column, MIN_WIDTH);

            // Each cell that covers a column without a fraction is laid out at the free width plus
            // its fractional columns' widths to get its preferredWidth. The excess over the
            // fractional part is split evenly over its fraction-less columns, each keeping the
            // largest demand seen. Example: a cell over column 0 (30% of 500 = 150 px) and column
            // 1 (no fraction) that prefers 400 px asks 250 px of column 1.
            for (i = 0; i < j; i++) {
                Cell block = (Cell) blocks.get(i);
                int fixedCount = 0;
                int fixedWidth = 0;

                for (int m = block.col; m < block.col + block.cols; m++) {
                    if (ratios[ m ] <= 0.0F) {
                        fixedCount++;
                    } else {
                        fixedWidth += widths[ m ];
                    }
                }

                float freeSpace = 0.0F;

                if (fixedCount > 0) {
                    block.calc(0, 0, freeWidth + fixedWidth, 0);
                    freeSpace = (float) (block.preferredWidth - fixedWidth) / fixedCount;

                    if (freeSpace > 0.0F) {
                        for (int m = block.col; m < block.col + block.cols; m++) {
                            if (ratios[ m ] <= 0.0F) {
                                preferreds[ m ] = Math.max(preferreds[ m ], freeSpace);
                            }
                        }
                    }
                }
            }

            float f5 = 0.0F;
            int i2;

            for (i2 = 0; i2 < cols; i2++) {
                if (ratios[ i2 ] <= 0.0F) {
                    f5 += preferreds[ i2 ];
                }
            }

            preferredWidth = insets.left + insets.right;

            for (i2 = 0; i2 < cols; i2++) {
                if (ratios[ i2 ] <= 0.0F) {
                    // Fraction-less columns are scaled proportionally to fill freeWidth when their
                    // demands exceed it or the table has a set fraction; otherwise each gets its
                    // demand. Example: freeWidth 350 and demands 250 and 200 (sum 450) give 194
                    // and 156. With a set fraction and all demands 0, the quotient is NaN,
                    // Math.round yields 0 and MIN_WIDTH applies.
                    if (f5 > freeWidth || ratio > 0.0F) {
                        widths[ i2 ] = Math.round((float) freeWidth * preferreds[ i2 ] / f5);
                    } else {
                        widths[ i2 ] = Math.round(preferreds[ i2 ]);
                    }

                    widths[ i2 ] = Math.max(MIN_WIDTH, widths[ i2 ]);
                }

                preferredWidth += widths[ i2 ];
            }
        }

        // Layout pass. Bounds height starts at 0 and is summed from the row heights at the end.
        // The text range starts at position, and each cell's range follows the previous cell's in
        // list order.
        bounds.setBounds(x, y, width, 0);
        start = position;
        x += insets.left;
        y += insets.top;
        readWidth = Math.max(MIN_WIDTH, preferredWidth - (insets.left + insets.right));

        for (i = 0; i < rows; i++) {
            heights[ i ] = 0;
        }

        extent = 0;

        int n = blocks.size();

        for (int i1 = 0; i1 < n; i1++) {
            Cell block1 = (Cell) blocks.get(i1);
            int k2 = 0;
            int j2 = 0;

            int i3;
            int j3;

            // k2 is the cell's x offset (widths of columns to its left) and j2 its width (the
            // columns it spans).
            for (i3 = 0; i3 < block1.col + block1.cols; i3++) {
                if (i3 < block1.col) {
                    k2 += widths[ i3 ];
                } else {
                    j2 += widths[ i3 ];
                }
            }

            j3 = 0;

            for (i3 = 0; i3 < block1.row; i3++) {
                j3 += heights[ i3 ];
            }

            // The y offset sums the heights of the rows above. It is final only if every cell
            // covering those rows came earlier in the list.
            block1.calc(x + k2, y + j3, j2, position + extent);

            // A multi-row cell's height is spread evenly. A 90 px cell over 3 rows asks each row
            // for at least 30 px; integer division drops any remainder.
            for (i3 = block1.row; i3 < block1.row + block1.rows; i3++) {
                heights[ i3 ] = Math.max(heights[ i3 ], block1.bounds.height / block1.rows);
            }

            extent += block1.extent;
        }

        bounds.height = insets.top;

        for (i = 0; i < rows; i++) {
            bounds.height += heights[ i ];
        }

        bounds.height += insets.bottom;

        return true;
    }

    /**
     * Paints the border through paintBorder, telling it whether [start, end] covers the whole
     * table; a null result stops painting with false. It then paints all cells, a border around
     * each cell and an outer border around the union of the cells. While editing inside this
     * table, it also draws the column fractions as labels along the top edge.
     */
    @Override
    boolean paint(Graphics2D g, Rectangle r, int start, int end) {
        Rectangle r1 = super.paintBorder(g, r, start <= this.start && end >= this.start + extent);

        if (r1 == null) {
            return false;
        }

        Rectangle r2 = null;
        int size = blocks.size();
        int j;

        for (j = 0; j < size; j++) {
            Cell block = (Cell) blocks.get(j);

            block.paint(g, r1, start, end);

            if (r2 == null) {
                r2 = new Rectangle(block.bounds);
            } else {
                r2.add(block.bounds);
            }
        }

        g.setClip(r1);
        j = blocks.size();

        Color color;

        for (int i1 = 0; i1 < j; i1++) {
            Cell block1 = (Cell) blocks.get(i1);
            int i = 0;
            int i2;

            for (i2 = block1.row; i2 < block1.row + block1.rows; i2++) {
                i += heights[ i2 ];
            }

            // Cell borders are at least 1 px and default to the light color. The rectangle is
            // inset by half the stroke so the line stays inside the cell. Its height is the sum of
            // the cell's row heights rather than the cell's own height, so borders of cells in the
            // same rows line up.
            i2 = Math.max(1, block1.mergedStyle.getBorderWidth());
            g.setStroke(GraphicStyle.getStroke(i2));
            color = block1.mergedStyle.getBorderColor() != null ? block1.mergedStyle.getBorderColor() : graphic.lightColor;
            g.setColor(color);
            g.drawRect(
                    block1.bounds.x + i2 / 2, block1.bounds.y + i2 / 2, block1.bounds.width - i2, i - i2
            );
        }

        // The outer border is drawn only for a positive border width, around the union of all cell
        // bounds, in the foreground color unless the style sets one.
        j = mergedStyle.getBorderWidth();

        if (j > 0) {
            color = mergedStyle.getBorderColor();

            if (color == null) {
                color = graphic.foreground;
            }

            g.setStroke(GraphicStyle.getStroke(j));
            g.setColor(color);
            g.drawRect(
                    r2.x + j / 2, r2.y + j / 2, r2.width - j, r2.height - j
            );
        }

        g.setStroke(GraphicStyle.STROKE_SOLID);
        g.setColor(graphic.foreground);

        if (editor.isEditable() && editor.toolbar.blockInfo != null) {
            BlockInfo info = editor.toolbar.blockInfo;

            // Labels are drawn only when the toolbar's current ancestor is a cell of this table.
            if (!(info.ancestor instanceof Cell) || info.ancestor.parent != this) {
                return true;
            }

            int k1 = bounds.x + insets.left;
            int l1 = GraphicStyle.DEFAULT.metrics.getHeight();
            int k = GraphicStyle.DEFAULT.metrics.getAscent() + GraphicStyle.DEFAULT.metrics.getLeading();

            g.setFont(GraphicStyle.DEFAULT.font);

            // Each column whose fraction rounds above 0% gets a boxed label such as "25%" centred
            // over it. k1 advances by the column width either way.
            for (int l = 0; l < cols; l++) {
                int j1 = Math.round(100.0F * ratios[ l ]);
                int i2 = widths[ l ];

                if (j1 > 0) {
                    String s = j1 + "%";
                    j = GraphicStyle.DEFAULT.metrics.stringWidth(s);
                    g.setColor(graphic.lightColor);
                    g.fillRect(k1 + (i2 - j) / 2, bounds.y, j, l1);
                    g.setColor(graphic.middleColor);
                    g.drawRect(k1 + (i2 - j) / 2, bounds.y, j, l1);
                    g.setColor(graphic.foreground);
                    g.drawString(s, k1 + (i2 - j) / 2, bounds.y + k);
                }

                k1 += i2;
            }
        }

        return true;
    }

    @Override
    void fill(JPanel panel, BlockInfo info) {
        new Config(editor, panel, info);
    }

    /**
     * Applies style to td cells chosen by extent, one of the STYLE_ constants, relative to cell:
     * same row, same column or all. th cells are never changed. A cell spanning several rows
     * matches STYLE_ROW only through its top row.
     */
    void setMeta(Cell cell, String style, int extent) {
        int j = blocks.size();

        for (int k = 0; k < j; k++) {
            Cell block = (Cell) blocks.get(k);

            if (block.tag.equals("td")) {
                switch (extent) {
                    case STYLE_ROW:
                        if (block.row != cell.row) {
                            continue;
                        }

                        break;
                    case STYLE_COL:
                        if (block.col != cell.col) {
                            continue;
                        }

                        break;
                    case STYLE_TABLE:
                        break;
                    default:
                        continue;
                }

                block.setMeta(style);
            }
        }
    }

    /**
     * Replaces every cell with cells loaded from the pointers' elements and placed at their
     * positions and spans. It writes into array without resizing it, so array must already match
     * rows and cols, as check leaves it, and every span must fit. Where spans overlap, the later
     * pointer wins in array. Ends with touchAll and a repaint request.
     */
    public void update(java.util.List<CellPointer> pointers) {
        blocks.clear();

        for (Iterator iterator = pointers.iterator(); iterator.hasNext();) {
            CellPointer pointer = (CellPointer) iterator.next();
            Cell block = (Cell) load(editor, pointer.element, false);
            block.row = pointer.row;
            block.rows = pointer.rows;
            block.col = pointer.col;
            block.cols = pointer.cols;

            for (int i = block.row; i < block.row + block.rows; i++) {
                for (int j = block.col; j < block.col + block.cols; j++) {
                    array[ i ][ j ] = block;
                }
            }

            block.parent = this;
            blocks.add(block);
        }

        touchAll();
        editor.repaint(100L);
    }

    /**
     * Side panel for a selection inside the table: radio buttons whose action commands action()
     * executes, plus a slider for the table's width fraction. cell1 and cell2 are the cells at
     * indices son1 and son2 of the table's list.
     */
    private final class Config extends AbstractConfig implements ChangeListener {
        private final Cell cell1;
        private final Cell cell2;
        private JSlider slider;
        private JTextField field;

        Config(Editor editor, JPanel container, BlockInfo info) {
            super(editor, container, info);

            cell1 = (Cell) Table.this.blocks.get(info.son1);
            cell2 = (Cell) Table.this.blocks.get(info.son2);

            container.setLayout(new BorderLayout());

            JPanel panel = new JPanel(new BorderLayout());
            container.add(panel, BorderLayout.CENTER);

            ButtonGroup group = new ButtonGroup();
            JPanel panel1 = new JPanel(new GridLayout(0, 1));
            panel.add(panel1, BorderLayout.CENTER);

            group.add(create(panel1, "STRUCTURE", I18n.AToms.tr("Fusion visuelle de cellules")));

            String s = I18n.AToms.tr("Résumé");

            JRadioButton button = create(panel1, "SUMMARY", s);
            group.add(button);

            if (Table.this.summary != null) {
                button.setText(
                        button.getText() + " (" + StringHelper.shorter(Table.this.summary, 8) + ")"
                );
            }

            // Merging is offered only for two distinct cells that line up. Either they share a row
            // and row span with cell1 left of cell2, or they share a column and column span with
            // cell1 above cell2.
            if (cell1 != cell2 &&
                    ((cell1.rows == cell2.rows && cell1.row == cell2.row && cell1.col < cell2.col) ||
                    (cell1.cols == cell2.cols && cell1.col == cell2.col && cell1.row < cell2.row))) {
                group.add(
                        create(panel1, "MERGE_CELLS", I18n.AToms.tr("Fusionner les cellules sélectionnées"))
                );
            }

            group.add(create(panel1, "ADD_ROW_BEFORE", I18n.AToms.tr("Ajouter une ligne avant")));
            group.add(create(panel1, "ADD_ROW_AFTER", I18n.AToms.tr("Ajouter une ligne après")));
            group.add(create(panel1, "CONVERT_TO_TEXT", I18n.AToms.tr("Convertir en texte")));

            // The row range i..j and column range k..l bound both cells, spans included. The
            // labels show them 1-based, so rows 2..4 appear as 3 to 5.
            int i = Math.min(cell1.row, cell2.row);
            int j = Math.max(cell1.row + cell1.rows - 1, cell2.row + cell2.rows - 1);
            int k = Math.min(cell1.col, cell2.col);
            int l = Math.max(cell1.col + cell1.cols - 1, cell2.col + cell2.cols - 1);

            group.add(
                    create(panel1, "DEL_ROWS",
                            I18n.AToms.trn("Supprimer la ligne {0}", "Supprimer les lignes {0} à {1}",
                                    j - i + 1, i + 1, j + 1)
                    )
            );
            group.add(
                    create(panel1, "DEL_COLS",
                            I18n.AToms.trn("Supprimer la colonne {0}", "Supprimer les colonnes {0} à {1}",
                                    l - k + 1, k + 1, l + 1)
                    )
            );
            group.add(
                    create(panel1, "DEL_TABLE", I18n.AToms.tr("Supprimer la table"))
            );

            // The slider runs from 0 to 100 percent. 0 is shown as "min", matching ratio 0 meaning
            // minimum width.
            i = Math.round(100.0F * Table.this.ratio);

            panel = new JPanel(new BorderLayout());
            container.add(panel, BorderLayout.NORTH);

            panel.add(new JLabel(I18n.AToms.tr("Largeur") + ": "), BorderLayout.WEST);
            panel.add(slider = new JSlider(0, 100, i), BorderLayout.CENTER);
            panel.add(field = new JTextField(i == 0 ? "min" : i + "%", 4), BorderLayout.EAST);
            field.setEditable(false);
            field.setHorizontalAlignment(JTextField.CENTER);
            slider.setLabelTable(Cell.LABEL_TABLE);
            slider.addChangeListener(this);
            slider.setPaintLabels(true);
            slider.setMajorTickSpacing(25);
            slider.setMinorTickSpacing(5);
            slider.setPaintTicks(true);
        }

        /**
         * Each slider move sets the fraction directly (40 gives 0.4), updates the text field and
         * calls touch on the table before requesting a repaint.
         */
        @Override
        public void stateChanged(ChangeEvent ev) {
            if (ev.getSource() != slider) {
                return;
            }

            int i = slider.getValue();
            field.setText(i == 0 ? "min" : i + "%");
            Table.this.ratio = (float) i * 0.01F;
            Table.this.touch();
            Table.this.editor.repaint(100L);
        }

        /**
         * Runs a command. It returns null when the user cancels or the command is refused. It
         * returns the new or moved block for CONVERT_TO_TEXT and the ADD_ commands, and the table
         * itself otherwise, even after the table was removed.
         */
        @Override
        protected Block action(String actionCommand) {
            if (actionCommand.equals("CONVERT_TO_TEXT")) {
                int i = JOptionPane
                        .showConfirmDialog(this.panel, I18n.AToms.tr("Convertir en texte"), I18n.AToms.tr("Confirmation"), JOptionPane.OK_CANCEL_OPTION);

                // Confirming moves the cells' content into the parent. Cancelling or closing keeps
                // the table.
                if (i == JOptionPane.CANCEL_OPTION || i == JOptionPane.CLOSED_OPTION) {
                    return null;
                }

                Table.this.touch();

                // The table's index in its parent is kept so the cells' content takes its place
                // there.
                int l = Table.this.parent.blocks.indexOf(Table.this);
                Table.this.parent.blocks.remove(l);

                Block block = Table.this;

                // Cells and their children are both walked backwards and each block is inserted at
                // the same index l. The parent therefore ends up with the cells' content in list
                // order and each cell's blocks in their original order. The returned block is the
                // first block of the first cell with content, or the table itself when no cell had
                // content.
                if (i == JOptionPane.OK_OPTION) {
                    for (int k = Table.this.blocks.size() - 1; k >= 0; k--) {
                        Cell block1 = (Cell) Table.this.blocks.remove(k);
                        block1.parent = null;

                        for (int l1 = block1.blocks.size() - 1; l1 >= 0; l1--) {
                            block = block1.blocks.remove(l1);
                            block.parent = null;
                            Table.this.parent.blocks.add(l, block);
                            block.parent = Table.this.parent;
                        }
                    }
                }

                // The table is detached and the editor is moved to the table's former start
                // position.
                Table.this.parent = null;
                Table.this.editor.moveTo(Table.this.start);

                return block;
            } else if (actionCommand.equals("DEL_ROWS")) {
                int j = Math.min(cell1.row, cell2.row);
                int k = Math.max(cell1.row + cell1.rows - 1, cell2.row + cell2.rows - 1);
                String s;

                // The confirmation names a single row, the whole table when every row is selected,
                // or the 1-based range.
                if (j == k) {
                    s = I18n.AToms.tr("Supprimer la ligne");
                } else if (j == 0 && k == Table.this.rows - 1) {
                    s = I18n.AToms.tr("Supprimer la table");
                } else {
                    s = I18n.AToms.trn(
                            "Supprimer la ligne {0}", "Supprimer les lignes {0} à {1}",
                            k - j + 1, j + 1, k + 1
                    );
                }

                int i = JOptionPane
                        .showConfirmDialog(this.panel, s, I18n.AToms.tr("Confirmation"), JOptionPane.OK_CANCEL_OPTION);

                if (i != JOptionPane.OK_OPTION) {
                    return null;
                }

                Table.this.touch();

                int l;

                // A range covering every row removes the table from its parent instead of deleting
                // rows.
                if (j == 0 && k == Table.this.rows - 1) {
                    l = Table.this.parent.blocks.indexOf(Table.this);
                    Table.this.parent.blocks.remove(l);
                    Table.this.parent = null;
                    Table.this.editor.moveTo(Table.this.start);
                } else {
                    Table.this.deleteRows(j, k);
                }
            } else if (actionCommand.equals("DEL_COLS")) {
                int j = Math.min(cell1.col, cell2.col);
                int k = Math.max(cell1.col + cell1.cols - 1, cell2.col + cell2.cols - 1);
                String s = k == j
                           ? I18n.AToms.tr("Supprimer la colonne") : j == 0 && k == Table.this.cols - 1 ? I18n.AToms.tr("Supprimer la table")
                           : I18n.AToms.trn("Supprimer la colonne {0}", "Supprimer les colonnes {0} à {1}", k - j + 1, j + 1, k + 1);
                int i = JOptionPane
                        .showConfirmDialog(this.panel, s, I18n.AToms.tr("Confirmation"), JOptionPane.OK_CANCEL_OPTION);

                if (i != JOptionPane.OK_OPTION) {
                    return null;
                }

                Table.this.touch();

                int l;

                // As for rows, a range covering every column removes the table itself.
                if (j == 0 && k == Table.this.cols - 1) {
                    l = Table.this.parent.blocks.indexOf(Table.this);
                    Table.this.parent.blocks.remove(l);
                    Table.this.parent = null;
                    Table.this.editor.moveTo(Table.this.start);
                } else {
                    Table.this.deleteColumns(j, k);
                }
            } else if (actionCommand.equals("DEL_TABLE")) {
                int i = JOptionPane
                        .showConfirmDialog(this.panel, I18n.AToms.tr("Supprimer la table"), I18n.AToms.tr("Confirmation"), JOptionPane.OK_CANCEL_OPTION);

                if (i != JOptionPane.OK_OPTION) {
                    return null;
                }

                Table.this.touch();

                int l = Table.this.parent.blocks.indexOf(Table.this);
                Table.this.parent.blocks.remove(l);
                Table.this.parent = null;
                Table.this.editor.moveTo(Table.this.start);
            } else if (actionCommand.equals("STRUCTURE")) {
                // Snapshots each cell as a saved element at its top-left slot in a grid, plus a
                // CellPointer with its position and spans, and hands both to TableEditor.edit.
                // Saving with 0..Integer.MAX_VALUE covers any text position.
                Element[][] aelement = new Element[ Table.this.rows ][ Table.this.cols ];
                Element e = new Element("table");
                ArrayList list = new ArrayList();
                int i = Table.this.blocks.size();

                for (int j = 0; j < i; j++) {
                    Cell block1 = (Cell) Table.this.blocks.get(j);
                    aelement[ block1.row ][ block1.col ] = block1.save(e, 0, Integer.MAX_VALUE);
                    list.add(new CellPointer(block1.row, block1.col, block1.rows, block1.cols));
                }

                Table.this.editor.moveTo(Table.this.start);
                // After the editor returns, touchAll and simplify repair the grid before the
                // repaint.
                TableEditor.edit(Utils.getFirstFrameOrDialog(panel), Table.this, Table.this.editor.params, aelement, list);
                Table.this.touchAll();
                Table.this.simplify();
                Table.this.editor.repaint(100L);
            } else if (actionCommand.equals("MERGE_CELLS")) {
                // Both cells must be in the list with cell1 first; otherwise nothing happens.
                int k = Table.this.blocks.indexOf(cell1);
                int i = Table.this.blocks.indexOf(cell2);

                if (k < 0 || i < 0 || k >= i) {
                    return null;
                }

                // FUSION HORIZONTALE
                if (cell1 != cell2 && cell1.rows == cell2.rows && cell1.row == cell2.row && cell1.col < cell2.col) {
                    // Horizontal merge. Every listed cell from cell1 to cell2 that covers cell1's
                    // row must start on that row with the same row span. Otherwise the result
                    // would not be a rectangle, and the merge is refused.
                    boolean b = true;
                    int row = cell1.row;

                    for (int k1 = k; k1 <= i && b; k1++) {
                        Cell block = (Cell) Table.this.blocks.get(k1);

                        if (block.row <= row && block.row + block.rows > row &&
                                (block.row != row || block.rows != cell1.rows)) {
                            b = false;
                        }
                    }

                    if (!b) {
                        return null;
                    }

                    // cell1 widens to cell2's right edge: cell1 at column 1 and cell2 at column 3
                    // spanning 2 columns give 3 + 2 - 1 = 4 columns.
                    cell1.cols = cell2.col + cell2.cols - cell1.col;
                    cell1.touch();

                    // Each following cell up to cell2 that covers the row is removed. Its blocks
                    // move to cell1, unless it holds only a single p paragraph of extent 1, which
                    // is dropped with the cell. i and k are decremented because the removal shifts
                    // later entries back by one.
                    for (k++; k <= i && b; k++) {
                        Cell block1 = (Cell) Table.this.blocks.get(k);

                        if (block1.row <= row && block1.row + block1.rows > row) {
                            boolean b1 = false;

                            if (block1.blocks.size() == 1 &&
                                    (block1.blocks.get(0) instanceof Para)) {
                                Para para = (Para) block1.blocks.get(0);

                                if (para.tag.equals("p") && para.extent == 1) {
                                    b1 = true;
                                }
                            }

                            if (!b1) {
                                for (Iterator iterator = block1.blocks.iterator(); iterator.hasNext();) {
                                    Block block2 = (Block) iterator.next();
                                    iterator.remove();
                                    block2.parent = cell1;
                                    cell1.blocks.add(block2);
                                    block2.touch();
                                }
                            }

                            Table.this.blocks.remove(k);
                            block1.parent = null;
                            i--;
                            k--;
                        }
                    }

                    // simplify rebuilds the grid from the new spans and removes any column now
                    // covered only by multi-column cells.
                    Table.this.simplify();
                } else {
                    // FUSION VERTICALE
                    if (cell1 != cell2 && cell1.cols == cell2.cols && cell1.col == cell2.col && cell1.row < cell2.row) {
                        // Vertical merge, the same steps applied to columns. Cells from cell1 to
                        // cell2 in the list that cover cell1's column must share its column and
                        // span. cell1 then grows down to cell2's bottom edge, and the covering
                        // cells in between are absorbed and removed.
                        boolean b2 = true;
                        int i1 = cell1.col;

                        for (int l1 = k; l1 <= i && b2; l1++) {
                            Cell block3 = (Cell) Table.this.blocks.get(l1);

                            if (block3.col <= i1 && block3.col + block3.cols > i1 && (block3.col != i1 || block3.cols != cell1.cols)) {
                                b2 = false;
                            }
                        }

                        if (!b2) {
                            return null;
                        }

                        cell1.rows = cell2.row + cell2.rows - cell1.row;
                        cell1.touch();

                        for (k++; k <= i && b2; k++) {
                            Cell block4 = (Cell) Table.this.blocks.get(k);

                            if (block4.col <= i1 && block4.col + block4.cols > i1) {
                                boolean b3 = false;

                                if (block4.blocks.size() == 1 &&
                                        (block4.blocks.get(0) instanceof Para)) {
                                    Para para1 = (Para) block4.blocks.get(0);

                                    if (para1.tag.equals("p") && para1.extent == 1) {
                                        b3 = true;
                                    }
                                }

                                if (!b3) {
                                    for (Iterator iterator1 = block4.blocks.iterator(); iterator1.hasNext();) {
                                        Block block5 = (Block) iterator1.next();
                                        iterator1.remove();
                                        block5.parent = cell1;
                                        cell1.blocks.add(block5);
                                        block5.touch();
                                    }
                                }

                                Table.this.blocks.remove(k);
                                block4.parent = null;
                                i--;
                                k--;
                            }
                        }

                        Table.this.simplify();
                    } else {
                        return null;
                    }
                }
            } else if (actionCommand.equals("SUMMARY")) {
                // Cancelling the dialog returns null and leaves the summary unchanged. Blank input
                // clears it; other input is stored trimmed.
                String s1 = Table.this.summary == null ? "" : Table.this.summary.trim();
                String s = JOptionPane
                        .showInputDialog(panel, I18n.AToms.tr("Résumé") + " : ", s1);

                if (s != null) {
                    s1 = s.trim();

                    if (s1.length() == 0) {
                        Table.this.summary = null;
                    } else {
                        Table.this.summary = s1;
                    }
                }
            } else if (actionCommand.equals("ADD_ROW_BEFORE")) {
                // These commands leave the table's rows alone. A new p paragraph is inserted into
                // the parent just before the table, or just after it for ADD_ROW_AFTER, and
                // returned.
                int l = Table.this.parent.blocks.indexOf(Table.this);
                Para para1 = new Para(Table.this.editor, Table.this.parent, "p", null, "");
                Table.this.parent.blocks.add(l, para1);
                para1.touch();

                return para1;
            } else if (actionCommand.equals("ADD_ROW_AFTER")) {
                int l = Table.this.parent.blocks.indexOf(Table.this);
                Para para1 = new Para(Table.this.editor, Table.this.parent, "p", null, "");
                Table.this.parent.blocks.add(l + 1, para1);
                para1.touch();

                return para1;
            }

            return Table.this;
        }
    }
}
