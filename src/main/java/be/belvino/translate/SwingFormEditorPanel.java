/*
 * Swing panel that edits one XML document at a time through a form template chosen by the
 * document's type, with an optional translated-names panel above the form. loadDocument first
 * loads and caches the template and its transforms for the type, then fetches the latest version
 * of the document. saveCurrent compares the edited document and names with what was loaded, checks
 * them locally and optionally on a remote validator, asks the user what to do and saves through
 * saveDocument, which can retry. The template, transformer, xpath and current-document fields are
 * written while loading and read while saving, so loadDocument must run before saveCurrent for the
 * same document.
 */
package be.belvino.translate;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.users.RightConstants;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.net.RemoteValidation;
import be.belvino.xml.edit.Editor;
import be.belvino.xml.text.SwingEditor;
import be.belvino.xml.text.Toolbar;
import be.belvino.xml.text.form.swing.FormPlayer;
import be.belvino.xml.xsl.AtomsURIResolver;
import be.belvino.xml.xsl.XSLHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.border.TitledBorder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;

import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.transform.JDOMSource;

class SwingFormEditorPanel extends SubModuleXML.XMLEditorPanel
{
  // ---------------------------------------- FIELDS --------------------------

  private static final Document EMPTY_FORM = new Document(new Element("swingForm"));

  private final ModuleTranslator module;
  private final Params params;
  private final TranslatedNames names;
  private final Toolbar toolbar;
  private final SwingEditor editor;
  /**
   * Document id of the form template, as a string; it is sent with remote validation.
   */
  private String idForm;
  private Transformer transformAtLoad;
  private Transformer transformAtSave;
  /**
   * Names of the XSL parameters declared by each stylesheet; FormPlayer.setParameters fills them
   * for every loaded document.
   */
  private Set<String> transformAtLoadParams;
  private Set<String> transformAtSaveParams;
  /**
   * Remote validation address from the form's remote_validation meta, or null to skip remote
   * checking.
   */
  private URL validation;
  /**
   * One XPath per module locale, used to derive names from the document when the names panel is
   * hidden; null entries skip that locale, and the whole array is null when no NAME: meta matched
   * a writable locale.
   */
  private JDOMXPath[] xpathNames;
  private boolean currentAuto;

  /**
   * Type whose template is loaded; null forces loadTemplate to reload on the next call.
   */
  private String currentType;
  /**
   * Document as loaded or last saved; null means there is nothing to save.
   */
  private Document currentDoc;

  // ---------------------------------------- CONSTRUCTION --------------------

  SwingFormEditorPanel(SubModuleXML parent) throws Exception
  {
    parent.super();
    this.module = parent.module;
    this.params = module.params;

    Locale[] locales;
    boolean[] writes;

    // With a readable default, index 0 holds the default and the module locales shift by one. For
    // example, 2 locales give arrays of 3, with writes[0] = writeDefault.
    if (module.readDefault)
    {
      locales = new Locale[module.locales.length + 1];
      System.arraycopy(module.locales,0,locales,1,module.locales.length);
      writes = new boolean[locales.length];
      writes[0] = module.writeDefault;
      System.arraycopy(module.writeLocales,0,writes,1,module.writeLocales.length);
    }
    else
    {
      locales = module.locales;
      writes = module.writeLocales;
    }

    toolbar = new Toolbar(params);
    editor = new SwingEditor(toolbar,false);
    // Until a document is loaded, the editor shows an empty read-only form.
    editor.setEditable(false);
    editor.load(EMPTY_FORM);
    editor.setExpandedLocales(locales,writes);

    add(toolbar,BorderLayout.NORTH);

    names = new TranslatedNames(module);
    names.setBorder(new TitledBorder(I18n.AToms.tr("Nom")));
    names.setVisible(false);
    // Names and form are stacked in one scrollable panel so they scroll together.
    JScrollPane scroll = new JScrollPane(new ScrollablePanel(names,editor));
    add(scroll,BorderLayout.CENTER);
  }

  // ---------------------------------------- PACKAGE METHODS -----------------

