/*
 * Models one declared element, its attribute declarations and content tree, and derives from them
 * a regex, sorted tag and attribute arrays and a text template, each built on first use and then
 * kept. verify checks a document Element against these and sets errors on the element or its
 * attributes, while create writes a skeleton XML fragment. The caches are never rebuilt, so
 * content and attrs must be complete before first use.
 */
package be.belvino.util.swing.editor.xml.dtd;

import be.belvino.util.swing.editor.xml.Attribute;
import be.belvino.util.swing.editor.xml.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class DTDElement
{
   final DTD dtd;
   public final String name;
   final HashMap<String,DTDAttribute> attrs;
   ElementContent content;
   /**
    * Lazy caches filled by attributes(), contents(), matches() and getTemplate(); each stays null
    * until its first call.
    */
   private DTDAttribute attributes[];
   private String tags[];
   private Pattern pattern;
   private String template;

   DTDElement(DTD dtd,String name)
   {
      this.dtd=dtd;
      this.name=name;
      attrs=new HashMap<String,DTDAttribute>();
   }

   public String toString()
   {
      return name+": "+content.toString();
   }

   /**
    * Matches a child signature such as "<a><#TEXT><b>", as built by verify, against the regex from
    * the content tree; the pattern is compiled once under the lock and matched outside it.
    */
   public boolean matches(String tags)
   {
      synchronized(this)
      {
         if(pattern==null)
         {
            StringBuilder b = new StringBuilder();
            content.regex(b);
            pattern=Pattern.compile(b.toString());
         }
      }
      return pattern.matcher(tags).matches();
   }

   /**
    * True when some allowed entry is an element name, e.g. false for (#PCDATA) and true for
    * (#PCDATA|a)*.
    */
   public boolean allowsChildren()
   {
      String s[]=contents();
      for(int i=s.length-1;i>=0;i--)
         if(!s[i].equals("#PCDATA") && !s[i].equals("#EMPTY"))
            return true;
      return false;
   }

   /**
    * An EMPTY model lists no entries, so this gives false for it.
    */
   public boolean allowsContent()
   {
      String s[]=contents();
      for(int i=s.length-1;i>=0;i--)
         if(!s[i].equals("#EMPTY"))
            return true;
      return false;
   }

   /**
    * Collects allowed tag names, replaces the ANY wildcard by every declared name, then
    * insertion-sorts ignoring case. For [b, A, c]: b fills slot 0, A sorts below b so b shifts
    * right giving [A, b], and c lands at the end.
    */
   public synchronized String[] contents()
   {
      if(tags==null)
      {
         ArrayList<String> list=new ArrayList<String>();
         content.tags(list);
         if(list.remove("*"))
            dtd.tags(list);
         int l=list.size(),k;
         tags=new String[l];
         String tag;
         for(int i=0;i<l;i++)
         {
            tag=list.get(i);
            for(k=0;k<i;k++)
            {
               if(tags[k].compareToIgnoreCase(tag)>=0)
                  break;
            }
            if(k<i)
               System.arraycopy(tags,k,tags,k+1,i-k);
            tags[k]=tag;
         }
      }
      return tags;
   }

   /**
    * Same case-insensitive insertion sort as contents(), over attribute names, so create and
    * verify visit attributes alphabetically.
    */
   public synchronized DTDAttribute[] attributes()
   {
      if(attributes==null)
      {
         DTDAttribute afg[]=new DTDAttribute[attrs.size()],f;
         int j=0,k;
         for(String key : attrs.keySet())
         {
            f=attrs.get(key);
            for(k=0;k<j;k++)
               if(afg[k].name.compareToIgnoreCase(f.name)>=0)
                  break;
            if(k<j)
               System.arraycopy(afg,k,afg,k+1,j-k);
            afg[k]=f;
            j++;
         }
         attributes=afg;
      }
      return attributes;
   }

   /**
    * attributes() runs first so the cached array exists before the field is read; names compare
    * case-sensitively and an unknown name gives null.
    */
   public DTDAttribute attribute(String name)
   {
      int l=attributes().length;
      for(int i=0;i<l;i++)
      {
         if(attributes[i].name.equals(name))
            return attributes[i];
      }
      return null;
   }

   /**
    * Writes only REQUIRED and FIXED attributes: a REQUIRED CDATA attribute prints x="", a
    * one-value enumeration its value. An element allowing no content closes as "<name/>";
    * otherwise content.create writes children one tab deeper before the end tag.
    */
   public String create(String left)
   {
      StringBuilder b=new StringBuilder();
      b.append(left).append('<').append(name);
      DTDAttribute aa[]=attributes();
      int r;
      for(int i=0;i<aa.length;i++)
      {
         r=aa[i].getRequired();
         if(r==DTDAttribute.REQUIRED || r==DTDAttribute.FIXED)
         {
            // Escaping double quotes as &quot; keeps the value from ending the attribute early.
            b.append(' ').append(aa[i].name).append('=').append('"').append(aa[i].def.replaceAll("\"","&quot;")).append('"');
         }
      }
      if(!allowsContent())
         b.append('/').append('>').append('\n');
      else
      {
         b.append('>').append('\n');
         b.append(content.create(dtd,left+"\t"));
         b.append(left).append('<').append('/').append(name).append('>').append('\n');
      }
      return b.toString();
   }

   synchronized String getTemplate()
   {
      if(template==null)
         template=content.toString();
      return template;
   }

   /**
    * Flags missing REQUIRED or FIXED attributes on the element and a differing FIXED value on the
    * attribute. Children in an element allowing no content end the check with an error; otherwise
    * the children become a signature matched against the content regex.
    */
   public void verify(Element el)
   {
      DTDAttribute aa[]=attributes();
      if(aa.length>0)
      {
         Map<String,Attribute> as=el.getAttributes();
         Attribute a;
         for(int i=0;i<aa.length;i++)
         {
            a=(as==null?null:as.get(aa[i].name));
            if(aa[i].getRequired()==DTDAttribute.FIXED)
            {
               if(a==null)
                  el.setError(Element.ERROR_DTD,"missing attribute from DTD: "+aa[i].name);
               else if(!aa[i].def.equals(a.getValue()))
                  a.setError(Element.ERROR_DTD,"fixed attribute from DTD "+aa[i].name+" must be "+aa[i].def);
            }
            else if(aa[i].getRequired()==DTDAttribute.REQUIRED && a==null)
               el.setError(Element.ERROR_DTD,"missing attribute from DTD: "+aa[i].name);
         }
      }

      List<?> list=el.getContent(true,true);
      if(!allowsContent() && !list.isEmpty())
      {
         el.setError(Element.ERROR_DTD,"element must be empty from DTD");
         return;
      }

      // Blank text is ignored, other text becomes "<#TEXT>" and each element "<prefixed name>";
      // children "\n", <a>, "hi" give "<a><#TEXT>".
      StringBuilder b=new StringBuilder();
      Element e;
      Object child;
      Iterator<?> it=list.iterator();
      while(it.hasNext())
      {
         child=it.next();
         if(child instanceof String)
         {
            if(child.toString().trim().length()>0)
               b.append("<#TEXT>");
         }
         else if(child instanceof Element)
         {
            e=(Element)child;
            b.append('<').append(e.getPrefixedName()).append('>');
         }
      }
      // getTemplate shows the model as content.toString().
      if(!matches(b.toString()))
         el.setError(Element.ERROR_DTD,"invalid content from DTD: "+name+" must contain: "+getTemplate());
   }
}
