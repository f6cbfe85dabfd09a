/*
 * Shows each link element of the content as a read-only tab of the linked document. An element is
 * accepted when it is named linksname. When encapsulatename is set, it is accepted instead when it
 * has that name and holds a linksname child. newTab builds such an element from a document the
 * user picks and passes it through loadTab, just like loaded content.
 */
package be.belvino.ui.player;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.StringHelper;
import be.belvino.xml.edit.DialogPickXML;

import org.jdom.Element;

public class AutoLinkTabbedPane extends AutoExternalDocumentTabbedPane {

    private String mask;
    /**
     * Name of the link elements. It defaults to link, and setLinksName rejects null.
     */
    private String linksname;
    /**
     * Optional wrapper name; while it is null, link elements stand alone.
     */
    private String encapsulatename;

    public AutoLinkTabbedPane() {
        linksname = "link";
    }

    protected String getNewTooltip() {
        return I18n.AToms.tr("Nouveau lien");
    }

    protected String getDelTooltip() {
        return I18n.AToms.tr("Supprimer le lien");
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getLinksName() {
        return linksname;
    }

    public void setLinksName(String lname) {
        if (lname == null) {
            throw new NullPointerException("LinksName may not be null");
        }
        linksname = lname;
    }

    public String getEncapsulateName() {
        return StringHelper.getStringNotNull(encapsulatename);
    }

    public void setEncapsulateName(String ename) {
        encapsulatename = StringHelper.getStringOrNull(ename);
    }

    protected void addModel(org.jdom.Element model) {
        System.err.println("Warning: AutoLinkTabbedPane does not allow Model");
    }

    protected void contentLoaded() {
    }

    protected void editableStateChanged() {
        // Turning editing on drops all tabs.
        if (isEditable()) {
            clearTabs();
        }
    }

    /**
     * Returns false for elements it does not handle. The link's id attribute becomes the document
     * id, and a missing or non-numeric id is printed and yields false.
     */
    protected boolean loadTab(org.jdom.Element mdata) {
        org.jdom.Element lelem;
        if (encapsulatename == null) {
            if (!linksname.equals(mdata.getName())) return false;
            lelem = mdata;
        } else {
            if (!encapsulatename.equals(mdata.getName())) return false;
            lelem = mdata.getChild(linksname);
            if (lelem == null) return false;
        }
        try {
            return addTab(Integer.parseInt(lelem.getAttributeValue("id")), mdata, null);
        } catch (Exception err) {
            err.printStackTrace();
            return false;
        }
    }

    protected void newTab() {
        try {
            String idc = null;
            if (mask != null) {
                // The part of the mask before the first ';' sets the initial category: "12;x"
                // gives 12, and a non-number is resolved as an alias on the server. A mask that
                // starts with ';' or has no ';' gives no category.
                int pos = mask.indexOf(';');
                if (pos > 0) {
                    idc = mask.substring(0, pos).trim();
                    try {
                        Integer.parseInt(idc);
                    } catch (NumberFormatException err) {
                        // S'il n'y a pas d'identifiant int, on considère que c'est un alias
                        idc = String.valueOf(toolbar.params.clientXML.getCategoryForAlias(idc));
                    }
                }
            }
            String answer = DialogPickXML.select(Utils.getFirstFrameOrDialog(this), toolbar.params, mask, idc, null, null);
            // Annulation si l'utilisateur a cliqué "Annuler" ou qu'il n'a rien
            // sélectionné
            if (answer == null || answer.indexOf(':') < 0) return;
            // The answer has the form category:document; for example, "7:42" gives idc 7 and
            // document 42.
            idc = answer.substring(0, answer.indexOf(':'));
            String idd = answer.substring(answer.indexOf(':') + 1);
            // Génération du lien
            org.jdom.Element anchor = new org.jdom.Element(linksname);
            anchor.setAttribute("id", idd);
            anchor.setAttribute("atoms_idd", idd);
            anchor.setAttribute("idd", idd, ATomsNamespaceHelper.NAMESPACE);
            if (idc != null) anchor.setAttribute("idc", idc);
            anchor.setAttribute("name", toolbar.params.clientXML.getDocumentName(Integer.parseInt(idd)));
            anchor.setAttribute("type", toolbar.params.clientXML.getDocumentType(Integer.parseInt(idd)));
            // Génération du mdata
            if (encapsulatename == null) {
                loadTab(anchor);
            } else {
                org.jdom.Element mdata = new org.jdom.Element(encapsulatename);
                mdata.addContent(anchor);
                loadTab(mdata);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
