/*
 * Maintains the table of output columns for the SQL wizard, with one row per column selected in a
 * visible table frame. Each row can carry a label, an aggregate function and a filter condition,
 * and columns that have a mapping also get a check box. Per-column settings live in Meta objects
 * keyed by Column and created lazily by getMeta. Cell edits, the distinct check box and results
 * from the condition dialog all end in panel.update(true). save and load write and read the rows
 * as JDOM column elements, and getMapping reports the checked mapping.
 */
package be.belvino.stats.module.sql.wizard;

import be.belvino.atoms.I18n;
import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.database.Column;
import be.belvino.database.Table;
import be.belvino.util.data.StringPair;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import org.jdom.Element;

final class TabColumns extends DragDropTabTable<Column>
{
  private final Model model;

  /**
   * Settings for each column. An entry is dropped when its column leaves the rows in update, and
   * load clears all entries.
   */
  private HashMap<Column,Meta> metas = new HashMap<Column,Meta>();
  
  final JCheckBox cbDistinct;
  
  TabColumns(DatabasePanel panel)
  {
    super(panel);
    
    // The model has six columns, and the editors below address them by index: 3 is the aggregate,
    // 4 the condition and 5 the mapping check box.
    setModel(model = new Model());
    
    // The empty first entry lets the user clear an aggregate, because setValueAt stores an empty
    // trimmed string as null.
    final JComboBox box = new JComboBox(new String [] {"", "MIN", "MAX", "COUNT", "SUM", "AVG"});
    box.setFont(DatabasePanel.FONT);

    getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(box));

