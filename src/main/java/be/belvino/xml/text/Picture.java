/*
 * Shows an image as a single position inside a paragraph, loading it from a direct URL or from the
 * repository servlet by idr/idf, and writes it back as an img element. The constructors read the
 * source, alignment and forced size, and set() picks exactly one source and clears the loaded
 * flag. calc() then loads the image on first use, picks the CSS class and sizes the inner Item
 * before adding it to the paragraph's items. AWT calls imageUpdate as pixels arrive, which updates
 * the size or swaps in a placeholder and touches the span. Item paints and hit-tests the picture,
 * Config edits these same fields live, and save() turns them back into XML.
 */
package be.belvino.xml.text;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.repository.DialogRessource;
import be.belvino.repository.MM;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.Helper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.JIntegerField;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdom.Element;

/**
 * A picture in a Para.
 *
 */
final class Picture extends Span implements ImageObserver, StyleConstants
{
  /**
   * Placeholder shown before the real image is known and whenever loading or drawing fails;
   * because load() uses Math.max, its size is also the minimum size reported until imageUpdate
   * gives the real one.
   */
  private static final ImageIcon ERROR = ToolkitHelper.getIcon("images/32x32/picture_error.png");

  /**
   * The only item of this Picture.
   */
  private final Item item; 

  /**
   * Id of the image in the repository in Modules Manager.
   */
  String idr;

  /**
   * Revision in the repository in Modules Manager.
   */
  String idf;

  /**
   * Alternative text; an empty value given to the constructor is stored as null, and save() and
   * getToolTipText() write it only when it is non-empty.
   */
  String alt;

  /**
   * Title text, written back as the title attribute only when non-empty.
   */
  String title;

  /**
   * URL of the picture if it doesn't come from the repository.
   */
  String direct;

  /**
   * The codified picture itself.
   */
  Image image;
  
  /**
   * The width of the image.
   */
  int width;
  
  /**
   * The height of the image.
   */
  int height;

  /**
   * Flow organization: 10 in the line, 11 floating around, 12 on a new line.
   */
  int flow = 10;

  /**
   * Horizontal alignement: 1 left, 2 right, 3 center.
   */
  int horizontal = 3;

  /**
   * Vertical alignement: 13 top, 14 middle, 15 bottom.
   */
  int vertical = 15;
  
  /**
   * The image has been loaded.
   */
  private boolean loaded;
  
  /**
   * The image has been replaced by an error.
   * The try to load the thumbnail has been done.
   */ 
  private boolean error;
  
  /**
   * The definition of the clickable zones of the image.
   */
  private org.jdom.Element imageMap;

  /**
   * Largeur forcée par l'utilisateur...
   */
  private Integer iwidth;
  
  /**
   * Hauteur forcée par l'utilisateur...
   */
  private Integer iheight;

  /**
   * Builds the span from raw values and lets set() decide between the direct URL and the
   * repository ids; loaded stays false, so the first calc() performs the load.
   */
  Picture(final Para para,
          final StyleDefinition style,
          final String idr,
          final String idf,
          final String alt,
          final String type,
          final String xmlid,
          final String direct,
          final String title)
  {
    super(para, 1,style, type, alt, xmlid,null);
    // The Item is created before set() runs, while width and height are still 0, so its size is
    // only meaningful after calc().
    this.item = new Item();
    // An empty string becomes null and null stays null, so later code needs only a null test.
    this.alt = alt != null && alt.length() <= 0 ? null : alt;
    this.title = title;
    set(idr,idf,direct);
  }

  @Override
  boolean isAtomic()
  {
    return true;
  }

