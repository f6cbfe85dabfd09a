package be.belvino.util.swing;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Makes sure Icon and ImageIcon cells of a table both have a renderer that draws icons.
 */
public class JTableHelper
{
	/** Arnage les rendus qui convienne pour les jtable avec des icones.*/
	public static DefaultTableCellRenderer forceIconRenderer(JTable t)
	{
		// récupère les renderers actuels
		DefaultTableCellRenderer def=(DefaultTableCellRenderer)t.getDefaultRenderer(Icon.class);
		DefaultTableCellRenderer img=(DefaultTableCellRenderer)t.getDefaultRenderer(ImageIcon.class);

		// vérifie qu'il y ai au moins un des image icon
		if (def==null) def=img;
		else if (img==null) img=def;

		// vérifie qu'il y ai au aon absolu un des image icon
		if (def==null) def=RENDERER;
		// If neither class had a renderer, both get the shared centring icon renderer.
		if (img==null) img=RENDERER;
		// definit les renderers
		t.setDefaultRenderer(Icon.class, def);
		t.setDefaultRenderer(ImageIcon.class, img);
		// Returns the renderer now installed for Icon.
		return def;
	}
	//-------------------------------------------------------------------------------------------------------------------------
	private static final DefaultTableCellRenderer RENDERER = new DefaultTableCellRenderer.UIResource()
	{
		{setHorizontalAlignment(CENTER);} // default
		// Non-Icon values render as an empty cell; no text is ever set.
		public void setValue(Object value) {setIcon((value instanceof Icon) ? (Icon)value : null);}
	};
}
