/*
 * Binds a single-line JTextField directly, without a scroll pane, as a localized text value with
 * weight 0.
 */
package be.belvino.modules.editor.config.jdom;

import javax.swing.JTextField;

import org.jdom.Element;

public final class LocalizedTextField extends LocalizedTextComponent
{

	public LocalizedTextField(JTextField field, Element element)
	{
		super(field, field, element, 0);
	}

}
