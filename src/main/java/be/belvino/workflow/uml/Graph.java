/*
 * Provides an interactive Swing editor for a nested state diagram: a root Section grid holds
 * pseudo-states (states, start, end and synchronisation bars), states hold sections of their own,
 * and a list of arrows of the subclass-chosen type A links pseudo-states. The mouse handlers set a
 * shared selection, pointer position and arrow mode, which the popup-menu actions and
 * paintComponent then read. Every structural change is followed by recalc, revalidate and repaint,
 * so layout, preferred size and arrow offsets stay in step. save writes the tree and then the
 * arrows as a JDOM "graph" document, and load rebuilds them, resolving arrow endpoints by id.
 * Subclasses create arrows, show documents and may add extra root content through the save and
 * load hooks.
 */
package be.belvino.workflow.uml;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.util.JDomHelper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Arrows enter the arrows list only after a cast through arrowClass, so createArrow must return an
 * instance of that runtime class.
 */
public abstract class Graph<A extends Arrow>
   extends JComponent
   implements MouseListener, MouseMotionListener, ActionListener
{
   /**
    * Serves both as the delay in milliseconds passed to repaint and as the period of the selection
    * timer, so changing it alters both.
    */
   static final long REPAINT = 500;

   /**
    * The dark shade draws a rubber-band line whose two ends are both on pseudo-states. The light
    * shade draws the line while one end still follows the pointer.
    */
   static final Color SELECTED_DARK = new Color(0xe0, 0,0);
   static final Color SELECTED_LIGHT = new Color(0xff, 0xdc, 0xdc);

   static final Stroke THIN_STROKE = new BasicStroke(1f);
   static final Stroke THICK_STROKE = new BasicStroke(2f);

   /**
    * Arrows are kept in insertion order. save writes them in this order, and recalc numbers
    * parallel arrows by their position in it.
    */
   protected ArrayList<A> arrows = new ArrayList<>();
   /**
    * Runtime token for A, used to cast arrows from createArrow and load before they are stored.
    */
   private final Class<A> arrowClass;

   /**
    * Root section. load replaces it and recalc sizes it, and its global bounds give the preferred
    * size.
    */
   Section main;
   /**
    * Section under the pointer while a pseudo-state is being dragged; its selected cell is the
    * drop place. Each press clears it.
    */
   Section target;
   FontMetrics metrics;
   private Timer timer;
   /**
    * Last pointer position from a press, drag, move or tooltip query. The popup opens here, and a
    * rubber-band line with a free end ends here.
    */
   int selx;
   int sely;
   /**
    * Current selection: an Arrow, a PseudoState or a Section. Menu actions act on it.
    */
   Item selected;
   /**
    * State copied by the Copy action, waiting to be pasted into an empty cell. A successful paste
    * clears it.
    */
   Item copy;
   /**
    * Endpoints of an arrow being created or moved: arrow1 is the start side and arrow2 the end
    * side. The end that follows the pointer is null while the pointer is not over a pseudo-state.
    */
   private PseudoState arrow1;
   private PseudoState arrow2;
   /**
    * 0 means no arrow operation. 1 means the next press picks a new start for the selected arrow.
    * 2 means it picks a new end, or the target of a new arrow.
    */
   private int arrowState = 0;
   /**
    * Set when a press lands on the pseudo-state that is already selected. mouseDragged tracks a
    * drop target only while it is set, and mouseReleased clears it.
    */
   boolean dragging;
   private final JPopupMenu popup;
   private final JMenu mGrow;
   private final JMenu mShrink;
   private final JMenuItem mAddCells;
   private final JMenuItem mAddRowB;
   private final JMenuItem mAddColB;
   private final JMenuItem mAddRowA;
   private final JMenuItem mAddColA;
   private final JMenuItem mDelCells;
   private final JMenuItem mDelRow;
   private final JMenuItem mDelCol;
   private final JMenuItem mAddC;
   private final JMenuItem mAddS;
   private final JMenuItem mAddI;
   private final JMenuItem mAddF;
   private final JMenuItem mAddB;
   private final JMenuItem mDel;
   private final JMenuItem mEdit;
   private final JMenuItem mCopy;
   private final JMenuItem mPaste;
   private final JMenuItem mAddA;
   private final JMenuItem mMoveAS;
   private final JMenuItem mMoveAE;
   private final JMenuItem mCopyA;
   private final JMenuItem mPasteA;
   private final JMenuItem mShowD;
   /**
    * Holds the arrow object itself, not a snapshot. Its name, meta text and data are read only at
    * paste time, so later changes to it show up in the paste.
    */
   private Arrow clipboardArrow = null;

   /**
    * Selection seen at the previous timer tick, so the timer repaints only when the selection has
    * changed.
    */
   private Item last;

   @Override
   public Dimension getPreferredSize()
   {
      // Meaningful only after recalc has laid out main. An enclosing scroll pane uses it to size
      // the view.
      return main.global.getSize();
   }

   public Graph(Class<A> arrowClass)
   {
      this.arrowClass = arrowClass;
      // An empty root section with no parent and no id. recalc runs at once so that main.global
      // has a size before the first paint.
      main = new Section(null, null);
      recalc();
      revalidate();
      popup = new JPopupMenu();

      // Every item reports to actionPerformed, which tells the items apart by identity.
      // mouseClicked decides which items are enabled just before the popup opens.
      popup.add(mAddS=new JMenuItem(I18n.AToms.tr("Ajouter un état"))).addActionListener(this);
      popup.add(mAddI=new JMenuItem(I18n.AToms.tr("Ajouter un état initial"))).addActionListener(this);
      popup.add(mAddF=new JMenuItem(I18n.AToms.tr("Ajouter un état final"))).addActionListener(this);
      popup.add(mAddB=new JMenuItem(I18n.AToms.tr("Ajouter une barre de synchronisation"))).addActionListener(this);
      popup.addSeparator();
      popup.add(mAddC=new JMenuItem(I18n.AToms.tr("Ajouter un compartiment"))).addActionListener(this);
      popup.add(mShowD=new JMenuItem(I18n.AToms.tr("Afficher les documents"))).addActionListener(this);
      popup.add(mGrow = new JMenu(I18n.AToms.tr("Agrandir")));
      mGrow.add(mAddCells=new JMenuItem(I18n.AToms.tr("Agrandir"))).addActionListener(this);
      mGrow.add(mAddRowB=new JMenuItem(I18n.AToms.tr("Ajouter une ligne avant"))).addActionListener(this);
      mGrow.add(mAddColB=new JMenuItem(I18n.AToms.tr("Ajouter une colonne avant"))).addActionListener(this);
      mGrow.add(mAddRowA=new JMenuItem(I18n.AToms.tr("Ajouter une ligne après"))).addActionListener(this);
      mGrow.add(mAddColA=new JMenuItem(I18n.AToms.tr("Ajouter une colonne après"))).addActionListener(this);
      popup.add(mShrink = new JMenu(I18n.AToms.tr("Rétrécir")));
      mShrink.add(mDelCells=new JMenuItem(I18n.AToms.tr("Rétrécir"))).addActionListener(this);
      mShrink.add(mDelRow=new JMenuItem(I18n.AToms.tr("Supprimer la ligne si elle est vide"))).addActionListener(this);
      mShrink.add(mDelCol=new JMenuItem(I18n.AToms.tr("Supprimer la colonne si elle est vide"))).addActionListener(this);

      popup.add(mEdit = new JMenuItem(I18n.AToms.tr("Édition"))).addActionListener(this);
      popup.addSeparator();
      popup.add(mAddA=new JMenuItem(I18n.AToms.tr("Ajouter une flèche"))).addActionListener(this);
      popup.add(mMoveAS=new JMenuItem(I18n.AToms.tr("Déplacer le début de la flèche"))).addActionListener(this);
      popup.add(mMoveAE=new JMenuItem(I18n.AToms.tr("Déplacer la fin de la flèche"))).addActionListener(this);
      popup.add(mCopyA=new JMenuItem(I18n.AToms.tr("Copier la flèche"))).addActionListener(this);
      popup.add(mPasteA=new JMenuItem(I18n.AToms.tr("Coller la flèche"))).addActionListener(this);
      popup.addSeparator();
      popup.add(mCopy=new JMenuItem(I18n.AToms.tr("Copier"))).addActionListener(this);
      popup.add(mPaste=new JMenuItem(I18n.AToms.tr("Coller"))).addActionListener(this);
      popup.addSeparator();
      popup.add(mDel=new JMenuItem(I18n.AToms.tr("Supprimer"))).addActionListener(this);
      addMouseListener(this);
      addMouseMotionListener(this);
      setAutoscrolls(true);
      // Setting any tooltip text registers the component with Swing's ToolTipManager, which then
      // asks getToolTipText(MouseEvent) for the text at each pointer position.
      setToolTipText("");
      // The timer also calls actionPerformed, which tells its ticks from menu items by the event
      // source.
      timer = new Timer((int) REPAINT, this);
      timer.start();
   }

   /**
    * Lays out the section tree first and then computes arrow geometry, so arrows are placed after
    * the sections' layout. It then gives arrows that share both endpoints a sideways offset.
    */
   public void recalc()
   {
      main.calcLocal(true);
      main.calcGlobal();

      int j;
      Arrow a,b;
      int max = arrows.size();

      for( j = 0; j < max; j++)
         arrows.get(j).calcGlobal();

      // arrows joining the same two points are offset alternately to either side
      for( j = 0; j < max; j++)
      {
         a = arrows.get(j);
         // Reset on every pass because the count is rebuilt from scratch. Hidden arrows keep 0,
         // and they are also skipped as partners.
         a.decal = 0;
         if( !a.visible )
            continue;
         // Each earlier visible arrow with the same endpoint pair, in either direction, flips the
         // sign and grows the value on the positive side. With 0, 1, 2 or 3 such earlier arrows,
         // decal ends as 0, 1, -1 or 2, so the first arrow stays straight and later ones fan out
         // alternately.
         for( int k = 0; k < j; k++)
         {
            b = arrows.get(k);
            if( !b.visible )
               continue;
            if( (a.p1.equals(b.p1) && a.p2.equals(b.p2) ||
               a.p1.equals(b.p2) && a.p2.equals(b.p1) )
             )
            {
               a.decal = -a.decal;
               if( a.decal >= 0 )
                  a.decal++;
            }
         }
      }
      for( j = 0; j < max; j++)
      {
         a = arrows.get(j);
         if( !a.visible || a.decal == 0)
            continue;
         // Only arrows with a non-zero offset get the extra calculation; the others keep the
         // geometry their calcGlobal produced.
         a.calcDecal();
      }
   }

   @Override
   public void paintComponent(Graphics g1)
   {
      // The clip limits painting to the damaged area. With no clip, the visible rectangle is used
      // instead.
      Rectangle area = g1.getClipBounds();

      if( area == null )
         area = getVisibleRect();
      // Stored in a field on every paint, so it matches the font of the current graphics.
      metrics = g1.getFontMetrics();
      // The area outside the diagram is grey, and the diagram's own bounds are white.
      g1.setColor(Color.LIGHT_GRAY);
      g1.fillRect(area.x, area.y, area.width, area.height);
      g1.setColor(Color.WHITE);
      g1.fillRect(main.global.x, main.global.y, main.global.width, main.global.height);

      Arrow a;
      Graphics2D g = (Graphics2D) g1;
      Stroke savedStroke = g.getStroke();
      g.setStroke(THICK_STROKE);

      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, Params.antialias);

      main.paint(this, g, area);
      // Arrows are drawn after the whole section tree, so they lie on top of it. They are drawn
      // from last to first, so earlier arrows cover later ones. The selected arrow is held back
      // and drawn last, so no other arrow hides it.
      for( int i = arrows.size()-1; i >= 0; i--)
      {
         a = arrows.get(i);
         if( a != selected )
            a.paint(this, g, area);
      }
      if( selected instanceof Arrow )
         selected.paint(this, g, area);

      // Rubber-band feedback while an arrow is being created or moved. The line is dark when both
      // ends are on pseudo-states; otherwise a light line runs from the fixed end's centre to the
      // pointer.
      if( arrowState != 0 && (arrow1 != null || arrow2 != null) )
      {
         if( arrow1 != null && arrow2 != null )
         {
            g1.setColor(SELECTED_DARK);
            g1.drawLine(
               arrow1.global.x + arrow1.global.width/2,
               arrow1.global.y + arrow1.global.height/2,
               arrow2.global.x + arrow2.global.width/2,
               arrow2.global.y + arrow2.global.height/2
            );
         }
         else if( arrow1 != null )
         {
            g1.setColor(SELECTED_LIGHT);
            g1.drawLine(
               arrow1.global.x + arrow1.global.width/2,
               arrow1.global.y + arrow1.global.height/2,
               selx,
               sely
            );
         }
         else if( arrow2 != null )
         {
            g1.setColor(SELECTED_LIGHT);
            g1.drawLine(
               arrow2.global.x + arrow2.global.width/2,
               arrow2.global.y + arrow2.global.height/2,
               selx,
               sely
            );
         }
      }
      // Restores the caller's stroke, so painting done by Swing afterwards does not use the thick
      // one.
      g.setStroke(savedStroke);
   }

   /**
    * With arrowFirst, the nearest arrow wins if its distance is below 8. The loop runs backwards
    * and needs a strictly smaller distance, so on a tie the arrow with the higher index wins.
    * Otherwise, or if no arrow is that close, the section tree answers.
    */
   Item find(int x, int y, boolean arrowFirst)
   {
      if( arrowFirst )
      {
         int j;
         int min = 8;
         Arrow a;
         Arrow m = null;

         for( j = arrows.size()-1; j >= 0; j--)
         {
            a = arrows.get(j);
            int d = a.distance(x, y);
            if( d < min )
            {
               m = a;
               min = d;
            }
         }
         if( m != null )
            return m;
      }
      return main.find(this, x, y);
   }

   @Override
   public void mouseClicked(MouseEvent ev)
   {
      // A plain click (not meta, which Swing reports for the right button, and not the middle
      // button) handles double-click editing. Any other click opens the context menu for the
      // selection that mousePressed has just set.
      if( !ev.isMetaDown() && ev.getButton() != MouseEvent.BUTTON2 )
      {
         if( ev.getClickCount() == 2 && selected != null )
         {
            // Double-clicking a state folds it if it is open and unfolds it if it has rows.
            // Otherwise its edit dialog opens, and a cancelled dialog returns without relayout.
            if (selected instanceof State st)
            {
               if( st.open )
                  st.open = false;
               else if( st.rows > 0 )
                  st.open = true;
               else
               {
                  if( !st.edit(this) )
                     return;
               }
               recalc();
               revalidate();
               scrollRectToVisible(selected.global);
               repaint(REPAINT);

            }
            else if( selected instanceof Arrow )
            {
               if( selected.edit(this) )
               {
                  recalc();
                  revalidate();
                  if( selected != null )
                    scrollRectToVisible(selected.global);
                  repaint(REPAINT);
               }
            }
         }
      }
      else if( selected != null )
      {
         // Every item is disabled first, so each selection type switches on only the items that
         // apply to it.
         mAddC.setEnabled(false);
         mShowD.setEnabled(false);
         mGrow.setEnabled(false);
         mShrink.setEnabled(false);
         mAddS.setEnabled(false);
         mAddI.setEnabled(false);
         mAddF.setEnabled(false);
         mAddB.setEnabled(false);
         mAddA.setEnabled(false);
         mMoveAS.setEnabled(false);
         mMoveAE.setEnabled(false);
         mCopyA.setEnabled(false);
         mPasteA.setEnabled(false);
         mDel.setEnabled(false);
         mEdit.setEnabled(false);
         mCopy.setEnabled(false);
         mPaste.setEnabled(false);
         if( selected instanceof PseudoState )
         {
            // An arrow may start from any pseudo-state except an End.
            mAddA.setEnabled(!(selected instanceof End));
            mDel.setEnabled(true);
            if( selected instanceof State )
            {
               mAddC.setEnabled(true);
               mShowD.setEnabled(((State) selected).hasDocuments());
               mEdit.setEnabled(true);
               mCopy.setEnabled(true);
            }
         }
         else if( selected instanceof Arrow )
         {
            mMoveAS.setEnabled(true);
            mMoveAE.setEnabled(true);
            mCopyA.setEnabled(true);
            mPasteA.setEnabled(clipboardArrow != null);
            mDel.setEnabled(true);
            mEdit.setEnabled(true);
         }
         else if( selected instanceof Section )
         {
            Section s = ((Section)selected);
            mGrow.setEnabled(true);
            mShrink.setEnabled(true);
            // A selr of -1 means the section as a whole is selected rather than one cell. The root
            // section has no parent, so it cannot be deleted.
            if( s.selr == -1 )
               mDel.setEnabled(s.parent != null);
            else
            {
               mAddS.setEnabled(true);
               mAddI.setEnabled(true);
               mAddF.setEnabled(true);
               mAddB.setEnabled(true);
               // A cell-selected section can be deleted only when it is a single empty cell. Paste
               // needs a copied state and an empty selected cell.
               mDel.setEnabled(s.cols == 1 && s.rows == 1 && s.pstates[0][0] == null);
               mPaste.setEnabled(copy != null && s.pstates[s.selr][s.selc] == null);
            }
         }
         // Opens at the pointer position that mousePressed stored.
         popup.show(this, selx, sely);
      }
   }

   @Override
   public void mousePressed(MouseEvent ev)
   {
      Item item;

      // Records the press point and drops any drag target left over from an earlier drag.
      selx = ev.getX();
      sely = ev.getY();
      target = null;
      // Outside arrow mode, a press starts dragging the pseudo-state that is already selected.
      // Otherwise it selects whatever find returns, arrows included, and that result may be null.
      if( arrowState == 0 )
      {
         arrow2 = arrow1 = null;
         item = find(selx, sely, true);
         if( (item instanceof PseudoState) && (item == selected) )
         {
            // start dragging
            dragging = true;
            repaint(REPAINT,
               selected.global.x-4,
               selected.global.y-4,
               selected.global.width+8,
               selected.global.height+8
            );
         }
         else
         {
            // select the clicked item
            selected = item;
            repaint(REPAINT);
         }
      }
      else
      {
         // In arrow mode, arrows are ignored, so the press resolves to a pseudo-state or section.
         // The operation goes ahead only if mouseMoved has already set the free end to a
         // pseudo-state; either way, arrow mode ends below.
         item = find(selx, sely, false);
         if( arrow1 != null && arrow2 != null && (item instanceof PseudoState) )
         {
            if( selected instanceof Arrow )
            {
               Arrow a = (Arrow) selected;
               // Re-attaching an arrow to one of its own current ends does nothing.
               if( !a.start.equals(item) && !a.end.equals(item) )
               {
                  if( arrowState == 1 )
                  {
                     // The old start comes back if the edit dialog is cancelled. Layout is redone
                     // either way, so the drawing matches the endpoint that is kept.
                     PseudoState saved2 = a.start;
                     a.start = (PseudoState) item;
                     recalc();
                     revalidate();
                     repaint(REPAINT);
                     if( !a.edit(this) )
                        a.start = saved2;
                     recalc();
                     revalidate();
                     repaint(REPAINT);
                  }
                  else if( arrowState == 2 )
                  {
                     PseudoState saved = a.end;
                     a.end = (PseudoState) item;
                     recalc();
                     revalidate();
                     repaint(REPAINT);
                     if( !a.edit(this) )
                        a.end = saved;
                     recalc();
                     revalidate();
                     repaint(REPAINT);
                  }
               }
            }
            else if( arrowState == 2 )
            {
               if( selected != null )
                  selected = null;
               arrow2 = (PseudoState) item;
               // No arrow from a state to itself. A new arrow is added and painted before its edit
               // dialog opens; cancelling the dialog removes it again.
               if( !arrow1.equals(arrow2) )
               {
                  // create arrow
                  try
                  {
                     // createArrow gets no id, name, meta or data. Clearing arrow1 and arrow2 here
                     // keeps the rubber band from being drawn by paintImmediately while arrowState
                     // is still 2.
                     selected = createArrow(null, arrow1, arrow2, null, null, null);
                     arrow2 = arrow1 = null;
                     if( selected != null )
                     {
                        // The cast through arrowClass makes a wrongly typed result fail here,
                        // before it enters the list.
                        arrows.add(arrowClass.cast(selected));
                        recalc();
                        revalidate();
                        scrollRectToVisible(selected.global);
                        paintImmediately(selected.global);
                        if( selected.edit(this) )
                        {
                           recalc();
                           revalidate();
                           scrollRectToVisible(selected.global);
                        }
                        else
                        {
                           arrows.remove(selected);
                           selected = null;
                           recalc();
                        }
                     }
                     else
                        selected = null;
                  }
                  catch (Exception ee)
                  {
                     // A failure is only printed; arrow mode is still reset below.
                     ee.printStackTrace();
                  }

               }
            }
         }
         // Arrow mode always ends after one press, whether or not anything changed.
         arrow2 = arrow1 = null;
         arrowState = 0;
         repaint(REPAINT);
      }
   }

   @Override
   public void mouseReleased(MouseEvent event)
   {
      if( dragging )
      {
         dragging = false;
         if( selected != null )
         {
            repaint(REPAINT,
               selected.global.x-4,
               selected.global.y-4,
               selected.global.width+8,
               selected.global.height+8
            );
            // The drop needs a cell-selected target section whose cell is empty. The item is first
            // detached from its old parent, and only if that succeeds is it reparented and placed
            // in the target cell.
            if( target != null && target.selr != -1 && target.pstates[target.selr][target.selc] == null )
            {
               if( selected.parent.remove(selected, null) )
               {
                  if( selected instanceof PseudoState )
                  {
                     selected.parent = target;
                     target.pstates[target.selr][target.selc] = (PseudoState) selected;
                     recalc();
                     scrollRectToVisible(selected.global);
                     repaint(REPAINT);
                  }
               }
            }
         }

      }
   }

   @Override
   public void mouseEntered(MouseEvent event)
   {
   }

   @Override
   public void mouseExited(MouseEvent event)
   {
   }

   @Override
   public void mouseDragged(MouseEvent ev)
   {
      if( dragging )
      {
         selx = ev.getX();
         sely = ev.getY();
         Item item = find(selx, sely, false);
         // Only a section with a selected cell can become the drop target; over anything else the
         // previous target is kept. The old and new target areas, padded by 4 pixels, are
         // repainted.
         if( item instanceof Section && ((Section)item).selr != -1 )
         {
            if( target != null )
               repaint(REPAINT,
                  target.global.x-4,
                  target.global.y-4,
                  target.global.width+8,
                  target.global.height+8
               );
            target = (Section) item;
            repaint(REPAINT,
               target.global.x-4,
               target.global.y-4,
               target.global.width+8,
               target.global.height+8
            );
         }
         // With autoscrolls on, asking for a small rectangle around the pointer scrolls an
         // enclosing viewport while dragging near its edge.
         scrollRectToVisible(new Rectangle(selx - 8, sely - 8, 16, 16));
      }
   }

   @Override
   public String getToolTipText(MouseEvent me)
   {
      // Tooltip queries also move selx and sely as a side effect.
      selx = me.getX();
      sely = me.getY();
      Item item = find(selx, sely, true);
      if( item == null )
         return null;
      return item.getToolTipText();
   }

   @Override
   public void mouseMoved(MouseEvent ev)
   {
      Item item;

      // Tracks the free end only while an arrow operation is active and at least one end is set.
      if( arrowState == 0 || arrow1 == null && arrow2 == null )
         return;
      selx = ev.getX();
      sely = ev.getY();
      scrollRectToVisible(new Rectangle(selx - 16, sely - 16, 32, 32));
      item = find(selx, sely, false);
      if( item instanceof PseudoState )
      {
         // The free end snaps to a pseudo-state under the pointer. Otherwise it becomes null, so
         // the line follows the pointer itself.
         if( arrowState == 1 )
            arrow1 = (PseudoState) item;
         else if( arrowState == 2 )
            arrow2 = (PseudoState) item;
      }
      else
      {
         // deselect
         if( arrowState == 1 )
            arrow1 = null;
         else if( arrowState == 2 )
            arrow2 = null;
      }
      repaint(REPAINT);
   }

   @Override
   public void actionPerformed(ActionEvent ev)
   {
      State st;
      Object src = ev.getSource();

      // On each 500 ms tick the timer repaints if the selection differs from the one seen at the
      // last tick. It stops once the component is no longer showing, and nothing in this class
      // starts it again.
      if( src == timer )
      {
         if( !isShowing() )
         {
            timer.stop();
         }
         else if( selected != last )
         {
            last = selected;
            repaint(REPAINT);
         }
      }
      else if( src instanceof JMenuItem && selected != null )
      {
         boolean repaint = false;

         if( selected instanceof PseudoState )
         {
            PseudoState selpstate = (PseudoState) selected;
            // Add-arrow enters mode 2 with the selection as the fixed start. mouseMoved then
            // tracks the end, and the next press completes the arrow.
            if( src == mAddA )
            {
               arrow1 = selpstate;
               arrow2 = null;
               arrowState = 2;
            }
            if( selpstate instanceof State )
            {
               st = (State) selpstate;
               if( src == mAddC )
               {
                  repaint = st.addCompartment(this);
               }
               else if( src == mShowD )
               {
                  Set<be.belvino.util.Item> docs = st.getDocuments();
                  // A null or empty document set shows a message instead of calling showDocuments.
                  if( docs == null || docs.isEmpty() )
                     JOptionPane.showMessageDialog(this,
                        I18n.AToms.tr("Il n'y a pas de document dans cet état"),
                        I18n.AToms.tr("Documents"),
                        JOptionPane.INFORMATION_MESSAGE
                     );
                  else
                     showDocuments(st, docs);
               }
            }
         }
         else if( selected instanceof Section )
         {
            Section s = ((Section)selected);
            if( src == mAddCells )
            {
               repaint = s.addCells(this);
            }
            else if( src == mAddRowB )
            {
               repaint = s.addRowBefore();
            }
            else if( src == mAddColB )
            {
               repaint = s.addColumnBefore();
            }
            else if( src == mAddRowA )
            {
               repaint = s.addRowAfter();
            }
            else if( src == mAddColA )
            {
               repaint = s.addColumnAfter();
            }
            else if( src == mDelCells )
            {
               repaint = s.deleteCells(this);
            }
            else if( src == mDelRow )
            {
               repaint = s.deleteRow();
            }
            else if( src == mDelCol )
            {
               repaint = s.deleteColumn();
            }
            else if( src == mAddS )
            {
               // After a state is added, the section is laid out, scrolled to and painted at once,
               // before its edit dialog opens. The dialog's result only decides whether layout is
               // redone a second time.
               repaint = s.addState(this);
               if( repaint )
               {
                  recalc();
                  revalidate();
                  scrollRectToVisible(s.global);
                  paintImmediately(s.global);
                  if( s.edit(this) )
                  {
                     recalc();
                     revalidate();
                     scrollRectToVisible(s.global);
                     repaint(REPAINT);
                  }
               }
            }
            else if( src == mAddI )
            {
               repaint = s.addInitialState(this);
            }
            else if( src == mAddF )
            {
               repaint = s.addFinalState(this);
            }
            else if( src == mAddB )
            {
               repaint = s.addBar(this);
            }
            else if( src == mPaste )
            {
               if( copy != null && s.selr != -1 )
               {
                  // A successful paste uses up the copied state, so it can be pasted only once.
                  if( ((Section)selected).paste(copy) )
                  {
                     copy = null;
                     repaint = true;
                  }
               }
            }
         }

         // Moving an arrow end fixes the other end and enters mode 1 (start) or mode 2 (end).
         // mousePressed finishes the operation.
         if( src == mMoveAS )
         {
            if( selected instanceof Arrow )
            {
               Arrow a = (Arrow)selected;
               arrow2 = a.end;
               arrow1 = null;
               arrowState = 1;
            }
         }
         else if( src == mMoveAE )
         {
            if( selected instanceof Arrow )
            {
               Arrow a = (Arrow)selected;
               arrow1 = a.start;
               arrow2 = null;
               arrowState = 2;
            }
         }
         else if( src == mCopyA )
         {
            if( selected instanceof Arrow )
            {
               clipboardArrow = (Arrow) selected;
            }
         }
         else if( src == mPasteA )
         {
            if( clipboardArrow != null && selected instanceof Arrow )
            {
               try
               {
                  Arrow a = (Arrow)selected;
                  // An arrow leaving a Start cannot be swapped with one that does not, in either
                  // direction. Otherwise the selected arrow is removed and recreated between the
                  // same endpoints, with no id and with the copied name, meta and saved data.
                  if( (a.start instanceof Start) != (clipboardArrow.start instanceof Start) )
                  {
                     JOptionPane.showMessageDialog(this,
                        I18n.AToms.tr("Flèches incompatibles"),
                        I18n.AToms.tr("Erreur"),
                        JOptionPane.ERROR_MESSAGE
                     );
                  }
                  else if( arrows.remove(selected) )
                  {
                     repaint = true;
                     selected = createArrow(null, a.start, a.end, clipboardArrow.name, clipboardArrow.meta, clipboardArrow.save());
                     // The new arrow goes to the end of the list, so its drawing order and
                     // parallel offset can differ from those of the arrow it replaces.
                     arrows.add(arrowClass.cast(selected));
                  }
               }
               catch (Exception ee)
               {
                  ee.printStackTrace();
               }
            }
         }
         else if( src == mDel )
         {
            if( selected instanceof Arrow )
            {
               if( arrows.remove(selected) )
                  repaint = true;
               selected = null;
            }
            else
            {
               // A selection without a parent, such as the root section, is never deleted. The
               // parent collects the removed pseudo-states in a set, and every arrow whose start
               // or end is in that set is dropped. The selection then moves to the old parent.
               if( selected.parent != null )
               {
                  HashSet<PseudoState> removed = new HashSet<>();
                  if( selected.parent.remove(selected, removed) )
                  {
                     Arrow arrow;

                     // Runs backwards, so removing index i does not shift the arrows still to be
                     // checked.
                     for( int i = arrows.size()-1; i >= 0; i--)
                     {
                        arrow = arrows.get(i);
                        if( removed.contains(arrow.start) || removed.contains(arrow.end) )
                        {
                           arrows.remove(i);
                        }
                     }
                     repaint = true;
                     selected = selected.parent;
                  }
               }
            }
         }
         else if( src == mEdit )
         {
            repaint = selected.edit(this);
         }
         else if( src == mCopy )
         {
            if( selected instanceof State )
            {
               try
               {
                  // The same original-to-clone map is filled while copying the state and then
                  // passed to every arrow's copy. Each non-null arrow copy is appended to arrows.
                  HashMap<PseudoState,PseudoState> toClone = new HashMap<>();
                  copy = selected.copy(null, toClone);
                  Arrow a;

                  // Starts from the original size and counts down, so arrows appended during the
                  // loop are never copied again.
                  for( int i = arrows.size()-1; i >= 0; i--)
                  {
                     a = arrows.get(i).copy(null, toClone);
                     if( a != null )
                        arrows.add(arrowClass.cast(a));
                  }
               }
               catch (Exception e)
               {
                  e.printStackTrace();
               }
            }
         }
         // One shared relayout for every action that reported a change. The selection, which may
         // have been replaced above, is scrolled into view.
         if( repaint )
         {
            recalc();
            revalidate();
            if( selected != null )
               scrollRectToVisible(selected.global);
            repaint(REPAINT);
         }
      }
   }

   /**
    * Called from the menu only with a non-null, non-empty document set.
    */
   protected abstract void showDocuments(State st, Set<be.belvino.util.Item> docs);

   /**
    * Hook called with the root element before the main section and arrows are added, so its
    * content comes first in the saved document.
    */
   protected void save(Element root) throws Exception
   {
      // override me
   }

   /**
    * Arrows are written after the main section. load resolves an arrow's start and end only
    * against pseudo-states already read, so this order lets each saved arrow find endpoints that
    * exist in the tree.
    */
   public Document save() throws Exception
   {
      Element root = new Element("graph");
      int j, max;

      save(root);
      root.addContent(main.save());

      max = arrows.size();
      Arrow a;
      for( j = 0; j < max; j++)
      {
         a = arrows.get(j);
         root.addContent(a.save());
      }
      return JDomHelper.clean(new Document(root));
   }

   public abstract A createArrow(String id, PseudoState start, PseudoState end, String name, String meta, Element data) throws Exception;

   @SuppressWarnings("unchecked")
   private Item load(Item parent, HashMap<String,PseudoState> ids, Element current) throws Exception
   {
      Item result = null;
      String alias;
      String name = current.getName();
      String id = current.getAttributeValue("id");

      if( name.equals("arrow") )
      {
         // create arrow
         String from_s = current.getAttributeValue("start");
         String to_s = current.getAttributeValue("end");
         PseudoState from = ids.get(from_s);
         PseudoState to = ids.get(to_s);
         if( from == null || to == null )
         {
            return null;
         }

         // An alias attribute replaces the id passed to the new arrow.
         alias = current.getAttributeValue("alias");
         if( alias != null )
            id = alias;

         return createArrow(id,
            from, to,
            current.getAttributeValue("name"),
            current.getText(),
            current
         );
      }
      else if( name.equals("state") )
      {
         // create state
         int rows =Integer.parseInt(current.getAttributeValue("rows"));
         // A missing or non-numeric rows, row or col attribute makes parseInt throw
         // NumberFormatException, which aborts the whole load.
         State state = new State((Section) parent, current.getAttributeValue("name"), current.getText(), id);
         state.rows = rows;

         String colorStr = current.getAttributeValue("color");
         // Color.decode accepts decimal, hex (0x or #) and octal numbers, and throws
         // NumberFormatException on anything else.
         if( colorStr != null )
            state.color = Color.decode(colorStr);

         // Registered as soon as it is created, so arrows read later in the document can reach it.
         ids.put(id, state);

         result = state;

         Section s;
         for (Element section : (List<Element>) current.getChildren())
         {
            s = (Section) load(state, ids, section);
            state.sections[Integer.parseInt(section.getAttributeValue("row"))] = s;
         }
      }
      else if( name.equals("section") )
      {
         // create section
         int rows = Integer.parseInt(current.getAttributeValue("rows"));
         int cols = Integer.parseInt(current.getAttributeValue("cols"));

         Section section = new Section(parent, id);
         section.rows = rows;
         section.cols = cols;

         PseudoState ps;

         // Each child element fills the cell named by its row and col attributes; cells without an
         // element stay empty.
         for (Element cell : (List<Element>) current.getChildren())
         {
            ps = (PseudoState) load(section, ids, cell);
            section.pstates[Integer.parseInt(cell.getAttributeValue("row"))][Integer.parseInt(cell.getAttributeValue("col"))] = ps;
         }

         result = section;
      }
      else if( name.equals("end") )
      {
         result = new End((Section) parent, id);
         ids.put(id, (PseudoState) result);
      }
      else if( name.equals("start") )
      {
         result = new Start((Section) parent, id);
         ids.put(id, (PseudoState) result);
      }
      else if( name.equals("synchro") )
      {
         result = new Synchro((Section) parent, id);
         ids.put(id, (PseudoState) result);
      }
      else
         throw new IOException("Invalid tag " + name);

      return result;
   }

   /**
    * Hook for root children other than section and arrow. The default rejects them, so a subclass
    * that writes extra content in save(Element) must override this to read it back.
    */
   protected void load(Element e) throws IOException
   {
       throw new IOException("unknown element "+e.getName());
   }

   @SuppressWarnings("unchecked")
   public void load(Document doc) throws Exception
   {
      // All editing state is reset before parsing, so no selection, drag or arrow mode refers to
      // the old diagram.
      arrows.clear();
      target = null;
      sely = selx = -1;
      selected = null;
      arrow2 = arrow1 = null;
      arrowState = 0;
      dragging = false;
      main = null;
      try
      {
         Element root = doc.getRootElement();
         String name = root.getName();
         if( !name.equals("graph") )
            throw new IOException("invalid root " + name);

         HashMap<String, PseudoState> seen = new HashMap<>();

         seen.clear();
         for (Element child : (List<Element>) root.getChildren())
         {
            name = child.getName();
            if( name.equals("section") )
            {
               // At most one section is allowed at the root; a second one throws.
               if( main != null )
                  throw new IOException("main section already defined");
               main = (Section) load(null, seen, child);
            }
            else if( name.equals("arrow") )
            {
                // Arrows whose endpoints are not known yet come back null and are skipped without
                // an error.
                A a = arrowClass.cast(load(null, seen, child));
                if( a != null )
                    arrows.add(a);
            }
            else
               load(child);
         }
      }
      catch (Exception e)
      {
         // On failure, an empty root section replaces the half-built one before the exception is
         // passed on, so main is not left null.
         main = new Section(null, null);
         throw e;
      }
      recalc();
      revalidate();
      scrollRectToVisible(main.global);
      repaint(REPAINT);
   }

   /**
    * Arrows are searched before the section tree, so a match found by an arrow's find takes
    * precedence.
    */
   public final Item find(String id)
   {
      Arrow a;
      int j;
      int max;
      Item i;

      max = arrows.size();

      for( j = 0; j < max; j++)
      {
         a = arrows.get(j);
         i = a.find(id);
         if( i != null )
            return i;
      }
      return main.find(id);
   }

   /**
    * Lists states depth-first, each state before the states nested in its sections. Within a
    * section, cells are visited from the last row and column backwards.
    */
   public final List<State> getAllStates()
   {
      List<State> result = new ArrayList<>();
      getAllStates(result, main);
      return result;
   }

   private void getAllStates(List<State> where, Section section)
   {
      State st;
      for( int j = section.rows-1; j >= 0; j--)
         for( int k = section.cols-1; k >= 0; k-- )
         {
            if( !(section.pstates[j][k] instanceof State) )
               continue;

            st = (State) section.pstates[j][k];
            where.add(st);
            // A state whose sections array is null ends the descent here, and empty section slots
            // are skipped.
            if( st.sections == null )
               continue;

            for( int i = st.rows-1; i >= 0; i--)
            {
               if( st.sections[i] != null )
                  getAllStates(where, st.sections[i]);
            }
         }
   }
}
