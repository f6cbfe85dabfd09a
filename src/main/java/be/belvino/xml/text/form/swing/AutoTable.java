/*
 * Edits a repeating group of XML row elements as a JTable, with a button bar to add, duplicate,
 * move and delete rows. setColumns turns each column's JComponent into a CellComponent, which acts
 * as both cell editor and renderer and converts between a cell value and one child element.
 * setContent builds Row objects from the children named rowName. getContent writes the row values
 * back into the same table element. Columns flagged "translate" keep a Locale-to-value map in each
 * cell, and the model shows the entry for the current language. Every model change schedules
 * calculate() on the event thread, which refreshes read-only computed columns and the
 * New/Duplicate buttons.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;
import be.belvino.repository.DialogRessource;
import be.belvino.repository.MM;
import be.belvino.ui.player.AbstractLink;
import be.belvino.ui.player.XMLButtonColor;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.Code;
import be.belvino.util.Helper;
import be.belvino.util.Item;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.JDateField;
import be.belvino.util.swing.JDoubleSpinner;
import be.belvino.util.swing.JIntegerSpinner;
import be.belvino.util.swing.MultilineTextTableCell;
import be.belvino.util.swing.TransferScrollEvent;
import be.belvino.util.swing.translate.LocaleChangeEvent;
import be.belvino.util.swing.translate.LocaleChangeListener;
import be.belvino.util.swing.translate.LocaleChooserGroup;
import be.belvino.xml.text.Editor;
import be.belvino.xml.text.PasteMediaHelper;
import be.belvino.xml.text.SwingEditor;
import be.belvino.xml.ui.player.XmlEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * The panel listens to its own buttons (actionPerformed), to row selection (valueChanged), to its
 * model (tableChanged) and to locale switches (localeChanged). All of these read and update the
 * row list in the inner Model.
 */
@SuppressWarnings("unchecked")
public final class AutoTable extends JPanel implements ActionListener, ListSelectionListener, TableModelListener, LocaleChangeListener
{

  /**
   * Holds the Row list and the duplicated column components. The header renderer, the cell editors
   * and every button handler read it.
   */
  private final Model model;
  private final JTable table;
  private final JPanel panel;
  private final JButton bNew;
  private final JButton bDup;
  private final JButton bUp;
  private final JButton bDown;
  private final JButton bDel;

  /**
   * Read by Model.isCellEditable and by every button-enable rule. When false, no row can be
   * edited, added, moved or removed through the panel.
   */
  private boolean editable = true;
  /**
   * Form-edit mode disables all row buttons and makes actionPerformed a no-op. With more than one
   * column it also switches the table to AUTO_RESIZE_OFF.
   */
  private boolean formEditable = false;
  private boolean disableUpDown = false;
  private boolean disableNew = false;
  private boolean disableDelete = false;
  private String rowName;
  private String htmldisplay;
  private int listdisplay;
  /**
   * Bound the number of visible rows used by getPreferredSize. They do not limit how many rows the
   * model holds.
   */
  private int minRows = 8;
  private int maxRows = 8;
  /**
   * minimum is the row count below which deleteRow refuses to delete and up to which setContent
   * pads with empty rows. maximum at zero or below means no limit; otherwise addRow silently drops
   * additions once the count reaches it.
   */
  private int minimum = 0;
  private int maximum = 0;
  /**
   * Resize mode captured from the table at construction. It is restored whenever form-edit mode
   * ends or has only one column.
   */
  private int autoResizeMode;
  /**
   * Live element that getContent clears and refills with the row elements. It is set only by
   * setContent, and addRow appends newly created rows to it.
   */
  private Element tableElement;
  /**
   * Null means rows keep their insertion or manual order. Otherwise every value change and every
   * addRow re-sorts the whole list by these columns.
   */
  private SortColumn sortColumns[];


  /**
   * Must be set before setColumns whenever any column has the "translate" property, because
   * Model.setColumns reads params.clientTranslator for those columns. getComponentFor also hands
   * these params to every cell delegate.
   */
  private Params params;
  
  public AutoTable()
  {

    super(new BorderLayout());

    model = new Model();
    table = new JTable(model);
    JScrollPane pane = new JScrollPane(table);
    pane.addMouseWheelListener(TransferScrollEvent.get());
    add(pane, BorderLayout.CENTER);
    // Width 480 with zero height because getPreferredSize adds the height of the visible rows
    // itself.
    pane.setPreferredSize(new Dimension(480, 0));

    panel = new JPanel(new FlowLayout());
    panel.setOpaque(false);
    add(panel, BorderLayout.SOUTH);
    panel.add(bNew = new JButton(ToolkitHelper.getIcon("images/32x32/table_row_insert.png")));
    panel.add(bDup = new JButton(ToolkitHelper.getIcon("images/32x32/arrow_divide.png")));
    panel.add(bUp = new JButton(ToolkitHelper.getIcon("images/32x32/arrow_up.png")));
    panel.add(bDown = new JButton(ToolkitHelper.getIcon("images/32x32/arrow_down.png")));
    panel.add(bDel = new JButton(ToolkitHelper.getIcon("images/32x32/table_row_delete.png")));
    bNew.addActionListener(this);
    bNew.setToolTipText(I18n.AToms.tr("Nouvelle ligne"));
    bDup.addActionListener(this);
    bDup.setToolTipText(I18n.AToms.tr("Dupliquer une ligne"));
    bUp.addActionListener(this);
    bUp.setToolTipText(I18n.AToms.tr("Monter la ligne"));
    bDown.addActionListener(this);
    bDown.setToolTipText(I18n.AToms.tr("Descendre la ligne"));
    bDel.addActionListener(this);
    bDel.setToolTipText(I18n.AToms.tr("Supprimer la ligne"));
    table.getSelectionModel().addListSelectionListener(this);
    // Single selection is required because actionPerformed and valueChanged work on one selected
    // row index.
    table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.setAutoscrolls(false);
    table.setRowHeight(35);
    table.setShowGrid(true);
    table.getTableHeader().setReorderingAllowed(false);
    // Read after the JTable is created so it records that table's own default mode before any
    // form-edit change.
    autoResizeMode = table.getAutoResizeMode();

    final JTableHeader header = table.getTableHeader();
    final TableCellRenderer renderer = header.getDefaultRenderer();
    // Wraps the platform header renderer. On translated columns it adds the translate icon and,
    // when a SwingEditor is found for the table, appends the current language after the label.
    // Other columns get their icon cleared, because the wrapped label component is reused.
    header.setDefaultRenderer(new TableCellRenderer()
      {

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
          JLabel c = (JLabel)renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

          c.setForeground(header.getForeground());
          c.setBackground(header.getBackground());
          c.setFont(header.getFont());
          c.setHorizontalTextPosition(SwingUtilities.LEADING);
          c.setHorizontalAlignment(SwingUtilities.CENTER);
          if (model.hasTranslation && model.translated.get(column))
          {
            c.setIcon(ICON_TRANSLATE);
            SwingEditor editor = Utils.getLastOfClass(table, SwingEditor.class);
            if (editor != null)
              if (model.language != null)
                c.setText(c.getText() + " : " + model.language.toString());
          }
          else
            c.setIcon(null);
          return c;
        }
      });

    // Each model event reaches tableChanged, which defers calculate() to a later turn of the event
    // thread.
    model.addTableModelListener(this);

