/*
 * Base for strategies that store a dropped file as a new resource. drop creates the resource from
 * the file name and hands the file to the subclass's dropFile; if dropFile fails, the resource is
 * deleted again. get instantiates the class named in the MM_DROP_FILTER meta setting and falls
 * back to DefaultDropFilter.
 */
package be.belvino.repository;

import be.belvino.atoms.Params;
import be.belvino.util.StringHelper;

import java.io.File;

public abstract class DropFilter {

  protected final Params params;

  protected DropFilter(Params p) {
    params = p;
  }

  public final boolean drop(String ressourceId, File file) throws Exception {
    String name = file.getName();
    int index = name.lastIndexOf('.');
    // Strips an extension of two to four characters after a dot that is not the first character:
    // "photo.jpeg" becomes "photo", while "a.b" and ".profile" stay whole.
    if(index > 0 && (name.length()-index) >= 3 && (name.length()-index) <= 5)
      name = name.substring(0, index); // On prend le filename sans extension
    ressourceId = params.clientMM.createRessource(ressourceId, null, name);
    try {
      dropFile(ressourceId, file);
      return true;
    } catch(Exception ex) {
      ex.printStackTrace();
      params.clientMM.deleteRessource(ressourceId);
      return false;
    }
  }

  public abstract String dropFile(String ressourceId, File file) throws Exception;

  public static DropFilter get(Params p) {
    try {
      String filterClassName =
          StringHelper.getStringOrNull(
              p.clientXML.getATomsMeta("MM_DROP_FILTER")
          );

      DropFilter filter = null;

      if(filterClassName == null) {
        filter = new DefaultDropFilter(p);
      } else {
        Class<DropFilter> filterClass =
          (Class<DropFilter>)Class.forName(filterClassName).asSubclass(DropFilter.class);
        filter = filterClass.getConstructor(new Class[] {Params.class}).newInstance(new Object[] {p});
      }
      return filter;
    } catch(Exception ex) {
      ex.printStackTrace();
    }
    return new DefaultDropFilter(p);
  }

}
