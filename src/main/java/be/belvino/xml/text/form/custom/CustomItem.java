/*
 * Abstract base for form items that place any given Swing component inside a Form.
 */
package be.belvino.xml.text.form.custom;

import be.belvino.xml.text.Form;

import javax.swing.JComponent;

public abstract class CustomItem extends Form.Item
{
    public CustomItem(Form textArea, JComponent c)
    {
        textArea.super(textArea, c);
    }
}
