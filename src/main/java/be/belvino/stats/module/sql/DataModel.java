/*
 * Turns an XML query-result document into a fixed table of strings that can be read by row index
 * and column name. The constructor first reads the column names from the "meta" element. It then
 * copies each "r" row of the "result" element into a string array of exactly cols slots, after
 * which rows and cols never change. The typed getters all go through getString and pass its text,
 * together with the caller's default, to the StringHelper parsers.
 */
package be.belvino.stats.module.sql;

import be.belvino.util.StringHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Data from a sql query.
 */
@SuppressWarnings("unchecked")
public class DataModel
{
    /**
     * Maps each column name to its array index, in document order. If a name appears twice, the
     * later column replaces the earlier index, so the earlier column can no longer be found by
     * name.
     */
    private final LinkedHashMap<String,Integer> columns;
    private final ArrayList<String[]> data;
    public final int rows;
    public final int cols;
   
    public DataModel(Document doc) {
        columns = new LinkedHashMap<String,Integer>();
        // columns
        Iterator<Element> it = doc.getRootElement().getChild("meta").getChildren("column").iterator();
        int n = 0;
        while (it.hasNext()) {
            // The index is the column's position in document order, so the Nth column gets index N-1.
            int i = n++;
            Element col = it.next();
            String s = col.getAttributeValue("label");
            // The name falls back from label to ID to "C" plus the 1-based position, so a third
            // column with neither attribute is called C3.
            if (s==null || s.trim().length()==0) {
                s = col.getAttributeValue("ID");
                if (s==null || s.trim().length()==0) {
                    s = "C"+(i+1);
                }
            }
            columns.put(s,new Integer(i));
        }
        // rows
        data = new ArrayList<String[]>();
        cols = n;
        it = doc.getRootElement().getChild("result").getChildren("r").iterator();
        while (it.hasNext()) {
            Element row = it.next();
            // Extra "c" cells beyond cols are ignored, and a short row leaves its trailing slots
            // null.
            String[] sx = new String[cols];
            Iterator<Element> it2 = row.getChildren("c").iterator();
            for (int i=0;it2.hasNext() && i<cols;++i) {
                Element cell = it2.next();
                String s = cell.getText();
                // An empty cell marked n="1" reads as null, while an unmarked empty cell stays an
                // empty string.
                if (s.length()==0 && "1".equals(cell.getAttributeValue("n"))) {
                    s = null;
                }
                sx[i] = s;
            }
            data.add(sx);
        }
        rows = data.size();
    }
    
    public String getString(int row, String col) {
        // A row out of range, a null name or an unknown name all give null instead of throwing.
        if (row<0 || row>=rows || col==null) {
            return null;
        }
        Integer i = columns.get(col);
        if (i==null) {
            return null;
        }
        return data.get(row)[i.intValue()];
    }

    public int getInt(int row, String col, int defval) {
        return StringHelper.parseInt(getString(row,col),defval);
    }

    public long getLong(int row, String col, long defval) {
        return StringHelper.parseLong(getString(row,col),defval);
    }

    public double getDouble(int row, String col, double defval) {
        return StringHelper.parseDouble(getString(row,col),defval);
    }
    
    public Date getDate(int row, String col) {
        // Because 0 is also the default passed to getLong, whatever getLong falls back to becomes
        // null here, as does a stored value of exactly 0.
        long ms = getLong(row,col,0);
        return (ms==0 ? null : new Date(ms));
    }
   
}
