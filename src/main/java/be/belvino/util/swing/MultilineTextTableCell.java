package be.belvino.util.swing;

import be.belvino.atoms.Params;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Editeur/rendu texte multiligne pour tables.
 * <p>
 * Le rendu consiste à afficher un JTextArea non éditable dans une JScrollPane, en wrap word.
 * La hauteur de la ligne s'adapte au texte, entre 16 et 80 pixels.
 * L'édition se fait dans un autre JTextArea, la ligne passant à 120 pixels de haut.
 */
public class MultilineTextTableCell extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
	/**
	 * One text area renders and the other edits, so rendering other cells during an edit never
	 * overwrites the text being typed.
	 */
	private final JTextArea textR, textW;
	private final JScrollPane scrollR, scrollW;

	/**
	 * Édite une nouvelle cellule multilignes avec les composants par défaut.
	 * <p>
	 * Les valeurs du composant sont par défaut afin d'avoir une cellule acceptable.
	 * @see JTextArea#isEditable
	 * @see JTextArea#setLineWrap
	 * @see JTextArea#setWrapStyleWord
	 */
	public MultilineTextTableCell() {
		this(new JTextArea(), new JTextArea());
	}

	public MultilineTextTableCell(JTextArea textR, JTextArea textW) {
		this.textR = textR;
		textR.setFont(Params.FONT_MINI);
		textR.setLineWrap(true);
		textR.setWrapStyleWord(true);
		textR.setEditable(false);
		this.textW = textW;
		textW.setFont(Params.FONT_MINI);
		textW.setLineWrap(true);
		textW.setWrapStyleWord(true);
		textW.setEditable(true);
		scrollR = new JScrollPane(textR);
		scrollW = new JScrollPane(textW);
	}

	/*====================================
	 * Valeur éditée.
	 *====================================*/
	public Object getCellEditorValue() {
		// Trimmed, so leading and trailing spaces and blank lines are dropped when the edit is
		// committed.
		return textW.getText().trim();
	}

	/*====================================
	 * Accès aux zones de texte.
	 *====================================*/
	public JTextArea getReadTextArea() { return textR; }
	public JTextArea getWriteTextArea() { return textW; }

	/*====================================
	 * Editeurs.
	 *====================================*/
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int ligne, int colonne) {
		String html = (value == null) ? "" : value.toString();
		textW.setText(html);
		// Editing row height is fixed at 120 pixels; the row is only resized when its height
		// differs, to avoid a needless relayout.
		int rowH = 120;
		if (rowH != table.getRowHeight(ligne)) table.setRowHeight(ligne, rowH);
		scrollW.setVisible(true);
		scrollR.setVisible(false);
		// Scrolls the table so the taller row being edited stays visible.
		table.scrollRectToVisible(table.getCellRect(ligne, colonne, true));
		return scrollW;
	}

	/*====================================
	 * Renderers.
	 *====================================*/
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean isFocused, int ligne, int colonne) {
		String html = (value == null) ? "" : value.toString();
		textR.setText(html);
		// Height is the text's preferred height plus 8, at least 16 and the table's default row
		// height, at most 80; e.g. 40 px of text gives 48, and 100 px gives 80 with the rest
		// scrolling. Rendering after an edit shrinks the row back from 120.
		int rowH = Math.min(80, Math.max(Math.max(16, table.getRowHeight()), 8+textR.getPreferredSize().height));
		if (rowH != table.getRowHeight(ligne)) table.setRowHeight(ligne, rowH);
		scrollR.setVisible(true);
		scrollW.setVisible(false);
		return scrollR;
	}

	/*====================================
	 * Méthodes CellEditor.
	 *====================================*/
	public boolean stopCellEditing() {
		// No validation: stopping always succeeds and the value is taken from getCellEditorValue.
		fireEditingStopped();
		return true;
	}

	public void cancelCellEditing() {
		fireEditingCanceled();
	}
}
