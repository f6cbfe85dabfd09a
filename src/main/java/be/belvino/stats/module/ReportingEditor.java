/*
 * Edits a tree of report categories and SQL queries held in an XML document and writes it back as
 * an "atoms-reporting" document. loadFromDocument collects the usable database mappings, rebuilds
 * the tree from the root "category" element and shows the split pane. Each selection change goes
 * through valueChanged, which saves the open right-hand editor before building a CategoryEditor or
 * SQLEditor for the new node, or for the hidden root when nothing is selected. Editors write into
 * the node's user object: a Category keeps its name and flag as fields, and an SQL keeps its own
 * cloned element. getDocumentToSave flushes the open editor, then walks the tree.
 */
package be.belvino.stats.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.database.Database;
import be.belvino.editor.AbstractWindow;
import be.belvino.stats.module.sql.wizard.DatabasePanel;
import be.belvino.util.JDomHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.UUID;
import be.belvino.util.swing.CompositeIcon;
import be.belvino.util.swing.LabelPanel;
import be.belvino.util.swing.editor.HighlightTextPane;
import be.belvino.util.swing.editor.xml.XmlHighlighter;
import be.belvino.util.swing.task.ProgressDialog;
import be.belvino.util.swing.task.Task;
import be.belvino.xml.ui.player.AbstractEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ReportingEditor extends AbstractEditor implements TreeSelectionListener {
	/**
	 * Small overlay that the cell renderer draws in the bottom-right corner of the icon of any
	 * category or query marked hidden.
	 */
	private final ImageIcon ICON_HIDDEN=ToolkitHelper.getIcon("images/mini_password.gif");
	
	// panneau arborescence
	private final JTree tree;
	/**
	 * Every structural change (insert, move, delete) goes through this model so the JTree is
	 * notified; node-only edits use nodeChanged.
	 */
	private final DefaultTreeModel model;
	/**
	 * Invisible root holding a nameless Category; its children are the top-level entries written
	 * under the saved root "category" element.
	 */
	private final DefaultMutableTreeNode root;
	
	// panneau de droite
	private final JSplitPane split;
	/**
	 * Right-hand editor of the current selection, or null; it is always saved before being
	 * replaced or before the document is built.
	 */
	private ItemEditor editor;
	
	/**
	 * Database mappings accepted by loadFromDocument; they supply the datasource choices for new
	 * queries and the mapping ids used by the wizard.
	 */
	private final ArrayList<Mapping> mappings=new ArrayList<Mapping>();
	
	public ReportingEditor(Window owner) {
		this(owner,true);
	}
	
	public ReportingEditor(Window owner,boolean noClear) {
		super(owner,noClear);
		
		// The root's Category has a null name and is never saved through Category.save;
		// getDocumentToSave builds the top "category" element itself.
		root=new DefaultMutableTreeNode(new Category(null,false));
		tree=new JTree(model=new DefaultTreeModel(root));
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setAutoscrolls(true);
		tree.setExpandsSelectedPaths(true);
		tree.setScrollsOnExpand(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.getSelectionModel().addTreeSelectionListener(this);
		tree.setRowHeight(20);
		tree.addTreeSelectionListener(this);
		
		// rend l'arbre un peu plus joli...
		tree.setCellRenderer(new DefaultTreeCellRenderer(){
			{
				setOpenIcon(ToolkitHelper.getIcon("images/16x16/folder.png"));
				setClosedIcon(ToolkitHelper.getIcon("images/16x16/folder_closed.png"));
				setLeafIcon(ToolkitHelper.getIcon("images/16x16/page.png"));
			}
			
			@Override
			public Component getTreeCellRendererComponent(JTree tree,Object value,boolean sel,boolean expanded,boolean leaf,int row,boolean hasFocus) {
				super.getTreeCellRendererComponent(tree,value,sel,expanded,leaf,row,hasFocus);
				// Every node is cast to UserObject, so only Category or SQL instances may be
				// placed in the model.
				if(value instanceof DefaultMutableTreeNode) {
					UserObject uo=(UserObject)((DefaultMutableTreeNode)value).getUserObject();
		    		if(uo.isHidden()) {
		    			setIcon(new CompositeIcon(getIcon()).add(CompositeIcon.BOTTOM_RIGHT,ICON_HIDDEN));
		    		}
		    	}
				return this;
			}
		});
		
		// gère le clic à vide
		tree.addMouseListener(new MouseAdapter(){
    		@Override
    		public void mouseClicked(MouseEvent evt) {
    			// A click that hits no row clears the selection and shows the root's editor, which
    			// offers only the creation buttons.
    			if(tree.getPathForLocation(evt.getX(),evt.getY())==null) {
    				tree.clearSelection();
    				valueChanged(null);
    			}
    		}
		});
		
		// préparation du split
		JLabel label=new JLabel();
		// Initial right component that sets the split's preferred size to 640x480 until
		// valueChanged installs the first editor.
		label.setPreferredSize(new Dimension(640,480));
		split=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,new JScrollPane(tree),label);
		
		Utils.setFont(this,DatabasePanel.FONT);
	}
	
	@Override
	protected boolean isMinWidth() {
		return false;
	}
	
	@Override
	protected boolean isMinHeight() {
		return true;
	}
	
	@Override
	protected boolean isEmpty(Document doc) throws Exception {
		// Emptiness is judged from the loaded tree, not from the given document.
		return root.getChildCount()==0;
	}
	
	@Override
	protected void loadFromDocument(Document doc) throws Exception {
		// on vérifie les documents mappings disponibles
		Document mapDoc=params.clientXML.getMappings();
		if(mapDoc!=null) {
			// A mapping is kept only if its class is the Hybrid mapping and it names a datasource,
			// either directly or through a jdbc URL starting with "datasource:"; the jdbc
			// attribute is read only when the datasource attribute is absent.
			for(Element map:(List<Element>)mapDoc.getRootElement().getChildren("mapping")) {
				if(
						"be.belvino.xml.db.mapping.Hybrid".equals(map.getAttributeValue("class")) &&
						(map.getAttributeValue("datasource")!=null || map.getAttributeValue("jdbc").startsWith("datasource:"))
				) {
					mappings.add(new Mapping(map));
				}
			}
		}
		
		// tentative de chargement
		Element element=doc.getRootElement().getChild("category");
		// A document without a root "category" child leaves the tree empty; reload refreshes the
		// JTree either way.
		if(element!=null) loadContent(root,element);
		model.reload();
		
		// contruction de la fenêtre
		mainPanel.add(split,BorderLayout.CENTER);
		// Shows the root editor, since nothing is selected yet.
		valueChanged(null);
	}
	
	// charge récursivement dans le modèle
	private void loadContent(DefaultMutableTreeNode parent,Element parentElement) {
		// Walks children in document order: "category" becomes a branch and is recursed into,
		// "sql" becomes a leaf, and any other element is ignored.
		for(Element element:(List<Element>)parentElement.getChildren()) {
			if(element.getName().equals("category")) {
				DefaultMutableTreeNode node=new DefaultMutableTreeNode(new Category(element),true);
				parent.add(node);
				loadContent(node,element);
			}
			else if(element.getName().equals("sql")) {
				DefaultMutableTreeNode node=new DefaultMutableTreeNode(new SQL(element),false);
				parent.add(node);
			}
		}
	}
	
	@Override
	protected Document getDocumentToSave() throws Exception {
		// Flushes pending field edits into the selected user object; without it the last changes
		// would be missing from the saved document.
		if(editor!=null) editor.save();
		Element element=new Element("category");
		Enumeration e=root.children();
		while(e.hasMoreElements()) {
			DefaultMutableTreeNode child=(DefaultMutableTreeNode)e.nextElement();
			element.addContent(((UserObject)child.getUserObject()).save(child));
		}
		// Each top-level child saves itself recursively; a Category serializes its own subtree.
		return new Document(new Element("atoms-reporting").setAttribute("valid","true").addContent(element));
	}
	
	/**
	 * Called by the selection listener and directly with null. Saving the old editor first keeps
	 * the edits of the node being left; with no selection the root is edited.
	 */
	public void valueChanged(TreeSelectionEvent evt){
		if(editor!=null) {
			editor.save();
			editor=null;
		}
		DefaultMutableTreeNode node=null;
		TreePath path=tree.getSelectionPath();
		if(path!=null) node=(DefaultMutableTreeNode)path.getLastPathComponent();
		if(node==null) node=root;
		UserObject uo=(UserObject)node.getUserObject();
		if(uo instanceof Category) editor=new CategoryEditor(node,(Category)uo);
		else if(uo instanceof SQL) editor=new SQLEditor(node,(SQL)uo);
		if(editor!=null) Utils.setFont(editor,DatabasePanel.FONT);
		// Replacing the right component drops the old editor panel; only its saved state in the
		// user object survives.
		split.setRightComponent(editor);
	}
	
	class Mapping {
		final int id;
		final String alias;
		final String tag;
		final String table;
		final String key;
		final String datasource;
		
		/**
		 * For a jdbc value such as "datasource:pool:sales", the "datasource:" prefix is stripped
		 * to give "pool:sales" and the text after the first colon gives "sales"; with no further
		 * colon, indexOf returns -1 and the whole remainder is kept.
		 */
		Mapping(Element element) {
			// The id is later passed to getMappingInfos and written as the "mapped" attribute on
			// key columns.
			id=Integer.parseInt(element.getAttributeValue("id"));
			alias=element.getAttributeValue("alias");
			tag=element.getAttributeValue("tag");
			table=element.getAttributeValue("table");
			key=element.getAttributeValue("key");
			String ds=element.getAttributeValue("datasource");
			if(ds!=null) datasource=ds;
			else {
				// sinon, le datasource est extrait de l'URL jdbc
				String tmp=element.getAttributeValue("jdbc").substring("datasource:".length());
				datasource=tmp.substring(tmp.indexOf(':')+1);
			}
		}
	}
	
	/**
	 * Common frame for both editors: fields in the centre, buttons at the bottom. Subclasses fill
	 * both and implement save, which writes the fields back into the node's user object.
	 */
	private abstract class ItemEditor extends JPanel {
		// composants de base pour l'éditeur
		protected final DefaultMutableTreeNode node; // le noeud correspondant à l'élément
		protected final LabelPanel main=new LabelPanel();
		protected final JPanel buttons=new JPanel(new FlowLayout(FlowLayout.CENTER));
		
		ItemEditor(DefaultMutableTreeNode node) {
			super(new BorderLayout());
			this.node=node;
			add(main,BorderLayout.CENTER);
			add(buttons,BorderLayout.SOUTH);
			// The root cannot be moved or deleted, so these buttons exist only for real entries.
			if(node!=root) {
				// on peut réordonner l'élément
				JButton button;
				buttons.add(button=new JButton(ToolkitHelper.getIcon("images/up16.gif")));
				button.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent evt) {
						DefaultMutableTreeNode parent=(DefaultMutableTreeNode)node.getParent();
						int index=parent.getIndex(node);
						// Moving up swaps with the previous sibling, e.g. index 2 is removed and
						// reinserted at 1; reselecting the node rebuilds its editor through
						// valueChanged.
						if(index>0) {
							model.removeNodeFromParent(node);
							model.insertNodeInto(node,parent,index-1);
							tree.setSelectionPath(new TreePath(node.getPath()));
						}
					}
				});
				buttons.add(button=new JButton(ToolkitHelper.getIcon("images/down16.gif")));
				button.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent evt) {
						DefaultMutableTreeNode parent=(DefaultMutableTreeNode)node.getParent();
						int index=parent.getIndex(node);
						// Mirror of the up button; the last child (index == childCount-1) stays in
						// place.
						if(index<parent.getChildCount()-1) {
							model.removeNodeFromParent(node);
							model.insertNodeInto(node,parent,index+1);
							tree.setSelectionPath(new TreePath(node.getPath()));
						}
					}
				});
				buttons.add(button=new JButton("Supprimer"));
				button.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent evt) {
						if(JOptionPane.showConfirmDialog(
								(JButton)evt.getSource(),
								I18n.AToms.tr("Confirmez-vous la suppression ?"),
								I18n.AToms.tr("Supprimer"),
								JOptionPane.YES_NO_OPTION
						)==JOptionPane.YES_OPTION) model.removeNodeFromParent(node);
					}
				});
			}
		}
		
		/**
		 * Must copy the widget state into the user object; called before switching editors and
		 * before building the saved document.
		 */
		abstract void save();
	}
	
	private final class CategoryEditor extends ItemEditor {
		// informations
		private final Category category;
		// composants graphiques
		private final JTextField tfName=new JTextField();
		private final JCheckBox cbHidden=new JCheckBox(I18n.AToms.tr("non visible"));
		
		CategoryEditor(DefaultMutableTreeNode node,Category category) {
			super(node);
			this.category=category;
			
			// la racine n'a pas de nom éditable
			if(node!=root) {
				tfName.setText(category.name);
				cbHidden.setSelected(category.isHidden());
				
				main.add(new JLabel(I18n.AToms.tr("Nom :")),false).add(tfName,true);
				main.add(new JLabel(I18n.AToms.tr("Caché :")),false).add(cbHidden,true);
				main.fill();
			}
			
			// boutons
			JButton button;
			buttons.add(button=new JButton(I18n.AToms.tr("Nouvelle catégorie")));
			button.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt) {
					// New categories are appended as the last child of the edited node and
					// selected right away so their editor opens.
					DefaultMutableTreeNode child=new DefaultMutableTreeNode(new Category(I18n.AToms.tr("Nouvelle catégorie"),false),true);
					model.insertNodeInto(child,node,node.getChildCount());
					tree.setSelectionPath(new TreePath(child.getPath()));
					valueChanged(null);
				}
			});
			
			// Without any accepted mapping there is no datasource to query, so the query button is
			// not offered.
			if(!mappings.isEmpty()) {
				// si on a des mappings, on peut créer des requêtes
				buttons.add(button=new JButton(I18n.AToms.tr("Nouvelle requête")));
				button.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent evt) {
						// The TreeSet removes duplicate datasources and sorts them; mappings is
						// not empty here, so objs[0] exists.
						TreeSet<String> treeSet=new TreeSet<String>();
						for(final Mapping mapping:mappings) {
							treeSet.add(mapping.datasource);
						}
						
						String datasource=null;
						Object[] objs=treeSet.toArray();
						// With a single distinct datasource no dialog is shown; otherwise a
						// cancelled dialog returns null and no query is created.
						if(objs.length==1) datasource=(String)objs[0];
						else {
							datasource=(String)JOptionPane.showInputDialog(
									ReportingEditor.this,
									I18n.AToms.tr("Choisissez une base de données :"),
									I18n.AToms.tr("Nouvelle requête"),
									JOptionPane.QUESTION_MESSAGE,
									null,
									objs,
									objs[0]
							);
						}
						
						if(datasource!=null) {
							// The new SQL element already has a "wizard" child, so the query opens
							// in assisted mode.
							DefaultMutableTreeNode child=new DefaultMutableTreeNode(new SQL(I18n.AToms.tr("Nouvelle requête"),datasource),false);
							model.insertNodeInto(child,node,node.getChildCount());
							tree.setSelectionPath(new TreePath(child.getPath()));
							valueChanged(null);
						}
					}
				});
			}
		}
		
		@Override
		void save() {
			// A nodeChanged call is needed because the tree shows the name through toString and
			// the hidden overlay through isHidden.
			category.name=tfName.getText().trim();
			category.hidden=cbHidden.isSelected();
			model.nodeChanged(node);
		}
	}
	
	private final class SQLEditor extends ItemEditor implements ItemListener {
		// informations
		private final SQL sql;
		// composants graphiques
		private final JComboBox cbSource;
		private final JTextField tfName;
		private final JCheckBox cbHidden;
		private final JTextArea taSQL;
		private final JRadioButton rb1;
		private final JRadioButton rb2;
		private final JButton bWizard;
		private final JButton bTest;
		private final JButton bParams;
		// ignore les changements de sélection pendant update()
		private volatile boolean locked;
		
		SQLEditor(DefaultMutableTreeNode node,SQL sql) {
			super(node);
			this.sql=sql;
			
			tfName=new JTextField();
			taSQL=new JTextArea(12,0);
			taSQL.setWrapStyleWord(true);
			taSQL.setLineWrap(true);
			cbHidden=new JCheckBox(I18n.AToms.tr("non visible"),sql.isHidden());
			ButtonGroup bg=new ButtonGroup();
			rb1=new JRadioButton(I18n.AToms.tr("Manuel"));
			rb1.addItemListener(this);
			bg.add(rb1);
			rb2=new JRadioButton(I18n.AToms.tr("Assisté"));
			rb2.addItemListener(this);
			bg.add(rb2);
			bWizard=new JButton(I18n.AToms.tr("Démarrer l'assistant"));
			bTest=new JButton(I18n.AToms.tr("Sauver et tester"));
			bParams=new JButton(I18n.AToms.tr("Paramètres"));
			
			tfName.setText(sql.element.getAttributeValue("name"));
			taSQL.setText(sql.element.getChildTextTrim("request"));
			
			TreeSet<String> treeSet=new TreeSet<String>();
			for(final Mapping mapping:mappings) {
				treeSet.add(mapping.datasource);
			}
			// Same sorted, duplicate-free datasource list as the new-query dialog.
			cbSource=new JComboBox(treeSet.toArray());
			String currentSource=sql.element.getChildTextTrim("datasource");
			// For this non-editable combo, a stored datasource that is not in the list leaves the
			// first entry selected.
			if(currentSource!=null) cbSource.setSelectedItem(currentSource);
			
			JPanel pannel=new JPanel(new FlowLayout(FlowLayout.LEFT));
			pannel.add(rb1);
			pannel.add(rb2);
			pannel.add(bWizard);
			
			main.add(new JLabel(I18n.AToms.tr("Nom :")),false).add(tfName,true);
			main.add(new JLabel(I18n.AToms.tr("Caché :")),false).add(cbHidden,true);
			main.add(new JLabel(I18n.AToms.tr("Base de données :")),false).add(cbSource,true);
			main.add(new JLabel(I18n.AToms.tr("Requête SQL :")),false).add(new JScrollPane(taSQL),true,true);
			main.add(new JLabel(I18n.AToms.tr("Mode :")),false).add(pannel,true);
			main.add(new JLabel(I18n.AToms.tr("Prévisualisation :")),false).add(bTest,false);
			main.add(new JLabel(I18n.AToms.tr("Paramètres :")),false).add(bParams,false);
			main.fill();
			
			// listeners
			bWizard.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt) {
					try {
						// The Wizard constructor shows a modal dialog and only returns once it is
						// closed; setup errors such as a missing mapping are reported here.
						new Wizard();
					}
					catch(Exception e) {
						params.showErrorMessage(SQLEditor.this,e);
					}
				}
			});
			
			bTest.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt) {
					try {
						// Saves the whole document first so the reporting module can find this
						// query by its id.
						if(isEditable()) ReportingEditor.this.save();
						final ModuleReporting module=(ModuleReporting)params.getMainFrame().getModule("REPORTING",null,true);
						if(module==null) throw new IllegalStateException("Module reporting not loaded");
						module.initialize();
						// the module re-reads its reports, so that it knows the one just saved
						params.clientXML.multipleSend(module);
						// The reporting object is built for the current document idd and the
						// query's "id" attribute, with a minimal parameter object whose reload and
						// setEnabled callbacks do nothing.
						final AbstractReporting reporting=module.getOwnReporting(new ReportingParams(){
							public Document createDocument(String docName) {
								return new Document(new Element(docName));
							}
							
				            public boolean hasPreview() {
				            	return false;
				            }
				            
							public ModuleReporting getModule() {
								return module;
							}
							
							public Params getParams() {
								return params;
							}
							
							public void reload(boolean incremental) {
								// ignoré
							}
							
							public void setEnabled(String path,boolean enabled) {
								// ignoré
							}
							
							public Window getWindow() {
								return params.getMainFrame().owner;
							}
							
							public AbstractWindow getMainWindow() {
								return params.getMainFrame();
							}
						},idd,sql.element.getAttributeValue("id"));
						// The mask keeps the low 24 bits of idd, e.g. 0x12345678 gives 0x345678,
						// passed as "3430008".
						reporting.addDefParam("ATOMS-CURRENT",String.valueOf(idd&0xffffff));
						// The query runs in the task of a progress dialog; the returned table is
						// then shown in a modal dialog with a single close button.
						JTable table=ProgressDialog.execute(Utils.getFirstWindow(ReportingEditor.this),new Task<JTable>(){
							public String getTitle() {
								return "Reporting";
							}
							
							public String getStatus() {
								return I18n.AToms.tr("Chargement en cours");
							}
							
							public float getProgress() {
								return -1;
							}
							
							public JTable execute() throws Exception {
								reporting.executeAndWait();
								return reporting.getTable();
							}
						});
						
						final JDialog dialog=new JDialog(Utils.getFirstDialog(ReportingEditor.this),true);
						dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
						dialog.getContentPane().setLayout(new BorderLayout());
						dialog.getContentPane().add(new JScrollPane(table),BorderLayout.CENTER);
						JPanel buts=new JPanel(new FlowLayout(FlowLayout.RIGHT));
						dialog.getContentPane().add(buts,BorderLayout.SOUTH);
						JButton button=new JButton(I18n.AToms.tr("Fermer"));
						buts.add(button);
						button.addActionListener(new ActionListener(){
							public void actionPerformed(ActionEvent evt) {
								dialog.dispose();
							}
						});
						
						dialog.pack();
						dialog.setLocationRelativeTo(null);
						dialog.setVisible(true);
					}
					catch(Exception e) {
						params.showErrorMessage(SQLEditor.this,e);
					}
				}
			});
			
			bParams.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt) {
					// A "params" child is created on first use and stays even if the dialog is
					// cancelled.
					Element element=sql.element.getChild("params");
					if(element==null) {
						sql.element.addContent(element=new Element("params"));
					}
					
					// dialog
					final JDialog dialog=new JDialog(Utils.getFirstDialog(ReportingEditor.this),true);
					dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
					dialog.getContentPane().setLayout(new BorderLayout());
					final XmlHighlighter highlighter=new XmlHighlighter();
					HighlightTextPane editor=new HighlightTextPane(highlighter);
					// The user edits a pretty-printed copy; the stored element changes only when
					// OK succeeds.
					editor.setText(new XMLOutputter(Format.getPrettyFormat()).outputString(element));
					editor.setEditable(true);
					dialog.getContentPane().add(new JScrollPane(editor),BorderLayout.CENTER);
					JPanel buts=new JPanel(new FlowLayout(FlowLayout.RIGHT));
					dialog.getContentPane().add(buts,BorderLayout.SOUTH);
					JButton button;
					buts.add(button=new JButton(I18n.AToms.tr("OK")));
					button.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent evt) {
							try {
								// The typed text must parse and have "params" as root; its
								// children then replace the old content of the stored element.
								Element element=highlighter.getDocument(false).getRootElement();
								if(!element.getName().equals("params")) throw new IllegalStateException("params expected");
								Element tmp=sql.element.getChild("params");
								tmp.removeContent();
								JDomHelper.moveContent(element,tmp);
								dialog.dispose();
							}
							catch(Exception ex) {
								// On any failure the dialog stays open and shows the highlighter's
								// parse errors or a generic message.
								String tmp=highlighter.getErrors();
								if(tmp==null) tmp=I18n.AToms.tr("document non valide");
								JOptionPane.showMessageDialog(dialog,tmp,I18n.AToms.tr("XML non valide"),JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					buts.add(button=new JButton(I18n.AToms.tr("Annuler")));
					button.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent evt) {
							dialog.dispose();
						}
					});
					
					dialog.pack();
					dialog.setLocationRelativeTo(null);
					dialog.setVisible(true);
				}
			});
			
			// Sets the mode controls from the presence of a "wizard" child before the panel is
			// shown.
			update();
		}
		
		@Override
		void save() {
			String name=tfName.getText().trim();
			// A blank name removes the attribute, and toString then falls back to the id.
			if(name.length()==0) sql.element.removeAttribute("name");
			else sql.element.setAttribute("name",name);
			if(cbHidden.isSelected()) sql.element.setAttribute("hidden","true");
			else sql.element.removeAttribute("hidden");
			
			Object source=cbSource.getSelectedItem();
			// The datasource is written only when the combo is enabled, i.e. in manual mode with
			// more than one choice; otherwise the stored value stays unchanged.
			if(cbSource.isEnabled() && source!=null) {
				Element sourceElement=sql.element.getChild("datasource");
				if(sourceElement==null) {
					sql.element.addContent(sourceElement=new Element("datasource"));
				}
				sourceElement.setText(source.toString());
			}
			
			Element requestElement=sql.element.getChild("request");
			if(requestElement==null) {
				sql.element.addContent(requestElement=new Element("request"));
			}
			// xml:space="preserve" asks XML processors to keep the query's line breaks and
			// indentation.
			requestElement.setAttribute("space","preserve",Namespace.XML_NAMESPACE);
			String request=taSQL.getText();
			// Text is rewritten only when it differs after trimming, so whitespace-only edits keep
			// the stored text as it was.
			if(!requestElement.getText().trim().equals(request.trim())) requestElement.setText(request);
		}
		
		/**
		 * Assisted mode (a "wizard" child exists) locks the SQL text and the datasource and
		 * enables the wizard button; manual mode does the reverse.
		 */
		private void update() {
			locked=true;
			try {
				if(sql.element.getChild("wizard")!=null) {
					rb1.setSelected(false);
					rb2.setSelected(true);
					taSQL.setEditable(false);
					bWizard.setEnabled(true);
					cbSource.setEnabled(false);
				}
				else {
					rb1.setSelected(true);
					rb2.setSelected(false);
					taSQL.setEditable(true);
					bWizard.setEnabled(false);
					cbSource.setEnabled(cbSource.getModel().getSize()>1);
				}
			}
			finally {
				locked=false;
			}
		}
		
		public void itemStateChanged(ItemEvent evt) {
			// Only selections count; the deselection event of the other radio button is ignored.
			if(locked) return;
			if(evt.getStateChange()==ItemEvent.SELECTED) {
				if(evt.getSource()==rb1) {
					if(JOptionPane.showConfirmDialog(
							rb1,
							I18n.AToms.tr("Souhaitez-vous passer en mode manuel ?\nAttention, cette opération n'est pas réversible."),
							I18n.AToms.tr("Mode manuel"),
							JOptionPane.YES_NO_OPTION
					)==JOptionPane.YES_OPTION) {
						Element tmp=sql.element.getChild("wizard");
						// Dropping the wizard child is what turns the query into manual mode;
						// after refusal, update() below puts the radio buttons back to assisted.
						if(tmp!=null) tmp.detach();
					}
				}
				else if(evt.getSource()==rb2) {
					if(JOptionPane.showConfirmDialog(
							rb1,
							I18n.AToms.tr("Souhaitez-vous passer en mode assisté ?\nAttention, vous ne conserverez pas la requête actuelle."),
							I18n.AToms.tr("Mode assisté"),
							JOptionPane.YES_NO_OPTION
					)==JOptionPane.YES_OPTION) {
						// The current SQL text is cleared here and reaches the request element at
						// the next save.
						taSQL.setText("");
						if(sql.element.getChild("wizard")==null) sql.element.addContent(new Element("wizard"));
						// démarre l'assistant plus tard sur le thread AWT
						SwingUtilities.invokeLater(new Runnable(){
							public void run() {
								bWizard.doClick();
							}
						});
					}
				}
				// Re-syncs the controls with the element, whether the user confirmed or refused.
				update();
			}
		}
		
		private class Wizard extends JDialog {
			private final DatabasePanel panel;
			
			Wizard() throws Exception {
				super(Utils.getFirstFrame(ReportingEditor.this),I18n.AToms.tr("Assistant de requêtes SQL"),true);
				setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				
				// construction de la base de données externe
				Document doc=null;
				// The first mapping whose datasource equals the selected combo entry provides the
				// database description.
				Object o=cbSource.getSelectedItem();
				for(Mapping mapping:mappings) {
					if(mapping.datasource.equals(o)) {
						doc=params.clientXML.getMappingInfos(mapping.id);
						break;
					}
				}
				if(doc==null) throw new IllegalStateException("mapping not found for "+o);
				
				// marque les colonnes clés des tables mappées
				Element tables=doc.getRootElement().getChild("tables");
				// Only entries of type TABLE are checked; a column named as a mapping's key in
				// that mapping's table gets a "mapped" attribute holding the mapping id.
				for(Element table:(List<Element>)tables.getChildren("table")) {
					if(!table.getAttributeValue("type").equals("TABLE")) continue;
					String name=table.getAttributeValue("name");
					for(Mapping mapping:mappings) {
						if(mapping.table!=null && mapping.table.equals(name) && mapping.key!=null) {
							for(Element column:(List<Element>)table.getChildren("column")) {
								if(mapping.key.equals(column.getAttributeValue("name"))) {
									System.out.println("mappé: "+mapping.table+"."+mapping.key);
									column.setAttribute("mapped",String.valueOf(mapping.id));
								}
							}
						}
					}
				}
				
				getContentPane().setLayout(new BorderLayout());
				panel=new DatabasePanel(new Database(doc));
				// The panel is restored from the saved wizard state of this query.
				panel.load(sql.element.getChild("wizard"));
				JTabbedPane tree=panel.getTabs();
				final JSplitPane split=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,tree,new JScrollPane(panel));
				getContentPane().add(split,BorderLayout.CENTER);
				getContentPane().add(split,BorderLayout.CENTER);
				getContentPane().add(new JScrollPane(panel.getSQLComponent()),BorderLayout.NORTH);
				
				// boutons OK et annuler
				JPanel pannel=new JPanel(new FlowLayout(FlowLayout.CENTER));
				JButton button;
				pannel.add(button=ToolkitHelper.createButton("OK"));
				button.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent evt) {
						// The wizard state returned by the panel replaces any previous "wizard"
						// child of the query.
						Element element=panel.save();
						
						// enregistrement du wizard
						Element tmp=sql.element.getChild("wizard");
						if(tmp!=null) tmp.detach();
						sql.element.addContent(element);
						
						// la requête à utiliser
						String request=panel.getSQLComponent().getText();
						taSQL.setText(request);
						
						// la requête elle-même dans l'élément request
						Element reqElement=sql.element.getChild("request");
						if(reqElement==null) sql.element.addContent(reqElement=new Element("request"));
						reqElement.setAttribute("space","preserve",Namespace.XML_NAMESPACE);
						// Same trimmed comparison and xml:space rule as SQLEditor.save, so the
						// stored request matches the text area.
						if(!reqElement.getText().trim().equals(request.trim())) reqElement.setText(request);
						
						// reporte le mapping et l'identifiant de document s'ils sont fournis
						String mapping=element.getAttributeValue("mapping");
						String idd=element.getAttributeValue("idd");
						// The request keeps the "mapping" and "idd" attributes only when the
						// wizard supplies both; otherwise both are removed.
						if(mapping!=null && idd!=null) {
							reqElement.setAttribute("mapping",mapping);
							reqElement.setAttribute("idd",idd);
						}
						else {
							reqElement.removeAttribute("mapping");
							reqElement.removeAttribute("idd");
						}
						
						dispose();
					}
				});
				pannel.add(button=ToolkitHelper.createButton("CANCEL"));
				button.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent evt) {
						dispose();
					}
				});
				getContentPane().add(pannel,BorderLayout.SOUTH);
				
				Utils.setFont(this,DatabasePanel.FONT);
				Utils.pack(this,false,false);
				
				// Queued before the modal setVisible blocks, so the 33% divider is set from the
				// dialog's event loop once the dialog is showing.
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						split.setDividerLocation(0.33);
					}
				});
				
				setVisible(true);
			}
		}
	}
	
	private static abstract class UserObject {
		/**
		 * Returns a new element for the node; Category uses the node to reach its children, SQL
		 * ignores it.
		 */
		abstract Element save(DefaultMutableTreeNode node);
		abstract boolean isHidden();
	}
	
	private final static class Category extends UserObject {
		// contenu
		String name;
		boolean hidden;
		
		Category(Element element) {
			// Only the exact value "true" marks a category as hidden.
			this(element.getAttributeValue("name"),"true".equals(element.getAttributeValue("hidden")));
		}
		
		Category(String name,boolean hidden) {
			super();
			this.name=name;
			this.hidden=hidden;
		}
		
		boolean isHidden() {
			return hidden;
		}
		
		@Override
		public String toString() {
			// Text shown by the tree renderer for this node.
			return name;
		}
		
		Element save(DefaultMutableTreeNode node) {
			// Children are saved in tree order, so moves made with the up and down buttons appear
			// in the document.
			Element element=new Element("category").setAttribute("name",name);
			if(hidden) element.setAttribute("hidden","true");
			Enumeration e=node.children();
			while(e.hasMoreElements()) {
				DefaultMutableTreeNode child=(DefaultMutableTreeNode)e.nextElement();
				element.addContent(((UserObject)child.getUserObject()).save(child));
			}
			return element;
		}
	}
	
	private final static class SQL extends UserObject {
		final Element element;
		
		SQL(Element element) {
			super();
			// The clone detaches the query from the loaded document, so the node owns an element
			// that editors can change freely.
			this.element=(Element)element.clone();
		}
		
		SQL(String name,String datasource) {
			super();
			// The id is UUID.get() in base 36 (Character.MAX_RADIX), e.g. 1295 gives "zz"; the
			// "wizard" child makes new queries start in assisted mode.
			element=new Element("sql").setAttribute("name",name).setAttribute("id",Long.toString(UUID.get(),Character.MAX_RADIX)).addContent(new Element("datasource").setText(datasource)).addContent(new Element("request")).addContent(new Element("wizard"));
		}

		boolean isHidden() {
			return "true".equals(element.getAttributeValue("hidden"));
		}
		
		@Override
		public String toString() {
			String name=element.getAttributeValue("name");
			// Names that are missing or only whitespace show the id instead.
			if(name==null || name.trim().length()==0) name=element.getAttributeValue("id");
			return name;
		}
		
		Element save(DefaultMutableTreeNode node) {
			// A copy is returned because a JDOM element has only one parent; adding the node's own
			// element to the new document would fail or detach it from the node.
			return (Element)element.clone();
		}
	}
}
