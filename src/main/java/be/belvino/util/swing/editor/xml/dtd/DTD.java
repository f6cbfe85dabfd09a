/*
 * Parses a DTD into element declarations, attribute lists and general entities, and answers
 * lookup, skeleton and validation questions about them. Parser turns the stream into tokens and
 * expands entity references. load() passes each <!ELEMENT to readElement and each <!ATTLIST to
 * readAttList, while readElementContent and readListElementContent recurse to build an
 * ElementContent tree, sharing a one-token pushback in buffer. Entities collected by the Parser
 * are copied into two maps before the Parser is closed, because closing discards its own map.
 * Instances requested by URL are kept in a cache keyed by that URL so repeat requests can reuse
 * them.
 */
package be.belvino.util.swing.editor.xml.dtd;

import be.belvino.util.data.CacheObjectObject;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class DTD
{
   private static final CacheObjectObject<URL,DTD> CACHE=new CacheObjectObject<URL,DTD>(8);

   public static DTD get(URL url) throws IOException
   {
      // Holding the cache lock across lookup, parse and insert means two threads cannot parse the
      // same URL at once, but a slow download blocks every other caller; a failed parse throws
      // before put, so nothing is cached.
      synchronized(CACHE)
      {
         DTD dtd=CACHE.get(url);
         if(dtd==null)
         {
            dtd=new DTD(url);
            CACHE.put(url,dtd);
         }
         return dtd;
      }
   }

   /**
    * Null for instances built directly from an InputStream.
    */
   public final URL url;
   private Parser parser;
   private HashMap<String,DTDElement> elements;
   /**
    * Element names in declaration order, each added only once its declaration closed with ">"; the
    * first entry is what getRoot returns.
    */
   private ArrayList<String> tags;
   /**
    * One-token pushback: readElementContent parks a token here when it is not a *, + or ? suffix,
    * and readOne hands it out before reading further.
    */
   private String buffer;
   /**
    * Maps each general entity reference, written "&name;", to its replacement text; being a
    * TreeMap, getEntities iterates in sorted key order.
    */
   private final TreeMap<String,String> entityValues;
   /**
    * Reverse of entityValues keyed by upper-cased replacement text; when two entities share a
    * value, the one iterated later wins.
    */
   private final HashMap<String,String> entityNames;

   private DTD(URL url) throws IOException
   {
      this(url,new BufferedInputStream(url.openStream()));
   }

   public DTD(InputStream is) throws IOException
   {
      this(null,is);
   }

   private DTD(URL url,InputStream is) throws IOException
   {
      this.url=url;
      elements = new HashMap<String,DTDElement>();
      tags=new ArrayList<String>();
      parser = new Parser(is);
      try {
         load();
         entityValues=new TreeMap<String,String>();
         entityNames=new HashMap<String,String>();
         for(Map.Entry<String,String> entry:parser.mapEntities.entrySet())
         {
            String key=entry.getKey();
            // Only keys beginning with "&" are general entities; parameter entities, stored by
            // Parser as "%name;", serve tokenizing only and are not exposed.
            if(key.startsWith("&"))
            {
               String value=entry.getValue();
               entityValues.put(key,value);
               // Because the key is upper-cased, getEntityName matches only an upper-case
               // argument, e.g. a value "x" is found by "X" but not by "x".
               entityNames.put(value.toUpperCase(),key);
            }
         }
      } catch(IOException e) {
         // On a syntax error, prints up to the next 80 pending characters to standard error to
         // show where parsing stopped, then rethrows; this runs before finally, while the Parser
         // is still open. The -1 test comes before consume() because nothing is pending at end of
         // input.
         StringBuilder buf=new StringBuilder(80);
         for(int i=0;i<80;i++)
         {
            int ch=parser.readChar();
            if(ch==-1)
               break;
            buf.append((char)ch);
            parser.consume();
         }
         System.err.println(buf.toString());
         throw e;
      } finally {
         // Closing also drops Parser.mapEntities, which is why the entity maps are filled inside
         // the try.
         parser.close();
      }

   }

   public Collection<String> getEntities()
   {
      return entityValues.keySet();
   }

   public String getEntityValue(String ch)
   {
      return entityValues.get(ch);
   }

   public String getEntityName(String value)
   {
      return entityNames.get(value);
   }

   private String readString() throws IOException
   {
      String s=parser.read();
      if(s==null)
         throw new EOFException();
      return s;
   }

   /**
    * Strips the quotes Parser.read keeps on literals, e.g. 'abc' with its quotes becomes abc; a
    * token shorter than two characters or not starting with a quote is rejected.
    */
   private String unquote(String s) throws IOException
   {
      int l=s.length();
      if(l<2 || (s.charAt(0)!='\"' && s.charAt(0)!='\''))
         throw new IOException("quoted string expected: "+s);
      return s.substring(1,l-1);
   }

   /**
    * Hands out the pushed-back token first, so the lookahead readElementContent took while
    * checking for a suffix is not lost.
    */
   private String readOne() throws IOException
   {
      String s;
      if(buffer!=null)
      {
         s=buffer;
         buffer=null;
      }
      else
         s=readString();
      return s;
   }

   /**
    * Reads a parenthesised group after its "(" was consumed. A one-item group is returned
    * unwrapped; otherwise the first separator fixes the group kind and every later one at that
    * level must match, e.g. "(a, b | c)" reads a, ",", b, then stops on "|" and throws "|
    * separator does not match ,".
    */
   private ElementContent readListElementContent() throws IOException
   {
      ElementContent content=readElementContent(),ret;
      String separator=readOne(),token;
      if(separator.equals(")"))
         return content;
      if(separator.equals("|") || separator.equals(","))
      {
         ArrayList<ElementContent> list=new ArrayList<ElementContent>();
         list.add(content);
         do
         {
            list.add(readElementContent());
            token=readOne();
         } while(token.equals(separator));
         if(token.equals(")"))
         {
            if(separator.equals("|"))
               ret = new ChoiceElementContent(list);
            else if(separator.equals(","))
               ret = new SequenceElementContent(list);
            else
               throw new IOException("invalid list separator "+separator);
         }
         else
            throw new IOException(token+" separator does not match "+separator);
      }
      else
         throw new IOException("invalid list separator "+separator+" "+content);
      return ret;
   }

   /**
    * Reads one particle, a keyword, a group or an element name, then checks the next token for a
    * suffix. EMPTY, ANY and #PCDATA return before that check, so in "(#PCDATA)*" the group yields
    * the mixed instance and the enclosing call wraps it in a star.
    */
   private ElementContent readElementContent() throws IOException
   {
      ElementContent el;
      String token=readOne();
      if(token.equals(">"))
         throw new EOFException("element content expected");
      else if(token.equals("EMPTY"))
         return EmptyElementContent.INSTANCE;
      else if(token.equals("ANY"))
         return AnyElementContent.INSTANCE;
      else if(token.equals("#PCDATA"))
         return MixedElementContent.INSTANCE;
      else if(token.equals("("))
         el=readListElementContent();
      else
         el = new TagElementContent(token);
      // The suffix binds to the particle just built, so "(nwse+)*" becomes a star around a plus
      // around the nwse tag.
      token=readOne();
      if(token.equals("*"))
         el = new StarElementContent(el);
      else if(token.equals("+"))
         el = new PlusElementContent(el);
      else if(token.equals("?"))
         el = new OptionalElementContent(el);
      else
         buffer=token;
      return el;
   }
   // !ELEMENT flower (nwse+)*>
   // !ELEMENT social-connections ((bachelor?, unmarried-couple?) | marriage?)>

   private void readElement(String tag) throws IOException
   {
      // An element may be declared once; a repeat aborts the whole load.
      if(elements.containsKey(tag))
         throw new IOException("element "+tag+" already defined");
      DTDElement el=new DTDElement(this,tag);
      // Clears leftover pushback so content reading starts right after the element name.
      buffer=null;
      el.content = readElementContent();
      elements.put(tag,el);

      // readOne is used because readElementContent may already have parked the closing ">" in
      // buffer.
      if(readOne().equals(">"))
         tags.add(tag);
      else
         throw new EOFException("closing tag content expected");
   }

   /**
    * Reads one ATTLIST, whose element must already be declared; each pass reads a name, a type and
    * a default declaration until ">" ends the list.
    */
   private void readAttList(String tag) throws IOException
   {
      DTDElement el=elements.get(tag);
      if(el==null)
         throw new IOException("element "+tag+" not defined");

      ArrayList<String> list=new ArrayList<String>();
      String name,token;
      for(;;)
      {
         name=readString();
         if(name.equals(">"))
            return;
         if(el.attrs.containsKey(name))
            throw new IOException("attribute "+name+" already defined for "+el.name);
         list.clear();
         token=readString();
         // An enumerated type such as "(yes | no)" becomes [yes, no], with "|" required before
         // every value after the first; any other token, such as CDATA, is the single type word.
         if(token.equals("("))
         {
            for(;;)
            {
               token=readString();
               if(token.equals(")"))
                  break;
               if(!list.isEmpty())
               {
                  if(!token.equals("|"))
                     throw new IOException("| expected in attributes list");
                  token=readString();
               }
               list.add(token);
            }
         }
         else
            list.add(token);
         DTDAttribute attr=new DTDAttribute(name,list);
         token=readString();
         // #REQUIRED and #IMPLIED stand alone, #FIXED is followed by a quoted value, and anything
         // else must itself be a quoted default value.
         if(token.equals("#REQUIRED"))
            attr.required=DTDAttribute.REQUIRED;
         else if(token.equals("#IMPLIED"))
            attr.required=DTDAttribute.IMPLIED;
         else if(token.equals("#FIXED"))
         {
            attr.required=DTDAttribute.FIXED;
            attr.def=unquote(readString());
         }
         else
         {
            attr.required=DTDAttribute.VALUE;
            attr.def=unquote(token);
         }
         el.attrs.put(name,attr);
      }
   }

   /**
    * Ends normally when Parser.read returns null at end of input. Comments and <!ENTITY
    * declarations never reach here because Parser.read consumes them; PUBLIC and SYSTEM are
    * skipped with their literals, and any other token aborts.
    */
   private void load() throws IOException
   {
      String s;
      for(;;)
      {
         s=parser.read();
         if(s==null)
            return;
         if(s.equals("<!ELEMENT"))
            readElement(readString());
         else if(s.equals("<!ATTLIST"))
            readAttList(readString());
         else if(s.equals("PUBLIC"))
         {
            readString(); // name
            readString(); // dtd url
         }
         else if(s.equals("SYSTEM"))
            readString(); // dtd url
         else
            throw new IOException("invalid DTD file: "+s);
      }
   }

   /**
    * Appends declared names not yet in array, in declaration order; DTDElement.contents uses this
    * to expand the "*" of an ANY model.
    */
   public void tags(ArrayList<String> array)
   {
      int size=tags.size();
      String tag;
      for(int i=0;i<size;i++)
      {
         tag=tags.get(i);
         if(!array.contains(tag))
            array.add(tag);
      }
   }

   public DTDElement get(String name)
   {
      return elements.get(name);
   }

   /**
    * With no declared elements, ArrayList.get throws IndexOutOfBoundsException.
    */
   public String getRoot()
   {
      return tags.get(0);
   }

   public String create()
   {
      return create(getRoot(),"");
   }

   /**
    * pre is the indentation of the start tag; undeclared tags are rejected.
    */
   public String create(String tag,String pre)
   {
      DTDElement el=elements.get(tag);
      if(el==null)
         throw new IllegalArgumentException("element not defined: "+tag);
      return el.create(pre);
   }

   /**
    * False for undeclared tags; otherwise DTDElement.allowsContent decides, which is false for
    * EMPTY.
    */
   public boolean keepOpen(String tag)
   {
      DTDElement el=get(tag);
      if(el==null)
         return false;
      return el.allowsContent();
   }
}