  /**
   * Constructor
   */
  Picture(final Para para,
          final StyleDefinition style,
          final org.jdom.Element imgElm,
          final String type,
          final String xmlid,
          final org.jdom.Element imageMap)
  {
    // The element's id attribute becomes idr, and src becomes the direct URL unless set()
    // recognises it as a repository link.
    this(para,
        style,
        imgElm.getAttributeValue("id"),
        imgElm.getAttributeValue("idf"),
        imgElm.getAttributeValue("alt"),
        type,
        xmlid,
        imgElm.getAttributeValue("src"),
        imgElm.getAttributeValue("title"));
    // The map is kept by reference; the dialog snapshots a clone of it before editing.
    this.imageMap = imageMap;
    final String align = imgElm.getAttributeValue("align");
    final String classe = imgElm.getAttributeValue("class");
    // A class attribute wins over align: the five known classes set block (12) or floating (11)
    // flow and a side, and with no class or an unknown one, align only sets inline vertical
    // alignment. Example: class="imgAlignRight" gives flow 11 and horizontal 2, and align="middle"
    // with no class gives flow 10 and vertical 14. Any other align value keeps vertical at 15.
    if (classe == null) {
      if (align != null) {
        this.flow = 10;
        if (align.equals("middle")) {
          this.vertical = 14;
        }
        else if (align.equals("top")) {
          this.vertical = 13;
        }
        else if (align.equals("bottom")) {
          this.vertical = 15;
        }
      }
    }
    else {
      if (classe.equals("imgLeft")) {
        this.flow = 12;
        this.horizontal = 1;
      }
      else if (classe.equals("imgCenter")) {
        this.flow = 12;
        this.horizontal = 3;
      }
      else if (classe.equals("imgRight")) {
        this.flow = 12;
        this.horizontal = 2;
      }
      else if (classe.equals("imgAlignLeft")) {
        this.flow = 11;
        this.horizontal = 1;
      }
      else if (classe.equals("imgAlignRight")) {
        this.flow = 11;
        this.horizontal = 2;
      }
      else if (align != null) {
        this.flow = 10;
        if (align.equals("middle")) {
          this.vertical = 14;
        }
        else if (align.equals("top")) {
          this.vertical = 13;
        }
        else if (align.equals("bottom")) {
          this.vertical = 15;
        }
      }
    }
    // A missing or unparsable width falls back to -1, and zero or negative values leave iwidth
    // null, which means the width follows the image.
    int iwidth = StringHelper.parseInt(imgElm.getAttributeValue("width"),-1);
    if (iwidth > 0) {
      this.iwidth = iwidth;
    }
    // Same rule for height: only a positive value forces it.
    int iheight = StringHelper.parseInt(imgElm.getAttributeValue("height"),-1);
    if (iheight > 0) {
      this.iheight = iheight;
    }
  }
  
  //----------------------------------------
  
  void set(final String idr, final String idf, final String direct)
  {
    // si le src ne pointe pas vers le servlet Repository on ignore le idf et le idr
    // et on préfère lire le src directement à partir du serveur
    if (direct == null || direct.length() <= 0 || direct.startsWith("/servlet/Repository?")) { 
      // An empty src or one pointing at the repository servlet keeps the ids. Any other src is
      // used as is and clears both ids, so at most one source is active. Example:
      // "/servlet/Repository?IDR=7" keeps idr and idf, and direct becomes null.
      this.direct = null;
      this.idr = idr;
      this.idf = idf;
    }
    else {
      this.direct = direct;
      this.idr = null;
      this.idf = null;      
    }
    
    // Clearing loaded makes the next calc() reload the image, and clearing error allows one more
    // thumbnail fallback in imageUpdate.
    error = false;
    loaded = false;
    super.touch();
  }
  
  void load()
  {
    // Starting from the placeholder means an early return or an exception still leaves something
    // drawable with a known size.
    image = ERROR.getImage();
    width = ERROR.getIconWidth();
    height = ERROR.getIconHeight();
    
    // These returns leave loaded false, so calc() tries again once the paragraph is attached to an
    // editor with params.
    if (para == null) return;
    if (para.editor == null) return;
    if (para.editor.params == null) return;
    
    // loaded is set before the attempt, so a failing URL is not retried on every calc().
    if (direct != null) {
      loaded = true;
      try {
        URL url;
        // A src not starting with "http" is resolved through clientXML, so relative server paths
        // work.
        if (!direct.startsWith("http")) {
          url = para.editor.params.clientXML.getURL(direct);
        }
        else {
          url = new URL(direct);
        }
        // createImage loads asynchronously and getWidth/getHeight return -1 until the size is
        // known. Math.max therefore keeps the placeholder size, and imageUpdate later stores the
        // real values.
        image = Toolkit.getDefaultToolkit().createImage(url);
        width = Math.max(width,image.getWidth(this));
        height = Math.max(height,image.getHeight(this));
      }
      catch (Exception exception) {
        exception.printStackTrace();
        image = ERROR.getImage();
        width = ERROR.getIconWidth();
        height = ERROR.getIconHeight();
      }
    }
    else if (idr != null) {     
      loaded = true;
      try {
        URL url;
        // The request skips the check and adds ID only when a revision is known. Example: idr "12"
        // and idf "3" give "/servlet/Repository?CHECK=false&IDR=12&ID=3", resolved through
        // clientMM.
        String link = "/servlet/Repository?" + "CHECK=false"
                                             + "&IDR=" + idr;
        if (idf != null) {
          link += "&ID=" + idf;
        }
        url = para.editor.params.clientMM.getURL(link);
        image = Toolkit.getDefaultToolkit().createImage(url);
        width = Math.max(width,image.getWidth(this));
        height = Math.max(height,image.getHeight(this));
      }
      catch (Exception exception) {
        image = ERROR.getImage();
        width = ERROR.getIconWidth();
        height = ERROR.getIconHeight();
      }
    }
  }
  
