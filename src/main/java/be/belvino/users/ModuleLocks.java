/*
 * Shows who is connected and which locks are held, with users in a list on the left and the
 * selected user's locks in a table on the right. reload fills the list from the XML client's
 * logged-in users and then from the user client's lock listing. A one-minute Swing timer, started
 * by reload, calls it again until deselect stops it. Selecting a user loads that user's child
 * elements into the table model as Info rows, and the delete commands eject a session or release a
 * lock before reloading.
 */
package be.belvino.users;

import be.belvino.atoms.I18n;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.AbstractWindow;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.jdom.Element;

final public class ModuleLocks extends AbstractModule implements
		ListSelectionListener, ActionListener {
	final private DateFormat format = DateFormat.getDateTimeInstance(
			DateFormat.SHORT, DateFormat.SHORT);
	private Model tableModel;
	private DefaultListModel listModel;
	private JList list;
	private JTable table;
	private Timer timer;

	/**
	 * Registers the module with three commands, and executeCommand refuses every other command it
	 * receives.
	 */
	public ModuleLocks(AbstractWindow main) {
		super(main, I18n.AToms.tr("Connexion"), "CONNECTIONS", ToolkitHelper
				.getIcon("images/16x16/lock.png"), new String[] { "DELETE_CAT",
				"DELETE_DOC", "RELOAD" });
	}

	protected ImageIcon getCategoryIcon(boolean small) {
		return ToolkitHelper.getIcon(small ? "images/16x16/user.png"
				: "images/32x32/user.png");
	}

	protected ImageIcon getDocumentIcon(boolean small) {
		return ToolkitHelper.getIcon(small ? "images/16x16/lock.png"
				: "images/32x32/lock.png");
	}

	protected String getCategoryName() {
		return I18n.AToms.tr("Utilisateur");
	}

	protected String getDocumentName() {
		return I18n.AToms.tr("Verrou");
	}

	protected String getCommandName(String command) {
		if ("DELETE_CAT".equals(command)) {
			return I18n.AToms.tr("Déconnecter l'utilisateur");
		} else if ("DELETE_DOC".equals(command)) {
			return I18n.AToms.tr("Supprimer le verrou");
		} else if ("RELOAD".equals(command)) {
			return I18n.AToms.tr("Recharger les verrous");
		}
		return null;
	}

	/**
	 * Builds the list, table and timer before calling super.init. The table allows one selected
	 * row, so getSelectedItems and DELETE_DOC see at most one entry.
	 */
	protected void init(Properties p) throws Exception {
		this.list = new JList(listModel = new DefaultListModel());
		this.tableModel = new Model();
		this.table = new JTable(tableModel);
		this.table.setShowGrid(true);
		this.table.getSelectionModel().setSelectionMode(
				ListSelectionModel.SINGLE_SELECTION);
		this.table.getSelectionModel().addListSelectionListener(this);
		list.addListSelectionListener(this);
		// The delay is 60000 ms, and the timer only starts when reload restarts it.
		this.timer = new Timer(1000 * 60, this);
		super.init(p);
	}

	protected JComponent getLeftComponent() {
		return new JScrollPane(this.list);
	}

	protected JComponent getRightComponent() {
		return new JScrollPane(this.table);
	}

	protected JComponent getSearchComponent() {
		return null;
	}

	protected Object[] getSelectedItems() {
		int[] rows = table.getSelectedRows();
		Info[] infos = new Info[rows.length];
		for (int i = 0; i < rows.length; i++) {
			infos[i] = tableModel.getInfoAt(rows[i]);
		}
		return infos;
	}

	/**
	 * Both delete commands start disabled. After the reload, setTitle re-enables DELETE_CAT from
	 * the list selection, and a reload failure is shown rather than aborting the selection.
	 */
	protected void select() throws Exception {
		super.select();
		setEnabled("DELETE_CAT", false);
		setEnabled("DELETE_DOC", false);
		try {
			reload();
		} catch (Exception e) {
			this.params.showErrorMessage(main.owner, e);
		}
		setTitle();
	}

	private void setTitle() {
		User user = (User) list.getSelectedValue();
		if (user == null) {
			main.setTitle(null);
			setEnabled("DELETE_CAT", false);
		} else {
			main.setTitle("'" + user.login + "'");
			// Ejecting is offered only for logged-in users, with idl above zero, other than the
			// current one. Lock-only entries carry idl -1.
			setEnabled("DELETE_CAT", !user.self && user.idl > 0);
		}
	}

	protected boolean deselect(boolean close) {
		super.deselect(close);
		if (timer != null) {
			timer.stop();
		}
		return true;
	}

	private void reload() throws Exception {
		User user = (User) list.getSelectedValue();
		Info info = null;
		if (user != null) {
			int i = table.getSelectedRow();
			if (i >= 0) {
				info = tableModel.getInfoAt(i);
			}
		}
		listModel.clear();
		long uid = params.clientXML.getUID();
		for (Element e : (List<Element>) params.clientXML.getLoggedInfos()
				.getRootElement().getChildren("user")) {
			listModel.addElement(new User(e, uid));
		}
		String currentLogin = params.clientXML.login;
		// Lock holders are added as separate entries with idl -1, so a user who is both logged in
		// and holding a lock appears twice. User.equals compares idl, so for the same login,
		// entries with idl 7 and idl -1 differ.
		for (Element e : (List<Element>) params.clientUSER.listLocks()
				.getRootElement().getChildren("user")) {
			listModel.addElement(new User(e, currentLogin));
		}
		// Each reload restarts the one-minute countdown, so a manual RELOAD delays the next timed
		// one.
		timer.restart();

		// restore the previous user and lock selection
		if (user != null) {
			int idx = listModel.indexOf(user);
			if (idx >= 0) {
				// Selecting the index fires valueChanged, which loads the table model for that
				// user before the previous lock row is looked up with Info.equals.
				this.list.setSelectedIndex(idx);
				if (info != null) {
					for (int i = 0; i < tableModel.getRowCount(); i++) {
						if (tableModel.data.get(i).equals(info)) {
							table.getSelectionModel().setSelectionInterval(i, i);
							return;
						}
					}
				}
			}
		}
	}

	public void actionPerformed(ActionEvent ev) {
		try {
			if (ev.getSource() == timer) {
				reload();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Listed commands get their disabled icons hidden through shouldHideDisabledIcon. The module's
	 * own three commands are not in the set.
	 */
	private static final HashSet<String> DISABLED_COMMANDS = new HashSet(Arrays
			.asList(new String[] { "FIND_DOC", "FIND_CAT", "UP_CAT", "DOWN_CAT",
					"COPY_CAT", "OPEN", "DOWN_LINK", "UP_LINK", "LINK", "MOVE",
					"STRUCTURE", "EDIT_CAT", "NEW_CAT", "NEW_DOC",
					"DUPLICATE" }));

	protected boolean shouldHideDisabledIcon(String command) {
		return DISABLED_COMMANDS.contains(command);
	}

	protected boolean executeCommand(String command) throws Exception {
		if (command.equals("RELOAD")) {
			reload();
			return true;
		} else if (command.equals("DELETE_DOC")) {
			int[] rows = table.getSelectedRows();
			for (int i = 0; i < rows.length; i++) {
				Info info = tableModel.getInfoAt(rows[i]);
				// A positive idd sends an eject for that document on the user's idl. Otherwise,
				// including idd -1 from a missing attribute, the lock is released by its id.
				if (info.idd > 0)
					params.clientXML.ejectUser(info.user.idl, info.idd);
				else
					params.clientUSER.releaseLock(info.id);
				reload();
			}
			return true;
		} else if (command.equals("DELETE_CAT")) {
			User usr = (User) list.getSelectedValue();
			if (usr != null && usr.idl > 0 && !usr.self) {
				params.clientXML.ejectUser(usr.idl, 0);
				reload();
			}
			return true;
		} else {
			System.err.println(title + ": " + command);
			return false;
		}
	}

	protected void updateSelection(Object[] objs) {
		setEnabled("DELETE_DOC", table.getSelectedRow() >= 0);
	}

	public void valueChanged(ListSelectionEvent ev) {
		try {
			// Events fired while a selection is still being adjusted are skipped.
			if (ev.getValueIsAdjusting()) {
				return;
			}
			if (ev.getSource() == table.getSelectionModel()) {
				updateSelection();
			} else if (ev.getSource() == list) {
				setTitle();
				// A null selection empties the table, since Model.load skips null users.
				tableModel.load((User) list.getSelectedValue());
			}
		} catch (Exception e) {
			params.showErrorMessage(table, e);
		}
	}

	private final class Model extends AbstractTableModel {
		private ArrayList<Info> data = new ArrayList();

		public int getColumnCount() {
			return 2;
		}

		public int getRowCount() {
			return data.size();
		}

		public Class<?> getColumnClass(int col) {
			return String.class;
		}

		public String getColumnName(int col) {
			switch (col) {
			case 0:
				return I18n.AToms.tr("Nom du document");
			case 1:
				return I18n.AToms.tr("Date");
			default:
				return null;
			}
		}

		Info getInfoAt(int row) {
			return data.get(row);
		}

		public Object getValueAt(int row, int col) {
			Info info = getInfoAt(row);
			switch (col) {
			case 0:
				return info.name;
			case 1:
				return format.format(info.start);
			default:
				return null;
			}
		}

		void load(User user) throws Exception {
			data.clear();
			try {
				if (user != null) {
					user.addToList(this.data);
				}
			} finally {
				fireTableDataChanged();
			}
		}
	}

	private final static class Info {
		final User user;
		final int idd;
		final String id;
		final Date start;
		final String name;

		Info(User user, Element e) {
			this.user = user;
			this.id = e.getAttributeValue("id");
			// idd falls back to -1 through the default passed to parseInt. start must be a
			// millisecond count, or Long.parseLong throws and the row list is left partly filled.
			this.idd = StringHelper.parseInt(e.getAttributeValue("idd"), -1);
			this.name = e.getAttributeValue("name");
			this.start = new Date(Long.parseLong(e.getAttributeValue("start")));
		}

		/**
		 * Identity is idd plus id; user, name and start are ignored, which lets reload find the
		 * same lock again after the list is rebuilt.
		 */
		public boolean equals(Object o) {
			return (o instanceof Info) && idd == ((Info) o).idd
					&& StringHelper.equals(id, ((Info) o).id);
		}

		public String toString() {
			return user.login + ", idd=" + idd + ", id=" + id;
		}
	}

	private final static class User {
		final long idl;
		final String login;
		final boolean self;
		final Element element;

		User(Element e, long uid) {
			idl = Long.parseLong(e.getAttributeValue("idl"));
			login = e.getAttributeValue("login");
			// self marks the session whose idl matches the client's UID.
			self = idl == uid;
			element = e;
		}

		User(Element e, String currentLogin) {
			idl = -1;
			login = e.getAttributeValue("login");
			// Lock-list entries have no idl and are marked self by login. The login attribute must
			// be present, or equals throws NullPointerException.
			self = login.equals(currentLogin);
			element = e;
		}

		void addToList(List<Info> list) {
			for (Iterator i = element.getChildren().iterator(); i.hasNext();) {
				list.add(new Info(this, (Element) i.next()));
			}
		}

		public boolean equals(Object o) {
			return (o instanceof User) && idl == ((User) o).idl
					&& login.equals(((User) o).login);
		}

		public String toString() {
			if (self) {
				// The current user shows as '* ' plus the login, for example '* anna'.
				return '*' + " " + login;
			} else {
				return login;
			}
		}
	}
}
