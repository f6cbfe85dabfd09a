/*
 * Shows a modal dialog for viewing and editing the meta-information map of one document and
 * reports whether a change was saved. The static edit finds the owning frame or dialog, and a
 * private constructor stores the arguments and calls init. init derives the user's right level,
 * loads the document metas, collects the restricted keys and then blocks in setVisible until the
 * dialog is disposed. The MetaTable edits a sorted working copy while copy keeps the loaded map,
 * and OK writes only when the two differ. The dialog is also the table's Check, so isEditable
 * reads the editable, type and restricted values set by init.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.users.RightConstants;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class DialogEditDocumentMetas extends JDialog implements ActionListener, MapTableModel.Check
{
	/**
	 * The user parameters with the opened rights connection
	 */
	private final Params params;
	private final int idd;
	private final String type;

	/**
	 * Backup of the original metas to detect changes
	 */
	private Map<String, String> copy;
	/**
	 * Working copy edited by the table; after init it is a TreeMap, so keys are listed in sorted
	 * order.
	 */
	private Map<String, String> metas;
	
	/**
	 * included in the validity checking
	 */
	private Set<String> restricted;
	/**
	 * All rights are known and edition is allowed
	 */
	private boolean editable;
	/**
	 * Set only after a successful save in actionPerformed; edit reads it once the modal dialog has
	 * closed.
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

	private JTable table;

	/**
	 * Show the dialog and returns <code>true</code> if some metas has been changed
	 */
	public static boolean edit(Component parent, Params params, int idd, String type) throws Exception
	{
		// The dialog is modal and init ends with setVisible, so each constructor returns only
		// after dispose and changed already holds the outcome; with no frame or dialog ancestor
		// nothing is shown and false is returned.
		Window w=Utils.getFirstFrameOrDialog(parent);
		if(w instanceof Frame)
			return new DialogEditDocumentMetas((Frame)w, params, idd, type).changed;
		if(w instanceof Dialog)
			return new DialogEditDocumentMetas((Dialog)w, params, idd, type).changed;
		return false;
	}
	
	private DialogEditDocumentMetas(Frame parent, Params params, int idd, String type) throws Exception
	{
		super(parent, true);
		this.params=params;
		this.idd=idd;
		this.type=type;
		init();
	}
	
	private DialogEditDocumentMetas(Dialog parent, Params params, int idd, String type) throws Exception
	{
		super(parent, true);
		this.params=params;
		this.idd=idd;
		this.type=type;
		init();
	}
	
	private void init() throws Exception
	{
		MetaHelper.Meta.RIGHT_LEVEL level;
		// Rights are tested from strongest to weakest and the first match wins, so a user holding
		// both MANAGE and READ gets MANAGE.
		if(params.isAdmin()) level=MetaHelper.Meta.RIGHT_LEVEL.ADMIN;
		else if(params.clientXML.hasRightOnDocument(idd, RightConstants.MANAGE)) level=MetaHelper.Meta.RIGHT_LEVEL.MANAGE;
		else if(params.clientXML.hasRightOnDocument(idd, RightConstants.WRITE)) level=MetaHelper.Meta.RIGHT_LEVEL.WRITE;
		else if(params.clientXML.hasRightOnDocument(idd, RightConstants.READ)) level=MetaHelper.Meta.RIGHT_LEVEL.READ;
		else level=MetaHelper.Meta.RIGHT_LEVEL.ANYONE;
		// Relies on the declaration order of RIGHT_LEVEL: WRITE and every level declared after it
		// allow editing.
		editable=level.compareTo(MetaHelper.Meta.RIGHT_LEVEL.WRITE)>=0;
		
		metas=params.clientXML.getDocumentMetas(idd);
		Map typeMetas=params.clientXML.getDocumentTypeMetas(params.clientXML.getDocumentType(idd));
		Set allMetas=params.clientXML.getAllDocumentMetas();
		restricted=new HashSet();
		if(!typeMetas.isEmpty())
		{
			// A type meta key with one of these prefixes restricts the rest of the key, e.g.
			// "STORE_META_LAST:author" restricts "author" and drops it from allMetas.
			String PREF1="STORE_META_LAST:", PREF2="STORE_META_CURRENT:";
			for(String meta: (Set<String>)typeMetas.keySet())
			{
				if(meta.startsWith(PREF1))
				{ // restrict STORE_META_LAST
					String k=meta.substring(PREF1.length());
					restricted.add(k);
					allMetas.remove(k);
				}
				else if(meta.startsWith(PREF2))
				{ // restrict STORE_META_CURRENT
					String k=meta.substring(PREF2.length());
					restricted.add(k);
					allMetas.remove(k);
				}
			}
		}
		// Predefined document metas are first narrowed to those valid for this type; any whose
		// right to modify is above the user's level is then restricted.
		HashSet<String> predefinedMetas=new HashSet<String>(MetaHelper.PREFINED_DOC_METAS);
		for(Iterator<String> it=predefinedMetas.iterator(); it.hasNext();)
		{
			if(!MetaHelper.doc.isValidMeta(type, it.next())) it.remove();
		}
		for(String meta: predefinedMetas)
		{
			if(level.compareTo(MetaHelper.getRightToModify(MetaHelper.doc.class, meta))<0)
			{
				restricted.add(meta);
				allMetas.remove(meta);
			}
		}
		// copy keeps the map as loaded and the table edits a separate TreeMap, so the OK
		// comparison sees every edit.
		copy=metas;
		metas=new TreeMap<String, String>(copy);
		setTitle(I18n.AToms.tr("Méta-Informations")+" : "+idd);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		getContentPane().setLayout(new BorderLayout());
		table=new MetaTable(MetaHelper.doc.class, predefinedMetas, allMetas, metas, editable, this);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		
		// button
		JPanel p=new JPanel(new FlowLayout());
		getContentPane().add(p, BorderLayout.SOUTH);
		p.add(bOk=ToolkitHelper.createButton("OK"));
		bOk.addActionListener(this);
		// Without edit rights only Cancel can close the dialog with a button.
		bOk.setEnabled(editable);
		p.add(bCancel=ToolkitHelper.createButton("CANCEL"));
		bCancel.addActionListener(this);
		getRootPane().setDefaultButton(bOk);
		
		Utils.setFont(this, AbstractModule.MICRO_FONT);
		Utils.pack(this, false, true);
		setVisible(true);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Commits a cell still being edited so its value is in metas before the comparison
			// below.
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
				// Map.equals compares entries, so the TreeMap and the loaded map are equal when
				// their contents match and no save is made.
				if(editable && !copy.equals(metas))
				{
					params.clientXML.setDocumentMetas(idd, metas);
					changed=true;
				}
				dispose();
			}
		}
		catch(Exception ex)
		{
			// On failure the error is shown and the dialog stays open with the edits kept.
			params.showErrorMessage(this, ex);
		}
	}

	/* (non-Javadoc)
	 * @see be.belvino.util.swing.MapTableModel.Check#isEditable(java.lang.String)
	 */
	public boolean isEditable(String key)
	{
		// Order of checks: no edit rights refuses all; a null key (a new row) is allowed; a key
		// invalid for the type or restricted is refused; a key with a colon after its first
		// character is refused when its part before the first colon is restricted, e.g. "author:x"
		// when "author" is restricted.
		if(!editable) return false;
		if(key==null)
		{ // allow adding a meta
			return true;
		}
		if(!MetaHelper.doc.isValidMeta(type, key)) return false;
		if(restricted.contains(key))
		{
			return false;
		}
		int p=key.indexOf(':');
		if(p>0)
		{ // no visual meta
			return !restricted.contains(key.substring(0, p));
		}
		return true;
	}
}
