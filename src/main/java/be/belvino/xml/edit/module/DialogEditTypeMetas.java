/*
 * Shows a modal dialog for editing the meta map of a document type; it requires MANAGE on the XML
 * module. The static edit opens it under the owning frame or dialog and returns changed after it
 * closes. init validates the type and right, builds a Check that limits editable keys, loads the
 * type metas into a sorted working copy and shows them in a MetaTable. OK saves only when the
 * working copy differs from copy. Export and import go through the table and remember the chosen
 * directory. An admin-only button saves pending edits, then streams the server's stored-XPath
 * recalculation into a message dialog, and a columns button edits metas through DialogEditColumns.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.AbstractWindow;
import be.belvino.users.RightConstants;
import be.belvino.util.JDomHelper;
import be.belvino.util.MetaHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.MapTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jdom.Element;

public class DialogEditTypeMetas extends JDialog implements ActionListener, TableModelListener
{

	/**
	 * Keys starting with either prefix enable the recalculation button.
	 */
	private final String PREF1="STORE_META_CURRENT:";
	private final String PREF2="STORE_META_LAST:";

	/**
	 * The user parameters with the opened rights connection
	 */
	private final Params params;
	private final String type;

	/**
	 * Backup of the original metas to detect changes
	 */
	private Map<String, String> copy;
	private Map<String, String> metas;
	
	/**
	 * Set when the metas have been saved
	 */
	private boolean changed;
	
	/**
	 * The OK button
	 */
	private JButton bOk;
	
	/**
	 * The cancel button
	 */
	private JButton bCancel;
	/**
	 * export and import the metas of the type
	 */
	private JButton bExport, bImport;
	
	/**
	 * recalculate and overwrite stored meta XPath
	 */
	private JButton bRecalc;

	private JButton bColumns;

	/**
	 * Typed as MetaTable for its export, import and refresh methods.
	 */
	private MetaTable table;

	/**
	 * Show the dialog and returns <code>true</code> if some metas has been changed
	 */
	public static boolean edit(Component parent, Params params, String type) throws Exception
	{
		Window w=Utils.getFirstFrameOrDialog(parent);
		if(w instanceof Frame)
			return new DialogEditTypeMetas((Frame)w, params, type).changed;
		if(w instanceof Dialog)
			return new DialogEditTypeMetas((Dialog)w, params, type).changed;
		return false;
	}
	
	private DialogEditTypeMetas(Frame parent, Params params, String type) throws Exception
	{
		super(parent, true);
		this.params=params;
		this.type=type;
		init();
	}
	
	private DialogEditTypeMetas(Dialog parent, Params params, String type) throws Exception
	{
		super(parent, true);
		this.params=params;
		this.type=type;
		init();
	}
	
	private void init() throws Exception
	{
		// Checks run before any server read; a failure throws out of the constructor, so edit
		// passes the exception on and no dialog is shown.
		if(!JDomHelper.isValidIdentifier(type))
		{
			throw new IllegalArgumentException("invalid type "+type);
		}
		if(!params.clientXML.hasRightOnModule("XML", RightConstants.MANAGE))
		{
			throw new IOException("#RIGHT");
		}
		HashSet<String> predefinedMetas=new HashSet<String>(MetaHelper.PREFINED_TYPE_METAS);
		Set allMetas=params.clientXML.getAllDocumentTypeMetas();
		Check labels=new Check(params, type);
		// Keys restricted for the user's level are not passed to the table in allMetas.
		allMetas.removeAll(labels.restricted);
		for(Iterator<String> it=predefinedMetas.iterator(); it.hasNext();)
		{
			if(!MetaHelper.type.isValidMeta(type, it.next())) it.remove();
		}
		metas=params.clientXML.getDocumentTypeMetas(type);
		copy=metas;
		metas=new TreeMap<String, String>(copy);
		setTitle(I18n.AToms.tr("Méta-Informations")+" : "+type);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		getContentPane().setLayout(new BorderLayout());
		// editable is always true here; limits per key come from the labels Check.
		table=new MetaTable(MetaHelper.type.class, predefinedMetas, allMetas, metas, true, labels);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		
		// button
		JPanel p=new JPanel(new FlowLayout());
		getContentPane().add(p, BorderLayout.SOUTH);
		p.add(bOk=ToolkitHelper.createButton("OK"));
		bOk.addActionListener(this);
		p.add(bCancel=ToolkitHelper.createButton("CANCEL"));
		bCancel.addActionListener(this);
		p.add(bExport=new JButton(I18n.AToms.tr("Exporter"), ToolkitHelper.getIcon("images/32x32/database_save.png")));
		bExport.addActionListener(this);
		p.add(bImport=new JButton(I18n.AToms.tr("Importer"), ToolkitHelper.getIcon("images/32x32/database_gear.png")));
		bImport.addActionListener(this);
		// bRecalc stays null for other users; the model listener that calls updateXPathButton is
		// added only in this branch.
		if(params.isAdmin())
		{
			p.add(bRecalc=new JButton("Recalculer STORE_META", ToolkitHelper.getIcon("images/32x32/calculator.png")));
			bRecalc.addActionListener(this);
			updateXPathButton();
			table.getModel().addTableModelListener(this);
		}
		p.add(bColumns=new JButton(I18n.AToms.tr("colonnes"), ToolkitHelper.getIcon("images/32x32/table_select_column.png")));
		bColumns.addActionListener(this);
		getRootPane().setDefaultButton(bOk);

		Utils.setFont(this, AbstractModule.MICRO_FONT);
		Utils.pack(this, false, true);
		setVisible(true);
	}
	
	private void updateXPathButton()
	{
		// Enabled when at least one key has a stored-meta prefix, e.g. "STORE_META_CURRENT:title".
		boolean ok=false;
		for(String k: metas.keySet())
		{
			if(k.startsWith(PREF1) || k.startsWith(PREF2))
			{
				ok=true;
				break;
			}
		}
		bRecalc.setEnabled(ok);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Commits a cell still being edited so its value is in metas before any button acts.
			if (table.getCellEditor() != null)
			{
				table.getCellEditor().stopCellEditing();
			}
			Object o=e.getSource();
			if(o == null) return;
			if(o==bCancel)
			{
				dispose();
			}
			else if(o==bOk)
			{
				if(!copy.equals(metas))
				{
					params.clientXML.setDocumentTypeMetas(type, metas);
					changed=true;
				}
				dispose();
			}
			else if(o==bExport)
			{
				File d = AbstractWindow.getCurrentDir("import/export/metas");
				File f = table.exportMetas(d, type, "Metas for document type " + type);
				// A null file skips the message and leaves the remembered directory as it was.
				if(f !=null)
				{
					JOptionPane.showMessageDialog(this, I18n.AToms.tr("Les métas ont été enregistrées dans {0}", new Object[]{f}),I18n.AToms.tr("Export"), JOptionPane.INFORMATION_MESSAGE);
					AbstractWindow.setCurrentDir("import/export/metas", f.getParentFile());
				}
			}
			else if(o==bImport)
			{
				File d = AbstractWindow.getCurrentDir("import/export/metas");
				File f = table.importMetas(d);
				if(f !=null)
				{
					JOptionPane.showMessageDialog(this, I18n.AToms.tr("Les métas ont été importées depuis {0}", new Object[]{f}),I18n.AToms.tr("Import"), JOptionPane.INFORMATION_MESSAGE);
					AbstractWindow.setCurrentDir("import/export/metas", f.getParentFile());
				}
			}
			else if(o==bRecalc)
			{
				// Pending edits are saved first so the recalculation runs on them; copy becomes a
				// snapshot of what was saved, so a later OK compares with it, and edit returns
				// true even if Cancel follows.
				if(!copy.equals(metas))
				{ // save changes before
					params.clientXML.setDocumentTypeMetas(type, metas);
					copy=new HashMap<String, String>(metas);
					changed=true;
				}
				// The server response is read as UTF-8 and the reader is closed in finally even if
				// the message dialog throws.
				BufferedReader r=new BufferedReader(new InputStreamReader(params.clientXML.recalcStoredXpath(null, type), "UTF-8"));
				try
				{
					new DialogMessageFromStream(this, params, r);
				}
				finally
				{
					r.close();
				}
			}
			else if(o==bColumns)
			{
				// The first labels element under the root of listDocuments(0) is passed with metas
				// to the column dialog, and the table is refreshed after it closes so changes to
				// metas show.
				Element labels=JDomHelper.findDescendantWithAttribute(params.clientXML.listDocuments(0).getRootElement(), "labels", "id", null);
				new DialogEditColumns(this, params, metas, labels);
				table.fireTableDataChanged();
			}
		}
		catch(Exception ex)
		{
			params.showErrorMessage(this, ex);
		}
	}

	/**
	 * listen recalc button
	 */
	public void tableChanged(TableModelEvent e)
	{
		updateXPathButton();
	}

	/**
	 * restrict modifications
	 */
	static class Check implements MapTableModel.Check
	{
		private final String type;
		/**
		 * Filled once in the constructor from the predefined type metas.
		 */
		private final Set<String> restricted=new HashSet<String>();
		
		Check(Params params, String type)
		{
			this.type=type;
			MetaHelper.Meta.RIGHT_LEVEL level;
			// Only ADMIN or MANAGE is possible here, since init already required MANAGE on the
			// module.
			if(params.isAdmin()) level=MetaHelper.Meta.RIGHT_LEVEL.ADMIN;
			else level=MetaHelper.Meta.RIGHT_LEVEL.MANAGE;
			for(String meta: MetaHelper.PREFINED_TYPE_METAS)
			{
				// A predefined type meta is restricted when its right to modify is above the
				// user's level.
				if(level.compareTo(MetaHelper.getRightToModify(MetaHelper.type.class, meta))<0)
				{
System.out.println("restricted "+meta);
					restricted.add(meta);
				}
			}
		}

		/* (non-Javadoc)
		 * @see be.belvino.util.swing.MapTableModel.Check#isEditable(java.lang.String)
		 */
		public boolean isEditable(String k)
		{
			return isEditable(type, k);
		}
		
		/**
		 * Same rules as the document dialog without its rights test: a null key (a new row) is
		 * allowed, keys invalid for the type or restricted are refused, and a key such as "a:b" is
		 * refused when "a" is restricted.
		 */
		boolean isEditable(String type, String k)
		{
			if(k==null) return true;
			if(!MetaHelper.type.isValidMeta(type, k)) return false;
			if(restricted.contains(k))
			{
				return false;
			}
			int p=k.indexOf(':');
			if(p>0)
			{ // no visual meta
				return !restricted.contains(k.substring(0, p));
			}
			return true;
		}
	}
}
