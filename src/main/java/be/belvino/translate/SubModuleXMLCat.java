/*
 * Loads the category list from a gzip-compressed XML stream and, when a category's simple name is
 * computed automatically, also saves a simplified copy of each translated name. The loader builds
 * one TranslatedCategory per XML element. Numeric attributes default to -1 for text ids and 0 for
 * rights. rowSelected sets the currentAuto flag and saveOther reads it, so a successful selection
 * must come before a save.
 */
package be.belvino.translate;

import be.belvino.users.RightConstants;
import be.belvino.util.StringHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.xml.sax.Attributes;

class SubModuleXMLCat extends SubModuleCatBase<SubModuleXMLCat.TranslatedCategory>
{
  // ------------------------------------------------- CONSTRUCTION -----------

  public SubModuleXMLCat(ModuleTranslator module)
  {
    super(module);
  }

  // ------------------------------------------------- DEFAULT METHODS --------

  SubModuleCatBase<TranslatedCategory>.TranslationsCatModel createTableModel()
  {
    return new TranslationsModel();
  }

  // ------------------------------------------------- SUBCLASS METHODS -------

  private boolean currentAuto;

  /**
   * currentAuto becomes true only if the user has at least WRITE on the simple-name text and the
   * category's COMPUTE_SIMPLE_NAME meta is anything but "manual"; a missing meta therefore counts
   * as automatic. If the lookup fails, the error is shown, the previous flag is kept and false is
   * returned.
   */
  boolean rowSelected(TranslatedCategory toSelect)
  {
    boolean newAuto;
    try
    {
      newAuto = toSelect.rightSimpleName >= RightConstants.WRITE &&
                !"manual".equals(params.clientXML
                  .getCategoryMeta(toSelect.id,"COMPUTE_SIMPLE_NAME"));
    }
    catch (Exception ex)
    {
      params.showErrorMessage(module.main.owner,ex);
      return false;
    }
    currentAuto = newAuto;
    return true;
  }

  /**
   * Passes each locale's saved text through StringHelper.simplify and stores the result under the
   * simple-name text id, for example one entry per translated locale. When currentAuto is false,
   * nothing extra is written.
   */
  void saveOther(TranslatedCategory currentCategory,Map<Locale,String> translated)
    throws Exception
  {
    if (currentAuto)
    {
      Map<Locale,String> simple = new HashMap<Locale,String>();
      for (Map.Entry<Locale, String> entry : translated.entrySet())
      {
        simple.put(entry.getKey(),StringHelper.simplify(entry.getValue()));
      }
      params.clientTranslator.updateText(currentCategory.idtSimpleName,simple);
    }
  }

  // -------------------------------------------- INNER CLASS TranslatedCategory

  static class TranslatedCategory extends SubModuleCatBase.TranslatedCategory
  {
    /**
     * Text id of the simple name, or -1 when the attribute is missing or not a number.
     */
    private final int idtSimpleName;
    private final int rightSimpleName;

    private TranslatedCategory(int id,String type,int idtName,int rightName,int idtSimpleName,
                               int rightSimpleName,String[] translations)
    {
      super(id,type,idtName,rightName,translations);
      this.idtSimpleName = idtSimpleName;
      this.rightSimpleName = rightSimpleName;
    }
  }

  // ------------------------------------- INNER CLASS TranslationsModel

  class TranslationsModel extends SubModuleCatBase.TranslationsCatModel
  {
    Loader createLoader()
    {
      return new XMLCatLoader();
    }

    // ------------------------------------- INNER CLASS XMLCatLoader

    private class XMLCatLoader extends CatLoader
    {
      InputStream getStream() throws Exception
      {
        // The server returns the category listing gzip-compressed, so it is unwrapped here before
        // the SAX parsing.
        return new GZIPInputStream(params.clientXML.listTranslatedCategories(null));
      }

      TranslatedCategory createTranslated(Attributes atts)
      {
        // Missing or unparsable attributes fall back to -1 for ids and 0 for rights, so such rows
        // never pass a WRITE check. The translations array starts with one null slot per module
        // locale.
        return new TranslatedCategory(StringHelper.parseInt(atts.getValue("idc"),-1),
          atts.getValue("name"),
          StringHelper.parseInt(atts.getValue("idtName"),-1),
          StringHelper.parseInt(atts.getValue("rightName"),0),
          StringHelper.parseInt(atts.getValue("idtSimpleName"),-1),
          StringHelper.parseInt(atts.getValue("rightSimpleName"),0),
          new String[module.locales.length]);
      }
    }
  }
}
