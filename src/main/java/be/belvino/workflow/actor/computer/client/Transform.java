/*
 * Lets the user edit the step's XSLT document in an XML editor dialog; a null result keeps the
 * current stylesheet.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.util.swing.EditXMLDialog;

import javax.swing.JDialog;

import org.jdom.Document;

public final class Transform extends be.belvino.workflow.actor.computer.Transform {

  public void edit(Object frame, Object graph) throws Exception {
    Document doc = EditXMLDialog.editXSLT((JDialog)frame, xslt);
    if(doc != null) xslt = doc;
  }

}
