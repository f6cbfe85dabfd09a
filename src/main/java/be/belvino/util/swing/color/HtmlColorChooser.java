/*
 * Shows a modal color chooser dialog, with an extra HTML hex code panel, as soon as it is
 * constructed, and keeps the color confirmed with OK so a caller or table can read it afterwards
 * through getColor or getCellEditorValue.
 */
package be.belvino.util.swing.color;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class HtmlColorChooser extends AbstractCellEditor implements TableCellEditor 
{
	private static final long serialVersionUID = 1L;
	private JColorChooser colorChooser;
	private JDialog dialog;
	private Color currentColor;
	
	public HtmlColorChooser(final JDialog root,final String title, final Color c) 
	{
		HtmlColorChooserPanel herePanel = new HtmlColorChooserPanel(c);
		colorChooser = new JColorChooser(); 
		colorChooser.setColor(c); 
		colorChooser.addChooserPanel(herePanel);
		
		ActionListener herePicker = new HtmlColorChooserListener();
		
		// The dialog is modal, so setVisible blocks the constructor until it closes; only OK runs
		// herePicker, so after Cancel currentColor stays null.
		dialog = JColorChooser.createDialog(root, title, true, colorChooser, herePicker, null);
		dialog.setVisible(true);
	}

	/**
	* @return the current {@link Color}
	*/	
	public Color getColor() 
	{
		return currentColor;
	}
	
	public Object getCellEditorValue() 
	{
		return currentColor;
	}

	public Component getTableCellEditorComponent(JTable table, Object value,boolean isSelected, int row, int column)
	{
		return null;
	}

	private class HtmlColorChooserListener implements ActionListener 
	{
		public void actionPerformed(ActionEvent actionevent) 
		{
			// Reads the chooser's selection, which the HTML panel also sets while the user types a
			// code.
			currentColor = colorChooser.getColor();
		}
	}
}
