/*
 * Remote interface of the newsletter service, covering member and category management, log
 * queries, file access and newsletter sending. ClientNEWS implements it by forwarding each call,
 * by name, to the newsletter servlet.
 */
package be.belvino.newsletter;

import be.belvino.remote.Remote;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.Document;

public interface InterfaceNEWS
      extends Remote {

   public Document getMembers()
         throws Exception;

   public int setMember(final int ID, final String firstname, final String lastname, final String email)
         throws Exception;

   public void deleteMember(final int ID)
         throws Exception;

   public void setCategory(final int IDmember, final String name)
         throws Exception;

   public void moveCategory(final int IDmember, final String from, final String to)
         throws Exception;

   public int addCategory(final String parent, final String name)
         throws Exception;

   public void editCategory(final String oldName, final String newName)
         throws Exception;

   public void deleteCategory(final String name)
         throws Exception;

   public void setParent(final int IDcategory, final String parent)
         throws Exception;

   /**
    * Returns a stream with the server's reply; ClientNEWS sends null in place of out.
    */
   public InputStream sendNewsletter(OutputStream out, final Document newsletter)
         throws Exception;

   /**
    * All six filters are ints, and ClientNEWS passes them in this order as Integer objects.
    */
   public String[] getLogList(final int IDlog, final int IDmailing, final int IDmember, final int type, final int status, final int limit)
         throws Exception;

   /**
    * ClientNEWS unboxes this long from a Long reply, so a null reply fails there.
    */
   public long getLastModified(String f)
         throws Exception;

   public File getFile(final String f)
         throws Exception;
}