  boolean loadDocument(SubModuleXML.TranslatedDocument td)
  {
    // A null document resets the panel to its empty read-only state.
    if (td == null)
    {
      currentDoc = null;
      names.setEditable(false);
      names.setVisible(false);
      currentType = null;
      editor.setEditable(false);
      editor.load(EMPTY_FORM);
    }
    else
    {
      // The template must load first because it creates the transformers whose parameters are set
      // below.
      if (!loadTemplate(td.type)) return false;
      Document doc;
      boolean newAuto;
      try
      {
        // Same automatic simple-name rule as for categories: WRITE on the simple name and a
        // COMPUTE_SIMPLE_NAME meta other than "manual".
        newAuto = td.rightSimpleName >= RightConstants.WRITE &&
                  !"manual".equals(params.clientXML
                    .getDocumentMeta(td.id,"COMPUTE_SIMPLE_NAME"));
        // The latest version id is used both to fetch the document and to parameterize the load
        // and save transforms.
        int id_lang = params.clientXML.getLastVersionID(td.id);
        doc = params.clientXML.getDocument(td.id,id_lang,td.right >= RightConstants.WRITE);
        if (transformAtLoad != null) FormPlayer.setParameters(params,transformAtLoad,
          transformAtLoadParams,td.id,id_lang);
        if (transformAtSave != null) FormPlayer.setParameters(params,transformAtSave,
          transformAtSaveParams,td.id,id_lang);
      }
      catch (Exception ex)
      {
        params.showErrorMessage(module.main.owner,ex);
        return false;
      }

      // State changes only after every remote call has succeeded, so a failed load leaves the
      // previous document in place.
      this.currentDoc = doc;
      currentAuto = newAuto;
      editor.setRights(td.right,td.id);
      editor.setDocument(doc);
      editor.setEnabled(td.right >= RightConstants.WRITE);

      // An idtName of -1 means the document has no name text; the names panel is shown only when
      // loadNames succeeds.
      if (td.idtName > -1)
      {
        if (names.loadNames(td.idtName))
        {
          names.setEditable(td.rightName >= RightConstants.WRITE);
          names.setVisible(true);
        }
        else
        {
          names.setVisible(false);
        }
      }
      else
      {
        names.setVisible(false);
      }
    }

    return true;
  }

