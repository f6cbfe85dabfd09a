/*
 * Chooses and launches the editor for an XML document according to its document type. edit
 * resolves the type from the document id when none is given. It then takes the first of: arguments
 * from the type's XML_EDITOR metadata, an entry of predefinedEditors, or a form chosen through
 * getEditorFor. When no form exists, it falls back to a v1 template player or to the generic
 * XMLEditor for administrators. The resulting argument array goes to XmlEditor.edit. getEditorFor
 * picks a form on its own when there is only one or when one's name ends with the context;
 * otherwise it asks the user and remembers a changed choice.
 */
package be.belvino.xml.edit;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.remote.Client;
import be.belvino.util.Filter;
import be.belvino.util.Helper;
import be.belvino.util.Item;
import be.belvino.util.Tokenizer;
import be.belvino.xml.ui.player.XmlEditor;
import be.belvino.xml.xsl.XSLHelper;

import java.awt.Window;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Dispatcher pour l'édiition de toutes sortes de documents...
 *
 */
public abstract class Editor
{
    /**
     * Fixed launch settings for one document type: the editor class name, its arguments, a flag
     * that edit uses as its validate value, and a blank document whose root element is built for
     * that type.
     */
    public static class PredefinedEditor
    {
        public final String editor;
        public final String[] args;
        public final boolean modal;
        public final Document document;

        private PredefinedEditor(String editor, String[] args, boolean modal, Document document)
        {
            this.editor = editor;
            // The editor class name is put in front of the given arguments, so an empty array
            // becomes {editor}.
            this.args = new String[args.length + 1];
            System.arraycopy(args, 0, this.args, 1, args.length);
            this.args[0] = editor;
            this.modal = modal;
            this.document = document;
        }
    }
    // Certains documents ignorent volontairement (?) la procédure normale. Leur éditeur est prédéfini ici
    public static final Map<String, PredefinedEditor> predefinedEditors = new HashMap<String, PredefinedEditor>();
    static
    {
        // Keys are document type names as passed to edit in validation; most keys equal the root
        // element of the blank document.
        predefinedEditors.put("swingForm", new PredefinedEditor("be.belvino.xml.text.form.swing.FormEditor", new String[0], true, new Document(new Element("swingForm"))));
        predefinedEditors.put("htmlForm", new PredefinedEditor("be.belvino.xml.text.form.html.FormEditor", new String[0], true, new Document(new Element("htmlForm"))));
        predefinedEditors.put("stylesheet", new PredefinedEditor("be.belvino.xml.xsl.XSLTEditor", new String[0], false, new Document(XSLHelper.getDummyXSLT())));
        predefinedEditors.put("export", new PredefinedEditor("be.belvino.imex.exp.ExportXmlEditor", new String[0], true, new Document(new Element("export"))));
        predefinedEditors.put("import", new PredefinedEditor("be.belvino.imex.imp.ImportXmlEditor", new String[0], true, new Document(new Element("import"))));
        predefinedEditors.put("pageConfig", new PredefinedEditor("be.belvino.portlets.editor.PortletEditor", new String[0], false, new Document(new Element("pageConfig"))));
        predefinedEditors.put("pageDescription", new PredefinedEditor("be.belvino.portlets.editor.PortletEditor", new String[0], false, new Document(new Element("pageDescription"))));
        predefinedEditors.put("pageFragment", new PredefinedEditor("be.belvino.portlets.editor.PortletEditor", new String[0], false, new Document(new Element("pageFragment"))));
        predefinedEditors.put("portletConfig", new PredefinedEditor("be.belvino.portlets.editor.PortletConfigEditor", new String[0], false, new Document(new Element("portletConfig"))));
        predefinedEditors.put("moduleConfig", new PredefinedEditor("be.belvino.modules.editor.ModuleEditor", new String[0], false, new Document(new Element("moduleConfig"))));
        predefinedEditors.put("cascadingStyleSheet", new PredefinedEditor("be.belvino.xml.edit.CSSEditor", new String[0], true, new Document(new Element("cascadingStyleSheet"))));
        predefinedEditors.put(JavaScriptEditor.ROOT_ELEMENT, new PredefinedEditor("be.belvino.xml.edit.JavaScriptEditor", new String[0], true, new Document(new Element(JavaScriptEditor.ROOT_ELEMENT))));
        predefinedEditors.put("documentTypeDefinition", new PredefinedEditor("be.belvino.xml.edit.DTDEditor", new String[0], true, new Document(new Element("documentTypeDefinition"))));
    }

