/*
 * Models an initial-state marker drawn as a 32-pixel filled disc centred in the bounds it is
 * given. calcLocal only records visibility and leaves local untouched. Arrows meet the disc's rim
 * at radius 16. It is saved as a "start" element carrying only its id, and copy registers itself
 * in pstateMap.
 */
package be.belvino.workflow.uml;

import be.belvino.atoms.I18n;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Map;

import org.jdom.Element;

public final class Start extends PseudoState {
  Start(Section owner, String id) {
    super(owner, id);
  }

  void calcLocal(boolean vis) {
    visible = vis;
  }

  <A extends Arrow> void paint(Graph<A> graph, Graphics2D g, Rectangle r) {
    if (!visible)
      return;
    if (!r.intersects(global))
      return;
    // The disc is light while dragged, dark when selected, and black otherwise.
    if (graph.selected == this)
      if (graph.dragging)
        g.setColor(Graph.SELECTED_LIGHT);
      else
        g.setColor(Graph.SELECTED_DARK);
    else
      g.setColor(Color.BLACK);
    g.fillOval(global.x + (global.width - 32) / 2, global.y + (global.height - 32) / 2, 32, 32);
  }

  /**
   * Projects the mouse onto the rim. With centre (100,100) and mouse (130,140): dx = 30, dy = 40,
   * l = 50, r = 0.32, and the end point rounds to (110,113).
   */
  void calcEndPoint(int xMouse, int yMouse, Point endPoint) {
    int xcenter = global.x + global.width / 2;
    int ycenter = global.y + global.height / 2;
    double dx = xMouse - xcenter, dy = yMouse - ycenter;
    double l = Math.sqrt(dx * dx + dy * dy);
    // Within one pixel of the centre the direction is meaningless, so the centre itself is used.
    if (l > 1.0) {
      double r = 16.0 / l;
      endPoint.setLocation(xcenter + dx * r, ycenter + dy * r);
    } else
      endPoint.setLocation(xcenter, ycenter);
  }

  Element save() {
    final Element se = new Element("start");
    se.setAttribute("id", getID());
    return se;
  }

  String getToolTipText() {
    // Localized tooltip text from I18n.
    return I18n.AToms.tr("\u00c9tat initial");
  }

  /**
   * The copy gets a fresh id, and the old-to-new pair is recorded in pstateMap.
   */
  protected Item copy(Item newOwner, Map<PseudoState, PseudoState> pstateMap) {
    final Start item = new Start((Section) newOwner, null);
    pstateMap.put(this, item);
    return item;
  }
}
