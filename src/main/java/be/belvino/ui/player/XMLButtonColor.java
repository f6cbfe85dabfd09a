/*
 * A button that holds a color, opens a JColorChooser when clicked and shows the chosen color. The
 * color is read from and written to XML as r, g, b and a attributes, plus six hex digits as text.
 * init registers the button as its own listener, which every constructor relies on.
 */
package be.belvino.ui.player;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

import org.jdom.Element;

public class XMLButtonColor extends JButton implements XMLContent, ActionListener
{
	/* couleur */
	private Color color;
	
	public XMLButtonColor()
	{
		super(" ");
		this.color = Color.BLACK;
		this.init();
	}

	public XMLButtonColor(Icon icon)
	{
		super(icon);
		this.color = Color.BLACK;
		this.init();
	}

	public XMLButtonColor(String text)
	{
		super(text);
		this.color = Color.BLACK;
		this.init();
	}

	public XMLButtonColor(Action a)
	{
		super(a);
		this.color = Color.BLACK;
		this.init();
	}

	public XMLButtonColor(String text, Icon icon)
	{
		super(text, icon);
		this.color = Color.BLACK;
		this.init();
	}
	
	public Color getColor()
	{
		return this.color;
	}
	public void setColor(Color c)
	{
		// Null becomes black. A button with blank text, like the default " ", shows the color as
		// its background; any other text is drawn in that color.
		this.color = (c != null) ? c : Color.BLACK;
		String s = this.getText();
		if(s == null || s.trim().length() == 0)
			this.setBackground(this.color);
		else
			this.setForeground(this.color);
	}
	
	/* initialiser */
	public void init()
	{
		this.addActionListener(this);
	}
	
	/* chargement via xml */
	public static Color load(Element e)
	{
		// A missing or non-numeric attribute, or a component outside 0-255 that makes the Color
		// constructor throw, yields black.
		try
		{
			int r = Integer.parseInt(e.getAttributeValue("r"));
			int g = Integer.parseInt(e.getAttributeValue("g"));
			int b = Integer.parseInt(e.getAttributeValue("b"));
			int a = Integer.parseInt(e.getAttributeValue("a"));
			return new Color(r, g, b, a);
		}
		catch(Exception err)
		{
			return Color.BLACK;
		}
	}
	@Override
	public void loadXML(Element e)
	{
		this.setColor(load(e));
	}

	/* sauvegarde via xml */
	public static void save(Element e, Color color)
	{
		// sauvegarder la couleur RGB et ARGB
		try
		{
			e.getContent().clear();
			e.setAttribute("r", String.valueOf(color.getRed()));
			e.setAttribute("g", String.valueOf(color.getGreen()));
			e.setAttribute("b", String.valueOf(color.getBlue()));
			e.setAttribute("a", String.valueOf(color.getAlpha()));
			// alpha forcé pour toujours obtenir 8 chiffres hexadécimaux
			String t = Integer.toHexString(color.getRGB() | 0xFF000000);
			e.addContent(t.substring(2, t.length()));
		}
		catch(Exception err)
		{
			e.setAttribute("r", "0");
			e.setAttribute("g", "0");
			e.setAttribute("b", "0");
			e.setAttribute("a", "255");
		}
	}
	@Override
	public void saveXML(Element e)
	{
		save(e, this.color);
	}
	@Override
	public void saveXML(Element e, boolean whenCanceled)
	{
		save(e, this.color);
	}
	
	/* à la demande d'action */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if(e.getSource() == this)
			{
				// The chooser returns null when cancelled, and the current color is then kept.
				Color color = JColorChooser.showDialog(this, this.getText(), this.color);
				if(color != null)
					this.setColor(color);
			}
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}
}