    public static Item[] getEditorsFor(Params params, String validation) throws Exception
    {
        return getEditorsFor(params, validation, null);
    }

    public static Item[] getEditorsFor(Params params, String validation, Filter<Item> filter) throws Exception
    {
        // The server lists forms for this document type; the filter then removes the items it
        // rejects, in place.
        List list = params.clientXML.listForms(null, validation, 1);
        if(filter != null)
        {
            Iterator i = list.iterator();
            while(i.hasNext())
            {
                if(!((Filter)filter).accept(i.next()))
                {
                    i.remove();
                }
            }
        }
        // Forms are sorted by display text, which fixes the order shown in the choice dialog and
        // which form counts as list[0].
        Collections.sort(list, Helper.COMPARATOR_ITEM_TEXT);
        return (Item[])list.toArray(new Item[list.size()]);
    }

    public static String getEditorFor(Window parent, Params params, String validation, String context_doc_info) throws Exception
    {
        return getEditorFor(parent, params, validation, context_doc_info, null);
    }

    public static String getEditorFor(Window parent, Params params, String validation, String context_doc_info, Filter<Item> filter) throws Exception
    {
        Item[] list = getEditorsFor(params, validation, filter);
        Item sel = null;
        // null tells edit that no form exists for the type, which then triggers its fallbacks.
        if(list.length <= 0)
        {
            return null;
        }
        else if(list.length == 1)
        {
            sel = list[0];
        }
        else
        {
            // Un formulaire dont le nom se termine par le contexte du document est choisi d'office
            if(context_doc_info != null)
            {
                // With context "draft", a form named "Invoice: draft" is returned at once, without
                // asking and without updating the stored preference.
                String colon = ": " + context_doc_info;
                for(int i = 0; i < list.length; i++)
                {
                    if(list[i].name.endsWith(colon))
                    {
                        return String.valueOf(list[i].id);
                    }
                }
            }
            // Formulaire préféré mémorisé pour ce type de document
            Properties properties = Client.loadProperties();
            String key = "preferredEditor." + validation;
            // The stored preference defaults to the first form's id, and a preference no longer in
            // the list also leaves list[0] preselected.
            int preferred = Integer.parseInt(properties.getProperty("preferredEditor." + validation, String.valueOf(list[0].id)));
            sel = list[0];
            for(int i = 0; i < list.length; i++)
            {
                if(list[i].id == preferred)
                {
                    sel = list[i];
                    break;
                }
            }

            Item i = (Item)JOptionPane.showInputDialog(parent, I18n.AToms.tr("Choisissez un formulaire"),
            I18n.AToms.tr("Edition de {0}"/* {0} is a document type */, validation), 
                JOptionPane.QUESTION_MESSAGE, 
                null,
                list,
                sel
            );

            // A cancelled dialog returns "" rather than null, so edit stops instead of falling
            // back.
            if(i == null)
            {
                return "";
            }
            else if(i.id == 0 || sel.equals(i))
            {
                // Keeping the preselected form, or picking an entry with id 0, leaves the stored
                // preference untouched.
                return String.valueOf(i.id);
            }
            // Un autre formulaire a été sélectionné, on mémorise
            properties.setProperty(key, String.valueOf(i.id));
            // The new choice is written under "preferredEditor.<type>", so it is preselected next
            // time for this type.
            Client.saveProperties();
            return String.valueOf(i.id);
        }
        return String.valueOf(sel.id);
    }

