package be.belvino.xpath;

import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;
import be.belvino.util.LocaleMap;
import be.belvino.util.StringHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.FunctionContext;
import org.jaxen.JaxenException;
import org.jaxen.UnresolvableException;
import org.jaxen.function.BooleanFunction;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;

/**
 * Extends the functionality of JDOMXPath with the following functions:
 * <br /><br /><code>
 * <b>atoms:invoke(object, method)</b> - returns the value that is obtained by calling the parameterless
 * method named <i>method</i> on object.
 * <br /><br />
 * <b>atoms:if(( test , value )* , default?)</b> - returns the <i>value</i> that follows the first <i>test</i>
 * that evaluates to true. If no <i>test</i> evaluates to true, the trailing <i>default</i> is returned, or
 * <i>null</i> if there is none.
 * <br /><br />
 * <b>atoms:value_or_default(item*)</b> - returns the first item that is not null and not an empty NodeSet.
 * If no such item precedes the last item, the last item is returned.
 * <br /><br />
 * <b>atoms:getTranslated(nodes, locale)</b> - returns the translation for locale, based on the xml:lang
 * attribute. If nodes holds several nodes, their elements (or the parents of attributes) are the translations.
 * A single node is only translated if its element has atoms:translate="true"; the translations are then the
 * children with the same name. If there is nothing to translate, nodes is returned unchanged.
 * <br /><br />
 * <b>atoms:getTranslatedDefault(nodes, locale)</b> - like atoms:getTranslated, but returns the translation
 * without xml:lang if available, otherwise the translation for locale, otherwise an arbitrary translation.
 * <br /><br />
 * <b>atoms:max(item*)</b> - selects the item with the highest numerical value.
 * <br /><br />
 * <b>atoms:min(item*)</b> - selects the item with the lowest numerical value.
 * <br /><br />
 * <b>atoms:distinct(item*)</b> - returns all distinct values in the given list in the order they appear in the
 * list. Distinct means that for strings the values are compared case sensitively.
 * <br /><br />
 * <b>atoms:getColor(element, alpha?)</b> - returns an int that represents the color given by the attributes
 * 'r', 'g' and 'b' of the first element. When an optional second parameter is given and it evaluates to
 * <i>true</i>, the result will contain the alpha channel from attribute 'a' as well.
 * </code>
 * <br /><br />
 * Without namespace, immedia_max, immedia_min, immedia_value_or_default and immedia_if are available too.
 */
public class ExtendedJDOMXPath extends JDOMXPath {

	/**
	 * The new context wraps the default one, so standard functions still resolve. Binding the
	 * atoms prefix here lets expressions use it without declaring it.
	 */
	public ExtendedJDOMXPath(String path) throws JaxenException {
		super(path);

		setFunctionContext(new ExtendedFunctionContext(getFunctionContext()));
		addNamespace("atoms", "http://www.defimedia.be/atoms");
	}

	public List<Content> selectContents(Object node) throws JaxenException {
		return selectContents(node, Content.class);
	}

	public List<Element> selectElements(Object node) throws JaxenException {
		return selectContents(node, Element.class);
	}

	public List<Attribute> selectAttributes(Object node) throws JaxenException {
		return selectContents(node, Attribute.class);
	}

	/**
	 * Removes the nodes that are not instances of clazz from the list returned by selectNodes. The
	 * unchecked cast holds because every remaining item passed isInstance.
	 */
	private <C> List<C> selectContents(Object node, Class<C> clazz) throws JaxenException {
		List nodes = selectNodes(node);

		for (Iterator it = nodes.iterator(); it.hasNext();) {
			if (!clazz.isInstance(it.next())) {
				it.remove();
			}
		}

		return (List<C>)nodes;
	}

	public Content selectContent(Object node) throws JaxenException {
		return selectContent(node, Content.class);
	}

	public Element selectElement(Object node) throws JaxenException {
		return selectContent(node, Element.class);
	}

	public Attribute selectAttribute(Object node) throws JaxenException {
		return selectContent(node, Attribute.class);
	}

