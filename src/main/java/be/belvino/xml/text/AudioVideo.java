/*
 * AudioVideo is a one-position span that stands for an audio or video element in a paragraph and
 * is drawn as a 32x32 icon. The constructor reads a JDOM element's flags, preload mode and media
 * source, and save writes them back as a new audio or video element. calc records the span's start
 * and registers its single Item, which paints the icon and answers hit tests and caret positions.
 * edit opens the Config dialog. When the user confirms, its close method rewrites the shared
 * fields idr, idf, direct and the playback flags that save later reads.
 */
package be.belvino.xml.text;

import be.belvino.atoms.I18n;
import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.ui.player.MM;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.util.swing.verifier.URLInputVerifier;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdom.Element;

/**
 * <p>
 * Audio and video elements, shown as an atomic icon inside the text. The
 * media is either taken from the repository ("idr", "idf") or given by a
 * direct URL.
 * </p>
 * 
 * 
 */
final class AudioVideo extends Span {
  /**
   * Single layout item for this span; calc adds it to para.items on every call.
   */
  private final Item item;
  private final boolean video;
  /**
   * idr and idf select a repository medium, direct a plain URL; Config.close keeps them exclusive,
   * clearing direct for a medium and idr/idf for a URL.
   */
  String idr, idf, direct;
  boolean autoplay, controls, loop;
  /**
   * Holds "none", "metadata" or "auto" on every path that sets it.
   */
  String preload;

  /**
   * Special contructor for an empty AudioVideo.
   */
  AudioVideo(boolean video) {
    // No paragraph, style or link; controls start enabled and preload "none".
    super(null, 1, null, null, null, null, null);
    this.video = video;
    this.controls = true;
    this.preload = "none";
    item = new Item();
  }

  AudioVideo(Para para, StyleDefinition style, String href, String idOnPage,
      String clazz, String title, Element e) {
    super(para, 1, style, href, idOnPage, clazz, title);
    // Any element name other than "video", compared case-insensitively, is treated as audio.
    this.video = e.getName().equalsIgnoreCase("video");
    // These flags count as set when the attribute is present at all, whatever its value, so
    // controls="false" still turns controls on.
    this.autoplay = e.getAttributeValue("autoplay") != null;
    this.controls = e.getAttributeValue("controls") != null;
    this.loop = e.getAttributeValue("loop") != null;

    preload = e.getAttributeValue("preload");
    // Normalized case-insensitively: "MetaData" becomes "metadata", while a missing or unknown
    // value such as null becomes "none".
    if ("auto".equalsIgnoreCase(preload))
      preload = "auto";
    else if ("metadata".equalsIgnoreCase(preload))
      preload = "metadata";
    else
      preload = "none";

    // Might have a standard URL
    idr = e.getAttributeValue("idr", ATomsNamespaceHelper.NAMESPACE);
    idf = e.getAttributeValue("idf", ATomsNamespaceHelper.NAMESPACE);

    // src is read only without idr, so the servlet path that save writes for repository media
    // never ends up in direct.
    if (idr == null)
      direct = e.getAttributeValue("src");

    item = new Item();
  }

  @Override
  void save(Element e, int start, int end) {
    // Written only when [start, end) covers the absolute position this.start + para.start. With
    // para.start 100 and this.start 5, that needs start < 106 and end > 105.
    if (start < this.start + para.start + this.extent
        && end > this.start + para.start) {
      Element e2 = new Element(video ? "video" : "audio");
      if (idr != null) {
        e2.setAttribute("idr", String.valueOf(idr),
            ATomsNamespaceHelper.NAMESPACE);

        // With idr "12" and idf "3" the path becomes "/servlet/Repository?IDR=12&ID=3"; without
        // idf it stays "/servlet/Repository?IDR=12".
        String src = "/servlet/Repository?IDR=" + idr;

        if (idf != null) {
          e2.setAttribute("idf", String.valueOf(idf),
              ATomsNamespaceHelper.NAMESPACE);
          src += ("&ID=" + idf);
        } else {
          // Without a file id, the idr is also stored as "idm"
          e2.setAttribute("idm", String.valueOf(idr),
              ATomsNamespaceHelper.NAMESPACE);
        }
        // 'src' is the path to the repository servlet
        e2.setAttribute("src", src);
      } else if (direct != null) {
        // Used only when there is no repository id; with neither source set, no src attribute is
        // written.
        e2.setAttribute("src", direct);
      }

      if (autoplay)
        e2.setAttribute("autoplay", "autoplay");
      if (controls)
        e2.setAttribute("controls", "controls");
      if (loop)
        e2.setAttribute("loop", "loop");

      // Preload is always written, even when it is "none".
      e2.setAttribute("preload", preload);
      e.addContent(e2);
    }
  }

  @Override
  int getAscent() {
    // Ascent equals the icon height and descent and leading are zero, so the line box fits the
    // 32-pixel icon.
    return 32;
  }

  @Override
  int getDescent() {
    return 0;
  }

