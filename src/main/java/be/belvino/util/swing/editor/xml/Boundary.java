/*
 * One tag span of an element in the parsed tree, styled as an element boundary, which can hold
 * Attribute children. getAttributes lists those children only when open is true. The four-argument
 * completion has two modes. When no attribute or value is passed and either the boundary is
 * matched but not open or the range lies within the element's name, it suggests element names from
 * the enclosing element's DTD content, or defers to the enclosing element. Otherwise it suggests
 * attribute name/value pairs from this element's DTD entry plus xml:space and xml:lang.
 * Attribute.completion reaches this with its current name and value.
 */
package be.belvino.util.swing.editor.xml;

import be.belvino.util.swing.editor.StyleDef;
import be.belvino.util.swing.editor.xml.dtd.DTDAttribute;
import be.belvino.util.swing.editor.xml.dtd.DTDElement;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

//===============================================================================================

final class Boundary extends Parent
{
 static final Color FOREGROUND = new Color(0,160,160);
 static final StyleDef STYLE = StyleDef.DEFAULT.setForegound(FOREGROUND).setBold(true);

 final boolean open;
 final boolean match;

 boolean close;
 boolean terminated;

//-----------------------------------------------------------------------------------------------

 Boundary(Structure structure,Element parent,int start,int end,boolean open,boolean close,boolean match,String error)
 {
  super(structure,parent,start,end,error);

  this.open=open;
  this.close=close;
  this.match=match;
 }

 public String toString()
 {
  return super.toString()+" ["+open+"/"+close+"]";
 }

//-----------------------------------------------------------------------------------------------

 boolean propagate()
 {
  return true;
 }

//-----------------------------------------------------------------------------------------------

 String getType()
 {
  return "element boundary";
 }

//-----------------------------------------------------------------------------------------------

 boolean isEndSticky()
 {
  // A zero-width boundary is sticky on both sides so findContent still returns it at its single
  // offset, while a wider one is not claimed at its edges.
  return start==end;
 }

 boolean isStartSticky()
 {
  return start==end;
 }

 StyleDef getDefaultStyle()
 {
  return STYLE;
 }

//-----------------------------------------------------------------------------------------------

 @SuppressWarnings("unchecked")
 Map<String,Attribute> getAttributes()
 {
  // Callers must handle null both here and when no attribute has a name.
  if (!open)return null;

  Map<String,Attribute> map=new LinkedHashMap<String,Attribute>(list.size());

  for (Content o : list)
  {
   if (!(o instanceof Attribute))continue;

   Attribute attribute=(Attribute)o;
   // Keyed by prefixed name. For a duplicate, the later attribute replaces the earlier one but
   // keeps the first one's position in LinkedHashMap order.
   if (attribute.name!=null)map.put(attribute.name.getPrefixedName(),attribute);
  }

  return (map.isEmpty())?null:map;
 }

//-----------------------------------------------------------------------------------------------

 @SuppressWarnings("unchecked")
 List completion(final int left,final int right)
 {
  return completion(left,right,null,null);
 }

 @SuppressWarnings("unchecked")
 List completion(final int left,final int right,final String attribute,final String value)
 {
  Element element=(Element)getParent(Element.class);
  if (element==null)return null;

  // && binds tighter than ||, so the left part is "not open and matched" and the right part is
  // "range within [element.start+1, element.nameEnd]".
  if (attribute==null && value==null && (!open && match || left>=element.start+1 && right<=element.nameEnd))
  {
   // element.parent is searched because getParent includes the node itself, and element would
   // simply return element; the root element has no enclosing element, so it gets null.
   Element p=(Element)element.parent.getParent(Element.class);
   if (p==null)return null;

   // Reads as !open || (non-empty name && terminated).
   if (!open || element.start+1!=element.nameEnd && terminated)
   {
    if (structure.dtd==null)return null;

    DTDElement de=structure.dtd.get(p.getPrefixedName());
    // Element names come from the enclosing element's DTD entry, which must allow children.
    if (de==null || !de.allowsChildren())return null;

    String[] st=de.contents();
    List list=new ArrayList();

    // The current name goes first. If nothing is added after it, size stays 1 and null is
    // returned.
    list.add(element.getPrefixedName());

    Boundary terminal=(Boundary)element.findLast(Boundary.class);

    for (int i=0;i<st.length;i++)
    {
     // Skips DTD content tokens starting with "#", such as #PCDATA.
     if (st[i].startsWith("#"))continue;

     Suggestion s;

     // The choice of replacement range depends on the element's last Boundary: when that one
     // matched, the suggestion covers left..right and carries the element; otherwise it replaces
     // the name span.
     if (terminal.match)
     {
      s=new Suggestion(st[i],left,right,0,STYLE);
      s.content=element;
     }
     else s=new Suggestion(st[i],element.start+1,element.nameEnd,st[i].length(),STYLE);

     list.add(s);
    }

    if (list.size()==1)return null;

    structure.select(element.start+1,element.nameEnd);

    return list;
   }
   else structure.select(element.start,this.end);

   // Lets the enclosing element suggest over the whole span from element start to this boundary's
   // end, then appends this element's name.
   List list=p.completion(element.start,this.end);
   list.add(element.getPrefixedName());

   return list;
  }

  List list=new ArrayList();

  if (structure.dtd!=null)
  {
   DTDElement de=structure.dtd.get(element.getPrefixedName());
   if (de!=null)
   {
    DTDAttribute[] ad=de.attributes();

    if (ad.length>0)
    {
     Map<String,Attribute> map=getAttributes();

     Attribute attr;
     String mine;

     // An attribute name that is already typed is offered first.
     if (attribute!=null && attribute.length()>0)list.add(attribute);

     for (int i=0;i<ad.length;i++)
     {
      mine=null;
      // Existing attributes are matched by their DTD name, and a name="value" text is built only
      // for attributes that are missing or have no value.
      attr=map==null?null:map.get(ad[i].name);

      if (attr==null || attr.value==null)
      {
       String text=value;
       // A value already typed wins over the DTD default.
       if (text==null)text=ad[i].getDefault();

       // & is escaped first so the entities added next are not escaped again. For example, a"b
       // becomes a&quot;b.
       mine=ad[i].name+"=\""+
			text.replaceAll("&","&amp;").replaceAll("\"","&quot;").replaceAll("<","&lt;").replaceAll(">","&gt;")+
			"\"";
      }

      list.add(new Suggestion(ad[i].name,mine,left,right,ad[i].name.length()+2,AttributeName.STYLE));
     }
    }
   }
  }

  Suggestion suggestion=new Suggestion("xml:space",left,right,"xml:space".length(),AttributeName.STYLE);
  // contains uses Suggestion.equals, so xml:space and xml:lang are added only when no equal
  // suggestion is already listed.
  if (!list.contains(suggestion))list.add(suggestion);

  suggestion=new Suggestion("xml:lang",left,right,"xml:lang".length(),AttributeName.STYLE);
  if (!list.contains(suggestion))list.add(suggestion);

  return list;
 }

//-----------------------------------------------------------------------------------------------

 org.jdom.Content save(boolean force)
 {
  return null;
 }

//===============================================================================================
}
