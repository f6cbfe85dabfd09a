package be.belvino.translate;

import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;
import be.belvino.util.LocaleMap;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.data.MapObjectInt;

import java.awt.Cursor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Verifier;

/**
 * <p>
 * This class helps manage translation of texts.
 * </p>
 */
@SuppressWarnings("unchecked")
public class TranslateHelper {

  // Constructor
  //////////////

  private TranslateHelper() {
    // Private constructor.
  }

  // Public methods
  /////////////////

  /**
   * Update the translation element with translated text from the source element.
   * 
   * @param source
   *          The source tree (the original element list). This element can be modified.
   * @param translation
   *          The target tree (the translation element list). This element can be modified.
   */
  public static void updateTranslation(final Document source, final Document translation) {
    // Add new translated fields/remove the ones not there anymore.
    final Iterator j = source.getRootElement().getChildren().iterator();
    final Element translationRoot = translation.getRootElement();

    // Translation elements still in use.
    final Set members = new HashSet();

    while (j.hasNext()) {
      final Element fe = (Element) j.next();
      final String name = fe.getAttributeValue("name");

      // Ensure that names are OK for XML tags.
      if (name == null || Verifier.checkXMLName(name) != null) {
        // Invalid names are removed from the source document itself, not only skipped.
        j.remove();
        continue;
      }

      // getChild returns the first match. Source entries with the same name share one translation
      // element, and any further duplicates in the translation are removed below.
      Element te = translationRoot.getChild(name);

      if (te == null) {
        // Create a new one.
        te = new Element(name);
        // Date "0" marks an entry that has not been translated yet. Only such entries are
        // refreshed from the source later.
        te.setAttribute("date", "0");

        if ("html".equals(fe.getAttributeValue("type"))) {
          // Working on a clone leaves fe's own children out of the move.
          JDomHelper.moveContent((Element) fe.clone(), te);
        } else {
          te.setText(fe.getText());
        }

        translationRoot.addContent(te);
      } else if ("0".equals(te.getAttributeValue("date"))) {
        // Update only the translation elements with date "0".
        if ("html".equals(fe.getAttributeValue("type"))) {
          // Old html content is cleared first so it is replaced rather than appended to.
          te.getContent().clear();
          JDomHelper.moveContent((Element) fe.clone(), te);
        } else {
          te.setText(fe.getText());
        }
      }

      members.add(te);
    }
    // The set holds the very elements matched above, so every translation child not matched by a
    // valid source entry is removed.
    for (final Iterator iterator = translationRoot.getChildren().iterator(); iterator.hasNext();) {
      final Element element = (Element) iterator.next();
      if (!members.contains(element)) {
        iterator.remove();
      }
    }
  }

  /**
   * This compares only child elements, in order, through JDomHelper.equals. Attributes and text of
   * a and b themselves are ignored, and two elements without children are equal.
   */
  public static boolean contentEquals(final Element a, final Element b) {
    // Get children.
    final List aChildren = a.getChildren();
    final List bChildren = b.getChildren();

    // Check for size
    final int aChildrenSize = aChildren.size();
    if (aChildrenSize != bChildren.size()) {
      return false;
    }

    // Check content.
    for (int i = 0; i < aChildrenSize; ++i) {
      if (!JDomHelper.equals((Element) aChildren.get(i), (Element) bChildren.get(i))) {
        return false;
      }
    }

    return true;
  }

  // Private
  //////////

  private static final Set<String> AUTOTABBED_COMPONENTS;
  static {
    // These class names get DisableButtons set to true.
    AUTOTABBED_COMPONENTS = new HashSet<String>();
    AUTOTABBED_COMPONENTS.add("be.belvino.ui.player.AutoFolderTabbedPane");
    AUTOTABBED_COMPONENTS.add("be.belvino.ui.player.AutoLinkTabbedPane");
    AUTOTABBED_COMPONENTS.add("be.belvino.ui.player.AutoTabbedPaneMulti");
    AUTOTABBED_COMPONENTS.add("be.belvino.ui.player.AutoTabbedPane");
  }

  private static final String TRANSLATED_SUFFIX = ".-.translated";

  private static final Set<String> GROUPING_COMPONENTS;
  static {
    // Grouping components are never wrapped per locale. Only their html content is processed.
    GROUPING_COMPONENTS = new HashSet<String>();
    GROUPING_COMPONENTS.addAll(AUTOTABBED_COMPONENTS);
    GROUPING_COMPONENTS.add("javax.swing.JPanel");
    GROUPING_COMPONENTS.add("javax.swing.JScrollPane");
    GROUPING_COMPONENTS.add("javax.swing.JSplitPane");
    GROUPING_COMPONENTS.add("javax.swing.JTabbedPane");
  }

