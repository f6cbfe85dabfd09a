/*
 * A table cell block, tagged th or td, for the text editor. It is built either from its grid
 * position and spans or from an XML element, whose width percentage, rowspan and colspan are read.
 * Layout puts an empty paragraph in any cell that would otherwise have no content. The inner
 * Config panel sends its actions to the parent Table to change the tag, insert, split or delete
 * rows and columns, or copy the cell's style. Its slider rewrites the table's column ratios, after
 * which the cell is touched and repainted.
 */
package be.belvino.xml.text;

import be.belvino.atoms.I18n;
import be.belvino.util.Helper;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom.Element;

public final class Cell extends Simple implements Comparable<Cell> {

	/**
	 * row and col locate the cell's top-left slot in the table grid; rows and cols are how many
	 * rows and columns it spans.
	 */
	int row, col, rows, cols;
	/**
	 * Fraction parsed from a percentage width; it stays 0 when the width is absent or is not a
	 * percentage.
	 */
	float ratio;

	/**
	 * Any tag other than th or td throws, so every Cell is a header or data cell.
	 */
	Cell(Editor editor, Block parent, String tag, int row1, int col1, int rows1, int cols1) {
		super(editor, parent, tag);
		if (!tag.equals("th") && !tag.equals("td")) 
			throw new IllegalArgumentException("Cell 1: invalid tag " + tag);
		row = row1;
		col = col1;
		rows = rows1;
		cols = cols1;
	}

	/**
	 * Sets the spans but not row or col. A rowspan or colspan that is not a number makes parseInt
	 * throw NumberFormatException.
	 */
	Cell(Editor editor, Element element) {
		super(editor, element);
		if (!tag.equals("th") && !tag.equals("td")) 
			throw new IllegalArgumentException("Cell 2: invalid tag " + tag);
		String s = element.getAttributeValue("width");
		if (s != null && s.endsWith("%")) 
			ratio = Integer.parseInt(s.substring(0, s.length()-1)) * 0.01f;
		s = element.getAttributeValue("rowspan");
		if (s != null) rows = Integer.parseInt(s);
		else rows = 1;
		s = element.getAttributeValue("colspan");
		if (s != null) cols = Integer.parseInt(s);
		else cols = 1;
	}

	@Override
	Element save(Element parent, int pos, int len) {
		Element node = super.save(parent, pos, len);
		// When the superclass writes no node, a bare element with the cell's tag is appended so
		// the span attributes still have somewhere to go.
		if (node == null) {
			parent.addContent(node = new Element(tag));
		}
		// Spans of 1 are left out, which matches the default of 1 applied when loading.
		if (rows > 1) node.setAttribute("rowspan", String.valueOf(rows));
		if (cols > 1) node.setAttribute("colspan", String.valueOf(cols));
		return node;
	}

	/**
	 * Orders by row, then by column, so sorting gives reading order; for example (1,3) sorts
	 * before (2,0).
	 */
	public int compareTo(Cell c) {
		if (c.row > row) return -1;
		if (c.row < row) return 1;
		if (c.col > col) return -1;
		if (c.col < col) return 1;
		return 0;
	}

	boolean calc(int x, int y, int w, int pos) {
		super.calc(x, y, w, pos);
		// An extent of 0 after layout means the cell holds no content.
		if (extent == 0) {
			// an empty cell gets an empty paragraph
			blocks.add(new Para(editor, this, "p", null, ""));
			// Lays out again so the added paragraph is measured.
			super.calc(x, y, w, pos);
		}
		// Adds a fixed 8 to the preferred width after layout; calc always returns true.
		preferredWidth += 8;
		return true;
	}

	void fill(JPanel panel, BlockInfo i) {
		new Config(editor, panel, i);
	}

	void setMeta(String m) {
		boolean chg = false;
		// Sets meta on each child block and calls touchAll only if at least one value actually
		// changed.
		for (int i = 0, sz = blocks.size(); i < sz; i++) {
			Block b = blocks.get(i);
			if (!Helper.equals(m, b.meta)) {
				b.meta = m;
				chg = true;
			}
		}
		if (chg) touchAll();
	}

