package be.belvino.portlet.locale;

import be.belvino.util.StringHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * This class represents a language specific String value for a portlet parameter, according to the Java conventions.
 * It stores a set of values from which one can be selected according to the desired language, and accepts
 * the values from an XML tree, from an XML attribute or from an Object
 */
public class LocalizedString extends LocalizedParameter<String> {

  /**
   * Applies to every value read, from element text and attributes alike.
   */
  private final boolean trim;

  /**
   * Create a new LocalizedString instance, containing values for the parameter at hand in all
   * suitable languages
   *
   * @param root element, containing <code>name</code> elements with <code>lang</code> attributes
   * @param name name of the wrapping elements
   */
  public LocalizedString(final Element root, final String name) {
    this(root, name, false);
  }

  /**
   * Create a new LocalizedString instance, containing values for the parameter at hand in all
   * suitable languages
   *
   * @param root element, containing <code>name</code> elements with <code>lang</code> attributes
   * @param name name of the wrapping elements
   * @param trim wether the text should be trimmed
   */
  public LocalizedString(final Element root, final String name, final boolean trim) {
    // Must be set before read, because read calls readValue, which consults trim.
    this.trim = trim;
    read(root, name);
    // Assigned after read; only getHash uses the map, and read never reaches it.
    hashes = new HashMap<String, Long>();
  }

  /**
   * Create a new LocalizedString instance, containing values for the parameter at hand in all
   * suitable languages
   *
   * @param root element, containing <code>name</code> elements with <code>attribute</code> attributes and <code>lang</code> attributes
   * @param name name of the wrapping elements
   * @param attribute name of the attribute holding the value
   */
  public LocalizedString(final Element root, final String name, final String attribute) {
    this(root, name, attribute, false);
  }

  /**
   * Create a new LocalizedString instance, containing values for the parameter at hand in all
   * suitable languages
   *
   * @param root element, containing <code>name</code> elements with <code>attribute</code> attributes and <code>lang</code> attributes
   * @param name name of the wrapping elements
   * @param attribute name of the attribute holding the value
   * @param trim wether the text should be trimmed
   */
  public LocalizedString(final Element root, final String name, final String attribute, final boolean trim) {
    this.trim = trim;
    read(root, name, attribute);
    hashes = new HashMap<String, Long>();
  }

  /**
   * Create a new LocalizedString instance, containing values for the parameter at hand in all
   * suitable languages
   *
   * @param objects same objects as with the read(Collection)
   */
  public LocalizedString(final Collection<?> objects) {
    this(objects, false);
  }

  /**
   * Create a new LocalizedString instance, containing values for the parameter at hand in all
   * suitable languages
   *
   * @param objects same objects as with the read(Collection)
   * @param trim wether the text should be trimmed
   */
  public LocalizedString(final Collection<?> objects, final boolean trim) {
    this.trim = trim;
    read(objects);
    hashes = new HashMap<String, Long>();
  }


  /**
   * returns the localized value for this element.
   * @param ele element to be read from
   * @return the text of this element
   */
  protected String readValue(final Element ele) {
    if (trim)
      return ele.getTextTrim();
    return ele.getText();
  }

  /**
   * returns the localized value for this attribute.
   * @param attr attribute to be read from
   * @return the value of this attribute
   */
  protected String readValue(final Attribute attr) {
    if (trim)
      return attr.getValue().trim();
    return attr.getValue();
  }

  /**
   * Defines the default value of the parameter at hand
   *
   * @param value value for the default language
   */
  public void setDefault(final String value) {
    putValue(null, value);
  }


  /**
   * Returns the string value for a language or locale
   *
   * @param locale locale required, or null for default value
   * @return contents of string, or null if no default, nor existent language
   * @throws  ClassCastException if an invalid value has been set by a calling method
   */
  public String getString(final Locale locale) {
    // ClassCastException appears only if a non-String was stored through an unchecked path.
    final Object value = get(locale);

    if (value instanceof String)
      return (String)value;
    else if (value == null)
      return null;
    else
      throw new ClassCastException(value + " is not a String");
  }

  /**
   * Keyed by string content, not by locale: locales sharing the same text share one entry. Entries
   * are never removed.
   */
  private final Map<String, Long> hashes;

  /**
   * get hash for a String value of the parameter.
   * @param locale locale of the value to be hashed
   * @return 0 for null values & corresponding for extant ones
   */
  public long getHash(Locale locale) {
    // A missing value hashes to 0, so a result of 0 cannot tell absence from a string whose long
    // hash is 0.
    final String param = getString(locale);
    if (param == null) {
      return 0;
    }
    // HashMap is not thread-safe; the lookup and insert stay under one lock so concurrent callers
    // cannot corrupt it.
    synchronized (hashes) {
      Long hash = hashes.get(param);
      if (hash == null) {
        hash = new Long(StringHelper.longHashCode(param));
        hashes.put(param, hash);
      }
      return hash.longValue();
    }
  }

}
