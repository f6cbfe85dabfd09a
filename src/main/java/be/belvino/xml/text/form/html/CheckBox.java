/*
 * Checkbox form item: a fresh JCheckBox bound to an input element of type checkbox.
 */
package be.belvino.xml.text.form.html;

import be.belvino.xml.text.Form;

import javax.swing.JCheckBox;

import org.jdom.Element;

public final class CheckBox extends CheckBoxOrRadio 
{
    public CheckBox(Form textArea, Element element)
    {
        super(textArea, element, new JCheckBox(), "checkbox");
    }
}
