/*
 * Shows a grid of combo boxes, one for each pair of row and column nodes that two XPath
 * expressions select from the bound document, and writes that grid back as row and cell elements.
 * setContent evaluates both expressions and reuses combo boxes from the previous grid when their
 * stored row and column codes match. It rebuilds the layout only when the grid's shape or keys
 * change, and it can load cell values. getContent refreshes the grid unless told not to, then
 * replaces the parent's children, but does nothing when either XPath failed.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.util.Code;
import be.belvino.util.JDomHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import org.jaxen.JaxenException;
import org.jdom.Element;

public class Multiplex extends JPanel implements SwingItem.LargeText {

	private static final Border BORDER = new BevelBorder(BevelBorder.RAISED,Color.LIGHT_GRAY,Color.DARK_GRAY); 
	
	private String xpathRow;
	private String xpathCol;
	/**
	 * Template for new grid cells; its name also becomes the cell element name in getContent, with
	 * "col" when the name is empty.
	 */
	JComboBox cell;
	private JComboBox[][] fields;
	private final JPanel panel;
	/**
	 * Set by setContent when either expression throws, so getContent leaves the parent's children
	 * unchanged rather than writing a partial grid.
	 */
	private boolean xpathFailed;

	public Multiplex() {
		this.cell = new JComboBox();
		this.cell.setName("col");
		this.panel = new JPanel();
		setLayout(new BorderLayout());
		add(new JScrollPane(this.panel),BorderLayout.CENTER);
		// With a null parent both lists are empty, so the grid is 0 by 0 and the panel shows only
		// the corner label.
		setContent(null,null,false);
	}

	public String getXpathCol() {
		return this.xpathCol;
	}

	public void setXpathCol(String xpath) {
		this.xpathCol = xpath;
	}

	public String getXpathRow() {
		return this.xpathRow;
	}

	public void setXpathRow(String xpath) {
		this.xpathRow = xpath;
	}

	void setContent( Element parent, SwingItem top, boolean fillContent) {
		int i,j;
		
		// get the rows
		
		List rows = null;
		List cols = null;
		this.xpathFailed = false;
		
		if (parent!=null) {
		
			try {
				rows = JDomHelper.getXPath(this.xpathRow).selectNodes(parent.getDocument());
			} catch (JaxenException je) {
				this.xpathFailed = true;
				je.printStackTrace();
			}

			try {
				cols = JDomHelper.getXPath(this.xpathCol).selectNodes(parent.getDocument());
			} catch (JaxenException je) {
				this.xpathFailed = true;
				je.printStackTrace();
			}
		}
		// An empty list stands in for a missing parent or failed expression, so the code below
		// builds an empty grid instead of failing.
		if (rows==null) {
			rows = new LinkedList();
		}
		if (cols==null) {
			cols = new LinkedList();
		}
		int rowCount = rows.size();
		int colCount = cols.size();
		
		JComboBox[][] old = this.fields;
		this.fields = new JComboBox[rowCount][colCount];
		i=0;
		
		for (Iterator rowIter = rows.iterator();rowIter.hasNext();i++) {
			Code row = toCode(rowIter.next());
			j=0;
			Element rowElement = JDomHelper.findSonWithAttribute(parent,"id",row.id);
			
			for (Iterator colIter = cols.iterator();colIter.hasNext();j++) {
				Code col = toCode(colIter.next());
				
				// get the swing item
								
				this.fields[i][j] = find(old,row,col);	
				
				// Values come from the child whose id matches the column id, under the parent
				// child whose id matches the row id; a missing cell leaves the box as it was.
				if (fillContent) {
					
					Element cellElement = JDomHelper.findSonWithAttribute(rowElement,"id",col.id);
					
					if (cellElement!=null) {
						SwingItem.setContent(this.fields[i][j],cellElement);
					}
				}			
			}
		}
		
		// The layout is rebuilt only when the shape or the row and column keys differ from the old
		// grid, which keeps existing components in place.
		if (!equalsTo(old)) {
			
			panel.removeAll();
			
			// One extra row and column hold the headers; 2 rows and 3 columns give a 3 by 4 grid:
			// the corner, 3 column labels, then each row's label and its 3 boxes.
			panel.setLayout(new GridLayout(rowCount+1,colCount+1));
			
			
			// add the corner label and the column headers
			
			this.panel.add(getLabel(this.getName()));
			
			for (Iterator colIter = cols.iterator();colIter.hasNext();) {
				Code col = toCode(colIter.next());
				this.panel.add(getLabel(col.name));
			}			
			
			i=0;

			// add the rows		
			
			for (Iterator rowIter = rows.iterator();rowIter.hasNext();i++) {
				Code row = toCode(rowIter.next());
				
				this.panel.add(getLabel(row.name));
				
				for (j=0;j<colCount;j++) {
					this.panel.add(this.fields[i][j]);
				}
			}
			this.panel.revalidate();
			this.revalidate();
			if (top!=null) {
				top.touch(true);
			}
		} else {
			// Same keys mean find returned the old boxes, so the old array is kept.
			this.fields = old;
		}
	}

	/**
	 * An element with a non-empty id gives that id, named by its name attribute or else its text;
	 * any other node uses its string form as both id and name.
	 */
	private Code toCode(Object rowIter) {
		String id,name;
		if (rowIter instanceof Element) {
			Element row = (Element)rowIter;
			id = row.getAttributeValue("id");
			if (id!=null && id.length()>0) {
				name = row.getAttributeValue("name");
				if (name==null) {
					name = row.getText();
				}
				return new Code(id,name);
			}
		}
		id = JDomHelper.toString(rowIter);
		return new Code(id,id);
	}

	private JLabel getLabel(String name) {
		if (name==null || name.length()<=0) {
			name = "?";
		}
		JLabel result = new JLabel(name,SwingConstants.CENTER);
		result.setBorder(BORDER);
		result.setOpaque(true);
		result.setBackground(Color.lightGray);
		result.setFont(this.getFont());
		return result;
	}

	/**
	 * Compares the two grids by size, then by row and column codes cell by cell.
	 */
	private boolean equalsTo(JComboBox[][] old) {
		if (old==null) {
			return false;
		}
		if (old.length!=this.fields.length) {
			return false;
		}
		for (int i=0;i<old.length;i++) {
			if (old[i].length!=this.fields[i].length) {
				return false;
			}
			for (int j=0;j<old[i].length;j++) {
				JComboBox a = old[i][j];
				JComboBox b = this.fields[i][j];
				if (!a.getClientProperty("$row").equals(b.getClientProperty("$row"))) {
					return false;
				}
				if (!a.getClientProperty("$col").equals(b.getClientProperty("$col"))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Searches the old grid linearly; result is reset after each miss, so it is null unless a box
	 * with both matching codes exists, and then a new box is made from the template.
	 */
	private JComboBox find(JComboBox[][] old, Code row, Code col) {
		JComboBox result = null;
		if (old!=null) {
			LOOP:for (int i=0;i<old.length;i++) {
				for (int j=0;j<old[i].length;j++) {
					result = old[i][j];
					if (result.getClientProperty("$row").equals(row) &&
						result.getClientProperty("$col").equals(col)) {
							break LOOP;
					}
					result = null;
				}
			}
		}
		if (result==null) {
			result = (JComboBox)DialogConfig.duplicate(this.cell);
			result.putClientProperty("$row",row);
			result.putClientProperty("$col",col);
			result.setFont(this.getFont());
		}
		return result;
	}

	void getContent(Element parent, SwingItem top, boolean layoutOnly) {
		if (!layoutOnly) {
			this.setContent(parent, top,false);
		}
		if (this.xpathFailed) {
			return;
		}
		// All existing children are dropped and rebuilt from the grid.
		parent.getContent().clear();
		String cellname = this.cell.getName();
		if (cellname==null || cellname.length()<=0) {
			cellname = "col";
		}
		for (int i=0;i<this.fields.length;i++) {
			Element row = new Element("row");
			for (int j=0;j<this.fields[i].length;j++) {
				Element cell = new Element(cellname);
				JComboBox field = this.fields[i][j];
				// The row id is taken from the first cell, so a row with no columns is written
				// without an id.
				if (j==0) {
					row.setAttribute("id",((Code)field.getClientProperty("$row")).id);
				}
				cell.setAttribute("id",((Code)field.getClientProperty("$col")).id);
				SwingItem.getContent(field,cell);
				row.addContent(cell);
			}
			parent.addContent(row);
		}
	}
}
