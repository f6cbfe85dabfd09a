/*
 * An attribute node in the editor's parsed XML tree. It sits under an element Boundary and holds
 * an AttributeName child and, once one is attached, an AttributeValue child. add records those two
 * children as they are linked in, so getName, checkNamespace and completion can reach them.
 * setError copies an accepted error down to both children so the whole attribute is colored alike.
 * Completion is answered by the enclosing Boundary using this attribute's current name and value,
 * and save produces no JDOM node of its own.
 */
package be.belvino.util.swing.editor.xml;

import be.belvino.util.swing.editor.StyleDef;
import be.belvino.util.swing.editor.xml.dtd.DTDAttribute;

import java.awt.Color;
import java.util.List;

//===============================================================================================

public final class Attribute extends Parent
{
 static final Color FOREGROUND = new Color(0,200,0);
 static final StyleDef STYLE = StyleDef.DEFAULT.setForegound(FOREGROUND).setBold(true);

 /**
  * Set by add when the name child is linked in, and null before that; value follows the same rule.
  */
 AttributeName name;
 AttributeValue value;
 DTDAttribute dta;

 Attribute(Structure structure,Boundary parent,int start,int end,String error)
 {
  super(structure,parent,start,end,error);
 }

//-----------------------------------------------------------------------------------------------

 public boolean setError(short error,String message)
 {
  // Children are updated only when this node accepted the error, which means it is strictly more
  // severe than what it had; a rejected error stops here.
  if (!super.setError(error,message))return false;

  if (name!=null)name.setError(error,message);
  if (value!=null)value.setError(error,message);

  return true;
 }

//-----------------------------------------------------------------------------------------------

 public String getName()
 {
  // Requires the name child to have been added, because name is dereferenced without a check.
  return name.getPrefixedName();
 }

 public String getValue()
 {
  return value==null?null:value.value;
 }

//-----------------------------------------------------------------------------------------------

 @Override void add(Content content)
 {
  super.add(content);

  // If a second child of the same kind is added, its reference replaces the earlier one; any other
  // kind of content is handled only by the superclass.
  if (content instanceof AttributeName)name=(AttributeName)content;
  else if (content instanceof AttributeValue)value=(AttributeValue)content;
 }

//-----------------------------------------------------------------------------------------------

 String getType()
 {
  return "attribute";
 }

//-----------------------------------------------------------------------------------------------

 String checkNamespace(Element element)
 {
  // Unprefixed names and prefixes starting with "xml" need no declaration, and null means no
  // error. For example, xmlns:a has prefix "xmlns" and passes here.
  if (name.prefix==null || name.prefix.startsWith("xml"))return null;

  if (element.findNamespace(name.prefix)!=null)return null;

  return "namespace not found xmlns:"+name.prefix;
 }

//-----------------------------------------------------------------------------------------------

 boolean isEndSticky()
 {
  return true;
 }

 boolean isStartSticky()
 {
  return true;
 }

 StyleDef getDefaultStyle()
 {
  return STYLE;
 }

//-----------------------------------------------------------------------------------------------

 @SuppressWarnings("unchecked")
 List completion(final int left,final int right)
 {
  // The cast relies on attributes always being built with a Boundary parent, as the constructor's
  // signature requires.
  Boundary parent=(Boundary)this.parent;
  String name=null,value=null;

  if (this.name!=null)name=this.name.getPrefixedName();
  if (this.value!=null)value=this.value.value;

  // Passes this attribute's own span rather than left/right, and selects that span when
  // suggestions exist, so a chosen suggestion replaces the whole attribute.
  final List list=parent.completion(this.start,this.end,name,value);

  if (list!=null && !list.isEmpty())structure.select(this.start,this.end);

  return list;
 }

//-----------------------------------------------------------------------------------------------

 org.jdom.Content save(boolean force)
 {
  return null;
 }

//===============================================================================================
}
