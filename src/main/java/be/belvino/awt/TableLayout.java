/*
 * Arranges a container's components in a grid with a fixed number of columns, filling cells left
 * to right and top to bottom in component order, with optional column and row spans and per-cell
 * alignment given as constraint strings. The parsed constraints of each component live in a
 * TableLayoutInfo, kept in a table keyed by component. Every size query and layout first rebuilds
 * the cell occupancy in recalc. getDimension then derives column widths and row heights from
 * either minimum or preferred sizes. layoutContainer fits those to the container, growing from
 * preferred sizes or shrinking toward minimum ones, and positions each component in its cells.
 */
package be.belvino.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * A simple table layout manager
 */

public class TableLayout implements LayoutManager
{
// instance fields

	private Hashtable constraints;

	int cols;
	/**
	 * rows is not set by callers; recalc counts it as one more than the lowest occupied row.
	 */
	int rows;

	int hgap;
	int vgap;

	/**
	 * When packed, spare width (or height for vpack) is not shared out among columns (or rows),
	 * and new constraints default to left/top alignment instead of fill.
	 */
	boolean hpack;
	boolean vpack;

	/**
	 * One BitSet per column; bit y set means cell (column, y) is taken by a component, by its
	 * span, or by a cell skipped while looking for room.
	 */
	private BitSet[] bits;
	/**
	 * Per column and per row sizes written by getDimension, then read and overwritten by
	 * layoutContainer.
	 */
	private int[] widths;
	private int[] heights;


// inner classes

	class TableLayoutInfo
	{
		int x;
		int y;
		/**
		 * Spans in cells; a colspan of 0 means the rest of the row and is replaced by recalc.
		 */
		int dx=1;
		int dy=1;
		/**
		 * Alignment codes from align: 0 center, 1 fill, 2 left/top, 3 right/bottom; the default
		 * reads hpack/vpack when the info is created, so later setHpack or setVpack calls leave
		 * existing entries as they are.
		 */
		int ax=hpack?2:1;
		int ay=vpack?2:1;

		Component component;
		/**
		 * Holds the size fed to getDimension first, then the final bounds handed to the component.
		 */
		Rectangle bounds;
		Dimension minimum;
		Dimension preferred;

		TableLayoutInfo (Component component, String constraints)
		{
			if (constraints!=null)
			{
				// Keywords are case insensitive and separated by spaces, '=' or ','; for example
				// "c=2 a=center" gives dx=2 and ax=ay=0.
				StringTokenizer st=new StringTokenizer (constraints, " =,");

				while (st.hasMoreTokens())
				{
					String s=st.nextToken().toUpperCase();

					// Each keyword takes the next token as its value, so a keyword with no value
					// makes nextToken throw.
					if (s.equals("R")||s.equals("ROWS"))
					{
						dy=Integer.parseInt(st.nextToken());
					}
					else if (s.equals("C")||s.equals("COLS"))
					{
						dx=Integer.parseInt(st.nextToken());
					}
					else if (s.equals("H")||s.equals("HALIGN"))
					{
						ax=align(st.nextToken().toUpperCase());
					}
					else if (s.equals("V")||s.equals("VALIGN"))
					{
						ay=align(st.nextToken().toUpperCase());
					}
					else if (s.equals("A")||s.equals("ALIGN"))
					{
						ax=ay=align(st.nextToken().toUpperCase());
					}
					else
					{
						throw new IllegalArgumentException(s);
					}
				}
			}

			// A span wider than cols could never fit, so the cell search in recalc would not end;
			// the check uses cols as it is when the info is made.
			if (dx<0||dx>cols) throw new IllegalArgumentException("invalid colspan");
			if (dy<=0) throw new IllegalArgumentException("invalid rowspan");

			this.component=component;

			bounds=new Rectangle();
			minimum=new Dimension();
			preferred=new Dimension();
		}
	}


// constructors

	public TableLayout ()
	{
		this(2);
	}

	public TableLayout (int cols)
	{
		this(cols, 0, 0);
	}

	public TableLayout (int cols, boolean hpack, boolean vpack)
	{
		this(cols, 0, 0, hpack, vpack);
	}

	public TableLayout (int cols, int hgap, int vgap)
	{
		this(cols, hgap, vgap, false, false);
	}

	public TableLayout (int cols, int hgap, int vgap, boolean hpack, boolean vpack)
	{
		this.cols=cols;

		if (cols<=0) throw new IllegalArgumentException("cols<=0");

		this.hgap=hgap;
		this.vgap=vgap;

		this.hpack=hpack;
		this.vpack=vpack;

		constraints=new Hashtable();

		// Only the array is made here; recalc creates a BitSet per column.
		bits=new BitSet[cols];
		widths=new int[cols];
	}


// accessors

