/*
 * Builds a Swing form from an XML layout description and binds its fields to the elements of an
 * XML data document. Construction walks nested "grid" and "wrapper" elements. For each one it
 * creates a component by reflection, applies its params and places it with GridBagConstraints, and
 * it records the component's name, tag, mask pattern, mandatory flag and border in shared maps.
 * load() then walks the built Swing tree and pairs each tagged component with a same-named child
 * element, creating the element when it is absent. It fills the component and keeps the pair in
 * componentToElement, which check() and save() later visit in that arrival order. Buttons named
 * with the "xml:" prefix are routed to actionPerformed, which edits tables or adds, deletes and
 * reorders template-built tabs while keeping the XML children in step.
 */
package be.belvino.ui.player;

import be.belvino.atoms.Params;
import be.belvino.util.Code;
import be.belvino.util.Helper;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.CacheObjectObject;
import be.belvino.util.swing.AutoCompletion;
import be.belvino.util.swing.JDateField;
import be.belvino.util.swing.JDoubleSpinner;
import be.belvino.util.swing.JIntegerSpinner;
import be.belvino.xml.text.HtmlEditor;
import be.belvino.xml.text.Toolbar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.RootPaneContainer;
import javax.swing.border.AbstractBorder;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Acts as the window listener of the window it is built in, so closing that window prints the
 * saved document. It also acts as the action listener of every "xml:" button met during load.
 */
public class Player extends WindowAdapter implements ActionListener
{
  /**
   * Red and gray outer markers of a CompoundBorder. mark() finds them by reference (==), so only
   * these exact instances are recognised and recoloured by check().
   */
  public static LineBorder KO=new LineBorder(Color.RED);
  public static LineBorder OK=new LineBorder(Color.GRAY);
  
  /**
   * Parsed template documents keyed by template name, shared by every Player and touched only
   * inside the synchronized getTemplate.
   */
  private static final CacheObjectObject cacheTemplates=new CacheObjectObject(12);
  
