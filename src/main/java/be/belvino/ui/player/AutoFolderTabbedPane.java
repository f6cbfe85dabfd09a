/*
 * Lists the documents of the folder tied to document idd as read-only tabs, loading them from the
 * server on first display or when the reload button is pressed. Tabs whose row is flagged S are
 * tracked in links. Only those tabs can be deleted, and deleting one removes its link from the
 * folder on the server. New tabs come from a document picker and add a link to the folder.
 * Reordering is disabled and its buttons are hidden.
 */
package be.belvino.ui.player;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.remote.RunnableClient;
import be.belvino.util.ToolkitHelper;
import be.belvino.xml.edit.DialogPickXML;
import be.belvino.xml.remote.ClientXML;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.jdom.Element;

public class AutoFolderTabbedPane extends AutoExternalDocumentTabbedPane {

    /**
     * Pause in milliseconds between two loaded tabs; there is no pause after the last one.
     */
    private static final long LOAD_PAUSE = 50L;

    private String mask;
    private JButton bUpdate;
    private boolean loadonstartup;
    /**
     * Document ids of tabs that are folder links. Deletion is allowed only for these, and newTab
     * skips ids that are already here.
     */
    private final Set<Integer> links = new HashSet<>();

    public AutoFolderTabbedPane() {
        loadonstartup = false;
        bNew.setToolTipText(I18n.AToms.tr("Ajouter un lien dans le folder"));
        bDel.setToolTipText(I18n.AToms.tr("Supprimer ce lien du folder"));
        bLeft.setVisible(false);
        bRight.setVisible(false);
        bUpdate = new JButton(ToolkitHelper.getIcon("images/reload.gif"));
        bUpdate.addActionListener(new ButtonsListener());
        addButton(bUpdate);
        // Runs once the pane sits in a hierarchy with its toolbar set, then removes itself, so the
        // optional startup load happens only once. While toolbar is null, it keeps listening.
        addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent evt) {
                if (toolbar != null) {
                    if (loadonstartup) updateContent();
                    removeAncestorListener(this);
                }
            }
            public void ancestorRemoved(AncestorEvent evt) {}
            public void ancestorMoved(AncestorEvent evt) {}
        });
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask)
    {
        this.mask = mask;
    }

    public boolean isLoadOnStartup() {
        return loadonstartup;
    }

    public void setLoadOnStartup(boolean loadonstartup) {
        this.loadonstartup = loadonstartup;
    }

    protected void addModel(org.jdom.Element model) {
        System.err.println("Warning: AutoFolderTabbedPane does not allow Model");
    }

    protected void contentLoaded() {}

    protected void editableStateChanged() {}

    protected boolean loadTab(org.jdom.Element mdata) {
        return false;
    }

    protected void enableButtons() {
        super.enableButtons();
        int pos = getSelectedTab();
        if (pos > -1) {
            Integer tabidd = getIddForTab(pos);
            // A tab that is not in links cannot be removed, whatever the base class decided.
            if (!links.contains(tabidd)) bDel.setEnabled(false);
        }
    }

    protected void newTab() {
        try {
            int folderidd = toolbar.params.clientXML.getDocumentFolder(idd);
            if (folderidd <= 0) return;

            String answer = DialogPickXML.select(Utils.getFirstFrameOrDialog(this), toolbar.params, mask, null, null, null);
            // Annulation si l'utilisateur a cliqué "Annuler" ou qu'il n'a rien
            // sélectionné
            if (answer == null || answer.indexOf(':') < 0) return;
            // The picker answers as category:document, so "12:345" adds document 345.
            Integer alink = Integer.valueOf(answer.substring(answer.indexOf(':') + 1));
            // A document that is already linked is not added a second time.
            if (!links.contains(alink)) {
                toolbar.params.clientXML.addLink(alink, folderidd);
                addTab(alink, null, toolbar.params.clientXML.getDocumentName(alink));
                links.add(alink);
            }
        } catch (Exception err) {
            toolbar.params.showErrorMessage(this, err);
        }
    }

    protected void deleteTab(int pos) {
        Integer tabidd = getIddForTab(pos);
        if (links.contains(tabidd)) {
            try {
                // The link is removed on the server first. The tab and the set entry are removed
                // only after that succeeds, so a failure leaves both as they were.
                int folderidd = toolbar.params.clientXML.getDocumentFolder(idd);
                if (folderidd > 0) {
                    toolbar.params.clientXML.removeLink(tabidd, folderidd);
                    super.deleteTab(pos);
                    links.remove(tabidd);
                }
            } catch (Exception err) {
                toolbar.params.showErrorMessage(this, err);
            }
        }
    }

    protected void moveLeftTab(int pos) {}

    protected void moveRightTab(int pos) {}

    private void updateContent() {
        // Tabs and link ids are cleared before the id check, so an unset idd leaves an empty pane.
        clearTabs();
        links.clear();
        if (idd <= 0) {
            System.err.println("Warning: Document id not set, unable to load folder content");
            return;
        }
        try {
            final ClientXML client = toolbar.params.clientXML;
            // Loading runs through multipleSend with a progress title, which the loop updates for
            // each document.
            client.multipleSend(I18n.AToms.tr("Chargement des documents {0}/{1}", 0, 0),
                                          new RunnableClient() {
                    public void runClient() throws Exception {
                        int folderidd = client.getDocumentFolder(idd);
                        if (folderidd <= 0) {
                            System.err.println("Warning: Document " + idd + " is not a folder");
                            return;
                        }
                        // In each row, column 0 is the document id, column 1 the tab title and
                        // column 4 the flag; rows flagged S count as links.
                        ArrayList<String[]> docs = client.getDocuments(mask, folderidd, false);
                        int count = docs.size();
                        int iter = 0;
                        for (Iterator<String[]> it = docs.iterator(); it.hasNext();) {
                            // The counter shows the zero-based index, so three documents show 0/3,
                            // 1/3 and 2/3.
                            client.setDialogTitle(I18n.AToms.tr("Chargement des documents {0}/{1}", iter++, count));
                            String[] sd = it.next();
                            Integer alink = Integer.valueOf(sd[0]);
                            addTab(alink, null, sd[1]);
                            if ("S".equals(sd[4])) links.add(alink);
                            if (it.hasNext()) Thread.sleep(LOAD_PAUSE);
                        }
                    }
                });
        } catch (Exception err) {
            toolbar.params.showErrorMessage(this, err);
        }
        // Buttons are refreshed even after an error, so the delete button follows the new links
        // set.
        enableButtons();
    }

    private class ButtonsListener implements ActionListener {

        public void actionPerformed(ActionEvent evt) {
            updateContent();
        }

    }

}