  private static final Set<String> NOT_MM_PROPERTY;
  static {
    // These properties are removed when a JLabel is turned into an MM inside an AutoTable.
    NOT_MM_PROPERTY = new HashSet<String>();
    NOT_MM_PROPERTY.add("Text");
    NOT_MM_PROPERTY.add("@translate:Text");
    NOT_MM_PROPERTY.add("DisplayedMnemonic");
    NOT_MM_PROPERTY.add("IconTextGap");
    NOT_MM_PROPERTY.add("HorizontalAlignment");
    NOT_MM_PROPERTY.add("VerticalAlignment");
    NOT_MM_PROPERTY.add("HorizontalTextPosition");
    NOT_MM_PROPERTY.add("VerticalTextPosition");
  }

  private static final Set<String> EDITABLE_COMPONENTS;
  static {
    // These classes are made read-only through Editable. Any other class, except JLabel, is made
    // read-only through Enabled.
    EDITABLE_COMPONENTS = new HashSet<String>();
    EDITABLE_COMPONENTS.add("be.belvino.mailing.MailingEditor");
    EDITABLE_COMPONENTS.add("be.belvino.ui.player.AnyLink");
    EDITABLE_COMPONENTS.add("be.belvino.ui.player.CategoryLink");
    EDITABLE_COMPONENTS.add("be.belvino.ui.player.ExpertHtmlEditor");
    EDITABLE_COMPONENTS.add("be.belvino.ui.player.ExternalLink");
    EDITABLE_COMPONENTS.add("be.belvino.ui.player.Geo");
    EDITABLE_COMPONENTS.add("be.belvino.ui.player.JEditTextAreaContent");
    EDITABLE_COMPONENTS.add("be.belvino.ui.player.Link");
    EDITABLE_COMPONENTS.add("be.belvino.ui.player.MediaCategoryLink");
    EDITABLE_COMPONENTS.add("be.belvino.ui.player.MM");
    EDITABLE_COMPONENTS.add("be.belvino.ui.player.RawXMLContent");
    EDITABLE_COMPONENTS.add("be.belvino.ui.player.SubLink");
    EDITABLE_COMPONENTS.add("be.belvino.util.swing.JDateField");
    EDITABLE_COMPONENTS.add("be.belvino.util.swing.JTextFieldWithoutPaste");
    EDITABLE_COMPONENTS.add("be.belvino.xml.text.form.swing.AutoTable");
    EDITABLE_COMPONENTS.add("be.belvino.xml.text.HtmlEditor");
    EDITABLE_COMPONENTS.add("javax.swing.JPasswordField");
    EDITABLE_COMPONENTS.add("javax.swing.JTextArea");
    EDITABLE_COMPONENTS.add("javax.swing.JTextField");
  }

  /**
   * Transform a document to make it ready for translation editing.
   * 
   * @param locales
   *          All supported locales, all of them writable.
   * 
   * @return <code>true</code> if the document changed.
   */
  public static boolean transformSwingFormForTranslation(final Element doc, final Locale[] locales) {
    // All true: every locale stays writable.
    final boolean[] disableLocales = new boolean[locales.length];
    Arrays.fill(disableLocales, true);
    return transformSwingFormForTranslation(doc, false, locales, disableLocales);
  }

  /**
   * Transform a document to make it ready for translation editing.
   * 
   * @param removeUnsuportedComponents
   *          If <code>true</code>, untranslated components will be set not editable.
   * @param locales
   *          All supported locales.
   * @param disableLocales
   *          Is a locale writable. Must be at least as long as <code>locales</code> and indexed the same way. At least 1 element.
   * 
   * @return <code>true</code> if the document changed.
   */
  public static boolean transformSwingFormForTranslation(final Element doc,
                                                         final boolean removeUnsuportedComponents,
                                                         final Locale[] locales,
                                                         final boolean[] disableLocales) {
    // With an empty map every non-null locale is treated as enabled and gets a validity checkbox.
    return transformSwingFormForTranslation(doc, removeUnsuportedComponents, locales, disableLocales, Collections.EMPTY_MAP);
  }