  @Override
  int calc(final CSS css,
           final int start,
           final int layout)
  {
    // The image is loaded lazily, on the first layout after construction or after set().
    if (!loaded) {
      load();
    }

    // The picture's style is merged with the paragraph's merged style, and a link switches on link
    // graphics, which Item.paint uses to draw a dashed frame.
    graphic = style.mergeWithParent(para.mergedStyle).getStyleGraphics();
    if (link != null) {
      graphic = graphic.setLink(true);
    }
    meta = null;

    // meta carries the same class names that save() writes: block flow maps all three sides, and
    // floating flow maps only left and right. Inline flow and floating-center leave meta null.
    if (flow == 12) {
      switch (horizontal) {
      case 1:
        meta = "imgLeft";
        break;
      case 2:
        meta = "imgRight";
        break;
      case 3:
        meta = "imgCenter";
        break;
      }
    }
    else if (flow == 11) {
      switch (horizontal) {
      case 1:
        meta = "imgAlignLeft";
        break;
      case 2:
        meta = "imgAlignRight";
        break;
      }
    }
    this.start = start;
    // Forced sizes win; when only one is forced, the other is scaled by the intrinsic ratio using
    // integer division. Example: for a 400x300 image, iwidth 200 gives height 300*200/400 = 150,
    // and iheight 100 alone gives width 400*100/300 = 133.
    if (iwidth != null && iheight != null) {
      item.width = iwidth;
      item.height = iheight;
    }
    else if (iwidth != null) {
      item.width = iwidth;
      item.height = height * item.width / width;
    }
    else if (iheight != null) {
      item.height = iheight;
      item.width = width * item.height / height;
    }
    else {
      item.width = width;
      item.height = height;
    }
    // The same Item instance is added on every layout pass, with its size refreshed just above.
    para.items.add(item);
    return 1;
  }
   
  @Override
  final int getAscent()
  {
    // Only inline pictures rise above the line; block and floating ones report ascent 0.
    if (flow != 10) {
      return 0;
    }
    // top gives ascent 0, so the whole picture hangs below; middle splits the height; bottom puts
    // it all above. Example: for height 50, middle gives ascent 25 and descent 25.
    switch (vertical) {
    case 13:
      return 0;
    case 14:
      return item.height / 2;
    case 15:
      return item.height;
    default:
      throw new IllegalArgumentException("Vertical " + vertical);
    }
  }

  @Override
  final int getDescent()
  {
    // The descent is the remainder, so ascent plus descent always equals the item height.
    return item.height - getAscent();
  }

  @Override
  final int getLeading()
  {
    return 0;
  }
  
  @Override
  public String toString()
  {
    return "picture " + idr;
  }

  @Override
  public boolean imageUpdate(final Image img, 
                             final int infoflags, 
                             final int x, 
                             final int y, 
                             final int w, 
                             final int h)
  {
    // Notifications for an image that has since been replaced, for example after set() or a
    // fallback, are ignored.
    if (img != image) {
      return false;
    }
    // On a load error the placeholder is shown. For repository images only, a thumbnail is tried
    // once, by revision when idf is known and otherwise by idr. The error flag prevents a second
    // fallback when the thumbnail itself fails.
    if ((infoflags & ImageObserver.ERROR) != 0) {
      image = ERROR.getImage();
      width = ERROR.getIconWidth();
      height = ERROR.getIconHeight();
      try {
        if (direct == null && idr != null && !error) {
          error = true;
          if (idf != null) {             
            // c'est une image II
            image = Toolkit.getDefaultToolkit().getImage(para.editor.params.getThumbnailForIDF(idf));
          }
          else {
            // c'est une image MM (site web)
            image = Toolkit.getDefaultToolkit().getImage(para.editor.params.getThumbnailForIDR(idr));
          }
        }
      }
      catch (Exception exception) {
        exception.printStackTrace();
      }

      super.touch();
    }
    else {
      // The reported dimensions replace the stored ones, and the span is touched so layout reruns.
      // A finished image also touches it, while a new animation frame alone only triggers a
      // repaint.
      boolean touch = false;
      if ((infoflags & ImageObserver.WIDTH) != 0 && w != width) {
        width = w;
        touch = true;
      }
      if ((infoflags & ImageObserver.HEIGHT) != 0 && h != height) {
        height = h;
        touch = true;
      }
      if ((infoflags & ImageObserver.ALLBITS) != 0) {
        touch = true;
      }
      if (touch) {
        super.touch();
      }
      else if ((infoflags & ImageObserver.FRAMEBITS) != 0) {
        para.parent.editor.repaint(200);
      }
    }
    // Returning false tells AWT to stop sending updates once the image is complete or aborted.
    return (infoflags & (ImageObserver.ABORT | ImageObserver.ALLBITS)) == 0;
  }

  @Override
  boolean merge(final Span s)
  {
    // Pictures never merge with neighbouring spans.
    return false;
  }

  @Override
  boolean delete(final int start, final int end)
  {
    // True when the range [start, end) covers the picture's position, compared with this.start
    // without para.start. Example: with this.start 4, delete(4,5) is true while delete(3,4) and
    // delete(5,6) are false.
    return start <= this.start && end > this.start;
  }
  
  //----------------------------------------
  
