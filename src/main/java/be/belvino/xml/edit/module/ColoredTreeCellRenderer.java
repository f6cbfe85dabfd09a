package be.belvino.xml.edit.module;

import be.belvino.editor.AbstractModule;
import be.belvino.remote.Client;
import be.belvino.remote.StateConstants;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.CompositeIcon;

import java.awt.Component;
import java.awt.Font;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Classe : ColoredTreeCellRenderer.java
 *
 * Description : Rendu des noeuds de l'arbre des catégories (couleur, police et icône selon l'état du dossier).
 * 
 */
public class ColoredTreeCellRenderer extends DefaultTreeCellRenderer implements StateConstants
{
	/**
	 * This is compared by reference below. Only this exact instance marks the classification icon,
	 * so an ICON_OPEN meta equal to "CLASSIFY" is loaded as an image name.
	 */
	private static final String CLASSIFY = "CLASSIFY";

	/** Pictogrammes de statuts */
	private static final ImageIcon iconHidden = ToolkitHelper.getIcon("images/mini_caution.gif"),
		iconLocked = ToolkitHelper.getIcon("images/mini/lock.png"),
		iconLink = ToolkitHelper.getIcon("images/mini/shortcut.png"),
		iconAlias = ToolkitHelper.getIcon("images/mini_alias.gif"),
		iconMeta = ToolkitHelper.getIcon("images/mini_plus.gif"),
		iconClassify = ToolkitHelper.getIcon("images/mini/box.png"),
		iconCatClosed = ToolkitHelper.getIcon("images/16x16/folder_closed.png"),
		iconCatOpened = ToolkitHelper.getIcon("images/16x16/folder.png"),
		iconDocClosed = ToolkitHelper.getIcon("images/16x16/book.png"),
		iconDocOpened = ToolkitHelper.getIcon("images/16x16/book_open.png"),
		iconTrash = ToolkitHelper.getIcon("images/16x16/bin_empty.png"),
		iconTranslate = ToolkitHelper.getIcon("images/16x16/locate.png"),
		iconSortByName = ToolkitHelper.getIcon("images/mini_alpha.gif"),
		iconSortByPos = ToolkitHelper.getIcon("images/mini_up.gif"),
		iconSoftLink = ToolkitHelper.getDisabledIcon(iconLink);

	/** Polices et cache des icônes déjà composées */
	private Font fontNormal, fontItalic, fontBold;
	private final Map <String, Icon> icons = new HashMap <String, Icon> ();

	/** Dossier surligné */
	private Category highlighted;

	/** Afficher le pictogramme de tri */
	private final boolean showSort;

	/** Afficher le pictogramme de classification ? */
	private final boolean showClassify;

	/** Afficher le pictogramme de métas ? */
	private final boolean showMeta;

	/** Afficher le pictogramme de cloaking ? */
	private final boolean showHidden;

	/** Afficher le pictogramme d'alias ? */
	private final boolean showAlias;

	/** Afficher le pictogramme de lock ? */
	private final boolean showLocked;

	/** Afficher le pictogramme de lien ? */
	private final boolean showLink;

	/** Afficher le pictogramme de translation ? */
	private final boolean showTranslate;

	/**
	 * Constructeur.
	 *
	 * @param admin afficher des informations supplémentaires (métas)
	 */
	public ColoredTreeCellRenderer(final boolean admin)
	{
		Properties p = Client.loadProperties();
		// A picto is enabled only when its property equals "1". Sort, classify and translate
		// default to on, and the others default to on only for admins. The meta picto is never
		// shown to non-admins.
		showSort = "1".equals(p.getProperty("xml.icon.pictos.sort", "1"));
		showClassify = "1".equals(p.getProperty("xml.icon.pictos.classify", "1"));
		showMeta = admin && "1".equals(p.getProperty("xml.icon.pictos.meta", "1"));
		showHidden = "1".equals(p.getProperty("xml.icon.pictos.hidden", admin ? "1" : "0"));
		showAlias = "1".equals(p.getProperty("xml.icon.pictos.alias", admin ? "1" : "0"));
		showLocked = "1".equals(p.getProperty("xml.icon.pictos.locked", admin ? "1" : "0"));
		showLink = "1".equals(p.getProperty("xml.icon.pictos.link", admin ? "1" : "0"));
		showTranslate = "1".equals(p.getProperty("xml.icon.pictos.translate", "1"));

		// Without this, the backgrounds set in getTreeCellRendererComponent would not be painted.
		setOpaque(true);
	}

