/*
 * Desktop pane that shows one internal frame per database table and draws foreign-key links
 * between visible frames as arrows. It owns the wizard tabs, each of which is built with this
 * panel. update(true) refreshes every tab, while any update call sets the preferred size to cover
 * the visible frames and repaints. Dragged frames snap to a BORDER-pixel grid. save and load turn
 * the tab state into and from a "wizard" element, handling the tabs' child elements in a fixed
 * order.
 */
package be.belvino.stats.module.sql.wizard;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.database.Column;
import be.belvino.database.Database;
import be.belvino.database.ForeignKey;
import be.belvino.database.Table;
import be.belvino.util.data.StringPair;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Line2D;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.DefaultDesktopManager;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.jdom.Element;

/**
 * Panel showing the database tables and their relations.
 */
@SuppressWarnings("serial")
public class DatabasePanel extends JDesktopPane
{
    
    /**
     * Grid step and margin of 16 pixels, used for snapping, for arrow detours and for the gaps
     * around placed frames.
     */
    private static int BORDER = 4 * 4;
    /** font used to render the tables */
    public static final Font FONT = new Font("Tahoma",Font.PLAIN,12);
    /**
     * Half-size of an arrow head in pixels; segments shorter than twice this get no head.
     */
    private static final float ARROW = 4f;
    
    final Database database;
    final LinkedHashMap<String,TableFrame> frames;
    private final ForeignKey[] keys;

    final TabTables tabTables;
    final TabColumns tabColumns;
    final TabJoins tabJoins;
    final TabGroupBy tabGroupBy;
    final TabOrderBy tabOrderBy;
    final TabSQL tabSQL;
    