  /**
   * Transform a document to make it ready for translation editing.
   * 
   * @param removeUnsuportedComponents
   *          If <code>true</code>, untranslated components will be set not editable.
   * @param locales
   *          All supported locales.
   * @param disableLocales
   *          Is a locale writable. Must be at least as long as <code>locales</code> and indexed the same way. At least 1 element.
   * 
   * @return <code>true</code> if the document changed.
   */
  public static boolean transformSwingFormForTranslation(final Element doc,
                                                         final boolean removeUnsuportedComponents,
                                                         final Locale[] locales,
                                                         final boolean[] disableLocales,
                                                         final Map<Locale, Boolean> languages) {
    // Check the input.
    if (locales == null) {
      throw new NullPointerException("Missing locales");
    }
    if (locales.length < 1) {
      throw new IllegalArgumentException("Must have at least one locale");
    }
    if (disableLocales == null) {
      throw new NullPointerException("Missing disableLocales");
    }
    if (disableLocales.length < locales.length) {
      throw new IllegalArgumentException("writeLocales must have at least as much elements as locales");
    }

    boolean changed = false;

    // Component: process its html content first.
    if ("component".equals(doc.getName())) {
      // Components nested in the html content are transformed before this component may clear and
      // rebuild its own content.
      for (final Iterator i = doc.getChildren("html").iterator(); i.hasNext();) {
        changed |= transformSwingFormForTranslation((Element) i.next(), removeUnsuportedComponents, locales, disableLocales, languages);
      }

      // Class is mandatory. If we don't have a class, we can't process the component. This should not happen after all.
      final String componentType = doc.getAttributeValue("class");
      if (componentType == null) {
        return changed;
      }

      // Component must have a name to continue.
      final Element nameElement = JDomHelper.getChildWithAttribute(doc, "string", "property", "Name");
      if (nameElement == null) {
        return changed;
      }
      final String name = nameElement.getTextTrim();

      // A failed AutoTable is made read-only even when removeUnsuportedComponents is false. That
      // change is not reported in the return value.
      if ("be.belvino.xml.text.form.swing.AutoTable".equals(componentType)) {
        final boolean succeed = transformAutoTable(doc, removeUnsuportedComponents, locales, disableLocales, languages);
        if (!succeed) {
          // Not translatable: make it read-only.
          setNotEditable(doc);
        }
        changed |= succeed;
      } else if (GROUPING_COMPONENTS.contains(componentType)) {
        if (AUTOTABBED_COMPONENTS.contains(componentType)) {
          changed |= setProperty(doc, "boolean", "DisableButtons", "true");
        }
      } else {
        // Get the translate flag for this element.
        final Element flagElement = JDomHelper.getChildWithAttribute(doc, "boolean", "property", "@translate");

        // Translated component.
        if (flagElement != null && "true".equals(flagElement.getTextTrim())) {
          // The flag is detached before doc is cloned, so the per-locale copies no longer carry
          // @translate. If this method runs again on the result, they are not wrapped a second
          // time.
          flagElement.detach();

          final Element originalComponent = (Element) doc.clone();
          doc.getContent().clear();
          doc.setAttribute("class", "javax.swing.JPanel");
          // This name is the same one transformDocumentForTranslationAtLoad gives to the
          // translated document element, so the form fields line up with the loaded elements.
          final String translatedName = name + TRANSLATED_SUFFIX;
          doc.addContent(new Element("string").setAttribute("property", "Name").setText(translatedName));

          // Create the HTML element.
          final Element htmlTable = new Element("table");

          final int lastLocale = locales.length - 1;
          for (int i = 0; i <= lastLocale; ++i) {
            final Element row = new Element("tr");
            final String localeName;
            final String fieldName;
            final Element validRow;

            // Only enabled, non-default languages get a validity checkbox.
            boolean busEnabled;
            // A null locale is the default content and never gets a checkbox. A null map disables
            // checkboxes for every locale. A locale missing from a non-null map counts as enabled.
            if (locales[i] == null) {
              busEnabled = false;
            } else {
              if (languages == null) {
                busEnabled = false;
              } else {
                final Boolean enabled = languages.get(locales[i]);
                busEnabled = enabled == null ? true : enabled;
              }
            }

            if (busEnabled) {
              localeName = StringHelper.localeToString(locales[i]);
              // For name "title" and a locale string "fr", this gives "title.-.translated.fr", the
              // element name produced at load for xml:lang "fr".
              fieldName = translatedName + '.' + localeName;
              row.addContent(new Element("td").setText(localeName));
              final Element validCB = new Element("component").setAttribute("class", "javax.swing.JCheckBox");
              validCB.addContent(new Element("string").setAttribute("property", "Name").setText("valid"));
              validCB.addContent(new Element("string").setAttribute("property", "ToolTipText").setText("Validé"));
              validCB.addContent(new Element("icon").setAttribute("property", "Icon").setText("images/cancel.gif"));
              validCB.addContent(new Element("icon").setAttribute("property", "SelectedIcon").setText("images/ok.gif"));
              // A false entry in disableLocales makes that locale's checkbox, field and selection
              // box non-editable.
              if (!disableLocales[i]) {
                validCB.addContent(new Element("boolean").setAttribute("property", "Enabled").setText("false"));
              }
              validCB.addContent(new Element("cursor").setAttribute("property", "Cursor").setText(String.valueOf(Cursor.HAND_CURSOR)));
              validRow = new Element("tr");
              validRow.addContent(new Element("td").addContent(validCB));
            } else {
              if (locales[i] == null) {
                // The default content (null locale) uses the bare translated name, which matches
                // the load side where a missing xml:lang yields no language suffix.
                fieldName = translatedName;
                row.addContent(new Element("td").addContent(new Element("em").setText("<def>")));
              } else {
                localeName = StringHelper.localeToString(locales[i]);
                fieldName = translatedName + '.' + localeName;
                row.addContent(new Element("td").setText(localeName));
              }
              validRow = null;
            }

            // WARNING: The element MUST be moved, not shared.
            final Element jtext = (i < lastLocale) ? (Element) originalComponent.clone() : originalComponent;

            // Never null: the Name child was found on doc and was copied by the clone.
            JDomHelper.getChildWithAttribute(jtext, "string", "property", "Name").setText("content");
            if (!disableLocales[i]) {
              setNotEditable(jtext);
            }
            // Set the height limit.
            setProperty(jtext, "integer", "@maxHeight", "200");

            // Add the language selection checkbox.
            final Element optionnal = new Element("component").setAttribute("class", "be.belvino.ui.player.OptionnalContent");
            optionnal.addContent(new Element("string").setAttribute("property", "Name").setText(fieldName))
                     .addContent(new Element("boolean").setAttribute("property", "Selected").setText("false"));
            if (!disableLocales[i]) {
              optionnal.addContent(new Element("boolean").setAttribute("property", "Enabled").setText("false"));
            }

            // Create the final element.
            if (validRow == null) {
              optionnal.addContent(new Element("html").addContent(new Element("p").addContent(jtext)));
            } else {
              validRow.addContent(new Element("td").addContent(jtext));
              optionnal.addContent(new Element("html").addContent(new Element("table").addContent(validRow)));
            }
            row.addContent(new Element("td").addContent(optionnal));
            htmlTable.addContent(row);
          }

          doc.addContent(new Element("html").addContent(htmlTable));
          changed = true;
        } else if (removeUnsuportedComponents) {
          changed |= setNotEditable(doc);
        }
      }
    } else {
      for (final Iterator i = doc.getChildren().iterator(); i.hasNext();) {
        changed |= transformSwingFormForTranslation((Element) i.next(), removeUnsuportedComponents, locales, disableLocales, languages);
      }
    }

    return changed;
  }

