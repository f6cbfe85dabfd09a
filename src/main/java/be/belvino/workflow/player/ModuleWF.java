/*
 * Shows, in a Swing table, the workflow tasks the current user can run: either pending tasks on
 * existing documents or start arrows for new documents, chosen by two radio buttons. init builds
 * the buttons, loads the workflow Structure and creates the table with its Model; selecting the
 * module, switching buttons, the RELOAD command and a five-minute timer all call reload, which
 * rebuilds Model.docs and flattens them into the Model.tasks row list. OPEN runs a loop that picks
 * an arrow, edits, runs the client actor, asks for confirmation and sends the task to the server,
 * then continues with the next task of the same document. The shared order and reverse fields
 * drive the sorting of both documents and tasks. Column widths are saved to and restored from the
 * properties.
 */
package be.belvino.workflow.player;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.AbstractWindow;
import be.belvino.remote.RunnableClient;
import be.belvino.util.Helper;
import be.belvino.util.NamedObject;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.ArrowTableModel;
import be.belvino.workflow.actor.ActorHuman;
import be.belvino.workflow.remote.Arrow;
import be.belvino.workflow.remote.Info;
import be.belvino.workflow.remote.State;
import be.belvino.workflow.remote.Structure;
import be.belvino.workflow.remote.UserInfosFromClientXML;
import be.belvino.xml.edit.Editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public final class ModuleWF extends AbstractModule implements ListSelectionListener,ItemListener,ActionListener,MouseListener
{
	/**
	 * Background shades assigned per document in Model.sort, alternating by document position so
	 * that rows of one document share a shade and neighbouring documents differ.
	 */
	private static final Color COLOR_0=Color.decode("#DAEEFB");
	private static final Color COLOR_1=Color.decode("#C0E7FF");

	/**
	 * Row index in the table equals the index into model.tasks, which getSelectedItems and
	 * getSelectedTask rely on.
	 */
	private Model model;
	private JTable table;
	/**
	 * Reloads every five minutes while the module is selected; it is stopped while OPEN runs its
	 * dialogs and when the module is deselected.
	 */
	private Timer timer;

	private Box box;

	private JRadioButton rbNew;
	private JRadioButton rbTasks;

	/**
	 * Model.reload reads both: userInfos receives the per-document group rights, and structure
	 * supplies the start arrows and the arrows leaving a state.
	 */
	private UserInfosFromClientXML userInfos;
	private Structure structure;

	public ModuleWF(AbstractWindow main)
	{
		// The command names passed here are the ones executeCommand handles; any other command is
		// logged and reported as not handled.
		super(main,I18n.AToms.tr("Workflow"),"WORKFLOW",ToolkitHelper.getIcon("images/16x16/sitemap.png"),
				new String[]{ "OPEN","RELOAD" });
	}

	@Override
	protected ImageIcon getDocumentIcon(boolean small)
	{
		return ToolkitHelper.getIcon(small?"images/16x16/sitemap.png":"images/32x32/sitemap.png");
	}

	@Override
	protected String getDocumentName()
	{
		return I18n.AToms.tr("Tâche");
	}

	@Override
	protected String getCommandName(String command)
	{
		if("NEW_DOC".equals(command))
			return I18n.AToms.tr("Nouvelle tâche");
		if("RELOAD".equals(command))
			return I18n.AToms.tr("Recharger les tâches");
		// Only NEW_DOC and RELOAD have a label here; other commands get null.
		return null;
	}

	@Override
	protected void init(Properties props) throws Exception
	{
		box=Box.createVerticalBox();
			// Both buttons share one group, so selecting one deselects the other and each switch
			// fires itemStateChanged.
			final ButtonGroup bg=new ButtonGroup();
			rbTasks=new JRadioButton(I18n.AToms.tr("Tâche en cours"),true);
			bg.add(rbTasks);
			box.add(rbTasks);
			rbNew=new JRadioButton(I18n.AToms.tr("Nouvelles tâches"),false);
			bg.add(rbNew);
			box.add(rbNew);
			box.add(Box.createVerticalGlue());
			// Listeners are added after rbTasks is created selected, so that initial selection
			// does not trigger a reload before the table and model exist.
			rbTasks.addItemListener(this);
			rbNew.addItemListener(this);
			Utils.setFont(box,MINI_FONT);

		userInfos=new UserInfosFromClientXML(params.clientXML);
		// Built before the Model because Model.reload uses the structure and userInfos.
		structure=new Structure(null,params.clientWF.loadWorkflow(),userInfos);

		table=new JTable();
		// The Model constructor installs itself as the table model, so the column model exists
		// when the saved widths are applied below.
		model=new Model(table);
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(this);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		table.getTableHeader().setReorderingAllowed(false);
		table.addMouseListener(this);

		// Widths are a semicolon-separated list, one per column; for "24;0;x;90" column 0 gets 24,
		// columns 1 and 2 are skipped because zero and unparseable tokens give 0, and column 3
		// gets 90; tokens beyond the column count are ignored.
		String widths=props.getProperty("editor.xml.workflow.width");
		if (widths!=null && widths.length()>0)
		{
			final Tokenizer t=new Tokenizer(widths,';');
			final TableColumnModel colM=table.getColumnModel();
			final int count=colM.getColumnCount();
			for (int i=0; i<count && t.hasMoreTokens(); ++i)
			{
				final int w=StringHelper.parseInt(t.nextToken(),0);
				if (w>0)
					colM.getColumn(i).setPreferredWidth(w);
			}
		}
		// Created but not started; reload calls restart, which starts it, and each tick comes back
		// to actionPerformed.
		timer=new Timer(5*60*1000,this);
		super.init(props);
	}

	@Override
	protected void end(Properties props)
	{
		super.end(props);
		if (table==null)
			return;
		// Writes the current widths in the same semicolon format init reads back.
		final StringBuffer widths=new StringBuffer(128);
		final TableColumnModel colM=table.getColumnModel();
		final int count=colM.getColumnCount();
		for (int i=0; i<count; ++i)
		{
			if (i>0)
				widths.append(';');
			widths.append(colM.getColumn(i).getWidth());
		}
		props.setProperty("editor.xml.workflow.width",widths.toString());
	}

	//===========================================
	@Override
	protected JComponent getLeftComponent()
	{
		return box;
	}

	@Override
	protected JComponent getRightComponent()
	{
		return new JScrollPane(table);
	}

	protected JComponent getSearchComponent()
	{
		return null;
	}

	@Override
	protected Object[] getSelectedItems()
	{
		// Each selected row is mapped to its task through the shared row order of model.tasks.
		final int[] tags=table.getSelectedRows();
		if (tags==null)
			return null;
		final Model.Doc.Task[] tasks=new Model.Doc.Task[tags.length];
		for (int i=0; i<tags.length; ++i)
			tasks[i]=model.tasks.get(tags[i]);
		return tasks;
	}

	@Override
	protected void select() throws Exception
	{
		super.select();
		// Selecting the module refreshes the list and, through reload, starts the timer.
		reload();
	}

	@Override
	protected boolean deselect(boolean force)
	{
		super.deselect(force);
		// Stopping the timer avoids background reloads while another module is shown; deselection
		// is always accepted.
		if (timer!=null)
			timer.stop();
		return true;
	}

	//===========================================
	private void reload()
	{
		try
		{
			// Restarting resets the five-minute countdown on every reload, manual or timed.
			timer.restart();
			if (rbNew.isSelected()) main.setTitle(rbNew.getText());
			else if (rbTasks.isSelected()) main.setTitle(rbTasks.getText());
			else main.setTitle(null);
			// Errors are shown in a dialog rather than thrown, since callers include listeners and
			// the timer.
			model.reload();
		}
		catch (Exception ex)
		{
			params.showErrorMessage(main.owner,ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			// Only timer ticks are handled, and nothing is reloaded while the window is not
			// showing.
			if (event.getSource()!=timer)
				return;
			if (!main.owner.isShowing())
				return;
			reload();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void mousePressed(MouseEvent e)
	{/**/}
	@Override
	public void mouseReleased(MouseEvent e)
	{/**/}
	@Override
	public void mouseEntered(MouseEvent e)
	{/**/}
	@Override
	public void mouseExited(MouseEvent e)
	{/**/}
	@Override
	public void mouseClicked(MouseEvent e)
	{
		try
		{
			// A double-click on the table opens the selected task, the same as the OPEN command.
			if (e.getClickCount()!=2)
				return;
			if (e.getSource()!=table)
				return;
			executeCommand("OPEN");
		}
		catch (Exception ex)
		{
			params.showErrorMessage(table,ex);
		}
	}

	public boolean follow(final int idd) throws Exception
	{
		// Selecting rbTasks fires itemStateChanged, which reloads; if it is already selected,
		// reload is called directly, so the list is fresh before the search either way.
		if (!rbTasks.isSelected())
			rbTasks.setSelected(true);
		else
			reload();
		// Returns false when no row belongs to the document; otherwise the first row of that
		// document is selected and opened.
		final int index=model.findRowForDocument(idd);
		if (index<0)
			return false;
		table.getSelectionModel().setSelectionInterval(index,index);
		executeCommand("OPEN");
		return true;
	}

	@Override
	protected boolean executeCommand(String cmd) throws Exception
	{
		if (cmd.equals("RELOAD"))
		{
			reload();
			return true;
		}
		else if (cmd.equals("OPEN"))
		{
			Model.Doc.Task root=getSelectedTask();
			// With nothing selected the command still counts as handled.
			if (root==null)
				return true;
			// Stopped so no timed reload changes the list while this loop's dialogs are open; the
			// finally block reloads, which restarts it.
			timer.stop();
			try
			{
				// Each pass runs one task of the document and then moves on to its next task; a
				// null first arrow ends the loop.
				while (root!=null && root.arrows[0]!=null)
				{
					Arrow arrow=null;

					// Several merged arrows: show the document's ProposeEdit text if present, open
					// the editor with the tasks' common form, then let the user pick one arrow
					// from a sorted list; cancelling ends the command without running anything.
					if (root.arrows.length>1)
					{
						String s=(String)new Info(root.getDoc().info).get("ProposeEdit");
						if (s!=null)
							JOptionPane.showMessageDialog(main.owner,s);

						Editor.edit(main.owner,params,null,root.getDoc().idd,-1,false,true,
								false,root.getForm(),false);
						NamedObject[] no=new NamedObject[root.arrows.length];
						for (int i=0; i<root.arrows.length; ++i)
							no[i]=new NamedObject(root.arrows[i],root.arrows[i].name);
						Arrays.sort(no,Helper.APLHABETICAL_OR_NUMERIC_WORD_COMPARATOR);
						final NamedObject chosen=(NamedObject)JOptionPane.showInputDialog(main.owner,
								I18n.AToms.tr("Action à effectuer"),null,JOptionPane.QUESTION_MESSAGE,
														null,no,no[0]);
						if (chosen==null)
							return true;
						arrow=(Arrow)chosen.object;
					}
					else
					{
						// A single arrow runs directly; the editor is opened first only when that
						// arrow allows merged editing.
						arrow=root.arrows[0];
						if (isMergeable(arrow))
						{
							String s=(String)new Info(root.getDoc().info).get("ProposeEdit");
							if (s!=null)
								JOptionPane.showMessageDialog(main.owner,s);

							Editor.edit(main.owner,params,null,root.getDoc().idd,-1,false,true,
									false,root.getForm(),false);
						}
					}
					if (arrow==null)
						break;

					// The cast holds for listed tasks because Model.reload only keeps arrows whose
					// actor is a ClientActor; a false result from executeOnClient stops the loop
					// before anything is sent to the server.
					Context context=new Context(main.owner,params,arrow,root.getDoc().idd,root.getDoc().info);
					if (!((ClientActor)arrow.actor).executeOnClient(context))
						break;

					if (arrow.actor.shouldConfirm())
					{
						// Falls back to a default question when the actor gives no message; any
						// answer but Yes stops before the server call.
						String s=arrow.actor.getConfirmMessage(I18n.AToms.getLocale());
						if (s==null)
							s=I18n.AToms.tr("Cette tâche est-elle terminée ?");
						if (JOptionPane.showConfirmDialog(main.owner,s,
								I18n.AToms.tr("Tâche"),JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION)
							break;
					}
					// getSaveUser names an info key under which the current user's id is recorded
					// before sending.
					final String save=((ActorHuman)arrow.actor).getSaveUser();
					if (save!=null)
						context.info.set(save,params.clientXML.id_user);
					// Moves the document along the arrow from its start state to its end state,
					// sending the updated info.
					params.clientWF.executeTask(context.idd,arrow.start.id,arrow.end.id,context.info.toString());
					// Running a start arrow creates a document that only appears in the
					// current-tasks view, so that view is selected, which reloads through
					// itemStateChanged; otherwise reload is called directly.
					if (arrow.start.type==State.START && !rbTasks.isSelected())
						rbTasks.setSelected(true);
					else
						reload();

					// Looks up the same document in the refreshed model; with no remaining task
					// the loop ends, with one it continues on it, and with several the user picks
					// one, defaulting to the first after sorting; cancelling gives null and ends
					// the loop.
					ArrayList<Model.Doc.Task> tasks=null;
					final int count=model.docs.size();
					for (int i=0; i<count; ++i)
					{
						Model.Doc doc=model.docs.get(i);
						if (doc.idd==context.idd)
						{
							tasks=doc.tasks;
							break;
						}
					}
					if (tasks==null || tasks.isEmpty())
						break;
					if (tasks.size()>1)
						Collections.sort(tasks,Helper.APLHABETICAL_OR_NUMERIC_WORD_COMPARATOR);
					root=tasks.get(0);
					if (tasks.size()>1)
						root=(Model.Doc.Task)JOptionPane.showInputDialog(main.owner,
								I18n.AToms.tr("Tâche suivante"),null,JOptionPane.QUESTION_MESSAGE,
								null,tasks.toArray(),root);
				}
			}
			finally
			{
				// Refreshes the list and restarts the timer however the loop ends, including by
				// exception.
				reload();
			}
			return true;
		}
		System.err.println(title+": "+cmd);
		return false;
	}

	@Override
	protected void updateSelection(Object[] items)
	{
		setEnabled("OPEN",table.getSelectedRow()>=0);
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		// Radio buttons fire both DESELECTED and SELECTED; reacting only to SELECTED reloads once
		// per switch.
		if (e.getStateChange()==ItemEvent.SELECTED)
			reload();
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		try
		{
			// Intermediate events during a drag are skipped; only the final selection updates the
			// commands.
			if (e.getValueIsAdjusting())
				return;
			if (e.getSource()==table.getSelectionModel())
				updateSelection();
		}
		catch (Exception ex)
		{
			params.showErrorMessage(table,ex);
		}
	}

	private Model.Doc.Task getSelectedTask()
	{
		final int row=table.getSelectedRow();
		if (row<0)
			return null;
		return model.tasks.get(row);
	}

	//===========================================
	private final class Model extends ArrowTableModel implements MouseListener,TableCellRenderer
	{
		private static final int COL_PRIORITY=0;
		private static final int COL_DOCUMENT=1;
		private static final int COL_STATE=2;
		private static final int COL_TASK=3;
		private static final int COL_START=4;
		private static final int COL_END=5;

		/**
		 * ICON_START marks start arrows, the three flags compare lastReload with a task's
		 * deadlines, and ICON_NOTIME marks tasks whose first arrow is null.
		 */
		private final ImageIcon ICON_START=ToolkitHelper.getIcon("images/mini_new.gif");
		private final ImageIcon ICON_GREEN=ToolkitHelper.getIcon("images/greenflag.gif");
		private final ImageIcon ICON_YELLOW=ToolkitHelper.getIcon("images/yellowflag.gif");
		private final ImageIcon ICON_RED=ToolkitHelper.getIcon("images/redflag.gif");
		private final ImageIcon ICON_NOTIME=ToolkitHelper.getIcon("images/workflow.gif");

		private DateFormat format=DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT);

		//documents with their tasks:
		private final ArrayList<Doc> docs;

		//derived from docs:
		private final ArrayList<Doc.Task> tasks;

		//time of the last reload, used to compute the priority flags
		private long lastReload;

		private final DefaultTableCellRenderer renderer;

		public Model(JTable table)
		{
			super(table);
			lastReload=0;
			renderer=new DefaultTableCellRenderer();
			// Default sort is by priority with reverse set.
			order=COL_PRIORITY;
			reverse=true;
			docs=new ArrayList<Doc>();
			tasks=new ArrayList<Doc.Task>();
			table.setModel(this);
			table.getTableHeader().addMouseListener(this);
			// Registered for String and the icon classes, which are the classes getColumnClass
			// returns.
			table.setDefaultRenderer(String.class,this);
			table.setDefaultRenderer(Icon.class,this);
			table.setDefaultRenderer(ImageIcon.class,this);
			// The first column holds only the priority icon, so it is fixed at 24 pixels.
			table.getColumnModel().getColumn(0).setMinWidth(24);
			table.getColumnModel().getColumn(0).setMaxWidth(24);
		}

		@Override
		public int getRowCount()
		{
			return tasks.size();
		}

		@Override
		public int getColumnCount()
		{
			return 6;
		}

		@Override
		public Class<?> getColumnClass(int index)
		{
			return index==COL_PRIORITY?Icon.class:String.class;
		}

		@Override
		public String getColumnName(int index)
		{
			switch(index)
			{
			case COL_PRIORITY:
				return I18n.AToms.tr("Priorité");
			case COL_DOCUMENT:
				return I18n.AToms.tr("Document");
			case COL_STATE:
				return I18n.AToms.tr("Etat");
			case COL_TASK:
				return I18n.AToms.tr("Tâche");
			case COL_START:
				return I18n.AToms.trc("dans le workflow","Entrée");
			case COL_END:
				return I18n.AToms.tr("Limite");
			}
			return null;
		}

		@Override
		public Object getValueAt(int row,int col)
		{
			final Doc.Task task=tasks.get(row);
			switch (col)
			{
			// Deadline example: entry at 10:00 with when=60 gives dateMid 10:30 and dateMax 11:00;
			// a reload at 10:20 shows green, at 10:45 yellow, at 11:05 red. No deadline shows no
			// icon.
			case COL_PRIORITY:
				if (task.arrows[0]==null)
					return ICON_NOTIME;
				if (task.arrows[0].start.type==State.START)
					return ICON_START;
				if (task.dateMax==null)
					return null;
				if (lastReload>task.dateMax.getTime())
					return ICON_RED;
				if (lastReload>task.dateMid.getTime())
					return ICON_YELLOW;
				return ICON_GREEN;
			case COL_DOCUMENT:
				return task.getDoc().name;
			case COL_STATE:
				return task.getDoc().state;
			case COL_TASK:
				return task.getName();
			case COL_START:
				// New-document rows have no entry date, so this cell stays empty for them.
				if (task.getDoc().dateMin!=null)
					return format.format(task.getDoc().dateMin);
				break;
			case COL_END:
				if (task.dateMax!=null)
					return format.format(task.dateMax);
				break;
			}
			return null;
		}

		//===========================================
		int findRowForDocument(int idd)
		{
			// Linear scan returning the first row of the document, or -1.
			for(int i=0; i<tasks.size(); ++i)
				if (tasks.get(i).getDoc().idd==idd)
					return i;
			return -1;
		}

		void reload() throws Exception
		{
			// Stamped before loading so the priority flags compare deadlines with the time of this
			// load.
			lastReload=System.currentTimeMillis();
			tasks.clear();
			try
			{
				docs.clear();
				// New-task view: one document per start arrow with a ClientActor, with id -1 and
				// no dates or name; the return still runs the finally sort.
				if (rbNew.isSelected())
				{
					final List<Arrow> arrows=structure.getStartArrows();
					final int count=arrows.size();
					for (int i=0; i<count; ++i)
					{
						final Arrow arrow=arrows.get(i);
						if (arrow.actor instanceof ClientActor)
						{
							Doc doc=new Doc(null,-1,null,null,null);
							doc.tasks.add(doc.new Task(arrow));
							docs.add(doc);
						}
					}
					return;
				}
				// Each row is read as: state, document id, entry time as a long for Date, name,
				// info, and an optional group id at index 5.
				final ArrayList<String[]> list=params.clientWF.getDocuments(structure.getStateIDsAsArray());
				//register the group rights of each document:
				userInfos.clearRights();
				if (!userInfos.isAdmin())
				{
					final int count=list.size();
					for (int i=0; i<count; ++i)
					{
						final String[] doc=list.get(i);
						if (doc.length>=6)
						{
							final int idGroup=StringHelper.parseInt(doc[5],0);
							if (idGroup>0)
							{
								final int idDoc=StringHelper.parseInt(doc[1],-1);
								if (idDoc>0)
									userInfos.setRightOnDocument(idDoc,idGroup);
							}
						}
					}
					userInfos.setDistantRights();
				}
				// For each document, the arrows leaving its state are asked for with its info and
				// id; the Doc is created only on the first ClientActor arrow, so documents with
				// none are not listed, and further arrows go through Doc.add, which may merge
				// them.
				params.clientXML.multipleSend(I18n.AToms.tr("Filtrer la liste"),new RunnableClient()
				{
					@Override
					public void runClient() throws Exception
					{
						final int count=list.size();
						for (int i=0; i<count; ++i)
						{
							String[] doc=list.get(i);
							String state=doc[0];
							int idd=StringHelper.parseInt(doc[1],-1);
							long entry=Long.parseLong(doc[2]);
							String docName=doc[3];
							String info=doc[4];
							final Iterator<Arrow> it=structure.getArrowsStartingAt(state,new Info(info),
									idd).iterator();
							if (it.hasNext())
							{
								Doc d=null;
								while (it.hasNext())
								{
									final Arrow arrow=it.next();
									if (!(arrow.actor instanceof ClientActor))
										continue;
									if (d==null)
									{
										d=new Doc(new Date(entry),idd,arrow.start.name,docName,info);
										docs.add(d);
									}
									d.add(arrow);
								}
							}
						}
					}
				});
			}
			finally
			{
				// Sorting in finally refreshes the table even after a failure, showing whatever
				// was loaded.
				sort();
			}
		}

		private void sort()
		{
			// Documents are sorted, then each one's sorted tasks are appended, so a document's
			// rows stay contiguous; with docs A (2 tasks) and B (1 task) the rows are A1, A2 in
			// COLOR_0 and B1 in COLOR_1.
			tasks.clear();
			try
			{
				Collections.sort(docs);
				final int count=docs.size();
				for (int i=0; i<count; ++i)
				{
					final Doc doc=docs.get(i);
					doc.color=(i&1)==0?COLOR_0:COLOR_1;
					Collections.sort(doc.tasks);
					tasks.addAll(doc.tasks);
				}
			}
			finally
			{
				fireTableDataChanged();
			}
		}

		//===========================================
		@Override
		public void mousePressed(MouseEvent e)
		{/**/}
		@Override
		public void mouseReleased(MouseEvent e)
		{/**/}
		@Override
		public void mouseEntered(MouseEvent e)
		{/**/}
		@Override
		public void mouseExited(MouseEvent e)
		{/**/}
		@Override
		public void mouseClicked(MouseEvent e)
		{
			// Clicking the current sort column flips the direction; clicking another column
			// changes the column and keeps the direction. The selected task is remembered and
			// selected again after sorting.
			final int c=table.getColumnModel().getColumnIndexAtX(e.getX());
			if (c!=order)
				order=c;
			else
				reverse=!reverse;
			Doc.Task task=getSelectedTask();
			sort();
			select(task);
			table.getTableHeader().repaint();
		}

		private void select(Doc.Task task)
		{
			// Task does not override equals, so indexOf finds the same task object; if it is gone
			// the selection is cleared.
			final int index=task==null?-1:tasks.indexOf(task);
			if (index>=0)
			{
				table.getSelectionModel().setSelectionInterval(index,index);
				table.scrollRectToVisible(table.getCellRect(index,0,true));
			}
			else
				table.clearSelection();
		}

		//===========================================
		//a document with the tasks available on it, sorted by the table's order
		private final class Doc implements Comparable<Doc>
		{
			/**
			 * idd is -1 and the other fields null for new-document rows.
			 */
			final Date dateMin;//entry date in the workflow, base of the task deadlines
			final int idd;
			final String name;
			final String info;
			final String state;

			private Color color;
			private final ArrayList<Task> tasks;

			//=======================================
			Doc(Date dateMin,int idd,String state,String name,String info)
			{
				tasks=new ArrayList<Task>(4);
				this.dateMin=dateMin;
				this.idd=idd;
				this.state=state;
				this.name=name;
				this.info=info;
			}

			@Override
			public int compareTo(Doc other)
			{
				if (this==other)
					return 0;
				// Except when sorting by priority, documents with idd above zero and those at or
				// below zero are kept apart, higher idd first: idd 5 against -1 returns -1, so 5
				// comes first in either direction.
				if (order!=COL_PRIORITY && ((idd<=0)^(other.idd<=0)))
				{
					if (idd<other.idd)
						return 1;
					if (idd>other.idd)
						return -1;
					return 0;
				}
				// For the task and deadline columns, documents compare by their smallest task when
				// ascending and by their largest when reversed, using compareToTask.
				if (order==COL_TASK || order==COL_END)
				{
					if (!reverse)
						return Helper.compare(minimum(),other.minimum());
					return Helper.compare(maximum(),other.maximum());
				}
				return (reverse?-1:1)*compareToDoc(other);
			}

			private int compareToDoc(Doc other)
			{
				if (other==this)
					return 0;
				switch (order)
				{
				case COL_PRIORITY:
				case COL_START:
					// A missing entry date sorts before any date; priority and entry columns both
					// order by entry date.
					if (dateMin==null)
						return other.dateMin==null?0:-1;
					if (other.dateMin==null)
						return 1;
					return dateMin.compareTo(other.dateMin);
				case COL_DOCUMENT:
					return StringHelper.compareIgnoreAll(name,other.name);
				case COL_STATE:
					return StringHelper.compareIgnoreAll(state,other.state);
				}
				return 0;
			}

			/**
			 * Assumes at least one task; every Doc made in reload gets a task as soon as it is
			 * created.
			 */
			private Task minimum()
			{
				Task min=tasks.get(0);
				final int count=tasks.size();
				for (int i=1; i<count; ++i)
				{
					final Task task=tasks.get(i);
					if (task.compareToTask(min)<0)
						min=task;
				}
				return min;
			}

			private Task maximum()
			{
				Task max=tasks.get(0);
				final int count=tasks.size();
				for (int i=1; i<count; ++i)
				{
					final Task task=tasks.get(i);
					if (task.compareToTask(max)>0)
						max=task;
				}
				return max;
			}

			private void add(Arrow arrow)
			{
				// A mergeable arrow joins the first existing task that accepts it; otherwise it
				// becomes a task of its own.
				if (isMergeable(arrow))
				{
					final int count=tasks.size();
					for (int i=0; i<count; ++i)
						if (tasks.get(i).merge(arrow))
							return;
				}
				tasks.add(new Task(arrow));
			}

			//===========================================
			@SuppressWarnings("hiding")
			private final class Task implements Comparable<Task>
			{
				Date dateMid;//mid deadline of possible arrows
				Date dateMax;//max deadline of possible arrows
				Arrow[] arrows;//sorted

				Task(Arrow arrow)
				{
					arrows=new Arrow[]{ arrow };
					if (dateMin!=null)
					{
						// when counts minutes (60000 ms per unit for the limit, half of that for
						// the midpoint); with no entry date or a negative when there is no
						// deadline.
						if (arrow.when>=0)
						{
							dateMid=new Date(dateMin.getTime()+30*1000L*arrow.when);
							dateMax=new Date(dateMin.getTime()+60*1000L*arrow.when);
						}
						else
						{
							dateMid=null;
							dateMax=null;
						}
					}
					else
					{
						dateMid=null;
						dateMax=null;
					}
				}

				boolean merge(Arrow arrow)
				{
					// Merging needs an entry date and both the new arrow and the task's first
					// arrow to allow merged editing.
					if (dateMin==null)
						return false;
					if (!isMergeable(arrow))
						return false;
					if (!isMergeable(arrows[0]))
						return false;
					final Arrow[] old=arrows;
					arrows=new Arrow[old.length+1];
					System.arraycopy(old,0,arrows,0,old.length);
					arrows[old.length]=arrow;
					// The earliest deadlines win: an existing when of 120 (limit +2h) merged with
					// when 60 gives a limit of +1h and a midpoint of +30min.
					if (arrow.when>=0)
					{
						Date mid=new Date(dateMin.getTime()+30*1000L*arrow.when);
						Date max=new Date(dateMin.getTime()+60*1000L*arrow.when);
						if (dateMid==null || mid.before(dateMid))
							dateMid=mid;
						if (dateMax==null || max.before(dateMax))
							dateMax=max;
					}
					Arrays.sort(arrows);
					return true;
				}

				String getForm()
				{
					// Returns the form shared by every arrow that has one, or null when none has a
					// form or two differ.
					String form=null;
					for (int i=0; i<arrows.length; ++i)
					{
						final String f=((ActorHuman)arrows[i].actor).getForm();
						if (f!=null)
						{
							if (form==null)
								form=f;
							else if (!form.equals(f))
								return null;
						}
					}
					return form;
				}

				String getName()
				{
					final StringBuffer sb=new StringBuffer();
					for (int i=0; i<arrows.length; ++i)
					{
						if (sb.length()>0)
							sb.append(" ; ");
						sb.append(arrows[i].name);
					}
					return sb.toString();
				}

				@Override
				public String toString()
				{
					StringBuffer sb=new StringBuffer();
					if (getDoc()!=null)
						sb.append(getDoc().name).append(" - ").append(getDoc().state).append(" - ");
					sb.append(getName());
					return sb.toString();
				}

				//===========================================
				Doc getDoc()
				{
					return Doc.this;
				}

				@Override
				public int compareTo(Task other)
				{
					if (this==other)
						return 0;
					// The direction sign is applied here, around compareToTask.
					return (reverse?-1:1)*compareToTask(other);
				}

				public int getPriority()
				{
					return arrows[0].priority;
				}

				private int compareToTask(Task other)
				{
					if (other==this)
						return 0;
					switch (order)
					{
					case COL_STATE:
					case COL_DOCUMENT:
					case COL_PRIORITY:
					case COL_START:
						// For document-based columns, ties within the same document ordering
						// compare priorities, higher first before the direction sign is applied:
						// this at 3 and other at 1 gives -2.
						int cmp=getDoc().compareToDoc(other.getDoc());
						if (cmp!=0)
							return cmp;
						return other.getPriority()-getPriority();
					case COL_TASK:
						return StringHelper.compareIgnoreAll(getName(),other.getName());
					case COL_END:
						// A missing deadline sorts before any deadline.
						if (dateMax==null)
							return other.dateMax==null?0:-1;
						if (other.dateMax==null)
							return 1;
						return dateMax.compareTo(other.dateMax);
					}
					return 0;
				}
			}
		}

		//===========================================
		@Override
		public Component getTableCellRendererComponent(JTable t,Object value,boolean isSelected,
				boolean hasFocus,int row,int column)
		{
			// One shared renderer is reused for every cell: the document's shade replaces the
			// background unless the row is selected, and icons are shown without text.
			renderer.getTableCellRendererComponent(t,value,isSelected,hasFocus,row,column);
			if (!isSelected)
				renderer.setBackground(tasks.get(row).getDoc().color);
			if (value instanceof Icon)
			{
				renderer.setIcon((Icon)value);
				renderer.setText(null);//icon only
			}
			else
				renderer.setIcon(null);//no icon
			return renderer;
		}
	}

	boolean isMergeable(Arrow arrow)
	{
		// Merged editing is allowed only for human actors that say so; this decides both task
		// merging and whether OPEN edits before a single arrow.
		return arrow.actor instanceof ActorHuman && ((ActorHuman)arrow.actor).mayMergeEdit();
	}
}
