/*
 * Implements a Swing view that browses and searches the files of a media repository as thumbnails,
 * with a search panel of three levels (simple, advanced, detailed) and a toolbar for media type
 * and sort order. init builds every component from the format, language and quality elements of
 * the module's XML description, so it must run before any other method. reload reads only the
 * filters currently showing, puts them in a shared map under query keys such as IDMS, IDQS or
 * DATE_MIN, and hands the map to ThumbnailsList.load before updating the status label.
 * itemStateChanged keeps the filter groups consistent, and a locked flag makes it ignore the item
 * events its own changes fire. executeCommand handles reload, open, new and delete; deletion
 * confirms twice and can also remove resources left without files.
 */
package be.belvino.repository;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.remote.RunnableClient;
import be.belvino.util.Item;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.DisclosurePanel;
import be.belvino.util.swing.JDateField;
import be.belvino.util.swing.JIntegerField;
import be.belvino.util.swing.JSuggestedComboBox;
import be.belvino.util.swing.SuggestedComboBoxModel;
import be.belvino.util.swing.SuggestedFromURLComboBoxModel;
import be.belvino.util.swing.TitledComponentPanel;
import be.belvino.util.swing.ToggleButtonWithIcon;
import be.belvino.util.swing.verifier.RegexInputVerifier;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.RootPaneContainer;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.text.JTextComponent;

import org.jdom.Element;

/**
 * Item events drive filter consistency and mouse double-clicks open the file editor. This instance
 * is also registered as the action, document, list-selection and drag-and-drop listener; those
 * interfaces must come through the superclass, because the compiler accepts `this` in those
 * registrations.
 */