  /**
   * A SpanItem to draw the image and an optionnal border around.
   */
  private final class Item extends SpanItem
  {
    Item()
    {
      // The Item always covers one position and takes the Picture's current width and height,
      // which are still 0 at construction.
      super(Picture.this,0,1,Picture.this.width,Picture.this.height,0);
    }

    @Override
    void paint(final Graphics2D g,
               final int x0,
               final int y0,
               final Rectangle clip,
               final int selStart,
               final int selEnd)
    {
      // Inside Item, width and height are the Item's own fields, so the picture is drawn at its
      // forced or scaled size. The top is raised by the ascent that the vertical alignment gives.
      final int x = x0 + this.x;
      final int y = y0 + this.y - Picture.this.getAscent();
      if (Block.intersects(clip,x,y,width,height)) {
        try {
          // Passing the Picture as observer routes further loading progress to imageUpdate.
          g.drawImage(Picture.this.image,x,y,width,height,Picture.this);
        }
        catch(SecurityException exc) {
          // problèmes de sécurité avec des applets... 
          if (Picture.this.image !=  ERROR.getImage()) {
            exc.printStackTrace();
            Picture.this.image = ERROR.getImage();
            width = ERROR.getIconWidth();
            height = ERROR.getIconHeight();
            Picture.this.touch();
            return;
          }
        }
        // The picture is local position 0, so it is highlighted when the selection covers [0, 1].
        if (selStart <= 0 && 1 <= selEnd) {
          super.paintSelection(g,x,y);
        }
        // Linked pictures get a dashed frame in the foreground colour, and the solid stroke is
        // restored afterwards for later painting.
        if (Picture.this.graphic.link) {
          g.setColor(Picture.this.graphic.foreground);
          g.setStroke(GraphicStyle.STROKE_DASHED);
          g.drawRect(x,y,width - 1,height - 1);
          g.setStroke(GraphicStyle.STROKE_SOLID);
        }
      }
    }

    @Override
    int horizontalPosition()
    {
      return Picture.this.horizontal;
    }

    @Override
    void getCoord(final Point pos,
                  final int end)
    {
      // The caret point is the paragraph origin plus the item offset, shifted one pixel right.
      pos.setLocation(Picture.this.para.bounds.x + x + 1,Picture.this.para.bounds.y + y);
    }

    @Override
    int find(final int x,
             final int y,
             final int currentX,
             final int currentY,
             final boolean horizontal,
             final boolean vertical)
    {
      // Each axis is tested only when requested. Horizontally the hit range is [x0, x0 + width);
      // for example, x 10, item x 5 and width 20 accept currentX 15 to 34.
      int x0 = x + this.x;
      if (horizontal && (currentX < x0 || currentX >= x0 + this.width)) {
        return -1;
      }

      int y0 = y + this.y;
      if (vertical && (currentY < y0 - metrics.ascent - metrics.leading
        || currentY >= y0 + metrics.descent)) {
        return -1;
      }

      // A hit returns an absolute position, built from the item, span and paragraph starts.
      return start + span.start + span.para.start;
    }

    @Override
    boolean contains(final int pos)
    {
      // A detached item, with no span or paragraph, contains nothing.
      if (span == null || span.para == null) {
        return false;
      }
      return pos - (start + span.start + span.para.start) == 0;
    }

    @Override
    protected boolean breakBefore()
    {
      // Block flow breaks the line both before and after, so the picture stands on its own line.
      return Picture.this.flow == 12;
    }

    @Override
    protected boolean breakAfter()
    {
      return breakBefore();
    }
  }

  @Override
  void edit()
  {
    // The dialog is owned by the nearest frame or dialog; when there is neither, nothing opens.
    // Config is modal and shows itself in its constructor, so edit() returns only after it closes.
    Window w = Utils.getFirstFrameOrDialog(para.editor);
    if (w instanceof Frame) {
      new Picture.Config((Frame)w);
    }
    else if (w instanceof Dialog) {
      new Picture.Config((Dialog)w);
    }
  }
  
  // -----------------------------------------------------
 
