package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.AbstractWindow;
import be.belvino.util.MetaHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.auto.JTextComponentAuto;
import be.belvino.util.swing.MapTableModel;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.util.swing.verifier.TextComponentInputVerifier;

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
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Modal editor for the global AToms metas. Only admins may open it, and keys whose modify right
 * ranks above ADMIN stay read-only.
 */
public class DialogEditATomsMetas
  extends JDialog
  implements ActionListener, MapTableModel.Check
{
  private final Params          params;
  private final Set<String>     restricted = new HashSet<String>();

  private Map<String, String>   copy;
  private Map<String, String>   metas;
  private boolean               changed;

  private JButton               bOk;
  private JButton               bCancel;
  private JButton               bExport;
  private JButton               bImport;
  private JButton               bIndex;

  // Composants graphiques
  private MetaTable             table;

  /**
   * Returns true only if OK saved a changed map. The dialog is modal, so this returns after it
   * closes. Returns false without showing anything when the component has no Frame or Dialog
   * ancestor.
   */
  public static boolean edit(
    Component component,
    Params params
  ) throws Exception
  {
    final Window owner=Utils.getFirstFrameOrDialog(component);
    if (owner instanceof Frame)
    {
      return new DialogEditATomsMetas((Frame) owner, params).changed;
    }
    if (owner instanceof Dialog)
    {
      return new DialogEditATomsMetas((Dialog) owner, params).changed;
    }
    
    return false;
  }

  private DialogEditATomsMetas(
    Frame parentFrame,
    Params _params
  ) throws Exception
  {
    super(parentFrame, true);
    params=_params;
    init();
  }

  private DialogEditATomsMetas(
    Dialog parentFrame,
    Params _params
  ) throws Exception
  {
    super(parentFrame, true);
    params=_params;
    init();
  }

  private void init()throws Exception
  {
    // Refused before any UI is built, so a non-admin never sees the metas.
    if (!params.isAdmin()) throw new IOException("#RIGHT");
    
    for (String k: MetaHelper.PREFINED_ATOMS_METAS)
    {
      // A key is restricted when its right level comes after ADMIN in RIGHT_LEVEL's order.
      if (MetaHelper.Meta.RIGHT_LEVEL.ADMIN.compareTo(MetaHelper.getRightToModify(MetaHelper.atoms.class,k))<0)
        restricted.add(k);
    }
    
    this.metas = params.clientXML.getATomsMetas();
    // copy keeps the loaded map and metas becomes a sorted copy that the table edits, so OK can
    // compare the two to detect changes.
    this.copy=metas;
    metas=new TreeMap<String, String>(copy);

    setTitle(I18n.AToms.tr("Méta-Informations")+" : AToms");
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    getContentPane().setLayout(new BorderLayout());

    // The original key set and this dialog as the Check let the table ask isEditable for each key.
    table=new MetaTable(MetaHelper.atoms.class,MetaHelper.PREFINED_ATOMS_METAS,copy.keySet(),metas,true,this);
    getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);

    final JPanel panel=new JPanel(new FlowLayout());
    getContentPane().add(panel, BorderLayout.SOUTH);
    panel.add(bOk=ToolkitHelper.createButton("OK"));
    bOk.addActionListener(this);
    panel.add(bCancel=ToolkitHelper.createButton("CANCEL"));
    bCancel.addActionListener(this);
    panel.add(bExport=new JButton(I18n.AToms.tr("Exporter"),ToolkitHelper.getIcon("images/32x32/database_save.png")));
    bExport.addActionListener(this);
    panel.add(bImport=new JButton(I18n.AToms.tr("Importer"),ToolkitHelper.getIcon("images/32x32/database_gear.png")));
    bImport.addActionListener(this);
    panel.add(bIndex=new JButton(I18n.AToms.tr("Exclusions de l'index"),ToolkitHelper.getIcon("images/32x32/delete.png")));
    bIndex.addActionListener(this);
    
    getRootPane().setDefaultButton(bOk);

    Utils.setFont(this, AbstractModule.MICRO_FONT);
    Utils.pack(this,false,true);
    // On this modal dialog the call blocks until dispose, so edit() reads changed only after the
    // user has finished.
    setVisible(true);
  }

  /////////////////////////////////////////////////////////////////////////////////////////////

  public void actionPerformed(ActionEvent ae)
  {
    try
    {
      // Commits a cell still being edited into metas before OK compares, saves or exports.
      if (table.getCellEditor()!=null)
        table.getCellEditor().stopCellEditing();
      
      final Object o=ae.getSource();
      if (o==null) return;
      if (o==bIndex)
      {
        new DoNotIndex();
        return;
      }
      
      if (o==bCancel)
      {
        dispose();
        return;
      }

      if (o==bOk)
      {
        // Nothing is sent when the edited map equals the loaded one, and changed stays false.
        if (!copy.equals(metas))
        {
          // retrait du ?
          boolean changed=false;
          for (Iterator<String> iter=metas.keySet().iterator();iter.hasNext();)
          {
            if (iter.next().endsWith("?")) iter.remove();
            changed=true;
          }
          if (changed)
            ((AbstractTableModel)table.getModel()).fireTableDataChanged();
          
          // Keys ending in "?" have been dropped from metas just above, so they are not saved.
          params.clientXML.setATomsMetas(metas);
          this.changed=true;
        }
        dispose();
        return;
      }
      
      if (o==bExport)
      {
        final File defaultDir=AbstractWindow.getCurrentDir("import/export/metas");
        final File back=table.exportMetas(defaultDir,"AToms","Global AToms metas");
        if (back!=null)
        {
          JOptionPane.showMessageDialog(
            this,
            I18n.AToms.tr("Les métas ont été enregistrées dans {0}",new Object[]{back}),
            I18n.AToms.tr("Export"),
            JOptionPane.INFORMATION_MESSAGE);
          // The remembered folder moves to the chosen file's folder only when a file comes back.
          AbstractWindow.setCurrentDir("import/export/metas",back.getParentFile());
        }
        return;
      }
      if (o==bImport)
      {
        final File defaultDir=AbstractWindow.getCurrentDir("import/export/metas");
        final File back=table.importMetas(defaultDir);
        if (back!=null)
        {
          JOptionPane.showMessageDialog(
            this,
            I18n.AToms.tr("Les métas ont été importées depuis {0}",new Object[]{back}),
            I18n.AToms.tr("Import"),
            JOptionPane.INFORMATION_MESSAGE);
          AbstractWindow.setCurrentDir("import/export/metas",back.getParentFile());
        }
        return;
      }

    }
    catch(Exception e)
    {
      // Any failure is shown to the user and the dialog stays open.
      params.showErrorMessage(this, e);
    }
  }

  /**
   * Keys that are null or end in "?" are always editable. A restricted key is not. For "a:b" the
   * rule of "a" applies, and a leading ':' is not treated as a prefix.
   */
  public boolean isEditable(String s)
  {
    if (s==null||s.endsWith("?")) return true;
    if (restricted.contains(s)) return false;
    final int n=s.indexOf(':');
    if (n>0) return !restricted.contains(s.substring(0,n));
    return true;
  }

  /**
   * Edits the index exclusion regexes, which are stored as DO_NOT_INDEX:0, DO_NOT_INDEX:1 and so
   * on, one per line.
   */
  private final class DoNotIndex extends SimpleDialog implements JTextComponentAuto.CompletionFilter
  {
    private final JTextArea text;
    private final JLabel status;
    
    protected DoNotIndex()
    {
      super(DialogEditATomsMetas.this, DialogEditATomsMetas.this.params, true);
      
      final StringBuilder sb=new StringBuilder(256);
      
      int nb=0;
      // Reading stops at the first missing index. With keys 0, 1 and 3, only 0 and 1 are shown.
      for(;;)
      {
        final String s=metas.get("DO_NOT_INDEX:"+(nb++));
        if (s==null) break;
        final String trim=s.trim();
        if (trim.length()==0) continue;
        sb.append(trim).append('\n');
      }
      text = new JTextArea(sb.toString(),12,64);
      panelMain.add(new JLabel("Une regex par ligne"),BorderLayout.NORTH);
      panelMain.add(new JScrollPane(text),BorderLayout.CENTER);
      panelMain.add((status=new JLabel("<html><b>&nbsp;</b></html>")), BorderLayout.SOUTH);
      
      Utils.setFont(this,AbstractModule.MICRO_FONT);
      
      new JTextComponentAuto(this.text,this);
      
      // The status label shows the first invalid line, or stays blank. verify always returns true
      // so focus is never held.
      new TextComponentInputVerifier(text,false)
      {
        @Override
        protected boolean verify(String s)
        {
          status.setText("<html><b>&nbsp;"+StringHelper.getStringTrimOrEmpty(parse(null))+"</b></html>");
          return true;
        }};
      
      open();
      return;
    }
    
    /**
     * Called with null it only validates. It returns null when every non-blank line compiles, or
     * otherwise a message for the first line that does not. Lines are trimmed and duplicates are
     * kept once.
     */
    private String parse(ArrayList<String> list)
    {
      try
      {
        final BufferedReader br = new BufferedReader(new StringReader(text.getText()));
        for(;;)
        {
          final String s=br.readLine();
          if (s==null) break;
          final String trim=s.trim();
          if (trim.length()==0) continue;
          try
          {
            Pattern.compile(trim);
          }
          catch (Exception e)
          {
            return "regex non valide: "+trim;
          }
          if (list!=null&&!list.contains(trim)) list.add(trim);
        }
        return null;
      }
      catch (Exception e)
      {
        return e.getMessage();
      }
    }
    
    @Override
    protected String close(boolean ok) throws Exception
    {
      if (!ok) return null;
      
      final ArrayList<String> list=new ArrayList<String>();
      final String err=parse(list);
      // On an invalid regex metas is left untouched and the message is returned.
      if (err!=null) return err; 
      try
      {
        final String prefix="DO_NOT_INDEX:";
        // Old entries are removed first so a shorter list leaves no stale index. Three lines are
        // renumbered DO_NOT_INDEX:0 to :2 with no gap, which the loading loop needs.
        for (Iterator<String> i=metas.keySet().iterator();i.hasNext();)
        {
          if (i.next().startsWith(prefix)) i.remove();
        }
        final int sz=list.size();
        for(int i=0;i<sz;i++)
        {
          metas.put(prefix+i, list.get(i));
        }
      }
      finally
      {
        // In finally so the table is refreshed even if the rewrite fails partway.
        table.fireTableDataChanged();
      }
      return null;
    }
    
    /**
     * Completion asks the server for index fields matching prefix + ".*". A prefix that does not
     * compile as a regex, or any request failure, gives an empty list.
     */
    public Iterator<String> filter(String prefix)
    {
      try
      {
        final ArrayList<String> back=new ArrayList<String>();
        
        try
        {
          Pattern.compile(prefix+".*");
          final SAXBuilder builder=new SAXBuilder();
          final Element e=
            builder.build(
              params.clientXML.getURL("/servlet/XDB?T=LIST&CLASS=be.belvino.xml.db.list.IndexFieldsWithRegex&regex="+URLEncoder.encode(prefix+".*","UTF-8")))
              .getRootElement();
          for (Element child:(List<Element>)e.getChildren("item"))
          {
            back.add(child.getText());
          }
        }
        catch (Exception e) {}
        
        return back.iterator();
      }
      catch(Exception e)
      {
        throw new IllegalStateException(e);
      }
    }
    public int getDelay()
    {
      return 500;
    }
    public int getMinChars()
    {
      return 1;
    }
    public int getVisibleRowCount()
    {
      return 16;
    }
    public JTextComponentAuto.CompletionFilter.Type getSeparator()
    {
      return JTextComponentAuto.CompletionFilter.Type.WHITESPACE;
    }
  }
}
