/*
 * The root node of the tree: it spans offset 0 to end and has no parent. An error set on it is
 * also pushed to every top-level child. Completion offers the DTD's root element template when the
 * document lacks that root. saveDocument builds a JDOM Document from the top-level children,
 * rejecting invalid content unless forced. If no root element results, it adds one parsed from the
 * DTD's template.
 */
package be.belvino.util.swing.editor.xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

//===============================================================================================

public final class Document extends DocumentOrElement
{
//===============================================================================================

 Document(Structure structure,int end)
 {
  super(structure,null,0,end,null);
 }

//===============================================================================================

 public boolean setError(short error,String message)
 {
  if (!super.setError(error,message))return false;

  // Children that propagate call back into this method at the same level, which super.setError
  // rejects as not more severe, so the recursion stops.
  for (Content content : list)content.setError(error,message);

  return true;
 }

//-----------------------------------------------------------------------------------------------

 String getType()
 {
  return "document";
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

//-----------------------------------------------------------------------------------------------

 @SuppressWarnings("unchecked")
 List completion(final int left,final int right)
 {
  Element root=(Element)findFirst(Element.class);

  // Nothing is offered without a DTD, or when the first Element already carries the DTD's root
  // name.
  if (structure.dtd==null || (root!=null && root.getPrefixedName().equals(structure.dtd.getRoot())))return null;

  structure.select(start,end);

  List<Suggestion> list=new ArrayList<Suggestion>(1);
  list.add(new Suggestion(structure.dtd.getRoot(),structure.dtd.create(),start,end,Boundary.STYLE));

  return list;
 }

//-----------------------------------------------------------------------------------------------

 org.jdom.Content save(boolean force)
 {
  return null;
 }

//-----------------------------------------------------------------------------------------------

 org.jdom.Document saveDocument(boolean force) throws Exception
 {
  // DTD-level errors alone never block saving; XML-level errors do unless force is set.
  if (structure.error>ERROR_DTD && !force)throw new JDOMException("invalid document: "+structure.message);

  org.jdom.Document document=new org.jdom.Document();

  for (Content content : list)
  {
   if (content instanceof TextOrEntity)
   {
	// Whitespace-only text outside the root is always skipped. Other text is an error unless force
	// is set, in which case it is dropped too.
	if (((TextOrEntity)content).getText().trim().length()>0 && !force)
	 throw new JDOMException("text outside root element");
	continue;
   }
   else if (content instanceof Comment && force)continue;

   org.jdom.Content saved=content.save(force);
   if (saved==null)
   {
	// With force, content that cannot be saved is dropped instead of failing.
	if (!force)throw new JDOMException("invalid content "+content.toString());
   }
   else document.addContent(saved);
  }

  if (document.hasRootElement())return document;

  if (structure.dtd==null)throw new JDOMException("no root element");

  String template=structure.dtd.create();

  // detach frees the root from the temporary document so it can be added here, because JDOM
  // refuses content that still has a parent.
  document.addContent(new SAXBuilder().build(new StringReader(template)).getRootElement().detach());
  return document;
 }

//===============================================================================================
}
