/*
 * Variable access that also supplies a JDOM document and a relative element.
 */
package be.belvino.parser;

import org.jdom.Document;
import org.jdom.Element;

public interface VariableSetWithDocument extends VariableSet {

    Document getDocument() throws Exception;

    Element getRelativeElement()  throws Exception;
}
