/*
 * A Swing dialog for preparing and sending one newsletter, identified by idn. The constructor
 * loads the newsletter XML and the server settings, builds the sender, subject and look fields, an
 * optional HTML editor, a member tree and a recipient table, and finally releases the document
 * with unlock. Members go from the tree into the Model table through MemberTreeNode.add, and the
 * dialog then refreshes the table itself. Send builds a separate "mail" XML document listing the
 * recipients and posts it through clientNEWS. ProgressWindow then reads the reply stream as SAX
 * events, removes each prepared recipient from the table and counts it.
 */
package be.belvino.stats;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.XSLTHelper;
import be.belvino.util.swing.SimpleSortingTableModel;
import be.belvino.xml.text.HtmlEditor;
import be.belvino.xml.text.Toolbar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * The dialog is its own listener for every button, for table selection changes and for mouse
 * clicks on both the tree and the table.
 */
public final class Newsletter extends JDialog implements ActionListener, ListSelectionListener, MouseListener
{

    private final Params    params;
    /**
     * Server-side settings read once in the constructor: the NEWSLETTER_* keys decide the stats
     * button, the list of looks and whether an editor exists.
     */
    private final Map<String,String> metas;
    /**
     * Newsletter document id, used to load, unlock and update the document, as the "idn" attribute
     * of the sent mail and for the stats dialog.
     */
    private final int        idn;

    /**
     * Shared preferred size for the tree and table scroll panes, so both lists start equally
     * large.
     */
    private final static Dimension LIST_SIZE = new Dimension(240, 200);

    /**
     * Null when NEWSLETTER_BUILD_URL is absent; save, Close and Send all branch on this.
     */
    private HtmlEditor editor;
    /**
     * The newsletter document loaded in the constructor; save() edits it in place and writes it
     * back with updateDocument.
     */
    private Document      input;

    private JTree tree;

    private MemberTreeNode     root;

    private JTable          table;
    private Model           model;

    private JButton bAdd,   bDelOne, bDelAll, bSend, bCancel, bStats;
    private JTextField tfFrom,   tfSubject;
    private JComboBox  cbLook;

