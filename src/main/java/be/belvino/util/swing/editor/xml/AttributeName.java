/*
 * The name part of an attribute, split into prefix and local name. It is checked with JDOM's
 * Verifier while being constructed, and any error is recorded through the Content constructor. A
 * bare "xmlns" is stored as prefix "xmlns" with an empty name, so AttributeValue treats it like
 * any xmlns:p declaration. Completion is forwarded to the owning Attribute, and propagate returns
 * true so errors climb to that attribute.
 */
package be.belvino.util.swing.editor.xml;

import be.belvino.util.swing.editor.StyleDef;

import java.awt.Color;
import java.util.List;

import org.jdom.Verifier;

//===============================================================================================

final class AttributeName extends Content
{
 static final Color FOREGROUND = new Color(160,128,0);
 static final StyleDef STYLE = StyleDef.DEFAULT.setForegound(FOREGROUND).setBold(true);

 final String prefix;
 final String name;

//-----------------------------------------------------------------------------------------------

 AttributeName(Structure structure,Attribute parent,int start,int end,String prefix,String name)
 {
  // check sees the raw arguments, before the bare-xmlns rewrite below.
  super(structure,parent,start,end,check(prefix,name));

  // A bare xmlns becomes prefix "xmlns" with name "". As a result AttributeValue passes "" as the
  // prefix to element.addNamespace.
  if (prefix==null && "xmlns".equals(name))
  {
   prefix="xmlns";
   name="";
  }

  this.prefix=prefix;
  this.name=name;
 }

//-----------------------------------------------------------------------------------------------

 private static String check(String prefix,String name)
 {
  // A missing local name is always an error, whatever the prefix.
  if (name==null)return "invalid attribute "+Element.toString(prefix,name);

  if ("xmlns".equals(name) && prefix==null)return null;

  if (prefix!=null)
  {
   // In xmlns:p the local part p is the prefix being declared, so it is checked under prefix
   // rules, not name rules.
   if (prefix.equals("xmlns"))return Verifier.checkNamespacePrefix(name);
   else if (prefix.equals("xml"))
   {
	// Only xml:space and xml:lang are accepted under the xml prefix; xml:base, for example, is
	// reported as invalid.
	if (name.equals("space")||name.equals("lang"))return null;
    return "invalid attribute "+Element.toString(prefix,name);
   }

   String error=Verifier.checkNamespacePrefix(prefix);
   if (error!=null)return error;
  }

  // The local name is checked with element-name rules, where null means valid.
  return Verifier.checkElementName(name);
 }

//-----------------------------------------------------------------------------------------------

 String getPrefixedName()
 {
  return Element.toString(prefix,name);
 }

 String getType()
 {
  return "attribute name";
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
  // The parent is the Attribute, whose completion in turn asks the enclosing Boundary.
  return parent.completion(left,right);
 }

//-----------------------------------------------------------------------------------------------

 org.jdom.Content save(boolean force)
 {
  return null;
 }

 boolean propagate()
 {
  return true;
 }

//===============================================================================================
}
