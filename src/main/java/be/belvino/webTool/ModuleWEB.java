/*
 * A module shows a list of saved web links beside an embedded browser that opens the selected
 * link. All links are kept in one client meta value, "URLS_WEB_TOOL", as an encoded list of
 * "title|url" strings. Adding, editing and deleting each read that value again, change it, sort it
 * by title, write it back, then call refreshList. refreshList rebuilds the list model and webLinks
 * in step, so list row i is webLinks entry i. Selecting a row, through valueChanged, enables the
 * edit and delete commands and sends the browser to that link. Users without the manage right keep
 * the three commands disabled.
 */
package be.belvino.webTool;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.browser.AbstractBrowserPanel;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.AbstractWindow;
import be.belvino.users.RightConstants;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;

import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** ==================================================================<br/>
 * Web tool module: a list of web links opened in a browser.<br/>
 * =================================================================<br/>
 */
public final class ModuleWEB extends AbstractModule implements ListSelectionListener, Comparator<String> {
	/**
	 * Each entry is {title, url}, indexed like the rows of listModel; refreshList replaces it on
	 * each rebuild.
	 */
	private ArrayList<String[]> webLinks;
	private JList list;
	private DefaultListModel listModel;
	private JWebBrowser browser;
	private JComponent rightPanel;
	/**
	 * Non-null only when the user lacks the manage right on the module; it then keeps all three
	 * commands disabled.
	 */
	private Set<String> DISABLED_COMMANDS;

	/** ============================================================<br/>
	 * Constructor.<br/>
	 * <br/>
	 * @param pWindow
	 * =============================================================<br/>
	 */
	public ModuleWEB(AbstractWindow pWindow) throws Exception {
		super(pWindow, I18n.AToms.tr("Outil Web"), "WEB_TOOLS", ToolkitHelper.getIcon("images/16x16/sitemap.png"), new String[] { "NEW_CAT", "DELETE_CAT", "EDIT_CAT" });
		if (!params.clientXML.hasRightOnModule("WEB_TOOL", RightConstants.MANAGE)) {
			DISABLED_COMMANDS = new HashSet<String>(Arrays.asList(new String[] { "NEW_CAT", "DELETE_CAT", "EDIT_CAT" }));
		}
	}

	/** ===========================================================<br/>
	 * Initialize the module.<br/>
	 * <br/>
	 * @throws Exception
	 * ============================================================<br/>
	 */
	protected void init(Properties pProperties) throws Exception {
		list = new JList(listModel = new DefaultListModel());
		list.addListSelectionListener(this);

		String metaURLS_WEB_TOOL = main.params.clientXML.getATomsMeta("URLS_WEB_TOOL");
		if (metaURLS_WEB_TOOL != null) {
			// The browser does not exist yet, so selecting the first row here does not navigate.
			ArrayList refreshWebLinks = (ArrayList) StringHelper.decodeToCollection(metaURLS_WEB_TOOL, new ArrayList());
			if (refreshWebLinks.size() > 0) {
				refreshList(refreshWebLinks, 0);
			}
		}

		// On Mac OS X without Java 1.6 a message panel takes the browser's place and browser stays
		// null; every navigation below checks for null.
		if (Params.isOnMacOSX && !Params.isJava1_6) {
			rightPanel = AbstractBrowserPanel.createBrowserDisabledMessage();
		} else {
			browser = new JWebBrowser();
			rightPanel = browser;
			// webLinks is still null only if refreshList never ran, meaning no saved links were
			// loaded, so the host page is shown instead.
			if (webLinks == null) {
				browser.navigate(params.host.toExternalForm());
			}
			browser.revalidate();
			browser.repaint();
		}
		// The list and right panel are built first, so getLeftComponent and getRightComponent
		// return real components from here on.
		super.init(pProperties);
		getSplitPane().setOneTouchExpandable(true);
	}

	protected boolean shouldHideDisabledIcon(String pActionName) {
		return true;
	}

	/** ===========================================================================================================================<br/>
	 * This module has no selected items.<br/>
	 * =============================================================================================================================<br/>
	 */
	protected Object[] getSelectedItems() {
		return null;
	}

