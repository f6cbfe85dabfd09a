/*
 * Holds one ATTLIST attribute: its name, its enumerated values when the type is an enumeration,
 * and a default kind from the four constants plus a default value, both set by DTD.readAttList
 * after construction.
 */
package be.belvino.util.swing.editor.xml.dtd;

import java.util.ArrayList;

public final class DTDAttribute
{
   public final static int REQUIRED=1;
   public final static int IMPLIED=2;
   public final static int FIXED=3;
   public final static int VALUE=4;

   public final String name;
   final String choices[];
   public final boolean isToken;
   String def;
   int required;

   /**
    * Any free-form keyword such as CDATA or ID leaves choices null; otherwise the words are the
    * allowed values, and a lone value, as in "(yes)", becomes the preset default.
    */
   DTDAttribute(String name,ArrayList<String> list)
   {
      this.name=name;
      def="";
      if(list.contains("CDATA") || list.contains("NMTOKEN") || list.contains("ID")
         || list.contains("IDREF") || list.contains("IDREFS") || list.contains("NMTOKENS")
         || list.contains("ENTITY") || list.contains("ENTITIES"))
         choices=null;
      else
      {
         choices=new String[list.size()];
         list.toArray(choices);
         if(choices.length==1)
            def=choices[0];
      }
      // True only when the type is exactly NMTOKEN.
      isToken = (list.size()==1 && list.get(0).equals("NMTOKEN"));
   }

   public int getRequired()
   {
      return required;
   }

   public String getDefault()
   {
      return def;
   }

   public String[] choices()
   {
      return choices;
   }
}