  private static boolean transformAutoTable(final Element group,
                                            final boolean removeUnsuportedComponents,
                                            final Locale[] locales,
                                            final boolean[] disableLocales,
                                            final Map<Locale, Boolean> languages) {

    // Translated component must be based on the model.
    final Element model = group.getChild("model");
    // No model means nothing to translate, and the group is left unchanged.
    if (model == null) {
      return false;
    }

    // This is a live view of the model's children. The loop further down empties it through
    // detach.
    final List components = model.getChildren("component");

    // Find the first translated component.
    for (final Iterator i = components.iterator(); i.hasNext();) {
      // Find the flag.
      final Element jtext = (Element) i.next();
      final Element translatedElement = JDomHelper.getChildWithAttribute(jtext, "boolean", "property", "@translate");

      // We got one!
      if (translatedElement != null && "true".equals(translatedElement.getTextTrim())) {
        // Get the name of the column from the group element. This is the key that's going to
        // be use to get the translated fields.
        final Element rowNameElement = JDomHelper.getChildWithAttribute(group, "string", "property", "RowName");
        if (rowNameElement == null) {
          return false;
        }
        final String rowName = rowNameElement.getTextTrim();

        // Only the first flagged component triggers the change, but every model component, flagged
        // or not, is moved into the table.
        group.setAttribute("class", "be.belvino.ui.player.AutoTabbedPane");

        // Remove the model.
        model.detach();

        // Remove the unused elements.
        for (final Iterator k = group.getChildren().iterator(); k.hasNext();) {
          Element e = (Element) k.next();

          if ("string".equals(e.getName())) {
            if (!"Name".equals(e.getAttributeValue("property"))) {
              k.remove();
            }
          } else if ("integer".equals(e.getName())) {
            if ("Minimum".equals(e.getAttributeValue("property"))) {
              e.setAttribute("property", "MinTabs");
            } else if ("Maximum".equals(e.getAttributeValue("property"))) {
              e.setAttribute("property", "MaxTabs");
            } else {
              k.remove();
            }
          } else {
            k.remove();
          }
        }

        // Add the tab name property.
        group.addContent(new Element("string").setAttribute("property", "TabsName").setText(rowName));
        group.addContent(new Element("boolean").setAttribute("property", "DisableButtons").setText("true"));

        // Create the HTML element.
        final Element htmlTable = new Element("table");

        // The first element is always taken because detach removes it from the live components
        // list. An iterator over that list would fail once the list is modified.
        while (!components.isEmpty()) {
          // Everything we find is translated.
          final Element component = (Element) components.get(0);
          component.detach();

          // The label attribute becomes the first cell and is removed from the component.
          final String label = component.getAttributeValue("label");
          component.removeAttribute("label");

          // Add line.
          final Element row = new Element("tr");
          row.addContent(new Element("td").setText(label));

          // For label, we have to remove the unsuported content.
          if ("javax.swing.JLabel".equals(component.getAttributeValue("class"))) {
            component.setAttribute("class", "be.belvino.ui.player.MM");

            for (final Iterator k = component.getChildren().iterator(); k.hasNext();) {
              final Element element = (Element) k.next();
              if (NOT_MM_PROPERTY.contains(element.getAttributeValue("property"))) {
                k.remove();
              }
            }
          }

          // Update the row.
          row.addContent(new Element("td").addContent(component));

          // Add the row.
          htmlTable.addContent(row);
        }

        // Add the html version.
        transformSwingFormForTranslation(htmlTable, removeUnsuportedComponents, locales, disableLocales, languages);
        group.addContent(new Element("html").addContent(htmlTable));

        return true;
      }
    }
    // No flagged component: the group is left unchanged.
    return false;
  }

