/*
 * Supplies the category translation table for the media module, reusing the shared category editor
 * and changing only how categories are read: the list comes from the media client as a
 * gzip-compressed stream, and each category is labelled by its id in parentheses, with its name
 * text id and right.
 */
package be.belvino.translate;

import be.belvino.util.StringHelper;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.xml.sax.Attributes;

class SubModuleMediaCat extends SubModuleCatBase<SubModuleCatBase.TranslatedCategory>{
    SubModuleMediaCat(ModuleTranslator main){
        super(main);
    }

    @Override TranslationsCatModel createTableModel(){
        return new TranslationsModel();
    }

    class TranslationsModel extends TranslationsCatModel{
        @Override TranslationTableModel.Loader createLoader(){
            return new MediaCatLoader();
        }
        private class MediaCatLoader extends CatLoader{
            @Override InputStream getStream() throws Exception{
                return new GZIPInputStream(params.clientMM.listTranslatedCategories(null));
            }
            @Override TranslatedCategory createTranslated(Attributes atts){
                String idc = atts.getValue("idc");
                // An unparsable idc gives id -1 while the label still shows the raw attribute,
                // e.g. "(7)"; a missing idtName becomes 0 and a missing rightName -1.
                return new TranslatedCategory(StringHelper.parseInt(idc, -1), '('+idc+')',
                        StringHelper.parseInt(atts.getValue("idtName"), 0),
                        StringHelper.parseInt(atts.getValue("rightName"), -1),
                        new String[module.locales.length]);
            }
        }
    }
}
