/*
 * A rectangle of grid slots with its origin at row and col and a size of rows by cols. It sorts in
 * row-major order and offers the overlap and containment tests used to tile a table.
 */
package be.belvino.xml.text.cells;

import org.jdom.Element;

public final class CellPointer implements Comparable<CellPointer>
  {
  public int row, col, rows, cols;
  public Element element;
	
  public CellPointer(int row, int col, int rows, int cols)
    {
    this.row=row;

    this.col=col;
    this.rows=rows;
    this.cols=cols;
    }
  
  public int compareTo(CellPointer o)
    {
    int n=row-o.row;
    if(n!=0) return n;
    return col-o.col;
    }

  boolean intersects(CellPointer o)
    {
    // The ranges are half-open, so (0,0,1,2) and (0,2,1,1) only touch and do not intersect.
    return 
      row<o.row+o.rows && o.row<row+rows && 
            col<o.col+o.cols && o.col<col+cols;
    }

  boolean contains(int r, int c)
    {
    return 
    r>=row && r<row+rows && 
    c>=col && c<col+cols;
    }

  boolean contains(CellPointer o)
    {
    return 
    row<=o.row && row+rows>=o.row+o.rows && 
    col<=o.col && col+cols>=o.col+o.cols;
    }

  CellPointer copy()
    {
    // The copy carries only the coordinates, and element is left null.
    return new CellPointer(row, col, rows, cols);
    }

  public String toString()
    {
    return "cell("+row+","+col+","+rows+","+cols+")";
    }
  }
