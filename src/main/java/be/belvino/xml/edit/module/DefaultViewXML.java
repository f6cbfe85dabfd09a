/*
 * Shows the documents and sub-categories of the category selected in the module's tree in a
 * sortable JTable, with a preview panel underneath and popup menus on both the table and the tree.
 * reload() cancels any running load, remembers the selected item, clears the rows and starts a
 * background Loader. Each Swing Timer event that reaches actionPerformed polls the loader to move
 * loaded items into the shared data list. When loading ends, it appends missing sub-categories,
 * syncs search folders into the tree, re-enables sorting, restores the selection and writes the
 * status text. The data list backs the table model, selection lookups, the cell editor and
 * drag-and-drop reordering, so its indexes must stay equal to table row indexes. Integer columns
 * are drawn by this class as template-state texts and composite icons built from bit flags and
 * cached per value.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.remote.Client;
import be.belvino.remote.MethodCall;
import be.belvino.remote.MultipleSendIterator;
import be.belvino.remote.RunnableClient;
import be.belvino.users.RightConstants;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.SetInt;
import be.belvino.util.swing.CompositeIcon;
import be.belvino.util.swing.JTableHelper;
import be.belvino.util.swing.SimpleSortingTableModel;
import be.belvino.xml.edit.DocumentCategoryCellRenderer;
import be.belvino.xml.edit.Editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;

import org.jaxen.jdom.JDOMXPath;
import org.jdom.Element;

public final class DefaultViewXML extends AbstractViewXML implements ListSelectionListener, MouseListener, DropTargetListener, TableCellRenderer
{
	/**
	 * Delay handed to module.askForReload when the loader or a cell still being indexed wants a
	 * later refresh; explicit user actions use 100 instead.
	 */
	final private static int RELOAD=7500;
	/**
	 * executeCommand compares commands with ==, so it matches these only when the same constant
	 * instance passed to addToMenu comes back as the command.
	 */
	final private static String COMMAND_SHOW_LINKED_DOCUMENTS="SHOW_LINKED_DOCUMENTS";
	final private static String COMMAND_SHOW_DOCUMENTS_LINKED="SHOW_DOCUMENTS_LINKED";
	
	/**
	 * Created after the table, because the TableModel constructor installs itself on that table.
	 */
	final private TableModel model;
	final private JTable table;
	final private DefaultTableCellRenderer renderer;
	
	final private JComponent main;
	/**
	 * Rows in table order: sorting swaps entries here instead of mapping view rows, so a table row
	 * index is used directly as an index into this list everywhere.
	 */
	final private ArrayList<ItemXML> data=new ArrayList<>();
	/**
	 * Cache of composite template icons keyed by the full state integer, filled lazily by the
	 * Integer cell renderer.
	 */
	private HashMap<Integer, Icon> templateIcons=new HashMap<>(8);
	/**
	 * Current background loader, or null when none is running; a Loader stops itself as soon as
	 * this no longer points to it.
	 */
	private volatile Loader loader;
	/**
	 * Blink flag flipped by timer ticks while a cell is marked as indexing, and passed to
	 * structure.getValue for every cell.
	 */
	private boolean state;
	/**
	 * Item remembered by reload and re-selected by IDD once loading finishes.
	 */
	private AbstractItemXML selected;
	final private PreviewPanel previewPanel;
	
	final private JPopupMenu popupMenuTree;
	final private JMenuItem menuEditCategory;
	final private JMenuItem menuEditFolder;
	final private JMenuItem menuEmptyTrash;
	final private JMenuItem menuRestoreTrash;
	final private JMenuItem menuDefault;
	final private JMenuItem menuMailing; 
	final private JMenuItem menuTableOwner;
	final private JMenuItem menuOpenCategory;
	final private JMenuItem menuAddBookmark, menuRemoveBookmark;
	final private JMenu menuCustomActions;
	/**
	 * Result of refreshing the custom actions submenu in reload, checked before the table popup is
	 * shown.
	 */
	private boolean shouldRefreshMenuCustomActions;
	
	final private JPopupMenu popupMenuTable; 
	/**
	 * Also receives the data list, and is used for header labels and for deciding which cells are
	 * editable.
	 */
	private SpecialCellEditor cellEditor;
	/**
	 * True when the selected category has a non-empty SORT_XPATH meta; numeric columns then show
	 * each item's SORT value.
	 */
	private boolean specialSort;
	
	public DefaultViewXML(ModuleXML module)
	{
		super(module);
		table=new JTable();
		model=new TableModel();
		previewPanel=new PreviewPanel(module.params);
		
		JPanel panel=new JPanel(new BorderLayout());
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		panel.add(previewPanel, BorderLayout.SOUTH);
		be.belvino.awt.Utils.setFont(previewPanel, AbstractModule.MICRO_FONT);
		main=panel;
		
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		renderer=new DefaultTableCellRenderer();
		// String columns use the plain shared renderer, while Integer columns use this class as
		// renderer to draw template states.
		table.setDefaultRenderer(String.class, renderer);
		table.setDefaultRenderer(Integer.class, this);
		
		cellEditor=new SpecialCellEditor(module, table, data);

		table.setDefaultEditor(String.class, cellEditor);
		table.setDefaultEditor(Boolean.class, cellEditor);
		
		//wrap the current default renderer into our own non-intrusive wrapper
		final TableCellRenderer headerRenderer=table.getTableHeader().getDefaultRenderer();		
		// Wraps the look-and-feel header renderer and lets the model adjust the label using the
		// model index, since columns may have been moved in the view.
		table.getTableHeader().setDefaultRenderer(new TableCellRenderer()
		{
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				JLabel component=(JLabel) headerRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				model.updateHeader(component,table.getColumnModel().getColumn(column).getModelIndex());
				return component;
			}
		});
	
		//do not expand the parents of selected paths
		module.tree.setExpandsSelectedPaths(false);
		
		// Three clicks toggle a node, so a double-click reaches treeClicked for editing without
		// collapsing or expanding it.
		module.tree.setToggleClickCount(3);
		// Drags start from the table as link, copy or move, but drops onto it are only accepted as
		// moves and handled by drop().
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(table, DnDConstants.ACTION_LINK | DnDConstants.ACTION_COPY_OR_MOVE, this);
		new DropTarget(table, DnDConstants.ACTION_MOVE, this);
		
        popupMenuTree=new JPopupMenu();
        
    	// Kept in fields so treeClicked can enable them for the category that was right-clicked.
    	menuEditCategory=addToMenu(popupMenuTree, I18n.AToms.tr("Éditer la catégorie"), "EDIT_CAT");
    	menuEditFolder=addToMenu(popupMenuTree, I18n.AToms.tr("Éditer le document associé"), "EDIT_FOLDER");
		
    	addToMenu(popupMenuTree, I18n.AToms.tr("Propriétaire"), "CAT_OWNER");
		// The rights item is added only when the user manages both the XML and USER modules; a
		// failing check is printed and the item is left out.
		try
		{
			if (module.params.clientXML.hasRightOnModule("XML",RightConstants.MANAGE) && module.params.clientXML.hasRightOnModule("USER",RightConstants.MANAGE))
				addToMenu(popupMenuTree, I18n.AToms.tr("Gérer les droits"), "COMMAND_RIGHTS_ON_CAT");
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
	
		// Bookmark items are not added here; treeClicked appends exactly one of them on every
		// right-click, depending on whether the category is already bookmarked.
		menuAddBookmark=new JMenuItem(I18n.AToms.tr("Ajouter aux favoris"));
		menuAddBookmark.setActionCommand("BOOKMARK_ADD");
		menuAddBookmark.addActionListener(module.main);
		be.belvino.awt.Utils.setFont(menuAddBookmark, AbstractModule.MICRO_FONT);
		
		menuRemoveBookmark=new JMenuItem(I18n.AToms.tr("Retirer des favoris"));
		menuRemoveBookmark.setActionCommand("BOOKMARK_DEL");
		menuRemoveBookmark.addActionListener(module.main);
		be.belvino.awt.Utils.setFont(menuRemoveBookmark, AbstractModule.MICRO_FONT);
		
		popupMenuTree.addSeparator();
		menuEmptyTrash=addToMenu(popupMenuTree, I18n.AToms.tr("Vider la poubelle"), "EMPTY_TRASH");
		
		be.belvino.awt.Utils.setFont(popupMenuTree, AbstractModule.MICRO_FONT);
		
		popupMenuTable=new JPopupMenu(); 
		be.belvino.awt.Utils.setFont(popupMenuTable, AbstractModule.MICRO_FONT);
		
		addToMenu(popupMenuTable, I18n.AToms.tr("Editer"), "OPEN");
		
		addToMenu(popupMenuTable, I18n.AToms.tr("Supprimer"), "DELETE_DOC");
		
		addToMenu(popupMenuTable, I18n.AToms.tr("Dupliquer / Lier"), "DUPLICATE");
		
		// Offered only when the classifier service reports itself available.
		if (module.params.clientClassifier.isAvailable())
			addToMenu(popupMenuTable, I18n.AToms.tr("Classement automatique"), "CLASSIFY");

		addToMenu(popupMenuTable, I18n.AToms.tr("Version"), "VERSION");
		
		addToMenu(popupMenuTable, I18n.AToms.tr("Renommer"), "RENAME");
		
		// Raw XML and alias commands are only offered to administrators.
		if (module.params.isAdmin())
		{
			addToMenu(popupMenuTable, "XML", "XML");
	
			addToMenu(popupMenuTable, I18n.AToms.tr("Alias"), "ALIAS");
		}
		
		addToMenu(popupMenuTable, I18n.AToms.tr("Liens vers ce document"), COMMAND_SHOW_LINKED_DOCUMENTS);
		
		addToMenu(popupMenuTable, I18n.AToms.tr("Liens vers d'autres documents"), COMMAND_SHOW_DOCUMENTS_LINKED);
		
		addToMenu(popupMenuTable, I18n.AToms.tr("Méta-Informations"), "META_INFOS");
		
		menuRestoreTrash=addToMenu(popupMenuTable, I18n.AToms.tr("Restaurer les documents sélectionnés"), "RESTORE_TRASH");
		
		menuDefault=addToMenu(popupMenuTable, I18n.AToms.tr("Changer le document par défaut"), "DEFAULT");
		
		// Without MAILING write right the field stays null, which tableClicked checks before
		// touching it.
		boolean hasMailing=false; 
		try 
		{
			hasMailing=module.main.hasRightOnModule("MAILING",RightConstants.WRITE);
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
		if (hasMailing)
			menuMailing=addToMenu(popupMenuTable, I18n.AToms.tr("Envoyer le mailing"), "MAILING");
		else
			menuMailing=null;

		menuOpenCategory=addToMenu(popupMenuTable, I18n.AToms.tr("Ouvrir la catégorie"), "OPEN_CAT");
		
		menuTableOwner=addToMenu(popupMenuTable, I18n.AToms.tr("Propriétaire"), "OWNER");
		
		// Hidden until the module's custom actions fill it during reload.
		menuCustomActions=new JMenu(I18n.AToms.tr("Actions personnalisées"));
		menuCustomActions.setVisible(false);
		
		popupMenuTable.add(menuCustomActions);
		
		be.belvino.awt.Utils.setFont(popupMenuTable, AbstractModule.MICRO_FONT);
		be.belvino.awt.Utils.setFont(table, AbstractModule.MINI_FONT);
	}
		
	/**
	 * Every popup item sends its command string to module.main as the action listener.
	 */
	private JMenuItem addToMenu(JPopupMenu menu, String text, String command)
	{
		JMenuItem item=new JMenuItem(text);
		menu.add(item);
		item.setActionCommand(command);
		item.addActionListener(module.main);
		return item;
	}
	
	/**
	 * Listeners are attached only while the view is active; Swing does not drop duplicate
	 * listeners, so select and deselect must be called in pairs.
	 */
	@Override
    public void select()
    {
		super.select();
		module.tree.addMouseListener(this);
		table.getSelectionModel().addListSelectionListener(this);
		table.addMouseListener(this);
    }
	
	@Override
    public void deselect()
    {
		super.deselect();
		module.tree.removeMouseListener(this);
		table.getSelectionModel().removeListSelectionListener(this);
		table.removeMouseListener(this);
    }
	 
	@Override
    public boolean isReversed()
	{
		return model.getReverse();
	}
	
	/**
	 * Maps selected table rows straight to data indexes; an empty selection yields an empty array.
	 */
	public AbstractItemXML[] getSelectedItems()
	{
		int[] indexes=table.getSelectedRows();
		if (indexes==null)
			return null;
		
		AbstractItemXML[] list=new AbstractItemXML[indexes.length];
		for (int i=0; i<list.length;i++)
			list[i]=data.get(indexes[i]);
		
		return list;
	}
	
	public AbstractItemXML[] getAllItems()
	{
		return data.toArray(new AbstractItemXML[data.size()]);
	}
	
	public JComponent getMainPanel()
	{
		return main;
	}
	
	/**
	 * Ignores events still adjusting, so a drag-selection triggers a single update; the preview
	 * gets an IDD only when exactly one item is selected and -1 otherwise.
	 */
	public void valueChanged(ListSelectionEvent event)
	{
		if (event.getValueIsAdjusting()) return;
		
		module.updateSelection();
		
		AbstractItemXML[] selected=module.getSelectedItems(false, true, true, true, false);
		
		previewPanel.setSelected(selected==null || selected.length!=1 ? -1 : selected[0].getIDD());
		
		module.customActions.setDocumentsSelected(selected!=null && selected.length>0);
		//actions personnalisées prises en charge dans le customActions...
	}

	/**
	 * Clears the selection, selects the first row whose IDD matches and returns that item, or null
	 * if none matches; the module is told about the selection in both cases.
	 */
	public AbstractItemXML select(int IDD)
	{
		table.clearSelection();
		try
		{
			for (int i=0,length=data.size();i<length;i++)
			{
				AbstractItemXML xml=data.get(i);
				if (xml.getIDD()==IDD)
				{
					table.getSelectionModel().setSelectionInterval(i,i);
					return xml;
				}
			}
			return null;
		}
		finally
		{
			module.updateSelection();
		}
	}
		
	public void actionPerformed(ActionEvent e)
	{	
		if (e.getSource() instanceof Timer)
		{	
			// While the renderer carries an indexing property, state follows the parity of the
			// current second (1001 s gives true, 1002 s false); the table repaints only when it
			// flips.
			boolean cache=state;
			Object indexing=renderer.getClientProperty("indexing");
			if (indexing==null)
				state=false;
			else
				state=(((System.currentTimeMillis()/1000L) & 1L)!=0); 
			
			if (state !=cache)
				table.repaint(100L);
		}
		
		if (e.getSource() instanceof Timer && loader!=null)
		{
			/*
			 * update the progress
			 */
			
			boolean cont=false;
			
			try
			{
				// update moves buffered items into data and returns false once loading has ended;
				// an error leaves cont false and so is handled as the end of loading.
				cont=loader.update(data, model);
			}
			catch (Throwable er)
			{
				module.params.showErrorMessage(table, er);
			}
			finally
			{
				if (!cont)
				{	
					// Category IDs already among the loaded rows; every other row counts as a
					// document, so 12 rows with 3 categories give 9 documents.
					SetInt set=loader.categories;
					loader=null;
					
					int size=data.size();
					int numDocuments=size-set.size();
					
					Category cat=module.getSelectedCategory();
					
					/*
					 * Update the sub-categories if needed
					 */
					
					for (Enumeration<?> e2=cat.children();e2.hasMoreElements();)
					{
						Category sub=(Category) e2.nextElement();
						// Sub-categories backed by a folder document or with a non-positive ID are
						// skipped; set.add returns false for categories already listed, so no row
						// is added twice.
						if (sub.getFolder()>0) continue;
						int idc=sub.getID();
						if (idc<=0) continue;
						
						if (set.add(idc)) 
							data.add(new ItemXML(idc, sub.toString()));
					}
					
					int numCategories=set.size();
								
					// Announces only the appended rows, for example rows 12 to 13 when the list
					// grew from 12 to 14.
					if (data.size()>size) model.fireTableRowsInserted(size, data.size()-1);
					
					/*
					 * Update the sub-folders if needed
					 */

					if (module.isSearchOn() && (module.searchContext!=null || "always".equals(cat.getMeta("SEARCH", false))))
					{														
						boolean needReload=false;
						for (ItemXML xml : data)
						{
							if (!xml.isFolder()) continue;
							if (!"true".equals(xml.getValue("in"))) continue;

							if (cat.addFolder(xml))
								needReload=true;
							
						}
						if (needReload)
						{
							module.tree.model.reload(cat);
							module.tree.repaint();
						}
					}
					
					/*
					 * Set the data visible
					 */
					
					model.setSorting(true);
					module.progress.setIcon(ToolkitHelper.getIcon("images/16x16/empty.png"));
					module.progress.setText("");
					module.bStop.setEnabled(false);
					table.getSelectionModel().clearSelection();
					
					if (selected!=null)
					{
						// Looks up the remembered item by IDD and scrolls to it, computing its
						// position from the fixed row height.
						for (int row=data.size()-1;row>=0;row--)
						{
							if (data.get(row).getIDD()==selected.getIDD())
							{
								table.getSelectionModel().addSelectionInterval(row, row);
								table.scrollRectToVisible(new Rectangle(0,row*table.getRowHeight(),16,16));
								break;
							}
						}
					}
					
					module.status.setText(numCategories+" cat(s) - "+numDocuments+" doc(s)");
				}
			}
		}
		// Every event, timer or not, is also passed to the superclass.
		super.actionPerformed(e);
	}
	
	@Override
    public void cancel()
	{
		if (loader!=null) loader.interrupt();
	}
	
    @Override
	public void reload()
	{
		// The old loader is interrupted first; it also stops because the field is replaced by the
		// new loader below.
		if (loader!=null) cancel();
		
		// The table selection wins over the module's selection when choosing which item to restore
		// after loading.
		int index=table.getSelectedRow();
		if (index>=0)
		{
			selected=data.get(index);
		}
		else if (module.selection instanceof AbstractItemXML)
		{
			selected=(AbstractItemXML) module.selection;
		}
		
		Category cat=module.getSelectedCategory();
		if (cat==null)
		{
			specialSort=false;
		}
		else
		{
			String s=cat.getMeta("SORT_XPATH", true);
			specialSort=s!=null && s.length()>0;
		}
		
		renderer.putClientProperty("indexing", null);
		// The old row count is used for the delete event, so 5 rows give rows 0 to 4; the event is
		// fired after the list is cleared.
		index=data.size();
		if (index>0) 
		{
			model.clear();
			model.fireTableRowsDeleted(0, index-1);
		}
		module.updateSelection();
		
		// Loading starts only for a category ID other than -1 or for a manager; otherwise the
		// table stays empty.
		if (getIDC()!=-1 || module.isManager)
		{
			try
			{
				loader=new Loader();
				// Rows arriving during the load are left unsorted until actionPerformed turns
				// sorting back on.
				model.setSorting(false);
				module.bStop.setEnabled(true);
				module.progress.setIcon(ToolkitHelper.getIcon("images/16x16/ajax-loader.gif"));
				module.progress.setText("0");
			    loader.start();
			}
			catch (Exception e)
			{
				module.params.showErrorMessage(table, e);
			}
		}
		// Runs whether or not a load was started.
		shouldRefreshMenuCustomActions=module.customActions.refreshSubMenu(menuCustomActions);
	}
	
    @Override
	public void updateStructure()
	{
		// Fires the structure change first so the column model is rebuilt from the new structure;
		// right after that rebuild, view column i equals model column i, which the width loop
		// relies on.
		model.fireTableStructureChanged();
		model.setOrder(structure.initialOrder, structure.initialReverse);
		TableColumnModel columnModel=table.getColumnModel();

		for (int i=0; i<structure.getColumnCount(); i++)
		{
			TableColumn column=columnModel.getColumn(i);
			
			column.setPreferredWidth(structure.getColumnWidth(i));
			if (structure.isDocumentCategory(i))
			{	
				column.setCellRenderer(new DocumentCategoryCellRenderer());
			}
		}
		
		JTableHelper.forceIconRenderer(table);
		// Fixed row height that fits the 16-pixel icons and is used for scrolling to a restored
		// selection.
		table.setRowHeight(18);
		
		if (cellEditor!=null)
			cellEditor.setStucture(structure);
	}
	
    @Override
	protected void setLabels(Element root)
    {
    	// Saves the current column layout of the table into the structure before the superclass
    	// replaces the labels; a failure is only printed.
    	if (structure!=null)
			try
			{
				structure.save(table);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		super.setLabels(root);
    }

    /**
     * Link order can be changed only when the superclass allows it, the table is sorted on the
     * numeric column and the category has no SORT_XPATH, because with one the numeric column shows
     * SORT values rather than link order.
     */
    @Override
    public boolean allowLinkReordering(AbstractItemXML item)
	{
		if (!super.allowLinkReordering(item)) return false;
		
		if (model.getSorting() && structure.isNumColumn(model.getOrder()))
		{
			Category cat=module.getSelectedCategory();
			if (cat==null) return false;
			String s=cat.getMeta("SORT_XPATH", true);
			return (s==null || s.length()==0);
		}
		return false;
	}

	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}

	/**
	 * Dispatches clicks by source; any exception from the handlers is shown to the user next to
	 * the table.
	 */
	public void mouseClicked(MouseEvent event)
	{
		try
		{
			if (event.getSource()==table)
			{
				tableClicked(event);
			}
			else if (event.getSource()==module.tree)
			{
				treeClicked(event);
			}
		}
		catch (Exception e)
		{
			module.params.showErrorMessage(table, e);
		}
	}
	
	private void tableClicked(MouseEvent event) throws Exception
	{
		Point point=event.getPoint();
		int row=table.rowAtPoint(point);
		int column=table.columnAtPoint(point);
		// Clicks outside the data rows, before a structure exists, or on a column rejected by
		// structure.check are ignored.
		if (row<0 || row>=data.size() || structure==null || !structure.check(column)) return;
		
		// A right-button press sets the meta modifier in AWT, so this is true only for a plain
		// left click.
		boolean left=!event.isMetaDown() && event.getButton()==MouseEvent.BUTTON1;
		AbstractItemXML xml=data.get(row);

		if (event.getClickCount()==1 && left)
		{
			if (structure.isTemplate(column) && module.isManager)
			{
				//modification du template
				
				String s=xml.getValue("TEMPLATE");
				// The template dialog opens at the click's screen position only for saved items
				// that carry a TEMPLATE value.
				if (s!=null && xml.getIDD()>0)
				{
					SwingUtilities.convertPointToScreen(point, table);
					DialogTemplateStatus.open(this, point, xml.getIDD(), StringHelper.parseInt(s,35));
				}
			}
			else if (structure.isDocumentCategory(column))
			{
				//edition du document par défaut
	
				int idc=module.getSelectedCategory().getID();
				if (idc<=0 || !xml.isDocument()) return;
				
				if (JOptionPane.OK_OPTION==JOptionPane.showConfirmDialog(table, I18n.AToms.tr("Souhaitez-vous modifier le document par défaut ?"), I18n.AToms.tr("Document par défaut"), JOptionPane.OK_CANCEL_OPTION))
				{
					// Acts as a toggle: if this document is already the category's default it is
					// removed, otherwise it becomes the default; the list reloads after 100.
					Integer IDD=module.params.clientXML.getDocumentForCategory(idc);
					if (IDD!=null && xml.getIDD()==IDD.intValue())
						module.params.clientXML.removeDocumentForCategory(idc);
					else
						module.params.clientXML.setDocumentForCategory(idc, xml.getIDD());
					
					module.askForReload(100);
				}
			}
		}
		else if (event.getClickCount()==1 && !left)
		{
			// Restore is offered only in category -2, the same category that emptying the trash
			// requires.
			menuRestoreTrash.setVisible(module.getSelectedCategory().getID()==-2);
			// A right-click inside an existing multi-selection keeps it; a click on an unselected
			// row replaces the selection with that row.
			if (!table.getSelectionModel().isSelectedIndex(row))
			{
				table.getSelectionModel().clearSelection();
				table.getSelectionModel().addSelectionInterval(row, row);
			}

			boolean simpleSelection=table.getSelectedRowCount()==1 && table.getSelectedRow()==row;

			menuDefault.setVisible(simpleSelection && structure.isDocumentCategory(column));
			if (menuMailing!=null)
				//on montre le mailing seulement si ce bouton est disponible; on vérifie aussi que le document est bien un mailing...
				menuMailing.setVisible(simpleSelection && xml!=null && "mailing-newsletter".equals(xml.getType()));
			menuOpenCategory.setVisible(module.isSearchOn());
			String text=I18n.AToms.tr("Propriétaire");
			if (simpleSelection && xml!=null && xml.getIDD()>0)
			{
				// Owner meta is fetched from the server on each right-click, and only for a single
				// saved item.
				String s=module.params.clientXML.getDocumentMeta(xml.getIDD(), "OWNER");
				if (s!=null) text+=": "+s;
			}
			menuTableOwner.setText(text);
			
			if (shouldRefreshMenuCustomActions)
				module.customActions.setSubMenuEnabled(menuCustomActions);
			
			popupMenuTable.show(table, event.getX(), event.getY());
		}
		else if (event.getClickCount()==2 && left)
		{
			//edit the document
			if (module.main.owner instanceof Frame || xml.isPlainCategory())
				module.executeCommand("OPEN");
			else
				module.main.executeCommand(null, "OK");
		}
	}
	
	private void treeClicked(MouseEvent event) throws Exception
	{
		TreePath path=module.tree.getPathForLocation(event.getX(), event.getY());
		if (path==null) return;
		
		boolean left=!event.isMetaDown() && event.getButton()==MouseEvent.BUTTON1;
		Category cat=(Category) path.getLastPathComponent();

		if (!left)
		{
			// Right-clicks on categories with non-positive IDs are ignored except for -2.
			if (cat.getID()<=0 && cat.getID()!=-2)
				return;
			
			Properties props=Client.loadProperties();
			LinkedHashMap<String, String> map=new LinkedHashMap<String, String>();
			// Bookmarks are read from the client properties each time; the category counts as
			// bookmarked when its ID appears among the decoded values.
			StringHelper.decodeToMap(props.getProperty("xml.bookmark.categories"), map);
			
			// Both items are removed first so exactly one bookmark entry ends up at the bottom of
			// the menu.
			popupMenuTree.remove(menuRemoveBookmark);
			popupMenuTree.remove(menuAddBookmark);
			
			if (map.containsValue(String.valueOf(cat.getID())))
				popupMenuTree.add(menuRemoveBookmark);
			else
				popupMenuTree.add(menuAddBookmark);
			
			// The menu opens only on the category already selected; a right-click on another
			// category just selects it, and a second right-click shows the menu.
			if (module.getSelectedCategory()==cat)
			{
				if (cat.getID()>0)
				{
					menuEditCategory.setEnabled(module.params.clientXML.hasRightOnCategory(cat.getID(), RightConstants.MANAGE));
					menuEditFolder.setEnabled(cat.getFolder()>0 && module.params.clientXML.hasRightOnDocument(cat.getFolder(), RightConstants.WRITE));
					menuEmptyTrash.setEnabled(false);
				}
				else if (cat.getID()==-2)
				{
					menuEditCategory.setEnabled(false);
					menuEditFolder.setEnabled(false);
					// Emptying the trash is enabled only when it currently has rows.
					menuEmptyTrash.setEnabled(model.getRowCount()>0);
				}
				else
					return;
				popupMenuTree.show(module.tree, event.getX(), event.getY());
			}
			else
				module.tree.setSelectionPath(path);
		}
		else
		{
			// Every left click expands the node; only a double-click on a non-root category goes
			// on to edit it.
			module.tree.expandPath(path);
			
			if (event.getClickCount()!=2) return;
			
			if (cat.isRoot()) return;
			
			// A category backed by a folder document edits that document in its parent category;
			// any other category opens the category editor.
			if (cat.getFolder()>0)
			{
				Category parent=(Category) cat.getParent();
				if (parent==null) return;
				ItemXML xml=new ItemXML(cat.getID(),cat.getFolder(),cat.toString());
				module.edit(xml, parent);
			}
			else
			{
				module.executeCommand("EDIT_CAT");
			}
		}
	}
	
	/**
	 * Returns true for the commands handled here, even when nothing is done, and false so the
	 * caller can handle any other command.
	 */
	public boolean executeCommand(String command) throws Exception
	{
		if (command=="COMMAND_RIGHTS_ON_CAT")
		{
			if (module.getSelectedCategory()!=null && module.getSelectedCategory().getID()>=0)
			{
				new DialogRightsOnCategory((Frame)module.main.owner, module.params, true, module.getSelectedCategory().getID()); 
			}
			return true;
		}
		else if (command=="EMPTY_TRASH")
		{	
			if (module.getSelectedCategory().getID()==-2 && model.getRowCount()>0)
			{
				// The destroy calls run inside the client's multiple-send wrapper; only document
				// rows are destroyed and category rows are skipped.
				module.params.clientXML.multipleSend(new RunnableClient()
				{
					public void runClient() throws Exception
					{
						List<MethodCall> list=new ArrayList<MethodCall>(data.size());
						for (int i=0,length=data.size();i<length;i++)
						{
							AbstractItemXML xml=data.get(i);
							if (xml.isDocument())
								list.add(new MethodCall("destroyDocument", Integer.valueOf(xml.getIDD())));
						}
						
						int total=list.size();
						String title=I18n.AToms.trn("Destruction d'un document", "Destruction de {0} documents", total, total);
						
						module.params.clientXML.setDialogTitle(title);
						MultipleSendIterator it=module.params.clientXML.multipleSend(list);
						try
						{
							int i=0;
							// The dialog title counts finished calls, for example "(3/10)" after
							// the third of ten.
							while (it.hasNext())
							{
								i++;
								it.next();
								
								module.params.clientXML.setDialogTitle(title+" ("+i+"/"+total+")");
							}
						}
						finally 
						{
							// The iterator is closed and a reload is requested even when a call
							// fails.
							it.close();
							module.askForReload(100);
						}
					}	
				});
			}
			return true;
		}
		else if (command==COMMAND_SHOW_LINKED_DOCUMENTS || command==COMMAND_SHOW_DOCUMENTS_LINKED)
		{
			AbstractItemXML[] selection=getSelectedItems();
			// Link lists are shown only for exactly one selected item, and only when it is a
			// document.
			if (selection==null || selection.length!=1) return true;
			
			AbstractItemXML selected=selection[0];
			if (selected.isDocument())
			{
				boolean isLinksTo=command==COMMAND_SHOW_LINKED_DOCUMENTS;
				List<be.belvino.util.Item> list;
				if (isLinksTo)
					list=module.params.clientXML.getLinksToWithName(selected.getIDD());
				else
					list=module.params.clientXML.getLinksFromWithName(selected.getIDD());
				
				if (list.isEmpty())
				{
					String message;
					if (isLinksTo)
						message=I18n.AToms.tr("Il n'y a aucun document lié à ce document.");
					else
						message=I18n.AToms.tr("Ce document n'a aucun lien vers d'autres documents.");
					
					JOptionPane.showMessageDialog(module.main.owner, message, I18n.AToms.tr("Aucun lien"), JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					String message;
					if (isLinksTo)
						message=I18n.AToms.trn("{0} lien vers le document \"{1}\" :", "{0} liens vers le document \"{1}\" :", list.size(), String.valueOf(list.size()), selected);
					else
						message=I18n.AToms.trn("{0} lien depuis le document \"{1}\" :", "{0} liens depuis le document \"{1}\" :", list.size(), String.valueOf(list.size()), selected);
					
					showDocumentList(module.main.owner, module.params, list, message);
				}
			} 

			return true; 
		}
		return false; 
	} 
	
	/**
	 * Opens a non-modal, resizable dialog listing the given items sorted by name, each with a
	 * button that opens it in the editor.
	 */
	public static void showDocumentList(Component owner, final Params params, Collection<be.belvino.util.Item> list, String message)
	{
		JPanel panel=new JPanel(new BorderLayout());
		if (message!=null)
			panel.add(new JLabel(message), BorderLayout.NORTH);
		
		// Finds the window once from the owner and opens the item stored under the button's LINK
		// property, showing any error next to the button.
		class EditAction implements ActionListener
		{
			private final Window w;
			
			EditAction(Component owner)
			{
				w=be.belvino.awt.Utils.getFirstWindow(owner);
			}
			
			public void actionPerformed(ActionEvent eve)
			{
				be.belvino.util.Item item=(be.belvino.util.Item) ((JComponent)eve.getSource()).getClientProperty("LINK");
				if (item!=null)
				{
					try
					{
						Editor.edit(w, params, null, item.id, -1);
					}
					catch (Exception e)
					{	
						params.showErrorMessage((JComponent)eve.getSource(), e);
					}
				}
			}
		}
	    
		EditAction action=new EditAction(owner);
		// gridy is incremented before each row, so rows start at 1 and grid row 0 stays empty.
		GridBagConstraints c=new GridBagConstraints(0,0,1,1,1.,0.,GridBagConstraints.WEST,0,new Insets(0,0,0,0),2,2);
    	JPanel pTab=new JPanel(new GridBagLayout());
		
    	be.belvino.util.Item[] items=list.toArray(new be.belvino.util.Item[list.size()]);
    	Arrays.sort(items, new Comparator<be.belvino.util.Item>()
    	{
    		public int compare(be.belvino.util.Item i1, be.belvino.util.Item i2)
    		{
    			return StringHelper.compareIgnoreAll(i1.name, i2.name);
    		}
    	});
    	
    	for (be.belvino.util.Item item : items)
    	{
    		c.gridy++;
    		c.gridx=0;
    		c.weightx=1.0;
    		c.insets.right=2;
    		pTab.add(new JLabel(item.name), c);
    		c.gridx=1;
    		c.weightx=0.0;
    		c.insets.right=0;
			JButton button=new JButton(I18n.AToms.tr("Editer"));
			button.addActionListener(action);
			button.putClientProperty("LINK",item);
			pTab.add(button, c);
    	}
    	JScrollPane scroller=new JScrollPane(pTab);
    	
    	// The scroller is at most 600 wide and between 240 and 400 high: a preferred 800 by 100
    	// becomes 600 by 240.
    	Dimension d=scroller.getPreferredSize();
    	d.width=Math.min(d.width, 600);
    	d.height=Math.max(240, Math.min(d.height, 400));
    	scroller.setPreferredSize(d);
    	scroller.getVerticalScrollBar().setUnitIncrement(25);
		panel.add(scroller, BorderLayout.CENTER);
		
		JOptionPane pane=new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE);

		JDialog dialog=pane.createDialog(owner, I18n.AToms.tr("Documents liés"));
		dialog.setResizable(true);
		dialog.setModal(false);
		dialog.setVisible(true);
	}

	/**
	 * Reads the list for one category in the background; update, called from the timer, hands the
	 * buffered items over to the table.
	 */
	private final class Loader extends AbstractLoader<ItemXML>
	{
		private final int idc;
		
		Loader()
		{
			// The category ID is fixed when the loader is created, so setLastModified reports the
			// category this load began with.
			idc=getIDC();
		}
		
	    @Override
		protected boolean shouldStop()
		{
    	    // Replacing or clearing the loader field makes an older loader stop at its next check.
    	    return super.shouldStop() || loader!=this;
		}
	    
	    @Override
		protected void progress(int value)
		{
			module.progress.setText(String.valueOf(value));
		}
	    
	    @Override
		protected boolean add(ItemXML xml)
		{
	    	// Items rejected by module.main are dropped and reported as not added.
	    	if (!module.main.accept(xml)) return false;
			tmp.add(xml);
			return true;
		}
		
	    @Override
		protected void askForReload()
		{
			module.askForReload(RELOAD);
		}
		
	    @Override
		protected void setLabels(Element root)
		{
			DefaultViewXML.this.setLabels(root);
		}
		
	    @Override
		protected void setLastModified()
		{
			module.setLastModified(idc, lastModified, modif);
		}
		
	    @SuppressWarnings("unchecked")
		@Override
		protected InputStream getStream() throws Exception
		{	
			// Without a structure, a search context is turned into values by evaluating each XPath
			// criterion against the search document; if that fails the plain list stream is used.
			if (structure==null)
			{
				if (module.searchContext!=null)
				{
					try
					{
						Map<String,Object> map=new HashMap<>();
						for (Map.Entry<String,JDOMXPath> e : module.searchContext.criteres.entrySet())
							map.put(e.getKey(), JDomHelper.evaluate(e.getValue(), module.searchContext.document));
						
						return Structure.getSearchInputStream(module.params, getIDC(), map);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}	
				}
				return Structure.getListInputStream(module.params, getIDC());
			}
			// Stream type is 0 without search, 1 for simple search and 2 when the advanced search
			// option is selected.
			int type=0;
			if (module.isSearchOn())
				type=module.searchPanel.rbAdvanced.isSelected() ? 2 : 1;
				
			return structure.getInputStream(idc, type);
		}
	}
	
	private final class TableModel extends SimpleSortingTableModel
	{
		/**
		 * Values typed by the user keyed by row and column index, such as "3:2"; clear() discards
		 * them with the rows.
		 */
		HashMap<String, Object> set;
	    
	    TableModel()
	    {
			super(DefaultViewXML.this.table);
			table.setModel(this);
	    }
	    
	    void updateHeader(JLabel label, int modelIndex)
	    {
	    	if (cellEditor==null)
	    	{
	    		//beware that the header might be reused...  
	    		label.setFont(table.getFont());
	    		return;
	    	}
	    	cellEditor.updateHeader(label, modelIndex);
	    }
	    
	    void clear()
	    {
	    	data.clear();
	    	set=null;
	    }

	    public int getColumnCount()
	    {
	        return structure==null ? 0 : structure.getColumnCount();
	    }

	    public int getRowCount()
	    {
	        return data.size();
	    }
	    
	    public void setValueAt(Object value, int row, int column)
	    {
	    	if (set==null)
	    		set=new HashMap<>();
	    	set.put(row+":"+column, value);
	    	fireTableCellUpdated(row, column);
	    }

	    public Object getValueAt(int row, int column)
	    {	    	
	    	// An edited value takes precedence over the item's own value; the shared renderer is
	    	// configured here because JTable fetches the value just before rendering the cell.
	    	if (set!=null)
	    	{	
	    		String key=row+":"+column;
	    		if (set.containsKey(key))
	    		{
	    			//si l'utilisateur a modifié ce champs, on renvoit la valeur qu'il a spécifié	    			
	    			Object value=set.get(key);
	    			renderer.setIcon(null);
	    			
	    			String type=structure.getColumnType(column);
	    			// int columns align right; Date, Time and Boolean columns center; all others
	    			// align left.
	    			if ("int".equals(type))
						renderer.setHorizontalAlignment(JLabel.RIGHT);
					else if ("Date".equals(type) || "Time".equals(type) || "Boolean".equals(type))
						renderer.setHorizontalAlignment(JLabel.CENTER);
					else
						renderer.setHorizontalAlignment(JLabel.LEFT);
	    			
	    			if ("Boolean".equals(type) && !(value instanceof Boolean))
	    			{//expliciter le boolean
	    				// Boolean columns may hold strings, which Boolean.valueOf turns true only
	    				// for "true", ignoring case.
	    				value=Boolean.valueOf((String)value);
	    			}
	    			
	    			return value;
	    		}
	    	}
	    	
	    	renderer.setIcon(null);
	        if (structure==null) return null; 
	        AbstractItemXML xml=data.get(row);
	        
	        Object value;
	        // With SORT_XPATH active, numeric columns show the item's SORT value instead of the
	        // structure's value.
	        if (specialSort && structure.isNumColumn(column))
	        {
	        	value=xml.getValue("SORT");
	        }
	        else
	        {	
	        	value=structure.getValue(xml, column, renderer, state);
	        	if ("Boolean".equals(structure.getColumnType(column)) && !(value instanceof Boolean))
	        	{	//expliciter la valeur renvoyée
	        		value=Boolean.valueOf((String) value);
	        	}
	        }
	        // structure.getValue can mark the renderer as indexing, and then every cell fetch
	        // schedules a later reload.
	        if (renderer.getClientProperty("indexing")!=null)
				module.askForReload(RELOAD);
	        	
	        return value;
	    }
	    
	    public Class<?> getColumnClass(int column)
    	{
    		return structure.getColumnClass(column);
    	}

	    public String getColumnName(int column)
		{
	    	return structure.getColumnName(column);
	    }
	    
	    /**
	     * Sorting reorders the data list itself, which keeps row indexes equal to data indexes.
	     */
	    protected void swap(int index1, int index2)
	    {
	    	ItemXML xml1=data.get(index1);
	    	ItemXML xml2=data.get(index2);
	    	data.set(index1, xml2);
	    	data.set(index2, xml1);
	    }
	    
	    public int compare(int index1, int index2)
	    {
	    	if (structure==null) return 0;
	    	AbstractItemXML xml1=data.get(index1);
	    	AbstractItemXML xml2=data.get(index2);
	    	
	        // Categories always sort before documents, even when the order is reversed; only the
	        // comparison inside each group is negated.
	        boolean isCat1=!xml1.isDocument();
	        boolean isCat2=!xml2.isDocument();
	        if (isCat1 && !isCat2) return -1;
	        if (!isCat1 && isCat2) return 1;
	        
	        int i=structure.compare(xml1, xml2, getOrder());
	        return reverse ? -i : i;
	    }
	    
	    public boolean isCellEditable(int rowIndex, int columnIndex)
	    {
	    	if (cellEditor==null) return false;
	    	return cellEditor.isCellEditable(rowIndex, columnIndex);
	    }
	}	
	
	public void dragEnter(DropTargetDragEvent event){}
	
	public void dragExit(DropTargetEvent event) {}
	
	/**
	 * While one reorderable row is dragged, scrolls so the target cell plus 4 pixels above and
	 * below it stay visible.
	 */
	public void dragOver(DropTargetDragEvent event)
	{
		if (table.getSelectedRowCount()==1) 
		{
			int row=table.getSelectedRow();
			AbstractItemXML xml=data.get(row);
			if (allowLinkReordering(xml))
			{
				Point point=event.getLocation();
				int newrow=table.rowAtPoint(point);
				if (newrow!=row)
				{
					int column=table.columnAtPoint(point);
					Rectangle rect=table.getCellRect(newrow, column, true);
					rect.y-=4;
					rect.height+=8;
					table.scrollRectToVisible(rect);
				}
			}
		}				
	}
	
	public void drop(DropTargetDropEvent event)
	{
		boolean success=false;
		try
		{
			int row=table.rowAtPoint(event.getLocation());
			if (row<0) return;
			
			XmlTransferable transfer=(XmlTransferable) event.getTransferable().getTransferData(xmlFlavor);
			// Only a single dragged item that may be reordered is accepted; its current row is
			// found with indexOf, so lookup goes by equals.
			if (transfer==null || transfer.items==null || transfer.items.length!=1) return;
			if (!allowLinkReordering(transfer.items[0])) return;
			
			AbstractItemXML xml=transfer.items[0];
			
			int currentRow=data.indexOf(xml);
			if (currentRow<0 || row==currentRow) return;
			
			AbstractItemXML currentRowItem=data.get(row);
			if (xml.equals(currentRowItem)) return;
			
			// The server moves the link by the row difference, so moving from row 5 to row 2 sends
			// -3.
			if (module.params.clientXML.moveLink(module.getSelectedCategory().getID(), xml.getIDD(), row-currentRow)) 
			{
				success=true;
				module.askForReload(100);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs after the early returns too, reporting failure unless the server confirmed the
			// move.
			event.dropComplete(success);
		}
	}
	
	public void dropActionChanged(DropTargetDragEvent event) 
	{}
	

	//
	//cellrenderer (pour les icônes)
	//
	
	@Override
    public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected, boolean hasFocus, int row, int column)
    {
		// Lets the shared renderer apply colors and the value first, then replaces its text and
		// icon according to the template state.
		renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        //on ne modifie pas la valeur qui a été retournée par le modèle du tableau
        //le renderer ne fait que définir le texte et l'icône en fonction de l'état du template

		if (value==null)
		{
			renderer.setIcon(null);
			renderer.setText(null);
			return renderer;
		}
		
        // Bit 4 marks disabled, 1 local, 2 has-local, 8 mobile, 16 tablet and 32 all devices;
        // state 3 with no device bit reads "Hérité (desktop)", and 36 reads "Désactivé".
        Integer state=(Integer) value;
        boolean isEnabled=(state & 4)==0;
        boolean isLocal=(state & 1)!=0;
        boolean hasLocal=(state & 2)!=0;
        boolean isMobile=(state & 8)!=0;
        boolean isTablet=(state & 16)!=0; 
        boolean isAll=(state & 32)!=0;
        
        if (!isEnabled)
        {
        	renderer.setText("Désactivé");
        }
        else if (isAll)
        {
        	if (isLocal && hasLocal)
        		renderer.setText("Hérité");
        	else if (hasLocal)
        		renderer.setText("Descendants");
        	else if (isLocal)
        		renderer.setText("Local");
        	else
        		renderer.setText("?");
        }
        else
        {
        	String display;
        	if (isMobile)
        		display=" (mobile)";
        	else if (isTablet)
        		display=" (tablette)";
        	else
        		display=" (desktop)";
        	
        	if (isLocal && hasLocal)
        		renderer.setText("Hérité"+display);
        	else if (hasLocal)
        		renderer.setText("Descendants"+display);
        	else if (isLocal)
        		renderer.setText("Local"+display);
        	else
        		renderer.setText("?");
        }
        
        Icon icon=templateIcons.get(state);
        if (icon==null)
        {	
        	// Four 16-pixel slots side by side: status, device, type and scope, with the last
        	// three greyed out when disabled.
        	CompositeIcon composite=new CompositeIcon(16*4,16);
        	if (isEnabled)
        		composite.add(0,0,ToolkitHelper.getIcon("images/16x16/accept.png"));
        	else
        		composite.add(0,0,ToolkitHelper.getIcon("images/forbidden.png"));
        	
        	ImageIcon deviceIcon;
        	if (isAll)
        		deviceIcon=ToolkitHelper.getIcon("images/16x16/world.png");
        	else
        	{	
        		if (isMobile)
        			deviceIcon=ToolkitHelper.getIcon("images/mobile.png");
        		else if (isTablet)
        			deviceIcon=ToolkitHelper.getIcon("images/tablet.png");
        		else
        			deviceIcon=ToolkitHelper.getIcon("images/widescreen.png");
        	}
        	if (!isEnabled)
        		deviceIcon=ToolkitHelper.getDisabledIcon(deviceIcon);
        	composite.add(16,0,deviceIcon);

        	ImageIcon typeIcon;
        	if (isLocal)
        		typeIcon=ToolkitHelper.getIcon("images/16x16/page_add.png");
        	else 
        		typeIcon=ToolkitHelper.getIcon("images/16x16/page_delete.png");
        	if (!isEnabled)
        		typeIcon=ToolkitHelper.getDisabledIcon(typeIcon);
        	composite.add(32,0,typeIcon);

        	ImageIcon scopeIcon;
        	if (hasLocal)
        		scopeIcon=ToolkitHelper.getIcon("images/16x16/folder_add.png");
        	else
        		scopeIcon=ToolkitHelper.getIcon("images/16x16/folder_delete.png");
        	if (!isEnabled)
        		scopeIcon=ToolkitHelper.getDisabledIcon(scopeIcon);
        	composite.add(48,0,scopeIcon);
        		
        	icon=composite;
        	templateIcons.put(state, icon);
        }
        renderer.setIcon(icon);
		
        return renderer;
    }
}
