/*
 * Builds a translation editor panel for one stored document: open loads the document and its
 * module configuration, matches data fields against config fields marked translate="true", and
 * lays out one labelled widget per match under a shared toolbar. A clone of the loaded document is
 * the baseline, so shouldSave can tell whether the widgets changed anything after they write back
 * into the live document. isOk runs every widget's verifier, save sends the document through
 * params.clientXML and re-baselines, and clear empties the panel and unlocks an editable document.
 * Until open succeeds, the other methods report nothing to save and no errors.
 */
package be.belvino.modules.editor;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.modules.editor.config.ConfigInputVerifier;
import be.belvino.modules.editor.config.ConfigPanel;
import be.belvino.modules.editor.config.LocalizedComponent;
import be.belvino.modules.editor.config.ScrollablePanel;
import be.belvino.modules.editor.config.jdom.LocalizedHTML;
import be.belvino.modules.editor.config.jdom.LocalizedTextArea;
import be.belvino.modules.editor.config.jdom.LocalizedTextField;
import be.belvino.modules.editor.config.jdom.LocalizedWithAlias;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.xml.text.HtmlEditor;
import be.belvino.xml.text.Toolbar;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.InputVerifier;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;

public final class TranslateModuleConfig extends JPanel {

  private final Params params;
  /**
   * Id of the open document, or -1 when none is open; clear uses it to decide whether there is a
   * lock to release.
   */
  private int idd = -1;
  private boolean editable;
  private Document document;
  /**
   * Snapshot of document taken at load and after each save; shouldSave compares against it to
   * detect edits.
   */
  private Document document0;
  
  /**
   * Widgets in document order; open lays out rows from this list and shouldSave/isOk iterate it.
   */
  private final ArrayList<TranslatedComponent> components = new ArrayList<TranslatedComponent>();
  private final Toolbar toolbar;
  private final JPanel content;
  
