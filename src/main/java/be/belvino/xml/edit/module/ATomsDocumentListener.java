package be.belvino.xml.edit.module;

/**
 * Receives a method name and an idc each time a document changes.
 */
public interface ATomsDocumentListener {

    void documentChanged(String method, int idc);

}