	public void setColumns (int cols)
	{
		// Changing the count drops every stored constraint, so recalc gives each component default
		// constraints from then on.
		if (this.cols==cols) return;

		this.cols=cols;

		constraints.clear();

		bits=new BitSet[this.cols];
		widths=new int[this.cols];
	}

	public int getColumns ()
	{
		return cols;
	}

	public void setHgap (int hgap)
	{
		this.hgap=hgap;
	}

	public int getHgap ()
	{
		return hgap;
	}

	public void setVgap (int vgap)
	{
		this.vgap=vgap;
	}

	public int getVgap ()
	{
		return vgap;
	}

	public void setHpack (boolean hpack)
	{
		this.hpack=hpack;
	}

	public boolean getHpack ()
	{
		return hpack;
	}

	public void setVpack (boolean vpack)
	{
		this.vpack=vpack;
	}

	public boolean getVpack ()
	{
		return vpack;
	}


// private methods

	private static int align (String s)
	{
		// Horizontal and vertical names share codes, so "L" and "T" both give 2 and "R" and "B"
		// both give 3.
		if (s.equals("C")||s.equals("CENTER")) return 0;
		if (s.equals("F")||s.equals("FILL")) return 1;
		if (s.equals("L")||s.equals("LEFT")) return 2;
		if (s.equals("T")||s.equals("TOP")) return 2;
		if (s.equals("R")||s.equals("RIGHT")) return 3;
		if (s.equals("B")||s.equals("BOTTOM")) return 3;

		throw new IllegalArgumentException("invalid alignment: "+s);
	}


// LayoutManager implementation code

	public void addLayoutComponent (String name, Component component)
	{
		// name carries the constraint string and is parsed at once, so a bad string throws when
		// the component is added; adding the same component again replaces its entry.
		constraints.put(component, new TableLayoutInfo(component, name));
	}

	public void removeLayoutComponent (Component component)
	{
		constraints.remove(component);
	}

	private void set (int x, int y)
	{
		bits[x].set(y);

		// Keeps rows at one past the highest row index marked so far.
		if (y+1>rows)
		{
			rows=y+1;
		}
	}

	private void set (int x, int y, int dx, int dy)
	{
		for (int xx=x; xx<x+dx; xx++)
		{
			for (int yy=y; yy<y+dy; yy++)
			{
				set(xx, yy);
			}
		}
	}

	private boolean isFree (int x, int y)
	{
		// Columns past the right edge count as taken, which pushes a span that does not fit in the
		// rest of the row down to the next row.
		if (x>=cols)
		{
			return false;
		}
		else
		{
			return !bits[x].get(y);
		}
	}

	private boolean isFree (int x, int y, int dx, int dy)
	{
		// A rest-of-row span still needs the current cell to be free.
		if (dx==0) dx=1;

		for (int xx=x; xx<x+dx; xx++)
		{
			for (int yy=y; yy<y+dy; yy++)
			{
				if (!isFree(xx, yy)) return false;
			}
		}

		return true;
	}

	/**
	 * Skipped cells are marked taken so later components do not fall back into them. Example with
	 * 3 columns, A colspan 2 and B colspan 2: A goes to (0,0) and x becomes 2; B does not fit at
	 * column 2, so (2,0) is marked and B goes to (0,1).
	 */
	private void recalc (Container parent)
	{
		int nc=parent.getComponentCount();
		int x=0, y=0;

		// clear and adjust bitset

		for (int i=0; i<cols; i++) bits[i]=new BitSet(32);

		rows=0;

		// distribute components

		for (int i=0; i<nc; i++)
		{
			Component c=parent.getComponent(i);

			TableLayoutInfo tli=(TableLayoutInfo)constraints.get(c);

			if (tli==null)
			{
				constraints.put(c, tli=new TableLayoutInfo(c, null));
			}

			// Sizes are cached here so that later passes read the same values.
			tli.minimum.setSize(c.getMinimumSize());
			tli.preferred.setSize(c.getPreferredSize());

			// skip occupied cells

			while (!isFree(x, y, tli.dx, tli.dy))
			{
				set(x++, y);

				if (x>=cols)
				{
					x=0;
					y++;
				}
			}

			// fill out to end

			if (tli.dx==0) tli.dx=cols-x;

			// done

			tli.x=x;
			tli.y=y;

			set(tli.x, tli.y, tli.dx, tli.dy);

			// go right

			x+=tli.dx;

			if (x>=cols)
			{
				y++;
				x=0;
			}
		}
	}