  public TranslateModuleConfig(Params params) {
    this.params = params;
    
    // Runs before any component is built, since every TranslatedComponent creates Localized
    // widgets.
    LocalizedComponent.init(params);
    
    try {
      // The toolbar constructor can throw a checked exception; wrapping it lets the final field be
      // assigned in the constructor.
      toolbar = new Toolbar(params);
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
    
    setLayout(new BorderLayout());
    add(toolbar, BorderLayout.NORTH);
    content = new ScrollablePanel();
    content.setLayout(new GridBagLayout());
    add(new JScrollPane(content), BorderLayout.CENTER);
  }
  
  public void open(int idd, boolean editable) throws Exception {
    // Empties the layout and releases the lock of any previously opened editable document before
    // loading a new one.
    clear();
    document = params.clientXML.getDocument(idd, editable);
    // Deep copy kept as the unchanged baseline for shouldSave.
    document0 = (Document) document.clone();
    // Set only after getDocument succeeds, so a failed load leaves idd at -1 and clear will not
    // try to unlock.
    this.idd = idd;
    // Must be assigned before parseData, because each TranslatedComponent reads editable to enable
    // or disable its widget.
    this.editable = editable;
    
    final String type = document.getRootElement().getAttributeValue("type");
    final Document configDocument = params.clientXML.getDocument(params.clientXML.getDocumentForAlias("module-" + type));
    
    final HashMap<String, Element> types = new HashMap<String, Element>(); 
    // Example: config sheet > multi name="a" > text name="b" translate="true" yields key "a/b";
    // data multi name="a" > data name="b" then looks up "a/b" and gets a widget.
    parseConfig(types, configDocument.getRootElement(), null);
    parseData(types, document.getRootElement(), "");
    
    final Insets insets = new Insets(0, 0, 0, 0);
    // Column 0 holds right-aligned labels with no stretch; column 1 (weightx 1, fill BOTH) takes
    // all spare width for the widgets.
    final GridBagConstraints c1 = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, insets, 0, 0);
    final GridBagConstraints c2 = new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets, 0, 0);
    for (TranslatedComponent tc : this.components) {
      // A missing or blank label gives null, so the row gets an empty JLabel and no " : " suffix.
      String s = StringHelper.getStringOrNull(tc.getConfig().getAttributeValue("label"));
      if (s != null) {
        s += " : ";
      }
      JLabel lb = new JLabel(s);
      Utils.setFont(lb, AbstractModule.MINI_FONT);
      this.content.add(lb, c1);
      c1.gridy++;
      this.content.add(tc.localized, c2);
      c2.gridy++;
    }
    // No rows were added, so a centred placeholder message keeps the panel from appearing blank.
    if (c1.gridy == 0) {
      this.content.add(new JLabel(), c1);
      c1.gridy++;
      final JLabel lb = new JLabel(I18n.AToms.tr("Pas de traduction prévue"), SwingConstants.CENTER);
      this.content.add(lb, c2);
      c2.gridy++;
      Utils.setFont(lb, AbstractModule.MINI_FONT);
    }
    // Glue spanning both columns with weighty 1 absorbs leftover height, keeping rows packed at
    // the top.
    final GridBagConstraints c3 = new GridBagConstraints(0, c1.gridy, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0);
    this.content.add(Box.createGlue(), c3);
    this.content.revalidate();
  }

  /**
   * Collects config fields to translate under slash-separated keys built from enclosing multi
   * names; prefix stays null until a sheet element is reached, so fields outside any sheet are
   * never collected.
   */
  private void parseConfig(HashMap<String, Element> result, Element element, String prefix) {
    // Elements with level above 1, and all their children, are skipped; a missing level counts as
    // 0.
    final int level = StringHelper.parseInt(element.getAttributeValue("level"), 0);
    if (level > 1) {
      return;
    }
    final String name = element.getName();
    if (name.equals("sheet")) {
      prefix = "";
    } else if (prefix != null && (name.equals("multi") || name.equals("text") || name.equals("textarea") || name.equals("html")) && element.getAttribute("name") != null) {
      String key = prefix + element.getAttributeValue("name");
      // A translatable text, textarea or html field is a leaf; any other named field, including
      // every multi, only extends the prefix for its children.
      if (!name.equals("multi") && "true".equals(element.getAttributeValue("translate"))) {
        result.put(key, element);
        return;
      }
      prefix = key + "/";
    }
    for (Element child : (List<Element>)element.getChildren()) {
      parseConfig(result, child, prefix);
    }
  }
  
  /**
   * Walks the data tree the same way, adding each multi's name to the prefix, so data keys line up
   * with those from parseConfig; data without a matching config is ignored.
   */
  private void parseData(HashMap<String, Element> types, Element element, String prefix) {
    final String name = element.getName();
    final String name1 = element.getAttributeValue("name");
    if (name.equals("data")) {
      Element config = types.get(prefix + name1);
      if (config != null) {
        TranslatedComponent tc = new TranslatedComponent(config, element);
        this.components.add(tc);
      }
      return;
    } else if (name.equals("multi")) {
      prefix += name1 + "/";
    }
    for (Element child : (List<Element>)element.getChildren()) {
      parseData(types, child, prefix);
    }
  }
  
  public void clear() {
    this.content.removeAll();
    this.components.clear();
    // Unlock happens only for a document opened editable; its failure is printed, not thrown, so
    // clearing always completes.
    if (this.idd >= 0) {
      if (this.editable) {
        try {
          this.params.clientXML.unlock(this.idd);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      this.idd = -1;
    }
    this.editable = false;
  }

  /**
   * Each widget's save writes its current value into document before the comparison, so this call
   * alters document even when it returns false.
   */
  public boolean shouldSave() {
    if (this.idd < 0 || !this.editable || document == null) {
      return false;
    }
    for (TranslatedComponent tc : components) {
      tc.localized.save();
    }
    return !JDomHelper.equals(document0, document);
  }

  public boolean isOk() {
    if (this.idd < 0 || !this.editable || document == null) {
      return true;
    }
    boolean result = true;
    // Does not stop at the first failure, so every verifier runs and each invalid widget gets its
    // error border.
    for (TranslatedComponent tc : components) {
      if (!tc.isOk()) {
        result = false;
      }
    }
    return result;
  }

  public Document save() throws Exception {
    // Also pushes widget values into document via shouldSave; returns null when nothing is open,
    // the document is read-only, or nothing changed.
    if (!shouldSave()) {
      return null;
    }
    params.clientXML.updateDocument(idd, document);
    // Re-baselines so an immediate second save finds no changes.
    this.document0 = (Document) this.document.clone();
    return document;
  }
  
  /**
   * Wraps one translatable field: builds the widget matching the config element's name (text,
   * textarea or html), binds it to the data element, and attaches verifiers.
   */
  private final class TranslatedComponent {
    
    final LocalizedWithAlias<?> localized;
    
    TranslatedComponent(Element config, Element element) {
      final String type = config.getName();
      final boolean required = "true".equals(config.getAttributeValue("required"));
      if (type.equals("text")) {
        // size gives the text field's column count; 0 when absent lets the layout size it.
        final int columns = StringHelper.parseInt(config.getAttributeValue("size"), 0);
        final JTextField tf = new JTextField("", columns);
        this.localized = new LocalizedTextField(tf, element);
        final String verifier = config.getAttributeValue("verifier");
        if (verifier != null) {
          if (verifier.equalsIgnoreCase("isregex")) {
            // ConfigInputVerifier installs itself on the component in its constructor, so no
            // reference needs keeping.
            new ConfigInputVerifier(tf, required) {
              @Override protected boolean check(String s) {
                try {
                  Pattern.compile(s);
                  return true;
                } catch (Exception ex) {}
                return false;
              }
            };
          } else if (verifier.equalsIgnoreCase("isxpath")) {
            new ConfigInputVerifier(tf, required) {
              @Override protected boolean check(String s) {
                try {
                  new JDOMXPath(s);
                  return true;
                } catch (Exception ex) {}
                return false;
              }
            };
          } else if (verifier.equalsIgnoreCase("regex")) {
            // The pattern comes from the config's regex attribute and must match the whole trimmed
            // text, since matches() is used.
            final Pattern p = Pattern.compile(config.getAttributeValue("regex"));
            new ConfigInputVerifier(tf, required) {
              @Override protected boolean check(String s) {
                return p.matcher(s).matches();
              }
            };
          }
        }
      } else if (type.equals("textarea")) {
        final JTextArea ta = new JTextArea();
        this.localized = new LocalizedTextArea(ta, element);
      } else if (type.equals("html")) {
        final HtmlEditor editor = new HtmlEditor(toolbar);
        // Caps the editor at 80% of screen height.
        editor.setMaximumHeight(Utils.getScreenBounds().height * 8 / 10);
        // Preferred height is rows + 1 lines of the mini font; with rows absent (10) and a 12 px
        // line height that gives 11 × 12 = 132 px.
        editor.setPreferredHeight(getFontMetrics(AbstractModule.MINI_FONT).getHeight() * (StringHelper.parseInt(config.getAttributeValue("rows"), 10) + 1));
        this.localized = new LocalizedHTML(editor, element);
      } else {
        throw new IllegalStateException("invalid type " + type);
      }
      // Text verifiers above sit on the inner JTextField; this adds a plain required check on the
      // wrapper only when it has none yet.
      if (required && localized.getInputVerifier() == null) {
        new ConfigInputVerifier(localized, required);
      }
      // Storing the config element here is how getConfig later retrieves the label.
      localized.putClientProperty(ConfigPanel.ELEMENT, element);
      localized.putClientProperty(ConfigPanel.CONFIG, config);
      // A document opened read-only shows disabled widgets.
      localized.setEnabled(editable);
    }
    
    /**
     * Consults only the verifier installed on the wrapper widget; with none, the field always
     * passes.
     */
    boolean isOk() {
      final InputVerifier v = this.localized.getInputVerifier();
      if (v == null) {
        return true;
      }
      return v.verify(this.localized);
    }
    
    Element getConfig() {
      return (Element) this.localized.getClientProperty(ConfigPanel.CONFIG);
    }
  }
}