	/**
	 * Returns the first selected node of type clazz, in the order selectNodes gives, or null if
	 * there is none.
	 */
	private <C> C selectContent(Object node, Class<C> clazz) throws JaxenException {
		List nodes = selectNodes(node);
		for (Object content : nodes) {
			if (clazz.isInstance(content)) {
				return clazz.cast(content);
			}
		}
		return null;
	}

	private class ExtendedFunctionContext implements FunctionContext {

		private FunctionContext parent;

		private ExtendedFunctionContext(FunctionContext parent) {
			this.parent = parent;
		}

		public Function getFunction(String namespaceURI, String prefix, String localName) throws UnresolvableException {
			// A fresh Function instance is created on every lookup.
			Function func = null;

			// The unprefixed immedia_* names match only with no namespace URI and an empty prefix.
			if (!(namespaceURI != null) && "".equals(prefix)) {
				if ("immedia_max".equals(localName)) {
					func = new Max();
				} else if ("immedia_min".equals(localName)) {
					func = new Min();
				} else if ("immedia_value_or_default".equals(localName)) {
					func = new ValueOrDefault();
				} else if ("immedia_if".equals(localName)) {
					func = new If();
				}
			}

			if ("http://www.defimedia.be/atoms".equals(namespaceURI)) {
				if ("max".equals(localName)) {
					func = new Max();
				} else if ("min".equals(localName)) {
					func = new Min();
				} else if ("value_or_default".equals(localName)) {
					func = new ValueOrDefault();
				} else if ("if".equals(localName)) {
					func = new If();
				} else if ("distinct".equals(localName)) {
					func = new Distinct();
				} else if ("getTranslated".equals(localName)) {
					func = new GetTranslated(false);
				} else if ("getTranslatedDefault".equals(localName)) {
					func = new GetTranslated(true);
				} else if ("getColor".equals(localName)) {
					func = new GetColor();
				} else if ("invoke".equals(localName)) {
					func = new Invoke();
				}
			}

			// Every name not handled above is delegated to the wrapped context.
			if (func == null) {
				func = parent.getFunction(namespaceURI, prefix, localName);
			}

			return func;
		}

	}

	/**
	 * Doubles are used as is, and strings are trimmed and parsed, so " 12 " gives 12.0. Text and
	 * Attribute use their text. Anything else, including elements, nested lists and unparsable
	 * text, gives defaultValue.
	 */
	private double evaluate(Context context, Object o, double defaultValue) {
		try {
			if (o instanceof Double) {
				return ((Double)o).doubleValue();
			} else if (o instanceof String) {
				return Double.parseDouble(((String)o).trim());
			} else if (o instanceof Text) {
				return evaluate(context, ((Text)o).getText(), defaultValue);
			} else if (o instanceof Attribute) {
				return evaluate(context, ((Attribute)o).getValue(), defaultValue);
			}
			return defaultValue;
		} catch (Exception e) {
			return defaultValue;
		}
	}

	private class Max implements Function {

		public Object call(Context context, List args) throws FunctionCallException {
			Object max = null;
			// Items that are not numbers get this same starting value. Because the comparison is
			// strict, they are never selected, and if no item beats it the result is null. On ties
			// the first item wins: for 3, "7", 7 the string "7" is returned.
			double maxnr = -Float.MAX_VALUE;
			// Nodeset arguments are flattened one level, and each node in them is compared on its
			// own.
			for (Object node : args) {
				if (node instanceof List) {
					for (Object o : ((List<Object>) node)) {
						double d = evaluate(context, o, -Float.MAX_VALUE);
						if (d > maxnr) {
							maxnr = d;
							max = o;
						}
					}
				} else {
					double d = evaluate(context, node, -Float.MAX_VALUE);
					if (d > maxnr) {
						maxnr = d;
						max = node;
					}
				}
			}

			return max;
		}
	}

	private class Min implements Function {

		public Object call(Context context, List args) throws FunctionCallException {
			Object min = null;
			// Mirror of Max: items that are not numbers get Float.MAX_VALUE and never win, and
			// ties keep the first item.
			double minnr = Float.MAX_VALUE;
			for (Object node : args) {
				if (node instanceof List) {
					for (Object o : ((List<Object>) node)) {
						double d = evaluate(context, o, Float.MAX_VALUE);
						if (d < minnr) {
							minnr = d;
							min = o;
						}
					}
				} else {
					double d = evaluate(context, node, Float.MAX_VALUE);
					if (d < minnr) {
						minnr = d;
						min = node;
					}
				}
			}

			return min;
		}
	}

