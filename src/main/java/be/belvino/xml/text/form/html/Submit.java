/*
 * Submit button form item: a ResetOrSubmit fixed to the type submit.
 */
package be.belvino.xml.text.form.html;

import be.belvino.xml.text.Form;

import org.jdom.Element;

public final class Submit extends ResetOrSubmit {

    public Submit(Form form,Element elem) {
        super(form,elem,"submit");
    }

}
