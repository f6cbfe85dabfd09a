/*
 * Reset button form item: a ResetOrSubmit fixed to the type reset.
 */
package be.belvino.xml.text.form.html;

import be.belvino.xml.text.Form;

import org.jdom.Element;

public final class Reset extends ResetOrSubmit {

    public Reset(Form form,Element elem) {
        super(form,elem,"reset");
    }

}