	private Dimension getDimension (Container parent)
	{
		int nc=parent.getComponentCount();

		// All sizes start at 1, so an empty row or column still counts as one pixel.
		if (heights==null||heights.length!=rows) heights=new int[rows];

		for (int i=0; i<rows; i++) heights[i]=1;
		for (int i=0; i<cols; i++) widths[i]=1;

		// single width/height

		for (int i=0; i<nc; i++)
		{
			Component c=parent.getComponent(i);

			TableLayoutInfo tli=(TableLayoutInfo)constraints.get(c);

			// Single-cell components are measured first so that spans are compared against the
			// columns they cover.
			if (tli.dx==1) widths[tli.x]=Math.max(widths[tli.x], tli.bounds.width);
			if (tli.dy==1) heights[tli.y]=Math.max(heights[tli.y], tli.bounds.height);
		}

		// multiple width/height

		for (int i=0; i<nc; i++)
		{
			Component c=parent.getComponent(i);

			TableLayoutInfo tli=(TableLayoutInfo)constraints.get(c);

			// A span that is wider than its columns spreads the shortfall over them in proportion
			// to their widths; for columns 20 and 30 and a span needing 100: di=50 and delta=48,
			// so the columns become 20+1+19=40 and 30+1+28=59.
			if (tli.dx>1)
			{
				int cw=0;

				for (int j=0; j<tli.dx; j++)
				{
					cw=cw+widths[tli.x+j];
				}

				int di=tli.bounds.width-cw;

				if (di>0&&cw>0)
				{
					int delta=Math.max(0, (di-tli.dx));

					for (int j=0; j<tli.dx; j++)
					{
						widths[tli.x+j]=widths[tli.x+j]+1+(delta*widths[tli.x+j]/cw);
					}
				}
			}

			if (tli.dy>1)
			{
				int cw2=0;

				for (int j=0; j<tli.dy; j++)
				{
					cw2=cw2+heights[tli.y+j];
				}

				int di2=tli.bounds.height-cw2;

				if (di2>0&&cw2>0)
				{
					int delta=Math.max(0, (di2-tli.dy));

					for (int j=0; j<tli.dy; j++)
					{
						heights[tli.y+j]=heights[tli.y+j]+1+(delta*heights[tli.y+j]/cw2);
					}
				}
			}
		}

		// set bounds

		Insets insets=parent.getInsets();

		// Gaps come between columns and rows only, so n columns add n-1 hgaps.
		int width=insets.left+insets.right+(cols-1)*hgap;
		int height=insets.top+insets.bottom+Math.max(rows-1, 0)*vgap;

		for (int i=0; i<rows; i++) height+=heights[i];
		for (int i=0; i<cols; i++) width+=widths[i];

		return new Dimension(width, height);
	}

	private Dimension minimumLayoutSize (Container parent, boolean recalc)
	{
		if (recalc) recalc(parent);

		int nc=parent.getComponentCount();

		for (int i=0; i<nc; i++)
		{
			Component c=parent.getComponent(i);

			TableLayoutInfo tli=(TableLayoutInfo)constraints.get(c);
			// Only the size of bounds is set here; layoutContainer fills in the position later.
			tli.bounds.setSize(tli.minimum);
		}

		return getDimension(parent);
	}

	public Dimension minimumLayoutSize (Container parent)
	{
		// The tree lock keeps the component list fixed while the grid and the shared size arrays
		// are rebuilt.
		synchronized (parent.getTreeLock())
		{
			return minimumLayoutSize(parent, true);
		}
	}

	public Dimension preferredLayoutSize (Container parent, boolean recalc)
	{
		// Always rebuilds the grid, then sizes from the cached preferred sizes.
		recalc(parent);

		int nc=parent.getComponentCount();

		for (int i=0; i<nc; i++)
		{
			Component c=parent.getComponent(i);

			TableLayoutInfo tli=(TableLayoutInfo)constraints.get(c);
			tli.bounds.setSize(tli.preferred);
		}

		return getDimension(parent);
	}

	public Dimension preferredLayoutSize (Container parent)
	{
		synchronized (parent.getTreeLock())
		{
			return preferredLayoutSize(parent, true);
		}
	}

