/*
 * Client-side proxy for the newsletter service. Each method boxes its int arguments as Integer and
 * passes the method name and arguments to send on the Client base, which is bound to the
 * "/servlet/Newsletter" path. The returned object is then cast to the declared type. Both
 * constructors set the same timeout right after the base is built, so every call through either
 * instance uses it.
 */
package be.belvino.newsletter;

import be.belvino.remote.Client;
import be.belvino.util.io.FileLoader;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.jdom.Document;

public class ClientNEWS
      extends Client
      implements InterfaceNEWS, FileLoader {

   /**
    * Takes a server URL and credentials and hands them, with the newsletter servlet path, to the
    * base constructor.
    */
   public ClientNEWS(final URL url, final String user, final String pass) throws MalformedURLException {
      super(url, "/servlet/Newsletter", user, pass);
      setTimeOut(300000);
   }

   /**
    * Builds on an existing Client, passing it with the newsletter servlet path to the base
    * constructor, so no credentials are given here.
    */
   public ClientNEWS(final Client client) throws MalformedURLException {
      super(client, "/servlet/Newsletter");
      setTimeOut(300000);
   }

   public Document getMembers()
         throws Exception {
      return (Document) send("getMembers");
   }

   public int setMember(final int ID, final String firstname, final String lastname, final String email)
         throws Exception {
      // The reply must be an Integer: a null reply fails with NullPointerException on unboxing,
      // and any other type fails with ClassCastException.
      return ((Integer) send("setMember", new Integer(ID), firstname, lastname, email)).intValue();
   }

   public void deleteMember(final int ID)
         throws Exception {
      send("deleteMember", new Integer(ID));
   }

   public int addCategory(final String parent, final String name)
         throws Exception {
      return ((Integer) send("addCategory", parent, name)).intValue();
   }

   public void editCategory(final String oldName, final String newName)
         throws Exception {
      send("editCategory", oldName, newName);
   }

   public void deleteCategory(final String name)
         throws Exception {
      send("deleteCategory", name);
   }

   public void setCategory(final int IDmember, final String name)
         throws Exception {
      send("setCategory", new Integer(IDmember), name);
   }

   public void moveCategory(final int IDmember, final String from, final String to)
         throws Exception {
      send("moveCategory", new Integer(IDmember), from, to);
   }

   public void setParent(final int IDcategory, final String parent)
         throws Exception {
      send("setParent", new Integer(IDcategory), parent);
   }

   public String[] getLogList(final int IDlog, final int IDmailing, final int IDmember, final int type, final int status, final int limit)
         throws Exception {
      // The six filters reach send as Integer objects in exactly this order, so reordering the
      // arguments changes what each one means on the servlet side.
      return (String[]) send("getLogList", new Integer(IDlog), new Integer(IDmailing), new Integer(IDmember), new Integer(type),
                             new Integer(status), new Integer(limit));
   }

   public long getLastModified(final String fileName)
         throws Exception {
      // The reply is unboxed from a Long, with the same null and type rules as the int-returning
      // calls.
      return ((Long) send("getLastModified", fileName)).longValue();
   }

   public File getFile(final String fileName)
         throws Exception {
      return (File) send("getFile", fileName);
   }

   /**
    * The out parameter is only here to match the interface. The InputStream reply is what
    * DialogNewsletter's loader hands back as the stream for one batch of recipients.
    */
   public InputStream sendNewsletter(final OutputStream out, final Document newsletter)
         throws Exception {
      // the output stream is not transmitted to the server
      return (InputStream) send("sendNewsletter", null, newsletter);
   }
}