    public static boolean edit(Window parent, Params params, String validation, int id, int cid) throws Exception
    {
        return edit(parent, params, validation, id, cid, false, true, false);
    }

    public static boolean edit(Window parent, Params params, String validation, int id, int cid, boolean readonly, boolean validate, boolean ignoreGlobal) throws Exception
    {
        return edit(parent, params, validation, id, cid, readonly, validate, ignoreGlobal, null, false);
    }

    public static boolean edit(Window parent, Params params, String validation, int id, int cid, boolean readonly, boolean validate, boolean ignoreGlobal, String context_doc_info, boolean load_history) throws Exception
    {
        return edit(parent, params, validation, id, cid, readonly, validate, ignoreGlobal, context_doc_info, load_history, null);
    }

    public static boolean edit(Window parent, Params params, String validation, int id, int cid, boolean readonly, boolean validate, boolean ignoreGlobal, String context_doc_info, boolean load_history, Filter<Item> filter) throws Exception
    {
        // Without a type, it is looked up from the document id, and an unknown document makes edit
        // return false.
        if(validation == null)
        {
            validation = params.clientXML.getDocumentType(id);
            if(validation == null)
                return false;
        }
        // A quel type de fichier a-t-on faire?
        String editor;
        // Un éditeur spécial?
        String temp = params.clientXML.getDocumentTypeMeta(validation, "XML_EDITOR");
        String[] args;
        if(temp != null)
        {
            // The XML_EDITOR metadata is split on ';' into the argument array, and validate is
            // forced to true.
            args = Tokenizer.toArray(temp, ';');
            validate = true;
        }
        else if(predefinedEditors.containsKey(validation))
        {
            PredefinedEditor spe = predefinedEditors.get(validation);
            editor = spe.editor;
            args = spe.args;
            // The predefined editor's flag replaces the caller's validate value.
            validate = spe.modal;
        }
        else
        {
            editor = getEditorFor(parent, params, validation, context_doc_info, filter);

            // null means no form matched the type and filter.
            if(editor == null)
            {
                // Rétro-compatibilité pour les types qui ont leurs fichiers /template/*.xml
                if("true".equals(params.clientXML.getATomsMeta("ENABLE_V1_FORMS")))
                {
                    try
                    {
                        // Le getRemoteFile() jette une exception s'il n'existe pas
                        params.getRemoteFile("/template/" + validation + ".xml");
                        // The template file exists, so the v1 Player is used with validation on.
                        editor = "be.belvino.xml.ui.player.Player";
                        args = new String[] { editor };
                        validate = true;
                    }
                    catch(Exception ex)
                    {
                        // Non-admins get the template-lookup exception; admins fall back to the
                        // generic XML editor.
                        if(!params.isAdmin())
                        {
                            throw ex;
                        }
                        editor = "be.belvino.xml.edit.XMLEditor";
                    }
                }
                else
                {
                    if(!params.isAdmin())
                    {
                        throw new IllegalStateException(I18n.AToms.tr("Aucun formulaire trouvé pour les documents de type {0}"/* {0} is a document type */, validation));
                    }
                    // L'éditeur de base ATOMS (soit, l'éditeur de documents XML...)
                    editor = "be.belvino.xml.edit.XMLEditor";
                }
                // Builds the single-element arguments for whichever fallback editor was chosen
                // above.
                args = new String[] { editor };
            }
            else if(editor.length() <= 0)
            {
                // "" means the user cancelled the form choice.
                return false;
            }
            else
            {
                // The form id goes to FormPlayer. The flag is "true" only when the document is
                // editable, validate is false and ignoreGlobal is true; for example readonly
                // false, validate false and ignoreGlobal true give "true".
                args = new String[] { "be.belvino.xml.text.form.swing.FormPlayer", editor, Boolean.toString(!readonly && !validate && ignoreGlobal) };
            }
        }
        // All branches end here with an argument array, and the returned boolean comes from
        // XmlEditor.edit.
        return XmlEditor.edit(args, parent, params, validation, id, cid, readonly, validate, load_history);
    }
}
