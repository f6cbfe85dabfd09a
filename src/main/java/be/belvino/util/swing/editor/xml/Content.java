/*
 * The abstract base of every node in the editor's parsed XML tree. Each node holds its text span
 * [start,end], its parent, and an error level with a message. The constructor links the node into
 * its parent before recording any error. setError only raises severity, keeps the worst error on
 * the shared Structure, and passes the error up for subclasses whose propagate returns true.
 * Subclasses supply stickiness, default style, type name, completion and JDOM conversion.
 * findContent uses stickiness to decide which node owns an offset, and getStyle and setHighlight
 * turn error level and marking into highlight styles.
 */
package be.belvino.util.swing.editor.xml;

import be.belvino.util.swing.editor.StyleDef;

import java.awt.Color;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.text.Style;

abstract class Content
{
 /**
  * Severity is ordered by value, NONE < DTD < XML, and every comparison below depends on that
  * order.
  */
 public static final short ERROR_NONE=0;
 public static final short ERROR_DTD=1;
 public static final short ERROR_XML=2;

 static final Color BACKGROUND_ERROR = new Color(0xf4d4d4);
 static final Color FOREGROUND_ERROR = new Color(0xff0000);
 static final Color FOREGROUND_DTD = new Color(0xffa000);

 static final Color BACKGROUND_MARKED = new Color(0xfcfdc0);
 static final Color BACKGROUND_DISABLED = Color.gray;

//-----------------------------------------------------------------------------------------------

 final Structure structure;
 final Parent parent;
 final int start;

 int end;
 short error=ERROR_NONE;
 String message;

//-----------------------------------------------------------------------------------------------

 Content(Structure structure,Parent parent,int start,int end,String error)
 {
  this.structure=structure;
  this.parent=parent;
  this.start=start;
  this.end=end;

  // The node is registered before subclass fields are set, so a parent's add override sees it
  // early, and the error set next can already propagate to that parent.
  if (parent!=null)parent.add(this);
  if (error!=null)setError(ERROR_XML,error);
 }

//-----------------------------------------------------------------------------------------------

 boolean propagate()
 {
  return false;
 }

 public boolean setError(short error,String message)
 {
  // Rejects a null message, an out-of-range level, or any level not strictly higher. A DTD error
  // followed by an XML error is replaced, while an XML error followed by a DTD error is ignored.
  if (message==null || error<=ERROR_NONE || error>ERROR_XML || error<=this.error)return false;

  this.error=error;
  this.message=message;

  // On equal severity the Structure keeps its first message.
  if (error>structure.error)
  {
   structure.error=error;
   structure.message=message;
  }

  if (propagate() && parent!=null)parent.setError(error,message);

  return true;
 }

//-----------------------------------------------------------------------------------------------

 public String toString()
 {
  return getClass().getName()+" "+start+"/"+end+", "+error;
 }

//===============================================================================================

 abstract boolean isStartSticky();

 abstract boolean isEndSticky();

 abstract StyleDef getDefaultStyle();

//-----------------------------------------------------------------------------------------------

 Content findContent(int offset)
 {
  // Both ends are inclusive here; stickiness then decides the edge offsets.
  if (offset<start || offset>end)return null;

  // A zero-width node is found at its one offset when it is sticky on either side.
  if (start==end && offset==start)
  {
   if (isStartSticky() || isEndSticky())return this;
   return null;
  }

  if (offset==start && !isStartSticky())return null;
  if (offset==end && !isEndSticky())return null;

  return this;
 }

 Content findContent(int left,int right)
 {
  return (start<=left && end>=right)?this:null;
 }

//-----------------------------------------------------------------------------------------------

 final Style getStyle(boolean hide)
 {
  // A marked node gets the marked background, which wins over the error background.
  boolean selected=!structure.marked.isEmpty() && structure.marked.contains(this);

  StyleDef style=getDefaultStyle();

  // XML errors color the text red and DTD errors orange, whatever the default foreground.
  if (error>=ERROR_XML)style=style.setForegound(FOREGROUND_ERROR);
  else if (error>=ERROR_DTD)style=style.setForegound(FOREGROUND_DTD);

  if (selected)style=style.setBackground(BACKGROUND_MARKED);
  else if (hide)style=style.setBackground(BACKGROUND_ERROR);

  return structure.highlight.getStyle(style);
 }

//-----------------------------------------------------------------------------------------------

 void setHighlight(boolean hide)
 {
  structure.highlight.setStyle(start,end-start,getStyle(hide));
 }

//-----------------------------------------------------------------------------------------------

 boolean hasError()
 {
  // Only ancestors are checked, not this node, and only XML-level errors count.
  Content p=parent;
  boolean error=false;

  while (p!=null && !error)
  {
   if (p.error>ERROR_DTD)error=true;
   p=p.parent;
  }

  return error;
 }

//-----------------------------------------------------------------------------------------------

 abstract String getType();

//-----------------------------------------------------------------------------------------------

 @SuppressWarnings("unchecked")
 List completion(final int left,final int right)
 {
  return null;
 }

//-----------------------------------------------------------------------------------------------

 boolean isDescendantOf(Content content)
 {
  if (content.structure!=this.structure)return false;

  // Starts at this node, so a node counts as its own descendant.
  Content parent=this;

  while (parent!=null)
  {
   if (parent==content)return true;
   parent=parent.parent;
  }

  return false;
 }

//-----------------------------------------------------------------------------------------------

 @SuppressWarnings("unchecked")
 Content getParent(Class type)
 {
  // Includes this node itself, so an Element asking for Element.class gets itself back.
  Content parent=this;

  while (parent!=null)
  {
   if (type.isInstance(parent))return parent;
   parent=parent.parent;
  }

  return null;
 }

//-----------------------------------------------------------------------------------------------

 void getErrors(LinkedHashSet<String> set)
 {
  // Only XML-level messages are collected. The set drops duplicates and keeps first-seen order.
  if (error==ERROR_XML)set.add(this.message);
 }

//-----------------------------------------------------------------------------------------------

 abstract org.jdom.Content save(boolean force);

//===============================================================================================
}
