/*
 * Builds a grid of check boxes, one for each entry of a list read through the reporting module,
 * and encodes the checked entries as a pipe-separated string. The constructor takes the column
 * count and the starting checked state from the options element. reset restores that starting
 * state, and getValue walks the boxes in list order.
 */
package be.belvino.stats.module.sql;

import be.belvino.stats.module.ModuleReporting;
import be.belvino.util.Code;
import be.belvino.util.Item;
import be.belvino.util.StringHelper;

import java.awt.GridLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.jdom.Element;
import org.jdom.JDOMException;

public class Options extends JPanel
{
    
    public final int idd;
    private final boolean def;
    private final List<JCheckBox> cbs;
    
    public Options(ModuleReporting module, int idd, Element options) throws IOException,JDOMException {
        cbs = new ArrayList<JCheckBox>();
        this.idd = idd;
        // A GridLayout with 0 rows grows downwards as needed, and the "cols" attribute sets the
        // column count, with 1 passed as the default.
        setLayout(new GridLayout(0, StringHelper.parseInt(options.getAttributeValue("cols"),1)));
        // Boxes start checked only when the state is exactly "true", in any letter case.
        def = "true".equalsIgnoreCase(options.getAttributeValue("state"));
        List<?> list = module.readList(module.getReporting(idd,options.getAttributeValue("source")),new HashMap<String,String>());
        Iterator<?> it = list.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            JCheckBox cb = new JCheckBox(o.toString(),def);
            // The list entry itself is stored on the box so that getValue can read its id later.
            cb.putClientProperty("ref",o);
            cbs.add(cb);
            add(cb);
        }
    }
    void reset() {
        for (JCheckBox cb: cbs) {
            cb.setSelected(def);
        }
    }
    /**
     * Gives the simple class name of the first checked entry, then "|" and the id of each checked
     * entry. For example, checked Code entries with ids 3 and 7 give "Code|3|7". No checked box
     * gives null, and a checked entry that is neither a Code nor an Item throws
     * IllegalStateException.
     */
    public String getValue() {
        StringBuffer sb = new StringBuffer(80);
        for (JCheckBox cb: cbs) {
            if (cb.isSelected()) {
                Object ref = cb.getClientProperty("ref");
                if (sb.length()==0) {
                    String s = ref.getClass().getName();
                    sb.append(s.substring(s.lastIndexOf('.') + 1));
                }
                sb.append('|');
                if (ref instanceof Code) {
                    sb.append(((Code)ref).id);
                } else if (ref instanceof Item) {
                    sb.append(((Item)ref).id);
                } else {
                    throw new IllegalStateException("invalid data " + ref);
                }
            }
        }
        return sb.length()==0 ? null : sb.toString();
    }
}
