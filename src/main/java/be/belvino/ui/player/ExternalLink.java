/*
 * Edits one href attribute through a text field: load copies the attribute into the field, save
 * writes the trimmed text back or removes the attribute, and copyContent copies it between two
 * elements without using the field. The editable and enabled flags are kept in fields and passed
 * on to the text field.
 */
package be.belvino.ui.player;

import be.belvino.atoms.Params;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

import org.jdom.Element;

/**
 * Link to an outside address, stored as the href attribute. AnyLink offers it as "Externe".
 */
public final class ExternalLink extends AbstractLink
{
	private final JTextField field;

	/**
	 * Own flags, returned by isEditable and isEnabled instead of the panel's state.
	 */
	private boolean editable = true;
	private boolean enabled = true;

	public ExternalLink()
	{
		super(new BorderLayout());
		add(field = new JTextField(24), BorderLayout.CENTER);
		setBorder(new BevelBorder(BevelBorder.LOWERED));
	}

	public void setParams(Params params)
	{
	}

	public void load(Params params, Element e)
	{
		// A null element clears the field.
		field.setText(e == null ? null : e.getAttributeValue("href"));
	}

	/**
	 * A blank address removes href.
	 */
	public Element save(Element e)
	{
		String href = StringHelper.getStringTrimOrNull(field.getText());
		if (href == null)
			e.removeAttribute("href");
		else
			e.setAttribute("href", href);
		return e;
	}

	public void copyContent(Element esrc, Element edest)
	{
		// Nothing is copied when either element is null.
		if (esrc != null && edest != null)
			JDomHelper.setAttribute(edest, "href", esrc.getAttributeValue("href"));
	}

	public boolean isFilled()
	{
		return StringHelper.getStringTrimOrNull(field.getText()) != null;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setEditable(boolean tf)
	{
		editable = tf;
		field.setEditable(tf);
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean tf)
	{
		enabled = tf;
		field.setEnabled(tf);
	}

	public void setToolTipText(String text)
	{
		super.setToolTipText(text);
		field.setToolTipText(text);
	}

	public void setFont(Font font)
	{
		super.setFont(font);
		// The panel constructor can call setFont before field is assigned, hence the null check.
		if (field != null) field.setFont(font);
	}
}
