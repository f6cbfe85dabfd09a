/*
 * Shows a modal dialog in which a CellEditor edits a grid of table cell elements. When the dialog
 * closes without cancelling, it builds one new element for each CellPointer from the cells that
 * pointer covers and passes the pointers to the Table. The static edit method picks a constructor
 * from the parent window's type. Each constructor calls init, which stores the shared state, adds
 * the editor and opens the dialog. close later calls update on the same pointer list.
 */
package be.belvino.xml.text.cells;

import be.belvino.atoms.Params;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.xml.text.Table;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.List;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Text;

public class TableEditor extends SimpleDialog
{
    private Table table;
    private CellEditor editor;
    private Element[][] elements;
    private List<CellPointer> pointers;
    
    
    private TableEditor(Frame f, Table table, Params p, Element[][] elements, List<CellPointer> pointers)
    {
        super(f, p, true);
        init(table, elements, pointers);
    }
    
    
    private TableEditor(Dialog d, Table table, Params p, Element[][] elements, List<CellPointer> pointers)
    {
        super(d, p, true);
        init(table, elements, pointers);
    }
    
    
    private void init(Table table, Element[][] elements, List<CellPointer> pointers) 
    {
        this.table = table;
        this.elements = elements;
        this.pointers = pointers;
        // The column count is read from the first row, so the grid needs at least one row; a
        // zero-length array fails here before the dialog opens.
        editor = new CellEditor(this, elements.length, elements[0].length, pointers);
        panelMain.add(editor, BorderLayout.CENTER);
        // Called last, so that the fields and the editor panel are already in place when the
        // dialog is shown.
        open();
    }
    
    
    /**
     * Merges one content node into a cell that is being built. Each node is cloned, so the source
     * grid keeps its own content. For example, merging Text "a" and then Text "b" gives [p(a),
     * p(b)]: the first text goes in unwrapped, then the second call wraps it and adds a paragraph
     * for "b".
     */
    private static void add(Element cell, Content ce)
    {
        List l = cell.getContent();
        ce = (Content)ce.clone();
        
        if (l.isEmpty())
        {
            l.add(ce);
            return;
        }
        
        // A lone text node is wrapped in a paragraph before more content is merged in
        if (l.size() == 1)
        {
            Content c = (Content)l.get(0);
            if (c instanceof Text)
                l.add(new Element("p").addContent(c.detach()));
        }
        
        // Elements go in unchanged and text goes in wrapped in a paragraph; any other content type
        // is dropped.
        if (ce instanceof Element)
            l.add(ce);
        else if (ce instanceof Text)
            l.add(new Element("p").addContent(ce));
    }
    
    
    
    /**
     * For each pointer, walks rows row to row+rows-1 and columns col to col+cols-1 and merges
     * every non-null cell into one element. That element takes its name from the first non-null
     * cell found. For example, a pointer at (0,0) spanning two columns over td("a") and td("b")
     * gets td with p(a) and p(b).
     */
    void update(List<CellPointer> pointers)
    {
        List<Content> l;

        for (CellPointer p : pointers)
        {
            Element cell = null;
            for (int y=p.row; y<p.row+p.rows; y++)
                for (int x=p.col; x<p.col+p.cols; x++)
                {
                    Element c = elements[y][x];
                    if (c != null)
                    {
                        if (cell == null) cell = new Element(c.getName());
                        l = c.getContent();
                        for (Content ce:l)
                            add(cell, ce);
                    }
                }
            // A pointer whose whole area holds only null entries still gets an empty td, so every
            // pointer has an element before the table is updated.
            if (cell == null) cell = new Element("td");
            p.element = cell;
        }
        
        // The table receives the pointers only after every element field has been filled in.
        table.update(pointers);
    }
    
    
    /**
     * A cancelled close skips update, so the table keeps its previous content.
     */
    @Override
    protected String close(boolean cancelled) throws Exception
    {
        if (!cancelled)
            update(pointers);
        
        return null;
    }
    
    
    /* Static *******************************************************/
    
    public static void edit(Window parent, Table table, Params p, Element[][] elements, List<CellPointer> pointers)
    {
        // Only Frame and Dialog parents are accepted. Any other window, or null, falls through to
        // the exception.
        if (parent instanceof Frame)
            new TableEditor((Frame)parent, table, p, elements, pointers);
        else if (parent instanceof Dialog)
            new TableEditor((Dialog)parent, table, p, elements, pointers);
        else
            throw new IllegalArgumentException("Invalid parent "+parent);
    }
}
