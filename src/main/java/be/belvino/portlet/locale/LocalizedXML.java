package be.belvino.portlet.locale;

import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * This class represents a language specific XML value for a portlet parameter, according to the Java conventions.
 * It stores a set of values from which one can be selected according to the desired language, and accepts
 * the values from an XML tree
 */
public class LocalizedXML extends LocalizedParameter<Element> {

  private final String rootname;

  /**
   * Create a new LocalizedXML instance, containing values for the parameter at hand in all
   * suitable languages
   *
   * @param root element, containing <code>name</code> elements with <code>lang</code> attributes
   * @param name name of the wrapping elements
   */
  public LocalizedXML(final Element root, final String name) {
    this(root, name, null);
  }

  /**
   * Create a new LocalizedXML instance, containing values for the parameter at hand in all
   * suitable languages
   *
   * @param root element, containing <code>name</code> elements with <code>lang</code> attributes
   * @param name name of the wrapping elements
   * @param rootname forces elements to have this name. may be null
   */
  public LocalizedXML(final Element root, final String name, final String rootname) {
    this.rootname = rootname;
    // rootname must be assigned before read, because readValue renames elements with it.
    this.hashes = new HashMap<Element, Long>();
    read(root, name);
  }


  /**
   * Create a new LocalizedXML instance, containing values for the parameter at hand in all
   * suitable languages
   * @param objects same objects as with the read(Collection)
   */
  public LocalizedXML(final Collection<?> objects) {
    this(objects, null);
  }

  /**
   * Create a new LocalizedXML instance, containing values for the parameter at hand in all
   * suitable languages
   * @param objects same objects as with the read(Collection)
   * @param rootname forces elements to have this name. may be null
   */
  public LocalizedXML(final Collection<?> objects, final String rootname) {
    this.rootname = rootname;
    hashes = new HashMap<Element, Long>();
    read(objects);
  }

  /**
   * returns the localized value for this element.
   * @param ele element to be read from
   * @return a clone of the element without its lang and valid attributes
   */
  protected Element readValue(Element ele) {
    // Cloning keeps the source document unchanged when attributes are stripped and the element is
    // renamed.
    ele = (Element) ele.clone();
    // xml:lang and the valid marker are removed, so a stored tree carries only its content.
    ele.removeAttribute("lang", Namespace.XML_NAMESPACE);
    ele.removeAttribute("valid", ATomsNamespaceHelper.NAMESPACE);
    if (rootname != null) {
      ele.setName(rootname);
    }
    return ele;
  }

  /**
   * XML values cannot be read from an attribute.
   * @param attr attribute to be read from
   * @return never returns
   * @throws IllegalArgumentException always
   */
  protected Element readValue(Attribute attr) {
    // Any attribute handed to read(Collection) therefore aborts reading with this exception.
    throw new IllegalArgumentException("XML tree cannot be read from an attribute");
  }

  /**
   * returns a localized XML tree
   * @param locale localized query
   * @return element of the internal representation
   */
  public Element getXML(final Locale locale) {
    return get(locale);
  }

  /**
   * returns the XML trees
   * @return elements
   */
  public Collection<Element> getValues() {
    // Widens access from protected to public.
    return super.getValues();
  }

  /**
   * Keyed by element identity, since JDOM element equality is identity; a cached hash is not
   * recomputed after removeAttributeFromAll changes that element.
   */
  private final Map<Element, Long> hashes;

  /**
   * get hash for a XML value of the parameter.
   * @param locale locale of the value to be hashed
   * @return 0 for null values & corresponding for extant ones
   */
  public long getHash(Locale locale) {
    Element param = get(locale);
    if (param == null) {
      return 0;
    }
    synchronized (this.hashes) {
      Long hash = hashes.get(param);
      if (hash == null) {
        hash = new Long(JDomHelper.getLongHashCode(param));
        hashes.put(param, hash);
      }
      return hash.longValue();
    }
  }

  /**
   * Removes an attribute from all XML nodes.
   * @param attribute name of the attribute
   */
  public void removeAttributeFromAll(final String attribute) {
    removeAttributeFromAll(attribute, null);
  }

  /**
   * Removes an attribute from all XML nodes.
   * @param name name of the attribute
   * @param namespace namespace of the attribute. may be null.
   */
  public void removeAttributeFromAll(final String name, final Namespace namespace) {
    // Edits the stored elements in place, so every locale, including the default, is affected;
    // null entries are skipped.
    for (final Element element : getValues()) {
      if (element == null) {
        continue;
      }
      if (namespace == null) {
        element.removeAttribute(name);
      } else {
        element.removeAttribute(name, namespace);
      }
    }
  }

  /**
   * Adds/sets an attribute to all XML nodes
   * @param attribute name of the attribute
   * @param value value
   */
  public void setAttributeToAll(String attribute, String value) {
    setAttributeToAll(attribute, value, null);
  }

  /**
   * Adds/sets an attribute to all XML nodes
   * @param name name of the attribute
   * @param value value
   * @param namespace attribute namespace. may be null.
   */
  public void setAttributeToAll(final String name, final String value, final Namespace namespace) {
    // An existing attribute of that name is overwritten, and null entries are skipped as in
    // removeAttributeFromAll.
    for (final Element element : getValues()) {
      if (element == null) {
        continue;
      }
      if (namespace == null)
        element.setAttribute(name, value);
      else
        element.setAttribute(name, value, namespace);
    }
    synchronized (this.hashes) {
      hashes.clear();
    }
  }
}