  /**
   * The configuration dialog box for a Picture.
   */
  private final class Config extends JDialog implements ActionListener,
                                                        ItemListener
  {
    /**
     * icon2 marks the map button when an image map exists, and icon1 when none does.
     */
    private Icon icon1;
    private Icon icon2;
    
    private Params params;
    private Editor editor;
    
    private JRadioButton rbInline;
    private JRadioButton rbFlow;
    private JRadioButton rbNewline;
    private JRadioButton rbLeft;
    private JRadioButton rbCenter;
    private JRadioButton rbRight;
    private JRadioButton rbTop;
    private JRadioButton rbMiddle;
    private JRadioButton rbBottom;
    private JButton bDelete;
    private JButton bBrowse;
    private JButton bMap;
    private JButton bOk;
    private JButton bCancel;
    private JTextField tfAlt;
    private JTextField tfTitle;
    private JTextField tfDirect;
    private JIntegerField ifWidth;
    private JIntegerField ifHeight;
    
    /**
     * Snapshot of the editable state, restored by Cancel; the forced sizes are not included
     * because only OK changes them.
     */
    private String o_idr;
    private String o_idf;
    private String o_direct;
    private String o_alt;
    private String o_title;
    private int o_flow;
    private int o_horizontal;
    private int o_vertical;
    private org.jdom.Element o_imageMap;

    /**
     * Stops itemStateChanged from re-entering when its own setSelected calls fire further item
     * events.
     */
    private volatile boolean blocked;
    
    Config(final java.awt.Frame frame)
    {
      super(frame,true);
      init();
    }

    Config(final java.awt.Dialog dialog)
    {
      super(dialog,true);
      init();
    }
    
    private void init()
    {
      editor = para.editor;
      params = editor.params;
      setTitle(I18n.AToms.tr("image"));

      o_idr = idr;
      o_idf = idf;
      o_direct = direct;
      o_alt = alt;
      o_title = title;
      o_flow = flow;
      o_horizontal = horizontal;
      o_vertical = vertical;
      // A clone is stored, so the restore copy stays independent of the live map element.
      o_imageMap = imageMap != null ? (org.jdom.Element)imageMap.clone() : null;

      this.getContentPane().setLayout(new BorderLayout());
      JPanel row1;
      // row1 is reused for every row panel: labels go in the left grid and fields in the right
      // one, one row each.
      this.getContentPane().add(row1 = new JPanel(new BorderLayout()),BorderLayout.NORTH);
      
      JPanel titles;
      row1.add(titles = new JPanel(new GridLayout(0,1)),BorderLayout.WEST);
      
      JPanel values;
      row1.add(values = new JPanel(new GridLayout(0,1)),BorderLayout.CENTER);

      titles.add(new JLabel(I18n.AToms.tr("Texte alternatif") + " : ",SwingConstants.RIGHT));
      values.add(tfAlt = new JTextField(alt));
      tfAlt.setToolTipText(I18n.AToms.tr("Texte alternatif à destination des personnes qui ne voient pas l'image"));
      
      titles.add(new JLabel(I18n.AToms.tr("Titre") + " : ",SwingConstants.RIGHT));
      values.add(tfTitle = new JTextField(title));
      tfTitle.setToolTipText(I18n.AToms.tr("Texte apportant un complément d'information sur l'image"));

      titles.add(new JLabel(I18n.AToms.tr("URL :"),SwingConstants.RIGHT));
      values.add(tfDirect = new JTextField(direct));
      tfDirect.setToolTipText(I18n.AToms.tr("URL d'une image ne se trouvant pas dans le module MM"));
      
      titles.add(new JLabel(I18n.AToms.tr("Flux :"),SwingConstants.RIGHT));
      values.add(row1 = new JPanel(new FlowLayout(FlowLayout.CENTER,0,0)));
      ButtonGroup buttonGroup = new ButtonGroup();
      row1.add(rbInline = new JRadioButton(I18n.AToms.tr("Dans la ligne")));
      rbInline.addItemListener(this);
      buttonGroup.add(rbInline);
      row1.add(rbFlow = new JRadioButton(I18n.AToms.tr("Autour")));
      rbFlow.addItemListener(this);
      buttonGroup.add(rbFlow);
      row1.add(rbNewline = new JRadioButton(I18n.AToms.tr("Nouvelle ligne")));
      rbNewline.addItemListener(this);
      buttonGroup.add(rbNewline);
      
      titles.add(new JLabel(I18n.AToms.tr("Horizontal :"),SwingConstants.RIGHT));
      values.add(row1 = new JPanel(new FlowLayout(FlowLayout.CENTER,0,0)));
      buttonGroup = new ButtonGroup();
      
      row1.add(rbLeft = new JRadioButton(I18n.AToms.tr("Gauche")));
      rbLeft.addItemListener(this);
      buttonGroup.add(rbLeft);
      row1.add(rbCenter = new JRadioButton(I18n.AToms.tr("Centre")));
      rbCenter.addItemListener(this);
      buttonGroup.add(rbCenter);
      row1.add(rbRight = new JRadioButton(I18n.AToms.tr("Droite")));
      rbRight.addItemListener(this);
      buttonGroup.add(rbRight);

      titles.add(new JLabel(I18n.AToms.tr("Vertical :"),SwingConstants.RIGHT));
      values.add(row1 = new JPanel(new FlowLayout(FlowLayout.CENTER,0,0)));
      buttonGroup = new ButtonGroup();
      
      row1.add(rbTop = new JRadioButton(I18n.AToms.tr("Haut")));
      rbTop.addItemListener(this);
      buttonGroup.add(rbTop);
      // The vertical choices start disabled; a flow selection enables them through
      // itemStateChanged.
      rbTop.setEnabled(false);
      
      row1.add(rbMiddle = new JRadioButton(I18n.AToms.tr("Milieu")));
      rbMiddle.addItemListener(this);
      buttonGroup.add(rbMiddle);
      rbMiddle.setEnabled(false);
        
      row1.add(rbBottom = new JRadioButton(I18n.AToms.tr("Bas")));
      rbBottom.addItemListener(this);
      buttonGroup.add(rbBottom);
      rbBottom.setEnabled(false);

      titles.add(new JLabel(I18n.AToms.tr("Forcer dimension :"),SwingConstants.RIGHT));
      values.add(row1 = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0)));
      row1.add(new JLabel(" Largeur : "));
      row1.add(ifWidth = new JIntegerField(0,9999));
      if (iwidth != null) {
        ifWidth.setText(iwidth.toString());
      }
      row1.add(new JLabel(" Hauteur : "));
      row1.add(ifHeight = new JIntegerField(0,9999));
      if (iheight != null) {
        ifHeight.setText(iheight.toString());
      }
      row1.add(new JLabel(" (champ vide : image proportionnée)"));
      
