/*
 * Edits a list of users and groups held as the children of a JDOM element, shown in a two-column
 * table with Add and Remove buttons below it. set copies the given element and get returns the
 * edited copy, so the caller's element is untouched until it reads the result back. The Add button
 * appends the element returned by DialogPickOne.select, Remove deletes the child at the selected
 * row index, and each change refreshes the table from the element. The Remove button is enabled
 * only while a row is selected.
 */
package be.belvino.users;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.JTableHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.jdom.Element;

public final class UsersPanel
extends JPanel
implements ActionListener, javax.swing.event.ListSelectionListener
{
	private final Params params;
	private final Model model;
	private final JTable table;
	private final JPanel buttons;
	private Element element;
	
	private final JButton bAdd;
	private final JButton bDel;
	
	public UsersPanel(Params params, Element element)
	{
		this(params);
		this.set(element);
	}
	
	/**
	 * Leaves element unset, so set must be called before the table model is asked for rows.
	 */
	public UsersPanel(Params params)
	{
		super(new BorderLayout());
		this.params = params;
		
		this.add(new JScrollPane(table=new JTable(model=new Model())), BorderLayout.CENTER);
		
		buttons = new JPanel(new FlowLayout());
		this.add(buttons, BorderLayout.SOUTH);
		
		buttons.add(bAdd = ToolkitHelper.getNewButton(I18n.AToms.tr("Ajouter"), "images/user.gif"));
		bAdd.addActionListener(this);
		
		buttons.add(bDel = ToolkitHelper.getDeleteButton(I18n.AToms.tr("Retirer"), "images/user.gif"));
		bDel.addActionListener(this);
		bDel.setEnabled(false);
		
		table.setShowGrid(true);
		table.getSelectionModel().addListSelectionListener(this);
		
		JTableHelper.forceIconRenderer(table);
	}
	
	/**
	 * Height is rows times the current row height, e.g. 5 rows at 16 pixels ask for 80; the
	 * preferred width is kept.
	 */
	public void setVisibleRows(int rows)
	{
		table.setPreferredScrollableViewportSize(new Dimension(table.getPreferredScrollableViewportSize().width, rows*table.getRowHeight()));
	}
	
	public JPanel getButtonsPanel(){ return buttons; }
	
	public void set(Element element)
	{
		// A null argument starts an empty "users" element instead.
		if (element == null)
			this.element = new Element("users");
		else this.element = (Element)element.clone();
		
		model.fireTableDataChanged();
	}
	
	public Element get()
	{
		return this.element;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		try
		{
			if (source == bAdd)
			{
				Element user = DialogPickOne.select(this, params, true, true);
				if (user != null)
				{
					element.addContent(user);
					model.fireTableDataChanged();
				}
			}
			else if (source == bDel)
			{
				// Table row i maps to child i of the element, because the model reads the children
				// in the same order; -1 means nothing is selected.
				int row = table.getSelectedRow();
				if (row >= 0)
				{
					element.getChildren().remove(row);
					model.fireTableDataChanged();
				}
			}
		}
		catch (Exception ex)
		{
			params.showErrorMessage(this, ex);
		}
	}
	
	public void valueChanged(javax.swing.event.ListSelectionEvent event)
	{
		if (event.getSource() == table.getSelectionModel())
			bDel.setEnabled(table.getSelectedRow() >= 0);
	}
	
	private final class Model
	extends AbstractTableModel
	{
		public int getColumnCount(){ return 2; }
		public int getRowCount(){ return element.getChildren().size(); }
		
		public Class getColumnClass(int columnIndex)
		{
			switch (columnIndex)
			{
				case 0: return ImageIcon.class;
				default: return String.class;
			}
		}
		
		public String getColumnName(int columnIndex)
		{
			switch (columnIndex)
			{
				case 0: return I18n.AToms.tr("Type");
				case 1: return I18n.AToms.tr("Nom");
			}
			return null;
		}
		
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			// Column 0 shows the user icon for an element named "user" and the group icon for any
			// other name; column 1 shows the element's trimmed text.
			Element e = (Element)(element.getChildren().get(rowIndex));
			switch (columnIndex)
			{
				case 0: return e.getName().equals("user")? ClientUSER.ICON_USER:ClientUSER.ICON_GROUP;
				default: return e.getTextTrim();
			}
		}
	}
}
