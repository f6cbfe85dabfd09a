/*
 * Single-line text input: a TextOrPassword item given a new JTextField and the type text.
 */
package be.belvino.xml.text.form.html;

import be.belvino.xml.text.Form;

import javax.swing.JTextField;

import org.jdom.Element;

public final class Text extends TextOrPassword {

    public Text(Form form,Element elem) {
        super(form,elem,new JTextField(),"text");
    }

}