	/**
	 * Slider labels at 0, 25, 50, 75 and 100, matching the major tick spacing of 25; every Config
	 * panel shares this one table.
	 */
	final static Dictionary<Integer, JLabel> LABEL_TABLE = new Hashtable<Integer, JLabel>();

	static {
		LABEL_TABLE.put(new Integer( 0 ), new JLabel("0")); LABEL_TABLE.get(Integer.valueOf( 0)).setFont(GraphicStyle.DEFAULT.font);
		LABEL_TABLE.put(new Integer(25 ), new JLabel("25")); LABEL_TABLE.get(Integer.valueOf(25)).setFont(GraphicStyle.DEFAULT.font);
		LABEL_TABLE.put(new Integer(50 ), new JLabel("50")); LABEL_TABLE.get(Integer.valueOf(50)).setFont(GraphicStyle.DEFAULT.font);
		LABEL_TABLE.put(new Integer(75 ), new JLabel("75")); LABEL_TABLE.get(Integer.valueOf(75)).setFont(GraphicStyle.DEFAULT.font);
		LABEL_TABLE.put(new Integer(100), new JLabel("100")); LABEL_TABLE.get(Integer.valueOf(100)).setFont(GraphicStyle.DEFAULT.font);
	}

	private final class Config extends AbstractConfig implements ChangeListener {
		private final Table table;
		private JSlider slider;
		private JTextField field;

		Config(Editor editor1, JPanel c, BlockInfo i) {
			super(editor1, c, i);
			// The cell's parent must be a Table, or this cast throws.
			table = (Table)Cell.this.parent;
			c.setLayout(new BorderLayout());
			ButtonGroup buttonGroup = new ButtonGroup();
			JPanel panel = new JPanel(new BorderLayout());
			c.add(panel, BorderLayout.CENTER);
			JPanel panel2 = new JPanel(new GridLayout(0, 1));
			panel.add(panel2, BorderLayout.CENTER);
			// Only the opposite tag is offered, as a toggle between th and td.
			if (Cell.this.tag.equals("td")) {
				buttonGroup.add(create(panel2, "th"));
			}
			else if (Cell.this.tag.equals("th")) {
				buttonGroup.add(create(panel2, "td"));
			}
			buttonGroup.add(create(panel2, "ADD_ROW_BEFORE", I18n.AToms.tr("Ajouter une ligne avant")));
			buttonGroup.add(create(panel2, "ADD_ROW_AFTER", I18n.AToms.tr("Ajouter une ligne apr\u00E8s")));
			buttonGroup.add(create(panel2, "ADD_COL_BEFORE", I18n.AToms.tr("Ajouter une colonne avant")));
			buttonGroup.add(create(panel2, "ADD_COL_AFTER", I18n.AToms.tr("Ajouter une colonne apr\u00E8s")));
			buttonGroup.add(create(panel2, "SPLIT_HORIZONTAL", I18n.AToms.tr("Scinder horizontalement (gauche - droite)")));
			buttonGroup.add(create(panel2, "SPLIT_VERTICAL", I18n.AToms.tr("Scinder verticalement (haut - bas)")));
			// Row and column deletion are offered only when more than one row or column exists, so
			// the table keeps at least one of each.
			if (table.rows>1) {
				buttonGroup.add(create(panel2, "DEL_ROW", I18n.AToms.tr("Supprimer la ligne")));
			}
			if (table.cols>1) {
				buttonGroup.add(create(panel2, "DEL_COL", I18n.AToms.tr("Supprimer la colonne")));
			}
			buttonGroup.add(create(panel2, "COPY_CELL_STYLE", I18n.AToms.tr("Copier le style aux cellules de m\u00EAme type")));
			float f = 0;
			// The slider starts at the summed ratios of the spanned columns; for example 0.2 +
			// 0.15 gives 35.
			for (int j=Cell.this.col; j<Cell.this.col+Cell.this.cols; j++) f += table.ratios[j];
			int a = Math.round(f*100);
			JPanel panel3 = new JPanel(new BorderLayout());
			panel.add(panel3, BorderLayout.NORTH);
			panel3.add(new JLabel(I18n.AToms.tr("Largeur") + ": "), BorderLayout.WEST);
			panel3.add(slider = new JSlider(0, 100, a), BorderLayout.CENTER);
			panel3.add(field = new JTextField(a == 0 ? "min" : a + "%", 4), BorderLayout.EAST );
			field.setEditable(false);
			field.setHorizontalAlignment(SwingConstants.CENTER);
			slider.setLabelTable( LABEL_TABLE );
			slider.addChangeListener(this);
			slider.setPaintLabels(true);
			slider.setMajorTickSpacing(25);
			slider.setMinorTickSpacing(5);
			slider.setPaintTicks(true);
		}

