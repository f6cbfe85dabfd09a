/*
 * Renders an optional part of a form built by form.load from the zone template. It is shown either
 * as one sub-form or, when the optional element's multiple attribute is "true", as numbered tabs
 * of repeated sub-forms. In tabbed mode the buttons add a tab, delete the selected tab through
 * form.delete, or move the selected tab left or right. A move swaps the underlying elements in
 * their parent's children together with the tab components, so document order and tab order stay
 * aligned.
 */
package be.belvino.xml.ui.player;

import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

import org.jdom.Element;
import org.jdom.JDOMException;

final class ItemOptional extends Item implements ActionListener {

 //------ affichage simple ---------------------
 XmlForm form;
 Element pere;
 boolean multiple;
 JPanel panel;

 //------ affichage tabulé ---------------------
 JTabbedPane tabbed;
 JButton bStart;
 JButton bLeft;
 JButton bRight;
 JButton bEnd;
 JButton bMoveLeft;
 JButton bMoveRight;
 JButton bNew;
 JButton bDel;
 JLabel label;

 ItemOptional(XmlForm form, Element template, Element pere, Element d, ArrayList children, boolean enabled)
 throws ParseException, JDOMException, IOException {
  super(template, d);
  this.form = form;
  Element optional = template.getChild("optional");
  multiple = optional.getAttributeValue("multiple").equals("true");
  Element zone = optional.getChild("zone");
  panel = new JPanel(new BorderLayout());
  panel.setBorder(new TitledBorder(template.getTextTrim()));
  JPanel panelSouth = new JPanel(new GridLayout(1, 0));

  //-------- constructeur générique -----------------
  panel.add(panelSouth, BorderLayout.SOUTH);

  //-------- affichage tabulé -----------------
  if (multiple) {
   String tag = template.getAttributeValue("tag");
   // Without a value element or a tag attribute the constructor returns here. No tab pane, move,
   // new or delete button is created, and only the titled border and an empty bottom row remain.
   if (d == null || tag == null)
    return;

   //------ initialiser affichage -----------------
   tabbed = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
   panel.add(tabbed, BorderLayout.CENTER);

   //----------------------- UI -----------------------------------------------------------
   bMoveLeft = new JButton(ToolkitHelper.getIcon("images/left.gif"));
   bMoveLeft.addActionListener(this);
   panelSouth.add(bMoveLeft);
   bMoveRight = new JButton(ToolkitHelper.getIcon("images/right.gif"));
   bMoveRight.addActionListener(this);
   panelSouth.add(bMoveRight);

   //------- ajout de tous les enfants du svd du conteneur de ce tag -----
   Element parent = d;
   // Every call gets the same copy a of d's children. The loop ends at the first null renderer or
   // after 99 tabs, and tab titles start at 1.
   ArrayList a = new ArrayList(parent.getChildren());
   for (int i=1;i<100;i++) {
    JComponent renderer = form.load(zone, parent, a, false);
    if (renderer == null)
     break;
    tabbed.add(String.valueOf(i), renderer);
   }

  }

  //-------- affichage simple -----------------
  else {
   JComponent renderer = form.load(zone, pere, children, false);
   if (renderer != null)
    panel.add(renderer, BorderLayout.CENTER);
  }

  //----------------------- UI -----------------------------------------------------------
  bNew = new JButton(ToolkitHelper.getIcon("images/mini_new.gif"));
  bNew.addActionListener(this);
  panelSouth.add(bNew);
  bDel = new JButton(ToolkitHelper.getIcon("images/mini_del.gif"));
  bDel.addActionListener(this);
  panelSouth.add(bDel);
  // When disabled, each button that exists is turned off. The null checks cover buttons this mode
  // never creates.
  if (!enabled) {
   if (bStart != null)
    bStart.setEnabled(false);
   if (bLeft != null)
    bLeft.setEnabled(false);
   if (bRight != null)
    bRight.setEnabled(false);
   if (bEnd != null)
    bEnd.setEnabled(false);
   if (bMoveLeft != null)
    bMoveLeft.setEnabled(false);
   if (bMoveRight != null)
    bMoveRight.setEnabled(false);
   if (bNew != null)
    bNew.setEnabled(false);
   if (bDel != null)
    bDel.setEnabled(false);
  }

 }

 JComponent getComponent() {
  return panel;
 }

 void get() {
 }

