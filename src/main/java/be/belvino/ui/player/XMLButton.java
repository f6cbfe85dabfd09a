/*
 * A button that carries a JDOM element as its payload. loadXML keeps a reference to the given
 * element, and saveXML copies that element's content and attributes into a target, replacing what
 * the target held. Every constructor starts with an empty element named "e".
 */
package be.belvino.ui.player;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

import org.jdom.Attribute;
import org.jdom.Comment;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.EntityRef;
import org.jdom.ProcessingInstruction;
import org.jdom.Text;

public class XMLButton extends JButton implements XMLContent
{
	/* l'élément xml */
	private Element element;
	
	public XMLButton()
	{
		super();
		this.element = new Element("e");
	}

	public XMLButton(Icon icon)
	{
		super(icon);
		this.element = new Element("e");
	}

	public XMLButton(String text)
	{
		super(text);
		this.element = new Element("e");
	}

	public XMLButton(Action a)
	{
		super(a);
		this.element = new Element("e");
	}

	public XMLButton(String text, Icon icon)
	{
		super(text, icon);
		this.element = new Element("e");
	}

	/* l'élément */
	public Element getElement()
	{
		return this.element;
	}
	public void setElement(Element e)
	{
		this.element = e;
	}
	
	/* chargement via xml */
	@Override
	public void loadXML(Element e)
	{
		this.element = e;
	}

	/* sauvegarde via xml */
	@Override
	public void saveXML(Element e)
	{
		// Skipping the case where the target is the held element matters: clearing it first would
		// wipe the source before copying.
		if(e != this.element)
		{
			e.getContent().clear();
			e.setAttributes(new ArrayList<Attribute>());
			// A null held element leaves the target emptied of content and attributes.
			if(this.element != null)
			{
				Iterator<Content> iit = (Iterator<Content>)this.element.getContent().iterator();
				while(iit.hasNext())
				{
					Content c = iit.next();
					// on ne copie que ces types de contenu
					if(c instanceof Element)
						e.addContent((Element)((Element)c).clone());
					else if(c instanceof Text)
						e.addContent((Text)((Text)c).clone());
					else if(c instanceof Comment)
						e.addContent((Comment)((Comment)c).clone());
					else if(c instanceof ProcessingInstruction)
						e.addContent((ProcessingInstruction)((ProcessingInstruction)c).clone());
					else if(c instanceof EntityRef)
						e.addContent((EntityRef)((EntityRef)c).clone());
				}
				Iterator<Attribute> ait = (Iterator<Attribute>)this.element.getAttributes().iterator();
				while(ait.hasNext())
					e.setAttribute((Attribute)ait.next().clone());
			}
		}
	}
	/**
	 * The cancel flag makes no difference; the element is saved as usual.
	 */
	@Override
	public void saveXML(Element e, boolean whenCanceled)
	{
		this.saveXML(e);
	}
}
