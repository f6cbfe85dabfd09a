/*
 * Password form item: a fresh JPasswordField passed to TextOrPassword with the input type
 * password.
 */
package be.belvino.xml.text.form.html;

import be.belvino.xml.text.Form;

import javax.swing.JPasswordField;

import org.jdom.Element;

public final class Password extends TextOrPassword 
{
    public Password(Form textArea, Element element)
    {
        super(textArea, element, new JPasswordField(), "password");
    }
}
