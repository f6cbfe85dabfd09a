package be.belvino.xml.ui.player;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * One field of a v1 template form. template is the template's item element, element the data
 * element the field edits (null when the item has no tag: nothing is written back).
 */
abstract class Item
{
	final Element template;
	final Element element;

	Item(Element template, Element element)
	{
		this.template = template;
		this.element = element;
	}

	abstract JComponent getComponent();

	/**
	 * Writes the field's value back into element.
	 */
	abstract void get();

	/**
	 * Builds the item of the template's type over data and registers it in the form's maps, so
	 * that XmlForm.save and delete find it. parent is the data element that holds data, siblings
	 * the data elements of parent not yet claimed by an item.
	 */
	static JComponent create(XmlForm form, Element template, Element parent, Element data, ArrayList siblings, boolean editable)
			throws ParseException, JDOMException, IOException
	{
		String type = template.getAttributeValue("type");
		Item item;

		if ("string".equals(type))
			item = new ItemString(template, data, editable);
		else if ("integer".equals(type) || "float".equals(type))
		{
			ItemString number = new ItemString(template, data, editable);
			number.field.setHorizontalAlignment(SwingConstants.RIGHT);
			item = number;
		}
		else if ("plain".equals(type))
			item = new ItemPlain(template, data, editable);
		else if ("html".equals(type))
			item = new ItemHtml(form, template, data, editable);
		else if ("label".equals(type))
			item = new ItemLabel(template, data);
		else if ("check".equals(type))
			item = new ItemCheck(template, data, editable);
		else if ("date".equals(type) || "time".equals(type))
			item = new ItemDate(template, data, editable);
		else if ("radio".equals(type))
		{
			// The buttons of one choice share a single data element, the first with their tag; an
			// empty one that the form added for a later button is dropped.
			if (data != null && parent != null)
			{
				Element first = parent.getChild(data.getName());
				if (first != null && first != data)
				{
					if (data.getContent().isEmpty() && data.getAttributes().isEmpty())
						data.detach();
					data = first;
				}
			}
			item = new ItemRadio(form, template, data, editable);
		}
		else if ("select".equals(type))
			item = new ItemSelect(template, data, editable);
		else if ("mm".equals(type))
			item = new ItemMM(form, template, data, editable);
		else if ("url".equals(type))
			item = new ItemURL(form, template, data, editable);
		else if ("link".equals(type))
			item = new ItemLink(form, template, data, editable);
		else if ("mail".equals(type))
			item = new ItemMail(template, data, editable);
		else if ("group".equals(type))
			item = new ItemGroup(form, template, parent, data, siblings);
		else if ("optional".equals(type))
			item = new ItemOptional(form, template, parent, data, siblings, editable);
		else
			throw new IOException("invalid item type " + type);

		// Some items build a new component on each call, so it is asked for once.
		JComponent component = item.getComponent();
		if (data != null)
		{
			form.componentsToElements.put(component, data);
			ArrayList items = (ArrayList)form.elementsToItems.get(data);
			if (items == null)
				form.elementsToItems.put(data, items = new ArrayList());
			items.add(item);
		}
		return component;
	}
}
