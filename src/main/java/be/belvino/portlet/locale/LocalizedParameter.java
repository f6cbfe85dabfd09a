package be.belvino.portlet.locale;

import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.LocaleMap;
import be.belvino.util.StringHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * This base class represents a language specific value for a portlet parameter, according to the Java conventions
 * for language names. It stores a set of values from which one can be selected according to the desired language,
 * and accepts the values from an XML tree
 *
 */
public abstract class LocalizedParameter<P> {

  /**
   * Values by locale; the null key holds the language-independent default.
   */
  private final LocaleMap<P> values = new LocaleMap<P>();

  protected LocalizedParameter() {
  }

  /**
   * Transparently modifies the root element to take into account a translate element.
   * @param root element, in which to search for sub element of interest
   * @param name name of the sub element of interest
   * @return root or translate root
   */
  private Element filterTranslate(final Element root, final String name) {
    // Steps into the child called name only when it carries translate="true" in
    // ATomsNamespaceHelper.NAMESPACE; otherwise the search stays on root, so plain children named
    // name are read directly.
    Element translate = root.getChild(name);
    if (translate==null || !"true".equals(translate.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE))) {
      return root;
    }
    return translate;
  }

  /**
   * Initializes values from the contents of an XML element.
   * @param root XML element
   */
  protected void read(final Element root) {
    // A translate element holds its variants as same-named children in its own namespace, e.g. a
    // translate title wrapping several title children with xml:lang; otherwise root itself is the
    // only value.
    if ("true".equals(root.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE))) { // implement translate semantics
      read(root.getChildren(root.getName(), root.getNamespace()));
    } else {
      read(Collections.singleton(root));
    }
  }

  /**
   * Initializes values from the contents of an XML element.
   * @param element XML element
   * @param name name of a wrapper to the XML element
   */
  protected void read(final Element element, final String name) {
    read(filterTranslate(element, name).getChildren(name));
  }

  /**
   * Initializes values from the values of an XML attribute of sub elements
   * @param element XML element
   * @param name name of a wrapper to the XML element
   * @param attribute name of an XML attribute of the elements
   */
  protected void read(final Element element, final String name, final String attribute) {
    Element filtered = filterTranslate(element, name);
    List<Attribute> attributes = new ArrayList<Attribute>();
    // Children without the attribute add nothing, not even a default.
    for (Element child : (List<Element>)filtered.getChildren(name)) {
      Attribute a = child.getAttribute(attribute);
      if (a != null)
        attributes.add(a);
    }
    read(attributes);
  }

  /**
   * Initializes values from a list of XML elements or attributes
   * @param collection XML elements or attributes
   */
  protected void read(final Collection<?> collection) {
    // Elements and attributes may be mixed; any other object throws IllegalArgumentException,
    // after earlier items have already been stored.
    for (Object object : collection) {
      Element element;
      Attribute attribute;
      P value;

      if (object instanceof Element) {
        element = (Element)object;
        if ("true".equals(element.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE))) { // implement translate semantics
          // Nested translate elements are flattened: their children land in the same map as their
          // siblings.
          read(element.getChildren(element.getName(), element.getNamespace()));
          continue;
        } else {
          value = readValue(element);
        }
      } else if (object instanceof Attribute) {
        attribute = (Attribute)object;
        // An attribute's language is taken from the xml:lang of its owning element, not from the
        // attribute.
        element = attribute.getParent();
        value = readValue(attribute);
      } else {
        throw new IllegalArgumentException("Values can only be read from Element or Attribute");
      }

      // A null from readValue drops the item without touching the map.
      if (value==null) {
        continue; // just skip elements that cannot be read ...
      }

      String lang = element.getAttributeValue("lang", Namespace.XML_NAMESPACE);
      // Without xml:lang the value becomes the default, under the null key.
      if (lang == null) {
        values.put(null, value); // default
        continue;
      }

      Locale locale = StringHelper.parseLocale(lang);
      values.put(locale, value);
    }
  }

  /**
   * returns the localized value for this element.
   * Must be implemented by derived classes.
   * @param ele element to be read from
   * @return the value, or null to skip the element
   */
  protected abstract P readValue(Element ele);

  /**
   * returns the localized value for this attribute.
   * Must be implemented by derived classes.
   * @param attr attribute to be read from
   * @return the value, or null to skip the attribute
   */
  protected abstract P readValue(Attribute attr);

  /**
   * Returns the set of locales in which this parameter has values
   * @return locale set
   */
  public Set<Locale> getLocales() {
    return values.getLocales();
  }

  /**
   * Returns the set of language names in which this parameter has values
   * @return language name set
   */
  public Set<String> getLanguages() {
    return values.getLanguages();
  }

  /**
   * Returns the contained values
   * @return values
   */
  protected Collection<P> getValues() {
    return values.getValues();
  }

  /**
   * Retrieves the value of this parameter for a specified locale.
   *
   * @param locale desired locale
   * @return the value for this locale
   */
  public P get(final Locale locale) {
    return values.get(locale);
  }

  /**
   * Checks if this parameters has associated values.
   * @return true if no values have been read
   */
  public boolean isEmpty() {
    return values.isEmpty();
  }

  /**
   * Checks if this parameter has a default value.
   * @return wether a language independant value could be read.
   */
  public boolean hasDefault() {
    return values.hasDefault();
  }

  /**
   * Puts a new value for a given locale
   * @param locale for which the value is created
   * @param value value for this locale
   */
  protected void putValue(final Locale locale, final P value) {
    values.put(locale, value);
  }

}