    // Clicking the header of a translated column opens the locale chooser popup at the click
    // position. Clicks on other columns do nothing.
    header.addMouseListener(new MouseAdapter()
      {

        public void mouseClicked(MouseEvent e)
        {
          int index0 = table.getColumnModel().getColumnIndexAtX(e.getX());
          if (index0 >= 0 && model.hasTranslation && model.translated.get(index0))
          {
            SwingEditor editor = Utils.getLastOfClass(table, SwingEditor.class);
            if (editor != null)
              editor.getLocaleChooserGroup(true).showPopup(null, header, e.getX(), e.getY());
          }
        }
      });
  }

  /**
   * A null argument is ignored. register(null) then subscribes to locale changes if the current
   * columns already include a translated one.
   */
  public void set(Params params)
  {
    if (params != null)
    {
      this.params = params;
      register(null);
    }
  }

  /**
   * Adds room for the clamped row count to the panel's own height, clamping first to maxRows and
   * then to minRows. Example with minRows 8, maxRows 20 and row height 35: 3 rows count as 8 (280
   * px) and 12 rows count as 12 (420 px), plus three row margins and the header height. When
   * maxRows is below minRows, minRows wins.
   */
  public Dimension getPreferredSize()
  {
    Dimension d = super.getPreferredSize();
    if (d != null && table != null && d.height > 0)
    {
      int n = table.getRowCount();
      n = Math.max(minRows, Math.min(maxRows, n));
      d.height += n * table.getRowHeight() + 3 * table.getRowMargin() + table.getTableHeader().getHeight();
    }
    return d;
  }

  public String getRowName()
  {
    return rowName;
  }

  public void setRowName(String rowName)
  {
    this.rowName = rowName;
  }

  public int getMinRows()
  {
    return minRows;
  }

  /**
   * Clamped to at least 1. The data-changed event triggers tableChanged, which schedules a new
   * calculate pass.
   */
  public void setMinRows(int n)
  {
    minRows = Math.max(1, n);
    model.fireTableDataChanged();
  }

  public int getMaxRows()
  {
    return maxRows;
  }

  /**
   * Not clamped. A value below minRows has no effect on getPreferredSize, because minRows is
   * applied last.
   */
  public void setMaxRows(int n)
  {
    maxRows = n;
    model.fireTableDataChanged();
  }

  public int getMaximum()
  {
    return maximum;
  }

  /**
   * Affects later addRow calls and button enabling only. Rows already present beyond the new limit
   * are kept.
   */
  public void setMaximum(int maximum)
  {
    this.maximum = maximum;
  }

  public int getMinimum()
  {
    return minimum;
  }

  /**
   * Checked by deleteRow and valueChanged immediately, but padding up to this count happens only
   * on the next setContent.
   */
  public void setMinimum(int minimum)
  {
    this.minimum = minimum;
  }

  public String getHtmlDisplay()
  {
    return htmldisplay;
  }

  public void setHtmlDisplay(String htmldisplay)
  {
    this.htmldisplay = htmldisplay;
  }

  public int getListDisplay()
  {
    return listdisplay;
  }

  public void setListDisplay(int listdisplay)
  {
    this.listdisplay = listdisplay;
  }

  public boolean isEditable()
  {
    return editable;
  }

  /**
   * Any running edit is committed under the old setting before the flag changes.
   * valueChanged(null) then recomputes every button state.
   */
  public void setEditable(boolean editable)
  {
    stopCellEditing();
    this.editable = editable;
    valueChanged(null);
  }

  public boolean isFormEditable()
  {
    return formEditable;
  }

  /**
   * AUTO_RESIZE_OFF lets each column keep its own width, which Model.save writes out as "width"
   * attributes. The button states are refreshed even when the flag does not change.
   */
  public void setFormEditable(boolean flag)
  {
    if (formEditable != flag)
    {
      formEditable = flag;
      if (flag && model.getColumnCount() > 1)
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      else
        table.setAutoResizeMode(autoResizeMode);
    }
    valueChanged(null);
  }

  public boolean isEnabled()
  {
    return table.isEnabled();
  }

  public void setEnabled(boolean flag)
  {
    stopCellEditing();
    table.setEnabled(flag);
    valueChanged(null);
  }

  public boolean isDisableUpDown()
  {
    return disableUpDown;
  }

  /**
   * Hides the Up and Down buttons. actionPerformed also checks the flag, so moves stay blocked
   * even if the buttons are shown again.
   */
  public void setDisableUpDown(boolean disableUpDown)
  {
    this.disableUpDown = disableUpDown;
    bUp.setVisible(!this.disableUpDown);
    bDown.setVisible(!this.disableUpDown);
  }

  public boolean isDisableNew()
  {
    return disableNew;
  }

  /**
   * One flag hides both the New and the Duplicate buttons.
   */
  public void setDisableNew(boolean disableNew)
  {
    this.disableNew = disableNew;
    bNew.setVisible(!this.disableNew);
    bDup.setVisible(!this.disableNew);
  }

  public boolean isDisableDelete()
  {
    return disableDelete;
  }

  public void setDisableDelete(boolean disableDelete)
  {
    this.disableDelete = disableDelete;
    bDel.setVisible(!this.disableDelete);
  }

  public JTable getTable()
  {
    return table;
  }

  public int getAutoResizeMode()
  {
    return autoResizeMode;
  }

  /**
   * Applied to the table right away only when it is not editable. Otherwise it is stored and used
   * the next time form-edit mode resets the table.
   */
  public void setAutoResizeMode(int autoResizeMode)
  {
    this.autoResizeMode = autoResizeMode;
    if (!editable)
      table.setAutoResizeMode(autoResizeMode);
  }

  /**
   * getCellEditor returns null when no cell is being edited. The resulting exception is swallowed,
   * so this can be called at any time to commit a pending edit.
   */
  private void stopCellEditing()
  {
    try
    {
      table.getCellEditor().stopCellEditing();
    }
    catch (Exception _ex)
    {
    }
  }

  /**
   * Acts only in normal edit mode. The pending cell edit is committed before any row is added,
   * moved or removed, so its value stays with the row it belongs to.
   */
  public void actionPerformed(ActionEvent e)
  {
    if (editable && !formEditable)
    {
      stopCellEditing();
      Object o = e.getSource();
      if (o instanceof JButton)
      {
        int i = table.getSelectedRow();
        int n = table.getRowCount();
        if (!disableNew && o == bNew)
        {
          // A null element makes addRow create a new rowName element and append it to
          // tableElement.
          model.addRow(null);
          revalidate();
          Utils.getFirstWindow(this).repaint();
        }
        else if (o == bDup)
        {
          // Writes the current cell values into the row elements first, so the clone below carries
          // what is on screen.
          getContent(true);
          // With no selection the last row is duplicated. With no rows at all nothing happens.
          if (i < 0)
          {
            if (n > 0)
              i = n - 1;
            else
              return;
          }
          // The cloned element is read back column by column by addRow, exactly as setContent
          // reads existing rows.
          model.addRow((Element)model.getRow(i).rowElement.clone());
          revalidate();
          Utils.getFirstWindow(this).repaint();
          table.scrollRectToVisible(table.getCellRect(model.getRowCount() - 1, 0, true));
        }
        else if (i >= 0)
        {
          // The selection follows the moved row, so repeated clicks keep moving the same row. Up
          // on the first row and Down on the last do nothing.
          if (!disableUpDown)
            if (o == bUp)
            {
              if (i > 0)
              {
                model.swap(i - 1, i);
                table.getSelectionModel().setSelectionInterval(i - 1, i - 1);
              }
            }
            else if (o == bDown && i < n - 1)
            {
              model.swap(i, i + 1);
              table.getSelectionModel().setSelectionInterval(i + 1, i + 1);
            }
          // deleteRow refuses at the minimum count. n is the count before deletion, which is why n
          // - 2 is the last valid index afterwards.
          if (!disableDelete && o == bDel)
          {
            model.deleteRow(i);
            if (n > 1)
            {
              // Example with 5 rows: deleting index 4 selects 3, the new last row; deleting index
              // 1 selects 1, the row that moved up.
              int k = Math.max(0, Math.min(i, n - 2));
              table.getSelectionModel().setSelectionInterval(k, k);
            }
            revalidate();
            Utils.getFirstWindow(this).repaint();
          }
        }
      }
    }
  }

  /**
   * True only when there are rows and a table element, and at least one column is a read-only
   * DelegateTextField whose "calculate" client property holds an Expression.
   */
  private boolean hasCalculate()
  {
    if (model.getRowCount() < 1 || tableElement == null)
      return false;
    int n = model.getColumnCount();
    for (int i = 0; i < n; i++)
    {
      TableCellEditor cellEditor = table.getColumnModel().getColumn(i).getCellEditor();
      if (cellEditor instanceof CellComponent.DelegateTextField)
      {
        JTextField t = ((CellComponent.DelegateTextField)cellEditor).editor;
        if (!t.isEditable() && t.getClientProperty("calculate") instanceof Expression)
          return true;
      }
    }
    return false;
  }

  /**
   * New and Duplicate are re-enabled with the same rule as valueChanged before any computation, so
   * they stay current even when no column is computed.
   */
  private void calculate()
  {

    int n = model.getRowCount();
    boolean enable = editable && !formEditable && table.isEnabled() && (maximum <= 0 || n < maximum);
    bNew.setEnabled(enable);
    bDup.setEnabled(enable);

    if (!hasCalculate())
      return;
    // Syncs cell values into each row's elements, because the expression variables are read from
    // rowElement. With false, the column being edited is skipped unless focus has already left the
    // table.
    getContent(false);
    if (n <= 0)
      return;
    int m = model.getColumnCount();
    for (int i = 0; i < m; i++)
    {
      TableCellEditor cellEditor = table.getColumnModel().getColumn(i).getCellEditor();
      if (cellEditor instanceof CellComponent.DelegateTextField)
      {
        JTextField t = ((CellComponent.DelegateTextField)cellEditor).editor;
        if (!t.isEditable() && t.getClientProperty("calculate") instanceof Expression)
        {
          Expression expression = (Expression)t.getClientProperty("calculate");
          for (int j = 0; j < n; j++)
          {
            Row row = model.getRow(j);
            if (row.rowElement != null)
            {
              VariableSet variableSet = JDomHelper.getVariable(row.rowElement);
              // The cell shows "?" when evaluation throws.
              String s = "?";
              try
              {
                s = expression.evaluateToString(variableSet);
              }
              catch (Exception ex)
              {
                System.err.println(ex);
              }
              // setValueAt fires an event only when the value differs. So a pass that changes a
              // result schedules one more pass through tableChanged, and a pass that changes
              // nothing schedules none.
              model.setValueAt(s, j, i);
            }
          }
        }
      }
    }
  }

  /**
   * model.setColumns fires a structure change, which makes the JTable rebuild its TableColumns, so
   * editors and renderers can only be set after it. The model's duplicate is the editor and a
   * second duplicate is the renderer. Because the two are separate components, rendering never
   * disturbs an active edit.
   */
  void setColumns(Editor editor, List<JComponent> columns)
  {
    model.setColumns(columns);
    int n = columns.size();
    for (int i = 0; i < n; i++)
    {
      JComponent inputType = model.getComponent(i);
      CellComponent cell = CellComponent.getComponentFor(editor, this, inputType, DialogConfig.duplicate(inputType));
      table.getColumnModel().getColumn(i).setCellEditor(cell);
      table.getColumnModel().getColumn(i).setCellRenderer(cell);

      // An optional "width" client property sets the preferred column width. A missing value or
      // one that does not parse leaves the default.
      int w = StringHelper.parseInt((String)columns.get(i).getClientProperty("width"), 0);
      if (w > 0)
        table.getColumnModel().getColumn(i).setPreferredWidth(w);
    }
    try
    {
      List<SortColumn> sorts = new ArrayList<SortColumn>();
      // The "sort" client property lists entries separated by ';', such as "2D;0A": sort by column
      // 2 descending, then column 0 ascending. It has to be parsed after the cell editors exist,
      // because SortColumn captures them. An invalid entry is printed and no new sort order is
      // stored.
      String sort = StringHelper.getStringTrimOrNull((String)getClientProperty("sort"));
      if (sort != null)
      {
        bUp.setVisible(false);
        bDown.setVisible(false);
        String cols[] = Tokenizer.toArray(sort, ';');
        for (int i = 0; i < cols.length; i++)
          sorts.add(new SortColumn(cols[i]));
      }
      if (sorts.size() > 0)
        sortColumns = sorts.toArray(new SortColumn[sorts.size()]);
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
    // Each column setup starts with one blank row, created through addRow, which also selects it.
    model.addRow(null);
    register(editor);
  }

  /**
   * Up is enabled unless the selected row is the first, Down unless it is the last, and Delete
   * only while the count exceeds minimum. Example: 3 rows with minimum 3 leaves Delete disabled.
   * New and Duplicate depend only on maximum.
   */
  public void valueChanged(ListSelectionEvent e)
  {
    int rows[] = table.getSelectedRows();
    int n = model.getRowCount();
    if (rows != null && rows.length == 1 && editable && !formEditable && table.isEnabled())
    {
      int i = rows[0];
      bUp.setEnabled(i > 0);
      bDown.setEnabled(i < n - 1);
      bDel.setEnabled(n > minimum);
    }
    else
    {
      bUp.setEnabled(false);
      bDown.setEnabled(false);
      bDel.setEnabled(false);
    }
    boolean enable = editable && !formEditable && table.isEnabled() && (maximum <= 0 || n < maximum);
    bNew.setEnabled(enable);
    bDup.setEnabled(enable);
  }

  /**
   * Only tables with a translated column take part. The current locale of the LocaleChooserGroup
   * becomes the model language, and this panel is added as a listener so later switches reach
   * localeChanged.
   */
  private void register(Editor editor)
  {
    if (model.hasTranslation)
    {
      SwingEditor swingEditor = null;
      if (editor instanceof SwingEditor)
        swingEditor = Utils.getLastOfClass(editor, SwingEditor.class);
      else
        swingEditor = Utils.getLastOfClass(table, SwingEditor.class);
      if (swingEditor != null)
      {
        LocaleChooserGroup group = swingEditor.getLocaleChooserGroup(true);
        model.language = group.getCurrentLocale();
        group.addListener(this);
      }
    }
  }

  /**
   * Rows are cleared first, so an invalid rowName leaves an empty table and keeps the previous
   * tableElement.
   */
  synchronized void setContent(Element element)
  {
    model.data.clear();
    if (!JDomHelper.isValidIdentifier(rowName))
    {
      System.err.println("invalid row name: " + rowName);
      return;
    }
    // Kept as the live target that getContent clears and rebuilds. Rows added from now on are
    // appended to it.
    tableElement = element;
    int n = model.getColumnCount();
    // Combo columns backed by a LoaderModel reload their choices from the document of the new
    // element before any row value is matched against them.
    for (int i = 0; i < n; i++)
    {
      TableCellEditor cell = table.getColumnModel().getColumn(i).getCellEditor();
      if (cell instanceof CellComponent.DelegateComboBox)
      {
        CellComponent.DelegateComboBox d = (CellComponent.DelegateComboBox)cell;
        if (d.editor.getModel() instanceof LoaderModel)
          ((LoaderModel)d.editor.getModel()).reload(null, element.getDocument(), null, d.editor);
      }
    }
    register(null);
    // Rows are read from a clone, so their elements belong to the clone. The original children
    // stay in tableElement until getContent clears it and moves the row elements in.
    Element clone = (Element)element.clone();
    List children = clone.getChildren(rowName);
    // The loop body is empty: addRow runs in the update clause, once per rowName child, in
    // document order. Children beyond maximum are dropped by addRow.
    for (Iterator iterator = children.iterator(); iterator.hasNext(); model.addRow((Element)iterator.next()))
      ;
    // Padding rows are created by addRow(null) and therefore also appended to tableElement right
    // away.
    while (model.getRowCount() < minimum)
      model.addRow(null);
  }

  /**
   * Returns false when any cell's save reports a failed check. With edit true, editing is stopped
   * and every column is written. With false, the column being edited is skipped, unless the focus
   * owner is in the same window, outside any popup, not the root pane and outside this table. In
   * that case the pending edit is treated as finished.
   */
  synchronized boolean getContent(boolean edit)
  {
    if (edit)
      stopCellEditing();
    else
    {
      Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      if (focus != null && Utils.getFirstFrameOrDialog(focus) == Utils.getFirstFrameOrDialog(this) && Utils.getFirstOfClass(focus, JPopupMenu.class) == null && !(focus instanceof JRootPane) && Utils.getFirstOfClass(focus, AutoTable.class) != this)
        edit = true;
    }

    boolean flag = true;
    if (tableElement != null)
    {
      // All content is removed, including children and text that are not rows. Only rows with an
      // element are put back, in current model order, which is how moves and sorts reach the XML.
      tableElement.getContent().clear();
      int n = model.getColumnCount();
      for (int m = model.getRowCount(), i = 0; i < m; i++)
      {
        Row row = model.getRow(i);
        if (row.rowElement != null)
        {
          Element v[] = row.elements;
          for (int j = 0; j < n; j++)
            if ((edit || table.getEditingColumn() != j) && v[j] != null)
            {
              Object value = row.array[j];
              CellComponent cell = ((CellComponent)table.getColumnModel().getColumn(j).getCellEditor());
              if (edit)
                cell.stopCellEditing();
              if (!cell.saveMultiLang(this, j, v[j], value))
                flag = false;
              // Detach and re-add moves each cell element to the end of its row element. Cells end
              // in column order after any children that matched no column.
              row.rowElement.addContent(v[j].detach());
            }

          tableElement.addContent(row.rowElement.detach());
        }
      }

    }
    return flag;
  }

  /**
   * table model
   */
  final class Model extends AbstractTableModel
  {

    /**
     * True when at least one column has the "translate" property and the client translator is
     * available. translated marks those column indexes.
     */
    private boolean hasTranslation;
    private BitSet translated = new BitSet();

    /**
     * Rows in display order. columns holds duplicates of the definitions passed to setColumns, so
     * the originals are never edited.
     */
    private final ArrayList<Row> data = new ArrayList();
    private final ArrayList<JComponent> columns = new ArrayList();

    /**
     * Key used to read and write the maps in translated cells. A null value is also a usable map
     * key.
     */
    private Locale language = null;

    private JComponent getComponent(int column)
    {
      return columns.get(column);
    }

    /**
     * Does nothing at or below minimum. Otherwise the row element is detached from its parent at
     * once, so it leaves tableElement even before the next getContent.
     */
    public void deleteRow(int i)
    {
      if (getRowCount() <= minimum)
        return;
      getRow(i).rowElement.detach();
      data.remove(i);
      fireTableRowsDeleted(i, i);
    }

    private Row getRow(int i)
    {
      return data.get(i);
    }

    /**
     * Swaps only the list order. The XML follows on the next getContent, which re-adds the row
     * elements in list order.
     */
    public void swap(int i, int j)
    {
      if (i == j)
        return;
      Row i0 = getRow(i);
      Row i1 = getRow(j);
      data.set(i, i1);
      data.set(j, i0);
      fireTableRowsUpdated(Math.min(i, j), Math.max(i, j));
    }

    /**
     * The header text is the column component's "label" client property.
     */
    public String getColumnName(int i)
    {
      JComponent tf = getComponent(i);
      if (tf == null)
        return "?";
      return (String)tf.getClientProperty("label");
    }

    public int getRowCount()
    {
      return data.size();
    }

    public int getColumnCount()
    {
      return columns.size();
    }

    public boolean isCellEditable(int r, int c)
    {
      return editable && table.isEnabled();
    }

    /**
     * In translated columns the cell holds a map, created empty on first read, and the value for
     * the current language is returned. It is null when that language has no entry yet.
     */
    public Object getValueAt(int r, int c)
    {
      Row rowentry = getRow(r);
      if (AutoTable.this.model.hasTranslation && translated.get(c))
      {
        Map map = (Map)rowentry.array[c];
        if (map == null)
          rowentry.array[c] = map = new LinkedHashMap<Locale, Object>();
        return map.get(language);
      }
      return rowentry.array[c];
    }

    /**
     * Translated cells store into the map for the current language without firing an event or
     * re-sorting. Other cells fire or re-sort only when the value actually changes.
     */
    public void setValueAt(Object o, int r, int c)
    {
      Row rowentry = getRow(r);
      if (AutoTable.this.model.hasTranslation && translated.get(c))
        ((Map)rowentry.array[c]).put(language, o);
      else if (!Helper.equals(rowentry.array[c], o))
      {
        rowentry.array[c] = o;
        if (sortColumns != null)
          sort();
        else
          fireTableCellUpdated(r, c);
      }
    }

    /**
     * Remembers the selected Row object, sorts with Row.compareTo, then selects and scrolls to
     * that row's new index. Collections.sort is stable, so rows that compare equal keep their
     * relative order.
     */
    private void sort()
    {
      if (sortColumns == null)
        return;
      int i = table.getSelectedRow();
      Row row = i >= 0 && i < data.size() ? data.get(i) : null;
      Collections.sort(data);
      fireTableDataChanged();
      if (row != null)
      {
        int j = data.indexOf(row);
        if (j >= 0)
        {
          table.getSelectionModel().setSelectionInterval(j, j);
          table.scrollRectToVisible(table.getCellRect(j, 0, true));
        }
      }
    }

    /**
     * Silently ignored at maximum. A null element together with a live tableElement and a valid
     * rowName creates a new row element and appends it to tableElement immediately.
     */
    void addRow(Element e)
    {
      int i = getRowCount();
      if (maximum > 0 && i >= maximum)
        return;
      if (tableElement != null && e == null && JDomHelper.isValidIdentifier(rowName))
      {
        e = new Element(rowName);
        tableElement.addContent(e);
      }
      int j = getColumnCount();
      Row row = new Row(e, j);

      // A copy of the children list, so matched children can be removed from the copy while they
      // stay attached to the row element.
      List v = null;
      if (e != null)
      {
        List content = e.getChildren();
        v = new ArrayList(content.size());
        v.addAll(content);
      }

      // Each column takes the first unclaimed child whose name equals its component's name, so two
      // columns with the same name take successive children. A column without a name, or a row
      // without an element, leaves both the value and the element null, and getContent skips them.
      for (int k = 0; k < j; k++)
      {
        CellComponent cell = (CellComponent)table.getColumnModel().getColumn(k).getCellEditor();
        String s = AutoTable.this.model.getComponent(k).getName();
        if (v != null && s != null)
        {
          Element e0 = null;
          for (Iterator iterator0 = v.iterator(); e0 == null && iterator0.hasNext(); )
          {
            Element e1 = (Element)iterator0.next();
            if (e1.getName().equals(s))
            {
              e0 = e1;
              iterator0.remove();
            }
          }

          if (e0 != null)
            row.array[k] = cell.loadMultiLang(AutoTable.this, k, e0);
          else
          {
            // A missing child gets a fresh detached element and the column's default value.
            // getContent attaches the element on the next save.
            e0 = new Element(s);
            row.array[k] = cell.createValue(AutoTable.this, k);
          }
          row.elements[k] = e0;
        }
      }

      data.add(row);
      fireTableRowsInserted(i, i);
      // The new row is selected and shown. With sorting active it is then moved, and sort() keeps
      // the selection on it.
      table.getSelectionModel().setSelectionInterval(i, i);
      table.scrollRectToVisible(table.getCellRect(i, 0, true));
      if (sortColumns != null)
        sort();
    }

    /**
     * Duplicates each definition and recomputes the translation flags. Clearing the data and
     * firing a structure change makes the JTable rebuild its columns, and AutoTable.setColumns
     * then installs new editors on them.
     */
    void setColumns(List<JComponent> columns)
    {
      hasTranslation = false;
      translated.clear();
      this.columns.clear();
      for (int i = 0, n = columns.size(); i < n; i++)
      {
        JComponent c = columns.get(i);
        this.columns.add(DialogConfig.duplicate(c));
        if (Boolean.TRUE.equals(c.getClientProperty("translate")) && params.clientTranslator.isAvailable())
        {
          hasTranslation = true;
          translated.set(i);
        }
      }
      data.clear();
      fireTableStructureChanged();
    }

    /**
     * One saved element per column is placed under a "model" element. Widths are recorded only
     * with more than one column. Example: columns 120 and 200 wide get width="120" and
     * width="200", and the model gets width="320".
     */
    public Element save(AutoTable gui)
    {
      Element element = new Element("model");
      int i = 0;
      int j = 0;
      boolean flag = columns.size() > 1;
      for (Iterator iterator = columns.iterator(); iterator.hasNext();)
      {
        JComponent tf = (JComponent)iterator.next();
        Element columnElement = DialogConfig.save(tf);
        TableColumn tableColumn = gui.table.getColumnModel().getColumn(i++);
        element.addContent(columnElement);
        if (flag)
        {
          int k = tableColumn.getWidth();
          columnElement.setAttribute("width", String.valueOf(k));
          j += k;
        }
      }

      if (j > 0)
        element.setAttribute("width", String.valueOf(j));
      return element;
    }

    /**
     * For each translated cell, copies the content of the element for the current language into
     * the existing element for newLocale, then reloads that map entry. Nothing happens without
     * translation or when the locale does not change.
     */
    void copyTo(Locale newLocale)
    {
      if (!hasTranslation || Helper.equals(newLocale, language))
        return;
      int n = getColumnCount();
      for (int i = 0, m = getRowCount(); i < m; i++)
        for (int j = 0; j < n; j++)
          if (translated.get(j))
          {
            CellComponent cell = (CellComponent)table.getColumnModel().getColumn(j).getCellEditor();
            cell.stopCellEditing();
            cell.copyTo(AutoTable.this, j, getRow(i).elements[j], language, newLocale, (Map)getRow(i).array[j]);
          }

    }

    /**
     * Reads every translated cell element into a fresh map before the language changes and writes
     * those maps back afterwards. The maps already in the rows are left untouched and are then
     * read under the new language. Returns false when the locale is unchanged, so the caller can
     * skip the header repaint.
     */
    boolean switchTo(Locale newLocale)
    {
      if (Helper.equals(newLocale, language))
        return false;
      int n = getColumnCount();
      int m = getRowCount();
      Object o[][] = null;
      if (hasTranslation)
      {
        o = new Object[m][n];
        for (int i = 0; i < m; i++)
          for (int j = 0; j < n; j++)
            if (translated.get(j))
            {
              CellComponent cell = (CellComponent)table.getColumnModel().getColumn(j).getCellEditor();
              cell.stopCellEditing();
              o[i][j] = cell.loadMultiLang(AutoTable.this, j, getRow(i).elements[j]);
            }

      }
      language = newLocale;
      if (o != null)
      {
        for (int i = 0; i < m; i++)
          for (int j = 0; j < n; j++)
            if (translated.get(j))
            {
              CellComponent cell = (CellComponent)table.getColumnModel().getColumn(j).getCellEditor();
              cell.saveMultiLang(AutoTable.this, j, getRow(i).elements[j], o[i][j]);
            }

      }
      fireTableDataChanged();
      return true;
    }
  }

  /**
   * row entry
   */
  final class Row implements Comparable<Row>
  {

    /**
     * rowElement may be null when the row was added without a live table element. array holds the
     * cell values, and elements holds the matching child element for each column, or null.
     */
    final Element rowElement;
    final Object array[];
    final Element elements[];

    Row(Element rowElement, int nbColumn)
    {
      this.rowElement = rowElement;
      array = new Object[nbColumn];
      elements = new Element[nbColumn];
    }

    /**
     * Compares column by column in sortColumns order, and the first non-equal column decides. A
     * null value sorts before a non-null one, and descending flips that like any other result. The
     * result is reduced to -1, 0 or 1. Only sort() calls this, after checking that sortColumns is
     * set.
     */
    public int compareTo(Row r)
    {
      for (int i = 0; i < sortColumns.length; i++)
      {
        SortColumn column = sortColumns[i];
        Object obj1 = array[column.col];
        Object obj2 = r.array[column.col];
        int res = 0;
        if (obj1 == null || obj2 == null)
        {
          if (obj1 != null)
            res = 1;
          else if (obj2 != null)
            res = -1;
          else
            continue;
        }
        else
          res = column.cell.compare(obj1, obj2);
        if (res == 0)
          continue;
        if (!column.ascending)
          res = -res;
        return res >= 0 ? 1 : -1;
      }
      return 0;
    }
  }

  /**
   * cell render and editor component
   */
  private abstract static class CellComponent extends AbstractCellEditor implements TableCellEditor, TableCellRenderer, ActionListener, FocusListener
  {
    /**
     * def is the value given to new cells and taken from the editor component's initial state.
     * renderer is the component painted for cells that are not being edited.
     */
    protected final JComponent renderer;
    private final JComponent editor;
    protected final Object def;
    protected final Params params;

    CellComponent(Params params, JComponent editor, JComponent renderer, Object def)
    {
      this.params = params;
      this.editor = editor;
      this.renderer = renderer;
      this.def = def;
    }

    /**
     * Focus hooks are empty by default. DelegateSpinner uses focusLost to commit typed text.
     */
    public void focusGained(FocusEvent e)
    {
    }

    public void focusLost(FocusEvent e)
    {
    }

    /**
     * Per-locale children have the same name as v and are told apart by xml:lang; a child without
     * xml:lang matches the null locale. Content moves only when a child for dest already exists,
     * and the map entry for dest is then reloaded from it.
     */
    final void copyTo(AutoTable gui, int column, Element v, Locale orig, Locale dest, Map<Locale, Object> map)
    {
      if (gui.model.hasTranslation && gui.model.translated.get(column) && map != null)
      {
        Element ex = null;
        Element nx = null;
        for (Iterator iterator = v.getChildren(v.getName()).iterator(); iterator.hasNext();)
        {
          Element element = (Element)iterator.next();
          String att = element.getAttributeValue("lang", Namespace.XML_NAMESPACE);
          Locale otherLocale = att == null ? null : StringHelper.parseLocale(att);
          if (Helper.equals(orig, otherLocale))
            ex = element;
          if (Helper.equals(dest, otherLocale))
            nx = element;
        }

        if (nx != null)
        {
          TranslateBorder.copy(ex, nx);
          map.put(dest, load(nx));
        }
      }
    }

    /**
     * For translated columns, the result is a map from each locale of the chooser group to that
     * locale's value, in the group's order. An element already marked translate="true" is searched
     * for a child per locale, and missing children are created. Any other element is converted:
     * its old content becomes the null-locale child when not empty, and each non-null locale gets
     * an empty child. If the locale list has no null entry, the old content does not stay in v.
     */
    final Object loadMultiLang(AutoTable gui, int column, Element v)
    {
      Object value;
      if (gui.model.hasTranslation && gui.model.translated.get(column))
      {
        SwingEditor editor = Utils.getLastOfClass(gui, SwingEditor.class);
        Locale array[] = editor.getLocaleChooserGroup(true).getLocales();

        Map map = new LinkedHashMap(array.length);
        if ("true".equals(v.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE)))
        {
          for (int i = 0; i < array.length; i++)
          {
            Element element = null;
            String lang = null;
            if (array[i] != null)
              lang = StringHelper.localeToString(array[i]);
            for (Iterator iterator = v.getChildren(v.getName()).iterator(); iterator.hasNext() && element == null;)
            {
              Element next = (Element)iterator.next();
              if (Helper.equals(lang, next.getAttributeValue("lang", Namespace.XML_NAMESPACE)))
                element = next;
            }

            if (element == null)
            {
              element = new Element(v.getName(), v.getNamespace());
              if (lang != null)
                element.setAttribute("lang", lang, Namespace.XML_NAMESPACE);
              v.addContent(element);
            }
            map.put(array[i], load(element));
          }
          value = map;
        }
        else
        {
          {
            Element element = (Element)v.clone();
            element.removeAttribute("translate", ATomsNamespaceHelper.NAMESPACE);
            element.removeAttribute("valid", ATomsNamespaceHelper.NAMESPACE);
            element.removeAttribute("lang", Namespace.XML_NAMESPACE);
            v.getContent().clear();
            v.getAttributes().clear();
            v.setAttribute("translate", "true", ATomsNamespaceHelper.NAMESPACE);
            for (int i = 0; i < array.length; i++)
            {
              Element e = null;
              if (array[i] == null)
              {
                if (!element.getChildren().isEmpty() || !element.getAttributes().isEmpty() || element.getText().length() != 0)
                {
                  e = element;
                  v.addContent(element);
                }
              }
              else
              {
                e = new Element(v.getName());
                e.setAttribute("lang", StringHelper.localeToString(array[i]), Namespace.XML_NAMESPACE);
                v.addContent(e);
              }
              if (e != null)
                map.put(array[i], load(e));
            }

            value = map;
          }
        }
      }
      else
        value = load(v);
      return value;
    }

    abstract Object load(Element v);

    /**
     * Rebuilds v as one child per locale, tagged with xml:lang. The result is false only when
     * saving the current locale's value fails. A null-locale child left empty is detached. A copy
     * of the default locale's child without xml:lang is appended; when the null-locale child was
     * removed, a later loadMultiLang looking for the null locale finds that copy.
     */
    final boolean saveMultiLang(AutoTable gui, int column, Element v, Object value)
    {
      boolean flag;
      if (gui.model.hasTranslation && gui.model.translated.get(column))
      {
        SwingEditor swingEditor = Utils.getLastOfClass(gui, SwingEditor.class);
        v.getContent().clear();
        v.setAttribute("translate", "true", ATomsNamespaceHelper.NAMESPACE);
        LocaleChooserGroup group = swingEditor.getLocaleChooserGroup(true);
        Locale locale[] = group.getLocales();
        final Map map = (Map)value;
        boolean sure = true;
        
        Locale defLocale = params.clientXML.getDefaultLocale();
        Element defElement = null;
        
        Locale currentLocale = group.getCurrentLocale();
        for (int i = 0; i < locale.length; i++)
        {
          Element e = new Element(v.getName(), v.getNamespace());
          Object val = map.get(locale[i]);
          if (locale[i] != null)
            e.setAttribute("lang", StringHelper.localeToString(locale[i]), Namespace.XML_NAMESPACE);
          v.addContent(e);
          if (!save(e, val) && Helper.equals(locale[i], currentLocale))
            sure = false;
          if(defLocale != null && defLocale.equals(locale[i]))
          {
            defElement = (Element)e.clone();
            defElement.removeAttribute("lang", Namespace.XML_NAMESPACE);
          }
          if (locale[i] == null && e.getChildren().isEmpty() && e.getAttributes().isEmpty() && e.getText().length() == 0)
            e.detach();
        }
        if(defElement != null)
          v.addContent(defElement);
        
        flag = sure;

      }
      else
        flag = save(v, value);
      return flag;
    }

    abstract boolean save(Element v, Object obj);

    /**
     * Translated columns start with def under every locale of the chooser group. Other columns
     * start with def itself.
     */
    final Object createValue(AutoTable gui, int column)
    {
      if (gui.model.hasTranslation && gui.model.translated.get(column))
      {
        SwingEditor editor = Utils.getLastOfClass(gui, SwingEditor.class);
        Locale array[] = editor.getLocaleChooserGroup(true).getLocales();
        Map map = new LinkedHashMap(array.length);
        for (int i = 0; i < array.length; i++)
          map.put(array[i], def);

        return map;
      }
      else
        return def;
    }

    /**
     * Order matters: JCheckBox is a JToggleButton, so it has to be tested first. Any type not
     * listed gets null.
     */
    static CellComponent getComponentFor(Editor parent, AutoTable gui, JComponent editor, JComponent renderer)
    {
      Params params = gui.params;
      if (editor instanceof JCheckBox)
        return new DelegateCheckBox(params, (JCheckBox)editor, (JCheckBox)renderer);
      if (editor instanceof JToggleButton)
        return new DelegateRadioButton(params, (JToggleButton)editor, (JToggleButton)renderer);
      if (editor instanceof JSlider)
        return new DelegateSlider(params, (JSlider)editor, (JSlider)renderer);
      if (editor instanceof JComboBox)
        return new DelegateComboBox(parent, params, (JComboBox)editor, (JComboBox)renderer);
      if (editor instanceof JIntegerSpinner || editor instanceof JDoubleSpinner)
        return new DelegateSpinner(params, (JSpinner)editor, (JSpinner)renderer);
      if (editor instanceof JDateField)
        return new DelegateDateField(params, (JDateField)editor, (JDateField)renderer);
      if (editor instanceof JTextField || editor instanceof JPasswordField)
        return new DelegateTextField(params, (JTextField)editor, (JTextField)renderer);
      if (editor instanceof JTextArea)
        return new DelegateTextArea(params, (JTextArea)editor, (JTextArea)renderer);
      if (editor instanceof JList)
        return new DelegateList(parent, params, (JList)editor, (JList)renderer);
      if (editor instanceof AbstractLink)
        return new DelegateAbstractLink(params, (AbstractLink)editor, (AbstractLink)renderer);
      if (editor instanceof JLabel)
        return new DelegateMM(params, (JLabel)editor, (JLabel)renderer);
      if (editor instanceof XMLButtonColor)
        return new DelegateButtonColor(params, (XMLButtonColor)editor, (XMLButtonColor)renderer);
      if (editor instanceof SpecialLink)
        return new DelegateSpecialLink(gui, (SpecialLink)editor);
      return null;
    }

    abstract void setRendererValue(Object obj);

    abstract void setEditorValue(Object obj);

    protected void setElement(Element element)
    {
    }

    int compare(Object a, Object b)
    {
      return 0;
    }

    public abstract Object getCellEditorValue();

    /**
     * Passes the row's cell element to setElement before the value is shown. Only
     * DelegateSpecialLink uses the element.
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
      editor.setFont(table.getFont());
      TableModel model = table.getModel();
      if (model instanceof Model)
      {
        Model m = (Model)model;
        if (row >= 0 && row < m.getRowCount() && column >= 0 && column < m.getColumnCount())
          setElement(m.getRow(row).elements[column]);
      }
      setEditorValue(value);
      return editor;
    }

    /**
     * Selected cells get black text on the selection background. The focused and selected cell
     * takes the UIManager focus border if one exists; otherwise a one-pixel empty border is used.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      renderer.setFont(table.getFont());
      if (isSelected)
      {
        renderer.setForeground(Color.BLACK);
        renderer.setBackground(table.getSelectionBackground());
      }
      else
      {
        renderer.setForeground(table.getForeground());
        renderer.setBackground(table.getBackground());
      }
      Border border = BORDER;
      if (hasFocus && isSelected)
      {
        Border focusBorder = UIManager.getBorder("Table.focusSelectedCellHighlightBorder");
        if (focusBorder == null)
          focusBorder = UIManager.getBorder("Table.focusCellHighlightBorder");
        if (focusBorder != null)
          border = focusBorder;
      }
      renderer.setBorder(border);
      setRendererValue(value);
      return renderer;
    }

    /**
     * Commits the edit when the editor component fires an action, such as Enter in a text field.
     */
    public void actionPerformed(ActionEvent e)
    {
      stopCellEditing();
    }

    private static final Border BORDER = BorderFactory.createEmptyBorder(1, 1, 1, 1);

    static final class DelegateTextField extends CellComponent
    {
      final JTextField editor;
      final JTextField renderer;

      public DelegateTextField(Params params, JTextField editor, JTextField renderer)
      {
        // The field's initial text becomes the default for new rows.
        super(params, editor, renderer, editor.getText());
        this.editor = editor;
        this.renderer = renderer;
        editor.addActionListener(this);
        editor.addFocusListener(this);
        this.renderer.setOpaque(true);
      }

      void setEditorValue(Object value)
      {
        String s = value == null ? "" : value.toString();
        if (!Helper.equals(editor.getText(), s))
          editor.setText(s);
      }

      void setRendererValue(Object value)
      {
        String s = value == null ? "" : value.toString();
        if (!Helper.equals(renderer.getText(), s))
          renderer.setText(s);
      }

      public Object getCellEditorValue()
      {
        return editor.getText();
      }

      Object load(Element v)
      {
        return v.getText();
      }

      /**
       * The value goes through the editor component so the element gets the text the component
       * holds. The field's InputVerifier, when present, decides the result, which getContent
       * reports as failure.
       */
      boolean save(Element v, Object value)
      {
        setEditorValue(value);
        v.setText(editor.getText());
        InputVerifier verifier;
        if ((verifier = editor.getInputVerifier()) != null)
          return verifier.verify(editor);
        else
          return true;
      }

      int compare(Object o0, Object o1)
      {
        // Used as the sort order when this column appears in the "sort" property.
        return StringHelper.compareIgnoreAll((String)o0, (String)o1);
      }

    }

    static final class DelegateTextArea extends CellComponent
    {
      final MultilineTextTableCell multi;

      public DelegateTextArea(Params params, JTextArea editor, JTextArea renderer)
      {
        super(params, editor, renderer, editor.getText());
        // The editor and renderer text areas are managed together by MultilineTextTableCell, which
        // supplies both table components.
        multi = new MultilineTextTableCell(renderer, editor);
      }

      public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
      {
        return multi.getTableCellEditorComponent(table, value, isSelected, row, column);
      }

      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean f, int row, int column)
      {
        return multi.getTableCellRendererComponent(table, value, isSelected, f, row, column);
      }

      void setEditorValue(Object value)
      {
        String s = value == null ? "" : value.toString();
        multi.getWriteTextArea().setText(s);
      }

      void setRendererValue(Object value)
      {
        String s = value == null ? "" : value.toString();
        multi.getReadTextArea().setText(s);
      }

      public Object getCellEditorValue()
      {
        return multi.getCellEditorValue();
      }

      Object load(Element v)
      {
        return v.getText();
      }

      /**
       * Adds xml:space="preserve" so the line breaks and spacing of multi-line text are kept in
       * the element.
       */
      boolean save(Element v, Object value)
      {
        setEditorValue(value);
        JTextArea textArea = multi.getWriteTextArea();
        v.setText(textArea.getText());
        v.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
        InputVerifier verifier;
        if ((verifier = textArea.getInputVerifier()) != null)
          return verifier.verify(textArea);
        else
          return true;
      }

      int compare(Object o0, Object o1)
      {
        return StringHelper.compareIgnoreAll((String)o0, (String)o1);
      }

    }

    static final class DelegateSlider extends CellComponent
    {
      private final JSlider editor;
      private final JSlider renderer;

      public DelegateSlider(Params params, JSlider editor, JSlider renderer)
      {
        // Values are kept as strings. A string that does not parse leaves the slider where it was,
        // because the parse error is swallowed.
        super(params, editor, renderer, String.valueOf(editor.getValue()));
        this.editor = editor;
        this.renderer = renderer;
      }

      void setEditorValue(Object value)
      {
        try
        {
          editor.setValue(Integer.parseInt((String)value));
        }
        catch (Exception exception)
        {
        }
      }

      void setRendererValue(Object value)
      {
        try
        {
          renderer.setValue(Integer.parseInt((String)value));
        }
        catch (Exception exception)
        {
        }
      }

      public Object getCellEditorValue()
      {
        return String.valueOf(editor.getValue());
      }

      Object load(Element v)
      {
        return v.getText();
      }

      boolean save(Element v, Object value)
      {
        setEditorValue(value);
        v.setText(String.valueOf(editor.getValue()));
        return true;
      }

      int compare(Object o0, Object o1)
      {
        // Text that does not parse counts as 0. Example: "7" against "abc" gives 7.
        return StringHelper.parseInt((String)o0, 0) - StringHelper.parseInt((String)o1, 0);
      }

    }

    static final class DelegateCheckBox extends CellComponent
    {

      private final JCheckBox editor;
      private final JCheckBox renderer;

      public DelegateCheckBox(Params params, JCheckBox editor, JCheckBox renderer)
      {
        super(params, editor, renderer, editor.isSelected());
        this.editor = editor;
        this.renderer = renderer;
        editor.addActionListener(this);
      }

      void setEditorValue(Object value)
      {
        editor.setSelected(Boolean.TRUE.equals(value));
      }

      void setRendererValue(Object value)
      {
        renderer.setSelected(Boolean.TRUE.equals(value));
      }

      public Object getCellEditorValue()
      {
        return Boolean.valueOf(editor.isSelected());
      }

      /**
       * The state is kept in a "boolean" attribute. A missing attribute or any text other than
       * "true" loads as false.
       */
      Object load(Element v)
      {
        return Boolean.valueOf("true".equals(v.getAttributeValue("boolean")));
      }

      boolean save(Element v, Object value)
      {
        setEditorValue(value);
        v.setAttribute("boolean", editor.isSelected() ? "true" : "false");
        InputVerifier verifier;
        if ((verifier = editor.getInputVerifier()) != null)
          return verifier.verify(editor);
        else
          return true;
      }

      int compare(Object o0, Object o1)
      {
        return ((Boolean)o0).compareTo((Boolean)o1);
      }

    }

    static final class DelegateRadioButton extends CellComponent implements ItemListener
    {

      private final JToggleButton editor;
      private final JToggleButton renderer;

      public DelegateRadioButton(Params params, JToggleButton editor, JToggleButton renderer)
      {
        super(params, editor, renderer, editor.isSelected());
        this.editor = editor;
        this.renderer = renderer;
        editor.addItemListener(this);
      }

      void setEditorValue(Object value)
      {
        editor.setSelected(Boolean.TRUE.equals(value));
      }

      void setRendererValue(Object value)
      {
        renderer.setSelected(Boolean.TRUE.equals(value));
      }

      public Object getCellEditorValue()
      {
        return Boolean.valueOf(editor.isSelected());
      }

      /**
       * Returns FALSE whatever the element holds. save only pushes the value into the editor, and
       * toggling the item ends the edit.
       */
      Object load(Element v)
      {
        return Boolean.FALSE;
      }

      boolean save(Element v, Object obj)
      {
        setEditorValue(obj);
        return true;
      }

      public void itemStateChanged(ItemEvent e)
      {
        stopCellEditing();
      }

    }

    static final class DelegateList extends CellComponent
    {

      private final JList editor;
      private final JList renderer;
      private final JScrollPane scrollEditor;
      private final JScrollPane scrollRenderer;

      public DelegateList(final Editor uiEditor, Params params, JList editor, JList renderer)
      {
        // The editor is passed as the base renderer, but the overridden renderer method paints the
        // separate renderer list in its own scroll pane. Values are arrays of selected indices.
        super(params, editor, editor, editor.getSelectedIndices());

        this.editor = editor;
        this.renderer = renderer;

        scrollEditor = new JScrollPane(editor);
        scrollRenderer = new JScrollPane(renderer);
        Boolean model_document = (Boolean)editor.getClientProperty("model.Document");
        // With "model.Document" set, the list model is loaded only once the hierarchy listener
        // supplies an XmlEditor, whose ID and tag are recorded for this list first. Otherwise it
        // is loaded at once.
        if (model_document != null && model_document.booleanValue())
        {
          if (uiEditor != null)
          {
            uiEditor.addHierarchyListener(new ModelLoaderListener(uiEditor)
              {

                protected boolean loadModel(XmlEditor xmlEditor)
                {
                  SwingItem.modelInfos.put(DelegateList.this.editor, new Item(xmlEditor.getID(), xmlEditor.getTag()));
                  DelegateList.this.loadModel();
                  return true;
                }
              });
          }
        }
        else
          loadModel();
      }

      void setEditorValue(Object value)
      {
        if (value == null)
          editor.clearSelection();
        else
          editor.setSelectedIndices((int[])value);
      }

      void setRendererValue(Object value)
      {
        if (value == null)
          renderer.clearSelection();
        else
          renderer.setSelectedIndices((int[])value);
      }

      public Object getCellEditorValue()
      {
        return editor.getSelectedIndices();
      }

      public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
      {
        setEditorValue(value);
        return scrollEditor;
      }

      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean f, int row, int column)
      {
        setRendererValue(value);
        return scrollRenderer;
      }

      Object load(Element v)
      {
        SwingItem.load(editor, v);
        return editor.getSelectedIndices();
      }

      boolean save(Element v, Object value)
      {
        setEditorValue(value);
        SwingItem.saveList(editor, v);
        return true;
      }

      private void loadModel()
      {
        DefaultComboBoxModel m = SwingItem.getModel(params, editor);
        if (m != null)
          editor.setModel(m);
      }

    }

    static final class DelegateComboBox extends CellComponent
    {

      private final JComboBox editor;
      private final JLabel renderer;
      /**
       * Maps each Code id to its Code, so a cell that holds a bare id string is shown and selected
       * as the matching Code.
       */
      private final Map codes;

      public DelegateComboBox(final Editor uiEditor, Params params, final JComboBox editor, JComboBox renderer)
      {
        super(params, editor, new JLabel(), editor.getSelectedItem());

        this.editor = editor;
        this.renderer = (JLabel)super.renderer;
        this.codes = new HashMap();
        editor.addActionListener(this);
        Boolean model_document = (Boolean)editor.getClientProperty("model.Document");
        if (model_document != null && model_document.booleanValue())
        {
          if (uiEditor != null)
          {
            uiEditor.addHierarchyListener(new ModelLoaderListener(uiEditor)
              {

                protected boolean loadModel(XmlEditor xmlEditor)
                {
                  SwingItem.modelInfos.put(DelegateComboBox.this.editor, new Item(xmlEditor.getID(), xmlEditor.getTag()));
                  DelegateComboBox.this.loadModel();
                  return true;
                }
              });

          }
        }
        else
          loadModel();
      }

      private Object getValueOrCode(Object value)
      {
        Object o2 = codes.get(value);
        if (o2 == null)
          o2 = value;
        return o2;
      }

      void setEditorValue(Object value)
      {
        editor.setSelectedItem(getValueOrCode(value));
      }

      void setRendererValue(Object value)
      {
        renderer.setText(String.valueOf(getValueOrCode(value)));
      }

      public Object getCellEditorValue()
      {
        return editor.getSelectedItem();
      }

      /**
       * With a "text" attribute, the trimmed element text is looked up as a Code id. When no Code
       * matches, a non-editable combo yields null and an editable one keeps the text. Without the
       * attribute, non-empty text is returned as a plain string.
       */
      Object load(Element v)
      {
        String text = v.getAttributeValue("text");
        if (text != null)
        {
          String s = v.getTextTrim();
          if (s != null && s.length() > 0)
          {
            for (int i = 0, n = editor.getModel().getSize(); i < n; i++)
            {
              Code code = (Code)editor.getModel().getElementAt(i);
              if (s.equals(code.id))
                return code;
            }

          }
          if (!editor.isEditable())
            return null;
        }
        String s1 = v.getTextTrim();
        if (s1.length() > 0)
          return s1;
        return null;
      }

      /**
       * Null clears the text and the "text" attribute, while an empty string leaves v as it was. A
       * typed string is written as text, plus a "text" attribute when the combo is editable. A
       * Code writes its id as text and its name as the "text" attribute.
       */
      boolean save(Element v, Object value)
      {
        if (value == null)
        {
          v.removeAttribute("text");
          v.setText(null);
        }
        else if (value instanceof String)
        {
          String s = value.toString();
          if (s.length() > 0)
          {
            v.setText(s);
            if (editor.isEditable())
              v.setAttribute("text", s);
          }
        }
        else
        {
          Code code = (Code)value;
          v.setText(code.id);
          v.setAttribute("text", code.name);
        }
        return true;
      }

      private void loadModel()
      {
        ComboBoxModel m = SwingItem.getModel(params, editor);
        if (m != null)
        {
          editor.setModel(m);
          int n = m.getSize();
          // Walks the model backwards, so with duplicate ids the earliest entry is the last stored
          // and wins.
          for (int i = n - 1; i >= 0; i--)
          {
            Object elementAt = m.getElementAt(i);
            if (elementAt instanceof Code)
            {
              Code code = (Code)elementAt;
              codes.put(code.id, code);
            }
          }

        }
      }

    }

    static final class DelegateSpinner extends CellComponent
    {

      private final JSpinner editor;
      private final JSpinner renderer;
      private final JFormattedTextField tf;

      public DelegateSpinner(Params params, JSpinner editor, JSpinner renderer)
      {
        super(params, editor, renderer, editor.getValue());

        this.editor = editor;
        this.renderer = renderer;
        // Assumes a JSpinner.NumberEditor. Its text field is watched so typed text is committed
        // when focus leaves it.
        tf = ((JSpinner.NumberEditor)editor.getEditor()).getTextField();
        tf.addFocusListener(this);
      }

      public void focusLost(FocusEvent e)
      {
        Number n = getNumber(tf.getText(), null);
        if (n != null)
        {
          setEditorValue(n);
          setRendererValue(editor.getValue());
        }
      }

      /**
       * Parses the typed text before the base class ends editing, so a number typed without
       * pressing Enter is kept.
       */
      public boolean stopCellEditing()
      {
        focusLost(null);
        return super.stopCellEditing();
      }

      void setEditorValue(Object value)
      {
        if (!(value instanceof Number))
          value = new Integer(0);
        editor.setValue(value);
      }

      void setRendererValue(Object value)
      {
        if (!(value instanceof Number))
          value = new Integer(0);
        renderer.setValue(value);
      }

      /**
       * A comma counts as a decimal point, and a dot selects Double, otherwise Integer. Examples:
       * "3,5" gives 3.5, " 12 " gives 12, and "abc" gives the fallback n.
       */
      private Number getNumber(String s, Number n)
      {
        try
        {
          s = s.replace(',', '.').trim();
          if (s.indexOf('.') >= 0)
            return Double.valueOf(s);
          else
          {
            return Integer.valueOf(s);
          }
        }
        catch (Exception _ex)
        {
        }
        return n;
      }

      public Object getCellEditorValue()
      {
        return editor.getValue();
      }

      Object load(Element v)
      {
        return getNumber(v.getText(), (Number)def);
      }

      int compare(Object o0, Object o1)
      {
        return new Double(((Number)o0).doubleValue()).compareTo(Double.valueOf(((Number)o1).doubleValue()));
      }

      /**
       * Integer spinners write an "int" attribute, and double spinners write a "double" attribute
       * formatted with the spinner's own format. The element text matches the attribute, and the
       * other numeric attribute is removed.
       */
      boolean save(Element v, Object value)
      {
        String s;
        if (value instanceof Double)
          s = Expression.toString(value);
        else
          s = value.toString();
        if (editor instanceof JIntegerSpinner)
        {
          v.setAttribute("int", s);
          v.removeAttribute("double");
        }
        else if (editor instanceof JDoubleSpinner)
        {
          s = ((JSpinner.NumberEditor)editor.getEditor()).getFormat().format(value);
          v.setAttribute("double", s);
          v.removeAttribute("int");
        }
        v.setText(s);
        return true;
      }

    }

    static final class DelegateAbstractLink extends CellComponent implements ChangeListener
    {

      private final AbstractLink editor;
      private final AbstractLink renderer;

      public DelegateAbstractLink(Params params, AbstractLink editor, AbstractLink renderer)
      {
        // Values are "config" elements produced by the link's own save. The editor's initial
        // configuration is the default.
        super(params, editor, renderer, editor.save(new Element("config")));

        this.editor = editor;
        this.renderer = renderer;
        editor.setParams(params);
        renderer.setParams(params);
        editor.addChangeListener(this);
      }

      void setEditorValue(Object value)
      {
        editor.load(params, (Element)value);
      }

      void setRendererValue(Object value)
      {
        renderer.load(params, (Element)value);
      }

      public Object getCellEditorValue()
      {
        return editor.save(new Element("config"));
      }

      Object load(Element v)
      {
        // The clone lets edits change the cell value without touching the row's element until
        // getContent saves it.
        return v.clone();
      }

      boolean save(Element v, Object value)
      {
        editor.copyContent((Element)value, v);
        return true;
      }

      /**
       * Any change reported by the link ends the edit so the new configuration is stored.
       */
      public void stateChanged(ChangeEvent e)
      {
        stopCellEditing();
      }

    }

    static final class DelegateDateField extends CellComponent
    {

      private final JDateField editor;
      private final JDateField renderer;

      public DelegateDateField(Params params, JDateField editor, JDateField renderer)
      {
        super(params, editor, renderer, editor.getText());
        this.editor = editor;
        this.renderer = renderer;
        editor.addActionListener(this);
      }

      void setEditorValue(Object value)
      {
        if (value instanceof Date)
          editor.setDate((Date)value);
        else if (value == null)
          editor.setText(null);
        else
          editor.setText(value.toString());
      }

      void setRendererValue(Object value)
      {
        if (value instanceof Date)
          renderer.setDate((Date)value);
        else if (value == null)
          renderer.setText(null);
        else
          renderer.setText(value.toString());
      }

      public Object getCellEditorValue()
      {
        return editor.getText();
      }

      /**
       * The date is kept as epoch milliseconds in an "ms" attribute. Without it the value is null.
       */
      Object load(Element v)
      {
        String ms = v.getAttributeValue("ms");
        if (ms != null)
          return new Date(Long.parseLong(ms));
        else
          return null;
      }

      int compare(Object o0, Object o1)
      {
        return Helper.compare((Date)o0, (Date)o1);
      }

      /**
       * The "ms" attribute comes from the date the field parses. It is removed when there is no
       * date, and the text is always written.
       */
      boolean save(Element v, Object value)
      {
        setEditorValue(value);
        Date date;
        if ((date = editor.getDate()) == null)
          v.removeAttribute("ms");
        else
          v.setAttribute("ms", String.valueOf(date.getTime()));
        v.setText(editor.getText());
        InputVerifier verifier;
        if ((verifier = editor.getInputVerifier()) != null)
          return verifier.verify(editor);
        else
          return true;
      }

    }

    /**
     * Shared by every image cell. It offers nothing for export and accepts file lists, uri-list
     * readers and images. importData finds the owning DelegateMM through the "cell" client
     * property, and each pasted resource becomes that cell's value and commits the edit.
     */
    private static final TransferHandler handler = new TransferHandler()
      {

      protected Transferable createTransferable(JComponent c)
      {
        return null;
      }

      public int getSourceActions(JComponent c)
      {
        return 0;
      }

      public boolean canImport(JComponent comp, DataFlavor dataFlavors[])
      {
        for (int i = 0; i < dataFlavors.length; i++)
        {
          DataFlavor f = dataFlavors[i];
          if (f.isFlavorJavaFileListType())
            return true;
          if (f.getMimeType().startsWith("text/uri-list") && f.isRepresentationClassReader())
            return true;
          if (Image.class.isAssignableFrom(f.getRepresentationClass()))
            return true;
        }

        return false;
      }

      public boolean importData(JComponent comp, Transferable t)
      {
        final AutoTable.CellComponent.DelegateMM mm = (AutoTable.CellComponent.DelegateMM)comp.getClientProperty("cell");
        try
        {
          new PasteMediaHelper(mm.params, comp, t, true, new PasteMediaHelper.PasteImage()
            {

            public void paste(String idr, String idf, String name) throws Exception
            {
              mm.setEditorValue(new MM(null, idr, idf, name, name));
              mm.stopCellEditing();
            }
          });
        }
        catch (Exception e)
        {
          e.printStackTrace();
          return false;
        }
        return true;
      }

    };

    /**
     * The thumbnail is looked up by idf when present and by idr otherwise, then scaled to 32x32.
     * The generic resource icon is returned when there is no idr or loading throws.
     */
    private static final Icon getIcon(Params params, MM value)
    {
      if (value == null || value.idr == null)
        return ToolkitHelper.getIcon("images/ressource.gif");
      try
      {
        URL url;
        if (value.idf != null)
          url = params.getThumbnailForIDF(value.idf);
        else
          url = params.getThumbnailForIDR(value.idr);
        return new ImageIcon(ToolkitHelper.loadImage(ToolkitHelper.getImage(url)).getScaledInstance(32, 32, Image.SCALE_DEFAULT));
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      return ToolkitHelper.getIcon("images/ressource.gif");

    }

    static final class DelegateMM extends CellComponent
    {

      private final JLabel editor;
      private final JLabel renderer;
      /**
       * A cell counts as required when its editor has an InputVerifier. Saving an empty value then
       * reports failure.
       */
      private final boolean required;

      public DelegateMM(Params params, JLabel editor, JLabel renderer)
      {
        super(params, editor, renderer, null);
        this.editor = editor;
        this.renderer = renderer;
        required = editor.getInputVerifier() != null;
        editor.setOpaque(true);
        Color focusCellBackground = UIManager.getColor("Table.focusCellBackground");
        if (focusCellBackground != null)
          editor.setBackground(focusCellBackground);
        Border border = UIManager.getBorder("Table.focusSelectedCellHighlightBorder");
        if (border == null)
          border = UIManager.getBorder("Table.focusCellHighlightBorder");
        if (border == null)
          border = BORDER;
        editor.setBorder(border);
        renderer.setOpaque(true);
        editor.addMouseListener(new MouseAdapter()
          {

          public void mouseClicked(MouseEvent e)
          {
            select();
          }
        });
        editor.putClientProperty("cell", this);
        renderer.putClientProperty("cell", this);
        editor.setTransferHandler(AutoTable.CellComponent.handler);
        renderer.setTransferHandler(AutoTable.CellComponent.handler);
      }

      /**
       * Opens the resource chooser on the current value. An empty choice asks to confirm removing
       * the link; answering no keeps the value and leaves the cell in edit mode.
       */
      private void select()
      {
        String idr, idf;
        MM value = (MM)editor.getClientProperty("mm.value");
        if (value == null)
        {
          idr = null;
          idf = null;
        }
        else
        {
          idr = value.idr;
          idf = value.idf;
        }

        MM mm = DialogRessource.select(editor, params, idr, idf);

        if (mm == null || mm.idr == null)
        {
          if (JOptionPane.showConfirmDialog(editor, I18n.AToms.tr("Souhaitez-vous supprimer ce lien ?"), I18n.AToms.tr("Confirmation"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return;
          setEditorValue(null);
        }
        else
          setEditorValue(mm);
        stopCellEditing();
      }

      /**
       * The chosen MM is kept in the "mm.value" client property, which getCellEditorValue returns.
       * The label shows alt unless it is empty, "?" or "??", in which case it shows text.
       */
      void setEditorValue(Object value)
      {
        MM mm = (MM)value;
        if (mm != null && mm.idr != null)
        {
          String name = mm.alt;
          if (name == null || name.length() == 0 || name.equals("?") || name.equals("??"))
            name = mm.text;
          editor.putClientProperty("mm.value", mm);
          editor.setText(name);
          editor.setIcon(AutoTable.CellComponent.getIcon(params, mm));
        }
        else
        {
          editor.putClientProperty("mm.value", null);
          editor.setText(null);
          editor.setIcon(AutoTable.CellComponent.getIcon(params, null));
        }
      }

      void setRendererValue(Object value)
      {
        MM mm = (MM)value;
        if (mm != null && mm.idr != null)
        {
          String name = mm.alt;
          if (name == null || name.length() == 0 || name.equals("?") || name.equals("??"))
            name = mm.text;
          renderer.setText(name);
          renderer.setIcon(AutoTable.CellComponent.getIcon(params, mm));
        }
        else
        {
          renderer.setText(null);
          renderer.setIcon(AutoTable.CellComponent.getIcon(params, null));
        }
      }

      public Object getCellEditorValue()
      {
        return editor.getClientProperty("mm.value");
      }

      /**
       * A missing "id" attribute means no resource and loads as null.
       */
      Object load(Element v)
      {
        String idr = v.getAttributeValue("id");
        if (idr == null)
          return null;
        String name = v.getAttributeValue("name");
        return new MM(null, idr, v.getAttributeValue("idf"), name, name);
      }

      /**
       * Removes every id-related attribute, plain and namespaced, before writing, so no stale
       * reference survives a change. With an idf both idf forms are written; otherwise idm repeats
       * idr.
       */
      boolean save(Element v, Object value)
      {
        MM mm = (MM)value;
        v.removeAttribute("id");
        v.removeAttribute("idm", ATomsNamespaceHelper.NAMESPACE);
        v.removeAttribute("idf");
        v.removeAttribute("idf", ATomsNamespaceHelper.NAMESPACE);
        v.removeAttribute("name");
        v.removeAttribute("idr", ATomsNamespaceHelper.NAMESPACE);
        if (mm == null || mm.idr == null)
          return !required;
        v.setAttribute("id", mm.idr);
        v.setAttribute("idr", mm.idr, ATomsNamespaceHelper.NAMESPACE);
        if (mm.idf != null)
        {
          v.setAttribute("idf", mm.idf);
          v.setAttribute("idf", mm.idf, ATomsNamespaceHelper.NAMESPACE);
        }
        else
          v.setAttribute("idm", mm.idr, ATomsNamespaceHelper.NAMESPACE);
        String name = mm.alt;
        if (name == null || name.length() == 0 || name.equals("?") || name.equals("??"))
          name = mm.text;
        if (name != null)
          v.setAttribute("name", name);
        return true;
      }

    }

    static final class DelegateButtonColor extends CellComponent
    {

      private final XMLButtonColor editor;
      private final XMLButtonColor renderer;

      public DelegateButtonColor(Params params, XMLButtonColor editor, XMLButtonColor renderer)
      {
        super(params, editor, renderer, editor.getColor());
        this.editor = editor;
        this.renderer = renderer;
      }

      void setEditorValue(Object value)
      {
        editor.setColor((Color)value);
      }

      void setRendererValue(Object value)
      {
        renderer.setColor((Color)value);
      }

      public Object getCellEditorValue()
      {
        return editor.getColor();
      }

      Object load(Element v)
      {
        return XMLButtonColor.load(v);
      }

      boolean save(Element v, Object value)
      {
        setEditorValue(value);
        XMLButtonColor.save(v, editor.getColor());
        return true;
      }

    }

    static final class DelegateSpecialLink extends CellComponent
    {

      private final SpecialLink editor;
      private final JLabel renderer;

      public DelegateSpecialLink(AutoTable gui, SpecialLink editor)
      {
        // The renderer is a plain label showing the link name, or "?" when the name is missing or
        // blank.
        super(gui.params, editor, new JLabel("?"), null);
        this.editor = editor;
        renderer = (JLabel)super.renderer;
        editor.prepare(gui, gui.params);
      }

      protected void setElement(Element v)
      {
        if (v != null)
          editor.setElement(v);
      }

      void setEditorValue(Object value)
      {
        if (!(value instanceof SpecialLink.Link))
          value = null;
        editor.setLink((SpecialLink.Link)value);
      }

      void setRendererValue(Object value)
      {
        String name = "?";
        if (value instanceof SpecialLink.Link)
        {
          name = StringHelper.getStringTrimOrNull(((SpecialLink.Link)value).name);
          if (name == null)
            name = "?";
        }
        renderer.setText(name);
      }

      public Object getCellEditorValue()
      {
        return editor.getLink();
      }

      /**
       * The editor receives the element before the link is read from it, as it also does before
       * each edit through setElement.
       */
      Object load(Element v)
      {
        editor.setElement(v);
        return SpecialLink.Link.load(v);
      }

      boolean save(Element v, Object value)
      {
        if (value instanceof SpecialLink.Link)
          ((SpecialLink.Link)value).save(v);
        else
          SpecialLink.Link.clear(v);
        return true;
      }

    }
  }

  /**
   * column sort definition
   */
  final class SortColumn
  {
    final int col;
    final boolean ascending;
    final CellComponent cell;

    /**
     * Format is a column index followed by A or D. Example: "2D" is column 2 descending and "10A"
     * is column 10 ascending. Another suffix or an out-of-range index throws
     * IllegalArgumentException. The cell editor is captured now, so it must already be installed.
     */
    SortColumn(String s)
    {
      int n = s.length();
      char c = s.charAt(n - 1);
      if (c == 'A')
        ascending = true;
      else if (c == 'D')
        ascending = false;
      else
        throw new IllegalArgumentException("invalid sort " + s);
      col = Integer.parseInt(s.substring(0, n - 1));
      if (col < 0 || col >= model.getColumnCount())
        throw new IllegalArgumentException("invalid sort " + s);
      cell = (CellComponent)table.getColumnModel().getColumn(col).getCellEditor();
    }
  }

  /**
   * An instance initializer, so it is loaded before the constructor body installs the header
   * renderer that uses it.
   */
  private final ImageIcon ICON_TRANSLATE = ToolkitHelper.getIcon("images/16x16/locate.png");
  
  /**
   * A first row of -1 marks a structure change, after which form-edit mode re-applies the resize
   * rule to the rebuilt columns. calculate runs later on the event thread, after this event has
   * reached every listener.
   */
  public void tableChanged(TableModelEvent e)
  {
    if (e.getFirstRow() == -1 && formEditable)
      if (model.getColumnCount() > 1)
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      else
        table.setAutoResizeMode(autoResizeMode);
    SwingUtilities.invokeLater(new Runnable()
      {

      public void run()
      {
        calculate();
      }
    });
  }

  /**
   * Collects each combo column whose model is a LoaderModel, keyed by the combo component.
   */
  public void findLoaders(HashMap<Object, ListModel> ht)
  {
    int n = model.getColumnCount();
    for (int i = 0; i < n; i++)
    {
      TableCellEditor cell = table.getColumnModel().getColumn(i).getCellEditor();
      if (cell instanceof CellComponent.DelegateComboBox)
      {
        CellComponent.DelegateComboBox combo = (CellComponent.DelegateComboBox)cell;
        if (combo.editor.getModel() instanceof LoaderModel)
          ht.put(combo.editor, combo.editor.getModel());
      }
    }

  }

  // ############################
  // # Methods for translations #
  // ############################
  public void localeChanged(LocaleChangeEvent e)
  {
    // The header is repainted only when the language actually changed, so translated column labels
    // show the new locale.
    if (this.model.switchTo(e.getLocale()))
  {
      table.getTableHeader().repaint();
  }
  }

  void copyTo(Locale locale)
  {
    model.copyTo(locale);
  }

  void integrate(SwingItem swingItem)
  {
  }

}
