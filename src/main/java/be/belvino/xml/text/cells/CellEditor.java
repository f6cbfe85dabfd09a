/*
 * An interactive grid for merging and splitting table cells. The constructor copies the given
 * pointers, and check turns the list into a valid tiling: it drops bad or overlapping spans, fills
 * each empty slot with a 1x1 cell, sorts the list and rebuilds array, the per-slot lookup. A mouse
 * press and drag build a selection rectangle, and release decides whether Merge and Split are
 * enabled. Each action rewrites cells, runs check again and passes the list to the TableEditor's
 * update.
 */
package be.belvino.xml.text.cells;

import be.belvino.atoms.I18n;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

final class CellEditor extends JPanel implements MouseListener, MouseMotionListener
	{
	private static final BasicStroke stroke=new BasicStroke(2f);
	// 
	// Champs
	// 
	final TableEditor editor;
	private final int rows;
	private final int cols;
	/**
	 * Working copies of the caller's pointers. After each check they cover every slot exactly
	 * once, sorted by row and then column.
	 */
	private final ArrayList<CellPointer> cells=new ArrayList<CellPointer>();
	/**
	 * array[row][col] holds the pointer covering that slot, so all slots of a spanning cell share
	 * one object.
	 */
	private final CellPointer[][] array;
	
	private final JComponent component;
	
	// Actions utilisateur
	private final JButton bMerge, bSplit;
	
	
	/**
	 * selected is the rectangle that Merge and Split act on. drag is the rectangle being drawn and
	 * is null outside a drag.
	 */
	private CellPointer selected;
	private CellPointer drag;
	
	
	// 
	// Constructeurs
	// 
	CellEditor(TableEditor editor, int rows, int cols, List<CellPointer> pointers)
		{
		super(new BorderLayout());
		
		this.editor=editor;
		this.rows=rows;
		this.cols=cols;
		this.array=new CellPointer[this.rows][this.cols];
		
		// Copy
		for(CellPointer pointer: pointers)
			cells.add(pointer.copy());
		
		
		// Component principale
		this.component=new JComponent()
			{
			public void paint(Graphics g)
				{
				final int width=getWidth();
				final int height=getHeight();
				// Cells are square, at least 12 px, and fit the tighter dimension. 240x120 with 6
				// columns and 3 rows gives min(40, 40) = 40 and a margin of 13.
				final int cell_size=Math.max(12, Math.min(width/CellEditor.this.cols, height/CellEditor.this.rows));
				final int margin=cell_size/3;
				
				g.setColor(Color.white);
				g.fillRect(0, 0, width, height);
				
				Graphics2D g2d=(Graphics2D)g;
				g2d.setStroke(stroke);
				g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				
				for(CellPointer pointer: cells)
					{
					for(int r=0; r<pointer.rows; r++)
						{
						int r0=pointer.row+r;
						for(int c=0; c<pointer.cols; c++)
							{
							int c0=pointer.col+c;

							// Marqueurs
							if(drag!=null && drag.contains(r0, c0))
								g.setColor(Color.orange);
							else if(selected!=null && selected.contains(r0, c0))
								g.setColor(Color.red);
							else
								g.setColor(Color.gray);
							
							g.fillRect(c0*cell_size+margin, r0*cell_size+margin, margin, margin);
							}
						}
					
					// Rectangles
					if(selected!=null && pointer.intersects(selected))
						g.setColor(Color.red);
					else if(pointer.rows>1 || pointer.cols>1)
						g.setColor(Color.black);
					else
						g.setColor(Color.lightGray);
						
					g.drawRoundRect(
							pointer.col*cell_size+1, pointer.row*cell_size+1, 
							pointer.cols*cell_size-2, pointer.rows*cell_size-2, 
							margin, margin
							);
					}
				}
			};
			
		this.component.setPreferredSize(new Dimension(this.cols*24, this.rows*24));
		
		component.addMouseListener(this);
		component.addMouseMotionListener(this);
		add(component, BorderLayout.CENTER);
		
		JPanel p=new JPanel(new FlowLayout(FlowLayout.RIGHT));
		add(p, BorderLayout.NORTH);
		
		// Actions
		this.bMerge=new JButton(I18n.AToms.tr("Fusionner"));
		bMerge.setEnabled(false);
		bMerge.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				merge();
				}
			});
		
		this.bSplit=new JButton(I18n.AToms.tr("Scinder"));
		bSplit.setEnabled(false);
		bSplit.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				split();
				}
			});

		p.add(bMerge);
		p.add(bSplit);

		// Vérification et complétion
		check();
		}

	
	// 
	// Mutateurs
	// 
	private void check()
		{
		for(int i=0; i<rows; i++)
			for(int j=0; j<cols; j++)
				array[i][j]=null;
		
		// Vérifier la cohérence des cellules... et créer la grille
		for(int i=cells.size()-1; i>=0; i--)
			{
			CellPointer pointer=cells.get(i);
			int test=1;
			
			// Origine correcte
			if(pointer.row<0 || pointer.rows<1 || pointer.row+pointer.rows>rows || pointer.col<0 || pointer.cols<1 || pointer.col+pointer.cols>cols)
				test=0;
			else
				{
				// Test de collision
				for(int k=i-1; k>=0; k--)			
					if(pointer.intersects(cells.get(k)))
						{
						test=0;
						break;
						}
				}
			
			if(test==0)
				cells.remove(i);
			else
				{
				for(int r=0; r<pointer.rows; r++)
					for(int c=0; c<pointer.cols; c++)
						array[pointer.row+r][pointer.col+c]=pointer;
				}
			}
		
		// Uncovered slots get fresh 1x1 cells. A 2x2 grid holding only (0,0,1,2) gains (1,0) and
		// (1,1), three cells in all.
		for(int i=0; i<rows; i++)
			for(int j=0; j<cols; j++)
				if(array[i][j]==null)
					{
					CellPointer pointer=new CellPointer(i, j, 1, 1);
					array[i][j]=pointer;
					cells.add(pointer);
					}
		
		Collections.sort(cells);
		component.repaint();
		}
	
	// 
	// Evénements souris
	// 
	public void mouseClicked(MouseEvent event)
		{
		if(event.getClickCount()==2)
			{
			// Press and release come before the click, so a double click replaces the 1x1
			// selection left by mouseReleased with the whole cell under the mouse.
			int[] pos=getMouse(event);
			selected=array[pos[1]][pos[0]];
			}
		}
	
	public void mouseEntered(MouseEvent event) {}
	public void mouseExited(MouseEvent event) {}
	
	public void mouseMoved(MouseEvent event) {}
	
	
	private int[] getMouse(MouseEvent event)
		{
		final int width=component.getWidth();
		final int height=component.getHeight();
		final int cell_size=Math.max(12, Math.min(width/cols, height/rows));
				
		// Returns {column, row}, clamped to the grid, so a press past the drawn cells maps to the
		// last row or column.
		return new int[] { Math.min(cols-1, Math.max(0, event.getX()/cell_size)),
							Math.min(rows-1, Math.max(0, event.getY()/cell_size)) };		
		}
	
	
	public void mousePressed(MouseEvent event)
		{
		int[] pos=getMouse(event);
		
		drag=new CellPointer(pos[1], pos[0], 1, 1);		
		selected=null;
		component.repaint();
		
		bMerge.setEnabled(false);
		bSplit.setEnabled(false);
		}
	
	public void mouseDragged(MouseEvent event)
		{
		if(drag==null) return;
		
		int[] pos=getMouse(event);
		// The rectangle only grows right and down from the press point. Dragging up or left keeps
		// a span of 1.
		drag.rows=Math.max(1, pos[1]+1-drag.row);
		drag.cols=Math.max(1, pos[0]+1-drag.col);
		
		component.repaint(50);
		}
	
	public void mouseReleased(MouseEvent event)
		{
		if(drag==null) return;

		selected=drag.copy();
		
		drag=null;
		component.repaint();
		
		bMerge.setEnabled(false);
		bSplit.setEnabled(false);
		
		boolean haveMerge=true;
		boolean haveSplit=true;
		int cellCount=0;
		
		// Split is enabled once any touched cell spans more than one slot. Merge needs every
		// touched cell to lie fully inside the selection and at least two of them. The loop stops
		// early once neither can change, which leaves Merge disabled.
		for(CellPointer pointer: cells)
			if(pointer.intersects(selected))
				{
				// Split
				if(haveSplit && (pointer.rows>1 || pointer.cols>1))
					{
					bSplit.setEnabled(true);
					haveSplit=false;
					}
				
				// Merge
				if(haveMerge)
					if(selected.contains(pointer))
						cellCount++;
					else
						haveMerge=false;
				
				if(!(haveSplit|haveMerge)) return;
				}

		bMerge.setEnabled(haveMerge&&cellCount>1);
		}
	
	// 
	// Actions
	//
	private void merge()
		{
		bMerge.setEnabled(false);
		
		if(selected==null) return;

		ArrayList<CellPointer> zap=new ArrayList<CellPointer>();
		// Aborts if any touched cell sticks out of the selection, since its remainder would
		// overlap the merged cell.
		for(CellPointer pointer: cells)
			if(selected.intersects(pointer))
				if(selected.contains(pointer))
					zap.add(pointer);
				else
					return;			
		
		if(zap.size()<2) return;
		
		// The contained cells are replaced by one copy of the selection. A merged cell always
		// spans, so Split becomes available.
		cells.removeAll(zap);
		cells.add(selected.copy());
		
		bSplit.setEnabled(true);
		check();
		editor.update(cells);
		}
	
	
	private void split()
		{
		bSplit.setEnabled(false);
		
		if(selected==null) return;
		
		ArrayList<CellPointer> newCells=null;
		
		for(Iterator<CellPointer> i=cells.iterator(); i.hasNext(); )
			{	
			CellPointer pointer=i.next();
			
			// Only spanning cells that touch the selection are cut. One fully inside is simply
			// removed, and check refills its slots with 1x1 cells.
			if(!selected.intersects(pointer) || pointer.rows<=1 && pointer.cols<=1)
				continue;
			
			i.remove();
			if(selected.contains(pointer))
				continue;
			
			// Buffer
			if(newCells==null) newCells=new ArrayList<CellPointer>();
			
			// Verticaux
			if(pointer.row<selected.row)
				newCells.add(new CellPointer(pointer.row, pointer.col, selected.row-pointer.row, pointer.cols));
			
			if(pointer.row+pointer.rows>selected.row+selected.rows)
				newCells.add(new CellPointer(
						selected.row+selected.rows, pointer.col, 
						pointer.row+pointer.rows-(selected.row+selected.rows), pointer.cols
						));
			
			// Horizontaux
			final int r0=Math.max(pointer.row, selected.row);
			final int rows=Math.min(pointer.row+pointer.rows, selected.row+selected.rows)-r0;
			if(pointer.col<selected.col)
				newCells.add(new CellPointer(r0, pointer.col, rows, selected.col-pointer.col));
			
			if(pointer.col+pointer.cols>selected.col+selected.cols)
				newCells.add(new CellPointer(
						r0, selected.col+selected.cols, 
						rows, pointer.col+pointer.cols-(selected.col+selected.cols)
						));
			}
		
		
		// The pieces are added after the loop, so cells is not changed under its own iterator.
		if(newCells!=null) cells.addAll(newCells);
		
		bMerge.setEnabled(true);
		
		check();
		editor.update(cells);
		}
	}
