/*
 * Abstract list renderer that reuses one opaque JLabel for every cell, filling its icon and text
 * from the subclass's getIcon and getString, and its colours from the list's selection state. When
 * a component is given and that component is disabled, image icons are replaced by their disabled
 * form.
 */
package be.belvino.util.swing;

import be.belvino.util.ToolkitHelper;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

public abstract class JLabelListCellRenderer extends JLabel implements ListCellRenderer
{
	public JLabelListCellRenderer() {this(null);}
	public JLabelListCellRenderer(Component enabledRes)
	{
		this.component = enabledRes;

		setOpaque(true);
		setVerticalAlignment(SwingConstants.CENTER);
	}

	//------------------------------------------------------------------------------------------------------------------

	protected abstract Icon getIcon(Object object) throws Exception;
	protected abstract String getString(Object object) throws Exception;


	public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		try
		{
			Icon icon = getIcon(value);
			// The enabled state is read again on each render call, and only ImageIcon values can
			// be converted.
			if (component != null && icon instanceof ImageIcon && !component.isEnabled()) icon=ToolkitHelper.getDisabledIcon((ImageIcon)icon);
			setIcon(icon);
			setText(getString(value));
		} catch(Exception e)
		{
			e.printStackTrace();
			setIcon(null);
			setText(null);
		}

		if (isSelected)
		{
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		}
		else
		{
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}

		// The same label is returned for every cell, so each call must set icon, text and colours
		// again.
		return this;
	}

	//------------------------------------------------------------------------------------------------------------------

	private final Component component;
}
