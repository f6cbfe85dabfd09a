/*
 * Supplies suggestions for an editable combo box. It looks up the reporting for idd and id, runs
 * it with the typed text bound to the INPUT argument, and returns the codes read from it. Nothing
 * is loaded on startup, and getDelay passes the configured delay to the base model.
 */
package be.belvino.stats.module.sql;

import be.belvino.stats.module.ModuleReporting;
import be.belvino.util.swing.SuggestedComboBoxModel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SQLComboboxEditableModel extends SuggestedComboBoxModel
{
        
        private final ModuleReporting module;
        private final int idd;
        private final String id;
        private final int delay;

        SQLComboboxEditableModel(ModuleReporting module, int idd, String id, int delay) { 
            this.module = module;
            this.idd = idd;
            this.id = id;
            this.delay = delay;
        }
        public List<?> load(String s) throws Exception {
            // The reporting is looked up again on every call, and a result of another type throws
            // ClassCastException.
            be.belvino.stats.module.sql.Reporting r = (be.belvino.stats.module.sql.Reporting)module.getReporting(idd,id);
            Map<String,String> args = new LinkedHashMap<String,String>(8);
            args.put("INPUT",s);
            return module.readCodes(r,args);
        }
        public boolean loadOnStartup() {
            return false;
        }
        public int getDelay() {
            return delay;
        }
        
}
