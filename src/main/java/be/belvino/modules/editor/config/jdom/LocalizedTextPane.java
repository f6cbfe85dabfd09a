/*
 * Binds a JEditorPane, wrapped in a scroll pane, as a localized text value with weight 1.
 */
package be.belvino.modules.editor.config.jdom;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import org.jdom.Element;

public final class LocalizedTextPane extends LocalizedTextComponent
{

	public LocalizedTextPane(JEditorPane field, Element element)
	{
		super(field, new JScrollPane(field), element, 1);
	}

}
