package be.belvino.translate;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.jdom.Document;
import org.jdom.Element;

/** Modèle de liste pour les collections de traductions.
 * Chaque élément fils de la racine de la collection doit avoir au moins un attribut appelé 'name'.
 * 
 * Si à ce modèle sont transmis les traductions de ce document collection, les éléments dont la date
 * du document de traduction est antérieure à leur propre date font l'objet d'un rendu
 * spécifique pour signaler les traductions à revoir. */

public class CollectionModel extends AbstractListModel
{
	/** Liste des éléments à afficher. */

	private List<Element> childrens;

	/** Document de traduction de la collection. */

	private Element transroot;

	/** Constructeur.
	 * @param collection Document collection à traiter. */

	public CollectionModel(Document collection)
	{
		this(collection, null);
	}

	/** Constructeur.
	 * @param collection Document collection à traiter.
	 * @param translation Document de traduction de la collection susmentionnée. */

	public CollectionModel(Document collection, Document translation)
	{
		// The list is the root's own child list, so document changes show at once. Lists learn of
		// them only through the fire methods.
		childrens = collection.getRootElement().getChildren();

		if (translation != null)
			transroot = translation.getRootElement();
		else
			transroot = null;

	}

	/** Retourne le nombre d'éléments de la collection.
	 * Cette méthode implémente l'interface ListModel.
	 * @return Résultat. */

	@Override
	public int getSize()
	{
		return childrens.size();
	}


	/** Retourne l'élément à une certaine position.
	 * Cette méthode implémente l'interface ListModel.
	 * @param index Position de l'élément souhaité.
	 * @return L'élément. */

	@Override
	public Object getElementAt(int index)
	{
		return childrens.get(index);
	}


	/** Réveille les diverses JList pointant sur ce modèle.

	 * @param index0 Première entrée modifiée.
	 * @param index1 Dernière entrée modifiée. */

	public void fireContentsChanged(int index0, int index1)
	{
		// Public wrappers let the editor notify lists after changing the document itself.
		super.fireContentsChanged(this, index0, index1);
	}


	/** Réveille les diverses JList pointant sur ce modèle.

	 * @param index0 Première entrée ajoutée.
	 * @param index1 Dernière entrée ajoutée. */

	public void fireIntervalAdded(int index0, int index1)
	{
		super.fireIntervalAdded(this, index0, index1);
	}

	/** Réveille les diverses JList pointant sur ce modèle.

	 * @param index0 Première entrée supprimée.
	 * @param index1 Dernière entrée supprimée. */

	public void fireIntervalRemoved(int index0, int index1)
	{
		super.fireIntervalRemoved(this, index0, index1);
	}

	public ListCellRenderer getCellRenderer()
	{
		return new TermRenderer();
	}

	/**
	 * Shows each term by its name attribute. It turns red when the translation's date is earlier
	 * than the term's.
	 */
	private class TermRenderer extends DefaultListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean iss, boolean chf)
		{
			Element term = null;
			if (value instanceof Element) {
				term = (Element)value;
				value = term.getAttributeValue("name");
			}
			DefaultListCellRenderer comp = (DefaultListCellRenderer)super.getListCellRendererComponent(list, value, index, iss, chf);
			if(transroot != null && term != null) {
				// Dates are parsed as longs. Without a term date, ts stays 0. Without a
				// translation date, ts is reset to 0. In both cases the term is never red.
				// Example: term 200, translation 100 gives red.
				long ts = 0;
				long tt = 0;
				String date = term.getAttributeValue("date");
				if(date != null)
					ts = Long.parseLong(date);
				// value now holds the term name. The translation child is looked up by that name.
				Element trans = transroot.getChild((String)value);
				if(trans != null && (date = trans.getAttributeValue("date")) != null)
					tt = Long.parseLong(date);
				else
					ts = 0;
				if(tt < ts)
					comp.setForeground(Color.red);
			}
			return comp;
		}
	}
}
