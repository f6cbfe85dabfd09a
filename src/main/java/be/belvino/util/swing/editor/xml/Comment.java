/*
 * An XML comment node and its text. It validates the text with JDOM's Verifier only when the
 * parser gave no error. save turns it into a JDOM Comment after the Structure converts entities in
 * the text. It is never sticky, so an offset exactly at its start or end is not inside it.
 */
package be.belvino.util.swing.editor.xml;

import be.belvino.util.swing.editor.StyleDef;

import java.awt.Color;

import org.jdom.Verifier;

//===============================================================================================

final class Comment extends Content
{
 static final Color FOREGROUND = new Color(0,163,0);
 static final StyleDef STYLE = StyleDef.DEFAULT.setForegound(FOREGROUND).setItalic(true);

 final String text;

//-----------------------------------------------------------------------------------------------

 Comment(Structure structure,Parent parent,int start,int end,String text,String error)
 {
  super(structure,parent,start,end,error);

  // When an error was passed in, the constructor already set it at ERROR_XML. A second ERROR_XML
  // call would be rejected as not more severe, so the check is skipped.
  if (error==null)setError(ERROR_XML,Verifier.checkCommentData(text));

  this.text=text;
 }

//-----------------------------------------------------------------------------------------------

 String getType()
 {
  return "comment";
 }

//-----------------------------------------------------------------------------------------------

 boolean isEndSticky()
 {
  return false;
 }

 boolean isStartSticky()
 {
  return false;
 }

 StyleDef getDefaultStyle()
 {
  return STYLE;
 }

//-----------------------------------------------------------------------------------------------

 org.jdom.Content save(boolean force)
 {
  return new org.jdom.Comment(structure.convertEntities(text));
 }

//===============================================================================================
}