		@Override
		protected Block action(String s) {
			if (s.equals("th") || s.equals("td")) {
				Cell.this.tag = s;
			}
			else if (s.equals("ADD_ROW_BEFORE")) {
				table.insertRow(Cell.this.row);
			}
			else if (s.equals("ADD_ROW_AFTER")) {
				// Inserts after the last row the cell spans, not after its first row.
				table.insertRow(Cell.this.row + Cell.this.rows);
			}
			else if (s.equals("ADD_COL_BEFORE")) {
				table.insertColumn(Cell.this.col);
			}
			else if (s.equals("ADD_COL_AFTER")) {
				table.insertColumn(Cell.this.col + Cell.this.cols);
			}
			else if (s.equals("SPLIT_HORIZONTAL")) {
				table.splitHorz(Cell.this.row, Cell.this.col);
			}
			else if (s.equals("SPLIT_VERTICAL")) {
				table.splitVert(Cell.this.row, Cell.this.col);
			}
			else if (s.equals("DEL_ROW")) {
				// Cancelling returns null before anything is changed.
				if (JOptionPane.showConfirmDialog(panel, I18n.AToms.tr("Supprimer la ligne"), I18n.AToms.tr("Confirmation"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return null;
				// Deletes every row the cell spans; the end index is inclusive.
				table.deleteRows(Cell.this.row, Cell.this.row + Cell.this.rows - 1);
			}
			else if (s.equals("DEL_COL")) {
				if (JOptionPane.showConfirmDialog(panel, I18n.AToms.tr("Supprimer la colonne"), I18n.AToms.tr("Confirmation"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return null;
				table.deleteColumns(Cell.this.col, Cell.this.col + Cell.this.cols - 1);
			}
			else if (s.equals("COPY_CELL_STYLE")) {
				for (int i=0, sz=table.blocks.size(); i<sz; i++) {
					// Every block of the table is cast to Cell.
					Cell c = (Cell) table.blocks.get(i);
					if (c != Cell.this && c.tag.equals(Cell.this.tag)) {
						c.meta = Cell.this.meta;
						c.touch();
					}
				}
			} else return null;
			// Each recognised action ends here, touching the cell and returning it; an
			// unrecognised command returns null above.
			Cell.this.touchAll();
			return Cell.this;
		}

		@Override
		public void stateChanged(ChangeEvent ce) {
			if ( ce.getSource() == slider ) {
				int a  = slider.getValue();
				field.setText(a == 0 ? "min" : a + "%");
				float f = 0;
				float g = a * 0.01f;
				// The spanned columns share the slider value equally; for example 60 over 2
				// columns gives 0.3 each.
				for (int c=0; c<table.cols; c++) {
					if (c>=Cell.this.col && c<Cell.this.col+Cell.this.cols) {
						table.ratios[c] = g/Cell.this.cols;
					} else {
						f += table.ratios[c];
					}
				}
				// scale the other columns down so that the total stays at 100%
				if (f+g>1) {
					// For example, other columns summing 0.8 with g = 0.5 are scaled by 0.5/0.8 to
					// 0.5. A total under 1 is left unscaled.
					f = (1-g)/f;
					for (int c=0; c<table.cols; c++) {
						if (c<Cell.this.col || c>=Cell.this.col+Cell.this.cols) {
							table.ratios[c] *= f;
						}
					}
				}
				// Touches the cell and asks for a repaint within 100 ms.
				Cell.this.touchAll();
				Cell.this.editor.repaint(100);
			}
		}
	}
}
