/*
 * The quoted value of an attribute, linked in as a sibling of its name under the same Attribute.
 * The constructor strips at most one quote from each end and then validates the result. Missing or
 * mismatched quotes give an "unterminated value" error. An xmlns value has its URI checked and
 * registered on the owning Element, and any other value is checked as character data. Completion
 * offers the DTD's enumerated choices first, then fixed xml:space values, then entity completion.
 */
package be.belvino.util.swing.editor.xml;

import be.belvino.util.swing.editor.StyleDef;
import be.belvino.util.swing.editor.xml.dtd.DTDAttribute;
import be.belvino.util.swing.editor.xml.dtd.DTDElement;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Verifier;

//===============================================================================================

final class AttributeValue extends Content
{
 static final Color FOREGROUND = new Color(0,0,255);
 static final StyleDef STYLE = StyleDef.DEFAULT.setForegound(FOREGROUND);

 final String value;

//-----------------------------------------------------------------------------------------------

 AttributeValue(Structure structure,AttributeName name,int start,int end,String text)
 {
  // Uses the name's parent, which is the Attribute, so name and value end up side by side in that
  // attribute.
  super(structure,name.parent,start,end,null);

  int l=text.length();

  // Needs non-empty text, since charAt(0) throws on "".
  char c0=text.charAt(0),cl=text.charAt(l-1);
  int t0=0,tl=l;

  // Example: 'abc' gives t0=1 and tl=4, so the value is abc. A lone ' gives l=1 and t0=1, and the
  // tl>t0 guard stops the same character from being stripped twice, leaving "".
  if (c0=='\''|| c0=='"')t0++;
  if (tl>t0 && (cl=='\''|| cl=='"'))tl--;

  value=text.substring(t0,tl);

  // The stripped value is kept even when this reports an error. Example: 'abc" has c0 different
  // from cl, so it is flagged.
  if (l<2 || c0!=cl || (c0!='\'' && c0!='"') || (cl!='\'' && cl!='"'))
   setError(Content.ERROR_XML,"unterminated value"+Element.toString(name.prefix,name.name)+" : "+c0+"/"+cl);
  else
  {
   if ("xmlns".equals(name.prefix))
   {
	String error=Verifier.checkNamespaceURI(value);
	if (error!=null)setError(Content.ERROR_XML,error);
	else
	{
	 // Walks name, then Attribute, then Boundary, then Element, so the casts rely on exactly that
	 // nesting.
	 Element element=(Element)((Boundary)((Attribute)name.parent).parent).parent;
	 error=element.addNamespace(name.name,value);
	 if (error!=null)setError(Content.ERROR_XML,error);
	}
   }
   else setError(Content.ERROR_XML,Verifier.checkCharacterData(value));
  }
 }

//-----------------------------------------------------------------------------------------------

 String getType()
 {
  return "attribute value";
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
  Attribute parent=(Attribute)this.parent;

  if (structure.dtd!=null && parent.name!=null)
  {
   Element element=(Element)getParent(Element.class);
   if (element!=null)
   {
    DTDElement de=structure.dtd.get(element.getPrefixedName());
    if (de!=null)
    {
     DTDAttribute da=de.attribute(parent.name.getPrefixedName());
     if (da!=null && da.choices()!=null && da.choices().length>0)
     {
      String[] st=da.choices();

      // Selects only the text inside the quotes, so the chosen value replaces the content and the
      // quotes stay.
      structure.select(this.start+1,this.end-1);

      List<Suggestion> list=new ArrayList<Suggestion>(st.length);
      for (int i=0;i<st.length;i++)
       list.add(new Suggestion(st[i],this.start+1,this.end-1,st[i].length()+1,STYLE));

      return list;
     }
    }
   }
  }

  String name=parent.name.getPrefixedName();

  // xml:space has exactly two allowed values, so they are offered even when there is no DTD.
  if (name.equals("xml:space"))
  {
   List<Suggestion> list=new ArrayList<Suggestion>(2);
   list.add(new Suggestion("preserve",this.start+1,this.end-1,9,STYLE));
   list.add(new Suggestion("default",this.start+1,this.end-1,8,STYLE));
   return list;
  }

  // Used when no DTD choices apply and the attribute is not xml:space.
  return Entity.completion(structure.dtd,left,right);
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
