/*
 * Shows other documents as read-only tabs, each rendered with the editor form defined for its root
 * element name. getFormFor finds and caches the form for each type. addTab builds a locked editor
 * around a copy of that form and stores the document id on the tab, which getIddForTab later
 * returns to subclasses.
 */
package be.belvino.ui.player;

import be.belvino.users.RightConstants;
import be.belvino.xml.edit.Editor;
import be.belvino.xml.text.Form;
import be.belvino.xml.text.SwingEditor;
import be.belvino.xml.text.form.swing.AbstractAutoTabbedPane;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public abstract class AutoExternalDocumentTabbedPane extends AbstractAutoTabbedPane {

    /**
     * Forms keyed by document type. A type with no editor is cached as null so it is not looked up
     * again.
     */
    private final Map<String, Document> forms = new HashMap<>();

    protected void findFormItems(List<Form.Item> items, boolean fill) {}

    // Trouve le formulaire d'édition d'un type de document (mis en cache)
    protected Document getFormFor(String type) throws Exception {
        Document doc;
        if (forms.containsKey(type)) {
            doc = forms.get(type);
        } else {
            String idd = Editor.getEditorFor(null, toolbar.params, type, null);
            if (idd != null) {
                doc = toolbar.params.clientXML.getDocument(Integer.parseInt(idd));
            } else {
                doc = null;
            }
        }
        forms.put(type, doc);
        return doc;
    }

    protected boolean addTab(int idd, org.jdom.Element mdata, String title) throws Exception {
        Document d = toolbar.params.clientXML.getDocument(idd, false);
        if (d == null) return false;
        Document f = getFormFor(d.getRootElement().getName());
        if (f == null) return false;
        // The form root is cloned so each tab gets its own copy and the cached form stays
        // untouched.
        SwingEditor se = addTab((org.jdom.Element)f.getRootElement().clone(), mdata, title);
        se.setEditable(false);
        se.setEnabled(false);
        se.setContent(d.getRootElement(), null);
        se.setRights(RightConstants.NONE, idd);
        // getIddForTab reads this property back, and its cast expects exactly this Integer.
        se.putClientProperty("DOCUMENT_IDD", new Integer(idd));
        return true;
    }

    protected Integer getIddForTab(int pos) {
        return (Integer) getEditorForTab(pos).getClientProperty("DOCUMENT_IDD");
    }

}
