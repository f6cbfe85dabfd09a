/*
 * Binds a JDOM data document to a Swing form laid out from a JDOM template. The constructor keeps
 * the given data when its root has content and otherwise generates default data from the template.
 * It then runs load, which walks template zones and items, pairs each tagged item with the next
 * unclaimed data element of that name, and passes both to Item.create. The maps elementsToItems
 * and componentsToElements link data elements to items and components. delete and get(Component)
 * read these maps, and save walks the data tree calling get on every registered item before
 * returning the same data document.
 */
package be.belvino.xml.ui.player;

import be.belvino.xml.text.Toolbar;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

final class XmlForm
{
	/**
	 * Pixels per template grid unit: a zone with width 10 becomes a 240-pixel-wide panel, and item
	 * x, y, width and height are scaled the same way.
	 */
	static final int GRID_SCALE = 24;

	private final boolean editable;

	final Toolbar toolbar;

	private JComponent component;

	private Document template, data;

	/**
	 * Button groups keyed by radio type, optionally suffixed with an ancestor's hash code;
	 * getButtonGroup creates each one on first request.
	 */
	private HashMap groups;
	/**
	 * Maps a data Element to an ArrayList of Item objects; get casts both, so entries must hold
	 * those types.
	 */
	HashMap elementsToItems;
	/**
	 * Maps a Swing Component to the data Element it edits; delete removes entries and
	 * get(Component) reads them.
	 */
	HashMap componentsToElements;

	public XmlForm(Toolbar toolbar, Document template, Document data, boolean editable) throws Exception
	{
		this.toolbar = toolbar;

		this.template = template;
		this.editable = editable;

		groups = new HashMap();
		elementsToItems = new HashMap();
		componentsToElements = new HashMap();

		// Data whose root has no content counts as absent and is replaced by generated defaults.
		if (data != null && data.getRootElement().getContent().size() > 0)
		{
			this.data = data;
		}
		else
		{
			this.data = create();
		}

		Element rootTemplate = template.getRootElement();
		Element rootData = this.data.getRootElement();

		// A copy of the root's children, from which load removes each element as an item claims
		// it, so two items with the same tag get two different elements in document order.
		ArrayList list = new ArrayList(rootData.getChildren());

		elementsToItems.clear();
		componentsToElements.clear();

		// create is true, so items with no matching element get a new empty one added to the data.
		component = load(rootTemplate, rootData, list, true);
	}

	JComponent getComponent()
	{
		return component;
	}

	/**
	 * Returns the group shared by radio items of one type under one tagged ancestor, so same-typed
	 * radios in separate tagged subtrees stay independent.
	 */
	ButtonGroup getButtonGroup(Element element, String typ)
	{
		// find the nearest ancestor that carries a tag
		while (element != null)
		{
			// The element itself is skipped because the search starts at its parent.
			element = element.getParentElement();
			if (element != null && element.getAttributeValue("tag") != null)
			{
				break;
			}
		}
		// With no tagged ancestor the key is the bare type, shared across the whole form.
		if (element != null)
		{
			typ = typ + "." + element.hashCode();
		}

		ButtonGroup group = (ButtonGroup)groups.get(typ);
		if (group == null)
		{
			groups.put(typ, group = new ButtonGroup());
		}

		return group;
	}

	/**
	 * Builds default data under parent from a template node: zones recurse into their items and
	 * groups into their zone, group items recurse into a new tagged child when they have a tag,
	 * and other tagged items except optional ones add one element holding their initial value.
	 */
	void generate(Element template, Element parent)
	{
		String type, tag;

		String name = template.getName();

		if (name.equals("zone"))
		{
			Element element;

			Iterator iterator = template.getChildren("item").iterator();
			while (iterator.hasNext())
			{
				element = (Element)iterator.next();

				generate(element, parent);
			}
		}
		else if (name.equals("group"))
		{
			generate(template.getChild("zone"), parent);
		}
		else if (name.equals("item"))
		{
			type = template.getAttributeValue("type");
			tag = template.getAttributeValue("tag");
			if (type.equals("group"))
			{
				if (tag != null)
				{
					// parent is reassigned so nested items land inside the new element.
					parent.addContent(parent = new Element(tag));
				}

				generate(template.getChild("group"), parent);
			}
			else if (tag != null && (!type.equals("optional")))
			{
				Date date;
				Element element;

				element = new Element(tag);

				boolean isNull = (template.getAttributeValue("null").equals("true"));

				String value = template.getAttributeValue("value");

				if ((type.equals("check")))
				{
					element.setAttribute("boolean", template.getAttributeValue("selected"));
				}
				else if (type.equals("date") || type.equals("time"))
				{
					if (!isNull)
					{
						// Both the current time in milliseconds and its text are stored, with the
						// template's text used as the SimpleDateFormat pattern.
						element.setAttribute("ms", String.valueOf((date = new Date(System.currentTimeMillis())).getTime()));

						element.addContent(new SimpleDateFormat(template.getTextNormalize()).format(date));
					}
				}
				else if (type.equals("radio"))
				{
					// Only the first selected radio for a tag creates an element; later radios for
					// the same tag find it under parent and are dropped.
					if (value != null && template.getAttributeValue("selected").equals("true") && parent.getChild(tag) == null)
					{
						element.addContent(value);
					}
					else
					{
						element = null;
					}
				}
				else if (type.equals("mm") || type.equals("url") || type.equals("link") || type.equals("mail"))
				{
					// these types start out as an empty element
				}
				else if (type.equals("select"))
				{
					if (value != null)
					{
						element.addContent(value);
					}
				}
				else if (type.equals("string") || type.equals("plain") || type.equals("html") || type.equals("label")
						|| type.equals("integer") || type.equals("float"))
				{
					String text = template.getTextNormalize();
					if (text.length() > 0)
					{
						element.addContent(text);
					}
				}
				else
				{
					// Unknown types produce nothing.
					element = null;
				}
				if (element != null)
				{
					parent.addContent(element);
				}
			}
		}
	}