  /**
   * A JLabel is left as is. The result tells whether the property value changed.
   */
  private static boolean setNotEditable(final Element component) {
    final String classString = component.getAttributeValue("class");
    if ("javax.swing.JLabel".equals(classString)) {
      return false;
    }

    final String property;
    if (EDITABLE_COMPONENTS.contains(classString)) {
      property = "Editable";
    } else {
      property = "Enabled";
    }

    return setProperty(component, "boolean", property, "false");
  }

  /**
   * Change a property in an existing component. If the property doesn't exists, it is created.
   * 
   * @param component
   *          The component to change.
   * @param tag
   *          The tag of the element (e.g. "boolean", "string", etc) where the property must be.
   * @param property
   *          The property to change
   * @param text
   *          The new text value of the property.
   * @return <code>true</code> if the property changed.
   */
  private static boolean setProperty(final Element component,
                                     final String tag,
                                     final String property,
                                     final String text) {
    final Element propertyElement = JDomHelper.getChildWithAttribute(component, tag, "property", property);
    if (propertyElement == null) {
      // A new property is appended after the existing children.
      component.addContent(new Element(tag).setAttribute("property", property).setText(text));
    } else {
      // The comparison uses the trimmed text, so " false " already counts as "false" and nothing
      // changes.
      if (text.equals(propertyElement.getTextTrim())) {
        return false;
      }

      propertyElement.setText(text);
    }

    return true;
  }

  /**
   * Transform a document to make it ready for translation editing at load.
   * 
   * @return <code>true</code> if the document changed.
   */
  public static boolean transformDocumentForTranslationAtLoad(final Element doc) {
    return transformDocumentForTranslationAtLoad(doc, "");
  }

  /**
   * Transform a document to make it ready for translation editing at load.
   * 
   * @return <code>true</code> if the document changed.
   */
  public static boolean transformDocumentForTranslationAtLoad(final Element doc,
                                                              final String disabled) {
    boolean changed = false;

    if ("true".equals(doc.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE))) {
      // Get the nonTranslate flag.
      final String nonTranslateLocales = StringHelper.getStringTrimOrNull(doc.getAttributeValue("noTranslate",
                                                                                                ATomsNamespaceHelper.NAMESPACE));

      // Get the locales.
      final Set locales;
      if (nonTranslateLocales == null) {
        locales = null;
      } else {
        locales = new HashSet();
        Tokenizer.addToCollection(nonTranslateLocales, ' ', locales);
      }

      // Remove the translate flag so we don't have this function do process it more than once.
      final String contentName = doc.getName();
      final String translatedName = contentName + TRANSLATED_SUFFIX;
      // The suffix is what transformDocumentForTranslationAtSave keys on, and removing the flag
      // keeps a second load pass from reprocessing this element.
      doc.setName(translatedName);
      doc.removeAttribute("translate", ATomsNamespaceHelper.NAMESPACE);

      // Transform the content.
      final List contentList = doc.getChildren();
      // The loop walks backwards because each matching child is detached and its wrapper is
      // inserted back at the same index. Children not yet visited keep their indices even when an
      // excluded variant is dropped.
      for (int i = contentList.size() - 1; i >= 0; --i) {
        final Element templateContent = (Element) contentList.get(i);

        // Only children named like doc are language variants. For example, <title
        // atoms:translate="true"> with <title xml:lang="fr"> and <title> becomes
        // <title.-.translated> holding <title.-.translated.fr selected="true"><valid
        // boolean="true"/><content/></…> and <title.-.translated selected="true"><content/></…>.
        if (contentName.equals(templateContent.getName())) {
          // Translated content == good!
          final Element newElement;

          // We must find out the locale.
          final String lang = templateContent.getAttributeValue("lang", Namespace.XML_NAMESPACE);
          if (lang == null) {
            // If missing, it's default.
            newElement = new Element(translatedName);
          } else {
            // Exclude stuff if required.
            if (locales != null && locales.contains(lang)) {
              // Excluded locales are dropped here. They come back as empty placeholders after the
              // loop.
              templateContent.detach();
              continue;
            }

            templateContent.removeAttribute("lang", Namespace.XML_NAMESPACE);

            // Add the new node with valid, so editing can be done.
            newElement = new Element(translatedName + '.' + lang);

            // Keep information saying if this contents is legal.
            String validContent = templateContent.getAttributeValue("valid", ATomsNamespaceHelper.NAMESPACE);
            // Any value other than "false" counts as valid. A missing attribute does too.
            if (validContent == null) {
              validContent = "true";
            } else {
              templateContent.removeAttribute("valid", ATomsNamespaceHelper.NAMESPACE);
              if (!"false".equals(validContent)) {
                validContent = "true";
              }
            }
            // transformDocumentForTranslationAtSave reads this back with getChildAttribute(…,
            // "valid", "boolean").
            newElement.addContent(new Element("valid").setAttribute("boolean", validContent));
          }
          // We translate everything we find, so we always say this content is selected.
          newElement.setAttribute("selected", "true");
          templateContent.detach();
          // The name "content" is what transformDocumentForTranslationAtSave looks for with
          // getChild("content").
          templateContent.setName("content");
          newElement.addContent(templateContent);
          contentList.add(i, newElement);
          changed = true;

          // Recurse
          for (Iterator j = templateContent.getChildren().iterator(); j.hasNext();) {
            transformDocumentForTranslationAtLoad((Element) j.next(), disabled);
          }
        }
      }

      // Each excluded locale gets an empty, unselected placeholder carrying a disabled attribute,
      // appended at the end. Their order follows the HashSet, which is unspecified. The save side
      // drops any element that has a disabled attribute, whatever its value.
      if (locales != null) {
        for (Iterator i = locales.iterator(); i.hasNext();) {
          final Element e = new Element(translatedName + '.' + i.next());
          e.setAttribute("selected", "false");
          e.setAttribute("disabled", disabled);
          contentList.add(e);
        }
      }
    } else {
      final List children = doc.getChildren();
      for (final Iterator i = children.iterator(); i.hasNext();) {
        changed |= transformDocumentForTranslationAtLoad((Element) i.next(), disabled);
      }
    }

