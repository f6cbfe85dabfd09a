/*
 * Runs a modal Swing dialog in which a user draws rectangles, circles and polygons over an image,
 * attaches link data to each zone and to one default area, and gets back a JDOM "map" element with
 * "area" children. The static edit method builds the dialog. init parses the incoming map into
 * Shape objects and a Default, lays out the canvas and the table, and then blocks in setVisible
 * until OK, Cancel or Delete disposes the dialog, after which the map field is returned. The
 * canvas, the table model and the mouse, toggle and button handlers all share the shapes list, the
 * current selection, the dragged handle and the active mode.
 */
package be.belvino.xml.text;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.StringTriple;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.jdom.Element;

public class ImageMapEditor extends JDialog implements MouseListener, MouseMotionListener, ItemListener, ActionListener, ListSelectionListener {
   /**
    * Half-transparent white washed over the selected area, so the image stays visible under the
    * highlight.
    */
   private static final Color ALPHA = new Color(255, 255, 255, 128);

   /**
    * Table over the shapes list plus one extra last row for the default area: row i shows
    * shapes.get(i) and row shapes.size() shows def, so with 3 shapes there are 4 rows and row 3 is
    * the default.
    */
   final class Model extends AbstractTableModel {
      public int getColumnCount() {
         return 5;
      }

      public int getRowCount() {
         // The extra row is the default area's, so the table always has at least one row.
         return shapes.size() + 1;
      }

      public Class<?> getColumnClass(int col) {
         return col == 0 ? Integer.class : String.class;
      }

      public String getColumnName(int col) {
         switch (col) {
            case 0: return "ordre";
            case 1: return "type";
            case 2: return "texte";
            case 3: return "lien";
            case 4: return "destination";
            default: return null;
         }
      }

      public Object getValueAt(int row, int col) {
         Area area;
         if (row < shapes.size()) {
            area = (Area) shapes.get(row);
         } else if (row == shapes.size()) {
            area = def;
         } else {
            return null;
         }
         switch (col) {
            // The order is shown 1-based, so the first shape reads 1.
            case 0: return new Integer(row + 1);
            case 1: return area.getType();
            case 2: return area.getText();
            case 3: return area.link;
            case 4: return area.target;
            default: return null;
         }
      }

      public boolean isCellEditable(int row, int col) {
         // Only the text column is editable, on any shape row or on the default row.
         return row <= shapes.size() && col == 2;
      }

      public void setValueAt(Object value, int row, int col) {
         if (!isCellEditable(row, col)) return;
         Area area;
         if (row < shapes.size()) {
            area = (Area) shapes.get(row);
         } else {
            area = def;
         }
         // The edited text goes through setText, then only that cell is refreshed.
         area.setText(String.valueOf(value));
         fireTableCellUpdated(row, col);
      }
   }

   /**
    * One Rectangle shared by every Rect: getRectangle overwrites it and returns it, so a caller
    * must finish with the result before any Rect calls getRectangle again.
    */
   private static Rectangle rectangle = new Rectangle();

   /**
    * Values of mode: the first three create a new shape on each canvas press, MODE_MOVE drags
    * handles of any shape, and MODE_EDIT selects areas and opens the link dialog.
    */
   private static final int MODE_RECT = 1;
   private static final int MODE_CIRCLE = 2;
   private static final int MODE_POLY = 3;
   private static final int MODE_MOVE = 4;
   private static final int MODE_EDIT = 5;

   private Editor editor;
   private Params params;

   /**
    * Holds the incoming map on entry, is replaced by the save result on OK or by null on removal,
    * and is read by edit after the dialog closes.
    */
   private Element map;
   private Image image;

   private ImageCanvas canvas;
   /**
    * Image width and height, -1 until the image reports them; Handle.move clamps to the upper
    * bounds only once these are positive.
    */
   private int iw = -1;
   private int ih = -1;

   /**
    * Shapes in table, paint and save order.
    */
   private ArrayList<Shape> shapes;
   /**
    * The single default area, always shown as the last table row.
    */
   private Default def;

   private JTable table;
   private Model model;

   /**
    * Area highlighted on both the canvas and the table, or null.
    */
   private Area select;
   /**
    * Handle that follows the pointer between a press and a release, or null.
    */
   private Shape.Handle drag;

   private int mode = MODE_RECT;

   private JToggleButton tbNewR;
   private JToggleButton tbNewC;
   private JToggleButton tbNewP;
   private JToggleButton tbEdit;
   private JToggleButton tbMove;

   private JButton bUp;
   private JButton bDown;
   private JButton bEdit;
   private JButton bDel;

   private JButton bOk;
   private JButton bCancel;
   private JButton bRemove;

   private JLabel label;

   /**
    * Numbers the generated texts of new areas; each Area() call increments it.
    */
   private int counter;

   /**
    * Two constructors because JDialog needs either a Frame or a Dialog owner; both hand off to
    * init.
    */
   private ImageMapEditor(Editor editor, Frame owner, Params params, Image image, Element map, String defaultText) {
      super(owner, I18n.AToms.tr("Editeur de zone clicable"), true);
      init(editor, owner, params, image, map, defaultText);
   }

   private ImageMapEditor(Editor editor, Dialog owner, Params params, Image image, Element map, String defaultText) {
      super(owner, I18n.AToms.tr("Editeur de zone clicable"), true);
      init(editor, owner, params, image, map, defaultText);
   }

