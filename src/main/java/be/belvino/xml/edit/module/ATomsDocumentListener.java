package be.belvino.xml.edit.module;

/**
 * Receives a module code and an idd each time a document changes.
 */
public interface ATomsDocumentListener {

    void documentChanged(String code, int idd);

}