  boolean saveCurrent(SubModuleXML.TranslatedDocument td,boolean editable,boolean changing)
  {
    // Returns true when the caller may move on and false to stay on this document; with nothing
    // loaded it always allows moving on.
    if (currentDoc == null) return true;
    Document doc = editor.getDocument();
    Map<Locale,String> names = null;
    // Names are collected only when a name text exists and is writable. They come from the visible
    // panel or, if it is hidden, from the per-locale XPaths.
    if (td.idtName > -1 && td.rightName >= RightConstants.WRITE)
    {
      if (this.names.isShowing()) names = this.names.save();
      else if (xpathNames != null)
      {
        try
        {
          Map<Locale,String> old = module.params.clientTranslator
            .getTranslationMapLocaleToString(td.idtName);
          // Starts from the stored translations so locales without an XPath keep their old text. A
          // result equal to the old map becomes null, so unchanged names do not count as a
          // modification.
          names = new HashMap<Locale,String>(old);
          for (int i = 0; i < xpathNames.length; i++)
          {
            if (xpathNames[i] != null)
            {
              // Evaluated text is passed through clear32 and trimmed; an empty result is stored as
              // null.
              String name = StringHelper.getStringTrimOrNull(StringHelper.clear32(
                JDomHelper.evaluate(xpathNames[i],doc)));
              names.put(module.locales[i],name);
            }
          }
          if (names.equals(old)) names = null;
        }
        catch (Exception ex)
        {
          params.showErrorMessage(module.main.owner,ex);
          names = null;
        }
      }
    }
    // The save dialogs appear only when the document differs from the loaded one or names changed.
    if (!JDomHelper.equals(currentDoc,doc) || names != null)
    {
      boolean valid = true;
      String validMessage = null;
      if (!editor.areAllFieldsOk())
      {
        valid = false;
        validMessage = I18n.AToms.tr("Formulaire incomplet ou incorrect.");
      }
      if (valid && validation != null)
      {
        // Comparing hashes before and after detects whether the remote check changed the document
        // in place; if so, the editor is reloaded to show the changes.
        long before = JDomHelper.getLongHashCode(doc);
        try
        {
          validMessage = RemoteValidation.check(params.clientXML.id_user,
            String.valueOf(params.clientXML.getMainCategory(td.id)),String.valueOf(td.id),
            idForm,doc,validation);
        }
        catch (Exception e) { validMessage = e.toString(); }
        long after = JDomHelper.getLongHashCode(doc);
        if (before != after) editor.setDocument(doc);
        // Any message, including an exception's text, marks the document invalid.
        valid = validMessage == null;
      }
      if (!valid)
      {
        // Answer 1 discards the changes by unlocking, clearing currentDoc and returning true.
        // Answer 0 while changing saves the invalid document as is. In every case except
        // discarding, the method returns false.
        if (editable)
        {
          String[] options = {
            (changing ? I18n.AToms.tr("Enregistrer en l'état") :
             I18n.AToms.tr("Continuer l'édition")),
            I18n.AToms.tr("Abandonner les modifications")};
          int answer = JOptionPane.showOptionDialog(this,validMessage,I18n.AToms.tr("Sauver"),
            JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE,null,options,options[0]);
          if (answer == 1)
          {
            try { params.clientXML.unlock(td.id); }
            catch (Exception e) { e.printStackTrace(); };
            currentDoc = null;
            return true;
          }
          else if (changing && answer == 0)
          {
            saveDocument(td,doc,names,editable);
          }
        }
        else
        {
          JOptionPane.showMessageDialog(this,validMessage,I18n.AToms.tr("Sauver"),
            JOptionPane.WARNING_MESSAGE);
        }
        return false;
      }

      String[] options;
      // While changing there are two choices; otherwise a third, "continue editing", sits at index
      // 2, which equals CANCEL_OPTION and returns false. Answer 1 or a closed dialog (-1) falls
      // through to the unlock below without saving.
      if (changing)
      {
        options = new String[]{I18n.AToms.tr("Enregistrer"),
          I18n.AToms.tr("Abandonner les modifications")};

      }
      else
      {
        options = new String[]{I18n.AToms.tr("Enregistrer"),
          (editable ? I18n.AToms.tr("Abandonner les modifications") : I18n.AToms.tr("Annuler")),
          I18n.AToms.tr("Continuer l'édition")};
      }
      int answer = JOptionPane.showOptionDialog(module.main.owner,
        I18n.AToms.tr("Le document a été modifié, souhaitez-vous le sauver ?"),
        I18n.AToms.tr("Sauver"),JOptionPane.YES_NO_OPTION,
        JOptionPane.WARNING_MESSAGE,null,options,options[0]);

      if (answer == JOptionPane.YES_OPTION) saveDocument(td,doc,names,editable);
      else if (answer == JOptionPane.CANCEL_OPTION) return false;
    }
    // In editable mode the lock is released and currentDoc cleared; unlock failures are only
    // printed.
    if (editable)
    {
      try { params.clientXML.unlock(td.id); }
      catch (Exception e) { e.printStackTrace(); };
      currentDoc = null;
    }
    return true;
  }

  // ---------------------------------------- PRIVATE METHODS -----------------