    public DatabasePanel(final Database database) {
        this.database = database;
        Table[] tables = database.getTables();
        keys = database.getForeignKeys();
        // Frames are keyed by table name in the order the database returns its tables. If two
        // tables share a name, the map keeps only the later frame, although both frames are added
        // to the pane.
        frames = new LinkedHashMap<String,TableFrame>(tables.length);
        for (int i=0; i<tables.length; ++i) {
            TableFrame frame = new TableFrame(this,tables[i]);
            frames.put(tables[i].name,frame);
            add(frame);
        }
        // create tab components
        tabTables = new TabTables(this);
        tabColumns = new TabColumns(this);
        tabJoins = new TabJoins(this);
        tabGroupBy = new TabGroupBy(this);
        tabOrderBy = new TabOrderBy(this);
        tabSQL = new TabSQL(this);
        // snap dragged frames to the grid
        setDesktopManager(new DefaultDesktopManager() {
            public void endDraggingFrame(JComponent f) {
                super.endDraggingFrame(f);
                Point p = f.getLocation();
                if (p.x<=0) {
                    p.x = 0;
                } else {
                    // Rounds to the nearest grid line: x=25 gives 16*((25+8)/16)=32, and x=23
                    // gives 16*(31/16)=16. Negative positions are clamped to 0.
                    p.x = BORDER * ((p.x + (BORDER/2)) / BORDER);
                }
                if (p.y<=0) {
                    p.y = 0;
                } else {
                    p.y = BORDER * ((p.y + (BORDER/2)) / BORDER);
                }
                f.setLocation(p);
                // A move only changes the layout extent, so the tabs are not refreshed.
                update(false);
            }
        });
        setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
        setFont(FONT);
        setOpaque(true);
        // add listeners
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                update(false);
            }
        });
    }
    
    /**
     * Builds a new tab pane on each call. The SQL tab is not part of it and is exposed on its own
     * through getSQLComponent.
     */
    public JTabbedPane getTabs() {
        JTabbedPane tabs = new JTabbedPane(JTabbedPane.LEFT);
        tabs.addTab("1. "+I18n.AToms.tr("Tables"),tabTables.getComponent());
        tabs.addTab("2. "+I18n.AToms.tr("Relations"),tabJoins.getComponent());
        tabs.addTab("3. "+I18n.AToms.tr("Colonnes"),tabColumns.getComponent());
        tabs.addTab("4. "+I18n.AToms.tr("Groupes"),tabGroupBy.getComponent());
        tabs.addTab("5. "+I18n.AToms.tr("Ordre"),tabOrderBy.getComponent());
        Utils.setFont(tabs,FONT);
        return tabs;
    }

    public JTextArea getSQLComponent() {
        return tabSQL;
    }
    
    Collection<TableFrame> getTables() {
        return frames.values();
    }

    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;
        Rectangle rect = g.getClipBounds();
        // With no clip, the whole panel is cleared and redrawn.
        if (rect==null) {
            rect = new Rectangle(0,0,getWidth(),getHeight());
        }
        g.setColor(Color.white);
        g.fillRect(rect.x,rect.y,rect.width,rect.height);
        g.setColor(Color.black);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        for (int i=0; i<keys.length; ++i) {
            ForeignKey key = keys[i];
            TableFrame src = frames.get(key.getTableSource().name);
            TableFrame dst = frames.get(key.getTableDestination().name);
            // Skips keys whose tables have no frame or whose frames are hidden.
            if (src==null || dst==null) {
                continue;
            } else if (!src.isVisible() || !dst.isVisible()) {
                continue;
            }
            Column[] srcCols = key.getColumnSources();
            Column[] dstCols = key.getColumnDestinations();
            // Draws one arrow per column pair, matching source and destination columns by index.
            for (int j=0;j<srcCols.length;++j) {
                drawArrow(g2,src,srcCols[j],dst,dstCols[j]);
            }
        }
    }
    
    /**
     * Routes each link as horizontal, vertical, then horizontal. If the source lies entirely left
     * of the destination with more than BORDER between them, the line turns at the midpoint of the
     * gap; for example, a source spanning 0 to 100 and a destination at 200 turn at 150. The
     * mirrored case works the same way. If the frames overlap horizontally, the line detours
     * BORDER beyond the left or right edges; for example, rs.x=100 and rd.x=120 turn at 84.
     */
    private void drawArrow(Graphics2D g, TableFrame src, Column srcCol, TableFrame dst, Column dstCol) {
        final Rectangle rs = src.getBounds();
        final Rectangle rd = dst.getBounds();
        final int ys = src.getY(srcCol);
        final int yd = dst.getY(dstCol);
        if (rs.x+rs.width+BORDER<rd.x) {
            int m = (rs.x+rs.width+rd.x)/2; 
            drawArrow(g,rs.x+rs.width,m,rd.x,ys,yd);
        } else if (rs.x>rd.x+rd.width+BORDER) {
            int m = (rs.x+rd.x+rd.width)/2;
            drawArrow(g,rs.x,m,rd.x+rd.width,ys,yd);
        } else if (rs.x<rd.x) {
            int m = Math.min(rs.x,rd.x) - BORDER;
            drawArrow(g,rs.x,m,rd.x,ys,yd);
        } else {
            int m = Math.max(rs.x+rs.width,rd.x+rd.width) + BORDER;
            drawArrow(g,rs.x+rs.width,m,rd.x+rd.width,ys,yd);
        }
    }
    
    private void drawArrow(Graphics2D g, int xs, int xm, int xd, int ys, int yd) {
        // Each of the three segments gets its own arrow head at its middle.
        drawArrow(g,xs,ys,xm,ys);
        drawArrow(g,xm,ys,xm,yd);
        drawArrow(g,xm,yd,xd,yd);
    }
    
    private void drawArrow(Graphics2D g, float xs, float ys, float xd, float yd) {
        // arrow start to destination
        g.draw(new Line2D.Float(xs,ys,xd,yd));
        // arrow head
        float dx = xd - xs;
        float dy = yd - ys;
        float l2 = dx*dx + dy*dy;
        // Compares squared lengths to avoid a square root: the limit (2*ARROW)^2=64 means segments
        // shorter than 8 pixels get no head.
        if (l2>=(ARROW*ARROW*4)) {
            // r scales the direction vector to length ARROW, which gives (hx,hy).
            float r = ARROW / (float)Math.sqrt(l2);
            float hx = dx * r;
            float hy = dy * r;
            float mx = (xs+xd) * .5f;
            float my = (ys+yd) * .5f;
            // The tip sits at the midpoint plus (hx,hy). The two back points are the midpoint
            // minus (hx,hy), plus or minus the perpendicular (hy,-hx). Both vectors have the same
            // length, so the head is a V with 45-degree legs pointing towards the destination.
            g.draw(new Line2D.Float(mx-hx+hy,my-hy-hx,mx+hx,my+hy));
            g.draw(new Line2D.Float(mx+hx,my+hy,mx-hx-hy,my-hy+hx));
        }
    }
    
    /**
     * Tries to find a free position for the specified frame next to the
     * visible tables, or in an empty space below all the tables.
     * @param frame the frame to place
     */
    void setLocation(TableFrame frame) {
        SpanList sl = new SpanList();
        Rectangle rect = new Rectangle();
        // rect starts as an empty rectangle at the origin, so the union always reaches from (0,0)
        // to the farthest corner of any visible frame.
        for (Iterator<TableFrame> it = this.frames.values().iterator(); it.hasNext(); ) {
            TableFrame f = it.next();
            if (!f.isVisible()) continue;
            rect.add(f.getBounds());
            // For each visible frame, passes its right edge plus BORDER and its vertical extent
            // widened by BORDER on each side.
            sl.add(f.getX()+f.getWidth()+BORDER,f.getY()-BORDER,f.getY()+f.getHeight()+BORDER);
        }
        // The requested height leaves a BORDER margin above and below the frame. Without a slot,
        // the frame keeps its current location.
        SpanList.Span slot = sl.find(frame.getHeight()+(2*BORDER));
        if (slot==null) {
            return;
        }
        // Uses the slot if the frame fits within the current width or the layout is no wider than
        // it is tall. Otherwise the frame goes to the left margin below all the tables.
        if (slot.x+frame.getWidth()<rect.width || rect.width<=rect.height) {
            frame.setLocation(slot.x+BORDER,slot.y1+BORDER);
        } else {
            frame.setLocation(BORDER,rect.height+BORDER);
        }
    }
    
    void update(boolean force) {
        if (force) {
            // Each tab is skipped while its field is still null, as during the constructor.
            if (this.tabTables!=null) {
                this.tabTables.update();
            }
            if (this.tabColumns!=null) {
            this.tabColumns.update();
            }
            if (this.tabJoins!=null) {
                this.tabJoins.update();
            }
            if (this.tabGroupBy!=null) {
                this.tabGroupBy.update();
            }
            if (this.tabOrderBy!=null) {
                this.tabOrderBy.update();
            }
            if (this.tabSQL!=null) {
                this.tabSQL.update();
            }
        }
        Rectangle rect = new Rectangle();
        for (Iterator<TableFrame> it = this.frames.values().iterator(); it.hasNext(); ) {
            TableFrame f = it.next();
            if (!f.isVisible()) continue;
            rect.add(f.getBounds());
        }
        // The preferred size runs from the origin to the farthest visible frame corner, and
        // revalidate lets the parent container pick up the new size.
        setPreferredSize(rect.getSize());
        revalidate();
        repaint();
    }

    void selectColumn(Column col) {
        TableFrame frame = this.frames.get(col.table.name);
        // Columns whose table has no frame, or a hidden frame, are ignored.
        if (frame!=null && frame.isVisible()) {
            frame.selectColumn(col);
        }
    }
    
    public Element save() {
        Element root = new Element("wizard");
        root.addContent(this.tabTables.save(new Element("tables")));
        root.addContent(this.tabColumns.save(new Element("columns")));
        root.addContent(this.tabJoins.save(new Element("joins")));
        root.addContent(this.tabGroupBy.save(new Element("groups")));
        root.addContent(this.tabOrderBy.save(new Element("orders")));
        StringPair sp = this.tabColumns.getMapping();
        if (sp!=null) {
            // The mapping and idd attributes are written only when the columns tab reports a
            // mapping.
            root.setAttribute("mapping",sp.s1).setAttribute("idd",sp.s2);
        }
        return root;
    }

    public void load(Element root) {
        if (root==null) {
            return;
        } else if (!root.getName().equals("wizard")) {
            throw new IllegalStateException("invalid root");
        }
        // A missing child element is passed to its tab as null.
        this.tabTables.load(root.getChild("tables"));
        this.tabColumns.load(root.getChild("columns"));
        this.tabJoins.load(root.getChild("joins"));
        this.tabGroupBy.load(root.getChild("groups"));
        this.tabOrderBy.load(root.getChild("orders"));
        // The SQL tab has no saved state and is rebuilt by this full update.
        update(true);
    }
    
}
