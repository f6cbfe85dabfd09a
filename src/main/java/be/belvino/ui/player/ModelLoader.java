/*
 * Declares loaders that build combo, list and tree models or a name array for a player, a parent
 * component and a name; LinkedComboBoxModel calls loadCombo with prefix plus linked value.
 */
package be.belvino.ui.player;

import javax.swing.ComboBoxModel;
import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.tree.TreeModel;

public interface ModelLoader
{
	public abstract ComboBoxModel loadCombo(Player player, JComponent parent, String name) throws Exception;
	public abstract ListModel loadList(Player player, JComponent parent, String name) throws Exception;
	public abstract TreeModel loadTree(Player player, JComponent parent, String name) throws Exception;
	public abstract String[] loadNames(Player player, JComponent parent, String name) throws Exception;
}
