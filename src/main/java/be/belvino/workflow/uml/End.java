/*
 * Represents the final state, drawn as a ring with a filled inner disc centred in its cell; arrows
 * attach on the ring. calcLocal only records visibility, and PseudoState.calcGlobal then places
 * the cell that paint and calcEndPoint read. copy maps this state to its copy, and save writes
 * only the ID.
 */
package be.belvino.workflow.uml;

import be.belvino.atoms.I18n;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Map;

import org.jdom.Element;

final class End
        extends PseudoState {

    End(final Section parent, final String name) {
        super(parent, name);
    }

    // Calculate Self
    @Override
    void calcLocal(final boolean visible) {
        this.visible = visible;
    }

    @Override
    <A extends Arrow> void paint(final Graph<A> graph, final Graphics2D g, final Rectangle c) {
        if (!visible) {
            return;
        }
        if (!c.intersects(global)) {
            return;
        }
        if (graph.selected == this) {
            if (graph.dragging) {
                g.setColor(Graph.SELECTED_LIGHT);
            } else {
                g.setColor(Graph.SELECTED_DARK);
            }
        } else {
            g.setColor(Color.BLACK);
        }
        // The ring is DIAMETER wide and the disc half that, both centred, leaving 4 pixels of
        // margin in the 40-pixel cell.
        g.drawOval(global.x + (global.width - DIAMETER) / 2, global.y + (global.height - DIAMETER) / 2, DIAMETER, DIAMETER);
        g.fillOval(global.x + (global.width - (DIAMETER >> 1)) / 2, global.y + (global.height - (DIAMETER >> 1)) / 2, DIAMETER >> 1, DIAMETER >> 1);
    }

    @Override
    void calcEndPoint(final int x, final int y, final Point end) {
        final int xx = global.x + global.width / 2;
        final int yy = global.y + global.height / 2;
        // Arrows end 16 pixels from the centre toward the target: centre (100,100) and target
        // (200,100) give scale 0.16 and point (116,100).
        double dx = x - xx;
        double dy = y - yy;
        final double len = Math.sqrt(dx * dx + dy * dy);
        // A target at the centre gives no direction, so the centre itself is used.
        if (len > 1) {
            final double scale = 16.0 / len;
            end.setLocation(xx + dx * scale, yy + dy * scale);
        } else {
            end.setLocation(xx, yy);
        }
    }

    @Override
    Element save() {
        Element factory = new Element("end");
        factory.setAttribute("id", getID());
        return factory;
    }

    @Override
    String getToolTipText() {
        return I18n.AToms.tr("\u00c9tat final");
    }

    @Override
    protected Item copy(Item parent, Map<PseudoState, PseudoState> map) {
        // A null ID makes the PseudoState constructor generate a fresh one.
        End copy = new End((Section) parent, null);
        map.put(this, copy);
        return copy;
    }
}
