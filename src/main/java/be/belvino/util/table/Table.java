/*
 * Holds a grid in which one Cell may fill a rectangular block of slots, and saves it to or loads
 * it from a JDOM table element with tr and td children carrying rowspan and colspan. save writes
 * each distinct cell once, and load places each td at the first free slot of its row and fills the
 * block it spans. Context converts cell payloads to and from td elements, and CellIterator returns
 * each distinct cell once, scanning row by row.
 */
package be.belvino.util.table;

import be.belvino.util.StringHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jdom.Element;

public final class Table {

	public final Context context;
	
	/**
	 * Indexed [row][col]; a spanning cell is the same object in every slot it covers.
	 */
	public Cell[][] cells;

	public int getRows() {
		return cells.length;
	}

	public int getCols() {
		// Reads the width of row 0, so the table needs at least one row.
		return cells[0].length;
	}

	public Table(Context context, int rows, int cols) {
		this.context = context;
		cells = new Cell[rows][cols];
		// Each slot gets its own Cell, so a new table has no spans.
		for (int x = 0; x < rows; x++)
			for (int y = 0; y < cols; y++)
				cells[x][y] = new Cell();
	}

	public Table(Context context, Element tableElement) throws Exception {
		this.context = context;
		load(tableElement);
	}

	// Public methods

	public Element save() throws Exception {
		HashSet set = new HashSet();
		Element tableElement = 
			new Element("table")
			.setAttribute("rows", String.valueOf(getRows()))
			.setAttribute("columns", String.valueOf(getCols()));
		for (int row = 0; row < cells.length; row++) {
			Element trElement = new Element("tr");
			Cell[] rowCells = cells[row];
			for (int col = 0; col < rowCells.length; col++) {
				Cell cell = rowCells[col];
				// Cell does not override equals, so the set matches by identity: a 2x2 cell at
				// (0,0) is written only there and skipped at (0,1), (1,0) and (1,1).
				if (set.add(cell)) {
					Element tdElement = new Element("td");
					if (cell.rows > 1)
						tdElement.setAttribute("rowspan", String.valueOf(cell.rows));
					if (cell.cols > 1)
						tdElement.setAttribute("colspan", String.valueOf(cell.cols));
					// row and col are the top-left slot of the cell.
					context.save(cell.object, tdElement, row, col);
					trElement.addContent(tdElement);
				}
			}
			tableElement.addContent(trElement);
		}
		return tableElement;
	}
	
	public void load(Element tableElement) throws Exception {
		int rows = Integer.parseInt(tableElement.getAttributeValue("rows"));
		int cols = Integer.parseInt(tableElement.getAttributeValue("columns"));
		cells = new Cell[rows][cols];
		int row = 0;
		// row advances once per tr, while slots already filled by rowspans from earlier rows stay
		// non-null.
		for (Iterator i = tableElement.getChildren("tr").iterator(); i.hasNext(); row++)
			for (Iterator j = ((Element)i.next()).getChildren("td").iterator(); j.hasNext();) {
				Element tdElement = (Element)j.next();
				Cell cell = new Cell();
				cell.rows = StringHelper.parseInt(tdElement.getAttributeValue("rowspan"), 1);
				cell.cols = StringHelper.parseInt(tdElement.getAttributeValue("colspan"), 1);
				cell.object = context.load(tdElement);

				// Find first free column
				int col;
				// If the row above placed a cell with rowspan 2 at column 0, the first td of this
				// row lands at column 1.
				for (col = 0; cells[row][col] != null; col++);
				
				// Fill area reserved by cell
				for (int x0 = 0; x0 < cell.rows; x0++)
					for (int y0 = 0; y0 < cell.cols; y0++)
						cells[row + x0][col + y0] = cell;
			}
		
		// Fill empty cells
		for (int x = 0; x < rows; x++)
			for (int y = 0; y < cols; y++)
				if (cells[x][y] == null)
					cells[x][y] = new Cell();
	}
	
	public CellIterator iterator() {
		return new CellIterator();
	}
	
	// Cell
	
	public final class Cell {
		
		/**
		 * Payload that Context writes into and reads from the td.
		 */
		public Object object;
		
		/**
		 * The number of rows this cell will span.
		 */
		public int rows = 1;
		
		/**
		 * The number of columns this cell will span.
		 */
		public int cols = 1;	
		
		int x1, y1; 
		int x2, y2;
		
		
	}
	
	// CellIterator
	
	public final class CellIterator implements Iterator {

		// Data members
		
		private final HashSet set = new HashSet();
		
		private int row;
		
		private int col;
		
		/**
		 * Scans from the current position without moving past the cell it finds, so hasNext and
		 * next can both call it; only next adds the cell to the set so that later scans skip it.
		 */
		private Cell nextCell() {
			while (row < getRows()) {
				if (col >= getCols()) {
					row++;
					col = 0;
					continue;
				}
				Cell cell = cells[row][col];
				if (cell != null && !set.contains(cell))
					return cell;
				col++;
			}
			return null;
		}
		
		// Iterator implementation
		
		/** 
		 * {@inheritDoc}
		 */
		public boolean hasNext() {
			return nextCell() != null;
		}
		
		/**
		 * After next, row and col still point at the top-left slot of the returned cell.
		 */
		public int getRow() {
			return row;
		}
		
		public int getCol() {
			return col;
		}

		/** 
		 * {@inheritDoc}
		 */
		public Object next() {
			Cell cell = nextCell();
			if (cell == null)
				throw new NoSuchElementException();
			set.add(cell);
			return cell;			
		}

		/** 
		 * {@inheritDoc}
		 */
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	// Context

	public static interface Context {

		// Public methods

		abstract void save(Object object, Element tdElement, int row, int col)
			throws Exception;

		abstract Object load(Element tdElement) throws Exception;
		
		/**
		 * Should return a string representation of the object
		 * that can be used in toString() methods.
		 */
		abstract String toString(Object object);
	}
}