	/**
	 * Retourner la catégorie surlignée temporairement (mais persistante)
	 * 
	 * @return catégorie surlignée
	 */
	public Category getHighlight() { return highlighted; }

	/**
	 * Définir la catégorie surlignée temporairement.
	 * 
	 * @param c catégorie surlignée
	 */
	public void setHighlight(final Category c) { highlighted = c; }

	/**
	 * Déterminer l'icône à afficher pour un noeud
	 *
	 * @param client adresse du serveur, <code>null</code> si aucune
	 * @param c catégorie traitée
	 * @param state état connu (cache, vérouillage) du dossier
	 * @return icône propre à la catégorie
	 */
	protected synchronized Icon getIcon(final URL client, final Category c, final int state)
	{
		// Bit 0x80000000 is the expanded flag added in setIcon. Without a server URL, no meta icon
		// is looked up and the default icons apply.
		String iconName = client == null ? null : c.getMeta((state & EXPANDED) == 0 ? "ICON_CLOSED" : "ICON_OPEN", false);
		if (client != null && (iconName == null || iconName.length() == 0))
		{
			// An empty icon name counts as none. A node with a CLASSIFICATION meta keeps the
			// default icon and gets the classify picto.
			if (c.getMeta("CLASSIFICATION", false) != null) iconName = CLASSIFY;
			else iconName = null;
		}

		// One composed icon is cached per icon name and full state. For example,
		// "null:-2147483648" is a plain expanded default folder. Entries are never removed.
		String key = iconName + ":" + state;
		Icon ic = icons.get(key);
		if (ic == null)
		{
			ImageIcon icon;
			// Bit 0x10000000 selects book icons instead of folder icons. A "jar:" name is loaded
			// from the classpath without its prefix, and any other name is resolved against the
			// server URL.
			if (iconName == null || iconName == CLASSIFY)
			{
				if ((state & FOLDER) == 0) icon = (state & EXPANDED) == 0 ? iconCatClosed : iconCatOpened;
				else icon = (state & EXPANDED) == 0 ? iconDocClosed : iconDocOpened;
			}
			else if (iconName.startsWith("jar:")) icon = ToolkitHelper.getIcon(iconName.substring(4));
			else icon = ToolkitHelper.getIcon(client, iconName);

			icons.put(key, ic = prepareIcon(icon, CLASSIFY == iconName, state));
		}
		return ic;
	}

	/**
	 * Ajouter les pictogrammes d'options à l'icône.
	 *
	 * @param i bitmap du noeud
	 * @param hasClassification si le noeud est lié à une classification persistante
	 * @param state état connu (cache, vérouillage) du dossier
	 * @return bitmap complète signalant différents états persistants
	 */
	private Icon prepareIcon(Icon i, final boolean hasClassification, final int state)
	{
		CompositeIcon c = new CompositeIcon(i);

		if (showSort)
		{
			// Each add returns the composite so far. The sort picto goes top left, and bit 4 takes
			// precedence over bit 8.
			if ((state & SORT_BY_NAME) != 0) i = c.add(CompositeIcon.TOP_LEFT, iconSortByName);
			else if ((state & SORT_BY_POS) != 0) i = c.add(CompositeIcon.TOP_LEFT, iconSortByPos);
		}

		// In the top right, the classify picto takes precedence over the meta picto. In the bottom
		// left, alias takes precedence over lock.
		if (showClassify && hasClassification) i = c.add(CompositeIcon.TOP_RIGHT, iconClassify);
		else if (showMeta && (state & META) != 0) i = c.add(CompositeIcon.TOP_RIGHT, iconMeta);

		// The hidden and link pictos share the bottom right corner.
		if (showHidden && (state & HIDDEN) != 0) i = c.add(CompositeIcon.BOTTOM_RIGHT, iconHidden);

		if (showAlias && (state & ALIAS) != 0) i = c.add(CompositeIcon.BOTTOM_LEFT, iconAlias);
		else if (showLocked && (state & LOCKED) != 0) i = c.add(CompositeIcon.BOTTOM_LEFT, iconLocked);

		if (showLink)
			if ((state & LINK) != 0) i = c.add(CompositeIcon.BOTTOM_RIGHT, iconLink);
			else if ((state & INHERITED_LINK) != 0) i = c.add(CompositeIcon.BOTTOM_RIGHT, iconSoftLink);

		// Translation wraps the whole composite in a new icon instead of taking a corner.
		if (showTranslate && (state & TRANSLATE) != 0) i = new CompositeIcon(i, iconTranslate);
		return i;
	}