    /**
     * Used by Model for the Date column; SHORT date and time in the default locale.
     */
    private final DateFormat FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    /**
     * The document is fetched before the try, so unlock in the finally runs only once the fetch
     * has succeeded, and then whether the rest of construction succeeds or throws.
     */
    public Newsletter( JFrame _frame, Params _params, int _idn ) throws Exception
    {
        super(_frame, I18n.AToms.tr("Envoi de newsletter"));

        params           = _params;
        idn              = _idn;
        input    = params.clientXML.getDocument( _idn, true );
        try
        {
            metas            = params.clientXML.getATomsMetas();

            getContentPane().setLayout(new BorderLayout());
            final JPanel pnlCenter = new JPanel(new BorderLayout());
            getContentPane().add( pnlCenter, BorderLayout.CENTER );
            final JPanel pnlSouth  = new JPanel(new FlowLayout());
            pnlCenter.add( pnlSouth, BorderLayout.SOUTH                    );
            pnlSouth.add( bSend   =new JButton( I18n.AToms.tr("Envoyer"), ToolkitHelper.getIcon("images/rich_text.gif") ) );
             bSend.addActionListener( this );
            // Any value other than "true" (any case), including a missing key, shows the button.
            // Otherwise bStats stays null and its branch in actionPerformed never fires.
            if ( !String.valueOf(true).equalsIgnoreCase(metas.get("NEWSLETTER_DISABLE_STATS")) )
            {
                pnlSouth.add( bStats=new JButton( I18n.AToms.tr("Statistiques"), ToolkitHelper.getIcon("images/32x32/statistics.png") ) );
                bStats.addActionListener( this );
            }
            pnlSouth.add( bCancel =new JButton( I18n.AToms.tr("Fermer" ), ToolkitHelper.getIcon("images/cancel.gif") ) );
             bCancel.addActionListener( this );

            final JPanel pnlRight  = new JPanel(new BorderLayout());
            pnlCenter.add( new JScrollPane(pnlRight), BorderLayout.CENTER );

            final JPanel pnlHead  = new JPanel(new BorderLayout());
            pnlRight .add( pnlHead, BorderLayout.NORTH);

            // Three rows each, so the labels line up with the three fields built below.
            final JPanel pnlLabels = new JPanel(new GridLayout(3,1));
            pnlHead .add( pnlLabels, BorderLayout.WEST  );
            pnlLabels.add( new JLabel("from: ") );
            pnlLabels.add( new JLabel("subject: ") );
            pnlLabels.add( new JLabel("look: ") );

            final JPanel pnlFields = new JPanel(new GridLayout(3,1));
            pnlHead  .add( pnlFields, BorderLayout.CENTER );
            // A missing from or subject element gives an empty field. save() writes only into
            // elements that already exist, so in that case the typed text is not stored.
            final Element from = input.getRootElement().getChild("from");
            pnlFields.add( tfFrom=new JTextField( from==null ? "" : from.getText().trim() ) );
            final Element subject = input.getRootElement().getChild("subject");
            pnlFields.add( tfSubject=new JTextField( subject==null ? "" : subject.getText().trim() ) );

            // Looks come from consecutive keys NEWSLETTER_LOOK:1, :2 and so on, stopping at the
            // first gap. Keys 1, 2 and 4 yield two entries. If there is none, "mail" is the only
            // choice.
            final Vector<String> looks = new Vector();
            int i=1;
            String look;
            while ( (look=metas.get("NEWSLETTER_LOOK:"+i))!=null )
            {
                looks.add(look);
                i++;
            }
            if ( looks.isEmpty() )
            {
                looks.add("mail");
            }
            pnlFields.add( cbLook=new JComboBox(looks) );
            // On a non-editable combo box, a stored look that is not in the list leaves the first
            // entry selected.
            look = input.getRootElement().getAttributeValue("look");
            if ( look!=null )
            {
                cbLook.setSelectedItem(look);
            }

            // The toolbar and editor exist only when this setting is present.
            String url = metas.get("NEWSLETTER_BUILD_URL");
            if ( url!=null )
            {
                final Toolbar toolbar = new Toolbar( params );
                getContentPane().add( toolbar, BorderLayout.NORTH);

                pnlRight.add( editor = new HtmlEditor( toolbar ),  BorderLayout.CENTER );

                // A stored "message" is cloned and renamed "html", so the editor gets an html root
                // while the document keeps its own element. Without one, "="+idn is appended to
                // the setting's value (X becomes X=42 for idn 42) and the fetched XML root is
                // loaded instead.
                Element content = input.getRootElement().getChild("message");
                if ( content==null )
                {
                    // fallback : récupérer le contenu dynamiquement
                    url += "="+idn;
                    SAXBuilder build = new SAXBuilder();
                    final Document doc = build.build( params.clientXML.getURL(url) );
                    content = doc.getRootElement();
                }
                else
                {
                    content = (Element) content.clone();
                    content.setName("html");
                }
                editor.load( content );
            }

            final JPanel pnlMembers = new JPanel(new GridBagLayout());
            pnlCenter.add( pnlMembers, BorderLayout.NORTH );
            final GridBagConstraints contraintes = new GridBagConstraints();
            contraintes.fill    = GridBagConstraints.BOTH;
            contraintes.weightx = 1;
            contraintes.weighty = 1;

            final JPanel pnlTree = new JPanel( new BorderLayout() );
            pnlMembers.add( pnlTree, contraintes );
            // The display name is set as an attribute on the element returned by getMembers,
            // before the root node wraps it.
            final Element tree = params.clientNEWS.getMembers().getRootElement();
            tree.setAttribute("name", I18n.AToms.tr("Abonnés à la newsletter") );
            root = new MemberTreeNode(null,tree);

            // creation du JTree

            this.tree = new JTree( new DefaultTreeModel(root,true) );
            pnlTree.add( new JLabel( I18n.AToms.tr("Abonnés à la newsletter"), SwingConstants.CENTER ), BorderLayout.NORTH );
            final JScrollPane pnlScrollTree = new JScrollPane( this.tree );
            pnlTree.add( pnlScrollTree, BorderLayout.CENTER );
            pnlScrollTree.setPreferredSize(LIST_SIZE);
            this.tree.setEditable(false);
            this.tree.setRootVisible(true);
            this.tree.setShowsRootHandles(true);
            this.tree.setExpandsSelectedPaths(true);
            this.tree.setScrollsOnExpand( true );
            final DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
            final ImageIcon icon = ToolkitHelper.getIcon("images/users.gif");
            renderer.setClosedIcon(icon);
            renderer.setOpenIcon(icon);
            renderer.setLeafIcon( ToolkitHelper.getIcon("images/user.gif") );
            this.tree.setCellRenderer( renderer );
            this.tree.addMouseListener( this );

            // The button column gets no fill and no weight, so the tree and the table on either
            // side share the extra width. GridBagLayout copies the constraints on add, so reusing
            // the object is fine.
            final JPanel pnlButtons = new JPanel(new GridLayout(0,1));
            contraintes.fill    = GridBagConstraints.NONE;
            contraintes.weightx = 0;
            contraintes.weighty = 0;
            pnlMembers.add( pnlButtons, contraintes );
            pnlButtons.add( bAdd    =new JButton( "> "+I18n.AToms.tr("Ajouter")+" >", ToolkitHelper.getIcon("images/add_one.gif") ) );
             bAdd    .addActionListener( this );
            pnlButtons.add( bDelOne =new JButton( "< "+I18n.AToms.tr("Retirer")+" <", ToolkitHelper.getIcon("images/remove_one.gif") ) );
             bDelOne .addActionListener( this );
            pnlButtons.add( bDelAll =new JButton( I18n.AToms.tr("aucun"), ToolkitHelper.getIcon("images/remove_all.gif") ) );
             bDelAll .addActionListener( this );

            final JPanel pnlList = new JPanel( new BorderLayout() );
            contraintes.fill    = GridBagConstraints.BOTH;
            contraintes.weightx = 1;
            contraintes.weighty = 1;
            pnlMembers.add( pnlList, contraintes );
            table = new JTable();
            table.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
            // The Model constructor installs itself as the table's model.
            model=new Model(table);

            pnlList.add( new JLabel( I18n.AToms.tr("Destinataires"), SwingConstants.CENTER ), BorderLayout.NORTH      );
            final JScrollPane pnlScrollList = new JScrollPane(table);
            pnlList.add( pnlScrollList, BorderLayout.CENTER );
            pnlScrollList.setPreferredSize(LIST_SIZE);

            // This acts on the same selection model as the multiple-interval call above and
            // replaces that mode, so at most one row is selected at a time.
            table     .getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION        );
            table     .getSelectionModel().addListSelectionListener( this );
            table     .addMouseListener( this );
            // Sets the first button states: the table starts empty, so Send is disabled.
            check();

            Utils.pack(this);

            if ( editor!=null )
            {
                editor.repaint();
            }
            // The dialog is built non-modal, so this returns at once and the unlock in the finally
            // follows right after the window appears.
            setVisible( true );
        }
        finally
        {
            params.clientXML.unlock(idn);
        }
    }

    /**
     * Modal progress dialog. Its constructor starts the worker thread and then blocks in
     * setVisible until run() disposes the dialog, so the caller reads exception and counter only
     * after the stream is fully processed.
     */
    private final class ProgressWindow extends JDialog implements Runnable, ActionListener, ContentHandler
    {
        private final int max;
        private final InputStream     input;
        private final JProgressBar    progress;
        private final JButton         button;
        private final Thread          thread;
        /**
         * Written only by the worker thread. It is volatile because the EDT reads it in posted
         * updates and after the dialog closes.
         */
        volatile int                  counter;
        /**
         * Set by an "exception" element, which also replaces any earlier one, or by a transform
         * failure if nothing was set before. A later failure is only printed.
         */
        private Exception             exception;

        ProgressWindow( InputStream _input, int _max )
        {
            super(Newsletter.this, true);
            input = _input;
            max         = _max;
            getContentPane() .setLayout(new BorderLayout());
            progress         = new JProgressBar(0,_max);
            progress         .setStringPainted(true);
            progress         .setString("0 / "+_max);
            getContentPane() .add( progress,   BorderLayout.CENTER );
            button           = ToolkitHelper.createButton("CANCEL");
            getContentPane() .add( button, BorderLayout.SOUTH );
            button           .addActionListener(this);
            setResizable( false );
            Utils.pack( this );
            thread            = new Thread(this);
            thread            .start();
            setVisible(true);
        }

        /**
         * Cancel only sets the worker's interrupt status; the dialog closes only once run()
         * finishes.
         */
        public void actionPerformed(ActionEvent e)
        {
            if ( e.getSource()==button )
            {
                thread.interrupt();
            }
        }

        public void run()
        {
            try
            {
                // The reply stream is run through XSLTHelper into this handler, so its elements
                // arrive as startElement calls on the worker thread.
                XSLTHelper.transform( new StreamSource(input), new SAXResult(this) );
            }
            catch ( Exception e )
            {
                if ( exception==null )
                {
                    exception=e;
                }
                else
                {
                    e.printStackTrace();
                }
            }
            finally
            {
                // invokeLater runs tasks in order, so every progress update posted before this
                // runs before dispose, and dispose then unblocks the constructor.
                SwingUtilities.invokeLater( new Runnable()
                    {
                        public void run()
                        {
                            dispose();
                        }
                    }
                );
            }
        }

        public void setDocumentLocator(Locator locator){}
        public void startDocument() throws SAXException{}
        public void endDocument() throws SAXException{}
        public void startPrefixMapping(String prefix, String uri) throws SAXException{}
        public void endPrefixMapping(String prefix) throws SAXException{}
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            // A "prepared" element with a parseable idd counts one recipient. idd="17" removes the
            // row whose id is "17". A missing or non-numeric idd falls back to -1 and is ignored.
            if ( "prepared".equals(localName) )
            {
                final int idd = StringHelper.parseInt(attributes.getValue("idd"), -1);
                if ( idd>-1 )
                {
                    counter++;
                    // The posted task reads counter when it runs, not when it is posted, so the
                    // title may skip values under load.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            model.removeId( idd );
                            setTitle( counter+" / "+max );
                            progress.setString(counter + " / "+max);
                            progress.setValue(counter);
                        }
                    });
                }
            }
            else if ( "exception".equals(localName) )
            {
                final String c = attributes.getValue("class"  );
                final String m = attributes.getValue("message");
                if ( c!=null)
                {
                    try
                    {
                        Constructor cc = Class.forName(c).asSubclass(Exception.class).getConstructor(String.class);
                        if ( m==null )
                        {
                            exception = (Exception) cc.newInstance();
                        }
                        else
                        {
                            exception = (Exception) cc.newInstance(m);
                        }
                    }
                    catch ( Exception e )
                    {
                        if ( m==null )
                        {
                            exception = new Exception();
                        }
                        else
                        {
                            exception = new Exception(m);
                        }
                    }
                }
                else if ( m==null )
                {
                    exception = new Exception();
                }
                else
                {
                    exception = new Exception(m);
                }
            }
        }
        public void endElement(String uri, String localName, String qName) throws SAXException{}
        public void characters(char[] p1, int p2, int p3)throws SAXException{}
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException{}
        public void processingInstruction(String target, String data) throws SAXException{}
        public void skippedEntity(String name) throws SAXException{}
   }

    /**
     * Stores the chosen look and, with an editor, replaces the old "message" element with the
     * editor's content renamed "message", so exactly one remains. It then copies the field texts
     * into existing from and subject elements and writes the document to the server.
     */
    private void save() throws Exception
    {
        final Element root = input.getRootElement();
        root.setAttribute("look", cbLook.getSelectedItem().toString() );

        if ( editor!=null )
        {
            Element message=root.getChild("message");
            if ( message!=null )
            {
                message.detach();
            }
            message = editor.save();
            message.setName("message");
            root.addContent(message);
        }

        final Element from = input.getRootElement().getChild("from");
        if ( from!=null )
        {
            from.setText(tfFrom.getText().trim());
        }

        final Element subject = input.getRootElement().getChild("subject");
        if ( subject!=null )
        {
            subject.setText(tfSubject.getText().trim());
        }

        params.clientXML.updateDocument(idn,input);
    }

    /**
     * Delete needs a selected row and Send needs at least one recipient. Selection changes, every
     * mouse click and every action call this.
     */
    private void check()
    {
        bDelOne.setEnabled( table.getSelectedRow()>=0  );
        bSend  .setEnabled( model.getRowCount()>0  );
    }

    public void valueChanged( ListSelectionEvent e )
    {
        check();
    }

    /**
     * A double-click on the table removes the selected row. On the tree, it adds the selected
     * node's members and then refreshes the table, because Model.add fires no event itself.
     */
    public void mouseClicked(MouseEvent e)
    {
        final Object source = e.getSource();
        if ( e.getClickCount()==2 )
        {
            if ( source == table )
            {
                final int row = table.getSelectedRow();
                if ( row>=0 )
                {
                    model.remove( row );
                }
            }
            else if ( source == tree )
            {
                final TreePath path = tree.getSelectionPath();
                if ( path!=null )
                {
                    final MemberTreeNode node = (MemberTreeNode)path.getLastPathComponent();
                    if ( node!=null )
                    {
                        node.add(model);
                        model.fireTableDataChanged();
                    }
                }
            }
        }
        check();
    }

    public void mousePressed(MouseEvent e){}
    public void mouseReleased(MouseEvent e){}
    public void mouseEntered(MouseEvent e){}
    public void mouseExited(MouseEvent e){}

    /**
     * Recipient table backed by member elements. Columns 0 to 3 show the mail, first name, last
     * name and creation date attributes, and column -1 returns the id that Send and removeId use.
     */
    final class Model extends SimpleSortingTableModel
    {

        /**
         * List order is display order; swap exchanges entries here to reorder rows.
         */
        private  ArrayList<Element> data = new ArrayList<Element>();

        public Model( JTable table )
        {
            super(table);
            table.setModel(this);
        }

        public int getColumnCount()
        {
            return 4;
        }

        public int getRowCount()
        {
            return data.size();
        }

        public Class<?> getColumnClass(int columnIndex)
        {
            return String.class;
        }

        void clear()
        {
            data.clear();
            fireTableDataChanged();
        }

        /**
         * Fires a single-row deletion so the table updates without a full refresh.
         */
        void remove( int _index )
        {
            data.remove(_index);
            fireTableRowsDeleted(_index, _index);
        }

        /**
         * Compares ids as strings, so an id attribute "017" does not match 17. It stops at the
         * first match, and i tracks that match's index for the deletion event.
         */
        void removeId( int  _id )
        {
            final String value = String.valueOf(_id);
            int i=0;
            for ( Iterator<Element> it=data.iterator(); it.hasNext(); i++ )
            {
                final Element element = it.next();
                if ( value.equals( element.getAttributeValue("id") ) )
                {
                    it.remove();
                    fireTableRowsDeleted( i, i );
                    break;
                }
            }
        }

        boolean isEmpty()
        {
            return data.isEmpty();
        }

        /**
         * Skips a member whose mail matches a row already present, scanning from the end, even if
         * the ids differ. No event is fired; callers call fireTableDataChanged afterwards.
         */
        void add( Element _member )
        {
            final String mail = _member.getAttributeValue("mail");
            for ( int i=data.size()-1; i>=0; i-- )
            {
                if ( getValueAt(i,0).equals(mail) )
                {
                    return ;
                }
            }
            data.add( _member );
        }

        public String getColumnName(int column)
        {
            switch ( column )
            {
                case 0: return I18n.AToms.tr("adresse e-mail");
                case 1: return I18n.AToms.tr("Prénom");
                case 2: return I18n.AToms.tr("Nom");
                case 3: return I18n.AToms.tr("Date");
            }
            return null;
        }

        public Element getValueAt(int rowIndex )
        {
            return data.get(rowIndex);
        }

        /**
         * Column 3 reads "created" as epoch milliseconds. A missing, unparseable or non-positive
         * value gives an empty cell, and 1000 shows as one second after the epoch.
         */
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            final Element element = getValueAt(rowIndex);
            switch ( columnIndex )
            {
                case -1: return element.getAttributeValue("id");
                case 0: return element.getAttributeValue("mail");
                case 1: return element.getAttributeValue("prenom");
                case 2: return element.getAttributeValue("nom");
                case 3:
                {
                    final long date = StringHelper.parseLong(element.getAttributeValue("created"),0);
                    if ( date<=0 )
                    {
                        return null;
                    }
                    return FORMAT.format(new Date(date));
                }
            }
            return null;
        }

        protected void swap(int row1, int row2)
        {
            final Element data1 = data.get(row1);
            final Element data2 = data.get(row2);
            data.set(row1,data2);
            data.set(row2,data1);
        }

    }

    /**
     * Every branch shares one handler: any exception is shown through showErrorMessage, and
     * check() always refreshes the buttons afterwards.
     */
    public void actionPerformed( ActionEvent e )
    {
        try
        {
            final Object source = e.getSource();
            if ( source==bCancel )
            {
                // Without an editor, Close always saves; with one, the user is asked first. If
                // save throws, dispose is skipped and the dialog stays open with the error shown.
                if ( editor==null )
                {
                    save();
                }
                else
                {
                    if ( JOptionPane.showConfirmDialog( this, I18n.AToms.tr("Voulez-vous sauver le texte de la newsletter ?"), I18n.AToms.tr("Quitter"), JOptionPane.YES_NO_OPTION )==JOptionPane.YES_OPTION )
                    {
                        save();
                    }
                }
                dispose();
            }
            else if ( source==bDelOne )
            {
                final int[] rows = table.getSelectedRows();
                // Descending order keeps lower indices valid: for rows {1,3}, row 3 is removed
                // before row 1.
                for ( int i=rows.length-1; i>=0; i-- )
                {
                    model.remove(rows[i]);
                }
            }
            else if ( source==bDelAll )
            {
                model.clear();
            }
            else if ( source==bStats )
            {
                 new DialogStats( this, params, String.valueOf(idn) );
            }
            else if ( source==bAdd )
            {
                final TreePath path = tree.getSelectionPath();
                if ( path!=null )
                {
                    final MemberTreeNode node = (MemberTreeNode)path.getLastPathComponent();
                    if ( node!=null )
                    {
                        node.add(model);
                        model.fireTableDataChanged();
                    }
                }
            }
            else if ( source==bSend )
            {
                // Send: offer to save the text, confirm with the recipient count, build the mail
                // document, post it, then show progress and the result.
                final int rows = model.getRowCount();
                if ( rows>0 )
                {
                    if ( editor!=null )
                    {
                        if ( JOptionPane.showConfirmDialog( this, I18n.AToms.tr("Voulez-vous sauver le texte de la newsletter ?"), I18n.AToms.tr("Confirmation"), JOptionPane.YES_NO_OPTION )==JOptionPane.YES_OPTION )
                        {
                            save();
                        }
                    }
                    if ( JOptionPane.showConfirmDialog( this,
                                          I18n.AToms.trn("Voulez-vous envoyer la newsletter à {0} destinataire",
                                                          "Voulez-vous envoyer la newsletter à {0} destinataires",rows,rows),
                                          I18n.AToms.tr("Confirmation"), JOptionPane.YES_NO_OPTION
                                        )==JOptionPane.YES_OPTION
                       )
                    {
                        // Builds mail(look, idn) holding from, subject, a "to" list of abonne
                        // entries with type "news", and the body. From and subject are cloned
                        // because a JDOM element can have only one parent. They hold the field
                        // text only if save ran.
                        final Element mail = new Element("mail");
                        mail.setAttribute( "look", cbLook.getSelectedItem().toString() );
                        mail.setAttribute( "idn",  String.valueOf(idn) );
                        final Document mails   = new Document(mail);
                        final Element  from    = input.getRootElement().getChild("from");
                        final Element  newFrom = from==null ? new Element("from") : (Element)from.clone();
                        final Element  subject = input.getRootElement().getChild("subject");
                        final Element  newsubj = subject==null ? new Element("subject") : (Element)subject.clone();

                        mail.addContent(newFrom);
                        mail.addContent(newsubj);
                        final Element to = new Element("to");
                        mail  .addContent( to );
                        for ( int i=0; i<rows; i++ )
                        {
                            final Element abonne = new Element("abonne");
                            to    .addContent(abonne);
                            // Column -1 gives the id. First and last name are copied only when
                            // present, while id and mail are always set.
                            abonne.setAttribute( "id",     (String)model.getValueAt(i,-1) );
                            abonne.setAttribute( "mail",   (String)model.getValueAt(i,0) );
                            if ( model.getValueAt(i,1)!=null ) abonne.setAttribute( "prenom", (String)model.getValueAt(i,1) );
                            if ( model.getValueAt(i,2)!=null ) abonne.setAttribute( "nom",    (String)model.getValueAt(i,2) );
                            abonne.setAttribute( "type",   "news" );
                        }
                        if ( editor==null )
                        {
                            mail  .addContent( new Element("html") );
                        }
                        else
                        {
                            // The editor's output is added under its own name, unlike save(),
                            // which renames it "message".
                            mail  .addContent( editor.save() );
                        }
                        // The returned stream carries the progress events that ProgressWindow
                        // parses. It is closed in the finally once the window has finished.
                        final InputStream in = params.clientNEWS.sendNewsletter( null, mails );
                        try
                        {
                            // The constructor returns only after the modal window is disposed.
                            // counter then gives the number of prepared recipients, which can be
                            // lower than rows, and those recipients have left the table.
                            final ProgressWindow sender = new ProgressWindow(in, rows);
                            if ( sender.exception!=null )
                            {
                                params.showErrorMessage( this, sender.exception );
                            }
                            else
                            {
                                JOptionPane.showMessageDialog( this, I18n.AToms.trn("{0} mail envoyé","{0} mails envoyés",sender.counter,sender.counter));
                            }
                        }
                        finally
                        {
                            in.close();
                        }
                    }
                }
            }
        }
        catch ( Exception _e )
        {
            params.showErrorMessage(this, _e);
        }
        finally
        {
            check();
        }
    }
}