    // Condition cells are not edited in place. Starting an edit opens the modal DialogCondition,
    // and its result is written back through the table's setValueAt.
    getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(new JTextField())
    {
      public Component getTableCellEditorComponent(JTable table, final Object value, boolean isSelected, int row, int column)
      {
        SwingUtilities.invokeLater(new Runnable()
        { 
          public void run() 
          {
            // Editing is stopped before the dialog opens, so the table is out of edit mode when
            // the dialog's result is stored.
            stopCellEditing();
            // The dialog constructor returns only after the dialog closes. A null result is passed
            // on as an empty string, which setValueAt stores as no condition. Cancel hands back
            // the text the dialog was given.
            String result = new DialogCondition((String) value).condition;
            setValueAt(result != null ? result : "", row, column);
          }
        });

        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
      }
    });
    
    final TableCellRenderer defRenderer = getDefaultRenderer(Boolean.class);
    getColumnModel().getColumn(5).setCellRenderer(new TableCellRenderer()
    {
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
      {
        return defRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      }
    });
    
    cbDistinct = new JCheckBox(I18n.AToms.tr("Ne garder qu'un exemplaire des lignes identiques"));
    cbDistinct.setFont(DatabasePanel.FONT);
    // Toggling the distinct option refreshes the panel in the same way as a cell edit.
    cbDistinct.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        panel.update(true);
      }
    });
  }
  
  JComponent getComponent()
  {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(cbDistinct, BorderLayout.NORTH);
    panel.add(new JScrollPane(this), BorderLayout.CENTER);
    return panel;
  }

  /**
   * Brings the rows in line with the columns selected in visible frames. add starts as the rows
   * plus every selected column, and rem as the rows minus them. Once the existing rows are removed
   * from add, it holds only newly selected columns in frame order, while rem holds the rows to
   * drop. Kept rows stay in place, new ones are appended, and the model is notified only on a
   * change.
   */
  void update()
  {
    // Remove non applicable Columns...
    final LinkedHashSet<Column> add = new LinkedHashSet<Column>(data);
    final HashSet<Column> rem = new HashSet<Column>(data);

    for (TableFrame tf : panel.getTables())
    {
      if (!tf.isVisible()) continue;
      
      for (Column c : tf.table.getColumns())
        if (tf.isSelected(c))
        {
          add.add(c);
          rem.remove(c);
        }
    }
    
    // A dropped column loses its settings, so selecting it again starts from a blank row.
    for (Column c : rem)
      metas.remove(c);
    
    add.removeAll(data);
    if (!add.isEmpty() || !rem.isEmpty())
    {
      data.addAll(add);
      data.removeAll(rem);
      model.fireTableDataChanged();
    }
  }
  
  public void valueChanged(ListSelectionEvent e)
  {
    super.valueChanged(e);
    
    int row = getSelectedRow();
    if (row >= 0)
      panel.selectColumn(data.get(row));
  }
  
  /**
   * Returns the stored settings, or creates them when force is set or the column has a mapping;
   * otherwise it returns null. Read paths pass false, so plain columns without settings stay out
   * of metas.
   */
  Meta getMeta(Column c, boolean force)
  {
    Meta meta = metas.get(c);
    if (meta == null && (force || c.mapping != null))
      metas.put(c, meta = new Meta(c));
    
    return meta;
  }
  
  /**
   * Settings of one row. mapping is copied from the column at creation, and value says whether
   * that mapping is checked.
   */
  final static class Meta 
  {
    final Column c;
    String alias; 
    String agregation; 
    String condition;
    final String mapping;
    boolean value;
    
    Meta(Column c)
    {
      this.c = c;
      mapping = c.mapping;
    }
    
  }
  
  private final class Model extends AbstractTableModel
  {
    
    public int getRowCount()
    {
      return data.size();
    }
    
    public int getColumnCount()
    {
      return 6;  
    }
    
    public String getColumnName(int column)
    {
      switch (column)
      {
        case 0: return "Table";
        case 1: return "Colonne";
        case 2: return "Intitulé";
        case 3: return "Agrégation";
        case 4: return "Condition";
        case 5: return "AToms";
      }
      
      return null;
    }
    
    /**
     * Only the mapping column is Boolean, which gives it check box rendering and editing.
     */
    public Class<?> getColumnClass(int column)
    {
      return (column == 5 ? Boolean.class : String.class);
    }
    
    public Object getValueAt(int row, int column)
    {
      Column c = data.get(row);
      Meta meta = getMeta(c, false);
      
      switch (column)
      {
        case 0: return c.table.name;
        case 1: return c.name;
        case 2: return meta != null && meta.alias != null ? meta.alias : null;  
        case 3: return meta != null && meta.agregation != null ? meta.agregation : null;
        case 4: return meta != null && meta.condition != null ? meta.condition : null;
        case 5: return meta != null && meta.mapping != null ? meta.value : null;  
        default: return null;
      }
    }
    
    /**
     * Only columns 2 to 5 of an existing row are stored. getMeta is forced here, so any edit
     * creates settings.
     */
    public void setValueAt(Object value, int row, int column)
    {
      if (row >= 0 && row < getRowCount() && column >= 2 && column <= 5)
      {
        Column c = data.get(row);
        Meta meta = getMeta(c, true);
        
        if (value instanceof String && column <= 4)
        {
          String v = ((String) value).trim();
          switch (column)
          {
            case 2: 
              // An empty label, or one equal to the column name, is stored as null. For a column
              // named id, typing " id " trims to "id" and leaves no alias.
              meta.alias = (v.length() > 0 && !v.equals(c.name) ? v : null); 
              break; 
            case 3: meta.agregation = (v.length() > 0 ? v : null); 
                    break;
            case 4: meta.condition = (v.length() > 0 ? v : null); 
                    break;
          }
        }
        else if (value instanceof Boolean && column == 5 && meta != null && meta.mapping != null)
        {
          // Checking this mapping unticks every other checked mapping row and repaints its cell,
          // so edits leave at most one checked.
          meta.value = (Boolean) value;
          
          // Remove old mappings, if any
          if (meta.value)
            for (int r = data.size() - 1; r >= 0; r--)
            {
              Column other = data.get(r);
              if (other != c)
              {
                Meta m = getMeta(other, false);
                if (m != null && m != meta && m.mapping != null && m.value)
                {
                  m.value = false;
                  fireTableCellUpdated(r, 5);
                }
              }
            }
        }
        
        fireTableCellUpdated(row, column);
        panel.update(true);
      }
    }
    
    /**
     * Label, aggregate and condition are always editable; the mapping box is editable only on
     * columns that have a mapping.
     */
    public boolean isCellEditable(int row, int column)
    {
      if (column >= 2 && column <= 4) return true;
      
      if (column == 5)
      {
        Column c = data.get(row);
        Meta meta = getMeta(c, false);
        return meta != null && meta.mapping != null;
      }
      
      return false;
    }
  }
  
  /**
   * Writes the distinct flag, then one column element per row in display order, holding table,
   * name and each setting that is set.
   */
  Element save(Element parent)
  {
    parent.setAttribute("distinct", String.valueOf(cbDistinct.isSelected()));
    
    for (Column c : data)
    {
      Element e = new Element("column").setAttribute("table", c.table.name)
                                       .setAttribute("name",  c.name);
      Meta meta = getMeta(c, false);
      if (meta != null)
      {
        if (meta.alias != null) e.setAttribute("alias", meta.alias);
        if (meta.agregation != null) e.setAttribute("agregation", meta.agregation);
        if (meta.condition != null) e.setAttribute("condition", meta.condition);
        
        // A checked mapping is written as the mapped attribute, and the column must then carry an
        // alias. If none is set, "atoms_id" is stored both in the element and in the settings, so
        // a later getMapping returns it too.
        if (meta.mapping != null && meta.value) 
        {
          e.setAttribute("mapped", meta.mapping);
          // We have to give this column an alias:
          if (meta.alias == null)
          {
            meta.alias = "atoms_id";
            e.setAttribute("alias", "atoms_id");
          }
        }
      }
      parent.addContent(e);
    }
    return parent;
  }

  /**
   * Returns the mapping and alias of the first row whose mapping is checked, or null if there is
   * none. The alias can still be null if save has not filled it in.
   */
  StringPair getMapping()
  {
    for (Column c : data)
    {
      Meta meta = getMeta(c, false);
      if (meta != null && meta.mapping != null && meta.value)
        return new StringPair(meta.mapping, meta.alias);
    }
    
    return null;
  }

  /**
   * Clears the rows and settings and notifies the table first, so a null parent leaves an empty
   * list. Otherwise every frame's selection is cleared and set again for each column that is
   * found.
   */
  public void load(Element parent)
  {
    data.clear();
    metas.clear();
    model.fireTableDataChanged();
    if (parent == null) 
      return;
    
    for (TableFrame tf : panel.frames.values())
      tf.clear();
    
    @SuppressWarnings("unchecked")
    List<Element> l = parent.getChildren("column");
    // Elements that name an unknown table or column are skipped.
    for (Element e : l)
    {
      Table t = panel.database.getTable(e.getAttributeValue("table"));
      if (t == null) continue;
      
      Column c = t.getColumn(e.getAttributeValue("name"));
      if (c == null) continue;

      data.add(c);
      
      TableFrame tf = panel.frames.get(t.name);
      if (tf != null) tf.setSelected(c, true);
      
      // Check additionnal elements - alias, agregation or condition
      String a = e.getAttributeValue("alias");
      String g = e.getAttributeValue("agregation");
      String n = e.getAttributeValue("condition");
      
      // Settings are created only for a mapped column or an element that carries a setting. The
      // mapping box is checked exactly when the mapped attribute is present.
      if (c.mapping != null || a != null || g != null || n != null)
      {
        Meta meta = getMeta(c, true);
        
        meta.alias = a;
        meta.agregation = g;
        meta.condition = n;
        
        if (meta.mapping != null)
          meta.value = e.getAttributeValue("mapped") != null;
      }
    }
    model.fireTableDataChanged();
  }

  /**
   * Modal editor for one condition, either an operator plus a value or free text. condition starts
   * as the given text and is replaced only when OK is pressed.
   */
  private final class DialogCondition extends JDialog implements ActionListener, ItemListener
  {
    private JTextField focused;
    
    String condition;
    private final JRadioButton rb1, rb2;
    private final JComboBox cb1;
    private final JTextField tf1, tf2;
    
    DialogCondition(String original)
    {
      super(Utils.getFirstFrame(TabColumns.this), "Condition", true);
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      
      this.condition = original;
      
      getContentPane().setLayout(new BorderLayout());
      
      JPanel panel = new JPanel(new TableLayout(3));
      getContentPane().add(panel, BorderLayout.CENTER);
      
      ButtonGroup bg = new ButtonGroup();
      panel.add(rb1 = new JRadioButton("Comparaison", true));
      bg.add(rb1);
      panel.add(cb1 = new JComboBox(new String [] {"=", "<>", "<", ">", "<=", ">=", "LIKE"}));
      panel.add(tf1 = new JTextField(16));
      
      panel.add(rb2 = new JRadioButton("Libre", false));
      bg.add(rb2);
      panel.add(tf2 = new JTextField(original), "H=FILL,C=2");
      
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
      getContentPane().add(buttons, BorderLayout.SOUTH);
      
      JButton button;
      buttons.add(button = new JButton("OK"));
      button.addActionListener(this);
      getRootPane().setDefaultButton(button);

      buttons.add(button = new JButton("Annuler"));
      button.addActionListener(new ActionListener() 
      { 
        public void actionPerformed(ActionEvent e) 
        {
          dispose();
        }
      });
      
      // Splits an existing condition into operator and value. Two-character operators are tested
      // before < and >, so "<= 5" gives "<=" and "5" instead of "<" and "= 5". LIKE is matched
      // case-insensitively, so "like a%" gives LIKE and "a%". Any other text opens in free mode.
      focused = tf1;
      if (original != null && original.length() != 0)
      {
        if (original.startsWith("="))
        {
          cb1.setSelectedItem("=");
          tf1.setText(original.substring(1).trim());
        }
        else if (original.startsWith("<>"))
        {
          cb1.setSelectedItem("<>");
          tf1.setText(original.substring(2).trim());
        }
        else if (original.startsWith("<="))
        {
          cb1.setSelectedItem("<=");
          tf1.setText(original.substring(2).trim());
        }
        else if (original.startsWith(">="))
        {
          cb1.setSelectedItem(">=");
          tf1.setText(original.substring(2).trim());
        }
        else if (original.startsWith("<"))
        {
          cb1.setSelectedItem("<");
          tf1.setText(original.substring(1).trim());
        }
        else if (original.startsWith(">"))
        {
          cb1.setSelectedItem(">");
          tf1.setText(original.substring(1).trim());
        }
        else if (original.toUpperCase().startsWith("LIKE "))
        {
          cb1.setSelectedItem("LIKE");
          tf1.setText(original.substring(4).trim());
        }
        else
        {
          rb2.setSelected(true);
          tf2.setText(original.trim());
          focused = tf2;
        }
      } 
      else 
        cb1.setSelectedItem("=");

      // The radio listeners are attached only after the initial state is set, and update is called
      // once here to enable the matching fields.
      update();
      rb1.addItemListener(this);
      rb2.addItemListener(this);
      
      Utils.setFont(this, DatabasePanel.FONT);
      pack();
      setLocationRelativeTo(TabColumns.this);

      // This is queued before the modal setVisible call, which blocks until the dialog closes.
      // Once it runs, it selects and focuses the field for the chosen mode.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          focused.selectAll();
          focused.requestFocusInWindow();
        }
      });
      setVisible(true);
    }
    
    private void update()
    {
      cb1.setEnabled(rb1.isSelected());
      tf1.setEnabled(rb1.isSelected());
      tf2.setEnabled(rb2.isSelected());
    }
    
    public void itemStateChanged(ItemEvent e)
    {
      update();
    }

    /**
     * In comparison mode the operator is joined directly to the trimmed value, with a space only
     * after LIKE. So "<=" with " 10 " gives "<=10", and LIKE with "a%" gives "LIKE a%". An empty
     * value in either mode gives null.
     */
    public void actionPerformed(ActionEvent e)
    {
      if (rb1.isSelected())
      {
        String value = tf1.getText().trim();
        if (value.length() == 0)
          condition = null;
        else
        {
          condition = cb1.getSelectedItem().toString();
          if (condition.equals("LIKE"))
            condition += " ";
          
          condition += value;
        }
      }
      else
      {
        condition = tf2.getText().trim();
        if (condition.length() == 0)
          condition = null;
      }
      
      dispose();
    }
  }
}