  private boolean loadTemplate(String type)
  {
    // Templates are cached per type, so selecting another document of the same type reuses the
    // loaded form.
    if (StringHelper.equals(currentType,type)) return true;
    Element aux;
    Transformer transLoad = null;
    Transformer transSave = null;
    Set<String> paramsLoad = null;
    Set<String> paramsSave = null;
    URL validURL = null;
    boolean[] writes = new boolean[module.locales.length];
    boolean found = false;
    JDOMXPath[] xpaths = new JDOMXPath[module.locales.length];

    String idform;
    Document docform;
    try
    {
      // A locale's name is writable in the panel only when neither XPATH_NAME_ALL nor
      // XPATH_NAME:<locale> is set for the type.
      boolean fieldName = null != params.clientXML
        .getDocumentTypeMeta(type,"XPATH_NAME_ALL");
      for (int i = 0; i < module.locales.length; i++)
      {
        if (fieldName) writes[i] = false;
        else writes[i] = (null == params.clientXML.getDocumentTypeMeta(type,
          "XPATH_NAME:" + StringHelper.localeToString(module.locales[i])));
      }

      idform = Editor.getEditorFor(module.main.owner,params,type,null);
      // No form at all shows a placeholder message. An empty id also fails but leaves the editor
      // as it was.
      if (idform == null)
      {
        editor.load(new Document(new Element("swingForm")
          .addContent(new Element("p").setText(
            I18n.AToms.tr("Aucun formulaire trouvé pour les documents de type {0}",
              new Object[]{type})))));
        currentType = null;
        return false;
      }
      if (idform.length() == 0)
      {
        currentType = null;
        return false;
      }
      docform = params.clientXML.getDocument(Integer.parseInt(idform));
      Element root = docform.getRootElement();
      Document trLoad = null, trSave = null;
      // Transform sections are detached from the form so the editor does not render them. Their
      // XSLT stylesheet is cloned into a standalone Document.
      if ((aux = root.getChild("transform_at_load")) != null)
      {
        aux.detach();
        if ((aux = aux.getChild("stylesheet",JDomHelper.XSLT_NAMESPACE)) != null)
            trLoad = new Document((Element)aux.clone());
      }
      if ((aux = root.getChild("transform_at_save")) != null)
      {
        aux.detach();
        if ((aux = aux.getChild("stylesheet",JDomHelper.XSLT_NAMESPACE)) != null)
            trSave = new Document((Element)aux.clone());
      }
      if ((aux = root.getChild("metas")) != null)
      {
        List children = aux.getChildren();
        for (Iterator it = children.iterator(); it.hasNext();)
        {
          Element current = (Element)it.next();
          String name = current.getAttributeValue("name");
          String value = current.getAttributeValue("value");
          // An alias that resolves to a document (id > 0) replaces the embedded stylesheet. A
          // NAME: XPath is kept only for a locale that is writable.
          if ("remote_validation".equals(name))
          {
            validURL = params.clientXML.getURL(value);
          }
          else if ("transform_at_load".equals(name))
          {
            int alias = params.clientXML.getDocumentForAlias(value);
            if (alias > 0)
            {
              Document temp = params.clientXML.getDocument(alias);
              if (temp != null) trLoad = temp;
            }
          }
          else if ("transform_at_save".equals(name))
          {
            int alias = params.clientXML.getDocumentForAlias(value);
            if (alias > 0)
            {
              Document temp = params.clientXML.getDocument(alias);
              if (temp != null) trSave = temp;
            }
          }
          else if (name.startsWith("NAME:"))
          {
            // substring(5) removes the "NAME:" prefix.
            Locale locale = StringHelper.parseLocale(name.substring(5));
            for (int i = 0; i < module.locales.length; i++)
            {
              if (locale.equals(module.locales[i]) && writes[i])
              {
                xpaths[i] = JDomHelper.getXPath(current.getAttributeValue("value"));
                found = true;
                break;
              }
            }
          }
        }
        // The metas section is detached so it is not rendered as form content.
        aux.detach();
      }
      if (trLoad != null || trSave != null)
      {
        // A single factory and URI resolver serve both stylesheets, and the same resolver is used
        // to read their parameter names.
        TransformerFactory factory = TransformerFactory.newInstance();
        AtomsURIResolver uriResolver = new AtomsURIResolver(params.clientXML,100,2000l);
        factory.setURIResolver(uriResolver);
        if (trLoad != null)
        {
          transLoad = factory.newTransformer(new JDOMSource(trLoad));
          paramsLoad = XSLHelper.getParamNames(trLoad,uriResolver);
        }
        if (trSave != null)
        {
          transSave = factory.newTransformer(new JDOMSource(trSave));
          paramsSave = XSLHelper.getParamNames(trSave,uriResolver);
        }
      }
      FormPlayer.resolveIncludes(params,root);
      filterTemplate(root);
    }
    catch (Exception ex)
    {
      params.showErrorMessage(module.main.owner,ex);
      currentType = null;
      return false;
    }

    // Fields are assigned only after everything above succeeded; on failure only currentType is
    // reset to force a reload.
    editor.load(docform);
    idForm = idform;
    currentType = type;
    transformAtLoad = transLoad;
    transformAtLoadParams = paramsLoad;
    transformAtSave = transSave;
    transformAtSaveParams = paramsSave;
    validation = validURL;
    if (found) xpathNames = xpaths;
    else xpathNames = null;
    editor.setTransformAtLoad(transLoad);
    editor.setTransformAtSave(transSave);
    names.setWritable(writes);

    return true;
  }

