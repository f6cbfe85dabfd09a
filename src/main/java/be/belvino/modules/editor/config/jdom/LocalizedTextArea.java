/*
 * Wraps a JTextArea in a scroll pane as a localized text value, with weight 1 when the area has no
 * fixed row count and 0 otherwise.
 */
package be.belvino.modules.editor.config.jdom;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdom.Element;

public final class LocalizedTextArea extends LocalizedTextComponent
{
	public LocalizedTextArea(JTextArea field, Element element)
	{
		super(field, new JScrollPane(field), element, (field.getRows() <= 0) ? 1 : 0);
	}
}