  @Override
  int getLeading() {
    return 0;
  }

  @Override
  boolean merge(Span s) {
    // Never merges, so each media element stays a separate span.
    return false;
  }

  @Override
  boolean delete(int start, int end) {
    // Removed only when the range reaches its single position: start <= this.start < end.
    return (start <= this.start && end > this.start);
  }

  @Override
  boolean isAtomic() {
    return true;
  }

  @Override
  int calc(CSS css, int start, int hypothenuse) {
    // The own style merged with the paragraph's style gives the graphic; a link sets the flag that
    // paint uses for the dashed border.
    graphic = style.mergeWithParent(para.mergedStyle).getStyleGraphics();
    if (link != null)
      graphic = graphic.setLink(true);
    this.start = start;

    // Returns 1 because the element takes exactly one text position.
    para.items.add(item);
    return 1;
  }

  @Override
  void edit() {
    // The dialog gets the absolute position start + para.start; if the nearest window is neither a
    // Frame nor a Dialog, nothing opens.
    Window parent = Utils.getFirstFrameOrDialog(para.editor);
    if (parent instanceof Frame)
      new Config((Frame) parent, para.editor, start + para.start, extent);
    else if (parent instanceof Dialog)
      new Config((Dialog) parent, para.editor, start + para.start, extent);
  }

  private final class Item extends SpanItem {
    private final ImageIcon icon;

    Item() {
      super(AudioVideo.this, 0, 1, 32, 32, 0);
      // The icon depends only on the video flag.
      String src = video ? "images/32x32/video_mode.png"
          : "images/32x32/sound.png";
      icon = ToolkitHelper.getIcon(src);
    }

    @Override
    void paint(Graphics2D g, int shiftX, int shiftY, Rectangle bounds,
        int startSelection, int endSelection) {
      int drawX = shiftX + x;
      // y is the baseline, so subtracting the ascent of 32 gives the icon's top edge.
      int drawY = shiftY + y - AudioVideo.this.getAscent();

      if (Block.intersects(bounds, drawX, drawY, width, height)) {
        icon.paintIcon(null, g, drawX, drawY);
        // Selection covers the element when it spans offsets 0 to 1, for example startSelection -2
        // and endSelection 5.
        if (startSelection <= 0 && 1 <= endSelection)
          paintSelection(g, drawX, drawY);
        if (AudioVideo.this.graphic.link) {
          g.setColor(AudioVideo.this.graphic.foreground);
          g.setStroke(GraphicStyle.STROKE_DASHED);
          // Width - 1 and height - 1 keep the dashed border inside the icon area.
          g.drawRect(drawX, drawY, width - 1, height - 1);
          g.setStroke(GraphicStyle.STROKE_SOLID);
        }
      }
    }

    @Override
    int horizontalPosition() {
      return 3;
    }

    @Override
    void getCoord(Point point, int offset) {
      // The caret sits one pixel right of the item's left edge, relative to the paragraph bounds.
      point.setLocation(AudioVideo.this.para.bounds.x + x + 1,
          AudioVideo.this.para.bounds.y + y);
    }

    @Override
    int find(int paragraphShiftX, int paragraphShiftY, int x, int y,
        boolean exactX, boolean exactY) {
      int left = paragraphShiftX + this.x;
      // With exactX false, any x is accepted and the element's position is returned.
      if (exactX && (x < left || x >= left + width))
        return -1;

      int top = paragraphShiftY + this.y;
      // The accepted vertical band runs from top - ascent - leading up to, but not including, top
      // + descent.
      if (exactY && (y < top - metrics.ascent - metrics.leading || y >= top
          + metrics.descent))
        return -1;

      // Hits return the absolute position: item start + span start + paragraph start.
      return start + span.start + span.para.start;
    }

    @Override
    boolean contains(int start) {
      if (span == null || span.para == null)
        return false;
      // Only the exact absolute position matches: with paragraph start 100, span start 5 and item
      // start 0, contains(105) is true and contains(106) is false.
      int relativePos = start - (this.start + span.start + span.para.start);
      return relativePos == 0;
    }

    @Override
    protected boolean breakBefore() {
      // Neither side forces a line break.
      return false;
    }

    @Override
    protected boolean breakAfter() {
      return false;
    }

  }

  /**
   * Configuration dialog.
   */
  private final class Config extends SimpleDialog {
    // The Parent editor
    private Editor editor;
    // Position and extent of the atomic element inside the parent editor
    private int start, extent;
    // MM
    private MM mm;
    // TextField with the external URL
    private JTextField tfURL;
    // MM RadioButton
    private JRadioButton rbURL, rbMM;
    // Config checkBoxes
    private JCheckBox cbControls, cbAutoplay, cbLoop;
    // Config radioButtons
    private JRadioButton rbPreload0, rbPreload1, rbPreload2;
    // Delete Button
    private JButton bDelete;

    protected Config(Frame parent, Editor editor, int start, int extent) {
      super(parent, editor.params, true);
      init(editor, start, extent);
    }

