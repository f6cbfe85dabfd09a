/*
 * Radio button form item, built on CheckBoxOrRadio with a new JRadioButton and the type radio.
 */
package be.belvino.xml.text.form.html;

import be.belvino.xml.text.Form;

import javax.swing.JRadioButton;

import org.jdom.Element;

public final class Radio extends CheckBoxOrRadio {

    public Radio(Form form,Element elem) {
        super(form,elem,new JRadioButton(),"radio");
    }

}