	Document create()
	{
		Element root = template.getRootElement();

		Element parent = new Element(root.getAttributeValue("tag"));
		generate(root, parent);

		return new Document(parent);
	}

	/**
	 * Builds the Swing tree for a template node: zones become null-layout panels holding
	 * positioned item components, and items claim a data element from items and hand off to
	 * Item.create.
	 */
	JComponent load(Element template, Element parent, ArrayList items, boolean create) throws ParseException, JDOMException, IOException
	{
		if (template.getName().equals("zone"))
		{
			JComponent component = new JPanel(null);

			component.setSize(GRID_SCALE * Integer.parseInt(template.getAttributeValue("width")), GRID_SCALE
					* Integer.parseInt(template.getAttributeValue("height")));

			component.setPreferredSize(component.getSize());

			Element element;

			Iterator iterator = template.getChildren("item").iterator();
			while (iterator.hasNext())
			{
				element = (Element)iterator.next();

				JComponent item = load(element, parent, items, create);
				if (item != null)
				{
					component.add(item);
					item.setBounds(GRID_SCALE * Integer.parseInt(element.getAttributeValue("x")), GRID_SCALE
							* Integer.parseInt(element.getAttributeValue("y")), GRID_SCALE
							* Integer.parseInt(element.getAttributeValue("width")), GRID_SCALE
							* Integer.parseInt(element.getAttributeValue("height")));
				}
			}
			// When not creating, an empty zone yields null so the caller leaves it out.
			if (create || component.getComponentCount() > 0)
			{
				return component;
			}
		}
		else if (template.getName().equals("item"))
		{
			String tag = template.getAttributeValue("tag");

			Element element = null;

			if (tag != null)
			{
				int i, n = items.size();
				for (i = 0; i < n; i++)
				{
					element = (Element)items.get(i);

					if (element.getName().equals(tag))
					{
						items.remove(i);

						break;
					}
				}

				// i reaches n only when no element matched; element then holds the last one
				// examined and is replaced or ignored.
				if (i >= n)
				{
					if (create)
					{
						parent.addContent(element = new Element(tag));
					}
					else
					{
						// Without create, a missing element drops the whole item.
						return null;
					}
				}
			}
			return Item.create(this, template, parent, element, items, editable);
		}
		else
		{
			// Only zone and item nodes are accepted.
			throw new IOException("invalid tag " + template.getName());
		}
		return null;
	}

	/**
	 * Depth-first over the data tree: each element's registered items get their get() call before
	 * its children are visited.
	 */
	private void get(Element parent)
	{
		ArrayList a = (ArrayList)elementsToItems.get(parent);

		if (a != null)
		{
			int i, n = a.size();
			for (i = 0; i < n; i++)
			{
				((Item)a.get(i)).get();
			}
		}
		Element element;

		Iterator iterator = parent.getChildren().iterator();
		while (iterator.hasNext())
		{
			element = (Element)iterator.next();

			get(element);
		}
	}

	/**
	 * Undoes a component and all its descendants: each mapped element is detached from the data
	 * and its items unregistered, so save no longer reaches them.
	 */
	void delete(Component component)
	{
		Element element = (Element)componentsToElements.remove(component);
		if (element != null)
		{
			element.detach();
			elementsToItems.remove(element);
		}
		if (component instanceof Container)
		{
			Container container = ((Container)component);
			int i, n = container.getComponentCount();
			for (i = 0; i < n; i++)
			{
				delete(container.getComponent(i));
			}
		}
	}

	/**
	 * Collects the elements mapped to the component and to its direct children only; grandchildren
	 * are not searched.
	 */
	ArrayList get(Component component)
	{
		ArrayList list = new ArrayList();

		Element element = (Element)componentsToElements.get(component);

		if (element != null)
		{
			list.add(element);
		}

		if (component instanceof Container)
		{
			Container container = (Container)component;

			int i, n = container.getComponentCount();
			for (i = 0; i < n; i++)
			{
				element = (Element)componentsToElements.get(container.getComponent(i));
				if (element != null)
				{
					list.add(element);
				}
			}
		}
		return list;
	}

	/**
	 * Returns the same data document the form holds, after its items have run get.
	 */
	public Document save()
	{
		get(data.getRootElement());

		return data;
	}
}
