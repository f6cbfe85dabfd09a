/*
 * Chooser for a resource (MM) and optionally one of its files, built on ModuleDialog with the MM
 * module. select wraps the initial idr and idf into an MM selection, opens the dialog, and returns
 * the single MM result or null. When askFile is on, mayClose intercepts a confirmed pick of a
 * resource without a file and opens DialogChooseFile, replacing the result with an MM carrying the
 * chosen file id; forceFile makes that choice mandatory. The types string limits the kinds offered
 * through parseTypes.
 */
package be.belvino.repository;

import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.ModuleDialog;
import be.belvino.util.StringHelper;

import java.awt.Component;
import java.awt.Window;

public final class DialogRessource
                 extends ModuleDialog
{
  private final boolean askFile, forceFile;
  private final String types;

  private DialogRessource(final Params params,
                          final Window parent,
                          final Object selection,
                          final boolean askFile,
                          final boolean forceFile,
                          final String types)
    throws Exception
  {
     super(params,parent,"MM",parseTypes(types),false,selection);

     this.askFile=askFile;
     this.forceFile=forceFile;
     // types is taken from the inherited args field, not the raw parameter, and is later passed to
     // DialogChooseFile.
     this.types=(String)this.args;
   
     // With forceFile the MM module is told up front that a file is required.
     if (forceFile) ((ModuleMM)this.selected).forceFile();
     
     // Shown only after askFile, forceFile and types are stored, since mayClose reads them.
     this.dialog.setVisible(true);
  }
  
  
  /**
   * Keeps only the letters I, A, V, D and X. Null, blank or "*" mean no filter and return null, as
   * does a result with five letters such as "XDVAI"; "I,A" becomes "IA", and a string with none of
   * the letters becomes null.
   */
  private static String parseTypes(final String types)
  {   if (!(StringHelper.getStringTrimOrNull(types)==null
            || "*".equals(types)))
      { char c;
        int n=types.length();
        StringBuilder sb=new StringBuilder(n);
        for (int i=0; i<n; i++)
        {   c=types.charAt(i);
            if ("IAVDX".indexOf(c)>=0) sb.append(c);
        }
        if (sb.length()=="IAVDX".length()) return null;
        return StringHelper.getStringTrimOrNull(sb.toString());
      }
      return null;
  }
  
  public boolean accept(final Object selection){ return false; }

  /**
   * Refuses to close unless the superclass agrees and the first component is an MM; once that
   * holds, closing without a selection is allowed.
   */
  protected boolean mayClose(final Object[] components, final boolean selected)
  {   if (!super.mayClose(components,selected)) return false;
      if (!(components[0] instanceof MM)) return false;
      if (!selected) return true;
      
      MM mm=(MM)components[0];
      // Only a resource picked without a file triggers the file chooser; the previous file id is
      // preselected only when the initial selection names the same resource.
      if (this.askFile && mm!=null && mm.idr!=null && mm.idf==null)
      { MM mm_prev=(MM)this.selected.selection;
        String prev=null;
        if (mm_prev!=null && mm_prev.idr.equals(mm.idr))
        {  prev=mm_prev.idf;
        }
      
        String idf=DialogChooseFile.select(this.dialog,this.params,this.forceFile,mm.idr,prev,this.types);
        // null from the chooser cancels and keeps the dialog open; an empty string means no file,
        // accepted only when forceFile is off.
        if (idf==null) return false;
        if (idf.length()!=0)
            components[0]=new MM(mm.idc,mm.idr,idf,mm.text,mm.alt);
        else if (this.forceFile) return false;
      }
      
      return true;
  }

  public static MM select(final Component owner,
                          final Params params,
                          final String idr,
                          final String idf)
  {  return select(owner,params,idr,idf,true,false);
  }

  public static MM select(final Component owner,
                          final Params params,
                          final String idr,
                          final String idf,
                          final boolean askfile,
                          final boolean forcefile)
  {  return select(owner,params,idr,idf,askfile,forcefile,null);
  }

  public static MM select(final Component owner,
                          final Params params,
                          final String idr,
                          final String idf,
                          final boolean askfile,
                          final boolean forcefile,
                          final String types)
  {
    try
    {  MM[] result=(MM[])(new DialogRessource(params,
                                     Utils.getFirstFrameOrDialog(owner),
                                     (idr!=null?new MM(null,idr,idf,null,null):null),
                                     askfile,forcefile,types).result);
       // Anything but exactly one MM, including a cancelled dialog, yields null; exceptions are
       // reported to the user and also yield null.
       if (result==null || result.length!=1) return null;
       return result[0];
    }
    catch (final Exception e)
    {  params.showErrorMessage(owner,e);
       return null;
    }
  }
}
