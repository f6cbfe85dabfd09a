package be.belvino.util.swing;

import be.belvino.atoms.I18n;
import be.belvino.parser.Parser;
import be.belvino.util.Code;
import be.belvino.util.JDomHelper;
import be.belvino.util.swing.verifier.ParserInputVerifier;
import be.belvino.util.swing.verifier.XmlTagInputVerifier;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.JTextComponent;

/**
 * Edition de clefs et valeurs dans un vecteur.
 *
 * La première colonne est réservée aux clefs.
 * Elle est de préférence éditée via une combo box, mais peut être une chaine de texte.
 * Une ligne supplémentaire en fin de tableau permet d'ajouter une clef-valeur.
 *
 * La deuxième colonne est réservée aux valeurs qui peuvent être des valeurs acceptables par le parser.
 */
public final class NameValueTableModel extends AbstractTableModel {
	private final JTable table;
	/**
	 * One Code per row: id is the key and name is the value.
	 */
	private ArrayList data;
	private final boolean check;

	/**
	 * Crée un nouveau tableau de clefs-valeurs par défaut : checking.
	 * <p>
	 * @param table le tableau à modifier.
	 * @param vars les noms de clefs à proposer par défaut.
	 * @param data les clefs-valeurs initiales (depuis un Code[]).
	 */
	public NameValueTableModel(JTable table, Object[] vars, Code[] data) {
		this(table, vars, data, true);
	}

	/**
	 * Crée un nouveau tableau de clefs-valeurs.
	 * <p>
	 * @param table le tableau à modifier.
	 * @param vars les noms de clefs à proposer par défaut.
	 * @param data les clefs-valeurs initiales (depuis un Code[]).
	 * @param check true pour vérifier identifiants et expressions.
	 */
	public NameValueTableModel(JTable table, Object[] vars, Code[] data, boolean check) {
		this.table = table;
		this.check = check;
		this.data = new ArrayList();
		if (data != null) this.data.addAll(Arrays.asList(data));

		// assigne la table
		table.setModel(this);
		table.getColumnModel().getColumn(0).setPreferredWidth(32);
		table.getColumnModel().getColumn(1).setPreferredWidth(160);

		// combo box pour édition des variables
		JComboBox box = (vars != null) ? new JComboBox(vars) : new JComboBox();
		box.setEditable(true);
		table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(box));
		new XmlTagInputVerifier((JTextComponent) box.getEditor().getEditorComponent(), true);
		box.setFont(table.getFont());

		// test d'expression pour les valeurs
		JTextField tf = new JTextField();
		table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(tf));
		// Values are checked as expressions only when check is true.
		if (this.check) new ParserInputVerifier(tf, false, true);

		// fonte de l'éditeur des valeurs
		tf.setFont(table.getFont());
	}

	/**
	 * Vérifie l'intégrité des données.
	 * <p>
	 * @return true si toutes les lignes remplies.
	 */
	public boolean check() {
		int c = data.size();
		// An empty table counts as incomplete; every row needs a non-empty id and value.
		if (c <= 0) return false;
		for (int i=0; i<c; i++) {
			Code code = (Code) data.get(i);
			if (code.id.length() == 0) return false;
			if (code.name.length() == 0) return false;
		}
		return true;
	}

	/**
	 * Convertit ces données en code.
	 */
	public Code[] save() {
		// The returned array is separate from the list, so later row edits do not change it.
		return (Code[]) data.toArray(new Code[data.size()]);
	}

	/*====================================
	 * Définition du modèle.
	 *====================================*/
	public Class getColumnClass(int x) {
		return String.class;
	}

	public boolean isCellEditable(int x, int y) {
		return true;
	}

	public int getRowCount() {
		// One row beyond the data is used to add a new pair.
		return data.size()+1;
	}

	public int getColumnCount() {
		return 2;
	}

	public String getColumnName(int x) {
		return (x == 0) ? "Variable" : "Valeur";
	}

	public Object getValueAt(int x, int y) {
		// The extra row shows "x" and "null" as placeholders; they are not stored.
		if (x == data.size()) return (y == 0 ? "x" : "null");
		Code code = (Code) data.get(x);
		return (y == 0) ? code.id : code.name;
	}

	public void setValueAt(Object value, int x, int y) {
		String s = value.toString().trim();

		// si supprimé, confirme et enlève (un id vide dans une ligne existante)
		if (y == 0) {
			// An empty key on an existing row deletes it after confirmation; cancelling leaves the
			// row unchanged.
			if (x < data.size() && s.length() == 0) {
				if (JOptionPane.showConfirmDialog(table, I18n.AToms.tr("Voulez-vous supprimer cette ligne ?"), I18n.AToms.tr("Suppression"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.OK_OPTION) {
					data.remove(x);
					fireTableRowsDeleted(x, x);
				}
				return;
			}
			// With check on, an invalid identifier is reported and nothing changes.
			if (check && !JDomHelper.isValidIdentifier(s)) {
				JOptionPane.showMessageDialog(table, I18n.AToms.tr("Identifiant de variable non valide :")+' '+s, I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		// une valeur vide devient "null"
		else if (y == 1) {
			// An empty value becomes the literal "null", so it parses and is never empty for
			// check().
			if (s.length() == 0) s = "null";
			if (check) try { Parser.parse(s); } catch (Exception e) {
				JOptionPane.showMessageDialog(table, I18n.AToms.tr("Expression non valide :")+' '+s, I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		else return;

		// ajoute ou édite une ligne
		if (x == data.size()) {
			// Only an empty key typed on the extra row with check off reaches here empty; it adds
			// nothing.
			if (s.length() == 0) return;
			Code code;
			// A row started from a key gets the value "null"; one started from a value gets the
			// key "var".
			if (y == 0) code = new Code(s, "null");
			else code = new Code("var", s);
			data.add(code);
			fireTableRowsInserted(x, x);
		}
		else {
			Code code = (Code) data.get(x);
			Code reserve;
			// A new Code replaces the row, keeping the field that was not edited.
			if (y == 0) reserve = new Code(s, code.name);
			else reserve = new Code(code.id, s);
			data.set(x, reserve);
			fireTableCellUpdated(x, y);
		}
	}
}