	public void layoutContainer (Container parent)
	{
		synchronized (parent.getTreeLock())
		{
			recalc(parent);

			// with no rows counted there is nothing to lay out.
			if (rows<=0) return;

			// setup

			Dimension pref=null;
			Dimension available=parent.getSize();
			Insets insets=parent.getInsets();

			int[] w=new int[cols];
			int[] h=new int[rows];

			// try preferred size

			pref=preferredLayoutSize(parent, false);

			// Each axis is checked on its own: one may grow from preferred sizes while the other
			// shrinks toward minimum sizes.
			boolean bw=((available.width-pref.width)>=0);
			boolean bh=((available.height-pref.height)>=0);

			// horizontal

			if (bw)
			{
				if (!hpack)
				{
					for (int i=0; i<cols; i++)
					{
						// Unpacked columns scale with the available width; with widths 50 and 100,
						// pref.width 150 and 300 available, they become 100 and 200.
						w[i]=(widths[i]*available.width)/pref.width;
					}
				}
				else
				{
					System.arraycopy(widths, 0, w, 0, cols);
				}
			}

			// vertical

			if (bh)
			{
				if (!vpack)
				{
					for (int i=0; i<rows; i++)
					{
						h[i]=(heights[i]*available.height)/pref.height;
					}
				}
				else
				{
					System.arraycopy(heights, 0, h, 0, rows);
				}
			}

			// try minimum size

			if (!bw||!bh)
			{
				// minimumLayoutSize overwrites widths and heights, so the preferred values are
				// copied first.
				int[] saveCols=widths.clone();
				int[] saveRows=heights.clone();

				minimumLayoutSize(parent, false);

				if (!bw)
				{
					int width=pref.width-available.width;
					int widthTotal=0;

					for (int i=0; i<cols; i++)
					{
						// widths now holds how much each column can shrink: preferred minus
						// minimum.
						widthTotal+=(widths[i]=saveCols[i]-widths[i]);
					}

					if (widthTotal>0)
					{
						for (int i=0; i<cols; i++)
						{
							// The shortfall is taken from columns in proportion to how much each
							// can shrink; preferred 100 and 60, minimum 40 and 60, shortfall 30
							// gives 70 and 60.
							w[i]=saveCols[i]-(width*widths[i]/widthTotal);
						}
					}
				}

				if (!bh)
				{
					int height=pref.height-available.height;
					int heightTotal=0;

					for (int i=0; i<rows; i++)
					{
						heightTotal+=(heights[i]=saveRows[i]-heights[i]);
					}

					if (heightTotal>0)
					{
						for (int i=0; i<rows; i++)
						{
							h[i]=saveRows[i]-(height*heights[i]/heightTotal);
						}
					}
				}
			}

			// calc all bounds

			int nc=parent.getComponentCount();

			for (int i=0; i<nc; i++)
			{
				Component c=parent.getComponent(i);

				TableLayoutInfo tli=(TableLayoutInfo)constraints.get(c);

				// x,y

				tli.bounds.x=insets.left;

				// A cell starts after every earlier column plus one gap each; a span's width also
				// adds the gaps it covers.
				for (int j=0; j<tli.x; j++)
				{
					tli.bounds.x+=w[j]+hgap;
				}

				tli.bounds.y=insets.top;

				for (int j=0; j<tli.y; j++)
				{
					tli.bounds.y+=h[j]+vgap;
				}

				// width

				tli.bounds.width=w[tli.x];

				for (int j=1; j<tli.dx; j++)
				{
					tli.bounds.width+=w[tli.x+j]+hgap;
				}

				// spread extra space around if needed

				if (tli.ax!=1)
				{
					// Non-fill cells shrink to the preferred size and then move: a 100-wide cell
					// with preferred 60, centered, gets width 60 and x moved by 20.
					int delta=tli.bounds.width-tli.preferred.width;

					if (delta>0)
					{
						tli.bounds.width-=delta;

						switch (tli.ax)
						{
						case 0:
							tli.bounds.x+=delta/2;
							break;
						case 2:
							// nothing
							break;
						case 3:
							tli.bounds.x+=delta;
							break;
						}
					}
				}

				// height

				tli.bounds.height=h[tli.y];

				for (int j=1; j<tli.dy; j++)
				{
					tli.bounds.height+=h[tli.y+j]+vgap;
				}

				// spread extra space around if needed

				if (tli.ay!=1)
				{
					int delta=tli.bounds.height-tli.preferred.height;

					if (delta>0)
					{
						tli.bounds.height-=delta;

						switch (tli.ay)
						{
						case 0:
							tli.bounds.y+=delta/2;
							break;
						case 2:
							// nothing
							break;
						case 3:
							tli.bounds.y+=delta;
							break;
						}
					}
				}

				// done

				c.setBounds(tli.bounds);
			}
		}
	}
}
