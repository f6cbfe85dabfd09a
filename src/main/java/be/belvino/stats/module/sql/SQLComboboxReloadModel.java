/*
 * Combo box model whose list of codes comes from a reporting query and can be refreshed by calling
 * run. The constructor loads the list once and selects the first code. After that, run reloads
 * only when delay is positive and at least delay milliseconds have passed since the last timed
 * reload. A reload replaces the list only when its contents changed, firing a removal event and
 * then an addition event, and then reapplies the old selection.
 */
package be.belvino.stats.module.sql;

import be.belvino.stats.module.ModuleReporting;
import be.belvino.util.Code;
import be.belvino.util.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

final class SQLComboboxReloadModel extends AbstractListModel implements ComboBoxModel, Runnable
{
        private final ModuleReporting module;
        private final int idd;
        private final String id;
        private final int delay;
        private final ArrayList<Code> data;
        private Code selected;
        /**
         * Time in milliseconds of the last timed reload. It starts at 0, so the first run with a
         * positive delay always reloads.
         */
        private long checked;

        SQLComboboxReloadModel(ModuleReporting module, int idd, String id, int delay) {
            data = new ArrayList<Code>();
            this.module = module;
            this.idd = idd;
            this.id = id;
            this.delay = delay;
            reload();
            if (!data.isEmpty()) {
                selected = data.get(0);
            }
        }
        public void run() {
            long now = System.currentTimeMillis();
            // For example, with delay 5000 and checked 10000, a run at 14000 returns early, while
            // a run at 15000 reloads.
            if (delay<=0 || now<(checked + delay)) {
                return;
            }
            checked = now;
            reload();
        }
        private void reload() {
            List l;
            try {
                be.belvino.stats.module.sql.Reporting r = (be.belvino.stats.module.sql.Reporting)module.getReporting(idd,id);
                // When no reporting is found, the current list and selection stay as they were.
                if (r==null) {
                  System.err.println("Error, reporting not found for document "+idd+" and id "+id);
                  return;
                }
                l = module.readCodes(r,new HashMap<String,String>(1));
            } catch (Exception e) {
                e.printStackTrace();
                // A failing query counts as an empty result, which clears the list and then the
                // selection.
                l = new ArrayList<Code>();
            }
            if (!l.equals(data)) {
                int i = data.size();
                if (i>0) {
                    data.clear();
                    fireIntervalRemoved(this,0,(i-1));
                }
                i = l.size();
                if (i>0) {
                    data.addAll(l);
                    fireIntervalAdded(this,0,(i-1));
                }
                // Keeps the old selection if an equal code is still in the new list; otherwise the
                // selection becomes null.
                setSelectedItem(selected);
            }
        }
        public Object getSelectedItem() {
            return selected;
        }
        public void setSelectedItem(Object o) {
            // Only a Code equal to a list element is selected, and the stored selection is that
            // list element. Any other value clears the selection. Indices -1,-1 tell listeners
            // that the selection changed rather than the items.
            int i = data.indexOf(o);
            if (o==null || !(o instanceof Code) || i<0) {
                selected = null;
                fireContentsChanged(this,-1,-1);
            } else if (!Helper.equals(o,selected)) {
                selected = data.get(i);
                fireContentsChanged(this,-1,-1);
            }
        }
        public Object getElementAt(int i) {
            return data.get(i);
        }
        public int getSize() {
            return data.size();
        }
}
