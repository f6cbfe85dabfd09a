package be.belvino.util.swing;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * Vue d'une java.util.Map en tableau.
 * <p>
 * Une ligne supplémentaire est effectivement contenée dans le modèle,
 * permettant d'insérer une nouvelle clef si l'utilisateur la remplit.
 * L'utilisateur supprime une clef en la vidant.
 * <p>
 * Sans Check, aucune clef n'est vérifiée.
 * Un Check vérifie si une clef est autorisée ; une clef refusée lors de la saisie reçoit un '?' final.
 */
public class MapTableModel extends AbstractTableModel {
	/** Table des données effectives. */
	protected final Map<String, String> map;

	/** Nom de la clef. */
	public final String rowName;

	/** Nom de la valeur. */
	public final String valueName;

	/** Nom de l'info. */
	public final String infoName;

	/** true pour autoriser l'ajout de lignes. */
	public final boolean editable;

	/**
	 * Either may be null: no check accepts every key, and no info gives two columns.
	 */
	private final Check check;
	private final Info info;

	/**
	 * Crée une nouvelle table.
	 * @param rn le nom de la clef.
	 * @param vn le nom de la valeur.
	 * @param editable true pour autoriser l'ajout de lignes.
	 * @param check la vérification des clefs, ou null.
	 */
	public MapTableModel(Map<String, String> map, String rn, String vn, String inf, boolean editable, Check check, Info info) {
		this.map = map;
		this.check = check;
		this.info = info;
		rowName = rn;
		valueName = vn;
		infoName = inf;
		this.editable = editable;
	}

	public Class getColumnClass(int colonne) {
		return String.class;
	}

	/*====================================
	 * Table des colonnes.
	 *====================================*/
	public String getColumnName(int colonne) {
		switch (colonne) {
			case 0: return rowName;
			case 1: return valueName;
			case 2: return infoName;
			default: return null;
		}
	}

	public boolean isCellEditable(int ligne, int colonne) {
		// Only the key and value columns are editable; the info column never is.
		if (!editable || colonne < 0 || colonne > 1) return false;
		String id = (String) getValueAt(ligne, 0);
		// The extra last row has no key yet, so its value cannot be typed before a key is entered.
		if (colonne == 1 && id == null) return false;
		if (check != null && !check.isEditable(id)) return false;
		return true;
	}

	/*====================================
	 * Interfaces de vérification et d'info.
	 *====================================*/
	public interface Check { public boolean isEditable(String key); }
	public interface Info { public String getInfo(String key); }

	/*====================================
	 * Table 2D.
	 *====================================*/
	public int getRowCount() {
		// When editable, an empty row follows the map entries so a new key can be typed.
		return map.size() + (editable ? 1 : 0);
	}

	public int getColumnCount() {
		return info == null ? 2 : 3;
	}

	public Object getValueAt(int x, int y) {
		// la ligne supplémentaire (nouvelle clef)
		if (x >= map.size()) return null;

		// colonne extra recherchée, sinon colonne 0 = clef, colonne 1 = valeur
		if (y == 2) {
			if (info == null) return null;
			String id = (String) getValueAt(x, 0);
			return info.getInfo(id);
		}

		// cherche le set des clefs à un endroit (récupère l'info à cet endroit)
		Collection collection = (y == 0) ? map.keySet() : map.values();
		for (Object o: collection) {
			if (x == 0) return o;
			x--;
		}
		return null;
	}

	public void setValueAt(Object o, int x, int y) {
		// interdit
		if (!editable || y >= 2) return;

		// calcul la nouvelle info formatée
		String info;
		// Null becomes an empty string; an empty key removes the row below.
		if (o == null) info = "";
		else {
			info = o.toString();
			if (y == 0) {
				info = info.trim();
				// A refused key is still stored, with a '?' appended, e.g. "foo" becomes "foo?".
				if (check != null && !check.isEditable(info)) info += "?";
			}
		}

		// modifie le set des clefs à un endroit x
		if (x < map.size()) {
			int index = 0;
			Iterator<Map.Entry<String, String>> i = map.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<String, String> entre = i.next();
				if (x != index) {
					index++;
					continue;
				}

				String id = entre.getKey();
				String value = entre.getValue();
				if (y == 0) id = info;
				else if (y == 1) value = info;

				// modifie la ligne effective
				if (id.length() > 0) {
					if (!id.equals(entre.getKey())) i.remove();
					map.put(id, value);
				}
				else i.remove();
				break;
			}
		}

		// ajoute une nouvelle ligne avec id (seulement si id non vide)
		else if (y == 0) {
			// An empty key on the extra row adds nothing and fires no event; a new key starts with
			// an empty value.
			if (info.length() == 0) return;
			map.put(info, "");
		}
		else return;
		// Whole-table event, since a key edit can add, remove or move rows.
		fireTableDataChanged();
	}
}