      JPanel buttons;
      this.getContentPane().add(buttons = new JPanel(new FlowLayout()),BorderLayout.SOUTH);
      
      buttons.add(bBrowse = ToolkitHelper.getEditButton(I18n.AToms.tr("Parcourir"),"images/32x32/pictures.png"));
            
      bBrowse.addActionListener(this);

      icon1 = ToolkitHelper.getIcon("images/32x32/layer_shaded_relief.png");
      icon2 = ToolkitHelper.getEditIcon("images/32x32/layer_shaded_relief.png");
      buttons.add(bMap = new JButton(I18n.AToms.tr("Zones clicables")));
      bMap.setIcon(imageMap != null ? icon2 : icon1);
      bMap.addActionListener(this);
      
      buttons.add(new JSeparator());
      
      buttons.add(bDelete = ToolkitHelper.getDeleteButton(I18n.AToms.tr("Supprimer"),"images/32x32/picture.png"));
      
      bDelete.addActionListener(this);
      
      buttons.add(new JSeparator());
      
      buttons.add(bOk = ToolkitHelper.createButton("OK")); 
      bOk.addActionListener(this);
      buttons.add(bCancel = ToolkitHelper.createButton("CANCEL")); 
      bCancel.addActionListener(this);

      // For URL pictures (idr null) the map button and Cancel are disabled and closing the window
      // does nothing, so the dialog ends through OK or Delete.
      bMap.setEnabled(idr != null);
      bCancel.setEnabled(idr != null);
      setDefaultCloseOperation(idr != null ? JDialog.DISPOSE_ON_CLOSE : JDialog.DO_NOTHING_ON_CLOSE);
      
      // Listeners are already attached, so these preselections fire itemStateChanged, which
      // applies the flow rules and writes the values back through changed(). Selecting a side
      // while inline is selected forces it back to centre.
      switch (flow) {
      case 10:
        rbInline.setSelected(true);
        break;
      case 11:
        rbFlow.setSelected(true);
        break;
      case 12:
        rbNewline.setSelected(true);
        break;
      }

      switch (horizontal) {
      case 1:
        rbLeft.setSelected(true);
        break;
      case 2:
        rbRight.setSelected(true);
        break;
      case 3:
        rbCenter.setSelected(true);
        break;
      }
      
      switch (vertical) {
      case 13:
        rbTop.setSelected(true);
        break;
      case 14:
        rbMiddle.setSelected(true);
        break;
      case 15:
        rbBottom.setSelected(true);
        break;
      }
      setResizable(false);
      Utils.pack(this);