final class SubModuleFiles extends ModuleMM.SubModuleMM 
implements MouseListener, ItemListener
{
    /**
     * Scroll pane around imageList, returned by getMainComponent; its viewport is also a drop
     * target.
     */
    private JScrollPane main;
    private ThumbnailsList imageList;
    private JTextField tfText,tfID,tfIDR,tfFile,tfCopyright;
    /**
     * Full-text query, sent as CONTENT only when the Documents type is chosen and the trimmed text
     * has at least 3 characters.
     */
    private JTextField tfFull;
    private JButton bSearch, bAll, bNone;
    private TitledComponentPanel searchPanel;
    /**
     * Visibility of these panels decides which filters reload sends, because reload tests
     * isShowing on each field.
     */
    private JPanel pIsAdvanced,pIsComplete;
    private JRadioButton rbSearchSimple, rbSearchAdvanced, rbSearchComplete;
    private JCheckBox cbSub,cbSelected;
    /**
     * cbThumbnails is the quality checkbox with id "10"; cbDesc chooses descending sort and is
     * saved as MM.PHOTO.DESC.
     */
    private JToggleButton cbThumbnails, cbDesc;
    /**
     * Button names carry the ids sent to the server, and action commands ("type", "lang",
     * "quality", "orientation", "color") tell itemStateChanged which group a button belongs to.
     */
    private AbstractButton[] cbTypes, cbLangues, cbQualites, cbOrientations;
    private AbstractButton[] cbCouleurs;
    /**
     * One toggle per format element, whose action command is "ext_" plus its media letter, so
     * updateExtensions can show only the formats of one type.
     */
    private ToggleButtonWithIcon[] cbExts;
    private JPanel pExts,pFull;
    /**
     * Each field starts at its own bound, and reload sends a limit only when the value moves off
     * that bound, so untouched fields add no filter.
     */
    private JIntegerField iWMin,iWMax,iHMin,iHMax,iSMin,iSMax;
    private JDateField dMin, dMax;
    private SuggestedFromURLComboBoxModel sModelKeywords;
    private JSuggestedComboBox cbKeywords,cbAuthor;
    private JComboBox cbSort;
    /**
     * Query map reused by each reload; it is cleared first, so no key survives from an earlier
     * search.
     */
    private HashMap<String,Object> map;
    /**
     * Shared calendar used to move the date limits to the start and end of their day.
     */
    private Calendar calendar;
    /**
     * Toolbar with type and sort controls; it sits in ptbRight only between select and deselect.
     */
    private JToolBar toolbar;
    /**
     * Re-entrancy guard for itemStateChanged. Calls such as setSelected inside the handler fire
     * nested item events, which return at once while it is true.
     */
    private boolean locked;

    SubModuleFiles(ModuleMM module)
    {
        // Passes the identifiers "PHOTO" and "VIEW_PHOTO", a composite icon and the translated
        // title; no component exists until init runs.
        super(module,
              "PHOTO",
              ToolkitHelper.getCompositeIcon("images/32x32/database.png","images/16x16/page_paintbrush.png"),
              "VIEW_PHOTO",
              I18n.AToms.tr("Fichiers"));
    }

    /**
     * Builds all widgets and restores MM.PHOTO.SUB, MM.PHOTO.SORT and MM.PHOTO.DESC from the
     * properties, the same keys that end writes back.
     */
    protected void init(Properties properties)
    {
        super.init(properties);

        map=new HashMap<String,Object>();

        JComponent pTmp;
        Insets insets00=new Insets(0,0,0,0);
        Border border=BorderFactory.createBevelBorder(BevelBorder.LOWERED);

        //### imagelist
        imageList=new ThumbnailsList(module);
        // Wrapping the list makes the viewport its parent, which is why imageList.getParent() can
        // be used as a second drop target at the end of init.
        main=new JScrollPane(imageList);
        imageList.addMouseListener(this);
        // List selection changes go to the superclass's list-selection handling.
        imageList.addListSelectionListener(this);

        //### advanced panel

        JPanel pAll=new JPanel(new BorderLayout());

        pTmp=new JPanel(new BorderLayout());
        pAll.add(pTmp,BorderLayout.NORTH);

        pTmp.add(new JLabel(I18n.AToms.tr("Texte")+" : "),BorderLayout.WEST);

        tfText=new JTextField();
        pTmp.add(tfText,BorderLayout.CENTER);
        // Each typed character notifies the superclass's document listener, which is this
        // instance.
        tfText.getDocument().addDocumentListener(this);

        pTmp=new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pAll.add(pTmp,BorderLayout.SOUTH);

        // Checked only when the saved property is exactly "true"; a missing property leaves it
        // unchecked.
        cbSub=new JCheckBox(I18n.AToms.tr("Chercher aussi dans les sous-catégories")
                            ,"true".equals(properties.getProperty("MM.PHOTO.SUB")));
        pTmp.add(cbSub);
        cbSub.addItemListener(this);

        pTmp.add(bSearch=new JButton(I18n.AToms.tr("Chercher")),BorderLayout.EAST);
        bSearch.setMargin(new Insets(1,1,1,1));
        bSearch.addActionListener(this);

        //--------

        pTmp=new JPanel(new GridBagLayout());
        pAll.add(pTmp,BorderLayout.CENTER);

        pIsAdvanced=new JPanel(new GridBagLayout());
        // The advanced panel takes grid row 1 and the detailed panel row 2. Both start hidden and
        // only the search-level radio buttons show them.
        pTmp.add(pIsAdvanced,new GridBagConstraints(0,1,1,1,1,1
                                                    ,GridBagConstraints.NORTHEAST
                                                    ,GridBagConstraints.BOTH
                                                    ,insets00,0,0));
        pIsAdvanced.setVisible(false);
        pIsAdvanced.setBorder(new TitledBorder(""));
        
        pIsComplete=new JPanel(new GridBagLayout());
        pTmp.add(pIsComplete,new GridBagConstraints(0,2,1,1,1,1
                                                    ,GridBagConstraints.NORTHEAST
                                                    ,GridBagConstraints.BOTH
                                                    ,insets00,0,0));
        pIsComplete.setVisible(false);
        pIsComplete.setBorder(new TitledBorder(""));

        // ---- all / none extension buttons
        bAll=new JButton(I18n.AToms.tr("tous"),ToolkitHelper.getIcon("images/16x16/add.png"));
        bNone=new JButton(I18n.AToms.tr("aucun"),ToolkitHelper.getIcon("images/16x16/delete.png"));
        Utils.setFont(bAll,AbstractModule.MICRO_FONT);
        Utils.setFont(bNone,AbstractModule.MICRO_FONT);
        bAll.addActionListener(this);
        bNone.addActionListener(this);

        int y=0;
        // Label column 0 aligns right. After each row, y is incremented and copied into both
        // constraints; GridBagLayout copies constraints when a component is added, so reusing the
        // objects is fine.
        GridBagConstraints gbcLabel=new GridBagConstraints(0,y,1,1,0,0
                                                           , GridBagConstraints.EAST
                                                           , GridBagConstraints.NONE
                                                           , insets00,0,0);
        GridBagConstraints gbcData=new GridBagConstraints(1,y,1,1,1,0 //weightx is not 0 !
                                                          , GridBagConstraints.NORTH
                                                          , GridBagConstraints.BOTH
                                                          , insets00,0,0);

        // --extensions
        ArrayList<ToggleButtonWithIcon> listIcon=new ArrayList<ToggleButtonWithIcon>();
        Element root=module.infos.getRootElement();
        String name,ext;
        ToggleButtonWithIcon b;
        JToggleButton type;
        // Creates one checked box per format, not yet shown. Its name is the format id and its
        // action command groups it under the format's media letter.
        for (Element eFormat : (List<Element>) root.getChild("formats").getChildren("format"))
        {
            name=eFormat.getAttributeValue("media");
            // The extension is lowercased before it labels the button and picks its icon.
            ext=eFormat.getAttributeValue("ext").toLowerCase();

            type=new JCheckBox("",true);
            type.setActionCommand("ext_"+name);
            type.setName(eFormat.getAttributeValue("id"));
            listIcon.add(b=new ToggleButtonWithIcon(ext,getIconForExtension(ext),type,AbstractModule.MICRO_FONT));
            type.addItemListener(this); 
        }
        cbExts=listIcon.toArray(new ToggleButtonWithIcon[listIcon.size()]);

        // Eight cells per row and as many rows as needed; for example bNone, bAll and ten format
        // buttons fill one full row and four cells of a second.
        pExts=new JPanel(new GridLayout(0,8));

        pIsAdvanced.add(new JLabel(I18n.AToms.tr("Format")+" : "),gbcLabel);
        pIsAdvanced.add(pExts,gbcData);
        y++; gbcData.gridy=y; gbcLabel.gridy=y;

        // --langues
        pIsAdvanced.add(new JLabel(I18n.AToms.tr("Langue")+" : "),gbcLabel);
        pTmp=Box.createHorizontalBox(); pIsAdvanced.add(pTmp,gbcData);
        Locale loc1=I18n.AToms.getLocale(),loc2;
        ArrayList<AbstractButton> list=new ArrayList<AbstractButton>();
        JToggleButton button;
        // Each language becomes a checked box labelled with its locale's display name in the UI
        // locale, with a flag icon chosen by language code.
        for (Element eLangue : (List<Element>) root.getChild("langues").getChildren("langue"))
        {
            // The element with code "." is skipped
            if (".".equals(eLangue.getAttributeValue("code"))) continue;
            loc2=StringHelper.parseLocale(eLangue.getAttributeValue("locale"));

            button=new JCheckBox("",true);
            button.setActionCommand("lang");
            button.setName(eLangue.getAttributeValue("id"));
            pTmp.add(new ToggleButtonWithIcon(loc2.getDisplayName(loc1)
                                        ,ToolkitHelper.getIcon("images/locales/"+loc2.getLanguage()+".png")
                                        ,button,AbstractModule.MICRO_FONT));
            list.add(button);
            button.addItemListener(this);
        }
        pTmp.add(Box.createHorizontalGlue());
        // The same list is reused for each group and cleared after it is copied into an array.
        cbLangues=list.toArray(new AbstractButton[list.size()]);
        list.clear();
        y++; gbcData.gridy=y; gbcLabel.gridy=y;
        
        // --qualites
        pIsAdvanced.add(new JLabel(I18n.AToms.tr("Qualités")+" : "),gbcLabel);
        pTmp=Box.createHorizontalBox(); pIsAdvanced.add(pTmp,gbcData);
        JPanel pPresets=new JPanel(new GridLayout(0,3));
        DisclosurePanel bPresets;
        // Quality ids are parsed as integers. Examples: id 5 gives a checked icon toggle in the
        // row, id 10 gives an unchecked toggle kept as cbThumbnails, and id 1200 gives an
        // unchecked text checkbox among the presets.
        for (Element eQualite : (List<Element>) root.getChild("qualites").getChildren("qualite"))
        {
            String id=eQualite.getAttributeValue("id");
            int iId=Integer.parseInt(id);
            button=new JCheckBox("",(iId!=10) && (iId<1000));
            if (id.equals("10")) cbThumbnails=button; 
            button.setActionCommand("quality");
            button.setName(id);
            // Ids below 1000 appear as icon toggles in the row; higher ids become text checkboxes
            // inside a collapsible presets panel.
            if (iId<1000)
            {
                pTmp.add(new ToggleButtonWithIcon(eQualite.getTextTrim()
                                        ,ToolkitHelper.getIcon("images/q"+id+".gif")
                                        ,button,AbstractModule.MICRO_FONT));
            }
            else
            {
                button.setText(eQualite.getTextTrim());
                button.setFont(AbstractModule.MICRO_FONT);
                pPresets.add(button);
            }
            // Presets are part of cbQualites too, so reload and checkButtons treat them like the
            // other qualities.
            list.add(button); 
            button.addItemListener(this); 
        }
        // The presets panel is created only when at least one preset exists, and its item events
        // also go to itemStateChanged.
        if (pPresets.getComponentCount()>0) 
        {
            bPresets=new DisclosurePanel(I18n.AToms.tr("Presets"),false,pPresets,new JLabel(I18n.AToms.tr("Aucun")));
            pTmp.add(bPresets); bPresets.addItemListener(this);
        }
        pTmp.add(Box.createHorizontalGlue());
        cbQualites=list.toArray(new AbstractButton[list.size()]);
        list.clear();
        y++; gbcData.gridy=y; gbcLabel.gridy=y;

        //---------------------- complete

        y=0; 
        GridBagConstraints gbcLabel3=new GridBagConstraints(0,y,1,1,0,0
                                                            ,GridBagConstraints.EAST
                                                            ,GridBagConstraints.NONE
                                                            ,insets00,0,0);
        GridBagConstraints gbcData3_1=new GridBagConstraints(1,y,1,1,1,0 //weightx is not 0 !
                                                             ,GridBagConstraints.NORTH
                                                             ,GridBagConstraints.BOTH
                                                             ,insets00,0,0);
        GridBagConstraints gbcLabel2=new GridBagConstraints(2,y,1,1,0,0
                                                            ,GridBagConstraints.EAST
                                                            ,GridBagConstraints.NONE
                                                            ,insets00,0,0);
        GridBagConstraints gbcData2=new GridBagConstraints(3,y,1,1,1,0 //weightx is not 0 !
                                                           ,GridBagConstraints.NORTH
                                                           ,GridBagConstraints.BOTH
                                                           ,insets00,0,0);

 
        // --date
        pIsComplete.add(new JLabel(I18n.AToms.tr("Modifié")+" : "),gbcLabel3);
        pIsComplete.add(pTmp=Box.createHorizontalBox(),gbcData3_1);
        pTmp.setBorder(border);
        pTmp.add(new JLabel(" "+I18n.AToms.tr("min")+" "));
        pTmp.add(dMin=new JDateField());
        dMin.getDocument().addDocumentListener(this);
        pTmp.add(new JLabel(" "+I18n.AToms.tr("max")+" "));
        pTmp.add(dMax=new JDateField());
        dMax.getDocument().addDocumentListener(this);
        // --auteur
        pIsComplete.add(new JLabel(" "+I18n.AToms.tr("Modifié par")+" : "),gbcLabel2);
        // If building the author combo throws, the trace is printed and cbAuthor can stay null,
        // which is why reload tests it for null.
        try
        {
            pIsComplete.add(cbAuthor=new JSuggestedComboBox(new SuggestedComboBoxModel()
                {
                    public boolean loadOnStartup() { return true; }
                    public int getDelay() { return 333; }

                    // Keeps the repository authors that start with the typed text,
                    // case-sensitively; typing "Ab" keeps "Abc" and "Abd" but drops "xAb".
                    public List<String> load(String text) throws Exception
                    {
                        ArrayList<String> vector=new ArrayList<String>();
                        for (String name : params.clientXML.getAllAuthors())
                        {
                            if (name.startsWith(text)) vector.add(name);
                        }
                        return vector;
                    }
                }),gbcData2);
            ((JTextComponent)cbAuthor.getEditor().getEditorComponent()).getDocument().addDocumentListener(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }  
        // Moves all four constraints to the next row so the following pair of filters lands below.
        y++; gbcData3_1.gridy=y; gbcLabel2.gridy=y;
        gbcData2.gridy=y; gbcLabel3.gridy=y;
        // --taille
        pIsComplete.add(new JLabel(I18n.AToms.tr("Taille")+" (K): "),gbcLabel3);
        pIsComplete.add(pTmp=Box.createHorizontalBox(),gbcData3_1);
        pTmp.setBorder(border);
        pTmp.add(new JLabel(" "+I18n.AToms.tr("min")+" "));
        // Size limits are in kilobytes from 0 to 9999, defaulting to 0 and 9999; reload multiplies
        // by 1024.
        pTmp.add(iSMin=new JIntegerField(0,9999,0));
        iSMin.getDocument().addDocumentListener(this);
        pTmp.add(new JLabel(" "+I18n.AToms.tr("max")+" "));
        pTmp.add(iSMax=new JIntegerField(0,9999,9999));
        iSMax.getDocument().addDocumentListener(this);
        // --selected
        pIsComplete.add(new JLabel(" "+I18n.AToms.tr("Selection")+" : "),gbcLabel2);
        pIsComplete.add(cbSelected=new JCheckBox(I18n.AToms.tr("Uniquement les fichiers sélectionnés")),gbcData2);
        cbSelected.addItemListener(this);
        y++; gbcData2.gridy=y; gbcLabel2.gridy=y;
        gbcData3_1.gridy=y; gbcLabel3.gridy=y;

        String url=null;
        // Suggestion URL for keywords, with an empty WORD parameter and the current language id.
        // If building it throws, the trace is printed and null is passed to the model.
        try { url=params.clientMM.getURL(new StringBuilder().append("/servlet/Repository?WORD=&LANG=").append(params.id_langue).toString()).toString(); } catch (Exception e) { e.printStackTrace(); }
        sModelKeywords=new SuggestedFromURLComboBoxModel(url,true);

        // --copyright
        pIsComplete.add(new JLabel(I18n.AToms.tr("Copyright")+" : "),gbcLabel3);
        pIsComplete.add(tfCopyright=new JTextField(),gbcData3_1);
        tfCopyright.getDocument().addDocumentListener(this);
        // --Mot clé
        pIsComplete.add(new JLabel(I18n.AToms.tr("Mot-Clé")+" : "),gbcLabel2);
        pIsComplete.add(cbKeywords=new JSuggestedComboBox(sModelKeywords),gbcData2);
        // The keyword combo uses an action listener rather than a document listener, so choosing
        // or confirming a keyword asks for a delayed reload.
        cbKeywords.addActionListener(this);
        y++; gbcData2.gridy=y; gbcLabel2.gridy=y;
        gbcData3_1.gridy=y; gbcLabel3.gridy=y;

        // --largeur
        pIsComplete.add(new JLabel(I18n.AToms.tr("Largeur")+" : "),gbcLabel3);
        pIsComplete.add(pTmp=Box.createHorizontalBox(),gbcData3_1);
        pTmp.setBorder(border);
        pTmp.add(new JLabel(" "+I18n.AToms.tr("min")+" "));
        // Width and height range from 1 to 9999 and default to their bounds, so only narrower
        // ranges reach the query.
        pTmp.add(iWMin=new JIntegerField(1,9999,1));
        iWMin.getDocument().addDocumentListener(this);
        pTmp.add(new JLabel(" "+I18n.AToms.tr("max")+" "));
        pTmp.add(iWMax=new JIntegerField(1,9999,9999));
        iWMax.getDocument().addDocumentListener(this);
        // --hauteur
        pIsComplete.add(new JLabel(I18n.AToms.tr("Hauteur")+" : "),gbcLabel2);
        pIsComplete.add(pTmp=Box.createHorizontalBox(),gbcData2);
        pTmp.setBorder(border);
        pTmp.add(new JLabel(" "+I18n.AToms.tr("min")+" "));
        pTmp.add(iHMin=new JIntegerField(1,9999,1));
        iHMin.getDocument().addDocumentListener(this);
        pTmp.add(new JLabel(" "+I18n.AToms.tr("max")+" "));
        pTmp.add(iHMax=new JIntegerField(1,9999,9999));
        iHMax.getDocument().addDocumentListener(this);
        y++; gbcData2.gridy=y; gbcLabel2.gridy=y;
        gbcData3_1.gridy=y; gbcLabel3.gridy=y;

        // --orientation
        pIsComplete.add(new JLabel(I18n.AToms.tr("Orientation")+" : "),gbcLabel3);
        pIsComplete.add(pTmp=Box.createHorizontalBox(),gbcData3_1);
        // Orientation toggles are named "1" (portrait) and "2" (landscape), color toggles "false"
        // and "true". All four start selected; reload converts the color value with
        // Boolean.valueOf.
        cbOrientations=new AbstractButton[2];
        cbOrientations[0]=new JToggleButton(ToolkitHelper.getIcon("images/portrait.gif"),true);
        cbOrientations[0].setActionCommand("orientation");
        cbOrientations[0].setName("1");
        cbOrientations[0].setToolTipText(I18n.AToms.tr("portrait"));
        pTmp.add(cbOrientations[0]); cbOrientations[0].addItemListener(this);
        cbOrientations[0].setBorder(ModuleMM.SELECTED_BORDER);
        cbOrientations[1]=new JToggleButton(ToolkitHelper.getIcon("images/landscape.gif"),true);
        cbOrientations[1].setActionCommand("orientation");
        cbOrientations[1].setName("2");
        cbOrientations[1].setToolTipText(I18n.AToms.tr("paysage"));
        pTmp.add(cbOrientations[1]); cbOrientations[1].addItemListener(this);
        cbOrientations[1].setBorder(ModuleMM.SELECTED_BORDER);
        cbCouleurs=new AbstractButton[2];
        pTmp.add(Box.createHorizontalStrut(4));
        pTmp.add(new JLabel(I18n.AToms.tr("Couleur")+" : "));
        cbCouleurs[0]=new JToggleButton(ToolkitHelper.getIcon("images/bw.gif"),true);
        cbCouleurs[0].setActionCommand("color");
        cbCouleurs[0].setName("false");
        cbCouleurs[0].setToolTipText(I18n.AToms.tr("Non"));
        pTmp.add(cbCouleurs[0]); cbCouleurs[0].addItemListener(this);
        cbCouleurs[0].setBorder(ModuleMM.SELECTED_BORDER);
        cbCouleurs[1]=new JToggleButton(ToolkitHelper.getIcon("images/color.gif"),true);
        cbCouleurs[1].setActionCommand("color");
        cbCouleurs[1].setName("true");
        cbCouleurs[1].setToolTipText(I18n.AToms.tr("Couleur"));
        pTmp.add(cbCouleurs[1]); cbCouleurs[1].addItemListener(this);
        cbCouleurs[1].setBorder(ModuleMM.SELECTED_BORDER);
        
        pIsComplete.add(new JLabel(" "+I18n.AToms.tr("Identifiant")+" : "),gbcLabel2);
        pIsComplete.add(pTmp=Box.createHorizontalBox(),gbcData2);
        pTmp.setBorder(border);
        pTmp.add(new JLabel(" "+I18n.AToms.tr("Fichier")+" "));
        pTmp.add(tfID=new JTextField(),gbcData2);
        tfID.getDocument().addDocumentListener(this);
        pTmp.add(new JLabel(" "+I18n.AToms.tr("Ressource")+" "));
        pTmp.add(tfIDR=new JTextField(),gbcData2);
        tfIDR.getDocument().addDocumentListener(this);

        y++; gbcData2.gridy=y; gbcLabel2.gridy=y;
        gbcData3_1.gridy=y; gbcLabel3.gridy=y;

        // -- file
        pIsComplete.add(new JLabel(I18n.AToms.tr("Nom de fichier")+" : "),gbcLabel3);
        pIsComplete.add(tfFile=new JTextField(),gbcData3_1);
        tfFile.getDocument().addDocumentListener(this);

        // -- full-text
        pFull=new JPanel(new BorderLayout());
        pFull.add(tfFull=new JTextField(),BorderLayout.CENTER);
        // The verifier asks for at least three characters, and reload applies its own length check
        // of 3 on the trimmed text.
        new RegexInputVerifier(tfFull,"^.{3,}$",false);
        tfFull.getDocument().addDocumentListener(this);
        final JButton bInfos=new JButton(ToolkitHelper.getIcon("images/16x16/help.png"));
        pFull.add(bInfos,BorderLayout.EAST);
        // The tooltip documents the full-text query syntax: wildcards, fuzzy and proximity search,
        // required and forbidden words, boolean operators and grouping.
        bInfos.setToolTipText("<html><p><b>?</b> remplace une lettre quelconque</p><p><b>*</b> remplace une fin de mot quelconque</p>"
                         +"<p><b>~</b> à la fin d'un mot recherche des mots proches</p>"
                         +"<p><b>\"</b> autour d'un groupe de mots recherche une expression</p><p><b>\"x\"~10</b> pas plus de 10 mots entre les mots de l'expression x</p>"
                         +"<p><b>+</b> devant une mot obligatoire<p><b>-</b> devant une mot interdit"
                         +"<p><b>AND</b> opérateur logique ET</p><p><b>OR</b> opérateur logique OU</p><p><b>NOT</b> opérateur logique de négation</p>"
                         +"<p><b>()</b> utilisez les parenthèses pour grouper les expressions logiques</p>"
                         +"</html>");
        // show the tooltip when the button is clicked
        bInfos.addActionListener(new ActionListener()
            {
                // Runs the "postTip" action from the button's action map to show the tooltip at
                // once; if that action is not installed, the null check makes the click do
                // nothing.
                public void actionPerformed(ActionEvent evt)
                {
                    Action act=bInfos.getActionMap().get("postTip");
                    if (act!=null) act.actionPerformed(new ActionEvent(bInfos,ActionEvent.ACTION_PERFORMED,""));
                }
            });

        pIsComplete.add(new JLabel(" "+I18n.AToms.tr("Contenu")+" : "),gbcLabel2);
        pIsComplete.add(pFull,gbcData2);

        // The three radio buttons share one group placed in the panel's title, so exactly one
        // search level is active.
        searchPanel=new TitledComponentPanel(pAll);
        searchPanel.addTitle(" "+I18n.AToms.tr("Recherche")+" ");
        ButtonGroup group=new ButtonGroup();
        rbSearchSimple=new JRadioButton(I18n.AToms.tr("Simple"),true);
        group.add(rbSearchSimple);
        searchPanel.addTitle(rbSearchSimple);
        rbSearchAdvanced=new JRadioButton(I18n.AToms.tr("Avancée"),false);
        group.add(rbSearchAdvanced);
        searchPanel.addTitle(rbSearchAdvanced);
        rbSearchComplete=new JRadioButton(I18n.AToms.tr("Détaillée"),false);
        group.add(rbSearchComplete);
        searchPanel.addTitle(rbSearchComplete);

        // Listeners are added after the initial selection, so setting up Simple fires no reload.
        rbSearchSimple.addItemListener(this);
        rbSearchAdvanced.addItemListener(this);
        rbSearchComplete.addItemListener(this);
        
        calendar=GregorianCalendar.getInstance();

        //### toolbar
 
        toolbar=new JToolBar();
        toolbar.setFloatable(false);
        // When the module runs inside DialogRessource, its args string lists the allowed media
        // letters; for example "ID" keeps only the image and document buttons and hides "all".
        String onlyFormats=null;
        if (module.main instanceof DialogRessource) onlyFormats=(String)((DialogRessource)module.main).args;

        list.clear();
        ButtonGroup g=new ButtonGroup();
        JRadioButton rbAll=new JRadioButton("",true);
        list.add(rbAll);
        rbAll.setActionCommand("type");
        rbAll.setName(".");
        // This local ToggleButtonWithIcon shadows the field bAll; the field keeps the extensions
        // "all" button created earlier.
        ToggleButtonWithIcon bAll=new ToggleButtonWithIcon(I18n.AToms.tr("tous")
                                        ,ToolkitHelper.getIcon("images/16x16/page_paintbrush.png")
                                        ,rbAll,AbstractModule.MICRO_FONT);
        toolbar.add(bAll);
        g.add(rbAll);
        rbAll.setEnabled(onlyFormats==null);
        bAll.setVisible(onlyFormats==null);
        // Several formats can share a media letter. The set's add returns false for repeats, so
        // two formats with media "I" give a single Images button.
        HashSet<String> formats=new HashSet<String>();
        JRadioButton rb;
        for (Element eFormat : (List<Element>) root.getChild("formats").getChildren("format"))
        {
            name=eFormat.getAttributeValue("media");
            if (!formats.add(name)) continue;

            // Known letters get translated labels; any other letter is shown as "FORMAT_" followed
            // by the letter.
            if ("A".equals(name)) name=I18n.AToms.trc("type de média","Audios");
            else if ("D".equals(name)) name=I18n.AToms.trc("type de média","Documents");
            else if ("I".equals(name)) name=I18n.AToms.trc("type de média","Images");
            else if ("V".equals(name)) name=I18n.AToms.trc("type de média","Vidéos");
            else if ("X".equals(name)) name=I18n.AToms.trc("type de média","Binaires");
            else name="FORMAT_"+name;

            rb=new JRadioButton("");
            list.add(rb);
            rb.setActionCommand("type");
            rb.setName(eFormat.getAttributeValue("media"));
            b=new ToggleButtonWithIcon(" "+name+" "
                                       ,ToolkitHelper.getIcon("images/mini_"+eFormat.getAttributeValue("media")+".gif")
                                       ,rb,AbstractModule.MICRO_FONT);
            g.add(rb);
            toolbar.add(b);
            if (onlyFormats!=null)
            {
                if (onlyFormats.indexOf(eFormat.getAttributeValue("media"))<0)
                {
                    rb.setEnabled(false);
                    b.setVisible(false);
                }
            }
        }
        cbTypes=list.toArray(new AbstractButton[list.size()]);
        // Selects the first enabled type and builds the extension panel for it. Listeners are
        // attached in the same pass; a deselect event that rbAll may then receive is ignored,
        // because type buttons react only to SELECTED.
        boolean firstEnabled=true;
        for (AbstractButton cbType : cbTypes)
        {
            if (firstEnabled && cbType.isEnabled()) 
            {
                if (!cbType.isSelected()) cbType.setSelected(true);
                updateExtensions(cbType.getName());
                firstEnabled=false;
            }
            cbType.addItemListener(this);
        }

        // Sort keys 1 to 13 are passed to imageList.setSort; the combo lists "Ressource" (13)
        // first.
        Vector<Item> itemsSort=new Vector<Item>();
        itemsSort.add(new Item(13,I18n.AToms.tr("Ressource")));
        itemsSort.add(new Item(1,I18n.AToms.tr("Nom")));
        itemsSort.add(new Item(2,I18n.AToms.tr("Nom de fichier")));
        itemsSort.add(new Item(3,I18n.AToms.tr("Taille")));
        itemsSort.add(new Item(4,I18n.AToms.tr("Largeur")));
        itemsSort.add(new Item(5,I18n.AToms.tr("Hauteur")));
        itemsSort.add(new Item(6,I18n.AToms.tr("Format")));
        itemsSort.add(new Item(7,I18n.AToms.tr("Auteur")));
        itemsSort.add(new Item(8,I18n.AToms.tr("Modifié")));
        itemsSort.add(new Item(9,I18n.AToms.tr("Qualité")));
        itemsSort.add(new Item(10,I18n.AToms.tr("Langue")));
        itemsSort.add(new Item(11,I18n.AToms.tr("Dimension")));
        itemsSort.add(new Item(12,I18n.AToms.tr("Score")));

        toolbar.addSeparator();
        
        toolbar.add(new JLabel(I18n.AToms.tr("Tri par")+" : "));
        toolbar.add(cbSort=new JComboBox(itemsSort));
        cbSort.setMaximumSize(new Dimension(128,32));
        toolbar.add(cbDesc=new JToggleButton());
        cbDesc.setSelected("true".equals(properties.getProperty("MM.PHOTO.DESC")));

        // The saved sort id is parsed with a fallback of -1. A non-numeric value or an id with no
        // matching item leaves the default sort in place.
        String msort=properties.getProperty("MM.PHOTO.SORT");
        if (msort!=null)
        {
            int id=StringHelper.parseInt(msort,-1);
            if (id>=0) 
            {
                int index=itemsSort.indexOf(new Item(id,""));
                if (index>=0)
                {
                    cbSort.setSelectedIndex(index);
                    imageList.setSort(id,cbDesc.isSelected());
                }
            }
        }
        // Attached after the saved sort is restored, so restoring does not fire itemStateChanged.
        cbSort.addItemListener(this);
        cbDesc.addItemListener(this);
        cbDesc.setSelectedIcon(ToolkitHelper.getIcon("images/mini_down.gif"));
        cbDesc.setRolloverSelectedIcon(ToolkitHelper.getIcon("images/mini_down.gif"));
        cbDesc.setIcon(ToolkitHelper.getIcon("images/mini_up.gif"));
        cbDesc.setRolloverIcon(ToolkitHelper.getIcon("images/mini_up.gif"));
        toolbar.add(Box.createHorizontalGlue());

        Utils.setFont(toolbar,ModuleMM.MICRO_FONT);
        
        // The list is a drag source, and both the list and its viewport accept drops, so a drop on
        // the empty area below the thumbnails also reaches this instance.
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(imageList,DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK,this);
        new DropTarget(imageList,DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK,this);
        new DropTarget(imageList.getParent(),DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK,this);
    }

    protected void end(Properties properties)
    {
        // The sort id is written only when an item is selected; otherwise the property keeps its
        // previous value.
        Item item=(Item) cbSort.getSelectedItem(); 
        if (item!=null) properties.setProperty("MM.PHOTO.SORT",String.valueOf(item.id));
        properties.setProperty("MM.PHOTO.DESC",String.valueOf(cbDesc.isSelected()));
        properties.setProperty("MM.PHOTO.SUB",String.valueOf(cbSub.isSelected()));
        super.end(properties);
    }

    protected JComponent getMainComponent() { return main; }
    protected JComponent getSearchComponent() { return searchPanel; }
    
    protected void select()
    { 
        // Makes bSearch the window's default button so Enter starts a search, and shows the
        // toolbar; deselect removes it again.
        super.select();
        ((RootPaneContainer)module.main.owner).getRootPane().setDefaultButton(bSearch);
        ptbRight.add(toolbar,BorderLayout.SOUTH);
    }

    protected void deselect()
    {
        super.deselect();
        ptbRight.remove(toolbar);
    }

    protected void setSearchDocument(boolean documentPanelHasFocus)
    {
        if (documentPanelHasFocus) tfText.requestFocus();
    }

    protected void reload(String selectedNodeId, String id_selected)
    {
        // When nothing is selected in the list, module.selection is used if it is an MM. Its file
        // id becomes id_selected, so the same file can be reselected after loading.
        MM mm=getSelectedMM();
        if (mm==null)
        {
            if (module.selection instanceof MM) mm=(MM)module.selection;
        }
        String idre=null,idfi=null;
        if (id_selected==null && mm!=null)
        { 
            idre=mm.idr; idfi=mm.idf;
            id_selected=idfi; 
        } 

        // Clearing modified stops the timer branch of actionPerformed from firing another reload
        // for changes already covered.
        modified=0;
        boolean nowmax=false;
        try
        {
            map.clear();

            if (selectedNodeId!=null) map.put("IDC",selectedNodeId);

            // Every filter is read only if its widget is showing, so hidden panels contribute
            // nothing to the query.
            if (cbSub.isShowing() && cbSub.isSelected()) map.put("SUB","true");

            if (tfText.isShowing())
            {
                String text=StringHelper.getStringTrimOrNull(tfText.getText());
                if (text!=null) map.put("TEXT",text);
            }

            if (tfFile.isShowing())
            {
                String text=StringHelper.getStringTrimOrNull(tfFile.getText());
                if (text!=null) map.put("FILENAME",text);
            }

            // asked becomes the name of the first selected type button; "." means all types and
            // sends no IDMS.
            String asked="."; 
            AbstractButton button;
            for (int i=0;i<cbTypes.length;i++)
            {
                button=cbTypes[i];
                if (button.isSelected()) { asked=button.getName(); break; }
            }
            if (!asked.equals("."))
            {
                map.put("IDMS",asked);
                if (asked.equals("D"))
                {
                    if (tfFull.isShowing())
                    {
                        String text=StringHelper.getStringTrimOrEmpty(tfFull.getText());
                        if (text.length()>=3) map.put("CONTENT",text);
                    }
                }
                else if (asked.equals("I") || asked.equals("V"))
                {
                    if (iWMin.isShowing())
                    {
                        int min=iWMin.get();
                        // Example: a width minimum of 1 equals the bound and sends nothing, while
                        // 800 sends WIDTH_MIN 800; a maximum is sent only below 9999.
                        if (min>iWMin.getMinimum()) map.put("WIDTH_MIN",new Integer(min));
                    }
                    if (iWMax.isShowing())
                    {
                        int max=iWMax.get();
                        if (max<iWMax.getMaximum()) map.put("WIDTH_MAX",new Integer(max));
                    }
                    if (iHMin.isShowing())
                    {
                        int min=iHMin.get();
                        if (min>iHMin.getMinimum()) map.put("HEIGHT_MIN",new Integer(min));
                    }
                    if (iHMax.isShowing())
                    {
                        int max=iHMax.get();
                        if (max<iHMax.getMaximum()) map.put("HEIGHT_MAX",new Integer(max));
                    }
                    if (asked.equals("I")) 
                    {
                        // orientation et couleur ne concernent que les images mais pas les vidéos
                        String couleur=getValue(cbOrientations);
                        if (couleur!=null) map.put("ORIENTATION",couleur);
                        couleur=getValue(cbCouleurs);
                        if (couleur!=null) map.put("COULEUR",Boolean.valueOf(couleur));
                    }
                }
            }

            // Quand la case de la qualité 10 n'est pas affichée,
            // il faut toutes les qualités<1000 sauf la 10
            String quality=null;
            // Example: with qualities 5, 10, 20 and 1001 and the quality-10 box hidden, buf
            // becomes "5,20". At most one quality skips this path and uses getValue.
            if (cbThumbnails!=null && !cbThumbnails.isShowing() && cbQualites.length>1)
            {
                StringBuffer buf=new StringBuffer();
                for (int i=0;i<cbQualites.length;i++)
                {
                    int q=Integer.parseInt(cbQualites[i].getName());
                    if (q==10 || q>=1000) continue;
                    if (buf.length()!=0) buf.append(',');
                    buf.append(cbQualites[i].getName());
                }
                quality=StringHelper.getStringTrimOrNull(buf.toString());
            }
            else
            {
                quality=getValue(cbQualites);
            }
            if (quality!=null) map.put("IDQS",quality);

            String exts=getValue(cbExts);
            if (exts!=null) map.put("IDFS",exts);

            String langue=getValue(cbLangues);
            if (langue!=null) map.put("IDLS",langue);

            if (iSMin.isShowing())
            {
                int min=iSMin.get();
                // Kilobytes become bytes: 500 is sent as SIZE_MIN 512000.
                if (min>iSMin.getMinimum()) map.put("SIZE_MIN",new Integer(min*1024));
            }
            if (iSMax.isShowing())
            {
                int max=iSMax.get();
                if (max<iSMax.getMaximum()) map.put("SIZE_MAX",new Integer(max*1024));
            }

            if (dMin.isShowing()) 
            {
                Date date=dMin.getDate();
                if (date!=null)
                {
                    // The minimum date is set to 00:00:00.000 and the maximum to 23:59:59.000 of
                    // its day, so the whole days are included. getTime returns a new Date, so
                    // sharing the calendar does not tie the two map entries together.
                    calendar.setTime(date);
                    calendar.set(Calendar.HOUR_OF_DAY,0);
                    calendar.set(Calendar.MINUTE,0);
                    calendar.set(Calendar.SECOND,0);
                    calendar.set(Calendar.MILLISECOND,0);
                    map.put("DATE_MIN",calendar.getTime());
                }
            }
            if (dMax.isShowing())
            {
                Date date=dMax.getDate();
                if (date!=null) 
                {
                    calendar.setTime(date);
                    calendar.set(Calendar.HOUR_OF_DAY,23);
                    calendar.set(Calendar.MINUTE,59);
                    calendar.set(Calendar.SECOND,59);
                    calendar.set(Calendar.MILLISECOND,0);
                    map.put("DATE_MAX",calendar.getTime());
                }
            }
            if (tfID.isShowing())
            {
                // Non-numeric text or values of 0 or less are dropped; a valid id is sent back as
                // a string, so " 042 " becomes "42".
                int id=StringHelper.parseInt(tfID.getText().trim(),-1);
                if (id>0) map.put("IDF",String.valueOf(id));
            }
            if (tfIDR.isShowing())
            {
                int id=StringHelper.parseInt(tfIDR.getText().trim(),-1);
                if (id>0) map.put("IDR",String.valueOf(id));
            }
            if (cbAuthor!=null && cbAuthor.isShowing())
            {
                if (cbAuthor.getSelectedItem()!=null)
                {
                    String text=StringHelper.getStringTrimOrNull(cbAuthor.getSelectedItem().toString());
                    if (text!=null) map.put("AUTHOR",text);
                }
            }
            if (tfCopyright.isShowing())
            {
                String text=StringHelper.getStringTrimOrNull(tfCopyright.getText());
                if (text!=null) map.put("COPYRIGHT",text);
            }
            if (cbKeywords.isShowing())
            {
                if (cbKeywords.getSelectedItem()!=null)
                {
                    // Keywords are trimmed and uppercased before being sent.
                    String text=StringHelper.getStringTrimOrEmpty(cbKeywords.getSelectedItem().toString()).toUpperCase();
                    if (text.length()>0) map.put("KEYWORD",text);
                }
            }
            if (cbSelected.isShowing() && cbSelected.isSelected()) map.put("SELECTED","true");
            
            System.out.println("query "+map);
            // load returns true when the result reached a maximum, which the status label shows as
            // "more than" the count.
            nowmax=imageList.load(map,id_selected,idre);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs even if building the query or loading throws: the count comes from the list
            // model, and the list repaint and module.updateSelection follow.
            int count=imageList.model.getSize();
            if (nowmax) lStatus.setText(" "+I18n.AToms.trn("Plus de {0} fichier","Plus de {0} fichiers",count,count));
            else lStatus.setText(" "+I18n.AToms.trn("{0} fichier","{0} fichiers",count,count));
            imageList.repaint();
            module.updateSelection();
        }
    }

    protected MM getSelectedMM()
    {
        // Returns null when no thumbnail is selected; otherwise it builds an MM with the current
        // idc and the thumbnail's resource id, file id, text and alt.
        ThumbnailsList.Thumbnail t=(ThumbnailsList.Thumbnail)imageList.getSelectedValue();
        if (t==null) return null;
        return new MM(idc,t.idr,t.idf,t.text,t.alt);
    }

    protected MM[] getSelectedMMs()
    {
        // Never returns null: an empty selection gives an empty array.
        Object[] r=imageList.getSelectedValues();
        if (r==null || r.length==0) return new MM[0];
        MM[] a=new MM[r.length];
        for (int i=0;i<r.length;i++)
        {
            ThumbnailsList.Thumbnail t=(ThumbnailsList.Thumbnail)r[i];
            a[i]=new MM(idc,t.idr,t.idf,t.text,t.alt);
        }
        return a;
    }
    
    public void actionPerformed(ActionEvent evt)
    {
        Object source=evt.getSource();
        if (source==bSearch)
        {
            // The search button reloads only while it is visible.
            if (bSearch.isShowing()) reload();
        }
        else if (source==timer)
        {
            // The timer reloads only while the list is showing and more than 1000 ms after the
            // time stored in modified. Example: a change at t is not reloaded by a tick at t+800
            // but is by a tick at t+1200.
            if (!imageList.isShowing()) return;
            long now=System.currentTimeMillis();
            if (modified!=0 && now>modified+1000) reload();
        }
        else if (source==cbKeywords)
        {
            askForReloadDelayed();
        }
        else if (source==bAll)
        {
            for (ToggleButtonWithIcon b : cbExts)
            {
                // Only extension buttons currently showing are affected, which are those of the
                // chosen media type in pExts.
                if (b.isShowing()) b.setSelected(true);
            }
        }
        else if (source==bNone)
        {
            for (ToggleButtonWithIcon b : cbExts)
            {
                if (b.isShowing()) b.setSelected(false);
            }
        }
    }
    
    public void stateChanged(ChangeEvent evt)
    {
        // The keyword suggestion model is told first, then the superclass handles the change.
        sModelKeywords.stateChanged(evt);
        super.stateChanged(evt);
    }
    
    //### mouse listener
    
    public void mouseClicked(MouseEvent evt)
    {
        Object source=evt.getSource();
        if (source==imageList)
        {
            // Single clicks do nothing; locationToIndex returns -1 when the point hits no cell,
            // for example on an empty list.
            if (evt.getClickCount()<2) return;
            int index=imageList.locationToIndex(evt.getPoint()); if (index<0) return;
            edit((ThumbnailsList.Thumbnail)imageList.model.getElementAt(index));
        }
    }
    
    private void edit(ThumbnailsList.Thumbnail t)
    {
        if (t==null) return;
        // The editor receives thumbnails=true only when the quality-10 box is both showing and
        // checked. When the dialog returns true, the cached thumbnail is dropped and a reload is
        // requested.
        boolean thumbnails=(cbThumbnails!=null) && cbThumbnails.isShowing() && cbThumbnails.isSelected();
        if (DialogFichier.edit(Utils.getFirstFrameOrDialog(imageList),params,t.idr,t.idf,thumbnails,module.hires))
        {
            imageList.forgetFile(t.idf);
            askForReload();
        }
    }

    //### itemlistener

    private boolean checkButtons(boolean def)
    {
        // Checks extensions, languages, qualities, orientations and colors in that order. With def
        // false it returns false at the first failing group; with def true it goes through every
        // group and returns false if any failed.
        boolean verse=true;
        if (!checkButtons(cbExts,def)) verse=false;if (!verse) if (!def) return false;
        if (!checkButtons(cbLangues,def)) verse=false;if (!verse) if (!def) return false;
        if (!checkButtons(cbQualites,def)) verse=false;if (!verse) if (!def) return false;
        if (!checkButtons(cbOrientations,def)) verse=false;if (!verse) if (!def) return false;
        if (!checkButtons(cbCouleurs,def)) verse=false;if (!verse) if (!def) return false;
        return verse; 
    }

    private void updateExtensions(String type)
    {
        // Example: type "I" gives ask "ext_I" and keeps only image formats. Type "." selects every
        // extension and shows just the label "tous" instead of the buttons.
        String ask="ext_"+type;
        boolean forall=type.equals(".");
        Vector<ToggleButtonWithIcon> vis=new Vector<ToggleButtonWithIcon>(cbExts.length);
        for (ToggleButtonWithIcon t : cbExts)
        {
            boolean vis_=forall || t.getActionCommand().equals(ask);
            if (vis_)
            {
                // Visible extensions are always reselected, so switching type never starts with a
                // format unchecked.
                t.setSelected(true);
                if (!forall) vis.add(t);
            }
        }
        
        pExts.removeAll();
        if (forall) 
        {
            pExts.add(new JLabel(I18n.AToms.tr("tous")));
        }
        else
        {
            pExts.add(bNone); pExts.add(bAll);
            for (ToggleButtonWithIcon t : vis) pExts.add(t);
        }
        pExts.revalidate(); pExts.repaint();
        
        // The full-text field is shown only for the Documents type, matching the CONTENT condition
        // in reload.
        pFull.setVisible(type.equals("D"));
        pFull.revalidate(); pFull.repaint();
    }
    
    public void itemStateChanged(ItemEvent evt)
    {   
        // The finally block always resets locked, including after the early returns below.
        if (locked) return;
        locked=true;
        try
        {
            Object source=evt.getSource();
            if (source==rbSearchSimple)
            {
                // A radio button fires DESELECTED on the old choice as well; only the SELECTED
                // event changes panel visibility and asks for a delayed reload.
                if (evt.getStateChange()!=ItemEvent.SELECTED) return;
                pIsAdvanced.setVisible(false);
                pIsComplete.setVisible(false);
                searchPanel.revalidate();
                askForReloadDelayed();
            }
            else if (source==rbSearchAdvanced)
            {
                if (evt.getStateChange()!=ItemEvent.SELECTED) return;
                pIsAdvanced.setVisible(true);
                pIsComplete.setVisible(false);
                searchPanel.revalidate(); 
                askForReloadDelayed();
            }
            else if (source==rbSearchComplete)
            {
                if (evt.getStateChange()!=ItemEvent.SELECTED) return;
                pIsAdvanced.setVisible(true);
                pIsComplete.setVisible(true);
                searchPanel.revalidate();
                askForReloadDelayed();
            }
            else if ((source==cbSort) || (source==cbDesc))
            {
                // The combo fires both deselect and select on each change, so only SELECTED is
                // handled, while cbDesc acts on both states. Sorting goes straight to the list and
                // needs no reload.
                if (source==cbSort && evt.getStateChange()!=ItemEvent.SELECTED) return;
                Item item=(Item) cbSort.getSelectedItem(); 
                if (item!=null) imageList.setSort(item.id,cbDesc.isSelected());
            }
            else if (source instanceof AbstractButton)
            {
                AbstractButton button=(AbstractButton)source;
                // simple filters: no consistency check needed
                if ((button==cbSub) || (button==cbSelected)) askForReloadDelayed();
                else
                {
                    // Choosing a type rebuilds the extension panel, runs checkButtons(true) over
                    // all groups and asks for an immediate reload rather than a delayed one.
                    if (button.getActionCommand().equals("type"))
                    {
                        if (evt.getStateChange()==ItemEvent.SELECTED)
                        {
                            updateExtensions(button.getName());
                            checkButtons(true);
                            askForReload();
                        }
                    }
                    else
                    {
                        // When the check fails, the beep sounds and setSelected(true) undoes the
                        // change; that call's own item event is ignored because locked is still
                        // true.
                        boolean ok=checkButtons(false);
                        if (!ok) { Toolkit.getDefaultToolkit().beep(); button.setSelected(true); return; }
                        askForReloadDelayed();
                    }
                }
            }
        }
        finally
        {
            locked=false;
        }
    }
    
    protected boolean executeCommand(String command) throws Exception
    {
        // Returns true for each command handled here; an unknown command is printed to the error
        // stream and returns false.
        if (command.equals("RELOAD")) { reload(); return true; }
        else if (command.equals("OPEN")) { edit((ThumbnailsList.Thumbnail)imageList.getSelectedValue()); return true; }
        else if (command.equals("DELETE_DOC")) { if (deleteSelectedFiles(imageList)) askForReload(); return true; }
        else if (command.equals("NEW_DOC"))
        {
            // Only when a category idc is set: it creates a resource titled "Nouveau document" in
            // the current language, opens the editor with an empty file id, and asks for a reload
            // whatever the dialog returns.
            if (idc!=null)
            {
                String id=params.clientMM.createRessource(idc,params.id_langue,I18n.AToms.tr("Nouveau document"));
                DialogFichier.edit(Utils.getFirstFrameOrDialog(imageList),params,id,"",
                                         (cbThumbnails!=null) && cbThumbnails.isShowing() && cbThumbnails.isSelected(),module.hires);
                askForReload();
            }
            return true;
        }
        else if (ModuleMM.useLinks() && (command.equals("LINK") || command.equals("MOVE")))
        {
            // LINK and MOVE are accepted without action when ModuleMM.useLinks() is true.
            return true;
        }
        System.err.println("command "+command);
        return false;
    }
    protected boolean deleteSelectedFiles(final JComponent component) throws Exception
    {
        MM[] mms=getSelectedMMs();
        // Returns false when nothing is selected or the user cancels. Otherwise it returns true,
        // even when the later removal of empty resources is declined.
        if (mms==null || mms.length==0) return false;
        StringBuffer buffer=new StringBuffer(I18n.AToms.tr("Voulez-vous supprimer définitivement les fichiers suivants ?"));
        buffer.append('\r').append('\n');
        for (int i=0;i<mms.length;i++) 
        { 
            buffer.append(" - ").append(mms[i].text);
            buffer.append('\r').append('\n');
        }
        // The confirmation lists each file's text in a scrollable 8-row, 48-column text area.
        if (JOptionPane.showConfirmDialog(component,new JScrollPane(new JTextArea(buffer.toString(),8,48))
                                          ,I18n.AToms.tr("Confirmation")
                                          ,JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE)!=JOptionPane.OK_OPTION) return false;

        // resources left without any file after the deletion
        final List<String> empty=new ArrayList<String>();
        // Deletes files one at a time and updates the dialog title with the progress i/n; an
        // interrupted thread stops the loop after the current file.
        params.clientMM.multipleSend(I18n.AToms.tr("Suppression des fichiers {0}/{1}",0,mms.length)
            ,new RunnableClient()
            {
                public void runClient() throws Exception
                {
                    for (int i=0;i<mms.length;i++)
                    {
                        params.clientMM.setDialogTitle(I18n.AToms.tr("Suppression des fichiers {0}/{1}",i,mms.length));
                        boolean deleted=ModuleMM.deleteFile(component,params,Integer.parseInt(mms[i].idf));
                        // A resource is recorded only after a successful deletion leaves loadFiles
                        // with no files. Example: with both files of one resource selected, it is
                        // added after the second deletion only.
                        if (deleted && params.clientMM.loadFiles(mms[i].idr,false).size()<=0) empty.add(mms[i].idr);
                        if (Thread.interrupted()) return;
                    }
                }
            }); 
        if (!empty.isEmpty())
        {
            // Answering anything but Yes keeps the empty resources and still returns true.
            if (JOptionPane.showConfirmDialog(component,I18n.AToms.tr("Voulez-vous supprimer les ressources vides?")
                                        ,I18n.AToms.tr("Confirmation"),JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE)!=JOptionPane.YES_OPTION) return true;
            
            params.clientMM.multipleSend(I18n.AToms.tr("Suppression des ressources {0}/{1}",0,empty.size())
                                         ,new RunnableClient()
                {
                    public void runClient() throws Exception
                    {
                        int nb=empty.size();
                        AtomicReference ref=null;
                        // A shared AtomicReference is passed to each deleteResource call only when
                        // there are several resources; a single resource gets null.
                        if (nb>1) ref=new AtomicReference();
                        for (int i=0;i<nb;i++)
                        {
                            params.clientMM.setDialogTitle(I18n.AToms.tr("Suppression des ressources {0}/{1}",i,nb));
                            ModuleMM.deleteResource(component,params,Integer.parseInt(empty.get(i)),ref);
                            if (Thread.interrupted()) return;
                        } 
                    }
                });
        }
        return true;
    }

    protected String getCommandName(String command)
    {
        // Returns the menu label for each known command, and null for any other.
        if ("NEW_DOC".equals(command)) return I18n.AToms.tr("Nouveau fichier");
        else if ("DELETE_DOC".equals(command)) return I18n.AToms.tr("Supprimer le fichier");
        else if ("OPEN".equals(command)) return I18n.AToms.tr("Éditer le fichier");
        else if ("FIND_DOC".equals(command)) return I18n.AToms.tr("Rechercher des fichiers");
        else if ("RELOAD".equals(command)) return I18n.AToms.tr("Recharger les fichiers");
        return null;
    }
    
}