	/**
	 * Définir la police et l'image du noeud.
	 *
	 * @param client adresse du serveur, <code>null</code> si aucune
	 * @param c catégorie traitée
	 * @param isExpanded catégorie dépliée ?
	 */
	private void setIcon(final URL client, final Category c, final boolean isExpanded)
	{
		// get fonts only once
		if (fontNormal == null || fontItalic == null || fontBold == null)
		{
			// Fonts are built once from MINI_FONT. Bold keeps the base size while the others gain
			// a point, so a size of 10 gives 11 plain and italic and 10 bold.
			Font f = AbstractModule.MINI_FONT;
			fontNormal = new Font(f.getName(), Font.PLAIN, f.getSize() + 1);
			fontItalic = new Font(f.getName(), Font.ITALIC, f.getSize() + 1);
			fontBold = new Font(f.getName(), Font.BOLD, f.getSize());
		}

		// Ids -2 and below always show the trash icon in bold, whatever their state.
		if (c.getID() <= -2) // trash
		{
			setIcon(iconTrash);
			setFont(fontBold);
		}
		else
		{
			// When the node itself lacks link bit 0x8000000, that bit on any ancestor becomes soft
			// link bit 0x2000000.
			int state = c.getState();

			// a link on an ancestor is shown as a soft link
			if ((state & LINK) == 0)
			for (Category cc = c; cc != null; cc = (Category) cc.getParent())
			if ((cc.getState() & LINK) != 0)
			{
				state |= INHERITED_LINK;
				break;
			}

			// The font depends only on the server state, and bit 1 (italic) takes precedence over
			// bit 2 (bold). The display bits below are added afterwards, so they never change the
			// font.
			if (state == 0) setFont(fontNormal);
			else if ((state & HIDDEN) != 0) setFont(fontItalic);
			else if ((state & LOCKED) != 0) setFont(fontBold);
			else setFont(fontNormal);

			if (isExpanded) state |= EXPANDED;
			if (c.getTags(false) != null) state |= META; // tags
			if (c.getAlias() != null) state |= ALIAS; // alias
			if (c.getFolder() > 0) state |= FOLDER; // dossier documentaire
			if (c.isTranslated()) state |= TRANSLATE; // icône rappelant la traduction

			setIcon(getIcon(client, c, state));
		}
	}

	/**
	* Définir la couleur de premier plan, c'est-à-dire la couleur de la police,
	* d'après la première couleur trouvée en remontant la hiérarchie.
	*
	* @param c catégorie dans laquelle s'opère l'affichage du noeud
	*/
	private void setForeground(Category c)
	{
		// If no color is found in the chain, the foreground set by the superclass stays.
		for (; c != null; c = (Category) c.getParent())
		if (c.getColor() != null)
		{
			setForeground(c.getColor());
			break;
		}
	}

	/**
	 * Retourne le composant initialisé pour afficher le noeud (couleur, fond, police et icône).
	 * 
	 * @param tree arbre des catégories
	 * @param value value to render
	 * @param sel true if the node is selected
	 * @param expanded true if the node is expanded
	 * @param leaf true if the node is a leaf node
	 * @param row an integer specifying the node's display row, where 0 is the first row in the display
	 * @param hasFocus true if the node has the focus
	 * @see javax.swing.tree.TreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
	 * @return un composant
	 */
	public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus)
	{
		// leaf is forced to false, so the superclass never picks the leaf icon. For Category
		// values the icon is replaced anyway.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, false, row, hasFocus);

		if (!(value instanceof Category)) return this; // "..."
		Category cat = (Category) value;
		setForeground(cat);

		// The highlighted node gets a brighter selection color, whether or not it is selected.
		if (value == highlighted) setBackground(getBackgroundSelectionColor().brighter()); // occurrence
		else if (sel) setBackground(getBackgroundSelectionColor());
		else setBackground(getBackgroundNonSelectionColor());

		// Only a CategoryTree provides the server URL, so other trees get default icons.
		setIcon(tree instanceof CategoryTree ? ((CategoryTree) tree).params.host : null, cat, expanded);
		return this;
	}
}