	private class ValueOrDefault implements Function {

		public Object call(Context context, List args) throws FunctionCallException {
			// size is the index of the last argument, the fallback. It is returned even when it is
			// null or empty. With no arguments the result is null.
			int size = args.size() - 1;
			if (size < 0) {
				return null;
			}
			for (int i = 0; i < size; i++) {
				Object o = args.get(i);
				// An empty nodeset counts as missing. An empty string does not, so ("", "x")
				// returns "".
				if (o instanceof Collection && ((Collection<Object>)o).isEmpty()) {
					o = null;
				}
				if (o != null) {
					return o;
				}
			}
			return args.get(size);
		}
	}

	private class If implements Function {

		public Object call(Context context, List args) throws FunctionCallException {
			// Arguments are read as (test, value) pairs, and an unpaired last argument is the
			// default. With an even count and no true test, the result is null. Tests follow XPath
			// boolean(): an empty nodeset is false and a non-empty string is true.
			for (Iterator<Object> it = args.iterator(); it.hasNext();) {
				Object o = it.next();
				if (!it.hasNext()) {
					return o;
				}
				if (BooleanFunction.evaluate(o, context.getNavigator())) {
					return it.next();
				} else {
					it.next();
				}
			}
			return null;
		}
	}

	private class Distinct implements Function {

		public Object call(Context context, List args) throws FunctionCallException {
			// Items are compared by string value, so a node and a string with the same text are
			// duplicates; the first one seen is kept.
			HashSet<String> check = new HashSet<String>();
			List result = new ArrayList();
			for (Object node : args) {
				if (node instanceof List) {
					for (Object o : (List) node) {
						if (check.add(toString(o))) {
							result.add(o);
						}
					}
				} else if (check.add(toString(node))) {
					result.add(node);
				}
			}
			return result;
		}

		private String toString(Object node) {
			if (node instanceof Content) {
				// For an Element this is the concatenated text of all its descendants.
				return ((Content)node).getValue();
			} else if (node instanceof Attribute) {
				return ((Attribute)node).getValue();
			} else {
				return String.valueOf(node);
			}
		}
	}

	private class GetTranslated implements Function {

		private final boolean isDefault;

		private GetTranslated(boolean isDefaultFunction) {
			this.isDefault = isDefaultFunction;
		}

		public Object call(Context context, List args) throws FunctionCallException {
			if (args.size() != 2) {
				throw new FunctionCallException("getTranslated" + (isDefault ? "Default" : "") + " must have exactly two parameters");
			}

			Object source = args.get(0);
			LocaleMap<Element> translations = null;
			Object el = null;
			// With several nodes, each element, or each attribute's parent, is itself a
			// translation keyed by xml:lang. A one-item list is handled like a single node.
			if (source instanceof List) {
				List list = (List)source;
				if (list.isEmpty()) {
					return source;
				} else if (list.size() > 1) {
					translations = new LocaleMap<Element>();
					for (Object o : ((List) source)) {
						Element elem = null;
						if (o instanceof Attribute) {
							elem = ((Attribute)o).getParent();
						} else if (o instanceof Element) {
							elem = (Element)o;
						} else {
							continue;
						}

						String lang = elem.getAttributeValue("lang", Namespace.XML_NAMESPACE);
						if (lang == null) {
							translations.put(null, elem);
						} else {
							translations.put(StringHelper.parseLocale(lang), elem);
						}
					}
				} else {
					el = list.get(0);
				}
			} else {
				el = source;
			}

			if (translations == null) {
				Element elem = null;
				if (el instanceof Attribute) {
					elem = ((Attribute)el).getParent();
				} else if (el instanceof Element) {
					elem = (Element)el;
				} else {
					return source;
				}

				// Unless the element has atoms:translate="true", the source is returned unchanged.
				if (!"true".equals(elem.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE))) {
					return source;
				}

				translations = new LocaleMap<Element>();
				// getChildren(name) matches children with this local name in no namespace.
				for (Element element : (List<Element>)elem.getChildren(elem.getName())) {
					String lang = element.getAttributeValue("lang", Namespace.XML_NAMESPACE);
					if (lang == null) {
						translations.put(null, element);
					} else {
						translations.put(StringHelper.parseLocale(lang), element);
					}
				}
			}

