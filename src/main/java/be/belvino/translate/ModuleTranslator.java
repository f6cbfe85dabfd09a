/*
 * Runs the translation editor module: a JTree on the left has fixed branches for XML documents
 * (categories, document types), media (categories, resources and, depending on rights, keywords)
 * and static label groups, and the selected node decides which SubModule fills the right-hand
 * panel. select() first has the translation client run LocaleLoader to collect readable locales
 * and write rights, then reload() rebuilds the group and document-type nodes from remote batches
 * and reselects the previous node by key. valueChanged swaps the sub-module under treeLock,
 * reusing it when its type already fits. A sub-module that refuses to close keeps its place, and
 * the tree selection reverts. Commands other than group creation and deletion go to the current
 * sub-module.
 */
package be.belvino.translate;

import be.belvino.atoms.I18n;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.AbstractWindow;
import be.belvino.remote.MethodCall;
import be.belvino.remote.MultipleSendIterator;
import be.belvino.remote.RunnableClient;
import be.belvino.users.RightConstants;
import be.belvino.util.Code;
import be.belvino.util.FormItem;
import be.belvino.util.ToolkitHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Module de traduction
 */
public class ModuleTranslator extends AbstractModule implements TreeSelectionListener {
	/**
	 * Trie les groupes : les groupes "atoms:" après les autres, les groupes nuls en dernier
	 */
	private static final Comparator<String> GROUP_SORTER = new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
			// Null groups sort after everything, groups starting with "atoms:" after ordinary
			// ones, and ties within a class fall back to a case-insensitive compare; e.g.
			// ["atoms:b", null, "Zeta", "alpha"] sorts to ["alpha", "Zeta", "atoms:b", null].
			if(o1 == null) {
				return o2 == null ? 0 : 1;
			} else if(o2 == null) {
				return -1;
			}
			boolean o1t = o1.startsWith("atoms:"), o2t = o2.startsWith("atoms:");
			if(o1t) {
				if(o2t == false) {
					return 1;
				}
			} else {
				if(o2t) {
					return -1;
				}
			}
				