  /**
   * Fallback values for any constraint attribute a wrapper omits: span 1x1, weights 1, NORTHEAST
   * anchor, BOTH fill, zero insets and zero padding.
   */
  public static final GridBagConstraints CONSTRAINT=new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.NORTHEAST,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0);
  
  /**
   * Maps a Swing component name to an ArrayList of every component built with that name.
   * addWrapper fills it and getComponent and getComponents read it.
   */
  private Map/*<String tag,JComponent[]>*/ nameToComponentArray=new HashMap();
  /**
   * A tagged component is bound to a child element of the same name during load. An untagged one
   * is only walked as a plain container or wired as an "xml:" button.
   */
  private Map/*<JComponent,String tag>*/  componentToTag=new HashMap();
  /**
   * Compiled "mask" regex of a component. check() requires the whole value to match, but only when
   * the value is non-empty.
   */
  private Map/*<JComponent,Pattern>*/     componentToPattern=new HashMap();
  /**
   * For a tagged tabbed pane, holds the grid of the first "tab" in its content, which serves as
   * the template for every tab later built from data.
   */
  private Map/*<JComponent,Element>*/     tabsToTemplate=new HashMap();
  /**
   * Created by load as a LinkedHashMap and still null before load. check() and save() iterate it,
   * and actionPerformed adds and removes tab entries in it.
   */
  private Map/*<JComponent,Element>*/     componentToElement;
  /**
   * Radio buttons whose tags resolve to the same Element share one ButtonGroup through this map,
   * so only one of them can be selected.
   */
  private Map/*<Element,ButtonGroup>*/    elementToButtonGroup;  
  /**
   * Loader-fed combo boxes for which AutoCompletion.enable returned false. check() requires their
   * selection to resolve to a Code entry.
   */
  private Set/*<JComponent>*/             notEditables=new HashSet();
  private Set/*<JComponent>*/             mandatories=new HashSet();
  private JTextComponent                  nameComponent;
  /**
   * Default text keyed by element name. In loadComponent only the JDateField branch reads it, and
   * only for a newly created element.
   */
  private Map/*<String,String>*/          defaultValues=new HashMap();
  private JPanel panel;
  private Element root;
  private String docName;
  /**
   * Used only for components whose Swing name starts with "loader:". The text after that
   * 7-character prefix is passed to its loadNames, loadList, loadCombo or loadTree method.
   */
  public ModelLoader loader;
  private Toolbar toolbar;
  private Params params;
  /**
   * Every result of load(Element) in build order, including null for wrappers without a component
   * element. setParams revisits this list to pass params on.
   */
  private ArrayList components=new ArrayList();

  /**
   * Builds the panel from the root's "grid" child and makes it fill the content pane through a
   * BorderLayout. It then packs the window to the grid's preferred size and registers this
   * instance so that windowClosed runs.
   */
  private Player(Document doc,Window window,RootPaneContainer owner) throws Exception
  {
    this.panel=buildGrid(doc.getRootElement().getChild("grid"));
    owner.getContentPane().setLayout(new BorderLayout());
    owner.getContentPane().add(this.panel,BorderLayout.CENTER);
    window.pack();
    window.addWindowListener(this);
  }
  
  /**
   * Unlike the window variant, this does not set the owner's layout, so the CENTER constraint only
   * takes effect when the owner already uses a BorderLayout.
   */
  private Player(Document doc,Container owner) throws Exception
  {
    this.panel=buildGrid(doc.getRootElement().getChild("grid"));
    owner.add(this.panel,BorderLayout.CENTER);
  }
  
  // Gestion des templates
  
  /**
   * Charge le template du panel associé au tab de nom donné.
   * 
   * <p>L'element est caché en mémoire.
   * <p>Les templates peuvent être trouvé où bien le <code>FileSystem</code> ou bien le <code>ClassPath</code>.
   * <p>
   * 
   * @param name
   * @return
   * @throws JDOMException
   * @throws IOException
   */
  public static synchronized Document getTemplate(String name) throws JDOMException,IOException
  {
    // A cache hit returns the same Document instance to every caller, so callers share it rather
    // than each receiving a copy.
    Document document=(Document)cacheTemplates.get(name);
    if (document==null) 
    {
      // For example, name "address" is looked up first as the file components/address.xml relative
      // to the working directory, and otherwise as the classpath resource with that same path.
      String path="components/"+name+".xml";
      File java=new File(path);
      if (java.isFile()) document=new SAXBuilder().build(java);
      else document=new SAXBuilder().build(Player.class.getClassLoader().getResource(path));
      cacheTemplates.put(name,document);
    }
    return document;
  }
  
  // Outils
  
  public static Object getField(Object object,String name)
        throws IllegalArgumentException,IllegalAccessException,
        InvocationTargetException,SecurityException,NoSuchMethodException
  {
    // A leading "@" addresses a client property: "@key" returns getClientProperty("key") and
    // requires object to be a JComponent.
    if (name.startsWith("@")) return ((JComponent)object).getClientProperty(name.substring(1));
    // Otherwise name is a '/'-separated path of property names used exactly as written. Every
    // token but the last is read with get<Token>, so "Model/RowCount" evaluates
    // getModel().getRowCount().
    Tokenizer tokenizer=new Tokenizer(name,'/');
    while (true)
    {
      String token=tokenizer.nextToken();
      if (!tokenizer.hasMoreTokens())
      {     
        Method method;
        Class c=object.getClass();
        try { method=c.getMethod("get"+token,(Class[])null); }
        catch (Exception e) {method=c.getMethod("is"+token,(Class[])null); } 
        return method.invoke(object,(Object[])null);    
      } 
      else object=object.getClass().getMethod("get"+token,(Class[])null).invoke(object,(Object[])null);             
    } 
  }
  
  /**
   * Assigne une valeur en réalisant tous un paquet d'initialisation.
   * 
   * 
   * @param object
   * @param name
   * @param value
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   * @throws SecurityException
   * @throws NoSuchMethodException*/
  public static void setField(Object object,String name,Object value)
        throws IllegalArgumentException,IllegalAccessException,
        InvocationTargetException,SecurityException,NoSuchMethodException
  {
    // Same "@" convention as getField: the value is stored as the client property named by the
    // rest of the string.
    if (name.startsWith("@"))
    {
      ((JComponent)object).putClientProperty(name.substring(1),value);
      return;
    }
    // The loop stops on the last token, leaving object as the result of every getter along the
    // path. That last token names the setter.
    Tokenizer tokenizer=new Tokenizer(name,'/');
    String token;
    while (true)
    {
      token=tokenizer.nextToken();
      if (!tokenizer.hasMoreTokens()) break;
      object=object.getClass().getMethod("get"+token,(Class[])null).invoke(object,(Object[])null);             
    }
    
    Class cfrom;
    String mname="set"+token;
    // Wrappers become primitive types because isAssignableFrom does not unbox. An Integer value
    // therefore only matches a setter declared with int, and likewise boolean and double. A null
    // value matches any one-argument setter with the right name.
    cfrom=value==null?null:value.getClass();
    if (cfrom==Integer.class) cfrom=Integer.TYPE;
    else if (cfrom==Boolean.class) cfrom=Boolean.TYPE;
    else if (cfrom==Double.class) cfrom=Double.TYPE;
    Method method=null;
    Class c=object.getClass();
    Method[] methods=c.getMethods();
    // Scans getMethods() from its end and keeps the first one-argument setter with the right name
    // whose parameter accepts cfrom. Setters with any other number of parameters are skipped.
    for (int i=methods.length-1;i>=0 && method==null;i--)
    {
      if (methods[i].getName().equals(mname))
      {
        Class[] params=methods[i].getParameterTypes();
        if (params.length!=1) continue;
        if (cfrom==null || params[0].isAssignableFrom(cfrom)) method=methods[i];
      }
    }
    // Reached when no setter of that name takes a single compatible argument. The message is the
    // setter name, for example "setText".
    if (method==null) throw new NoSuchMethodException(mname);
    method.invoke(object,value);
  }
  
  /**
   * Instantie une classe JComponent.
   * 
   * @param object doit être un <code>Element</code> juridiquement valide car la vérification ne sera pas faire 
   *               dans la routine.
   * @throws ClassNotFoundException si l'attribut <code>class</code> de <code>object</code> ne définit pas une classe correcte.
   * @throws InstantiationException comme <code>Class.newInstance</code>.
   * @throws IllegalAccessException comme <code>Class.newInstance</code> ou comme <code>Class.getMethod</code> ou <code>Method.invoke</code>.*/
  public static JComponent load(Element object)
        throws ClassNotFoundException,InstantiationException,IOException,
        IllegalArgumentException,SecurityException,IllegalAccessException,
        InvocationTargetException,NoSuchMethodException
  {
    // An absent "component" element yields null, which addWrapper treats as a request for a nested
    // grid.
    if (object==null) return null;
    // The class attribute must name a JComponent subclass with a public no-argument constructor,
    // otherwise the cast or newInstance throws.
    Class c=Class.forName(object.getAttributeValue("class"));
  
    JComponent comp=(JComponent)c.newInstance();
    
    // Every child must be a "param" whose name is a setField path and whose class attribute picks
    // how its text is converted. For example, a String param named "Text" with text "OK" leads to
    // setText("OK"), and a Date param's text is read as epoch milliseconds.
    Iterator iterator=object.getChildren().iterator();
    while (iterator.hasNext())
    {
      Element elementParam=(Element)iterator.next();
      if (!elementParam.getName().equals("param")) throw new IOException("invalid param: "+elementParam.getName());
      String name=elementParam.getAttributeValue("name");
    
      if (elementParam.getAttributeValue("class")!=null)
      {
        Class cparam=Class.forName(elementParam.getAttributeValue("class"));
        String svalue=elementParam.getText();
        if (cparam==Integer.class) setField(comp,name,Integer.valueOf(svalue));
        else if (cparam==String.class) setField(comp,name,svalue);
        else if (cparam==Boolean.class) setField(comp,name,Boolean.valueOf(svalue));
        else if (cparam==Double.class) setField(comp,name,Double.valueOf(svalue));
        else if (cparam==ImageIcon.class) setField(comp,name,ToolkitHelper.getIcon(svalue));
        else if (cparam==Date.class) setField(comp,name,new Date(Long.parseLong(svalue)));
        else throw new IOException("invalid argument "+cparam.getName()+" : "+svalue);
      } else setField(comp,name,null);
    } 
    return comp;
  }
  
  /**
   * Récupère la valeur éventuellement stockée dans l'attribute d'un élément.
   * 
   * @param elt l'élément a tester.
   * @param attribute le nom de l'attribute.
   * @param def la valeur par défaut si l'attribute n'existe pas.
   * @return la valeur stockée ou par défaut.
   * @throws NullPointerException si elt est nul.*/
  public static int getOrDef(Element elt,String attribute,int def)
  {
    // An absent attribute yields def, while a present but non-numeric one throws
    // NumberFormatException instead of falling back.
    String value=elt.getAttributeValue(attribute);
    if (value!=null)
    {
      return Integer.parseInt(value);      
    } else return def;
  }
  
  /**
   * Same rule for double attributes: absent gives def and malformed text throws.
   */
  public static double getOrDef(Element elt,String attribute,double def)
  {
    String value=elt.getAttributeValue(attribute);
    if (value!=null)
    {
      return Double.parseDouble(value);      
    } else return def;
  }
  
  /**
   * Positionne un attribut d'un élement sauf si sa valeur est identique à une valeur par défaut.
   * 
   * @param elt
   * @param name
   * @param value
   * @param def*/
  public static void setIfNotDef(Element elt,String name,int value,int def)
  {
    // Counterpart of getOrDef: a value equal to the default is not written, so reading it back
    // with the same default restores it. An attribute already present is left untouched in that
    // case.
    if (value!=def) elt.setAttribute(name,String.valueOf(value));
  } 
  
  public static void setIfNotDef(Element elt,String name,double value,double def)
  {
    // Compares the doubles with exact inequality, so only a bit-identical default is skipped.
    if (value!=def) elt.setAttribute(name,String.valueOf(value));
  }     
  
  /** Réalise une interface à partir d'une description XML. L'interface s'installe sur un JFrame quelconque.
   * <p>
   * @param owner l'environement sur lequel la dialogue s'ouvrira.
   * @throws IOException si un problème survient durant le chargement du fichier éventuel.*/
  public Player(JFrame owner,Document document) throws Exception
  {
    // A JFrame is both the window to pack and listen to and the root pane container that receives
    // the panel.
    this(document,owner,owner);
  }
  
  public Player(JFrame owner,URL url) throws Exception
  {
    // Parses the URL with SAXBuilder and delegates to the Document constructor.
    this(owner,new SAXBuilder().build(url));
  }
  
  public Player(JFrame owner,File file) throws Exception
  {
    this(owner,new SAXBuilder().build(file));
  }
  
  public Player(JFrame owner,String wrapper) throws Exception
  {
    // wrapper is a classpath resource path resolved with this class's class loader.
    this(owner,Player.class.getClassLoader().getResource(wrapper));
  }
  
  /** Réalise une interface à partir d'une description XML. L'interface s'installe sur un JDialog quelconque.
   * <p>
   * @param owner l'environement sur lequel la dialogue s'ouvrira.
   * @throws IOException si un problème survient durant le chargement du fichier éventuel.*/  
  public Player(JDialog owner,Document document) throws Exception
  {
    // Same wiring as the JFrame variant, with the dialog serving as both window and root pane
    // container.
    this(document,owner,owner);
  }  
  
  public Player(JDialog owner,URL url) throws Exception
  {
    this(owner,new SAXBuilder().build(url));
  }
  
  public Player(JDialog owner,File file) throws Exception
  {
    this(owner,new SAXBuilder().build(file));
  }
  
  public Player(JDialog owner,String wrapper) throws Exception
  {
    this(owner,Player.class.getClassLoader().getResource(wrapper));
  }  
  
  /** Réalise une interface à partir d'une description XML. L'interface s'installe sur un composant quelconque.
   * <p>
   * @param owner l'environement sur lequel la dialogue s'ouvrira.
   * @throws IOException si un problème survient durant le chargement du fichier éventuel.*/  
  public Player(Container owner,Document document) throws Exception
  {
    // Embeds the form in an arbitrary container, with no window packing and no window listener.
    this(document,owner);
  }
  
  public Player(Container owner,URL url) throws Exception
  {
    this(owner,new SAXBuilder().build(url));
  }
  
  public Player(Container owner,File file) throws Exception
  {
    this(owner,new SAXBuilder().build(file));
  }
  
  public Player(Container owner,String wrapper) throws Exception
  {
    this(owner,Player.class.getClassLoader().getResource(wrapper));
  }                
  
  // Construction
  
  private JPanel buildGrid(Element grid) throws Exception
  {
    // Each grid gets its own GridBagLayout panel, whose cells are filled by the two-argument
    // overload.
    JPanel panel=new JPanel(new GridBagLayout());
    buildGrid(grid,panel);
    
    return panel;    
  }
  
  private void buildGrid(Element grid,JComponent panel) throws Exception
  {
    // dx and dy are the column and row counts and are required. The mask holds one bit per cell at
    // index row*dx+column, so with dx=3 the cell at column 2, row 1 is bit 5.
    if (!grid.getName().equals("grid")) throw new IOException("Invalid element: "+grid.getName());
    int dx=Integer.parseInt(grid.getAttributeValue("dx"));
    int dy=Integer.parseInt(grid.getAttributeValue("dy"));
    BitSet mask=new BitSet(dx*dy);
    Iterator iterator=grid.getChildren().iterator();
    while (iterator.hasNext()) addWrapper(panel,(Element)iterator.next(),mask,dx); 
    
    // on bouche les trous
    
    for (int j=0;j<dy;j++)
    {
      for (int i=0;i<dx;i++)
      {
        // Every cell that no wrapper covers gets an empty zero-weight panel, so the layout does
        // not drop empty rows or columns. These fillers are added after the wrappers and are
        // simply walked as untagged containers during load.
        if (!mask.get(j*dx+i))
        {
          GridBagConstraints constraint=new GridBagConstraints(i,j,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0);
          panel.add(new JPanel(),constraint);
        }
      }
    }
    
    // on relie les libellés aux composants de même tag
    
    int z=panel.getComponentCount();
    // A named JLabel is linked with setLabelFor to the first sibling in this same panel whose tag
    // equals the label's name. For example, a label named "city" is linked to the component
    // wrapped with tag="city". Nested panels are not searched.
    for (int i=0;i<z;i++)
    {
      Component label=panel.getComponent(i);
      if (label instanceof JLabel && label.getName()!=null)
      {
        for (int j=0;j<z;j++)
        {
          if (i==j) continue;
          Component comp=panel.getComponent(j);
          if (label.getName().equals(componentToTag.get(comp)))
          {
            ((JLabel)label).setLabelFor(comp);
            break;
          }
        }
      }
    }    
  }
  
  /**
   * Retourne le composant inclus dans la grid si le container ne contient qu'un seul composant.
   * 
   * <p>Cette technique permer d'enlever des couches qui ne servent à rien.
   * <p>
   * 
   * @param container
   * @return
   */
  private Component filterGrid(JPanel container)
  {
    // Unwraps a GridBagLayout panel holding exactly one component and no tag, so split and scroll
    // panes hold that component directly rather than an extra panel layer.
    return container.getLayout() instanceof GridBagLayout && container.getComponentCount()==1 && !componentToTag.containsKey(container)
         ? container.getComponent(0)
         : container;
  }
  
  private void addWrapper(JComponent panel,Element wrapper,BitSet mask,int dx) throws Exception
  {
    // The wrapper must contain a "constraint" child with gridx and gridy. Every other constraint
    // field falls back to CONSTRAINT.
    if (!wrapper.getName().equals("wrapper")) throw new IOException("invalid wrapper: "+wrapper.getName());
    
    // Constraint
    
    Element eCons=wrapper.getChild("constraint");
    GridBagConstraints cons=new GridBagConstraints(
      Integer.parseInt(eCons.getAttributeValue("gridx")),
      Integer.parseInt(eCons.getAttributeValue("gridy")),
      getOrDef(eCons,"gridwidth",CONSTRAINT.gridwidth),
      getOrDef(eCons,"gridheight",CONSTRAINT.gridheight),
      getOrDef(eCons,"weightx",CONSTRAINT.weightx),
      getOrDef(eCons,"weighty",CONSTRAINT.weighty),
      getOrDef(eCons,"anchor",CONSTRAINT.anchor),
      getOrDef(eCons,"fill",CONSTRAINT.fill),
      new Insets(
        getOrDef(eCons,"insets.top",CONSTRAINT.insets.top),
        getOrDef(eCons,"insets.left",CONSTRAINT.insets.left),
        getOrDef(eCons,"insets.bottom",CONSTRAINT.insets.bottom),
        getOrDef(eCons,"insets.right",CONSTRAINT.insets.right)),
      getOrDef(eCons,"ipadx",CONSTRAINT.ipadx),
      getOrDef(eCons,"ipady",CONSTRAINT.ipady)
    );    
    
    // Composant
    
    JComponent comp=load(wrapper.getChild("component"));
    this.components.add(comp);
    
    // Container
    
    if (comp==null || comp instanceof JSplitPane || comp instanceof JScrollPane || comp instanceof JTabbedPane || comp instanceof JToolBar)
    {
      Element content=wrapper.getChild("content");
      
      if (content==null) throw new IOException("no content");
      
      List contents=content.getChildren();
      
      if (comp==null)
      {
        comp=buildGrid((Element)contents.get(0));
      } 
      else if (comp instanceof JSplitPane)
      {
        ((JSplitPane)comp).setLeftComponent(filterGrid(buildGrid((Element)contents.get(0))));
        ((JSplitPane)comp).setRightComponent(filterGrid(buildGrid((Element)contents.get(1))));
      } 
      else if (comp instanceof JScrollPane)
      {
        ((JScrollPane)comp).setViewportView(filterGrid(buildGrid((Element)contents.get(0))));
      } 
      else if (comp instanceof JTabbedPane)
      {
        JTabbedPane tabbedPane=(JTabbedPane)comp;
        for (int i=0;i<contents.size();i++)
        {
          Element elt=(Element)contents.get(i);
          // Each content child must be a "tab" with a title and a required integer mnemonic,
          // because parseInt of a missing attribute throws. The icon is optional.
          if (!elt.getName().equals("tab")) throw new IOException("invalid tab: "+elt.getName());
          tabbedPane.add(elt.getAttributeValue("title"),buildGrid(elt.getChild("grid")));
          tabbedPane.setMnemonicAt(i,Integer.parseInt(elt.getAttributeValue("mnemonic")));
          String icon=elt.getAttributeValue("icon");
          if (icon!=null) tabbedPane.setIconAt(i,ToolkitHelper.getIcon(icon));
        }
      } 
      else if (comp instanceof JToolBar)
      {
        JToolBar toolBar=(JToolBar)comp;
        buildGrid((Element)contents.get(0),toolBar);
      }
    }
    
    // On ajoute
    
    panel.add(comp,cons);
    
    // Cache
    
    if (comp.getName()!=null)
    {
      ArrayList list=(ArrayList)nameToComponentArray.get(comp.getName());
      if (list==null)
      {
        list=new ArrayList(4);
        nameToComponentArray.put(comp.getName(),list);
      }
      list.add(comp);
    }
    
    // Tag
    
    String tag=wrapper.getAttributeValue("tag");
    if (tag!=null)
    {
      componentToTag.put(comp,tag);
      // Only the first tab's grid is kept as the template. The tabs built here from the layout are
      // discarded by removeAll in loadTabbedPane once data is loaded.
      if (comp instanceof JTabbedPane) tabsToTemplate.put(comp,wrapper.getChild("content").getChild("tab").getChild("grid"));
    }
    
    // Pattern
    
    if (true)
    {
      // The mask regex is compiled once here. The gray marker wraps the current border so that
      // check() can later swap it for red.
      String regex=wrapper.getAttributeValue("mask");
      if (regex!=null) 
      {
        componentToPattern.put(comp,Pattern.compile(regex));
        comp.setBorder(new CompoundBorder(OK,comp.getBorder()));
      }
    }
    
    // Mandatory
    
    if ("true".equals(wrapper.getAttributeValue("mandatory")))
    {
      mandatories.add(comp);
      comp.setBorder(new CompoundBorder(OK,comp.getBorder()));    
    }
    
    // Border 
    
    Element eBorder=wrapper.getChild("border");
    if (eBorder!=null) 
    {
      // The decoration goes outside any marker added above, so the marker stays nested inside and
      // mark() has to recurse to reach it.
      Border oldBorder=comp.getBorder();
      AbstractBorder border;
      String type=eBorder.getAttributeValue("type");
      if ("TitledBorder".equals(type))
      {
        border=new TitledBorder(eBorder.getText());
      } else if ("BevelBorder".equals(type))
      {
        // The element text is passed as the bevel type to the BevelBorder constructor. Any type
        // other than TitledBorder or BevelBorder is rejected with an IOException.
        border=new BevelBorder(Integer.parseInt(eBorder.getText()));
      } else throw new IOException("invalid border: "+type);
      if (oldBorder==null) comp.setBorder(border);
      else comp.setBorder(new CompoundBorder(border,oldBorder));
    }
        
    // on marque les cellules occupées
    
    for (int j=cons.gridy;j<cons.gridy+cons.gridheight;j++)
    {
      for (int i=cons.gridx;i<cons.gridx+cons.gridwidth;i++) mask.set(j*dx+i);
    }    
  }
 
  // Methodes
  
  /**
   * Valide le formulaire.
   * 
   * <p>
   * 
   * @return vrai si le formulaire est cohérent.
   */
  public boolean check()
  {
    // Requires load to have run, since componentToElement is null before it. Every bound component
    // is visited in load order and a value string is derived by type. Branches with empty bodies
    // leave the value null.
    boolean check=true;
    boolean focus=false;
    
    // Only components with a rule (mandatory, mask or non-editable combo) set must, and only those
    // get their marker recoloured.
    Iterator iterator=componentToElement.entrySet().iterator();
    while (iterator.hasNext())
    {      
      Map.Entry entry=(Map.Entry)iterator.next();
      JComponent comp=(JComponent)entry.getKey(); 
      
      String value=null;  
      boolean good=true;
      boolean must=false;
      
      if (comp instanceof JPasswordField)
      {
        // The password characters are turned into a String only so the mandatory and mask rules
        // can test them.
        value=new String(((JPasswordField)comp).getPassword());
      } else if (comp instanceof JDateField)
      {
        value=((JDateField)comp).getText();
      } else if (comp instanceof JTextField)
      {
        value=((JTextField)comp).getText();
      } else if (comp instanceof JTextArea)
      {
        value=((JTextArea)comp).getText();
      } else if (comp instanceof JCheckBox)
      {
      } else if (comp instanceof JList)
      {
        Object object=((JList)comp).getSelectedValue();
        if (object!=null) value=object instanceof Code?((Code)object).id:object.toString();
      } else if (comp instanceof JComboBox)
      {
        JComboBox cb=(JComboBox)comp;
        Object object=cb.getSelectedItem();
        // A selection in a non-editable combo that is not already a Code is matched
        // case-insensitively against the toString of each Code entry. For example, typed "paris"
        // resolves to an entry showing "Paris", and an unmatched entry fails. A null selection
        // passes this test.
        if (notEditables.contains(cb))
        {
          must=true; // une combo non éditable doit être cohérente
          if (object!=null && !(object instanceof Code))
          {
            ComboBoxModel model=cb.getModel();
            int z=model.getSize();
            for (int i=0;i<z;i++)
            {
              Object candidate=model.getElementAt(i);
              if (!(candidate instanceof Code)) continue;
              if (candidate.toString().equalsIgnoreCase(object.toString()))
              {
                object=candidate;
                break;
              }
            }
            if (!(object instanceof Code)) good=false;
          }
        } // combo éditables sont toujours correctes.
        // A Code contributes its id rather than its display text, which is also what save()
        // writes.
        if (object!=null) value=object instanceof Code?((Code)object).id:object.toString();
      } else if (comp instanceof JSlider)
      {
      } else if (comp instanceof JIntegerSpinner)
      {
      } else if (comp instanceof JDoubleSpinner)
      {
      } else if (comp instanceof JTree)
      {
        TreePath path=((JTree)comp).getSelectionPath();
        if (path!=null)
        {
          Object object=path.getLastPathComponent();
          // A CodeTreeNode contributes its ID, and any other node contributes its toString.
          value=object instanceof CodeTreeNode?((CodeTreeNode)object).getID():object.toString();
        } 
      } else if (comp instanceof JRadioButton)
      {
      } else if (comp instanceof JTable)
      {
      } else if (comp instanceof HtmlEditor)
      {
        // Uses the text content of the editor's saved markup, so markup with no text counts as
        // empty for the mandatory rule.
        value=JDomHelper.getAllTexts(((HtmlEditor)comp).save());
      } else if (comp instanceof MM)
      {
        MM temp=(MM)comp;
        // The text counts as the value only when non-empty, and the value is discarded when the id
        // field is null.
        String id=temp.getText();
        if (id!=null && id.length()!=0) value=id;
        if (temp.id==null) value=null;
      } else if (comp instanceof Link)
      {
        // As above, but both the id and type fields must be set for the text to count.
        Link temp=(Link)comp;
        String id=temp.getText();
        if (id!=null && id.length()!=0) value=id;
        if (temp.id==null || temp.type==null) value=null;
      }
      
      if (mandatories.contains(comp))
      {
        must=true;
        // A value that is null, empty or only whitespace fails the mandatory rule.
        if (value==null || value.trim().length()==0) 
        {
          good=false;
        }
      }
      
      Pattern pattern=(Pattern)componentToPattern.get(comp);
      if (pattern!=null)
      {
        must=true;
        // An empty value skips the pattern, so a masked field may stay empty unless it is also
        // mandatory. matches() tests the whole string: "[0-9]{4}" accepts "1000" but rejects
        // "1000a".
        if (value!=null && value.length()>0)
        {
          if (!pattern.matcher(value).matches()) good=false;
        }
      }
      
      if (must) // on change la bordure
      {
        if (good)
        {
          // Assumes the mask, mandatory or non-editable setup wrapped the border in a
          // CompoundBorder. Only that gray or red marker is replaced, even under a titled or bevel border.
          comp.setBorder(mark(comp.getBorder(),OK));
        }
        else
        {
          comp.setBorder(mark(comp.getBorder(),KO));
          check=false;
          // Focus goes only to the first failing component that accepts it. Later failures are
          // still marked red.
          if (!focus && comp.requestFocusInWindow()) focus=true;
        }
      }      
    }
    
    return check;
  }
  
  /**
   * Walks the chain of CompoundBorders through their inside borders and replaces the first outside
   * border that is OK or KO, keeping everything inside it. New borders are built rather than
   * changed in place, and a border that is not a CompoundBorder is returned unchanged. For
   * example, Compound(Titled, Compound(OK, x)) becomes Compound(Titled, Compound(KO, x)).
   */
  private static Border mark(Border border,LineBorder marker)
  {
    if (!(border instanceof CompoundBorder)) return border;
    CompoundBorder b=(CompoundBorder)border;
    if (b.getOutsideBorder()==OK || b.getOutsideBorder()==KO) return new CompoundBorder(marker,b.getInsideBorder());
    return new CompoundBorder(b.getOutsideBorder(),mark(b.getInsideBorder(),marker));
  }
  
  /**
   * Retourne un tableau avec les composants ayant la classe fournit en paramètre.
   * 
   * @param name
   * @param clazz
   * @return
   */
  public JComponent[] getComponents(String name,Class clazz)
  {
    // The cached list is cloned so that filtering does not remove entries from the cache. An
    // unknown name yields an empty array, never null.
    ArrayList list=(ArrayList)nameToComponentArray.get(name);
    if (list==null) return new JComponent[0];
    list=(ArrayList)list.clone();
    for (int i=list.size()-1;i>=0;i--)
    {
      if (!clazz.isAssignableFrom(list.get(i).getClass())) list.remove(i);
    }
    return (JComponent[])list.toArray(new JComponent[list.size()]);
  }

  public JComponent getComponent(String name,Class clazz)
  {
    // Scans from the end, so the most recently built component with that name and a compatible
    // class is returned, or null when there is none.
    ArrayList list=(ArrayList)nameToComponentArray.get(name);
    if (list==null) return null;
    for (int i=list.size()-1;i>=0;i--)
    {
      if (clazz.isAssignableFrom(list.get(i).getClass())) return (JComponent)list.get(i);
    }
    return null;
  }
  
  /**
   * Typed shortcuts over getComponent. Each returns null when nothing with that name matches its
   * class.
   */
  public JButton             getButton(String name)          { return (JButton)            getComponent(name,JButton.class); }
  public JSplitPane          getSplitPane(String name)       { return (JSplitPane)         getComponent(name,JSplitPane.class); }
  public JToolBar            getToolBar(String name)         { return (JToolBar)           getComponent(name,JToolBar.class); }
  public JScrollPane         getScrollPane(String name)      { return (JScrollPane)        getComponent(name,JScrollPane.class); }
  public JTabbedPane         getTabbedPane(String name)      { return (JTabbedPane)        getComponent(name,JTabbedPane.class); }
  public JLabel              getLabel(String name)           { return (JLabel)             getComponent(name,JLabel.class); }    
  public JTextField          getTextField(String name)       { return (JTextField)         getComponent(name,JTextField.class); }
  public JTextArea           getTextArea(String name)        { return (JTextArea)          getComponent(name,JTextArea.class); }
  public JCheckBox           getCheckBox(String name)        { return (JCheckBox)          getComponent(name,JCheckBox.class); }
  public JRadioButton        getRadioButton(String name)     { return (JRadioButton)       getComponent(name,JRadioButton.class); }
  public JList               getList(String name)            { return (JList)              getComponent(name,JList.class); }
  public JTable              getTable(String name)           { return (JTable)             getComponent(name,JTable.class); }
  public JTree               getTree(String name)            { return (JTree)              getComponent(name,JTree.class); }
  public JProgressBar        getProgressBar(String name)     { return (JProgressBar)       getComponent(name,JProgressBar.class); }
  public JSeparator          getSeparator(String name)       { return (JSeparator)         getComponent(name,JSeparator.class); }    
  public JSlider             getSlider(String name)          { return (JSlider)            getComponent(name,JSlider.class); }
  public JSpinner            getSpinner(String name)         { return (JSpinner)           getComponent(name,JSpinner.class); }
  public JIntegerSpinner     getIntegerSpinner(String name)  { return (JIntegerSpinner)    getComponent(name,JSpinner.class); }
  public JDoubleSpinner      getDoubleSpinner(String name)   { return (JDoubleSpinner)     getComponent(name,JSpinner.class); }
  public JScrollBar          getScrollBar(String name)       { return (JScrollBar)         getComponent(name,JScrollBar.class); }
  public JDateField          getDateField(String name)       { return (JDateField)         getComponent(name,JDateField.class); }
  public JComboBox           getComboBox(String name)        { return (JComboBox)          getComponent(name,JComboBox.class); }
  public MM                  getMM(String name)              { return (MM)                 getComponent(name,MM.class); }   
  public HtmlEditor          getHtmlEditor(String name)      { return (HtmlEditor)         getComponent(name,HtmlEditor.class); }
  
  /**
   * Charge un document XML se trouvant dans un élément particulier enfant du composant.
   * 
   * <p>Le deuxième paramètre donne le nom de document. Cela permet par exemple de le positionner 
   * dans une variable.
   * <p>
   * 
   * @param document l'élément dans lequel le document XML se trouve.
   * @param name le nom du document.
   * @throws Exception
   */
  public void load(Element document,String name,ModelLoader loader,Toolbar toolbar) throws Exception
  {
    // The toolbar is stored so that loadComponent hands it to every HtmlEditor, and its params are
    // used for everything else.
    this.toolbar=toolbar;
    load(document,name,loader,toolbar.params);
  }
  
  public void load(Element document,String name,ModelLoader loader,Params params) throws Exception
  {
    // A Player loads at most once. The given element is used in place: missing children are
    // appended to it and save() writes back into the same tree.
    if (this.root!=null) throw new IOException("already loaded");
    this.root=document;
    this.docName=name;
    this.loader=loader;
    this.params=params;
    // Insertion order makes check() and save() visit components in the order loadContainer met
    // them.
    componentToElement=new LinkedHashMap(); // ordre de l'arrivée
    elementToButtonGroup=new HashMap();
    loadContainer(this.panel,document);    
    // Runs the rules right away so the red and gray markers reflect the loaded data.
    check();
  }
  
  public void load(Document document,String name,ModelLoader loader,Params params) throws Exception
  {
    load(document.getRootElement(),name,loader,params);
  }
  
  public void load(Document document,String name,ModelLoader loader,Toolbar toolbar) throws Exception
  {
    load(document.getRootElement(),name,loader,toolbar);
  }
  
  private void loadContainer(Container panel,Element parent) throws Exception
  {
    // Recursive walk over the built Swing tree. Children that are not JComponents are skipped.
    int zz=panel.getComponentCount();
    for (int j=0;j<zz;j++)
    {
      Component temp=panel.getComponent(j);
      if (temp instanceof JComponent)
      {
        JComponent comp=(JComponent)temp;
        String tag=(String)componentToTag.get(comp);
        if (tag==null)
        {
          // pas de tag ; soit on a un bouton pour un gestionnaire d'event ; soit c'est juste un container
          String name=comp.getName();
          if (name!=null) 
          {
            // These buttons are hooked to actionPerformed, and the text after the prefix selects
            // the action.
            if (comp instanceof JButton && name.startsWith("xml:"))
            {
              JButton button=(JButton)comp;
              button.addActionListener(this);
            } else if (comp instanceof JTextComponent && name.equals("@name") && nameComponent==null)
            {
              // Only the first "@name" text component is kept, and it shows the name passed to
              // load when there is one.
              nameComponent=(JTextComponent)comp;
              if (docName!=null) nameComponent.setText(docName);
            }
          }
          loadContainer(comp,parent);            
        } else if (comp instanceof JTabbedPane)
        {
          JTabbedPane pane=(JTabbedPane)comp;
          // A tagged tabbed pane is handled as a whole: one tab per same-named child element,
          // instead of one bound element.
          loadTabbedPane(pane,tag,parent);
        } else 
        {
          boolean create;
          // getChild returns the first child with the tag. When there is none, a new empty one is
          // appended and create is true, so loadComponent keeps the component's designed value
          // instead of reading empty text. For example, tag "city" under <address/> yields
          // <address><city/></address>.
          Element elt=parent.getChild(tag);
          if (elt==null) 
          {
            create=true;
            elt=new Element(tag);
            parent.addContent(elt);
          } else create=false;
          loadComponent(comp,elt,create);
          componentToElement.put(comp,elt);
        }
      }
    }    
  }
  
  private void loadTabbedPane(JTabbedPane pane,String tag,Element parent) throws Exception
  {      
    // Removes the tabs built from the layout, so only data-driven tabs remain. Without a template
    // the pane stays empty.
    pane.removeAll();
    Element grid=(Element)tabsToTemplate.get(pane);  
    if (grid==null) return;
    // One tab per child element named by the tag, in document order. Each tab panel is bound to
    // its child, which actionPerformed relies on to find, move and delete it.
    Iterator iterator=parent.getChildren(tag).iterator();
    while (iterator.hasNext())
    {
      Element child=(Element)iterator.next();
      JComponent comp=addTab(pane,grid,child);
      componentToElement.put(comp,child);
    }
  }
  
  public void loadTable(JTable table,Element elt) throws Exception
  {
    DefaultTableModel model;
    // An existing DefaultTableModel keeps its columns and only loses its rows. Any other model
    // type is replaced, which also guarantees the cast in actionPerformed.
    if (table.getModel() instanceof DefaultTableModel)
    {
      model=(DefaultTableModel)table.getModel();
      while (model.getRowCount()>0) model.removeRow(0); // ne supprime pas les colonnes
    } else 
    { 
      model=new DefaultTableModel();
      table.setModel(model);
    }
    
    // On remplit les entêtes
    
    int z=0;
    String[] columns;
    Element head=elt.getChild("head");
    // Without a "head", headers come from the loader when the table name starts with "loader:",
    // otherwise there is a single "col1".
    if (head==null)
    {
      if (this.loader!=null && table.getName()!=null && table.getName().startsWith("loader:"))
      {
        String name=table.getName().substring(7);
        columns=this.loader.loadNames(this,table,name);
        z=columns.length;
      } else columns=new String[]{"col1"};  
    } 
    else
    {
      List cols=head.getChildren("col");
      z=cols.size();
      columns=new String[z];
      for (int i=0;i<z;i++) columns[i]=((Element)cols.get(i)).getText();
    }
    model.setColumnIdentifiers(columns);
    
    // On complète si nécessaire
    
    Iterator iterator=elt.getChildren().iterator();
    // z becomes the largest child count of any child of the element, and the missing columns are
    // named from z+1 on. For example, two header columns and a row of four cols add "col3" and
    // "col4".
    int m=z+1;
    while (iterator.hasNext()) z=Math.max(z,((Element)iterator.next()).getChildren().size());
    for (int i=m;i<=z;i++) model.addColumn("col"+i);

    // On remplit le contenu
    
    String[] row=new String[z];
    iterator=elt.getChildren("row").iterator();
    while (iterator.hasNext())
    {
      elt=(Element)iterator.next();
      List cols=elt.getChildren("col");
      int mz=Math.min(z,cols.size());
      int i;
      for (i=0;i<mz;i++) row[i]=((Element)cols.get(i)).getText();
      for (;i<z;i++) row[i]=null;
      model.addRow(row);
    }
  }
  
  /**
   * Ajoute un panel correspondant à un template.
   * 
   * <p>Les valeurs sont lus dans l'élément transmis en paramètre.
   * <p>
   * 
   * @param pane le tabbedPane où on ajoute le panel.
   * @param template le template du panel.
   * @param element l'élément dans lequel il faut charger les valeurs du panel ajouter.
   * @return le panel ajouter avec sont contenu.
   * @throws Exception
   */
  private JPanel addTab(JTabbedPane pane,Element template,Element element) throws Exception
  {
    // Builds a fresh panel from the template and loads it against the element. The tab title is
    // its 1-based position, so a third tab is titled "3".
    JPanel panel=buildGrid(template);
    loadContainer(panel,element);
    pane.addTab(String.valueOf(pane.getTabCount()+1),panel);
    return panel;
  }
  
  /**
   * Initialise un JComponent.
   * 
   * @param comp
   * @param element
   * @param def
   * @throws Exception
   */
  private void loadComponent(JComponent comp,Element element,boolean def) throws Exception
  {
    // Default text for a freshly created element of this name, used only by the JDateField branch
    // below.
    String value=(String)defaultValues.get(element.getName());
    
    // An XMLContent component loads itself and skips every other branch. JPasswordField is tested
    // before JTextField because it is a subclass, and check() and save() keep the same order.
    // Branches that return on def leave the designed initial value when the element was just
    // created.
    if (comp instanceof XMLContent) // D'abord l'initialisation propre au component
    {
      XMLContent content=(XMLContent)comp;
      content.loadXML(element);
    } else if (comp instanceof JLabel)
    {
      if (def) return;
      String text=element.getText();
      JLabel l=(JLabel)comp;
      l.setText(text);
    } else if (comp instanceof JPasswordField)
    {
      if (def) return;
      String text=element.getText();
      JPasswordField l=(JPasswordField)comp;
      l.setText(text);
    } else if (comp instanceof JDateField)
    {
      if (def) 
      {
        if (value!=null) ((JDateField)comp).setText(value);
        return;
      }
      // Only the "ms" attribute, in epoch milliseconds, is read back. The element's text is
      // ignored on load.
      String ms=element.getAttributeValue("ms");
      JDateField l=(JDateField)comp;
      if (ms!=null) l.setDate(new Date(Long.parseLong(ms)));
    } else if (comp instanceof JTextField)
    {
      if (def) return;
      String text=element.getText();
      JTextField l=(JTextField)comp;
      l.setText(text);
    } else if (comp instanceof JTextArea)
    {
      if (def) return;
      String text=element.getText();
      JTextArea l=(JTextArea)comp;
      l.setText(text);
    } else if (comp instanceof JCheckBox)
    {
      if (def) return;
      // A missing "boolean" attribute keeps the checkbox state, and any value other than "true"
      // clears it.
      String bool=element.getAttributeValue("boolean");
      JCheckBox l=(JCheckBox)comp;
      if (bool!=null) l.setSelected(bool.equals("true"));
    } else if (comp instanceof JScrollPane)
    {
      JScrollPane pane=(JScrollPane)comp;
      // Scroll and split panes are not JPanels, so their content is walked explicitly against this
      // element, giving their tagged children a new XML level.
      loadContainer((Container)pane.getViewport().getView(),element);
    } else if (comp instanceof JSplitPane)
    {
      JSplitPane pane=(JSplitPane)comp;
      loadContainer((Container)pane.getLeftComponent(),element);
      loadContainer((Container)pane.getRightComponent(),element);
    } else if (comp instanceof JSlider)
    {
      if (def) return;
      String text=element.getText();
      JSlider temp=(JSlider)comp;
      // Empty text keeps the current value, while non-numeric text throws and aborts the load.
      if (text.length()>0) temp.setValue(Integer.parseInt(text));
    } else if (comp instanceof JIntegerSpinner)
    {
      if (def) return;
      String text=element.getText();
      JIntegerSpinner temp=(JIntegerSpinner)comp;
      if (text.length()>0) temp.setIntegerValue(Integer.parseInt(text));
    } else if (comp instanceof JDoubleSpinner)
    {
      if (def) return;
      String text=element.getText();
      JDoubleSpinner temp=(JDoubleSpinner)comp;
      if (text.length()>0) temp.setDoubleValue(Double.parseDouble(text));
    } else if (comp instanceof JRadioButton)
    {
      JRadioButton b=(JRadioButton)comp;
      // Radio buttons with the same tag under the same parent resolve to the same element and so
      // join one group, even when that element was just created. The element text holds the action
      // command of the selected button.
      ButtonGroup group=getButtonGroup(element);
      group.add(b);
      if (def) return; // Un bouton radio appartient à un groupe même par défaut
      if (element.getText().equals(b.getActionCommand())) b.setSelected(true);
    } else if (comp instanceof JList)
    {
      element.getText();
      JList temp=(JList)comp;
      // A loader-fed list gets its model from the loader. Its selection is restored from the
      // "code" attributes of the "item" children: an entry is selected when its Code id or its
      // toString is among them.
      if (this.loader!=null && temp.getName()!=null && temp.getName().startsWith("loader:"))
      {
        String name=temp.getName().substring(7);
        temp.setModel(this.loader.loadList(this,comp,name));
        if (def) return;
        Iterator iterator=element.getChildren("item").iterator();
        HashSet set=new HashSet();
        while (iterator.hasNext()) set.add(((Element)iterator.next()).getAttributeValue("code"));        
        ListModel model=temp.getModel();
        int[] temp2=new int[model.getSize()];
        int zz=0;
        // Matching indices are collected from the end into an oversized array, then trimmed to
        // their real count before selecting.
        for (int i=model.getSize()-1;i>=0;i--)
        {
          Object object=model.getElementAt(i);
          if (object instanceof Code && set.contains(((Code)object).id) || object!=null && set.contains(object.toString())) temp2[zz++]=i;
        }
        int[] temp3=new int[zz];
        System.arraycopy(temp2,0,temp3,0,zz);
        temp.setSelectedIndices(temp3);
      } else
      {
        // Any other list is rebuilt from its "item" children. An item with a code becomes a
        // Code(code, text) and one without becomes plain text. This also runs for a new element,
        // which gives an empty list.
        DefaultListModel model=new DefaultListModel();
        Iterator iterator=element.getChildren("item").iterator();
        while (iterator.hasNext())
        {
          Element child=(Element)iterator.next();
          String code=child.getAttributeValue("code");
          if (code==null) model.addElement(child.getText());
          else model.addElement(new Code(code,child.getText()));
        }
        temp.setModel(model);
      }
    } else if (comp instanceof JComboBox)
    {
      String text=element.getText();
      JComboBox temp=(JComboBox)comp;
      if (this.loader!=null && temp.getName()!=null && temp.getName().startsWith("loader:"))
      {
        String name=temp.getName().substring(7);
        temp.setModel(this.loader.loadCombo(this,comp,name));
        // When AutoCompletion.enable returns false the combo is registered as non-editable and
        // gets a gray marker, so check() enforces a Code selection.
        if (!AutoCompletion.enable(temp)) // the element is not editable so we add it in our database
        {
          this.notEditables.add(temp);         
          temp.setBorder(new CompoundBorder(OK,temp.getBorder()));
        }
      }
      // A new element or empty text leaves the selection as the model has it.
      if (def || text.length()==0) return;
       
      boolean found=false;
      ComboBoxModel model=temp.getModel();
      int z=model.getSize();
      // Selects the first entry whose Code id equals the text, or that equals the text as a plain
      // value. With no match the selection is left unchanged.
      for (int i=0;i<z && !found;i++)
      {
        Object object=model.getElementAt(i);
        if (object instanceof Code && ((Code)object).id.equals(text))
        {
          temp.setSelectedIndex(i);
          found=true;
        }
        else if (text.equals(object)) 
        {
          temp.setSelectedIndex(i);
          found=true;      
        }
      }
    } else if (comp instanceof JTree)
    {
      String text=element.getText();
      JTree temp=(JTree)comp;
      if (this.loader!=null && temp.getName()!=null && temp.getName().startsWith("loader:"))
      {
        // Only loader-fed trees are filled. The root must be a CodeTreeNode, whose find locates
        // the stored id.
        temp.setModel(this.loader.loadTree(this,comp,temp.getName().substring(7)));
        if (def || text.length()==0) return;
        TreePath treepath=((CodeTreeNode)temp.getModel().getRoot()).find(null,text);
        if (treepath!=null) 
        {
          temp.setSelectionPath(treepath);
          temp.scrollPathToVisible(treepath);
        }
      }
    } else if (comp instanceof JTable)
    {
      loadTable((JTable)comp,element);
    } else if (comp instanceof HtmlEditor)
    {
      HtmlEditor editor=(HtmlEditor)comp;
      // A toolbar takes precedence over params, matching what setParams does later.
      if (this.toolbar!=null) 
      {
        editor.setToolbar(this.toolbar);
      } else editor.setParams(this.params);
      // An empty paragraph stored as literal text "<p />" is turned into a real empty p child
      // before the editor loads it.
      if (element.getText().equals("<p />"))  // paragraphe vide stocké comme texte
      {
        element.setText(null);
        element.addContent(new Element("p"));
      }
      editor.load(element);
    } else if (comp instanceof MM)
    {
      MM temp=(MM)comp;
      // Set from the element's id, idf and name attributes, which save() writes back.
      temp.set(this.params,element.getAttributeValue("id"),element.getAttributeValue("idf"),element.getAttributeValue("name"));
    } else if (comp instanceof AbstractLink)
    {
      AbstractLink temp=(AbstractLink)comp;
      temp.load(this.params,element);
    } else if (comp instanceof JPanel)
    {
      // A tagged panel starts a new XML level. For example, a panel tagged "address" holding a
      // field tagged "city" binds to <address><city>…</city></address>.
      loadContainer(comp,element);      
    }
  }
  
  /** 
   * Retourne le conteneur pour les boutons radio.
   * 
   * <p>Cette méthode permet de garantir qu'il n'y a qu'un seul bouton à la fois. On ne peut 
   * pas suposer que l'arbre fournit DOM donne les boutons radio des groupes les uns à la suite des 
   * autres.
   * <p>
   * 
   * @param elt l'élément associé au bouton radio.
   * @return le conteneur que chaque bouton devrait utiliser.
   */
  private ButtonGroup getButtonGroup(Element elt)
  {
    // Created lazily on the first radio button bound to an element, and reused for every later
    // button bound to that same element.
    ButtonGroup group=(ButtonGroup)this.elementToButtonGroup.get(elt);
    if (group==null) // pas encore rencontré
    {
      group=new ButtonGroup();
      this.elementToButtonGroup.put(elt,group);      
    }
    return group;
  }
  
  /**
   * Retourne le nom du document.
   * 
   * <p>Si un composant a le nom <code>@name</code> alors la valeur retourner par cette méthode est 
   * initialiser et servir le composant. Cela permet d'enregistrer le nom de document plus facilement.<p> Ainsi
   * un composant <code>@name</code> initialisé me permet de renommer le document simplement.
   * 
   * <p>
   * L'appel de cette méthode n'a aucun effet sur le document ; elle ne sert qu'à savoir quel est son nom apparent.
   * <p>
   * 
   * @return le nom du document réalisé.
   */
  public String getName()
  {
    // Returns "?" for a null or empty name. save() refreshes the name from the "@name" component
    // before writing.
    return docName==null || docName.length()==0?"?":docName;
  }
  
  /**
   * Sauve les champs.
   * 
   * <p>La sauvegarde ne concerne que les widgets gérés par l'éditeur.
   * <p>Important: un composant est supposé unique si seule la donnée de son tag est utilisée pour faire un lien 
   *  entre un composant graphique et un noeud. Cela ne s'applique pas aux panels de tabs.
   * <p>
   * 
   * @return l'élément racine une fois complété.
   */
  public Element save()
  {
    // save() is only valid after load. It writes every bound component into its element in load
    // order and returns the same root, now updated in place.
    if (this.root==null) throw new IllegalStateException("not loaded");
    
    // The name is taken from the "@name" component, trimmed and passed through
    // StringHelper.clear32 before it is stored.
    if (this.nameComponent!=null) this.docName=StringHelper.clear32(this.nameComponent.getText().trim());
    
    Iterator iterator=componentToElement.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry=(Map.Entry)iterator.next();
      JComponent comp=(JComponent)entry.getKey();
      Element elt=(Element)entry.getValue();
      if (comp instanceof XMLContent) // D'abord le save propre au component
      {
        XMLContent content=(XMLContent)comp;
        // An XMLContent component writes itself, and no other branch runs for it.
        content.saveXML(elt);
        continue;
      }
      
      if (comp instanceof JPasswordField)
      {
        char[] passwd=((JPasswordField)comp).getPassword();
        String value=new String(passwd);
        // The password characters become the element text, which is what loadComponent reads back.
        elt.setText(value);
      } else if (comp instanceof JDateField)
      {      
        // Writes both the epoch "ms" attribute, which load reads, and the displayed text. A null
        // date removes the attribute.
        Date date=((JDateField)comp).getDate();
        if (date==null) elt.removeAttribute("ms");
        else elt.setAttribute("ms",String.valueOf(date.getTime()));        
        elt.setText(((JDateField)comp).getText());
      } else if (comp instanceof JTextField)
      {
        elt.setText(((JTextField)comp).getText());
      } else if (comp instanceof JTextArea)
      {
        elt.setText(((JTextArea)comp).getText());
        // Sets xml:space="preserve" on the element, which by the XML standard marks its
        // whitespace, such as line breaks, as significant.
        elt.setAttribute("space","preserve",Namespace.XML_NAMESPACE);
      } else if (comp instanceof JCheckBox)
      {
        // Always writes "true" or "false", matching the attribute loadComponent reads.
        elt.setAttribute("boolean",((JCheckBox)comp).isSelected()?"true":"false");
      } else if (comp instanceof JList)
      {
        JList temp=(JList)comp;
        // The element is emptied first. A loader-fed list then stores only its selected entries,
        // and any other list stores every entry. A Code becomes an item with its name as text and
        // its id as the "code" attribute.
        elt.getContent().clear();
        if (temp.getName()!=null && temp.getName().startsWith("loader:"))
        {
          Object[] values=temp.getSelectedValues();
          if (values==null || values.length==0) 
          {
            elt.setText(null);
          }
          else
          {
            int max=values.length;
            for (int k=0;k<max;k++)
            {
              Element item=new Element("item");
              if (values[k] instanceof Code) 
              {
                Code curCode=(Code)values[k];
                item.setText(curCode.name);
                item.setAttribute("code",curCode.id);
              } else item.setText(values[k].toString());
              elt.addContent(item);
            }
          }
        } else
        {
          ListModel model=temp.getModel();
          for (int i=0;i<model.getSize();i++)
          {
            Element child=new Element("item");              
            Object object=model.getElementAt(i);
            if (object instanceof Code)
            {
              Code obj=(Code)object;
              child.setText(obj.name);
              child.setAttribute("code",obj.id);            
            } else if (object!=null) child.setText(object.toString());
            elt.addContent(child);
          }
        }
      } else if (comp instanceof JComboBox)
      {
        Object object=((JComboBox)comp).getSelectedItem();
        // The old "text" attribute is removed first, so a plain selection does not keep a stale
        // Code name. For a Code, the id goes to the text and the name to the "text" attribute.
        elt.removeAttribute("text");
        if (object==null) elt.setText(null);
        else if (object instanceof Code) 
        {
          Code curCode=(Code)object;
          elt.setText(curCode.id);
          elt.setAttribute("text",curCode.name);
        } else elt.setText(object.toString());
      } else if (comp instanceof JSlider)
      {
        elt.setText(String.valueOf(((JSlider)comp).getValue()));
      }  else if (comp instanceof JIntegerSpinner)
      {
        // The value is written both as text and as the "int" attribute, and loading reads only the
        // text.
        String value=String.valueOf(((JIntegerSpinner)comp).getIntegerValue());
        elt.setText(value);
        elt.setAttribute("int",value);
      }  else if (comp instanceof JDoubleSpinner)
      {
        String value=((JDoubleSpinner)comp).getStringValue();
        elt.setText(value);
        elt.setAttribute("double",value);
      } else if (comp instanceof JTree)
      {
        TreePath path=((JTree)comp).getSelectionPath();
        // No selection empties the element. A CodeTreeNode stores its ID, which load then locates
        // with find.
        if (path==null) elt.setText(null);
        else 
        {
          Object object=path.getLastPathComponent();
          if (object instanceof CodeTreeNode) elt.setText(((CodeTreeNode)object).getID());
          else elt.setText(object.toString());
        }
      } else if (comp instanceof JRadioButton)
      {
        JRadioButton b=(JRadioButton)comp;
        // Only the selected button writes its action command. When none is selected the previous
        // text stays.
        if (b.isSelected()) elt.setText(b.getActionCommand());
      } else if (comp instanceof JTable)
      {
        // The table is rebuilt with a head in view order. indexes maps each visible column to its
        // model column, so values are saved in on-screen order and columns missing from the column
        // model are not saved. For example, after dragging model column 1 to the front, indexes[0]
        // is 1.
        elt.getChildren().clear();
        JTable table=(JTable)comp;
        TableColumnModel columns=table.getColumnModel();
        int zx=columns.getColumnCount();
        int[] indexes=new int[zx];
        Element head=new Element("head");

        // On sauve l'entête et on se rappel l'ordre
        
        for (int i=0;i<zx;i++)
        {
          Element child=new Element("col");
          TableColumn column=columns.getColumn(i);
          child.setText(column.getHeaderValue().toString());
          indexes[i]=column.getModelIndex();
          head.addContent(child);
        }
        elt.addContent(head);
        
        // On sauve le contenu
        
        TableModel model=table.getModel();
        int zy=model.getRowCount();
        for (int j=0;j<zy;j++)
        {
          Element row=new Element("row");
          for (int i=0;i<zx;i++)
          {
            Element child=new Element("col");
            Object object=model.getValueAt(j,indexes[i]);
            // A null cell is saved as an empty col, so every row keeps one col per header.
            if (object!=null) child.setText(object.toString());
            row.addContent(child);
          }
          elt.addContent(row);
        }        
      } else if (comp instanceof HtmlEditor)
      {
        HtmlEditor editor=(HtmlEditor)comp;
        // The editor's saved body content is moved into the cleared element.
        Element body=editor.save();
        elt.getContent().clear();
        JDomHelper.moveContent(body,elt);      
      } else if (comp instanceof MM)
      {
        MM temp=(MM)comp;
        // With no id both id and idf are removed. The name attribute follows the text and is
        // removed when the text is empty.
        if (temp.id==null) 
        {
          elt.removeAttribute("id");
          elt.removeAttribute("idf");
        }
        else 
        {
          elt.setAttribute("id",temp.id);
          if (temp.idf==null) elt.removeAttribute("idf");
          else elt.setAttribute("idf",temp.idf);
        }
        String name=temp.getText();
        if (name!=null && name.length()!=0) elt.setAttribute("name",name);
        else elt.removeAttribute("name");
      } else if (comp!=null && comp.getClass().getName().equals("be.belvino.ui.player.Geo"))
      {
        try 
        { 
          String lat=(String)Helper.invoke(comp,"getLatitude",null);
          String lng=(String)Helper.invoke(comp,"getLongitude",null);
          if (Math.abs(Double.parseDouble(lat))>1E-6 || Math.abs(Double.parseDouble(lng))>1E-6)
          {
            elt.setAttribute("latitude",lat);
            elt.setAttribute("longitude",lng);
            String zoom=(String)Helper.invoke(comp,"getZoom",null);
            if (zoom!=null && !zoom.equals("-1")) elt.setAttribute("zoom",zoom);
            else elt.removeAttribute("zoom");
          }
          else
          {
            elt.removeAttribute("latitude");
            elt.removeAttribute("longitude");
            elt.removeAttribute("zoom");
          }
        } catch (Exception e) { e.printStackTrace(); }
      } else if (comp instanceof Link)
      {
        // A Link writes itself into the element.
        Link temp=(Link)comp;
        temp.save(elt);
      }
    }
    
    return root;
  }    
  
  /**
   * Permute les positions dans un @JTabbedPane@ de deux composants ainsi que les titres, icones et mnemonics.
   * 
   * @param pane
   * @param tab1
   * @param tab2
   */
  public static void swap(JTabbedPane pane,int tab1,int tab2)
  {
    // Every tab attribute is read before any removal, because removing shifts indices. tab2 is
    // removed first, which keeps tab1 valid only when tab1 < tab2. For example, tabs A,B,C with
    // swap(0,1) become C after the removals, then B,C, then B,A,C.
    Component panel1=pane.getComponentAt(tab1);
    Component panel2=pane.getComponentAt(tab2);
    
    String title1=pane.getTitleAt(tab1);
    String title2=pane.getTitleAt(tab2);
    
    Icon icon1=pane.getIconAt(tab1);
    Icon icon2=pane.getIconAt(tab2);
    
    int mn1=pane.getMnemonicAt(tab1);
    int mn2=pane.getMnemonicAt(tab2);
    
    pane.remove(tab2);
    pane.remove(tab1);    
    
    pane.add(panel2,tab1);
    pane.add(panel1,tab2);
    
    // Titles, icons and mnemonics are set again after the insertions so each travels with its
    // panel.
    pane.setTitleAt(tab1,title2); 
    pane.setTitleAt(tab2,title1);
    
    pane.setIconAt(tab1,icon2); 
    pane.setIconAt(tab2,icon1);    

    pane.setMnemonicAt(tab1,mn2); 
    pane.setMnemonicAt(tab2,mn1);     
  }  
  
  public void actionPerformed(ActionEvent e)
  {
    try
    {    
      // Only JButtons whose name starts with "xml:" act. Any exception below is printed rather
      // than thrown to the event thread.
      if (!(e.getSource() instanceof JButton)) return;
      JButton button=(JButton)e.getSource();
      String action=button.getName();
      
      if (action==null) return;
      
      if (!action.startsWith("xml:")) return;
      int pos;
      
      // model
      
      if (action.startsWith("xml:table("))
      {
        // The format is "xml:table(<name>)<action>", with the table name ending at the first ')'.
        // For example, "xml:table(items)insertrow" targets the table named "items".
        pos=action.indexOf(')');
        JTable table=this.getTable(action.substring(10,pos));
        if (table==null) return;
        DefaultTableModel model=(DefaultTableModel)table.getModel();
        
        action=action.substring(pos+1);
        if (action.equals("insertrow"))
        {
          int index=table.getSelectedRow();
          // A new empty row goes above the selected row, or at the end when nothing is selected.
          if (index>-1) model.insertRow(index,new String[model.getColumnCount()]);
          else model.addRow(new String[model.getColumnCount()]);        
        }
        else if (action.equals("addcolumn"))
        {
          // The new column is named from the current count, so a 3-column model gets "col4".
          model.addColumn("col"+(model.getColumnCount()+1));
        }
        else if (action.equals("changecolumn"))
        {
          int index=table.getSelectedColumn();
          if (index>-1)
          {
            TableColumn column=table.getColumnModel().getColumn(index);
            String value=JOptionPane.showInputDialog(this.panel,"",column.getHeaderValue());
            // A cancelled dialog returns null and leaves the header as it was.
            if (value!=null) column.setHeaderValue(value);
          }
        }
        else if (action.equals("removerow"))
        {
          int[] temp=table.getSelectedRows();
          // Rows are removed from the highest index down, so earlier removals do not shift the
          // rows still to be removed.
          Arrays.sort(temp);
          for (int i=temp.length-1;i>=0;i--) model.removeRow(temp[i]);
        }
        else if (action.equals("removecolumn"))
        {
          int index=table.getSelectedColumn();
          if (index>-1)
          {
            TableColumn ecolonne=table.getColumnModel().getColumn(index);
            // Only the view column is removed. The model data stays, but save() no longer writes
            // that column.
            table.getColumnModel().removeColumn(ecolonne);
          }
        }
      } else
      {      
        Container panel=((JComponent)e.getSource()).getParent();
        JTabbedPane pane=null;
        // Looks for a tagged, templated tabbed pane among the button's siblings, scanning from the
        // last one. The button must therefore sit in the same grid as the pane.
        for (int j=panel.getComponentCount()-1;j>=0;j--)
        {
          Component temp=panel.getComponent(j);
          String tag=(String)componentToTag.get(temp);
          if (temp instanceof JTabbedPane && tag!=null && tabsToTemplate.containsKey(temp))
          {
            pane=(JTabbedPane)temp;
            break;                          
          }
        }
        if (pane==null) return; // look : we can't create the first one !
        int tab=pane.getSelectedIndex();
        int max=pane.getTabCount();
                
        if (action.equals("xml:new"))
        {
          String tag=(String)componentToTag.get(pane);
          Element grid=(Element)tabsToTemplate.get(pane);
          if (grid==null || pane.getParent()==null) return;
          // The new child goes under the element bound to the pane's parent panel, so the pane
          // must sit in a tagged panel. Otherwise nothing happens. The new tab is selected and
          // check() marks its fields.
          Element parent=(Element)componentToElement.get(pane.getParent());
          if (parent==null) return;
          Element child=new Element(tag);
          parent.addContent(child);
          JComponent comp=addTab(pane,grid,child);
          componentToElement.put(comp,child);
          pane.setSelectedIndex(pane.getTabCount()-1);
          check();
        }
        else if (action.equals("xml:delete"))
        {
          if (tab<max)
          {
            // remove() unregisters the tab panel and its descendants and detaches their elements
            // before the tab goes. The remaining titles are renumbered from 1 and the previous tab
            // is selected.
            remove(pane.getComponentAt(tab));
            pane.remove(tab);
            max--;
            for (int j=0;j<max;j++) pane.setTitleAt(j,String.valueOf(j+1));
            if (max>0) pane.setSelectedIndex(Math.max(0,tab-1));
          }
        }
        else if (action.equals("xml:left"))
        {
          if (tab>0)
          {
            Element element=(Element)componentToElement.get(pane.getComponentAt(tab));
    	      // The element moves one place earlier in its parent's live child list before the
    	      // tabs are swapped. For example, children [a,b,c] with c moved become [a,c,b].
    	      List contents=element.getParentElement().getChildren();
    	      int index=contents.indexOf(element);
    	      if (index>0)
    	      {
    	        element.detach();
    	        contents.add(index-1,element);
    	      }                    
            swap(pane,tab-1,tab);
            pane.setSelectedIndex(tab-1);
            for (int j=0;j<max;j++) pane.setTitleAt(j,String.valueOf(j+1));
          }
        }
        else if (action.equals("xml:right"))
        {
          if (tab<max-1)
          {
            Element element=(Element)componentToElement.get(pane.getComponentAt(tab));
    	      List contents=element.getParentElement().getChildren();
    	      int index=contents.indexOf(element);
    	      if (index>=0)
    	      {
    	        element.detach();
    	        // The index is taken before the detach, so adding at index+1 afterwards moves the
    	        // element one place later. For example, moving a in [a,b,c] gives [b,a,c].
    	        contents.add(index+1,element);
    	      }            	      
            swap(pane,tab,tab+1); 
            pane.setSelectedIndex(tab+1);
            for (int j=0;j<max;j++) pane.setTitleAt(j,String.valueOf(j+1));
          }
        }
      }       
    } catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
  
  /**
   * Recursively unregisters a component and its descendants from the component list, tag, pattern,
   * mandatory and binding maps. It also detaches each bound element so save() no longer writes it.
   */
  private void remove(Component component)
  {
    this.components.remove(component);
    this.componentToTag.remove(component);
    this.componentToPattern.remove(component);
    this.mandatories.remove(component);
    if (this.nameComponent==component) this.nameComponent=null;
    Element element=(Element)this.componentToElement.remove(component);
    if (element!=null) element.detach();
    this.componentToElement.remove(component);
    if (component instanceof Container)
    {
      Container container=(Container)component;
      for (int i=container.getComponentCount()-1;i>=0;i--) remove(container.getComponent(i));
    }
  }

  public void windowActivated(WindowEvent e)
  {
  }
  
  /**
   * Prints the document name and the pretty-printed result of save() to standard output, but only
   * once data was loaded. save() also updates the root in place.
   */
  public void windowClosed(WindowEvent e)
  {   
    try
    {    
      if (this.root!=null)
      {
        System.out.println("document name: "+getName());
        new XMLOutputter(Format.getPrettyFormat()).output(save(),System.out);
        System.out.println();
      } 
    } catch (Exception exception) 
    {
      exception.printStackTrace();
    }
  }
  
  /**
   * Set the toolbar if not already set.
   * 
   * @param toolbar
   */
  public void setToolbar(Toolbar toolbar)
  {
    // Null is rejected and the same toolbar is a no-op, while a different one after the first
    // throws. The toolbar's params then go through setParams, which enforces the same rule.
    if (toolbar==null) throw new NullPointerException("toolbar");
    if (toolbar==this.toolbar) return;
    if (this.toolbar!=null) throw new IllegalStateException("toolbar already set");
    this.toolbar=toolbar;
    setParams(toolbar.params);
  }
  
  /**
   * Params can be set once. They are then pushed to the components already built: MM and Link
   * entries are set again with their current values, HtmlEditors get the toolbar or params, and
   * Geo gets them by reflection.
   */
  public void setParams(Params params)
  {
    if (params==null) throw new NullPointerException("params");
    if (params==this.params) return;
    if (this.params!=null) throw new IllegalStateException("params already set");
    this.params=params;
    for (Iterator iter=this.components.iterator();iter.hasNext();)
    {
      Object component=iter.next();
      if (component instanceof MM)
      {
        MM temp=(MM)component;
        temp.set(params,temp.id,temp.idf,temp.getText());
      } 
      else if (component instanceof HtmlEditor)
      {
        HtmlEditor editor=(HtmlEditor)component;
        if (this.toolbar!=null) editor.setToolbar(this.toolbar);
        else editor.setParams(this.params);
      }
      else if (component instanceof Link)
      {
        Link temp=(Link)component;
        temp.set(params,temp.id,temp.idc,temp.getText(),temp.type,temp.getLabel());
      }
      else if (component!=null && component.getClass().getName().equals("be.belvino.ui.player.Geo"))
      {
        try
        { 
          Helper.invoke(component,"set",new Object[]{
                                params,
                                Helper.invoke(component,"getLatitude",null),
                                Helper.invoke(component,"getLongitude",null),
                                Helper.invoke(component,"getZoom",null)});
        }
        catch (Exception e) { e.printStackTrace(); }
      }
    }
  }

  /**
   * Sets the default value used when an element with the given name is created.
   * <p>
   * A null value removes the default value for that name.
   * <p>
   * @param name
   * @param value
   */
  public void setDefault(String name,String value)
  {
    // Only takes effect when set before load, because loadComponent reads it as elements are
    // created.
    if (value!=null) this.defaultValues.put(name,value);
    else this.defaultValues.remove(name);
  }
}
