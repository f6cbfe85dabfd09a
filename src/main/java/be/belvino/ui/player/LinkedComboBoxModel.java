/*
 * Fills a combo box whose items depend on the current value of another named component found near
 * the combo in the component tree. The constructor splits its name argument into a prefix, the
 * linked component's name and an optional required value length. Every getSize or getElementAt
 * call, and every change event from the linked component, runs check. On its first successful run,
 * check finds the linked component and registers this model as its listener. Each run reads the
 * linked component's value and, when it has changed, reloads the items through the player's loader
 * using prefix plus value.
 */
package be.belvino.ui.player;

import be.belvino.util.Code;
import be.belvino.util.StringHelper;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public final class LinkedComboBoxModel extends DefaultComboBoxModel implements DocumentListener, ItemListener, ListSelectionListener, TreeSelectionListener
{
	private String name;
	/**
	 * Last value read from the linked component; check compares against it so unchanged values do
	 * not trigger a reload.
	 */
	private String value;
	private String prefix;
	private Player player;
	private JComponent combo;
	/**
	 * Found lazily by check; while no match exists it stays null and the search is repeated on
	 * every check.
	 */
	private JComponent linked;

	/**
	 * Required length of the linked value before items are loaded; 0 disables the length check.
	 */
	private int pattern;

	/**
	 * The name must contain '%', otherwise substring(0,-1) throws. Example: "CITY%zip:4" gives
	 * prefix "CITY", name "zip" and pattern 4, while "CITY%zip" leaves pattern at 0.
	 */
	public LinkedComboBoxModel(Player player, JComponent combo, String name)
	{
		this.player = player;
		this.combo = combo;
		int i = name.indexOf('%');
		this.prefix = name.substring(0,i);
		this.name = name.substring(i+1);
		i = this.name.indexOf(':');
		if(i >= 0)
		{
			this.pattern = Integer.parseInt(this.name.substring(i+1));
			this.name = this.name.substring(0,i);
		}
	}
	
	private void check()
	{
		boolean first = false;
		// retrouver le composant de référence
		if(linked == null)
		{
			// first is true only on a call that started without a linked component, so each
			// listener below is added once, on the call that finds the component.
			first = true;
			JComponent component = combo;
			// Searches the combo's own subtree first, then each enclosing JComponent's subtree in
			// turn, stopping at the first match or when the parent is not a JComponent.
			do
			{
				linked = findSon(component,name);
				if(linked != null) break;
				if(!(component.getParent() instanceof JComponent)) break;
				component = (JComponent)component.getParent();
			}
			while(true);
		}
	
		// si le composant de référence est spécifié ...
		String newvalue = null;
		if(linked != null)
		{
			if(linked instanceof JTextField)
			{
				if(first)((JTextField)linked).getDocument().addDocumentListener(this);
				newvalue = ((JTextField)linked).getText().trim();
			}
	
			if(linked instanceof JComboBox)
			{
				if(first)((JComboBox)linked).addItemListener(this);
				// Combo and list selections are cast to Code and contribute their id; an empty
				// selection leaves newvalue null.
				Code code = (Code)((JComboBox)linked).getSelectedItem();
				if(code != null) newvalue = code.id;
			}
				 
			if(linked instanceof JList)
			{
				if(first)((JList)linked).getSelectionModel().addListSelectionListener(this);
				Code code = (Code)((JList)linked).getSelectedValue();
				if(code != null) newvalue = code.id;
			}
	
			if(linked instanceof JTree)
			{
				if(first)((JTree)linked).getSelectionModel().addTreeSelectionListener(this);
				TreePath path = ((JTree)linked).getSelectionPath();
				// The last node of the selected path must be a CodeTreeNode.
				if(path != null) newvalue = ((CodeTreeNode)path.getLastPathComponent()).getID();
			}
		}

		// si la valeur a changée on actualise le remplissage du modele
		if(!StringHelper.equals(value,newvalue))
		{
			// Items are cleared on any change, so a null or wrong-length value leaves the combo
			// empty. Example with pattern 4: text "12" clears without loading, while "1234" loads
			// prefix+"1234".
			removeAllElements();
			value = newvalue;
			if(value != null && (pattern == 0 || value.length() == pattern))
			{
				try
				{
					ComboBoxModel model = player.loader.loadCombo(player,combo,prefix+value);
					int size = model.getSize();
					for(int i=0;i<size;i++) addElement(model.getElementAt(i));
				}
				catch(Exception e)
				{
					// A failing load leaves the model empty until the linked value changes again.
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Depth-first search for a component whose name equals name, returning the first match or
	 * null. JTabbedPane children are walked through getComponentAt so tab contents are searched,
	 * and non-JComponent children are skipped.
	 */
	private static JComponent findSon(JComponent root, String name)
	{		
		// si le composant est lui-meme le bon
		String nom = root.getName();
		if(name.equals(nom)) return root;
		
		// retrouver le nombre total de composant à parcourir
		int max;
		if(root instanceof JTabbedPane)
			max = ((JTabbedPane)root).getTabCount();
		else
			max = root.getComponentCount();

		// parcourir les sous composants et tenter la chance ...
		JComponent res = null;
		for(int i=0;i<max && res==null;i++)
		{
			Component comp;
			if(root instanceof JTabbedPane)
				comp = ((JTabbedPane)root).getComponentAt(i);
			else
				comp = root.getComponent(i);
			if(comp instanceof JComponent)
			{
				JComponent joncomp = (JComponent)comp;
				res = findSon(joncomp,name);
			}
		}
		
		// retrouver l'élément
		return res;
	}
	
	/**
	 * Running check here makes the reported size follow the linked component's current value;
	 * getElementAt does the same.
	 */
	public synchronized int getSize()
	{
		check();
		return super.getSize();
	}
	
	public synchronized Object getElementAt(int index)
	{
		check();
		return super.getElementAt(index);
	}
	
	/**
	 * All document, item and selection events below just re-run check, which reloads only if the
	 * value really changed.
	 */
	public void changedUpdate(DocumentEvent e)
	{
		check();
	}
	
	public void insertUpdate(DocumentEvent e)
	{
		check();
	}
	
	public void removeUpdate(DocumentEvent e)
	{
		check();
	}
	
	public void itemStateChanged(ItemEvent e)
	{
		check();
	}
	
	public void valueChanged(ListSelectionEvent e)
	{
		check();
	}
	
	public void valueChanged(TreeSelectionEvent e)
	{
		check();
	}
}