			// With no candidate translations, the source is returned unchanged.
			if (translations.isEmpty()) {
				return source;
			}

			Object locObj = args.get(1);
			Locale locale;
			if (locObj == null) {
				locale = null;
			} else if (locObj instanceof Locale) {
				locale = (Locale)locObj;
			} else if (locObj instanceof String) {
				locale = StringHelper.parseLocale((String)locObj);
			} else {
				// Any other value, such as a nodeset, is turned into text before being parsed as a
				// locale.
				locale = StringHelper.parseLocale(JDomHelper.toString(locObj));
			}

			// The order is: the translation without xml:lang, then the one for locale, then
			// whichever entry the map's iterator yields first.
			if (isDefault) {
				source = translations.get(null);
				if (source == null) {
					source = translations.get(locale);
					if (source == null) {
						source = ((Map.Entry) translations.iterator().next()).getValue();
					}
				}
				return source;
			}

			return translations.get(locale);
		}
	}

	private class GetColor implements Function {

		public Object call(Context context, List args) throws FunctionCallException {
			int s = args.size();
			if (s < 1 || s > 2) {
				throw new FunctionCallException("getColor must have one or two parameters");
			}

			Object locObj = args.get(0);
			Element elem = null;
			// From a nodeset, the first element is used; with no element the result is null.
			if (locObj instanceof Element) {
				elem = (Element)locObj;
			} else if (locObj instanceof List) {
				for (Object o : (List)locObj) {
					if (o instanceof Element) {
						elem = (Element)o;
						break;
					}
				}
			}
			if (elem == null) {
				return null;
			}

			// Only the low 8 bits of each channel are kept, so 256 becomes 0. For r=255, g=128,
			// b=0 the result is 0xFF8000, which is 16744448.
			int color = (StringHelper.parseInt(elem.getAttributeValue("r"), 0) & 0xFF) << 16 |
			            (StringHelper.parseInt(elem.getAttributeValue("g"), 0) & 0xFF) << 8 |
			            (StringHelper.parseInt(elem.getAttributeValue("b"), 0) & 0xFF);

			if (s == 2 && BooleanFunction.evaluate(args.get(1), context.getNavigator())) {
				// Alpha fills the top byte, so a=255 makes the int negative: 0xFF8000 becomes
				// 0xFFFF8000, which is -32768.
				color |= (StringHelper.parseInt(elem.getAttributeValue("a"), 0) & 0xFF) << 24;
			}

			return color;
		}
	}

	private class Invoke implements Function {

		public Object call(Context context, List args) throws FunctionCallException {
			if (args.size() < 2) {
				throw new FunctionCallException("invoke must have at least two parameters");
			} else if (args.size() > 2) {
				throw new FunctionCallException("invoke does not support (yet) methods with parameters");
			}

			Object locObj = args.get(1);
			// The method name must be an XPath string value; a node holding the name is rejected.
			if (!(locObj instanceof String)) {
				throw new FunctionCallException("The second parameter of invoke must be of type text");
			}
			String methodName = (String)locObj;
			Object object = args.get(0);

			Method method = null;
			try {
				// getMethod finds only public methods, including inherited ones, and here only
				// those with no parameters.
				method = object.getClass().getMethod(methodName);
			} catch (NoSuchMethodException e) {
				throw new FunctionCallException("Method " + methodName + " not found in class " + object.getClass(), e);
			}

			try {
				// The result goes back to XPath as returned; a void method yields null and
				// primitives come back boxed.
				return method.invoke(object);
			} catch (IllegalArgumentException e) {
				throw new FunctionCallException("Cannot invoke method " + methodName + " in class " + object.getClass(), e);
			} catch (IllegalAccessException e) {
				throw new FunctionCallException("Cannot invoke method " + methodName + " in class " + object.getClass(), e);
			} catch (InvocationTargetException e) {
				throw new FunctionCallException("Cannot invoke method " + methodName + " in class " + object.getClass(), e);
			}
		}
	}
}
