/*
 * Turns DTD text into tokens and expands entity references, using a stack of pending characters.
 * readChar peeks at the top, pulling from the stream only when the stack is empty, and consume
 * pops it, so a character is taken by readChar followed by consume. read() builds tokens this way,
 * skips <!-- --> comments, stores <!ENTITY declarations, and pushes a referenced entity's text
 * back so it is tokenized as if it stood in the input.
 */
package be.belvino.util.swing.editor.xml.dtd;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class Parser
{
   private InputStream is;
   private StringBuilder buffer;
   /**
    * Keys carry their "&" or "%" and ";", such as "%yn;".
    */
   Map<String,String> mapEntities;

   Parser(InputStream is)
   {
      this.is=is;
      buffer=new StringBuilder();
      mapEntities=new HashMap<String,String>();
   }

   private String readString() throws IOException
   {
      String s=read();
      if(s==null)
         throw new EOFException();
      return s;
   }

   /**
    * A leading "%" makes the key "%name;", otherwise "&name;". Tokens up to ">" are joined by
    * single spaces and a quoted first token loses its quotes, so <!ENTITY % yn "(yes|no)"> stores
    * "(yes|no)" under "%yn;"; unquoted references to entities defined earlier are expanded.
    */
   private void readEntity() throws IOException
   {
      // <!ENTITY % add "<!ENTITY distributor 'Snoopy'>"
      String key,s;
      StringBuilder buf=new StringBuilder();
      s=readString();
      if(s.equals("%"))
         key="%"+readString()+";";
      else
         key="&"+s+";";
      for(;;)
      {
         s=readString();
         if(s.equals(">"))
         {
            mapEntities.put(key,buf.toString());
            return;
         }
         else
         {
            int l=s.length();
            if(l>=2 && buf.length()==0 && (
               s.charAt(0)=='\'' && s.charAt(l-1)=='\''
               ||
               s.charAt(0)=='\"' && s.charAt(l-1)=='\"')
               )
               s=s.substring(1,l-1);
            if(buf.length()>0)
               buf.append(' ');
            buf.append(s);
         }
      }
   }

   /**
    * A character read from the stream is pushed so that the next consume() removes it; at end of
    * input nothing is pushed, so consume() must not follow -1.
    */
   int readChar() throws IOException
   {
      int ch,l=buffer.length();
      if(l!=0)
         ch=buffer.charAt(l-1);
      else
      {
         ch=is.read();
         if(ch!=-1)
            buffer.append((char)ch);
      }
      return ch;
   }

   void consume()
   {
      buffer.setLength(buffer.length()-1);
   }

   /**
    * Token rules: whitespace separates; "(|,)?*+>" are single-character tokens; "<" and "#" begin
    * words like "<!ELEMENT" or "#PCDATA"; "&" and "%" run up to ";" or whitespace; a quoted string
    * keeps its quotes.
    */
   String read() throws IOException
   {
      for(;;)
      {
         StringBuilder buf=new StringBuilder();
         int ch,pos,l;
         char ch2,quote;
         // Set after a leading "<" and kept only while the token reads "<!--", checked at lengths
         // 2 to 4; "<!ELEMENT" clears it at its third character.
         boolean start,comment=false;
         while((ch=readChar())!=-1)
         {
            ch2=(char)ch;
            start=buf.length()==0;
            if(ch<=32)
            {
               consume();
               if(start)
                  continue;
               break;
            }
            else if("(|,)?*+>".indexOf(ch2)>=0)
            {
               if(start)
               {
                  buf.append(ch2);
                  consume();
               }
               break;
            }
            else if(ch=='<' || ch=='#')
            {
               if(start)
               {
                  buf.append(ch2);
                  consume();
                  comment=(ch=='<');
                  continue;
               }
               break;
            }
            else if(ch=='&' || ch=='%')
            {
               if(start)
               {
                  buf.append(ch2);
                  consume();
                  do
                  {
                     ch=readChar();
                     if(ch==-1)
                        throw new EOFException("end of entity expected");
                     ch2=(char)ch;
                     consume();
                     if(ch2>' ')
                        buf.append(ch2);
                  } while(ch2!=';' && ch2>' ');
               }
               break;
            }
            else if(ch=='"' || ch=='\'')
            {
               if(start)
               {
                  buf.append(ch2);
                  consume();
                  quote=ch2;
                  do
                  {
                     ch=readChar();
                     if(ch==-1)
                        throw new EOFException("end of quote expected");
                     ch2=(char)ch;
                     consume();
                     buf.append(ch2);
                  } while(ch2!=quote);
               }
               break;
            }
            buf.append(ch2);
            consume();
            if(comment)
            {
               // detect "<!--" and skip everything up to the closing "-->"
               switch(buf.length())
               {
                  case 2:
                     comment=(ch2=='!');
                     break;
                  case 3:
                     comment=(ch2=='-');
                     break;
                  case 4:
                     if(ch2=='-')
                     {
                        // l counts trailing dashes; at 2 a ">" ends the comment and another "-"
                        // keeps l at 2, so "--->" also closes it. Clearing buf lets a fresh token
                        // begin.
                        l=0;
                        while(true)
                        {
                           ch=readChar();
                           if(ch==-1)
                              throw new EOFException("--> expected");
                           ch2=(char)ch;
                           consume();
                           if(l==0)
                           {
                              if(ch2=='-')
                                 l=1;
                           }
                           else if(l==1)
                           {
                              if(ch2=='-')
                                 l=2;
                              else
                                 l=0;
                           }
                           else if(l==2)
                           {
                              if(ch2=='>')
                              {
                                 comment=false;
                                 buf.setLength(0);
                                 break;
                              }
                              if(ch2!='-')
                                 l=0;
                           }
                        }
                     }
                     else
                        comment=false;
                     break;
                  default:
                     comment=false;
                     break;
               }
            }
         }
         // buf is empty here only if input ran out before a token began, so null means end of
         // input.
         if(buf.length()==0)
            return null;
         String s=new String(buf.toString());
         if(s.equals("<!ENTITY"))
            readEntity();
         else
         {
            // A reference needs at least three characters, as in "&a;".
            if(s.length()<=2)
               return s;
            l=s.length()-1;
            // A known reference is replaced and reading goes on; an unknown one is dropped without
            // a token.
            if(s.charAt(l)==';' && (s.charAt(0)=='&' || s.charAt(0)=='%'))
            {
               // push the entity value back (reversed) so it is read next
               String t=mapEntities.get(s);
               if(t!=null)
               {
                  // Pushed reversed between spaces so it pops in order as separate tokens:
                  // "(yes|no)" then reads as "(", "yes", "|", "no", ")".
                  buffer.append(' ');
                  for(pos=t.length()-1;pos>=0;pos--)
                     buffer.append(t.charAt(pos));
                  buffer.append(' ');
               }
            }
            else
               return s;
         }
      }
   }

   /**
    * DTD copies the entities it needs before calling this, since the map is discarded.
    */
   void close() throws IOException
   {
      buffer=null;
      is.close();
      mapEntities=null;
   }
}
