/*
 * Maintains the GROUP BY list of the SQL wizard as a one-column table, edited through a combo box
 * that offers the columns of the visible table frames. The model shows one blank row after the
 * list. Choosing a column in that row appends a group, and choosing the empty entry on an existing
 * row removes it. update refreshes the combo choices and drops groups whose column is no longer
 * offered, while save and load write and read the list as group elements.
 */
package be.belvino.stats.module.sql.wizard;

import be.belvino.database.Column;
import be.belvino.database.Table;

import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;

import org.jdom.Element;

final class TabGroupBy extends DragDropTabTable<TabGroupBy.Group>
{
  private final Model model;
  private final DefaultComboBoxModel cbModel;
  
  TabGroupBy(DatabasePanel panel)
  {
    super(panel);

    setModel(model = new Model());
    cbModel = new DefaultComboBoxModel();
    
    JComboBox box = new JComboBox(cbModel);
    box.setFont(DatabasePanel.FONT);

    getColumnModel().getColumn(0).setPreferredWidth(192);
    getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(box));
    setRowHeight(24);
  }
  
  JComponent getComponent()
  {
    return new JScrollPane(this);
  }

  /**
   * The combo choices are rebuilt on each call, with Column.EMPTY first so it can serve as the
   * remove choice.
   */
  void update()
  {
    // Collect the Columns of the visible tables
    final LinkedHashSet<Column> add = new LinkedHashSet<Column>(256);

    for (TableFrame tf : panel.getTables())
    {
      if (!tf.isVisible()) continue;
      
      for (Column c : tf.table.getColumns())
        add.add(c);
    }
    
    cbModel.removeAllElements();
    cbModel.addElement(Column.EMPTY);
    for (Column c : add)
      cbModel.addElement(c);
    
    // Look for removed Columns
    boolean changed = false;
    // The index advances only when nothing was removed, because a removal shifts the next group
    // into place i; l shrinks along with the list.
    for (int i = 0, l = data.size(); i < l; )
    {
      Column c = data.get(i).column;
      if (!add.contains(c))
      {
        data.remove(i);
        l--; changed = true;
      }
      else
        i++;
    }
    
    if (changed)
      model.fireTableDataChanged();
  }
  
  public void valueChanged(ListSelectionEvent e)
  {
    super.valueChanged(e);
    
    int row = getSelectedRow();
    // The blank last row has no group, so selecting it is ignored.
    if (row >= 0 && row < data.size())
      panel.selectColumn(data.get(row).column);
  }
  
  final static class Group 
  {
    Column column;
    
    Group(Column column)
    {
      this.column = column;
    }
  }
  
  private final class Model extends AbstractTableModel
  {
    /**
     * One extra row past the list is where new groups are entered, and getValueAt returns null for
     * it.
     */
    public int getRowCount()
    {
      return data.size() + 1;
    }
    
    public int getColumnCount()
    {
      return 1;  
    }
    
    public String getColumnName(int column)
    {
      return "Table.Colonne";
    }
    
    public Class<?> getColumnClass(int column)
    {
      return Column.class;
    }
    
    public Object getValueAt(int row, int column)
    {
      if (row == getRowCount() - 1)
        return null;
      
      return data.get(row).column;
    }
    
    public void setValueAt(Object value, int row, int column)
    {
      if (row >= 0 && row < getRowCount() && value != null)
      {
        // On the blank row only a real column is accepted. It becomes a new group, and the blank
        // row moves down by one.
        if (row == getRowCount() - 1)
        {
          if (column != 0 || !(value instanceof Column) || value == Column.EMPTY)
            return;
          
          Column c = (Column) value;
          data.add(new Group(c));
          
          fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
          panel.update(true);
        }
        else
        {
          Group group = data.get(row);
          
          if (value == Column.EMPTY)
          {
            data.remove(row);
            fireTableRowsDeleted(row, row);
          }
          else
          {
            group.column = (Column) value;
            fireTableRowsUpdated(row, row);
          }
          
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run() { panel.update(true); }
          });
        }
      }
    }
    
    public boolean isCellEditable(int row, int column)
    {
      return column == 0 || row < data.size();  
    }  
  }

  Element save(Element parent)
  {
    for (Group g : data)
      parent.addContent(new Element("group").setAttribute("table", g.column.table.name)
                                            .setAttribute("name",  g.column.name));
    
    return parent;
  }

  /**
   * Replaces the groups with those under parent, skipping elements whose table or column is
   * unknown; a null parent leaves the list empty.
   */
  public void load(Element parent)
  {
    data.clear();
    if (parent == null) 
      return;

    @SuppressWarnings("unchecked")
    List<Element> l = parent.getChildren("group");
    for (Element e : l)
    {
      Table t = panel.database.getTable(e.getAttributeValue("table"));
      if (t == null) continue;
      
      Column c = t.getColumn(e.getAttributeValue("name"));
      if (c == null) continue;

      data.add(new Group(c));
    }
  }
}