  // Replaces each tabbed pane by one titled panel per tab
  private void filterTemplate(Element input)
  {
    // Iterates backwards because each tabbed pane is replaced at index i; later siblings may
    // shift, but unvisited indices below i stay valid.
    List elems = input.getChildren();
    for (int i = elems.size() - 1; i >= 0; i--)
    {
      Element e = (Element)elems.get(i);
      if ("component".equals(e.getName()))
      {
        if ("javax.swing.JTabbedPane".equals(e.getAttributeValue("class")))
        {
          e.detach();
          List panes = e.getChildren("html");
          // Tabs are inserted at i in reverse, so they end up in their original order. For
          // example, tabs A,B: B goes to i, then A goes to i, giving A,B. A tab without a title
          // gets its 1-based position, such as "2".
          for (int t = panes.size() - 1; t >= 0; t--)
          {
            Element html = (Element)panes.get(t);
            html.detach();

            String title = html.getAttributeValue("title");
            if (title == null) title = String.valueOf(t + 1);
            Element border = new Element("component")
              .setAttribute("class","javax.swing.JPanel")
              .addContent(new Element("border")
                .setAttribute("type","titled")
                .setText(title))
              .addContent(html);
            input.addContent(i,border);

            filterTemplate(html);
          }
        }
        else filterTemplate(e);
      }
      else filterTemplate(e);
    }
  }

  private void saveDocument(SubModuleXML.TranslatedDocument td,Document doc,
                            Map<Locale,String> names,boolean editable)
  {
    boolean ok = false;
    // Names, and then simple names if currentAuto, are written before the document. On failure, an
    // editable session offers a retry: answer 0 repeats the loop, and any other answer stops it. A
    // read-only session shows the error once and stops.
    do
    {
      try
      {
        if (names != null)
        {
          module.params.clientTranslator.updateText(td.idtName,names);
          if (currentAuto)
          {
            Map<Locale,String> simple = new HashMap<Locale,String>();
            for (Map.Entry<Locale, String> entry : names.entrySet())
            {
              simple.put(entry.getKey(),StringHelper.simplify(entry.getValue()));
            }
            params.clientTranslator.updateText(td.idtSimpleName,simple);
          }
        }
        params.clientXML.updateDocument(td.id,doc);
        // The saved document becomes the new baseline for change detection, and documentSaved runs
        // only after a successful save.
        currentDoc = doc;
        documentSaved(td,doc);
        ok = true;
      }
      catch (Exception ex)
      {
        if (editable)
        {
          String options[] = {I18n.AToms.tr("Réessayer"),I18n.AToms.tr("Abandonner")};
          int answer = JOptionPane.showOptionDialog(module.main.owner,
            I18n.AToms.tr("Erreur lors de l'enregistrement:\n{0}\n\nvoulez-vous réessayer?",
              new Object[]{ex.toString()}),I18n.AToms.tr("Erreur"),
            JOptionPane.YES_NO_OPTION,JOptionPane.ERROR_MESSAGE,null,
            options,options[0]);
          ok = answer != 0;
        }
        else
        {
          params.showErrorMessage(module.main.owner,ex);
          ok = true;
        }
      }
    }
    while (!ok);
  }

  // ---------------------------------------- INNER CLASS ScrollablePanel -----

  private class ScrollablePanel extends JPanel implements Scrollable
  {
    private final TranslatedNames names;
    private final SwingEditor editor;

    private ScrollablePanel(TranslatedNames names,SwingEditor editor)
    {
      super(new BorderLayout());
      this.names = names;
      this.editor = editor;
      add(names,BorderLayout.NORTH);
      add(editor,BorderLayout.CENTER);
    }

    /**
     * Width follows the viewport so the form fits the visible width, while height does not, which
     * gives vertical scrolling.
     */
    public boolean getScrollableTracksViewportHeight()
    {
      return false;
    }

    public boolean getScrollableTracksViewportWidth()
    {
      return true;
    }

    public Dimension getPreferredScrollableViewportSize()
    {
      // When the names panel is visible, its preferred height is added to the editor's preferred
      // viewport height.
      Dimension preferred = editor.getPreferredScrollableViewportSize();
      if (names.isVisible())
      {
        Dimension namesPref = names.getPreferredSize();
        return new Dimension(preferred.width,preferred.height + namesPref.height);
      }
      return preferred;
    }

    public int getScrollableBlockIncrement(Rectangle r,int i,int j)
    {
      // Scroll steps are delegated to the editor.
      return editor.getScrollableBlockIncrement(r,i,j);
    }

    public int getScrollableUnitIncrement(Rectangle r,int i,int j)
    {
      return editor.getScrollableUnitIncrement(r,i,j);
    }

  }
}