      // Enter triggers OK.
      getRootPane().setDefaultButton(bOk);
      setVisible(true);
    }
    
    @Override
    public void itemStateChanged(final ItemEvent event)
    {
      if (blocked) return;
      // Only selections are handled; the matching deselection events in each group are ignored.
      if (event.getStateChange() != ItemEvent.SELECTED) return;
      blocked = true;
      
      try {
        // Inline fixes horizontal to centre and allows any vertical. Floating allows left or
        // right, moves centre to left and forces top. New line allows any side and forces top.
        if (rbInline.isSelected()) {
          rbLeft.setEnabled(false);
          rbCenter.setEnabled(false);
          rbRight.setEnabled(false);
          rbCenter.setSelected(true);
          rbTop.setEnabled(true);
          rbMiddle.setEnabled(true);
          rbBottom.setEnabled(true);
        }
        else if (rbFlow.isSelected()) {
          rbLeft.setEnabled(true);
          rbCenter.setEnabled(false);
          rbRight.setEnabled(true);
          if (rbCenter.isSelected()) {
            rbLeft.setSelected(true);
          }
          rbTop.setEnabled(true);
          rbMiddle.setEnabled(false);
          rbBottom.setEnabled(false);
          rbTop.setSelected(true);
        }
        else if (rbNewline.isSelected()) {
          rbLeft.setEnabled(true);
          rbCenter.setEnabled(true);
          rbRight.setEnabled(true);
          rbTop.setEnabled(true);
          rbMiddle.setEnabled(false);
          rbBottom.setEnabled(false);
          rbTop.setSelected(true);
        }
        // The result is applied to the picture immediately as a live preview; Cancel undoes it
        // from the snapshot.
        changed();
      }
      finally {
        blocked = false;
      }
    }
    
    /**
     * Maps the radio selections to the flow, horizontal and vertical codes; a group with nothing
     * selected leaves its field unchanged, and the span is touched afterwards.
     */
    void changed()
    {
      if (rbInline.isSelected()) {
        flow = 10;
      }
      else if (rbFlow.isSelected()) {
        flow = 11;
      }
      else if (rbNewline.isSelected()) {
        flow = 12;
      }
      
      if (rbLeft.isSelected()) {
        horizontal = 1;
      }
      else if (rbCenter.isSelected()) {
        horizontal = 3;
      }
      else if (rbRight.isSelected()) {
        horizontal = 2;
      }

      if (rbTop.isSelected()) {
        vertical = 13;
      }
      else if (rbMiddle.isSelected()) {
        vertical = 14;
      }
      else if (rbBottom.isSelected()) {
        vertical = 15;
      }
      
      Picture.super.touch();
    }
    
    // implements java.awt.event.ActionListener
    @Override
    public void actionPerformed(final ActionEvent event)
    {
      if (event.getSource() == bDelete) {
        // The paragraph-relative start is made absolute, the picture's extent is deleted, and the
        // caret is moved to where the picture was.
        int start = Picture.this.start + para.start;
        editor.main.delete(start,start + Picture.this.extent);
        editor.moveTo(start);
        dispose();
      }
      // si idr != null alors c'est une image du site
      // sinon idr == null et direct != null (c'est obligatoire) et c'est une image URL
      else if (event.getSource() == bOk) {
        // direct est forcément une URL avec autre chose que des images du site
        direct = tfDirect.getText().trim();
        // An empty URL field keeps the repository ids; a non-empty one clears them, so the URL
        // becomes the source.
        if (direct.length() == 0) {
          direct = null;
        }
        else {
          idr = idf = null;
        }

        // idm == null et idr == null => pas image du site
        // direct == null ==> erreur ... il faut mettre une URL ou une image du site
        if (idr == null && direct == null) {
          // With neither a repository id nor a URL, the handler returns and the dialog stays open.
          return;
        }

        alt = tfAlt.getText();
        alt = StringHelper.getStringTrimOrNull(alt);

        title = tfTitle.getText();
        title = StringHelper.getStringTrimOrNull(title);

        // set() is called only when the URL changed, because a Browse choice has already called it
        // for new ids.
        if (!StringHelper.equals(direct,o_direct)) {
          Picture.this.set(idr,idf,direct);
        }

        // A value of zero or less, including an empty field, becomes null, meaning that dimension
        // follows the image; the span is touched only if either value changed.
        Integer value = ifWidth.get();
        if (value.intValue() <= 0) value = null;
        Integer value2 = ifHeight.get();
        if (value2.intValue() <= 0) value2 = null;
        
        if (!Helper.equals(value,iwidth) || !Helper.equals(value2,iheight)) {
          iwidth = value;
          iheight = value2;
          
          Picture.this.touch();
        }

        dispose();
      }
      else if (event.getSource() == bCancel) {
        // The snapshot values are restored, and set() with the original source resets loaded so
        // the original image is loaded again.
        alt = o_alt;
        title = o_title;
        flow = o_flow;
        horizontal = o_horizontal;
        vertical = o_vertical;
        imageMap = o_imageMap;
        Picture.this.set(o_idr,o_idf,o_direct);
        editor.repaint(50);
        dispose();
      }
      else if (event.getSource() == bBrowse) {
        // Opens the repository picker on the current idr/idf and passes "I" when params reports
        // being in modules.
        MM mm = DialogRessource.select(this,
                                       params,
                                       idr,
                                       idf,
                                       true,
                                       false,
                                       params.isInModules() ? "I" : null);
        if (mm != null) {
          // A different resource fills an empty or "?" alt field from its alt, or else from its
          // text, skipping values that start with "?". It then clears the URL field and switches
          // the picture to that resource at once.
          if (!StringHelper.equals(mm.idr,idr) || !StringHelper.equals(mm.idf,idf)) {
            // alt contient le texte alternatif, text ne sert qu'à défaut
            if (tfAlt.getText().trim().length() == 0
                || tfAlt.getText().equals("?")) {
              if (mm.alt != null && mm.alt.length() > 0 && !mm.alt.startsWith("?")) {
                tfAlt.setText(mm.alt.trim());
              }
              else if (mm.text != null && mm.text.length() > 0 && !mm.text.startsWith("?")) {
                tfAlt.setText(mm.text.trim());
              }
            }
            tfDirect.setText(null);
            Picture.this.set(mm.idr,mm.idf,null);
            bMap.setEnabled(idr != null);
          }
        }
      }
      else if (event.getSource() == bMap) {
        // The map editor receives the current image and alt text. If a map comes back, the alt of
        // its first area with shape "default" copies into the alt field, and the button icon then
        // shows whether a map exists.
        imageMap = ImageMapEditor.edit(editor,params,image,imageMap,tfAlt.getText());
        if (imageMap != null) {
          for (Iterator i = imageMap.getChildren("area").iterator(); i.hasNext(); ) {
            Element e = (Element)i.next();
            if (!"default".equals(e.getAttributeValue("shape"))) {
              continue;
            }
            String alt = e.getAttributeValue("alt");
            if (alt != null) {
              tfAlt.setText(alt);
            }
            break;
          }
        }
        bMap.setIcon(imageMap != null ? icon2 : icon1);
      }
    }
  }

  //------------------------------------------------
  
  @Override
  void save(final org.jdom.Element parent,
            final int start,
            final int end)
  {
    // The picture is written when the saved range covers its position. Example: a picture at
    // absolute position 5 with extent 1 is saved for start < 6 and end > 5, so the end is
    // exclusive, as for text.
    if (start < this.start + para.start + extent
        && end > this.start + para.start) {
      // A fresh img element is built on every save.
      org.jdom.Element image = new org.jdom.Element("img");
      if (direct != null) {
        image.setAttribute("type","URL");
        image.setAttribute("src",direct);
        // A URL source also clears the ids on the picture itself, so no id attributes accompany a
        // URL.
        idf = idr = null;
      }
      else if (idr != null) {
        image.setAttribute("type","MM");
        // The saved link has no CHECK parameter, unlike the one load() requests; set() still
        // recognises it as a repository link on reload.
        String src = "/servlet/Repository?IDR=" + idr;
        if (idf != null) {
          src += "&ID=" + idf;
        }
        image.setAttribute("src",src);
      }
      if (alt != null && alt.length() > 0) {
        image.setAttribute("alt",alt);
      }
      if (title != null && title.length() > 0) {
        image.setAttribute("title",title);
      }
      // idr is written as the plain id, which the second constructor reads back, and in the AToms
      // namespace; idm is added only when there is no revision.
      if (idr != null) {
        String id = String.valueOf(idr);
        image.setAttribute("id",id);
        image.setAttribute("idr",id,ATomsNamespaceHelper.NAMESPACE);
        if (idf == null) {
          image.setAttribute("idm",id,ATomsNamespaceHelper.NAMESPACE);
        }
      }
      if (idf != null) {
        String s = String.valueOf(idf);
        image.setAttribute("idf",s);
        image.setAttribute("idf",s,ATomsNamespaceHelper.NAMESPACE);
      }
      // These attributes mirror the constructor's parsing, so flow and alignment survive a save
      // and reload. Floating with centre matches no case and writes neither align nor class.
      if (flow == 10) {
        switch (vertical) {
        case 13:
          image.setAttribute("align","top");
          break;
        case 14:
          image.setAttribute("align","middle");
          break;
        case 15:
          image.setAttribute("align","bottom");
          break;
        }
        image.removeAttribute("class");
      }
      else if (flow == 12) {
        switch (horizontal) {
        case 1:
          image.setAttribute("align","left");
          image.setAttribute("class","imgLeft");
          break;
        case 2:
          image.setAttribute("align","right");
          image.setAttribute("class","imgRight");
          break;
        case 3:
          image.setAttribute("align","center");
          image.setAttribute("class","imgCenter");
          break;
        }
      }
      else if (flow == 11) {
        switch (horizontal) {
        case 1:
          image.setAttribute("align","left");
          image.setAttribute("class","imgAlignLeft");
          break;
        case 2:
          image.setAttribute("align","right");
          image.setAttribute("class","imgAlignRight");
          break;
        }
      }
      // The map is added before the img and referenced by "#" plus its name; a clone is added so
      // the kept map is never attached to this parent.
      if (imageMap != null) {
        image.setAttribute("usemap","#" + imageMap.getAttributeValue("name"));
        parent.addContent((org.jdom.Element)setStyle(imageMap.clone()));
      }
      if (iwidth != null) {
        image.setAttribute("width",iwidth.toString());
      }
      if (iheight != null) {
        image.setAttribute("height",iheight.toString());
      }
      
      parent.addContent((org.jdom.Element)setStyle(image));
    }
  }

  @Override
  String getToolTipText()
  {
    // Pictures with non-blank alt text get the tooltip "<img> " plus the alt; otherwise there is
    // none.
    if (alt != null && alt.trim().length() > 0) {
      StringBuilder sb = new StringBuilder();
      // important <img> doit être en anglais !
      sb.append("<img> ")
        .append(alt);
      return sb.toString();
    }
    return null;
  }
}
