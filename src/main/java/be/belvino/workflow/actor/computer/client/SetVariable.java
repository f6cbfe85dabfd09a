/*
 * Client-side editor for a variable-assignment actor. edit opens a modal dialog whose table lists
 * the variables collected from the whole graph next to the actor's current operations. OK writes
 * the table back into operations, but only after the model's check passes. Cancel closes the
 * dialog without touching operations.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.NameValueTableModel;
import be.belvino.workflow.editor.WorkflowGraph;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Définition d'une séquence d'assignation de variables
 * 
 */
public final class SetVariable extends be.belvino.workflow.actor.computer.SetVariable
{
	/*** CONTEXTE GRAPHIQUE ***/
	@Override
	public void edit(Object parent, Object bgraph) throws Exception
	{
		// The dialog is modal and made visible inside its own constructor, so this call returns
		// only once the dialog has closed. parent must be a JDialog and bgraph a WorkflowGraph, or
		// the casts throw ClassCastException.
		new DialogEdit((WorkflowGraph)bgraph,(JDialog)parent);
	}

	/**
	 * Boite de dialogue pour l'édition de SetVariable
	 *
	 */
	private final class DialogEdit extends JDialog implements ActionListener
	{
		private final NameValueTableModel model;
		private final JTable table;
		private final JButton bOk,bCancel;
		DialogEdit(WorkflowGraph graph,final JDialog parent) throws Exception
		{
			super(parent,I18n.AToms.tr("Assignation de variables"),true);
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(new JScrollPane(table=new JTable()),BorderLayout.CENTER);
			table.setRowHeight(25);
			// The model gets the table, the variable names collected over the graph as its
			// choices, and the actor's operations as the initial rows.
			model=new NameValueTableModel(table, graph.collectVariables().toArray(), operations);
			JPanel pPan;
			getContentPane().add(pPan=new JPanel(new FlowLayout()),BorderLayout.SOUTH);
			pPan.add(bOk=ToolkitHelper.createButton("OK"));
			bOk.addActionListener(this);
			pPan.add(bCancel=ToolkitHelper.createButton("CANCEL"));
			bCancel.addActionListener(this);
			
			Utils.pack(this);
			setVisible(true);
		}

		// Sauvegarde des changements faits dans l'objet
		boolean save()
		{
			// Commits a cell that is still being edited so its value reaches the model before
			// check runs. When no cell is editing, getCellEditor returns null and the resulting
			// exception is ignored.
			try{table.getCellEditor().stopCellEditing();}catch(final Exception e){}
			// On failure operations stays as it was, and returning false keeps the dialog open.
			if(!model.check())
			{
				JOptionPane.showMessageDialog(this,I18n.AToms.tr("Variables incorrectes"),I18n.AToms.tr("Erreur"),JOptionPane.ERROR_MESSAGE);
				return false;
			}
			operations=model.save();
			return true;
		}
		
		/**
		 * Evénement sur les boutons de commande de la boîte de dialogue
		 */
		@Override
		public void actionPerformed(final ActionEvent e)
		{
			try
			{
				final Object src=e.getSource();
				if(src==bCancel)
				{
					dispose();
					return;
				}
				// Events from any other source are ignored.
				if(src!=bOk)return;
				if (save()) dispose();
			}catch(final Exception ex){ex.printStackTrace();}	
		}
	}
}