			return o1.compareToIgnoreCase(o2);
		}
	};
	
	/**
	 * Charge les locales accessibles ainsi que les droits de lecture et d'écriture
	 */
	private final class LocaleLoader implements RunnableClient {
		/**
		 * Runs as the body of a remote batch started by select(); it fills locales, writeLocales,
		 * readDefault and writeDefault, which the sub-modules read through the package-private
		 * fields.
		 */
		@Override
		public void runClient() throws Exception {
			try {
				locales = params.clientTranslator.getLocales();
			} catch(Exception ex) {
				params.showErrorMessage(main.owner, ex);
				// A failed locale fetch becomes an empty array so the default-locale rights below
				// are still queried.
				locales = new Locale[0];
			}
			boolean read = false, write = false;
			try {
				// One read-right check (level 1) per locale plus a final check with a null locale
				// for the default translation; the loop relies on results coming back in call
				// order, so index nb maps result to call.
				MethodCall[] calls = new MethodCall[locales.length + 1];
				for(int i = locales.length - 1 ; i >= 0 ; i--) {
					calls[i] = new MethodCall<Boolean>("hasRightOnLocale", locales[i], 1);
				}
				calls[locales.length] = new MethodCall<Boolean>("hasRightOnLocale", null, 1);
				MultipleSendIterator it = params.clientTranslator.multipleSend(calls);
				try {
					// nb counts results and pos compacts the readable locales in place; with [fr,
					// en, nl] and rights [true, false, true] the array becomes [fr, nl, nl], pos
					// is 2 and the copy below trims it to [fr, nl].
					int nb = 0, pos = 0;
					while(it.hasNext()) {
						MultipleSendIterator.Result res = it.next();
						if(res.getException() != null) {
							params.showErrorMessage(main.owner, res.getException());
							// Stopping at the first error leaves pos at the count so far, so
							// locales not yet answered are dropped and read stays false.
							break;
						}
						if(nb < locales.length) {
							if(((Boolean) res.getResult()).booleanValue()) {
								if(nb > pos) {
									locales[pos] = locales[nb];
								}
								pos++;
							}
						} else {
							read = ((Boolean) res.getResult()).booleanValue();
						}
						nb++;
					}
					if(pos < locales.length) {
						Locale[] data = new Locale[pos];
						System.arraycopy(locales, 0, data, 0, pos);
						locales = data;
					}
				} finally {
					it.close();
				}
				// writeLocales is indexed like the compacted locales array, so index i of both
				// refers to the same locale.
				writeLocales = new boolean[locales.length];
				if(read || locales.length > 0) {
					// The write-right batch (level 2) only covers locales already known readable,
					// and the default locale is asked only if it was readable.
					calls = new MethodCall[locales.length + (read ? 1 : 0)];
					for(int i = locales.length - 1 ; i >= 0 ; i--) {
						calls[i] = new MethodCall<Boolean>("hasRightOnLocale", locales[i], 2);
					}
					if(read) {
						calls[locales.length] = new MethodCall<Boolean>("hasRightOnLocale", null, 2);
					}
					it = params.clientTranslator.multipleSend(calls);
					try {
						int nb = 0;
						while(it.hasNext()) {
							MultipleSendIterator.Result res = it.next();
							if(res.getException() != null) {
								params.showErrorMessage(main.owner, res.getException());
								break;
							}
							if(nb < locales.length) {
								// If the loop stops on an error, the remaining entries keep their
								// initial false.
								writeLocales[nb] = ((Boolean) res.getResult()).booleanValue();
							} else {
								write = ((Boolean) res.getResult()).booleanValue();
							}
							nb++;
						}
					} finally {
						it.close();
					}
				}
				// The keyword node is attached only with read right on the group
				// "atoms:MM_KEYWORD"; removeFromParent drops it again when the right is gone on a
				// later select().
				if(params.clientTranslator.hasRightOnGroup("atoms:MM_KEYWORD", RightConstants.READ)) {
					medianode.add(mediakeywordnode);
				} else {
					mediakeywordnode.removeFromParent();
				}
			} catch(Exception ex) {
				params.showErrorMessage(main.owner, ex);
			}
			// The fields are assigned only after both batches, so any failure above leaves the
			// default-locale rights at false or at what was gathered before the error.
			readDefault = read;
			writeDefault = write;
		}
	}
	
	/**
	 * A single loader instance is reused by every select() call.
	 */
	private final LocaleLoader localeloader = new LocaleLoader();
	
	/**
	 * L'arbre des catégories
	 */
	private final JTree categories;
	
	/**
	 * Le modèle de l'arbre des catégories
	 */
	private final DefaultTreeModel categoriesmodel;
	
	/**
	 * Un verrou sur l'ensemble des groupes et des éléments de traduction
	 */
	private final Object treeLock = new Object();
	
	/**
	 * Le noeud racine fictif
	 */
	private final DefaultMutableTreeNode rootnode = new DefaultMutableTreeNode();
	
	/**
	 * Le noeud des libellés
	 */
	private final DefaultMutableTreeNode groupsnode;
	
	/**
	 * Le noeud des documents XML
	 */
	private final DefaultMutableTreeNode xmlnode;
	
	/**
	 * Le noeud des types de documents
	 */
	private final DefaultMutableTreeNode xmldocnode;
	
	/**
	 * Le noeud des catégories de documents
	 */
	private final DefaultMutableTreeNode xmlcatnode;
	
	/**
	 * Le noeud des documents média
	 */
	private final DefaultMutableTreeNode medianode;
	
	/**
	 * Le noeud des ressources média
	 */
	private final DefaultMutableTreeNode mediadocnode;
	
	/**
	 * Le noeud des catégories de documents média
	 */
	private final DefaultMutableTreeNode mediacatnode;

	/**
	 * Le noeud des mots-clés des documents média
	 */
	private final DefaultMutableTreeNode mediakeywordnode;
	
	/**
	 * Le sous-module
	 */
	private SubModule submodule;

	/**
	 * Les locales gérées
	 */
	Locale[] locales;

	/**
	 * Vrai s'il est possible de lire la locale de défaut
	 */
	boolean readDefault;

	/**
	 * Vrai s'il est possible d'écrire la traduction par défaut
	 */
	boolean writeDefault;

	/**
	 * Vrai s'il est possible d'écrire les traductions des locales
	 */
	boolean[] writeLocales;

	/**
	 * Les données utilisateurs des sous-modules
	 */
	Map<Class<? extends SubModule>, Map<String, Object>> submodulesParameters;
	
	/**
	 * Builds the fixed tree skeleton and starts with the empty sub-module; locales and rights stay
	 * unset until select() runs the loader.
	 */
	public ModuleTranslator(AbstractWindow parent) throws Exception {
		super(parent, I18n.AToms.tr("Traductions"), "TRANSLATOR", ToolkitHelper.getIcon("images/16x16/locate.png"), new String[] {
				"DELETE_CAT", "NEW_CAT", "FIND_DOC",
				"DELETE_DOC", "NEW_DOC", "OPEN", "RELOAD",
				"EXPORT", "IMPORT"});
		categoriesmodel = new DefaultTreeModel(rootnode);
		categories = new JTree(categoriesmodel);
		categories.setRootVisible(false);
		categories.setShowsRootHandles(false);
		categories.setAutoscrolls(true);
		categories.setEditable(false);
		categories.setExpandsSelectedPaths(true);
		// Single selection makes getNewLeadSelectionPath the only node valueChanged needs to look
		// at.
		categories.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		categories.getSelectionModel().addTreeSelectionListener(this);
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		renderer.setOpenIcon(ToolkitHelper.getIcon("images/16x16/folder.png"));
		renderer.setClosedIcon(ToolkitHelper.getIcon("images/16x16/folder_closed.png"));
		renderer.setLeafIcon(ToolkitHelper.getIcon("images/16x16/book.png"));
		categories.setCellRenderer(renderer);
		
		xmlnode = new DefaultMutableTreeNode(I18n.AToms.tr("Documents"));
		rootnode.add(xmlnode);
		xmlcatnode = new DefaultMutableTreeNode(I18n.AToms.tr("Catégorie"));
		xmlnode.add(xmlcatnode);
		xmldocnode = new DefaultMutableTreeNode(I18n.AToms.tr("Documents"));
		xmlnode.add(xmldocnode);
		
		medianode = new DefaultMutableTreeNode(I18n.AToms.tr("Média"));
		rootnode.add(medianode);
		mediacatnode = new DefaultMutableTreeNode(I18n.AToms.tr("Catégorie"));
		medianode.add(mediacatnode);
		mediadocnode = new DefaultMutableTreeNode(I18n.AToms.tr("Ressource"));
		medianode.add(mediadocnode);
		// Not added to medianode here; LocaleLoader attaches it when the keyword group is
		// readable.
		mediakeywordnode = new DefaultMutableTreeNode(I18n.AToms.tr("Mots-clés"));
		
		groupsnode = new DefaultMutableTreeNode(I18n.AToms.tr("Libellés statiques"));
		rootnode.add(groupsnode);
		
		submodule = SubModuleEmpty.singleton;
		// Kept for the module's lifetime and keyed by sub-module class, so each SubModule
		// constructor finds the user data left by an earlier instance of the same class.
		submodulesParameters = new HashMap<Class<? extends SubModule>, Map<String, Object>>();
	}
	
	@Override
	protected String getCategoryName() {
		return I18n.AToms.tr("Groupe"); 
	}
	
	@Override
	protected String getDocumentName() {
		return I18n.AToms.tr("traduction");
	}
	
	@Override
	protected ImageIcon getDocumentIcon(boolean small) {
		return ToolkitHelper.getIcon(small ? "images/16x16/text.png" : "images/32x32/text.png");
	}
	
	@Override
	protected String getCommandName(String command) {
		// Returns null for every command not listed, such as FIND_DOC, EXPORT and IMPORT.
		if("NEW_CAT".equals(command)) {
			return I18n.AToms.tr("Nouveau groupe");
		} else if("DELETE_CAT".equals(command)) {
			return I18n.AToms.tr("Supprimer le groupe");
		} else if("NEW_DOC".equals(command)) {
			return I18n.AToms.tr("Nouveau texte");
		} else if("DELETE_DOC".equals(command)) {
			return I18n.AToms.tr("Supprimer le texte");
		} else if("OPEN".equals(command)) {
			return I18n.AToms.tr("Éditer les traductions");
		} else if("RELOAD".equals(command)) {
			return I18n.AToms.tr("Recharger les traductions");
		}
		return null;
	}
	
	@Override
	protected void select() throws Exception {
		super.select();
		// Locales and rights are loaded before reload() so sub-modules created by the resulting
		// selection see current values.
		params.clientTranslator.multipleSend("getLocales", localeloader);
		
		TreePath selection = categories.getSelectionPath();
		if(selection == null) {
			reload();
		} else {
			Object last = selection.getLastPathComponent();
			if(last instanceof GroupNode) {
				// reload() replaces group and tag nodes with new objects, so the old node cannot
				// be reselected; its key is passed so reload() can return the matching new node.
				DefaultMutableTreeNode select = reload(((GroupNode) last).group, false);
				selectNode(select);
			} else if(last instanceof TagNode) {
				DefaultMutableTreeNode select = reload(((TagNode) last).tag, true);
				selectNode(select);
			} else {
				reload();
				// Branch nodes are created once and survive a reload, so the saved path still
				// points at live nodes.
				categories.setSelectionPath(selection);
			}
		}
		expandPaths();
	}
	
	private void expandPaths() {
		// Re-expands the three top branches, which the model reload collapses.
		categories.expandPath(new TreePath(new Object[] {rootnode, xmlnode}));
		categories.expandPath(new TreePath(new Object[] {rootnode, medianode}));
		categories.expandPath(new TreePath(new Object[] {rootnode, groupsnode}));
	}

	@Override
	protected boolean deselect(boolean windowclosing) {
		// Returns false when the current sub-module refuses to close, so the caller keeps this
		// module active.
		super.deselect(windowclosing);
		if(closeSubModule(null, windowclosing)) {
			submodule = SubModuleEmpty.singleton;
			updateComponents(getRightComponent(), getSearchComponentDocument());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds the full path from the node type: GroupNode under the groups branch, TagNode under
	 * the document types; anything else, including null, selects the groups branch itself.
	 */
	private void selectNode(DefaultMutableTreeNode select) {
		if(select instanceof GroupNode) {
			categories.setSelectionPath(new TreePath(new TreeNode[] {rootnode, groupsnode, select}));
		} else if(select instanceof TagNode) {
			categories.setSelectionPath(new TreePath(new TreeNode[] {rootnode, xmlnode, xmldocnode, select}));
		} else {
			categories.setSelectionPath(new TreePath(new TreeNode[] {rootnode, groupsnode}));
		}
	}
	
	/**
	 * Obtient les groupes affichés dans l'arbre
	 * 
	 * @return
	 * 		L'ensemble des groupes affichés dans l'arbre
	 */
	List<Code> getVisibleGroups() {
		// Every child of groupsnode is a GroupNode because reload() adds nothing else there; the
		// default group yields a Code with a null key and the label "<default>".
		List<Code> ret = new ArrayList<Code>(groupsnode.getChildCount());
		for(int i = 0 ; i < groupsnode.getChildCount() ; i++) {
			GroupNode node = (GroupNode) groupsnode.getChildAt(i);
			ret.add(new Code(node.group, node.toString()));
		}
		return ret;
	}
	
	private void reload() throws Exception {
		reload(null, false);
	}

	/**
	 * select is a group key or a document type depending on tag, and the result is the new node to
	 * select or null; document commands are disabled because no node is selected yet, and group
	 * commands depend only on admin status.
	 */
	private DefaultMutableTreeNode reload(String select, boolean tag) throws Exception {
		setEnabled("DELETE_CAT", params.isAdmin());
		setEnabled("NEW_CAT", params.isAdmin());
		setEnabled("DELETE_DOC", false);
		setEnabled("NEW_DOC", false);
		setEnabled("EXPORT", false);
		setEnabled("IMPORT", false);

		// Runs inside a remote batch and only fills newnodes and select; the tree is changed
		// afterwards on the caller's side under treeLock.
		class ReloadGroups implements RunnableClient {
			private List<GroupNode> newnodes;
			private DefaultMutableTreeNode select = null;
			private String selected;

			ReloadGroups(String select) {
				selected = select;
				newnodes = new ArrayList<GroupNode>();
			}

			@Override
			public void runClient() throws Exception {
				// The default group (null key) appears only with read right on it, and is
				// preselected when no group was requested.
				if(params.clientTranslator.hasRightOnGroup(null, RightConstants.READ)) {
					GroupNode gnode = new GroupNode(null, "<default>");
					newnodes.add(gnode);
					if(selected == null) {
						select = gnode;
					}
				}
				boolean skipall;
				if(params.isAdmin()) {
					skipall = false;
				} else {
					// Non-admins without read right on category "3" do not get the "atoms:" groups
					// listed.
					skipall = !params.clientTranslator.hasRightOnCategory("3", RightConstants.READ);
				}
				List<String> dynamic = params.clientTranslator.listGroups();
				Collections.sort(dynamic, 
						GROUP_SORTER);
				List<MethodCall<?>> calls = new ArrayList<MethodCall<?>>();
				for(String name : dynamic) {
					if(skipall && name.startsWith("atoms:")) {
						continue;
					}
					// setContinueOnError keeps one failed translation from stopping the batch;
					// labels are asked in the interface locale.
					calls.add(new MethodCall<String>("getTranslatedTextForGroup", name, I18n.AToms.getLocale()).setContinueOnError(true));
				}
				MultipleSendIterator msi = params.clientTranslator.multipleSend(calls);
				try {
					while(msi.hasNext()) {
						MultipleSendIterator.Result mres = msi.next();
						// The group key is read back from the call's first parameter; on error the
						// raw key is shown, and for admins a differing label gets the key
						// appended, e.g. "Orders (shop:orders)".
						String value, title = (String) mres.getMethod().parameters[0];
						if(mres.getException() != null) {
							mres.getException().printStackTrace();
							value = title;
						} else {
							value = (String) mres.getResult();
							if(params.isAdmin() && !title.equals(value)) {
								value += " (" + title + ')';
							}
						}
						GroupNode gnode = new GroupNode(title, value);
						newnodes.add(gnode);
						if(title.equals(selected)) {
							select = gnode;
						}
					}
				} finally {
					msi.close();
				}
			} 
		}

		ReloadGroups reloadGroups = new ReloadGroups(select); 
		// reloadGroups.newnodes is read below, after this call has run the batch.
		params.clientTranslator.multipleSend("reloadGroups", reloadGroups);

		synchronized(treeLock) {
			// Children are swapped under treeLock so valueChanged and the commands never see a
			// half-rebuilt group list.
			groupsnode.removeAllChildren();
			for(GroupNode gnode : reloadGroups.newnodes) {
				groupsnode.add(gnode);
			}
		}

		// Only translated types that also exist as a form tag are kept, with "moduleConfig" always
		// allowed; {a, b, moduleConfig} with forms {a} gives {a, moduleConfig}, in sorted order
		// since it is a TreeSet.
		Set<String> documenttypes = new TreeSet<String>(params.clientXML.listTranslatedDocumentTypes());
		List<FormItem> forms = params.clientXML.listForms(null, null, 1);
		Set<String> existing = new TreeSet<String>();
		for(FormItem form : forms) {
			existing.add(form.tag);
		}
		existing.add("moduleConfig"); 
		documenttypes.retainAll(existing);

		xmldocnode.removeAllChildren();
		// This local shadows the rootnode field; the null-tag node is shown as "*", is always
		// first, and is chosen when a tag selection without a name is requested.
		TagNode rootnode = new TagNode(null);
		if(tag && select == null) {
			reloadGroups.select = rootnode;
		}
		xmldocnode.add(rootnode);
		for(String doctype : documenttypes) {
			TagNode tagnode = new TagNode(doctype);
			xmldocnode.add(tagnode);
			// In tag mode the matching type replaces any group chosen by ReloadGroups.
			if(tag && doctype.equals(select)) {
				reloadGroups.select = tagnode;
			}
		}

		categoriesmodel.reload();
		return reloadGroups.select;
	}
	
	@Override
	protected boolean executeCommand(String command) throws Exception {
		boolean expand = false;
		if("DELETE_CAT".equals(command)) {
			synchronized(treeLock) {
				TreePath tp = categories.getSelectionPath();
				if(tp != null) {
					Object last = tp.getLastPathComponent();
					// Deletion only acts on a GroupNode; afterwards the groups branch is selected
					// because the deleted node no longer exists.
					if(last instanceof GroupNode) {
						String group = ((GroupNode) last).group;
						params.clientTranslator.deleteGroup(group);
						reload();
						categories.setSelectionPath(new TreePath(new TreeNode[] {rootnode, groupsnode}));
						expand = true;
					}
				}
			}
		} else if("NEW_CAT".equals(command)) {
			synchronized(treeLock) {
				TreePath tp = categories.getSelectionPath();
				if(tp != null) {
					Object last = tp.getLastPathComponent();
					// A group can only be created while the groups branch itself is selected;
					// cancelling the dialog gives null and does nothing.
					if(last == groupsnode) {
						String group = JOptionPane.showInputDialog(main.owner, I18n.AToms.tr("Entrez le nom du nouveau groupe"), I18n.AToms.tr("Nouveau groupe"), JOptionPane.INFORMATION_MESSAGE);
						if(group != null) {
							params.clientTranslator.createGroup(group);
							DefaultMutableTreeNode select = reload(group, false);
							selectNode(select);
							expand = true;
						}
					}
				}
			}
		} else {
			return submodule.executeCommand(command);
		}
		if(expand) {
			expandPaths();
		}
		return false;
	}
	
	@Override
	protected JComponent getLeftComponent() {
		return new JScrollPane(categories);
	}
	
	@Override
	protected JComponent getRightComponent() {
		return submodule.getRightComponent();
	}
	
	@Override
	protected JComponent getSearchComponentDocument() {
		return submodule.getSearchComponentDocument();
	}
	
	@Override
	protected void setSearchDocument(boolean set) {
		super.setSearchDocument(set);
		submodule.setSearchDocument(set);
	}

	@Override
	protected void updateSelection(Object[] selection) {
	}
	
	@Override
	protected Object[] getSelectedItems() {
		return null;
	}
	
	@Override
	public void valueChanged(TreeSelectionEvent e) {
		boolean changed = false;
		boolean deletegroup = false, addgroup = false, searchdocument = false;
		synchronized(treeLock) {
			Object sel = e.getNewLeadSelectionPath();
			if(sel != null) {
				sel = ((TreePath) sel).getLastPathComponent();
			}
			if(sel instanceof TagNode) {
				// An open XML sub-module is kept and only switched to the new document type; a
				// failed creation falls back to the empty sub-module and still counts as a change.
				if(submodule instanceof SubModuleXML) {
					if(!setDocType(e, (SubModuleXML) submodule, ((TagNode) sel).tag)) {
						return;
					}
				} else if(closeSubModule(e, false)) {
					try {
						submodule = new SubModuleXML(ModuleTranslator.this, ((TagNode) sel).tag);
						changed = true;
					} catch(Exception ex) {
						params.showErrorMessage(main.owner, ex);
						if(submodule != SubModuleEmpty.singleton) {
							changed = true;
							submodule = SubModuleEmpty.singleton;
						}
					}
				} else {
					return;
				}
				searchdocument = true;
			} else if(sel == xmlcatnode) {
				if(!(submodule instanceof SubModuleXMLCat)) {
					if(closeSubModule(e, false)) {
						submodule = new SubModuleXMLCat(ModuleTranslator.this);
						changed = true;
					} else {
						return;
					}
				}
			} else if(sel == mediadocnode) {
				if(!(submodule instanceof SubModuleMedia)) {
					if(closeSubModule(e, false)) {
						try {
							submodule = new SubModuleMedia(ModuleTranslator.this);
							changed = true;
						} catch(Exception ex) {
							params.showErrorMessage(main.owner, ex);
							if(submodule != SubModuleEmpty.singleton) {
								changed = true;
								submodule = SubModuleEmpty.singleton;
							}
						}
					} else {
						return;
					}
					// searchdocument is only set when the media sub-module is (re)created;
					// reselecting the node while it is active leaves FIND_DOC disabled.
					searchdocument = true;
				}
			} else if(sel == mediacatnode) {
				if(!(submodule instanceof SubModuleMediaCat)) {
					if(closeSubModule(e, false)) {
						submodule = new SubModuleMediaCat(ModuleTranslator.this);
						changed = true;
					} else {
						return;
					}
				}
			} else if(sel == mediakeywordnode) {
				if(!(submodule instanceof SubModuleMediaKeyword)) {
					if(closeSubModule(e, false)) {
						submodule = new SubModuleMediaKeyword(ModuleTranslator.this);
						changed = true;
					} else {
						return;
					}
				}
			} else if(sel instanceof GroupNode) {
				String group = ((GroupNode) sel).group;
				try {
					// MANAGE right on the group enables deletion; an open SubModuleTranslator just
					// loads the new group, and errors are shown while the flags keep the values
					// already set.
					if(params.clientTranslator.hasRightOnGroup(group, RightConstants.MANAGE)) {
						deletegroup = true;
					} else {
						deletegroup = false;
					}
					if(submodule instanceof SubModuleTranslator) {
						((SubModuleTranslator) submodule).loadGroup(group);
					} else if(closeSubModule(e, false)) {
						submodule = new SubModuleTranslator(ModuleTranslator.this, group);
						changed = true;
					} else {
						return;
					}
				} catch(Exception ex) {
					params.showErrorMessage(main.owner, ex);
				}
			} else {
				// Any other node, including a branch header, ends with the empty sub-module; on
				// the groups branch NEW_CAT follows the MANAGE right on category "2".
				if(sel == groupsnode) {
					try {
						if(params.clientTranslator.hasRightOnCategory("2", RightConstants.MANAGE)) {
							addgroup = true;
						} else {
							addgroup = false;
						}
					} catch(Exception ex) {
						params.showErrorMessage(main.owner, ex);
					}
				} else if(sel == xmldocnode) {
					categories.expandPath(e.getNewLeadSelectionPath());
					searchdocument = true;
				} else {
					searchdocument = true;
				}
				if(submodule != SubModuleEmpty.singleton) {
					if(closeSubModule(e, false)) {
						submodule = SubModuleEmpty.singleton;
						changed = true;
					} else {
						return;
					}
				}
			}
		}
		setEnabled("DELETE_CAT", deletegroup);
		setEnabled("NEW_CAT", addgroup);
		setEnabled("FIND_DOC", searchdocument);
		// OPEN is always disabled on a selection change.
		setEnabled("OPEN", false);
		
		// Panels are rebuilt only when the sub-module object was replaced.
		if(changed) {
			updateComponents(getRightComponent(), getSearchComponentDocument());
		}
	}
	
	/**
	 * Returns true only when the XML sub-module accepts the new type; on refusal or error the old
	 * path is reselected, which fires valueChanged again with that path.
	 */
	private boolean setDocType(TreeSelectionEvent e, SubModuleXML xml, String doctype) {
		try {
			if(xml.setDocType(doctype)) {
				return true;
			}
		} catch(Exception ex) {
			params.showErrorMessage(main.owner, ex);
		}
		categories.setSelectionPath(e.getOldLeadSelectionPath());
		return false;
	}
	
	/**
	 * Only SubModuleTranslationBase instances can refuse to close; with a null event, as from
	 * deselect, nothing is reselected on refusal.
	 */
	private boolean closeSubModule(TreeSelectionEvent e, boolean windowclosing) {
		if(submodule instanceof SubModuleTranslationBase) {
			if(((SubModuleTranslationBase) submodule).close(windowclosing)) {
				return true;
			} else {
				if(e != null) {
					categories.setSelectionPath(e.getOldLeadSelectionPath());
				}
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A null tag stands for the "*" node listed first under the document types.
	 */
	private static class TagNode extends DefaultMutableTreeNode {
		private final String tag;
		
		private TagNode(String tag) {
			super(tag == null ? "*" : tag);
			this.tag = tag;
		}
	}
	
	/**
	 * The group key is kept apart from the displayed label; it is null for the default group.
	 */
	private static class GroupNode extends DefaultMutableTreeNode {
		private final String group;
		
		private GroupNode(String group, String value) {
			super(value);
			this.group = group;
		}
	}
}
