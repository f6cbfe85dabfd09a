/*
 * Models a directed connection between two pseudo states and works out its on-screen geometry.
 * calcGlobal finds the nearest visible ancestor of each end and asks each for the border point
 * facing the other. From those points it derives a unit direction, an arrowhead and a padded
 * bounding box. calcDecal, paint and distance read these cached values, so they rely on calcGlobal
 * having run first. save writes the arrow as an XML element that references both end IDs.
 */
package be.belvino.workflow.uml;

import be.belvino.util.StringHelper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.Map;

import org.jdom.Element;

/**
 * Super Class for all Arrows.
 */
public abstract class Arrow
        extends Item {

    public String name;
    public String meta;
    public String tip;   // = StringHelper.toHtml(meta)
    /**
     * Clipped name cached by paint; calcGlobal clears it, so it is clipped again for the new
     * length.
     */
    String label;
    boolean visible;   // < set by calcGlobal when both ends have a distinct visible item
    public PseudoState start;
    public PseudoState end;
    final Point p1 = new Point();
    final Point p2 = new Point();
    final Point p3 = new Point();
    final Point p4 = new Point();
    /**
     * Unit direction from p1 to p2, or both zero when the arrow is one pixel long or less.
     */
    float deltax;
    float deltay;
    double length;
    /**
     * Sideways offset count for calcDecal; each unit moves the arrow 5 pixels.
     */
    int decal;

    protected Color arrowcolor = Color.BLACK;
    
    protected Arrow(final String id, final PseudoState start, final PseudoState end, final String name, String meta) {
        super(null);
        if (start == null || end == null) {
            throw new NullPointerException();
        }
        this.start = start;
        this.end = end;
        this.name = name;
        setID(id);
        // Blank metadata becomes null, so save writes no element text.
        if (meta != null) {
            meta = meta.trim();
            if (meta.length() <= 0) {
                meta = null;
            }
        }
        this.meta = meta;
        this.tip = StringHelper.toHtml(this.meta);
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof Arrow)) {
            return false;
        }
        final Arrow arrow = (Arrow) o;
        // Only the two endpoints decide equality, so arrows joining the same states in the same
        // direction are equal whatever their name or ID.
        return (arrow.start.equals(start) && arrow.end.equals(end));
    }

    @Override
    protected abstract Arrow copy(Item parent, Map<PseudoState, PseudoState> map) throws Exception;

    // Calculate Self
    @Override
    void calcLocal(final boolean visible) {
    }

    /**
     * Calc end point: an arrow always answers its own start point.
     * @param x
     * @param y
     * @param end
     */
    @Override
    void calcEndPoint(final int x, final int y, final Point end) {
        // do not even try
        end.setLocation(p1);
    }

    /**
     * Shifts all four points perpendicular to the direction by 5*decal pixels. The sign flip for
     * negative deltay puts A-to-B and B-to-A arrows on the same side: direction (0,1) with decal 1
     * gives (5,0), and direction (0,-1) also gives (5,0).
     */
    void calcDecal() {
        final int ddx;
        final int ddy;
        if (deltay >= 0) {
            ddx = Math.round((float) 5 * deltay * (float) decal);
            ddy = Math.round((float) -5 * deltax * (float) decal);
        } else {
            ddx = Math.round((float) -5 * deltay * (float) decal);
            ddy = Math.round((float) 5 * deltax * (float) decal);
        }
        p1.translate(ddx, ddy);
        p2.translate(ddx, ddy);
        p3.translate(ddx, ddy);
        p4.translate(ddx, ddy);
    }

    /**
     * Calculate global coord of the arrow.
     * p1,p2,p3,p4 are proceeded.
     */
    @Override
    void calcGlobal() {
        // Reset first, so an arrow with no visible end, or whose ends fall into one visible item,
        // is skipped by paint and distance.
        visible = false;
        label = null;
        // Climb to the nearest visible ancestor, so an arrow into a hidden item is drawn to its
        // visible container.
        Item its = start;
        while (its != null && !its.visible) {
            its = its.parent;
        }
        Item ite = end;
        while (ite != null && !ite.visible) {
            ite = ite.parent;
        }
        if (its == null || ite == null || its == ite) {
            return;
        }
        visible = true;
        its.calcEndPoint(ite, p1);
        ite.calcEndPoint(its, p2);
        deltax = p2.x - p1.x;
        deltay = p2.y - p1.y;
        length = Math.sqrt(deltax * deltax + deltay * deltay);
        if (length > 1) {
            deltax = (float) (deltax / length);
            deltay = (float) (deltay / length);
            // Barbs sit 6 pixels back from the tip and 3 to each side; a rightward arrow tipped at
            // (100,0) gets p3 (94,-3) and p4 (94,3).
            p3.setLocation(p2.x - 6 * deltax + 3 * deltay, p2.y - 6 * deltay - 3 * deltax);
            p4.setLocation(p2.x - 6 * deltax - 3 * deltay, p2.y - 6 * deltay + 3 * deltax);
        } else {
            deltax = deltay = 0;
            p3.setLocation(p2);
            p4.setLocation(p2);
        }
        global.setLocation(p1);
        global.setSize(0, 0);
        global.add(p2);
        // Pad 16 pixels on every side so the head and label fall inside the repaint box.
        global.x -= 16;
        global.y -= 16;
        global.width += 32;
        global.height += 32;
    }

    /**
     * Paint self (arrow + label).
     *
     * @param graph
     * @param g
     * @param c
     */
    @Override
    <A extends Arrow> void paint(final Graph<A> graph, final Graphics2D g, final Rectangle c) {
        if (!visible) {
            return;
        }
        if (!c.intersects(global)) {
            return;
        }

       
        g.setColor(graph.selected == this ? Graph.SELECTED_DARK : arrowcolor);
        g.drawLine(p1.x, p1.y, p2.x, p2.y);
        g.drawLine(p3.x, p3.y, p2.x, p2.y);
        g.drawLine(p4.x, p4.y, p2.x, p2.y);
        // The line and head use arrowcolor, but the label is black unless the arrow is selected.
        g.setColor(graph.selected == this ? Graph.SELECTED_DARK : Color.BLACK);
        if (name != null) {
            if (label == null) {
                // Clip to the line length minus 10; an unfittable name becomes an empty string, so
                // clipping is not retried until the next layout.
                label = clipString(graph.metrics, name, (int) Math.round(length) - 10);
                if (label == null) {
                    label = "";
                }
            }
            // The label shows only when the selection is this arrow or reports it as attached
            // through isAncestorOrSelf.
            if (label.length() > 0 && graph.selected != null && graph.selected.isAncestorOrSelf(this)) {
                g.setStroke(Graph.THIN_STROKE);
                final int width = graph.metrics.stringWidth(label);
                final AffineTransform transform = g.getTransform();
                double angle = Math.atan2(deltay, deltax);
                // Fold the angle into [-π/2, π/2] so the text never reads upside down.
                if (angle < -Math.PI / 2) {
                    angle += Math.PI;
                } else {
                    if (angle > Math.PI / 2) {
                        angle -= Math.PI;
                    }
                }
                final double cos = Math.cos(angle);
                final double sin = Math.sin(angle);
                // Start at the midpoint, lift 3 pixels off the line and step back half the label
                // width to centre the text.
                g.translate(
                        (p1.x + p2.x) / 2 + sin * 3 - cos * width / 2,
                        (p1.y + p2.y) / 2 - cos * 3 - sin * width / 2);
                g.transform(AffineTransform.getRotateInstance(angle));
                g.drawString(label, 0, 0);
                g.setTransform(transform);
                g.setStroke(Graph.THICK_STROKE);
            }
        }
    }

    @Override
    <A extends Arrow> Item find(Graph<A> graph, final int x, final int y) {
        // Arrows never match through find; distance does their point test.
        return null;
    }

    // Return straight distance to pxy
    int distance(final int xx, final int yy) {
        if (!visible) {
            return Integer.MAX_VALUE;
        }
        // Projects the point onto the segment; for p1 (0,0), direction (1,0) and length 100,
        // (50,7) gives 7 and (120,0) gives Integer.MAX_VALUE.
        final int x = xx - p1.x;
        final int y = yy - p1.y;
        final float scalex = x * deltax + y * deltay;
        if (scalex < 0 || scalex > length) {
            return Integer.MAX_VALUE;
        }
        return Math.abs(Math.round(x * deltay - y * deltax));
    }

    @Override
    public abstract <A extends Arrow> boolean edit(Graph<A> graph);

    /**
     * Creates a new Element from my arrow.
     *
     * @return
     * @throws Exception
     */
    @Override
    protected Element save() throws Exception {
        final Element factory = new Element("arrow");
        // An ID is assigned on first save, from the time-based unique counter in base 36.
        if (null == getID()) {
        	setID(Long.toString(getUniqueID(), 36));
        }
        factory.setAttribute("id", getID());
        if (name != null) {
            factory.setAttribute("name", name);
        }
        if (meta != null) {
            factory.setText(meta);
        }
        factory.setAttribute("start", start.getID());  // < start is first
        factory.setAttribute("end", end.getID());      // < end is last
        return factory;
    }

    @Override
    String getToolTipText() {
        if (tip != null) {
            return tip;
        } else {
            return name;
        }
    }

    @Override
    boolean isAncestorOrSelf(final Item item) {
        return this == item;
    }


}