   /**
    * Builds the UI, loads the map and shows the dialog. Since the dialog is modal, setVisible at
    * the end blocks until dispose, so the constructor returns only once the user is done. The raw
    * list from getChildren is why unchecked warnings are suppressed.
    */
   @SuppressWarnings("unchecked") 
   private void init(Editor editor, Window owner, Params params, Image image, Element map, String defaultText) {
      this.editor = editor;
      this.params = params;
      this.image = image;
      this.map = map;

      getContentPane().setLayout(new BorderLayout());
      JPanel panel = new JPanel(new BorderLayout());
      getContentPane().add(panel, BorderLayout.CENTER);

      // The canvas is created before the shapes are parsed, so iw and ih are already set when the
      // parsed Handles clamp their coordinates.
      canvas = new ImageCanvas();

      JPanel c1 = new JPanel(new BorderLayout());
      JPanel c2 = new JPanel(new BorderLayout());
      panel.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, c1, c2), BorderLayout.CENTER);

      JToolBar toolbar = new JToolBar();
      toolbar.setFloatable(false);
      c1.add(toolbar, BorderLayout.NORTH);

      ButtonGroup group = new ButtonGroup();

      // All five toggles share one ButtonGroup, so only one mode is active at a time; the
      // rectangle tool starts selected, matching the initial MODE_RECT.
      group.add(tbNewR = new JToggleButton(ToolkitHelper.getNewIcon("images/map_rect.gif"), true));
      tbNewR.setToolTipText(I18n.AToms.tr("nouveau rectangle"));
      tbNewR.addItemListener(this);
      toolbar.add(tbNewR);

      group.add(tbNewC = new JToggleButton(ToolkitHelper.getNewIcon("images/map_circle.gif")));
      tbNewC.setToolTipText(I18n.AToms.tr("nouveau cercle"));
      tbNewC.addItemListener(this);
      toolbar.add(tbNewC);

      group.add(tbNewP = new JToggleButton(ToolkitHelper.getNewIcon("images/map_poly.gif")));
      tbNewP.setToolTipText(I18n.AToms.tr("nouveau polygone"));
      tbNewP.addItemListener(this);
      toolbar.add(tbNewP);

      toolbar.addSeparator();

      group.add(tbMove = new JToggleButton(ToolkitHelper.getScaleIcon("images/map_circle.gif")));
      tbMove.setToolTipText(I18n.AToms.tr("Déplacer"));
      tbMove.addItemListener(this);
      toolbar.add(tbMove);

      group.add(tbEdit = new JToggleButton(ToolkitHelper.getEditIcon("images/map_circle.gif")));
      tbEdit.setToolTipText(I18n.AToms.tr("Editer"));
      tbEdit.addItemListener(this);
      toolbar.add(tbEdit);

      label = new JLabel();
      toolbar.addSeparator();
      toolbar.add(label);

      c1.add(new JScrollPane(canvas), BorderLayout.CENTER);

      toolbar = new JToolBar();
      toolbar.setFloatable(false);
      c2.add(toolbar, BorderLayout.NORTH);

      bUp = new JButton(ToolkitHelper.getIcon("images/up16.gif"));
      bUp.setToolTipText(I18n.AToms.tr("Monter"));
      bUp.addActionListener(this);
      toolbar.add(bUp);
      // The list buttons start disabled; valueChanged enables them according to the selected row.
      bUp.setEnabled(false);

      bDown = new JButton(ToolkitHelper.getIcon("images/down16.gif"));
      bDown.setToolTipText(I18n.AToms.tr("Descendre"));
      bDown.addActionListener(this);
      toolbar.add(bDown);
      bDown.setEnabled(false);

      toolbar.addSeparator();

      bEdit = new JButton(ToolkitHelper.getEditIcon("images/map_circle.gif"));
      bEdit.setToolTipText(I18n.AToms.tr("Editer"));
      bEdit.addActionListener(this);
      toolbar.add(bEdit);
      bEdit.setEnabled(false);

      toolbar.addSeparator();

      bDel = new JButton(ToolkitHelper.getDeleteIcon("images/map_circle.gif"));
      bDel.setToolTipText(I18n.AToms.tr("Supprimer"));
      bDel.addActionListener(this);
      toolbar.add(bDel);
      bDel.setEnabled(false);

      shapes = new ArrayList<>();
      // Only a root named "map" is read. Each "area" child becomes a Rect, Circle or Poly by its
      // shape attribute, other values are skipped, and only the first "default" area is kept.
      if (map != null && map.getName().equals("map")) {
         for (Element area: (java.util.List<Element>) map.getChildren("area")) {
            String shape = area.getAttributeValue("shape");
            if (shape.equals("rect")) {
               shapes.add(new Rect(area));
            } else if (shape.equals("circle")) {
               shapes.add(new Circle(area));
            } else if (shape.equals("poly")) {
               shapes.add(new Poly(area));
            } else if (def == null && shape.equals("default")) {
               def = new Default(area, defaultText);
            }
         }
      }
      // Makes def non-null, which the table model, save, painting and findArea all rely on.
      if (def == null) def = new Default(defaultText);

      table = new JTable(model = new Model());
      c2.add(new JScrollPane(table), BorderLayout.CENTER);

      JPanel buttons = new JPanel(new FlowLayout());
      panel.add(buttons, BorderLayout.SOUTH);
      buttons.add(bOk = ToolkitHelper.createButton("OK"));
      bOk.addActionListener(this);

      buttons.add(bCancel = ToolkitHelper.createButton("CANCEL"));
      bCancel.addActionListener(this);

      buttons.add(new JSeparator());
      buttons.add(bRemove = ToolkitHelper.createButton("DELETE"));
      bRemove.addActionListener(this);

      // One listener object serves both the canvas and the table; the mouse handlers tell them
      // apart with getSource.
      canvas.addMouseListener(this);
      canvas.addMouseMotionListener(this);
      table.getSelectionModel().addListSelectionListener(this);
      table.addMouseListener(this);

      setDefaultCloseOperation(DISPOSE_ON_CLOSE);

      Utils.pack(this);
      setVisible(true);
   }

   /**
    * Returns null when there is nothing to keep. A shape may save as null (a Poly with too few
    * distinct points) and is then left out, which is why emptiness is checked again after the
    * loop. The default area is always appended last.
    */
   Element save() {
      if (shapes.isEmpty() && def.link == null) return null;
      
      String name = null;
      if (map != null) name = map.getAttributeValue("name");
      // Keeps the existing map name; otherwise it is the current time in milliseconds written in
      // base 36, so 1000000 would give "lfls".
      if (name == null) name = Long.toString(System.currentTimeMillis(), 36);

      Element res = new Element("map").setAttribute("name", name);
      for (int i = 0, n = shapes.size(); i < n; ++i) {
         Element e = shapes.get(i).save();
         if (e != null) res.addContent(e);
      }
      if (res.getChildren().size() <= 0 && def.link == null) return null;
      return res.addContent(def.save());
   }

   /**
    * Part shared by every zone: alt text, link and target, as set through DialogLink.
    */
   private abstract class Area {
      String alt;
      String link;
      String target;

      /**
       * A new area gets a text such as "nouveau rect 3", where 3 is the incremented counter;
       * getType runs before the subclass fields are set, which works because every getType returns
       * a constant.
       */
      Area() {
         setText("nouveau " + getType() + " " + ++counter);
      }

      /**
       * Reads alt, then builds link as type:id, with idf appended to id when present, so type
       * "page", id "12" and idf "a" give "page:12:a". Unless both type and id are present, link
       * stays null.
       */
      Area(Element e) {
         setText(e.getAttributeValue("alt"));
         String type = StringHelper.getStringTrimOrNull(e.getAttributeValue("type"));
         String id = StringHelper.getStringTrimOrNull(e.getAttributeValue("id"));
         String idf = StringHelper.getStringTrimOrNull(e.getAttributeValue("idf"));
         if (idf != null && id != null) id = id + ":"+ idf;
         if (type != null && id != null) link = type + ":" + id;
      }

      abstract void paint(Graphics2D g);
      abstract String getType();

      final void setText(String alt) { this.alt = StringHelper.getStringTrimOrNull(alt); }
      final String getText() { return alt; }

      /**
       * Writes the shape type, passes the link data to DialogLink.set only when a link exists,
       * then writes alt; Shape.save adds coords on top.
       */
      Element save() {
         Element e = new Element("area").setAttribute("shape", getType());
         if (link != null) DialogLink.set(editor, e, link, alt, target);
         if (alt != null) e.setAttribute("alt", alt);
         return e;
      }

      /**
       * Opens DialogLink only when a table row is selected and this area is the current selection.
       * If all three returned values equal the current ones nothing changes; otherwise the fields
       * are replaced and the row is refreshed.
       */
      final void edit() {
         int row = table.getSelectedRow();
         if (row < 0 || select != this) return;

         StringTriple res = DialogLink.select(editor, params, link, alt, target);
         if (StringHelper.equals(res.s1, link)
             && StringHelper.equals(res.s2, alt)
             && StringHelper.equals(res.s3, target)
         ) return;
         link = res.s1;
         setText(res.s2);
         target = res.s3;
         model.fireTableRowsUpdated(row, row);
      }
   }

   /**
    * Catch-all area for the whole image; it is not a Shape, so it has no handles, no coordinates
    * and no hit test.
    */
   private final class Default extends Area {
      Default(String txt) {
         setText(txt);
      }
      /**
       * The given text replaces the alt that super(e) read, so only the link data come from the
       * element.
       */
      Default(Element e, String txt) {
         super(e);
         setText(txt);
      }
      String getType() { return "default"; }
      void paint(Graphics2D g) {
         // Drawn only while selected, as a wash over the whole image.
         if (select != this) return;
         g.setColor(ALPHA);
         g.fillRect(0, 0, iw, ih);
      }
   }

   /**
    * Area with coordinates held in Handles. contains is the hit test, distance2 ranks overlapping
    * hits in findArea (smaller wins), grabHandle picks the nearest handle in move mode, and
    * getCoords builds the coords attribute.
    */
   private abstract class Shape extends Area {
      Shape() {
         super();
      }
      Shape(Element e) {
         super(e);
      }
      abstract boolean contains(int x, int y);
      abstract Handle grabHandle(Handle p, int x, int y);
      abstract int distance2(int x, int y);
      abstract String getCoords();

      /**
       * Hook called after every effective Handle move; Poly overrides it to drop its cached
       * Polygon.
       */
      void notifyMove() {
         // ignore
      }

      Element save() {
         return super.save().setAttribute("coords", getCoords());
      }

      /**
       * Draggable point owned by one Shape, which getShape returns.
       */
      final class Handle {
         int x, y;
         Handle(int x, int y) {
            move(x, y);
         }
         void move(int x, int y) {
            // Clamps to 0..iw-1 and 0..ih-1 once the image size is known; for example, x = 650 on
            // a 640 pixel wide image becomes 639.
            if (x <= 0) x = 0; else if (iw > 0 && x > iw - 1) x = iw - 1;
            if (y <= 0) y = 0; else if (ih > 0 && y > ih - 1) y = ih - 1;
            // An unchanged position returns early, so notifyMove only fires on real moves.
            if (this.x == x && this.y == y) return;
            this.x = x;
            this.y = y;
            getShape().notifyMove();
         }
         void paint(Graphics g) {
            // Handles show on every shape in move mode and otherwise only on the selected shape; a
            // 4x4 white square with a 2x2 black core stays visible on light and dark images.
            if (mode != MODE_MOVE && select != getShape()) return;
            g.setColor(Color.WHITE);
            g.fillRect(x - 2, y - 2, 4, 4);
            g.setColor(Color.BLACK);
            g.fillRect(x - 1, y - 1, 2, 2);
         }
         int getD2(int x1, int y1) {
            return getShape().getD2(x1, y1, x, y);
         }
         int getD2(Handle p1) {
            return getD2(p1.x, p1.y);
         }
         /**
          * Delegates to the shape so Circle can measure its radius handle against the rim instead
          * of the handle point.
          */
         int getBestD2(int x1, int y1) {
            return getShape().getBestD2(this, x1, y1);
         }
         Shape getShape() {
            return Shape.this;
         }
      }

      /**
       * Squared distance, so no square root is needed: from (0,0) to (3,4) it is 25.
       */
      final int getD2(int x0, int y0, int x1, int y1) {
         int dx = (x1 - x0);
         int dy = (y1 - y0);
         return dx * dx + dy * dy;
      }

      int getBestD2(Handle p, int x, int y) {
         return p.getD2(x, y);
      }

      /**
       * Threshold a handle has to beat. With no candidate yet it is 16, so only handles strictly
       * closer than 4 pixels are grabbed; otherwise it is the candidate's own distance, so a
       * handle of a later shape wins only if it is strictly closer.
       */
      final int getStartD2(Handle p, int x, int y) {
         if (p == null) return 16;
         return p.getBestD2(x, y);
      }
   }

   /**
    * Two opposite corners in any order; getRectangle normalizes them.
    */
   private final class Rect extends Shape {
      Handle p1, p2;
      Rect(Element e) {
         super(e);
         // coords are read as x1,y1,x2,y2.
         Tokenizer t = new Tokenizer(e.getAttributeValue("coords"), ',');
         p1 = new Handle(t.nextInt(), t.nextInt());
         p2 = new Handle(t.nextInt(), t.nextInt());
      }
      /**
       * Both corners start at the press point, and mousePressed then drags p2 to stretch the
       * rectangle.
       */
      Rect(int x, int y) {
         p1 = new Handle(x, y);
         p2 = new Handle(x, y);
      }
      String getType() { return "rect"; }
      boolean contains(int x, int y) {
         return getRectangle().contains(x, y);
      }
      int distance2(int x, int y) {
         return getD2(x, y, (p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
      }
      /**
       * Normalizes the corners and enforces a minimum width and height of 4: p1 (10,10) and p2
       * (11,10) give x 10, y 10, width 4, height 4. The result is the shared static rectangle.
       */
      Rectangle getRectangle() {
         int x = Math.min(p1.x, p2.x);
         int y = Math.min(p1.y, p2.y);
         int w = Math.max(p1.x, p2.x);
         int h = Math.max(p1.y, p2.y);
         rectangle.setBounds(x, y, Math.max(4, w - x), Math.max(4, h - y));
         return rectangle;
      }
      void paint(Graphics2D g) {
         Rectangle r = getRectangle();
         if (select == this) {
            g.setColor(ALPHA);
            g.fill(r);
            g.setColor(Color.BLACK);
            g.draw(r);
         } else {
            g.setColor(Color.WHITE);
            g.draw(r);
            g.setColor(Color.BLACK);
            g.drawRect(r.x - 1, r.y - 1, r.width + 2, r.height + 2);
         }
         p1.paint(g);
         p2.paint(g);
      }
      /**
       * On a tie p2 wins over p1, so a new rectangle whose corners coincide grows from p2.
       */
      Shape.Handle grabHandle(Shape.Handle p, int x, int y) {
         int min = getStartD2(p, x, y);
         int r1 = p1.getD2(x, y);
         int r2 = p2.getD2(x, y);
         if (r2 <= r1 && r2 < min) return p2;
         if (r1 < min) return p1;
         return p;
      }
      /**
       * Built from the normalized rectangle, so saved values have x1 <= x2 and y1 <= y2 and
       * include the minimum size; the example above saves "10,10,14,14".
       */
      String getCoords() {
         Rectangle r = getRectangle();
         return r.x + "," + r.y + "," + (r.x + r.width) + "," + (r.y + r.height);
      }
   }

   /**
    * pc is the center and pr a handle whose distance from pc is the radius.
    */
   private final class Circle extends Shape {
      Handle pc, pr;
      Circle(Element e) {
         super(e);
         Tokenizer t = new Tokenizer(e.getAttributeValue("coords"), ',');
         pc = new Handle(t.nextInt(), t.nextInt());
         // Places pr diagonally at r times 0.7071 on each axis so its distance from the center is
         // about r: for r 100 the offset is 71, the distance about 100.4, and getR rounds back to
         // 100.
         int r = Math.round(.7071f * t.nextInt());
         pr = new Handle(pc.x + r, pc.y - r);
      }
      Circle(int x, int y) {
         pc = new Handle(x, y);
         // A new circle starts tiny; the floor in getR2 makes its radius 4 until pr is dragged.
         pr = new Handle(x + 3, y - 3);
      }
      String getType() { return "circle"; }
      boolean contains(int x, int y) {
         return pc.getD2(x, y) <= getR2();
      }
      int distance2(int x, int y) {
         return pc.getD2(x, y);
      }
      int getR2() {
         // The floor of 16 keeps the radius at 4 pixels or more, for drawing, hit tests and
         // saving.
         return Math.max(16, pr.getD2(pc));
      }
      int getR() {
         return Math.round((float) Math.sqrt(getR2()));
      }
      void paint(Graphics2D g) {
         int r = getR();
         if (select == this) {
            g.setColor(ALPHA);
            g.fillOval(pc.x - r, pc.y - r, 2 * r, 2 * r);
            g.setColor(Color.BLACK);
            g.drawOval(pc.x - r, pc.y - r, 2 * r, 2 * r);
         } else {
            g.setColor(Color.WHITE);
            g.drawOval(pc.x - r, pc.y - r, 2 * r, 2 * r);
            g.setColor(Color.BLACK);
            g.drawOval(pc.x - r + 1, pc.y - r + 1, 2 * r - 2, 2 * r - 2);
         }
         pc.paint(g);
         pr.paint(g);
      }
      Shape.Handle grabHandle(Shape.Handle p, int x, int y) {
         int min = getStartD2(p, x, y);
         int rc = getBestD2(pc, x, y);
         int rr = getBestD2(pr, x, y);
         // On a tie the radius handle wins over the center.
         if (rr <= rc && rr < min) return pr;
         if (rc < min) return pc;
         return p;
      }
      /**
       * For the center handle the measure is the plain distance to the center. For pr it is the
       * squared gap between the pointer and the rim, so the radius can be grabbed anywhere on the
       * outline: center (100,100), radius 50, press at (150,100) gives 0, at (140,100) gives 100.
       * The parameter shadows the field, hence this.pc.
       */
      int getBestD2(Shape.Handle pc, int x, int y) {
         int r1 = this.pc.getD2(x, y);
         if (pc == this.pc) return r1;
         r1 = Math.round((float) Math.sqrt(r1)) - getR();
         return r1 * r1;
      }
      String getCoords() { return pc.x + "," + pc.y + "," + getR(); }
   }

   /**
    * Vertices in drawing order; polygon caches the Polygon built from them until notifyMove clears
    * it.
    */
   private final class Poly extends Shape {
      ArrayList<Shape.Handle> handles;
      Polygon polygon;
      Poly(Element e) {
         super(e);
         handles = new ArrayList<Shape.Handle>();
         polygon = null;
         Tokenizer t = new Tokenizer(e.getAttributeValue("coords"), ',');
         while (t.hasMoreTokens()) handles.add(new Shape.Handle(t.nextInt(), t.nextInt()));
         // Drops trailing points equal to the first one, since getCoords repeats the first point
         // to close the shape; "0,0,10,0,10,10,0,0" loads as three handles.
         int n = handles.size();
         while (n >= 2) {
            Shape.Handle p1 = handles.get(0);
            Shape.Handle p2 = handles.get(n - 1);
            if (p1.x != p2.x || p1.y != p2.y) break;
            handles.remove(--n);
         }
         // A polygon without coords still gets one handle, at the image center.
         if (n <= 0) handles.add(new Handle(iw / 2, ih / 2));
      }
      Poly(int x, int y) {
         handles = new ArrayList<Shape.Handle>();
         handles.add(new Handle(x, y));
      }
      String getType() { return "poly"; }
      void notifyMove() {
         polygon = null;
      }
      Polygon getPolygon() {
         if (polygon == null) {
            polygon = new Polygon();
            for (int i = 0, n = handles.size(); i < n; ++i) {
               Shape.Handle p = handles.get(i);
               polygon.addPoint(p.x, p.y);
            }
         }
         return polygon;
      }
      boolean contains(int x, int y) {
         return getPolygon().contains(x, y);
      }
      void paint(Graphics2D g) {
         Polygon p = getPolygon();
         if (select == this) {
            g.setColor(ALPHA);
            g.fill(p);
            g.setColor(Color.BLACK);
            g.draw(p);
         } else {
            g.setColor(Color.WHITE);
            g.draw(p);
            g.setColor(Color.BLACK);
            // The black copy is drawn through a translated clone of the graphics, so g keeps its
            // transform for the handles painted next.
            Graphics2D g2d = (Graphics2D) g.create();
            g2d.translate(1, 1);
            g2d.draw(p);
            g2d.dispose();
         }
         for (int i = 0, n = handles.size(); i < n; ++i) {
            handles.get(i).paint(g);
         }
      }
      /**
       * With strict comparison the first of equally close handles wins, and a candidate from an
       * earlier shape is replaced only by a strictly closer one.
       */
      Shape.Handle grabHandle(Shape.Handle h, int x, int y) {
         int h2 = getStartD2(h, x, y);
         for (int i = 0, n = handles.size(); i < n; ++i) {
            Shape.Handle p = handles.get(i);
            int h1 = p.getD2(x, y);
            if (h1 < h2) {
               h2 = h1;
               h = p;
            }
         }
         return h;
      }
      /**
       * Ranks by distance to the center of the bounding box.
       */
      int distance2(int x, int y) {
         Rectangle r = getPolygon().getBounds();
         return getD2(x, y, r.x + r.width / 2, r.y + r.height / 2);
      }
      /**
       * Removes each vertex equal to its successor, the last compared with the first, and stops at
       * two vertices; two or fewer make it return null, which the outer save skips. Handles
       * (0,0),(0,0),(5,5),(9,0) keep three points and are saved.
       */
      Element save() {
         for (int i = 0, n = handles.size(); i < n; ) {
            if (n <= 2) break;
            Shape.Handle h1 = handles.get(i);
            Shape.Handle h2 = handles.get((i + 1) % n);
            if (h1.x == h2.x && h1.y == h2.y) {
               handles.remove(i);
               --n;
            } else {
               ++i;
            }
         }
         return handles.size() <= 2 ? null : super.save();
      }
      /**
       * Writes the x,y pairs and then the first pair again, so (0,0),(10,0),(10,10) gives
       * "0,0,10,0,10,10,0,0".
       */
      String getCoords() {
         StringBuffer sb = new StringBuffer(80);
         for (int i = 0, n = handles.size(); i < n; ++i) {
            Handle h = handles.get(i);
            if (sb.length() > 0) sb.append(',');
            sb.append(h.x).append(',').append(h.y);
         }
         Handle h = handles.get(0);
         sb.append(',').append(h.x).append(',').append(h.y);
         return sb.toString();
      }
   }

   /**
    * Paints the image, then the default area and every shape over it. The constructor sets iw and
    * ih; while the image is still loading they stay -1 and a 480x480 placeholder size is used.
    */
   private final class ImageCanvas extends JComponent {
      ImageCanvas() {
         iw = image.getWidth(this);
         ih = image.getHeight(this);
         Dimension d = iw == -1 || ih == -1
                       ? new Dimension(480, 480)
                       : new Dimension(iw, ih);
         setPreferredSize(d);
         setOpaque(true);
      }
      public void paintComponent(Graphics g) {
         // While the size is unknown nothing is drawn; it is polled again and a repaint is
         // scheduled in 100 ms until the image reports it.
         if (iw == -1 || ih == -1) {
            iw = image.getWidth(this);
            ih = image.getHeight(this);
            if (iw != -1 && ih != -1) setPreferredSize(new Dimension(iw, ih));
            repaint(100);
            return;
         }
         g.setColor(Color.WHITE);
         g.fillRect(0, 0, getWidth(), getHeight());
         g.drawImage(image, 0, 0, Color.WHITE, this);
         // The clip keeps the overlays within the image even when the component is larger.
         g.setClip(0, 0, iw, ih);
         Graphics2D g2d = (Graphics2D) g;
         def.paint(g2d);
         // Painting from last to first leaves earlier shapes on top; def is painted first, beneath
         // all of them.
         for (int i = shapes.size() - 1; i >= 0; --i) {
            Shape x = shapes.get(i);
            x.paint(g2d);
         }
      }
   }

   /**
    * Mirrors the table selection onto the canvas and sets the list buttons: up only below the
    * first shape, down only above the last shape, delete only for shapes, edit for any row
    * including the default.
    */
   public void valueChanged(ListSelectionEvent e) {
      if (e.getSource() != this.table.getSelectionModel()) return;
      int row = this.table.getSelectedRow();
      if (row < 0) {
         select(null);
         this.bUp.setEnabled(false);
         this.bDown.setEnabled(false);
         this.bEdit.setEnabled(false);
         this.bDel.setEnabled(false);
      } else if (row < shapes.size()) {
         select((Area) shapes.get(row));
         this.bUp.setEnabled(row > 0);
         this.bDown.setEnabled(row < shapes.size() - 1);
         this.bEdit.setEnabled(true);
         this.bDel.setEnabled(true);
      } else if (row == shapes.size()) {
         select(def);
         this.bUp.setEnabled(false);
         this.bDown.setEnabled(false);
         this.bEdit.setEnabled(true);
         this.bDel.setEnabled(false);
      }
   }

   /**
    * Among the shapes containing the point, picks the one with the smallest distance2, so a small
    * rectangle inside a large one wins when the point is nearer its center; with no hit the
    * default area is returned.
    */
   private Area findArea(int x, int y) {
      int r2 = Integer.MAX_VALUE;
      Area res = def;
      for (int i = 0, n = shapes.size(); i < n; ++i) {
         Shape shape = shapes.get(i);
         if (!shape.contains(x, y)) continue;
         int r1 = shape.distance2(x, y);
         if (r1 < r2) {
            r2 = r1;
            res = shape;
         }
      }
      return res;
   }

   public void mouseClicked(MouseEvent e) {
      Object src = e.getSource();
      if (src == canvas) {
         // Canvas clicks select only in edit mode; a double click also opens the link dialog.
         if (mode != MODE_EDIT) return;
         select(findArea(e.getX(), e.getY()));
         drag = null;
         canvas.repaint();
         if (e.getClickCount() >= 2 && select != null) select.edit();
      } else if (src == table) {
         int row = this.table.getSelectedRow();
         // A double click in the table edits the area of the selected row, the default row
         // included.
         if (e.getClickCount() >= 2 && row >= 0) {
            if (row < shapes.size()) {
               select((Area) shapes.get(row));
            } else {
               select(def);
            }
            if (select != null) select.edit();
         }
      }
   }

   public void mousePressed(MouseEvent e) {
      Object src = e.getSource();
      if (src == canvas) {
         int x = e.getX();
         int y = e.getY();
         // Clears the selection, then offers every shape the best handle so far, so the closest
         // handle within reach wins overall; the grabbed handle jumps to the pointer and its shape
         // is selected.
         if (mode == MODE_MOVE) {
            if (drag != null || select != null) {
               select(null);
               drag = null;
               canvas.repaint();
            }
            for (int i = 0, n = shapes.size(); i < n; ++i) {
               drag = shapes.get(i).grabHandle(drag, x, y);
            }
            if (drag != null) {
               drag.move(x, y);
               select(drag.getShape());

               if (select instanceof Poly) {
                  Poly poly = (Poly) select;
                  int i = poly.handles.indexOf(drag);
                  if (i >= 0) {
                     // On a polygon this press deletes the grabbed vertex while more than one
                     // vertex remains; with Ctrl a new vertex is inserted after it and dragged
                     // instead.
                     if (e.isMetaDown()) { // RMB
                        if (poly.handles.size() > 1) {
                           poly.notifyMove();
                           poly.handles.remove(i);
                           drag = null;
                        }
                     } else if (e.isControlDown()) { // CTRL + LMB
                        drag = poly.new Handle(x, y);
                        poly.handles.add(i + 1, drag);
                     }
                  }
               }
               canvas.repaint();
            }
         } else if (mode == MODE_RECT) {
            // The new rectangle is appended, selected, and stretched by dragging p2.
            Rect r = new Rect(x, y);
            drag = r.p2;
            shapes.add(r);
            model.fireTableDataChanged();
            select(r);
         } else if (mode == MODE_CIRCLE) {
            Circle c = new Circle(x, y);
            drag = c.pr;
            shapes.add(c);
            model.fireTableDataChanged();
            select(c);
         } else if (mode == MODE_POLY) {
            // Presses with the right button or Ctrl are ignored. While a Poly is selected each
            // press appends a vertex and drags it; otherwise a new Poly starts. Mode changes clear
            // the selection, so switching tools begins a fresh polygon.
            Poly p = null;
            if (e.isMetaDown() || e.isControlDown()) {
               return;
            } else if (!(select instanceof Poly)) {
               p = new Poly(x, y);
               drag = p.handles.get(0);
               shapes.add(p);
               model.fireTableDataChanged();
               select(p);
            } else {
               p = (Poly) select;
               drag = p.new Handle(x, y);
               p.handles.add(drag);
            }
            if (p != null) canvas.repaint();
         }
      } else if (src == table) {
         // A press in the table switches to edit mode; the toggle's item event runs
         // itemStateChanged.
         tbEdit.setSelected(true);
      }
   }

   public void mouseReleased(MouseEvent e) {
      // Release only ends the drag; the shape keeps its new position.
      if (e.getSource() != canvas || drag == null) return;
      drag = null;
      canvas.repaint();
   }

   public void mouseEntered(MouseEvent e) {}
   public void mouseExited(MouseEvent e) {}

   public void mouseDragged(MouseEvent e) {
      if (e.getSource() != canvas) return;
      int x = e.getX();
      int y = e.getY();
      String l = x + "," + y;
      // Drags move the held handle in every mode except edit; the label always shows the pointer
      // as x,y.
      if (drag != null
          && (mode == MODE_MOVE
              || mode == MODE_RECT
              || mode == MODE_CIRCLE
              || mode == MODE_POLY)
      ) {
         drag.move(x, y);
         canvas.repaint();
      }
      label.setText(l);
   }

   public void mouseMoved(MouseEvent e) {
      if (e.getSource() != canvas) return;
      int x = e.getX();
      int y = e.getY();
      String l = x + "," + y;
      // In edit mode the hovered area's text becomes the tooltip, and for a shape the label shows
      // type, 1-based position and coords, such as "rect 2: 10,10,14,14".
      if (mode == MODE_EDIT) {
         Area a = findArea(x, y);
         if (a == null) {
            canvas.setToolTipText(null);
         } else {
            canvas.setToolTipText(a.getText());
            if (a instanceof Shape) {
               Shape s = (Shape) a;
               l = s.getType() + " " + (shapes.indexOf(a) + 1) + ": " + s.getCoords();
            }
         }
      }
      label.setText(l);
   }

   /**
    * Keeps canvas and table selection in step. Setting the table selection fires valueChanged,
    * which calls select with the same area and returns at the early check, so the two never loop.
    */
   void select(Area a) {
      canvas.setToolTipText(null);
      if (select == a) return;
      select = a;
      if (select == null) {
         table.clearSelection();
      } else {
         int i;
         if (select == def) i = shapes.size();
         else i = shapes.indexOf(select);
         if (i >= 0) table.getSelectionModel().setSelectionInterval(i, i);
      }
      canvas.repaint();
   }

   /**
    * The ButtonGroup fires events for both the deselected and the selected toggle; the mode checks
    * make repeats harmless. Creation and move modes clear the selection, while edit mode keeps it
    * so a table choice stays highlighted.
    */
   public void itemStateChanged(ItemEvent e) {
      Object src = e.getSource();
      canvas.setToolTipText(null);
      if (!(src instanceof JToggleButton)) return;
      if (src == tbNewR) {
         if (mode == MODE_RECT) return;
         mode = MODE_RECT;
         select(null);
         drag = null;
         canvas.repaint();
      } else if (src == tbNewC) {
         if (mode == MODE_CIRCLE) return;
         mode = MODE_CIRCLE;
         select(null);
         drag = null;
         canvas.repaint();
      } else if (src == tbNewP) {
         if (mode == MODE_POLY) return;
         mode = MODE_POLY;
         select(null);
         drag = null;
         canvas.repaint();
      } else if (src == tbMove) {
         if (mode == MODE_MOVE) return;
         mode = MODE_MOVE;
         select(null);
         canvas.repaint();
      } else if (src == tbEdit) {
         if (mode == MODE_EDIT) return;
         mode = MODE_EDIT;
         drag = null;
         canvas.repaint();
      }
   }

   public void actionPerformed(ActionEvent e) {
      // Commits a pending cell edit first so OK saves typed text; when no cell is being edited
      // getCellEditor returns null and the resulting exception is ignored.
      try { table.getCellEditor().stopCellEditing(); } catch (Exception x) { /* ignore */ }
      Object src = e.getSource();
      if (!(src instanceof JButton)) return;
      if (src == bOk) {
         // edit reads map after dispose: the saved map on OK, the original on Cancel, null after
         // removal.
         map = save();
         dispose();
      } else if (src == bCancel) {
         dispose();
      } else if (src == bRemove) {
         if (JOptionPane.showConfirmDialog(this,
                                           I18n.AToms.tr("Voulez-vous supprimer toutes les zones clicables ?"),
                                           I18n.AToms.tr("Confirmation"),
                                           JOptionPane.YES_NO_OPTION
              ) == JOptionPane.YES_OPTION) {
            map = null;
            dispose();
         }
      } else if (src == bUp) {
         int row = this.table.getSelectedRow();
         int cnt = this.shapes.size();
         // The upper bound keeps the default row fixed at the end of the table.
         if (row > 0 && row < cnt) {
            Shape x0 = this.shapes.get(row);
            Shape x1 = this.shapes.get(row - 1);
            shapes.set(row, x1);
            shapes.set(row - 1, x0);
            model.fireTableDataChanged();
            // Re-selecting the moved row runs valueChanged, which updates the buttons for its new
            // position.
            table.getSelectionModel().setSelectionInterval(row - 1, row - 1);
         }
      } else if (src == bDown) {
         int row = this.table.getSelectedRow();
         if (row < this.shapes.size() - 1) {
            Shape x0 = this.shapes.get(row);
            Shape x1 = this.shapes.get(row + 1);
            shapes.set(row, x1);
            shapes.set(row + 1, x0);
            model.fireTableDataChanged();
            table.getSelectionModel().setSelectionInterval(row + 1, row + 1);
         }
      } else if (src == bEdit) {
         int row = this.table.getSelectedRow();
         if (row >= 0) {
            if (row < shapes.size()) {
               ((Area) shapes.get(row)).edit();
            } else {
               def.edit();
            }
         }
      } else if (src == bDel) {
         int row = this.table.getSelectedRow();
         // The default row cannot be deleted.
         if (row < 0 || row >= this.shapes.size()) return;
         Shape x = this.shapes.get(row);
         if (JOptionPane.showConfirmDialog(this,
                                           I18n.AToms.tr("Voulez-vous supprimer l'élément {0}: {1} ?",
                                                         new Object[]{x.getType(), x.getText()}),
                                           I18n.AToms.tr("Confirmation"),
                                           JOptionPane.YES_NO_OPTION
              ) == JOptionPane.YES_OPTION) {
           shapes.remove(row);
           model.fireTableDataChanged();
           select(null);
         }
      }
   }

   /**
    * Opens the editor over the first Frame or Dialog around editor and returns the resulting map
    * once it closes; any exception is reported through params and the map passed in is returned
    * unchanged.
    */
   public static Element edit(Editor editor, Params params, Image image, Element map, String defaultText) {
      Window owner = Utils.getFirstFrameOrDialog(editor);
      try {
         if (owner instanceof Frame) {
            return new ImageMapEditor(editor, (Frame) owner, params, image, map, defaultText).map;
         } else if (owner instanceof Dialog) {
            return new ImageMapEditor(editor, (Dialog) owner, params, image, map, defaultText).map;
         } else {
            throw new IllegalArgumentException("invalid owner: " + owner);
         }
      } catch (Exception x) {
         params.showErrorMessage(owner, x);
         return map;
      }
   }
}