    return changed;
  }

  /**
   * Transform a document from the format for translation edition to the format for storage.
   * 
   * @return <code>true</code> if the document changed.
   */
  public static boolean transformDocumentForTranslationAtSave(final Element doc) {
    boolean changed = false;

    // If translated flag doesn't exists, that's a piece of normal content.
    final String docName = doc.getName();
    if (docName.endsWith(TRANSLATED_SUFFIX)) {
      final String transactionName = docName;
      // This strips the suffix from the end. For example, "title.-.translated" (18 chars) minus
      // the 13-char suffix gives "title".
      final String contentName = docName.substring(0, docName.length() - TRANSLATED_SUFFIX.length());
      doc.setName(contentName);

      doc.setAttribute("translate", "true", ATomsNamespaceHelper.NAMESPACE);

      final List contentList = doc.getChildren();
      // The loop walks backwards for the same reason as the load side: every matched child is
      // detached, and its content, if kept, is put back at index i.
      for (int i = contentList.size() - 1; i >= 0; --i) {
        final Element templateContent = (Element) contentList.get(i);
        final String elementName = templateContent.getName();

        if (elementName.startsWith(transactionName)) {
          // We have a match. Transform.
          changed = true;

          // The element is detached before any check, so unselected, disabled or badly named
          // variants are dropped from the saved document. For example, a placeholder added for a
          // noTranslate locale never comes back.
          templateContent.detach();

          // Only use selected, enabled elements.
          if (!"true".equals(templateContent.getAttributeValue("selected"))
              || templateContent.getAttributeValue("disabled") != null) {
            continue;
          }

          // Get the lang.
          final String lang;
          // The name must be exactly transactionName or transactionName plus '.' and a language.
          // For example, "title.-.translated.fr" gives lang "fr", while "title.-.translatedX"
          // matches startsWith but is skipped here.
          if (elementName.length() == transactionName.length()) {
            lang = null;
          } else if (elementName.charAt(transactionName.length()) == '.') {
            lang = elementName.substring(transactionName.length() + 1);
          } else {
            continue;
          }

          // The flag is read before content is moved out of the wrapper.
          final String validFlag = JDomHelper.getChildAttribute(templateContent, "valid", "boolean");

          final Element content = templateContent.getChild("content");
          // A wrapper without a content child is dropped entirely.
          if (content != null) {
            content.detach();
            content.setName(contentName);
            contentList.add(i, content);

            // Recurse
            for (Iterator j = content.getChildren().iterator(); j.hasNext();) {
              transformDocumentForTranslationAtSave((Element) j.next());
            }

            if (lang != null) {
              // Default content never gets xml:lang or a valid flag.
              content.setAttribute("lang", lang, Namespace.XML_NAMESPACE);

              // If validFlag is false, mark invalid content.
              if ("false".equals(validFlag)) {
                // Only "false" is written back. A missing flag reads as valid on the next load.
                content.setAttribute("valid", "false", ATomsNamespaceHelper.NAMESPACE);
              }
            }
          }
        }
      }
    } else {
      for (Iterator i = doc.getChildren().iterator(); i.hasNext();) {
        changed |= transformDocumentForTranslationAtSave((Element) i.next());
      }
    }

    return changed;
  }

  public static MapObjectInt<String> getTranslatedCount(Element doc) {
    MapObjectInt<String> ret = new MapObjectInt<String>();
    getTranslatedCount(ret, doc);
    return ret;
  }

  /**
   * Add 1 to the counts in <code>ret</code> for each locale with valid content in <code>doc</code>. The count for "*" is increased for each translated element.
   */
  private static void getTranslatedCount(MapObjectInt<String> ret, Element doc) {
    if ("true".equals(doc.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE))) {
      // Get the nonTranslate flag.
      final String nonTranslateLocales = StringHelper.getStringTrimOrNull(doc.getAttributeValue("noTranslate",
                                                                                                ATomsNamespaceHelper.NAMESPACE));

      // Get the locales.
      final Set locales;
      if (nonTranslateLocales == null) {
        locales = null;
      } else {
        locales = new HashSet();
        Tokenizer.addToCollection(nonTranslateLocales, ' ', locales);
      }
      // "*" counts every translated element, whatever its locales.
      ret.put("*", ret.get("*", 0) + 1);

      // Keep track of what locale we used.
      final LocaleMap<Boolean> localeUsed = new LocaleMap<Boolean>();

      // Transform the content.
      for (Element templateContent : (List<Element>) doc.getChildren()) {
        if (!templateContent.getName().equals(doc.getName()) || !templateContent.getNamespace().equals(doc.getNamespace())) {
          // Counted by the loop over all children at the end.
          continue;
        }
        // Translated content == good!
        final String lang;
        final Locale locale;

        // We must find out the locale.
        final String langTmp = templateContent.getAttributeValue("lang", Namespace.XML_NAMESPACE);
        if (langTmp == null) {
          // If missing, it's default.
          if (localeUsed.hasDefault()) {
            continue;
          }
          // Default content is counted under the key "".
          lang = "";
          locale = null;
        } else {
          // Exclude stuff if required.
          if (locales != null && locales.contains(langTmp)) {
            continue;
          }

          lang = langTmp;
          locale = StringHelper.parseLocale(langTmp);
          // The first variant of a locale wins even when it is invalid, and later ones are
          // ignored.
          if (localeUsed.containsLocale(locale)) {
            continue;
          }
        }

        // Keep information saying if this contents is legal.
        String validContent = templateContent.getAttributeValue("valid", ATomsNamespaceHelper.NAMESPACE);
        // Anything but "false", including a missing attribute, counts as valid.
        if (validContent == null || !"false".equals(validContent)) {
          localeUsed.put(locale, true);
          ret.put(lang, ret.get(lang, 0) + 1);
        } else {
          localeUsed.put(locale, false);
        }
      }

      // Count the excluded locales whose matching content is valid.
      if (locales != null) {
        for (String lang : (Iterable<String>) locales) {
          Locale locale = StringHelper.parseLocale(lang);
          // When a default variant exists, each excluded locale counts only if that default was
          // valid.
          if (!localeUsed.hasDefault()) {
            Boolean used = localeUsed.get(locale);
            if (used == null || !used) {
              continue;
            }
          } else {
            if (!localeUsed.get(null)) {
              continue;
            }
          }
          ret.put(lang, ret.get(lang, 0) + 1);
        }
      }
    }

    // Transform the content.
    for (Element templateContent : (List<Element>) doc.getChildren()) {
      getTranslatedCount(ret, templateContent);
    }
  }

  // Auto Translated
  //////////////////

  /**
   * For a given class, extract all text that needs to be translated, as defined by {@link DefaultText} or {@link GlobalAlias} annotated fields.
   * 
   * @param classToScan
   *          The class to look for translated fields.
   * @return The text values for each alias.
   * @throws IllegalArgumentException
   *           If multiple translated text exist for the same aliass.
   */
  public static Map<String, TextValues> findAliases(final Class<?> classToScan) throws IllegalArgumentException {
    final Map<String, TextValues> aliasToTextValues = new HashMap<String, TextValues>();
    // getFields returns public fields only, inherited ones included.
    final Field[] fields = classToScan.getFields();

    for (int i = 0; i < fields.length; ++i) {
      final int modifiers = fields[i].getModifiers();
      if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)
          && String.class.equals(fields[i].getType())) {
        final String fieldText;
        try {
          // Reading with null works only because the field is static.
          fieldText = (String) fields[i].get(null);
        } catch (IllegalAccessException e) {
          throw new IllegalStateException("Unable to access field " + fields[i].getName(), e);
        }
        final DefaultText defaultText = fields[i].getAnnotation(DefaultText.class);
        final GlobalAlias globalAlias = fields[i].getAnnotation(GlobalAlias.class);

        // Only annotated fields define an alias.
        if (defaultText != null || globalAlias != null) {
          // The key is the field's value, not its name. Two annotated fields with the same value
          // fail, while unannotated duplicates are ignored.
          if (aliasToTextValues.put(fieldText, new TextValues(defaultText, globalAlias)) != null) {
            throw new IllegalArgumentException("multiple definition of alias " + fieldText + " in class " + classToScan);
          }
        }
      }
    }
    return aliasToTextValues;
  }

  /** All values that can be defined in <code>DefaultText</code> and <code>GlobalAlias</code> annotations. */
  public static class TextValues {
    /** Text defined in the {@link DefaultText#value()}. */
    public final String defaultText;
    /** Text defined in the {@link GlobalAlias#value()}. */
    public final String globalAlias;

    /**
     * @param text
     *          Source of {@link #defaultText}, may be <code>null</code>.
     * @param alias
     *          Source of {@link #globalAlias}, may be <code>null</code>.
     */
    private TextValues(final DefaultText text, final GlobalAlias alias) {
      defaultText = text == null ? null : text.value();
      globalAlias = alias == null ? null : alias.value();
    }
  }

  /** Valid rights for translate task. */
  public static class Rights {
    public static final String IDC_LOCALES           = "1";
    public static final String IDC_GROUPS            = "2";
    public static final String IDC_GROUPS_ATOMS      = "3";
    public static final String IDC_DEFAULT_GROUP     = "4";
    public static final String IDC_GROUPS_ATOMS_XML  = "5";
    public static final String IDC_GROUPS_ATOMS_MM   = "6";
  }

  /** Return True if the user is allowed to move this text from its group. */
  public static boolean allowMoveFromGroup(final String textId) {
    // Null ids and ids without the "atoms:" prefix are always allowed. Among atoms ids, only the
    // listed reserved names are refused, so MAILING, MANAGER and MODULES pass.
    return textId == null || !textId.startsWith("atoms:")
           || (!textId.equals(TranslateHelper.CAT_NAME) && !textId.equals(TranslateHelper.CAT_SIMPLE_NAME)
               && !textId.equals(TranslateHelper.DOC_NAME) && !textId.equals(TranslateHelper.DOC_SIMPLE_NAME)
               && !textId.equals(TranslateHelper.MM_AUTHOR) && !textId.equals(TranslateHelper.MM_CATEGORY)
               && !textId.equals(TranslateHelper.MM_DESCRIPTION) && !textId.equals(TranslateHelper.MM_INFOS)
               && !textId.equals(TranslateHelper.MM_KEYWORD) && !textId.equals(TranslateHelper.MM_QUALITY)
               && !textId.equals(TranslateHelper.MM_REMARQUE) && !textId.equals(TranslateHelper.TRANSLATE_GROUP) && !textId.equals(TranslateHelper.XML_COLUMNS));
  }

  /** Return True if the user is allowed to move atoms text to this group. */
  public static boolean allowMoveToGroup(final String textId) {
    return textId == null || !textId.startsWith("atoms:")
           || (!textId.equals(TranslateHelper.CAT_NAME) && !textId.equals(TranslateHelper.CAT_SIMPLE_NAME)
               && !textId.equals(TranslateHelper.DOC_NAME) && !textId.equals(TranslateHelper.DOC_SIMPLE_NAME)
               && !textId.equals(TranslateHelper.MM_AUTHOR) && !textId.equals(TranslateHelper.MM_CATEGORY)
               && !textId.equals(TranslateHelper.MM_DESCRIPTION) && !textId.equals(TranslateHelper.MM_INFOS)
               && !textId.equals(TranslateHelper.MM_KEYWORD) && !textId.equals(TranslateHelper.MM_QUALITY)
               && !textId.equals(TranslateHelper.MM_REMARQUE) && !textId.equals(TranslateHelper.TRANSLATE_GROUP) && !textId.equals(TranslateHelper.XML_COLUMNS));
  }

  /** Return True if the user is allowed to create text in an atoms group */
  public static boolean allowCreateText(final String textId) {
    // Unlike the two methods above, XML_COLUMNS is not refused here.
    return textId == null || !textId.startsWith("atoms:")
           || (!textId.equals(TranslateHelper.CAT_NAME) && !textId.equals(TranslateHelper.CAT_SIMPLE_NAME)
               && !textId.equals(TranslateHelper.DOC_NAME) && !textId.equals(TranslateHelper.DOC_SIMPLE_NAME)
               && !textId.equals(TranslateHelper.MM_AUTHOR) && !textId.equals(TranslateHelper.MM_CATEGORY)
               && !textId.equals(TranslateHelper.MM_DESCRIPTION) && !textId.equals(TranslateHelper.MM_INFOS)
               && !textId.equals(TranslateHelper.MM_KEYWORD) && !textId.equals(TranslateHelper.MM_QUALITY)
               && !textId.equals(TranslateHelper.MM_REMARQUE) && !textId.equals(TranslateHelper.TRANSLATE_GROUP));
  }

  // Atoms reserved groups
  ///////////////////////

  public static final String PREFIX              = "atoms:";

  public static final String CAT_NAME            = "atoms:CAT_NAME";

  public static final String CAT_SIMPLE_NAME     = "atoms:CAT_SIMPLE_NAME";

  public static final String DOC_NAME            = "atoms:DOC_NAME";

  public static final String DOC_SIMPLE_NAME     = "atoms:DOC_SIMPLE_NAME";

  // MM
  public static final String MM_CATEGORY         = "atoms:MM_CATEGORY";

  public static final String MM_KEYWORD          = "atoms:MM_KEYWORD";

  public static final String MM_QUALITY          = "atoms:MM_QUALITY";

  public static final String MM_DESCRIPTION      = "atoms:MM_DESCRIPTION";

  public static final String MM_REMARQUE         = "atoms:MM_REMARQUE";

  public static final String MM_AUTHOR           = "atoms:MM_AUTHOR";

  public static final String MM_INFOS            = "atoms:MM_INFOS";

  // MAILING
  public static final String MAILING             = "atoms:MAILING";

  // MANAGER
  public static final String MANAGER             = "atoms:MANAGER";

  // MODULES
  public static final String MODULES             = "atoms:modules";

  // OTHER
  public static final String TRANSLATE_GROUP     = "atoms:TRANSLATE_GROUP";

  public static final String XML_COLUMNS     = "atoms:XML_COLUMNS";
}
