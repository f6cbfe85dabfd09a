/*
 * Modal dialog that files a list of documents into the categories of a chosen classifier. Choosing
 * a classifier in the combo rebuilds the category tree from that classifier's categories. Find
 * asks the server for the best categories of the one selected document, keeps them in map so the
 * tree renderer can draw their ranks, and selects the best one. Add links the selected documents
 * to the selected categories and can then drop them from the list. Add all does the same for every
 * document, using each one's top match. check() keeps the buttons and the preview in step with
 * both selections, and next() selects the first remaining row and triggers Find.
 */
package be.belvino.classifier;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.remote.RunnableClient;
import be.belvino.users.RightConstants;
import be.belvino.util.Item;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.MapIntInt;
import be.belvino.util.data.SetInt;
import be.belvino.util.swing.TextIcon;
import be.belvino.xml.edit.module.AbstractItemXML;
import be.belvino.xml.edit.module.Category;
import be.belvino.xml.edit.module.CategoryTree;
import be.belvino.xml.edit.module.ColoredTreeCellRenderer;
import be.belvino.xml.edit.module.PreviewPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ModuleClassifier extends JDialog implements ItemListener, ActionListener, TreeSelectionListener, ListSelectionListener{
  
  /**
   * Index 0 cancels, 1 keeps the documents in the list, 2 removes them and deletes their link to
   * idc0, and 3 only removes them. The texts are only marked here and are translated when the
   * question is shown.
   */
  private static final String[] OPTIONS = {
    I18n.AToms.marktr("Annuler"),
    I18n.AToms.marktr("Ne pas retirer de la liste"),
    I18n.AToms.marktr("Retirer de la liste et supprimer les liens de départ"),
    I18n.AToms.marktr("Retirer seulement de la liste")
  };
  /**
   * Because this is static, the last choice is kept for later dialogs in the same JVM and becomes
   * the preselected answer; it starts at 3.
   */
  private static int option = 3;
  
  /**
   * Returns false without opening anything when the service has no classifiers. Otherwise the
   * constructor shows the modal dialog, so true is returned only after it closes. An owner that is
   * neither a Dialog nor a Frame, null included, throws IllegalStateException.
   */
  public static boolean open(Window owner, Params params, int idc, AbstractItemXML[] docIDDs)throws Exception{
    final String[] classifiers = params.clientClassifier.getClassifiers();
    if(classifiers == null || classifiers.length == 0){
      JOptionPane.showMessageDialog(owner, I18n.AToms.tr("Aucune catégorie de classement"));
      return false;
    }
    if(owner instanceof Dialog)new ModuleClassifier((Dialog)owner, params, idc, classifiers, docIDDs);
    else if(owner instanceof Frame)new ModuleClassifier((Frame)owner, params, idc, classifiers, docIDDs);
    else throw new IllegalStateException("invalid owner " + owner);
    return true;
  }
  
  private final ImageIcon ICON_SHORTCUT = ToolkitHelper.getIcon("images/mini_shortcut.gif");
  
  private final Params params;
  /**
   * Category the documents are listed from. When a moved document is a link, its link to this
   * category is removed.
   */
  private final int idc0;
  private JComboBox combo;
  private JScrollPane spt;
  private CategoryTree tree;
  private AbstractTableModel model;
  private JTable table;
  private JButton bFind, bAdd, bAddAll, bClose, bReset;
  private String classe;
  /**
   * Category ids of the current classifier. Add only links through a tree path whose node or an
   * ancestor is in this set.
   */
  private SetInt categories;
  /**
   * Working copy backing the table model; rows are removed from it as documents are filed.
   */
  private ArrayList<AbstractItemXML> documents;
  /**
   * Category id to Result of the last Find, read by the renderer to draw ranks. It is emptied when
   * the table selection changes and before Add all.
   */
  private final HashMap<Integer, InterfaceClassifier.Result> map = new HashMap<Integer, InterfaceClassifier.Result>();
  private ColoredTreeCellRenderer renderer;
  private PreviewPanel previewPanel;
  
  /**
   * super(owner, true) makes the dialog modal. Since init ends with setVisible(true), construction
   * blocks until the dialog is closed.
   */
  private ModuleClassifier(Dialog owner, Params params, int idc0, String[] classifiers, AbstractItemXML[] docIDDs)throws Exception{
    super(owner, true);
    this.params = params;
    this.idc0 = idc0;
    init(classifiers, docIDDs);
  }
  
  private ModuleClassifier(Frame owner, Params params, int idc0, String[] classifiers, AbstractItemXML[] docIDDs)throws Exception{
    super(owner, true);
    this.params = params;
    this.idc0 = idc0;
    init(classifiers, docIDDs);
  }
  
  private void init(String[] classifiers, AbstractItemXML[] docIDDs)throws Exception{
    setTitle(I18n.AToms.tr("Classement automatique"));
    
    getContentPane().setLayout(new BorderLayout());
    {//>>>north
      final JPanel panelNorth = new JPanel(new BorderLayout());
      getContentPane().add(panelNorth, BorderLayout.NORTH);
      panelNorth.add(new JLabel(I18n.AToms.tr("Classement :"), JLabel.RIGHT), BorderLayout.WEST);
      combo = new JComboBox(classifiers);
      panelNorth.add(combo, BorderLayout.CENTER);
      combo.addItemListener(this);
      // The re-index button exists only for users with MANAGE rights on "XML"; otherwise bReset
      // stays null.
      if(params.clientXML.hasRightOnModule("XML", RightConstants.MANAGE))panelNorth.add(bReset = new JButton(I18n.AToms.tr("Ré-indexer")), BorderLayout.EAST);
      else bReset = null;
      if(bReset != null)bReset.addActionListener(this);
    }
    {//>>>liste
      // The documents are copied into an ArrayList so that removing rows never touches the
      // caller's array.
      documents = new ArrayList<AbstractItemXML>(docIDDs.length);
      documents.addAll(Arrays.asList(docIDDs));
    }
    {//>>>center
      final JPanel panelCenter = new JPanel(new GridBagLayout());
      getContentPane().add(panelCenter, BorderLayout.CENTER);
      final Box panelButtons = Box.createVerticalBox();
      // Empty placeholder tree; itemStateChanged later puts the real CategoryTree into this
      // viewport.
      panelCenter.add(spt = new JScrollPane(new JTree()), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      panelCenter.add(panelButtons, new GridBagConstraints(1, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
      final JPanel panelListe = new JPanel(new BorderLayout());
      panelCenter.add(panelListe, new GridBagConstraints(2, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      panelListe.add(new JScrollPane(table = new JTable(model = new AbstractTableModel(){
        public Class<?> getColumnClass(int col){
          // Column 0 holds the link icon and every other column holds text.
          return col > 0 ? String.class : ImageIcon.class;
        }
        public String getColumnName(int col){
          switch(col){
            case 0 : return I18n.AToms.tr("Type");
            case 1 : return I18n.AToms.tr("Nom");
            case 2 : return I18n.AToms.tr("ID");
            default: return null;
          }
        }
        public int getColumnCount(){
          return 3;
        }
        public int getRowCount(){
          return documents.size();
        }
        public Object getValueAt(int row, int col){
          final AbstractItemXML doc = documents.get(row);
          switch(col){
            // Only link documents show the shortcut icon; the others leave the cell empty.
            case 0: return doc.isLink() ? ICON_SHORTCUT : null;
            case 1: return doc.toString();
            case 2: return String.valueOf(doc.getIDD());
            default: return null;
          }
        }
      })), BorderLayout.CENTER);
      panelListe.add(previewPanel = new PreviewPanel(params), BorderLayout.SOUTH);
      table.getSelectionModel().addListSelectionListener(this);
      table.getColumnModel().getColumn(0).setMinWidth(20);
      table.getColumnModel().getColumn(0).setMaxWidth(20);
      table.getColumnModel().getColumn(1).setPreferredWidth(200);
      table.getColumnModel().getColumn(2).setPreferredWidth(40);
      panelButtons.add(Box.createVerticalGlue());
      panelButtons.add(bFind = new JButton(ToolkitHelper.getIcon("images/find.gif")));
      panelButtons.add(bAdd = new JButton(ToolkitHelper.getIcon("images/left.gif")));
      panelButtons.add(Box.createVerticalGlue());
      panelButtons.add(bAddAll = new JButton(ToolkitHelper.getIcon("images/begin.gif")));
      panelButtons.add(Box.createVerticalGlue());
      bFind.addActionListener(this);
      bFind.setToolTipText(I18n.AToms.tr("Trouver une catégorie de classement"));
      bAdd.addActionListener(this);
      bAdd.setToolTipText(I18n.AToms.tr("Ajouter dans les catégories et mettre à jour les statistiques"));
      bAddAll.addActionListener(this);
      bAddAll.setToolTipText(I18n.AToms.tr("Ajouter tous les documents automatiquement"));
    }
    {//>>>south
      final JPanel panelSouth = new JPanel(new FlowLayout(FlowLayout.CENTER));
      getContentPane().add(panelSouth, BorderLayout.SOUTH);
      panelSouth.add(new JLabel(I18n.AToms.tr("Utilisez CTRL pour sélections multiples")));
      panelSouth.add(bClose = ToolkitHelper.createButton("CLOSE"));
      bClose.addActionListener(this);
    }
    { //>>>renderer
      renderer = new ColoredTreeCellRenderer(params.isAdmin()){
        // Any category found in map gets its rank drawn over its icon as position + 1 on a
        // translucent white background, in red for the best match (position 0) and black
        // otherwise.
        protected synchronized Icon getIcon(URL url, Category category, int level){
          Icon icon = super.getIcon(url, category, level);
          final InterfaceClassifier.Result result = map.get(category.getID());
          if(result != null)icon = new TextIcon(icon, AbstractModule.MICRO_FONT.deriveFont(Font.BOLD, AbstractModule.MICRO_FONT.getSize()), String.valueOf(result.position + 1), new Color(255, 255, 255, 180), result.position == 0 ? Color.RED : Color.BLACK);
          return icon;
        }
      };
    }
    
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    Utils.setFont(this, AbstractModule.MICRO_FONT);
    Utils.pack(this);
    // This must follow the renderer's creation, since itemStateChanged hands the renderer to the
    // new tree. A null event forces the first build. next() is only queued, so it runs once the
    // modal dialog is pumping events.
    itemStateChanged(null);
    next();
    setVisible(true);
  }
  
  public void itemStateChanged(ItemEvent event){
    try{
      // Deselection events are ignored so that a combo change rebuilds the tree only once.
      if(event != null && event.getStateChange() != ItemEvent.SELECTED)return;
      classe = (String)combo.getSelectedItem();
      final List<Item> cat = params.clientClassifier.getCategories(classe);
      categories = new SetInt();
      for(Item item : cat)categories.add(item.id);
      // Detaches the listener from the tree being replaced so it can no longer call check().
      if(tree != null)tree.removeTreeSelectionListener(this);
      tree = new CategoryTree(params, categories, false);
      Utils.setFont(tree, AbstractModule.MINI_FONT);
      tree.setRootVisible(false);
      tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
      tree.setCellRenderer(renderer);
      spt.setViewportView(tree);
      spt.revalidate();
      Utils.expand(tree);
      tree.addTreeSelectionListener(this);
      check();
    }catch(Exception exception){
      params.showErrorMessage(this, exception);
    }
  }
  
  public void actionPerformed(ActionEvent event){
    try{
      final Object source = event.getSource();
      if(source == null)return;
      if(source == bClose){
        dispose();
      }else if(source == bReset){
        // Re-indexes the whole current classifier, passing 0 as the category, but only after a Yes
        // on the warning.
        if(JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Ré-indexer tous les contenus du classement '{0}' ?", classe), I18n.AToms.tr("Ré-indexer tout"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)params.clientClassifier.reset(classe, 0);
      }else{
        final int[] rows = table.getSelectedRows();
        final TreePath[] paths = tree.getSelectionPaths();
        if(source == bAdd){
          // Needs at least one selected category and one selected document, the same condition
          // check() uses to enable Add.
          if(paths != null && paths.length > 0 && rows.length > 0){
            final String[] labels = new String[OPTIONS.length];
            // The answer is later matched by identity (==), which works because JOptionPane
            // returns one of these same label objects.
            for(int i = labels.length - 1; i >= 0; i--)labels[i] = I18n.AToms.tr(OPTIONS[i]);
            final String answer = (String)JOptionPane.showInputDialog(this, I18n.AToms.tr("Que faire des documents après classement ?"), I18n.AToms.tr("Classement"), JOptionPane.QUESTION_MESSAGE, null, labels, labels[option]);
            // A null answer (dialog closed) and labels[0] (cancel) both do nothing.
            if(answer != null && answer != labels[0]){
              for(int i = labels.length - 1; i >= 0; i--){
                if(labels[i] == answer){
                  option = i;
                  break;
                }
              }
              // lie les documents aux catégories sélectionnées qui font partie du classement
              for(int i = 0, j, idc; i < paths.length; i++){
                // Walks from the selected node up to the root. If the node or any ancestor belongs
                // to the classifier, every selected document is linked to the selected node _idc;
                // otherwise that path is skipped.
                boolean found = false;
                final int _idc = ((Category)paths[i].getLastPathComponent()).getID();
                for(j = paths[i].getPathCount() - 1; j >= 0 && !found; j--){
                  idc = ((Category)paths[i].getPathComponent(j)).getID();
                  if(categories.contains(idc))found = true;
                }
                if(found)for(j = 0; j < rows.length; j++){
                  final AbstractItemXML doc = documents.get(rows[j]);
                  params.clientXML.addLink(doc.getIDD(), _idc);
                }
              }
              //>>>nettoyage
              if(answer != labels[1]){
                try{
                  // Rows are removed from the last selected index backwards, and JTable returns
                  // selected rows in ascending order, so earlier indices stay valid. With
                  // labels[2], link documents also lose their link to idc0. The finally refreshes
                  // the table even if a call fails partway.
                  params.clientXML.multipleSend("Liens", new RunnableClient(){
                    public void runClient()throws Exception{
                      for(int j = rows.length - 1; j >= 0 ; j--){
                        if(answer == labels[2]){
                          final AbstractItemXML doc = documents.get(rows[j]);
                          if(doc.isLink())params.clientXML.removeLink(doc.getIDD(), idc0);
                        }
                        documents.remove(rows[j]);
                      }
                    }
                  });
                }finally{
                  model.fireTableDataChanged();
                }
              }
              // Moves on to the first remaining row and runs Find on it.
              next();
            }
          }
        }else if(source == bAddAll){
          //>>>vérifie que la table n'est pas vide
          final int n = table.getRowCount();
          // With an empty table there is nothing to classify.
          if(n < 1)return;
          //>>>sélectionne la table
          table.getSelectionModel().addSelectionInterval(0, n - 1);
          //>>>demande la confirmation
          if(JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Trouver des catégories pour toutes les fiches automatiquement ?"), I18n.AToms.tr("Liens automatiques"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)return;
          //>>>clean-up
          map.clear();
          // Clears the rank overlays from the last Find before the batch run.
          tree.repaint();
          //>>>table ID doc - ID cat
          final MapIntInt map = new MapIntInt();
          //>>>lance la recherche automatique
          params.clientClassifier.multipleSend(new RunnableClient(){
            // The local MapIntInt hides the field map. It pairs each document id with its single
            // best category (max 1); documents with no result get no entry.
            public void runClient()throws Exception{
              for(int j = 0; j < n; j++){
                final AbstractItemXML doc = documents.get(j);
                params.clientClassifier.setDialogTitle(I18n.AToms.tr("trouver {0}/{1}: {2}", j + 1, n, doc));
                final int idd = doc.getIDD();
                final List<InterfaceClassifier.Result> cat = params.clientClassifier.find(classe, idd, 1);
                if(!cat.isEmpty())map.put(idd, cat.get(0).idc);
              }
            }
          });
          // Nothing is moved if no document got a category.
          if(!map.isEmpty()){
            try{
              //>>>déplace les liens
              params.clientXML.multipleSend(new RunnableClient(){
                public void runClient()throws Exception{
                  // Walks backwards so remove(j) never shifts rows not yet visited. Rows whose
                  // lookup with fallback -1 is not positive stay in the list.
                  for(int j = n - 1; j >= 0 ; j--){
                    final AbstractItemXML doc = documents.get(j);
                    params.clientClassifier.setDialogTitle(I18n.AToms.tr("Déplacer {0}/{1}: {2}", j + 1, n, doc));
                    final int idd = doc.getIDD();
                    final int idc = map.get(idd, -1);
                    if(idc > 0){
                      params.clientXML.addLink(idd, idc);
                      if(doc.isLink())params.clientXML.removeLink(doc.getIDD(), idc0);
                      documents.remove(j);
                    }
                  }
                }
              });
            }finally{
              // Runs even after a failure: it refreshes the table, clears the selection, and calls
              // valueChanged so the buttons and overlays match what is left.
              model.fireTableDataChanged();
              table.getSelectionModel().clearSelection();
              valueChanged((ListSelectionEvent)null);
            }
          }
        }else if(source == bFind){
          // Find works only on a single row, as check() enforces. It asks for up to 8 categories,
          // selects the best one in the tree when a path to it exists, and stores all results by
          // category id for the renderer.
          if(rows.length == 1){
            final AbstractItemXML doc = documents.get(rows[0]);
            final int idd = doc.getIDD();
            final List<InterfaceClassifier.Result> cat = params.clientClassifier.find(classe, idd, 8);
            map.clear();
            if(!cat.isEmpty()){
              tree.getSelectionModel().clearSelection();
              final TreePath path = tree.findPathTo(cat.get(0).idc);
              if(path != null)tree.getSelectionModel().addSelectionPath(path);
              for(InterfaceClassifier.Result result : cat)map.put(result.idc, result);
            }
            tree.repaint();
          }
        }
      }
    }catch(Exception exception){
      params.showErrorMessage(this, exception);
    }
  }
  
  /**
   * invokeLater defers the work until after the current event and any table refresh. doClick(100)
   * shows the button pressed for 100 ms and then fires actionPerformed, running Find on row 0.
   */
  private void next(){
    SwingUtilities.invokeLater(new Runnable(){
      public void run(){
        if(table.getRowCount() <= 0)return;
        table.getSelectionModel().clearSelection();
        table.getSelectionModel().addSelectionInterval(0, 0);
        bFind.doClick(100);
      }
    });
  }
  
  /**
   * Find and the preview need exactly one selected row, with -1 clearing the preview. Add also
   * needs a selected category, and Add all needs at least one row.
   */
  private void check(){
    final int[] rows1 = table.getSelectedRows();
    if(rows1.length == 1){
      bFind.setEnabled(true);
      previewPanel.setSelected(documents.get(rows1[0]).getIDD());
    }else{
      bFind.setEnabled(false);
      previewPanel.setSelected(-1);
    }
    final TreePath[] paths = tree.getSelectionPaths();
    bAdd.setEnabled(paths != null && paths.length > 0 && rows1.length > 0);
    bAddAll.setEnabled(table.getRowCount() > 0);
  }
  
  public void valueChanged(TreeSelectionEvent event){
    check();
  }
  
  /**
   * Unlike a tree selection change, a new document selection makes the old ranks meaningless, so
   * they are cleared and the tree is repainted.
   */
  public void valueChanged(ListSelectionEvent event){
    check();
    if(!map.isEmpty()){
      map.clear();
      tree.repaint();
    }
  }
}
