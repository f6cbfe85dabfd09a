/*
 * A synchronisation bar drawn as a 2 by 32 pixel vertical bar at offset (19,4) inside its bounds.
 * It has no children or text, and calcLocal only records visibility, leaving its bounds untouched.
 * Arrows attach at its centre, and save writes only its id.
 */
package be.belvino.workflow.uml;

import be.belvino.atoms.I18n;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Map;

import org.jdom.Element;

final class Synchro extends PseudoState {
    Synchro(Section p, String t) {
        super(p, t);
    }
    void calcLocal(boolean v) {
        visible = v;
    }
    <A extends Arrow> void paint(Graph<A> g, Graphics2D gc, Rectangle r) {
        if (! visible) return;
        if (! r.intersects(global)) return;

        if (g.selected == this)
            gc.setColor((g.dragging) ? Graph.SELECTED_LIGHT : Graph.SELECTED_DARK);
        else
            gc.setColor(Color.BLACK);
        gc.fillRect(global.x + 19, global.y +  4, 2, 32);
    }
    void calcEndPoint(int x, int y, Point pt) {
        pt.setLocation(global.x + global.width/2, global.y + global.height/2);
    }
    Element save() {
        Element elem = new Element("synchro");
        elem.setAttribute("id", getID());
        return elem;
    }
    String getToolTipText() {
       return I18n.AToms.tr("Barre de synchronisation");
    }
    protected Item copy(Item p, Map<PseudoState, PseudoState> tmp) {
        Synchro ret = new Synchro((Section) p, null);
        tmp.put(this, ret);
        return ret;
    }
}