    protected Config(Dialog parent, Editor editor, int start, int extent) {
      super(parent, editor.params, true);
      init(editor, start, extent);
    }

    private void init(Editor editor, int start, int extent) {
      this.editor = editor;
      this.start = start;
      this.extent = extent;

      this.setTitle(video ? I18n.AToms.tr("Vidéo") : I18n.AToms
          .tr("Audio"));

      // Main
      panelMain.setLayout(new TableLayout(2, true, true));
      // Data
      ButtonGroup bgDirect = new ButtonGroup();
      // The initial choice follows the source: repository media unless a direct URL exists.
      rbMM = new JRadioButton(I18n.AToms.tr("Média") + " : ", direct == null);
      rbURL = new JRadioButton(I18n.AToms.tr("URL") + " : ", direct != null);
      bgDirect.add(rbMM);
      bgDirect.add(rbURL);
      rbMM.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          // Each radio enables only its own input, so only one source can be edited at a time.
          mm.setEnabled(rbMM.isSelected());
        }
      });
      rbURL.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          tfURL.setEnabled(rbURL.isSelected());
        }
      });

      mm = new MM();
      // The picker starts on the current idr/idf and offers only "V" or "A" media types, according
      // to the video flag.
      mm.set(editor.params, idr, idf, null);
      mm.setFieldVisible(false);
      mm.setMediaTypes(video ? "V" : "A");

      tfURL = new JTextField(direct == null ? "http://" : direct, 32);
      new URLInputVerifier(tfURL, true);

      panelMain.add(rbMM, "V=C");
      panelMain.add(mm);
      mm.setEnabled(direct == null);

      panelMain.add(rbURL, "V=C");
      panelMain.add(tfURL);
      tfURL.setEnabled(direct != null);

      JPanel panelCheck = new JPanel(new FlowLayout(FlowLayout.LEFT));
      panelCheck.add(cbControls = new JCheckBox(I18n.AToms
          .tr("Boutons de contrôle"), controls));
      panelCheck.add(cbAutoplay = new JCheckBox(I18n.AToms
          .tr("Démarrage automatique"), autoplay));
      panelCheck.add(cbLoop = new JCheckBox(
          I18n.AToms.tr("Jouer en boucle"), loop));
      panelMain.add(panelCheck, "C=2");

      panelMain.add(new JLabel(I18n.AToms.tr("Préchargement") + " : "), "V=C");
      ButtonGroup bgPreload = new ButtonGroup();
      JPanel panelPreload = new JPanel(new FlowLayout(FlowLayout.LEFT));
      panelMain.add(panelPreload);
      rbPreload0 = new JRadioButton(I18n.AToms.tr("Non"), "none"
          .equals(preload));
      rbPreload1 = new JRadioButton(I18n.AToms.tr("Métadonnées"), "metadata"
          .equals(preload));
      rbPreload2 = new JRadioButton(I18n.AToms.tr("Oui"), "auto"
          .equals(preload));
      bgPreload.add(rbPreload0);
      bgPreload.add(rbPreload1);
      bgPreload.add(rbPreload2);
      panelPreload.add(rbPreload0);
      panelPreload.add(rbPreload1);
      panelPreload.add(rbPreload2);
      
      // Buttons
      panelButtons.add(bDelete = ToolkitHelper.createButton("DELETE"));
      bDelete.addActionListener(this);

      // Deferred to the event queue: for a new element with neither URL nor repository id, the
      // media picker opens at once.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          if (direct == null && idr == null)
            mm.openPick();
        }
      });
      open();
    }

    @Override
    public void actionPerformed(java.awt.event.ActionEvent e) {
      if (e.getSource() == bDelete) {
        // Delete removes [start, start + extent) from editor.main and moves the caret to start;
        // close is not called.
        editor.main.delete(start, start + extent);
        editor.moveTo(start);
        dispose();
      }
      else
        super.actionPerformed(e);
    }

    @Override
    protected String close(boolean ok) throws Exception {
      // Cancel leaves every field unchanged.
      if (!ok)
        return null;
      // In media mode an id is required; the translated text returned reports the missing
      // selection.
      if (rbMM.isSelected()) {
        if (mm.id == null)
          return I18n.AToms
              .tr("Pas de média sélectionné");
        idr = mm.id;
        idf = mm.idf;
        direct = null;
      } else {
        // The URL must pass the same verifier attached to the field, and is trimmed before it is
        // stored.
        if (!tfURL.getInputVerifier().verify(tfURL))
          return I18n.AToms.tr("URL non valide");
        direct = tfURL.getText().trim();
        idf = idr = null;
      }
      autoplay = cbAutoplay.isSelected();
      controls = cbControls.isSelected();
      loop = cbLoop.isSelected();
      // Preload follows the radios, and "none" is the fallback when neither of the other two is
      // selected.
      if (rbPreload1.isSelected())
        preload = "metadata";
      else if (rbPreload2.isSelected())
        preload = "auto";
      else
        preload = "none";
      return null;
    }

  }
}