	protected boolean executeCommand(String pCommand) throws Exception {
		if ("NEW_CAT".equals(pCommand)) {
			new DialogWebLink(ModuleWEB.this, null, null);
		} else if ("EDIT_CAT".equals(pCommand)) {
			// Passes the selected link's URL, which is non-null, so the dialog opens in edit mode
			// prefilled with the current title and URL.
			new DialogWebLink(ModuleWEB.this, webLinks.get(list.getSelectedIndex())[1], webLinks.get(list.getSelectedIndex())[0]);
		} else if ("DELETE_CAT".equals(pCommand)) {
			deleteUrl();
		}
		return true;
	}

	private void deleteUrl() throws Exception {
		String metaURLS_WEB_TOOL = main.params.clientXML.getATomsMeta("URLS_WEB_TOOL");
		ArrayList<String> refreshWebLinks = new ArrayList<String>();
		if (metaURLS_WEB_TOOL != null) {
			refreshWebLinks = (ArrayList<String>) StringHelper.decodeToCollection(metaURLS_WEB_TOOL, refreshWebLinks);
		}

		// The selected link is found by rebuilding its "title|url" string; only the first equal
		// entry is removed. If none matches, nothing is saved, but the list is still rebuilt from
		// the stored value.
		int indexOf = refreshWebLinks.indexOf(webLinks.get(list.getSelectedIndex())[0] + '|' + webLinks.get(list.getSelectedIndex())[1]);
		if (indexOf > -1) {
			refreshWebLinks.remove(indexOf);
			Collections.sort(refreshWebLinks, this);
			main.params.clientXML.setATomsMeta("URLS_WEB_TOOL", StringHelper.encodeToString(refreshWebLinks));
		}
		
		refreshList(refreshWebLinks, 0);
	}

	/** ============================================================<br/>
	 * Return I18n command name.<br/>
	 * =============================================================<br/>
	 */
	protected String getCommandName(String pCommand) {
		if ("NEW_CAT".equals(pCommand)) {
			return I18n.AToms.tr("Nouveau lien Web");
		} else if ("EDIT_CAT".equals(pCommand)) {
			return I18n.AToms.tr("Editer");
		} else if ("DELETE_CAT".equals(pCommand)) {
			return I18n.AToms.tr("Supprimer");
		}
		return super.getCommandDefaultName(pCommand);
	}

	/** ================================================================<br/>
	 * Return the scrollable list of web links.<br/>
	 * =================================================================<br/>
	 */
	protected JComponent getLeftComponent() {
		return new JScrollPane(list);
	}

	protected JComponent getRightComponent() {
		return rightPanel;
	}

	protected void updateSelection(Object[] pItems) {}

	/** ============================================================<br/>
	 * Update the command states and reload the web links.<br/>
	 * =============================================================<br/>
	 */
	protected void select() throws Exception {
		super.select();
		if (DISABLED_COMMANDS != null) {
			// Without the manage right the three commands are passed as the disabled set each time
			// the module is selected.
			setEnabled(new HashSet<String>(), DISABLED_COMMANDS);
		} else {
			if (list.getSelectedIndex() == -1) {
				setEnabled("DELETE_CAT", false);
				setEnabled("EDIT_CAT", false);
			}
		}
		
		String metaURLS_WEB_TOOL = main.params.clientXML.getATomsMeta("URLS_WEB_TOOL");
		ArrayList<String> refreshWebLinks = new ArrayList<String>();
		if (metaURLS_WEB_TOOL != null) {
			refreshWebLinks = (ArrayList<String>) StringHelper.decodeToCollection(metaURLS_WEB_TOOL, refreshWebLinks);
		}
		// Reloads the stored links on each selection so changes saved elsewhere appear, keeping
		// the current row, or row 0 if none is selected.
		refreshList(refreshWebLinks, list.getSelectedIndex() > -1 ? list.getSelectedIndex(): 0);
	}