 public void actionPerformed(ActionEvent e) {
  try {
   Object o = e.getSource();

   //--------------------------------------------- affichage tabulé ---------------------------------------------
   if (multiple) {

    //----------- ajouter un conteneur ---------------
    if (o == bNew) {
     Element template_zone = template.getChild("optional").getChild("zone");
     // The new tab is loaded from the template zone under this item's element with a fresh empty
     // list. It takes the title count+1 and becomes selected: with 3 tabs it goes to index 3 as
     // "4".
     JComponent renderer = form.load(template_zone, this.element, new ArrayList(), true); // pas d'accroche
     if (renderer != null) {
      int i = tabbed.getTabCount();
      tabbed.add(String.valueOf(i+1), renderer);
      tabbed.setSelectedIndex(i);
     }
    }

    //----------- supprimer un conteneur ---------------
    else if (o == bDel) {
     int i = tabbed.getSelectedIndex();
     if (i >= 0) {
      // form.delete gets the tab's component before the tab is removed, since getComponentAt(i)
      // can no longer reach it afterwards.
      form.delete(tabbed.getComponentAt(i));
      tabbed.remove(i);
     }
    }

    //----------- déplacer vers la gauche -------------------------------------------------------------------------
    else if (o == bMoveLeft) {
     int i = tabbed.getSelectedIndex();
     if (i > 0) {
      ArrayList m0 = form.get(tabbed.getComponentAt(i-1));
      ArrayList m1 = form.get(tabbed.getComponentAt(i));
      int l = m0.size();
      // A move happens only when both tabs map to the same non-zero number of elements, so element
      // j of one tab can be swapped with element j of the other.
      if (l > 0 && l == m1.size()) {
       Element e0, e1;
       // All swaps use the live children list of the parent of the left tab's first element. A
       // pair with either element missing from that list is skipped.
       List element_pere = ((Element)m0.get(0)).getParentElement().getChildren();
       for (int j=0;j<l;j++) {
        e0 = (Element)m0.get(j);
        e1 = (Element)m1.get(j);
        int i0 = element_pere.indexOf(e0);
        int i1 = element_pere.indexOf(e1);
        if (i0 >= 0 && i1 >= 0) {
         // The higher index is removed first so the lower one still points at its element, and the
         // lower slot is refilled first so the higher index is right again. With e1 at 2 and e0 at
         // 5, e0 ends at 2 and e1 at 5.
         if (i0 > i1) {
          element_pere.remove(i0);
          element_pere.remove(i1);
          element_pere.add(i1, e0);
          element_pere.add(i0, e1);
         }
         else {
          element_pere.remove(i1);
          element_pere.remove(i0);
          element_pere.add(i0, e1);
          element_pere.add(i1, e0);
         }
        }
       }
       Component renderer0 = tabbed.getComponentAt(i-1);
       Component renderer1 = tabbed.getComponentAt(i);
       // The tabs are swapped the same way, higher index first, and titles are reset to their new
       // 1-based positions. Moving the tab at index 2 left puts titles "2" and "3" at indexes 1
       // and 2 and keeps the moved tab selected.
       tabbed.remove(i);
       tabbed.remove(i-1);
       tabbed.add(renderer1, i-1);
       tabbed.setTitleAt(i-1, String.valueOf(i));
       tabbed.add(renderer0, i);
       tabbed.setTitleAt(i, String.valueOf(i+1));
       tabbed.setSelectedIndex(i-1);
      }
     }
    }

    //----------- déplacer vers la droite -------------------------------------------------------------------------
    else if (o == bMoveRight) {
     int i = tabbed.getSelectedIndex();
     if (i < tabbed.getTabCount()-1) {
      // Moving right is the same swap, applied to the selected tab and the one after it, with the
      // selection following the moved tab to i+1.
      ArrayList m0 = form.get(tabbed.getComponentAt(i));
      ArrayList m1 = form.get(tabbed.getComponentAt(i+1));
      int l = m0.size();
      if (l > 0 && l == m1.size()) {
       Element e0, e1;
       List element_pere = ((Element)m0.get(0)).getParentElement().getChildren();
       for (int j=0;j<l;j++) {
        e0 = (Element)m0.get(j);
        e1 = (Element)m1.get(j);
        int i0 = element_pere.indexOf(e0);
        int i1 = element_pere.indexOf(e1);
        if (i0 >= 0 && i1 >= 0) {
         if (i0 > i1) {
          element_pere.remove(i0);
          element_pere.remove(i1);
          element_pere.add(i1, e0);
          element_pere.add(i0, e1);
         }
         else {
          element_pere.remove(i1);
          element_pere.remove(i0);
          element_pere.add(i0, e1);
          element_pere.add(i1, e0);
         }
        }
       }
       Component renderer0 = tabbed.getComponentAt(i);
       Component renderer1 = tabbed.getComponentAt(i+1);
       tabbed.remove(i+1);
       tabbed.remove(i);
       tabbed.add(renderer1, i);
       tabbed.setTitleAt(i, String.valueOf(i+1));
       tabbed.add(renderer0, i+1);
       tabbed.setTitleAt(i+1, String.valueOf(i+2));
       tabbed.setSelectedIndex(i+1);
      }
     }
    }

   }

  }
  catch (Exception ee) {
   ee.printStackTrace();
  }
 }

}
