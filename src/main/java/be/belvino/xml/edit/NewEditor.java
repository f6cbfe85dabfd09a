/*
 * Opens a server document in a window built around a Player form, where the user can edit it, save
 * it, remove its category links and open a preview page. edit() decides whether the document may
 * be written, builds the toolbar, player, category row and buttons, hands the document to the
 * player and keeps a copy as the baseline. save(), close() and the preview action all ask
 * shouldSave(), which compares the player's output against that baseline. The window's close box
 * is routed to close(), and each successful save refreshes the baseline, the name and the version
 * markers.
 */
package be.belvino.xml.edit;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.ui.player.Player;
import be.belvino.users.RightConstants;
import be.belvino.util.Item;
import be.belvino.util.JDomHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.TruncatedComboBoxRenderer;
import be.belvino.xml.text.Toolbar;
import be.belvino.xml.ui.player.XmlEditor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.jdom.Document;
import org.jdom.Element;

public class NewEditor
    extends XmlEditor
    implements ActionListener, ItemListener, WindowListener
{
    /**
     * Version marker compared with the inherited idv in shouldSave. It is -1 when edit got idv -1
     * or after a successful save; otherwise it is the document's last version ID at opening.
     */
    private int lv;
    /**
     * True only when the document is not new and the user holds the WRITE right. It gates saving,
     * category removal and the unlock in edit's finally block.
     */
    private boolean editable;

    protected Player player;

    private JComboBox cbCategories;
    private JButton bSave, bClose, bDelCat, bPreview;

    /**
     * Baseline copy of the document as last loaded or saved; shouldSave compares the player's
     * cleaned output with its root element.
     */
    private Document currentDocument;
    private String currentName;

    /**
     * Preview address template, or null when no non-blank PREVIEW meta was found; the Preview
     * button exists only when this is non-null.
     */
    private String previewURL;

    public NewEditor(Window parent)
    {
        super(parent);
    }

    protected boolean edit(
        Params params,
        String docType,
        int idd,
        int idv,
        String[] paths,
        boolean newDocument,
        boolean suggest
    ) throws Exception
    {
        // A new document is never editable here, whatever the rights, so Save stays disabled for
        // it.
        editable = !newDocument && params.clientXML.hasRightOnDocument(idd, RightConstants.WRITE);

        setTitle(I18n.AToms.tr("Editer")+" ("+idd+")");

        currentDocument = params.clientXML.getDocument(idd, idv, editable);
        // Everything after the fetch runs inside this try, so the finally block unlocks an
        // editable document even when building the window throws.
        try
        {
            // Example: idv -1 gives lv -1. With idv 3 and a last version of 5, lv is 5, and
            // shouldSave then reports a change whenever the inherited idv is not 5, even for
            // identical content.
            lv = idv==-1?idv:params.clientXML.getLastVersionID(idd);

            JDomHelper.clean(currentDocument.getRootElement());
            currentName = params.clientXML.getDocumentName(idd);

            Toolbar tbToolbar = new Toolbar(params);
            JPanel panelPlayer = new JPanel(new BorderLayout());

            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(tbToolbar, BorderLayout.NORTH);
            getContentPane().add(panelPlayer, BorderLayout.CENTER);

            // paths[1] names the remote file given to the Player, so paths must hold at least two
            // entries.
            player = new Player(panelPlayer, params.getRemoteFile(paths[1]));

            JPanel panelBottom, panelCategories;
            panelPlayer.add(panelCategories = new JPanel(new TableLayout(3)), BorderLayout.NORTH);

            panelCategories.add(new JLabel(I18n.AToms.tr("Catégories")+" : "));

            // Categories are fetched once here. Entry 0 is never removable, both in
            // itemStateChanged and in the delete action.
            Vector vc = new Vector();
            vc.addAll(params.clientXML.getCategoryNames(idd));
            panelCategories.add(cbCategories = new JComboBox(vc));
            cbCategories.setFont(Params.FONT_MINI);
            cbCategories.addItemListener(this);
            cbCategories.setRenderer(new TruncatedComboBoxRenderer(320));
            panelCategories.add(bDelCat = new JButton(I18n.AToms.tr("Supprimer"), ToolkitHelper.getIcon("images/delete_cat.gif")));
            bDelCat.setEnabled(false);
            bDelCat.addActionListener(this);

            panelPlayer.add(panelBottom = new JPanel(new FlowLayout()), BorderLayout.SOUTH);

            panelBottom.add(bSave = ToolkitHelper.createButton("SAVE"));
            bSave.addActionListener(this);
            bSave.setEnabled(editable);
            panelBottom.add(bClose = ToolkitHelper.createButton("CLOSE"));
            bClose.addActionListener(this);

            try
            {
                // The document type's own PREVIEW meta, keyed by the root element name, wins, and
                // the global PREVIEW meta is the fallback. Any lookup error leaves previewURL
                // null.
                previewURL = params.clientXML.getDocumentTypeMeta(currentDocument.getRootElement().getName(), "PREVIEW");
                if (previewURL==null) {
                    previewURL = params.clientXML.getATomsMeta("PREVIEW");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                previewURL = null;
            }

            // A whitespace-only address counts as absent, so no Preview button is added for it.
            if (previewURL!=null)
            {
                previewURL = previewURL.trim();
                if (previewURL.length()==0) {
                    previewURL = null;
                }
            }

            if (previewURL!=null)
            {
                panelBottom.add(new JSeparator());
                panelBottom.add(bPreview = ToolkitHelper.createButton("PREVIEW"));
                bPreview.addActionListener(this);
            }

            // Subclass hook, run after the standard controls exist and before the player loads the
            // document.
            initUI();
            RemoteModelLoader remote_loader = new RemoteModelLoader(params);
            player.load(currentDocument, currentName, remote_loader, tbToolbar);
            // JDOM's clone is a deep copy, so the baseline stays separate from the document object
            // handed to the player.
            currentDocument = (Document)currentDocument.clone();

            // The close box does nothing by itself; windowClosing sends it to close(), so unsaved
            // changes can be saved or the close cancelled.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            addWindowListener(this);
            Utils.pack(this);

            initData();
            setVisible(true);

            // isChanged is read after setVisible returns; save and category removal both call
            // setChanged(false).
            return isChanged();
        }
        finally
        {
            if (editable) {
                params.clientXML.unlock(idd);
            }
        }
    }

    //--- virtual -----------------------------------------------------------------------------------------------------

    protected void initUI() throws Exception {
    }

    protected void initData() throws Exception {
    }

    //--- check 1/c -----------------------------------------------------------------------------------------------------

    protected String check()
    {
        if (!player.check()) {
            return I18n.AToms.tr("Champ obligatoire manquant ou masque de saisie incorrect");
        }
        return null;
    }

    //--- itemStateChanged 1/c ------------------------------------------------------------------------------------------

    public void itemStateChanged(ItemEvent ie)
    {
        if (editable
            && (ie.getStateChange()==ItemEvent.SELECTED)
            && (ie.getSource()==cbCategories))
        {
            // Index 0 is never removable, so selecting it disables the button again; the
            // setSelectedIndex(0) after a removal disables it the same way.
            bDelCat.setEnabled(editable
                && (cbCategories.getSelectedIndex()>0));
        }
    }

    //--- save 1/c ------------------------------------------------------------------------------------------------------

    protected boolean shouldSave()
    {
        // Checks run in this order: a read-only document never saves, a version mismatch always
        // saves, then a rename saves, and last the cleaned player output is compared with the
        // baseline.
        if (!editable) {
            return false;
        }
        if (lv!=super.idv) {
            return true;
        }
        // The output is cleaned just as the baseline was, so only real content differences count.
        Element e = JDomHelper.clean(player.save());
        // Example: a stored name "Menu" and a typed " Menu " are equal after trimming, so spacing
        // alone triggers no save.
        if (!currentName.equals(player.getName().trim())) {
            return true;
        }
        if (JDomHelper.equals(currentDocument.getRootElement(), e)) {
            return false;
        }
        return true;
    }

    public Document getCurrentDocument() {
        // The element is detached first because JDOM will not place an element that still has a
        // parent into a new Document.
        return new Document(JDomHelper.clean((Element)player.save().detach()));
    }

    /**
     * Returns false when not editable, when check() fails, when the server refuses the update or
     * on an error; otherwise true. "Document sauvé" is shown even when nothing needed saving.
     */
    protected boolean save()
    {
        try
        {
            if (!editable) {
                return false;
            }

            // Validation runs before the change test, so an invalid form is refused even when
            // nothing changed.
            String check_msg = check();
            if (check_msg!=null)
            {
                JOptionPane.showMessageDialog(this, check_msg, I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (shouldSave())
            {
                Document doc = getCurrentDocument();
                String name = player.getName().trim();

                // A false reply leaves the baseline, name and version markers untouched, so the
                // next shouldSave still reports the change.
                if (params.clientXML.updateDocument(idd, name, doc))
                {
                    setChanged(false);
                    currentName = name;
                    // The baseline becomes a copy of exactly what was sent, so an immediate second
                    // save finds no difference.
                    currentDocument = (Document)doc.clone();
                }
                else {
                    return false;
                }
                // With both markers at -1 the version test in shouldSave passes from now on, and
                // only name or content changes trigger later saves.
                lv = -1;
                super.idv = -1;
            }

            JOptionPane.showMessageDialog(bSave, I18n.AToms.tr("Document sauvé"));
        }
        catch (Exception ex)
        {
            params.showErrorMessage(this, ex);
            return false;
        }
        return true;
    }

    private void close()
    {
        // No prompt appears when shouldSave is false, which includes every read-only document.
        if (shouldSave())
        {
            int ret = JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Le document a été modifié, souhaitez-vous le sauver ?"), I18n.AToms.tr("Sauver"), JOptionPane.YES_NO_CANCEL_OPTION);

            // Cancel, or dismissing the prompt, keeps the window open; No falls through to dispose
            // and drops the edits.
            if (ret==JOptionPane.CANCEL_OPTION || ret==JOptionPane.CLOSED_OPTION) {
                return;
            }
            if (ret==JOptionPane.YES_OPTION)
            {
                // A failed save, including a refused check, keeps the window open so the edits are
                // not lost.
                if (!save()) {
                    return;
                }
            }
        }
        dispose();
    }

    //--- actionPerformed 1/c -------------------------------------------------------------------------------------------

    public void actionPerformed(ActionEvent ae)
    {
        try
        {
            Object source = ae.getSource();

            if (source==bSave)
            {
                save();
                return;
            }
            if (source==bClose)
            {
                close();
                return;
            }
            if (source==bDelCat)
            {
                // Only editable documents, a non-null selection and an index above 0 allow
                // removal, matching the button's enabling rule.
                if (editable)
                {
                    Item item = (Item)cbCategories.getSelectedItem();
                    if (item!=null)
                    {
                        if (cbCategories.getSelectedIndex()>0)
                        {
                            if (JOptionPane.showConfirmDialog(this,
                                I18n.AToms.tr("Souhaitez-vous supprimer ce lien ?"),
                                I18n.AToms.tr("Confirmation"),
                                JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)
                            {
                                setChanged(false);
                                // The link is removed on the server at once, apart from Save; then
                                // the entry leaves the combo and the selection returns to entry 0.
                                params.clientXML.removeLink(idd, item.id);
                                ((DefaultComboBoxModel)cbCategories.getModel()).removeElement(item);
                                cbCategories.setSelectedIndex(0);
                            }
                        }
                    }
                }
                return;
            }
            if (source==bPreview)
            {
                if (previewURL==null) {
                    return;
                }
                // Here only Cancel aborts. Dismissing the prompt without a choice goes on to the
                // preview without saving, as No does.
                if (editable && shouldSave())
                {
                    int ret = JOptionPane.showConfirmDialog(
                        this,
                        I18n.AToms.tr("Le document a été modifié, souhaitez-vous le sauver ?"),
                        I18n.AToms.tr("Sauver"),
                        JOptionPane.YES_NO_CANCEL_OPTION);

                    if (ret==JOptionPane.CANCEL_OPTION) {
                        return;
                    }
                    if (ret==JOptionPane.YES_OPTION)
                    {
                        // A failed save stops the preview from opening.
                        if (!save()) {
                            return;
                        }
                    }
                }
                // Example: a template "show?id=[:ID]" with idd 42 becomes "show?id=42", which is
                // then made authenticated and resolved against the client's host URL.
                String url = previewURL.replace("[:ID]", String.valueOf(idd));
                ToolkitHelper.showDocument(new URL(params.clientXML.host, params.clientXML.getAuthenticatedURL(url)));
            }
        }
        catch (Exception ex)
        {
            params.showErrorMessage(this, ex);
        }
    }

    //--- windowListener 1/d --------------------------------------------------------------------------------------------

    public void windowClosing(WindowEvent e)
    {
        close();
    }

    public void windowOpened(WindowEvent e) {
    }
    public void windowClosed(WindowEvent e) {
    }
    public void windowIconified(WindowEvent e) {
    }
    public void windowDeiconified(WindowEvent e) {
    }
    public void windowActivated(WindowEvent e) {
    }
    public void windowDeactivated(WindowEvent e) {
    }
}