	public void valueChanged(ListSelectionEvent e) {
		// Skips intermediate events while a selection is still changing, so the browser navigates
		// only once.
		if (e.getValueIsAdjusting()) return;
		if (list.getSelectedIndex() == -1) {
			setEnabled("DELETE_CAT", false);
			setEnabled("EDIT_CAT", false);
		} else {
			if (DISABLED_COMMANDS == null) {
				setEnabled("DELETE_CAT", true);
				setEnabled("EDIT_CAT", true);
			}
			try {
				if (browser != null) {
					String url = webLinks.get(list.getSelectedIndex())[1];
					String resolveLinkURL = main.params.clientXML.getAuthenticatedURL(url);
					browser.navigate(new URL(main.params.host, resolveLinkURL).toExternalForm());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void addUrl(String url, String title) throws Exception {
		// obtain old webLinks
		String metaURLS_WEB_TOOL = main.params.clientXML.getATomsMeta("URLS_WEB_TOOL");
		ArrayList<String> refreshWebLinks = new ArrayList<String>();
		if (metaURLS_WEB_TOOL != null) {
			refreshWebLinks = (ArrayList<String>) StringHelper.decodeToCollection(metaURLS_WEB_TOOL, refreshWebLinks);
		}
		
		// Duplicates are allowed; when sorted, the new entry goes among the other links of the
		// same title.
		refreshWebLinks.add(title + '|' + url);

		// sort
		Collections.sort(refreshWebLinks, this);
		
		// ok, update
		main.params.clientXML.setATomsMeta("URLS_WEB_TOOL", StringHelper.encodeToString(refreshWebLinks));
		
		// The index is taken after sorting so the new link is selected and opened: adding "B|u" to
		// ["A|x","C|y"] selects row 1.
		refreshList(refreshWebLinks, refreshWebLinks.indexOf(title + '|' + url));
	}

	public void modifyUrl(String url, String title) throws Exception {
		// obtain old webLinks
		String metaURLS_WEB_TOOL = main.params.clientXML.getATomsMeta("URLS_WEB_TOOL");
		ArrayList<String> refreshWebLinks = new ArrayList<String>();
		if (metaURLS_WEB_TOOL != null) {
			refreshWebLinks = (ArrayList<String>) StringHelper.decodeToCollection(metaURLS_WEB_TOOL, refreshWebLinks);
		}
		
		// replace the old bookmark if it still exists
		int indexOf = refreshWebLinks.indexOf(webLinks.get(list.getSelectedIndex())[0] + '|' + webLinks.get(list.getSelectedIndex())[1]);
		if (indexOf > -1) {
			refreshWebLinks.set(indexOf, title + '|' + url);
			// sort
			Collections.sort(refreshWebLinks, this);
			indexOf = refreshWebLinks.indexOf(title + '|' + url);
			// ok, update
			main.params.clientXML.setATomsMeta("URLS_WEB_TOOL", StringHelper.encodeToString(refreshWebLinks));
		} else {
			// If the old entry is no longer stored, nothing is saved and the first row is
			// selected.
			indexOf = 0;
		}

		refreshList(refreshWebLinks, indexOf);
	}

	/**
	 * Entries without '|' are skipped. Each skipped entry lowers pScrollTo by one while it stays
	 * above 1, so 3 with two skipped entries becomes 1.
	 */
	private void refreshList(ArrayList<String> pRefreshWebLinks, int pScrollTo) {
		listModel.clear();
		String defaultIcon = null;
		String defaultUrl = null;
		String defaultTitle = null;

		webLinks = new ArrayList<String[]>();
		for (int i=0; i<pRefreshWebLinks.size(); i++) {
			String bookmark = pRefreshWebLinks.get(i);
			if (!bookmark.contains("|")) {
				if (pScrollTo - 1 > 0) {
					pScrollTo--;
				}
				continue;
			}
			String url = bookmark.substring(bookmark.indexOf('|') + 1);
			String title = bookmark.substring(0, bookmark.indexOf('|'));
			listModel.addElement(title);
			webLinks.add(new String[] { title, url });
		}
		if (webLinks.size() > 0) {
			// Changing the selection calls valueChanged, which opens the link in the browser.
			list.setSelectedIndex(pScrollTo);
		} else if (browser != null) {
			// With no links left, the browser goes back to the host page.
			browser.navigate(params.host.toExternalForm());
		}
	}

	/**
	 * Links are ordered by title only, with String.compareTo, so case counts: "Zed" sorts before
	 * "abc" because 'Z' (90) is below 'a' (97). Equal titles compare as 0, and Collections.sort
	 * keeps their existing order.
	 */
	public int compare(String o1, String o2) {
		return o1.substring(0, o1.indexOf('|')).compareTo(o2.substring(0, o2.indexOf('|')));
	}
}
