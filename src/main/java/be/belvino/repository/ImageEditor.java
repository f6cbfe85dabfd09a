package be.belvino.repository;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.image.ImageHelper;
import be.belvino.util.swing.JIntegerField;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class ImageEditor extends JPanel implements ActionListener
{
    public static String copyright = "Copyright";
    public static String text = "Texte en bas à droite";
    /**
     * Corner-text colour, kept across editors as the chooser's starting value.
     */
    private static Color color = Color.black;
    private final static Font MINI_FONT = new Font("Helvetica", Font.PLAIN, 10);
    /**
     * Width and height of the current image, set by setImage; clip, setStatusBar and the scale
     * dialog all read it, so it must always match the image.
     */
    private Dimension dimension = new Dimension();
    private BufferedImage image;
    /**
     * selection is the user's drag rectangle and may hold negative sizes until the mouse is
     * released; clip and rectangle are scratch objects reused by painting and the status line, so
     * the selection itself is not altered there.
     */
    private Rectangle selection = new Rectangle(), clip = new Rectangle(), rectangle = new Rectangle();
    private Canvas canvas;
    private JLabel status;
    private JButton bCrop, bScale, bSmooth, bSharpen, bCopyright, bMini;

    /**
     * Starts from a blank RGB image of the given size.
     */
    public ImageEditor(int width, int height) { this(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)); }

    /**
     * Lays out the panel and wires the buttons; setImage must run last because it reads canvas and
     * status, which are created at the top.
     */
    public ImageEditor(final BufferedImage image)
    {
        super(new java.awt.BorderLayout());
        this.add(new JScrollPane(canvas = new Canvas()), java.awt.BorderLayout.CENTER);
        this.add(status = new JLabel("", SwingConstants.CENTER), java.awt.BorderLayout.SOUTH);
        final JToolBar bar = new JToolBar(SwingConstants.VERTICAL);
        bar.setFloatable(false);
        this.add(bar, java.awt.BorderLayout.WEST);

        (bCrop = new JButton(ToolkitHelper.getIcon("images/32x32/transform_crop.png"))).setToolTipText(I18n.AToms.tr("Recadrer"));
        // Every button registers this panel as its listener, and actionPerformed tells them apart
        // by event source.
        bCrop.addActionListener(this);
        bar.add(bCrop);

        (bScale = new JButton(ToolkitHelper.getIcon("images/32x32/transform_scale.png"))).setToolTipText(I18n.AToms.tr("Redimensionner"));
        bScale.addActionListener(this);
        bar.add(bScale);

        (bSmooth = new JButton(ToolkitHelper.getIcon("images/smooth.gif"))).setToolTipText(I18n.AToms.tr("Adoucir"));
        bSmooth.addActionListener(this);
        bar.add(bSmooth);

        (bSharpen = new JButton(ToolkitHelper.getIcon("images/32x32/sharpen.png"))).setToolTipText(I18n.AToms.tr("Durcir"));
        bSharpen.addActionListener(this);
        bar.add(bSharpen);

        (bCopyright = new JButton(" © ")).setToolTipText("Copyright");
        bCopyright.addActionListener(this);
        bar.add(bCopyright);

        (bMini = new JButton(ToolkitHelper.getIcon("images/32x32/text.png"))).setToolTipText(I18n.AToms.tr("Texte en bas à droite"));
        bMini.addActionListener(this);
        bar.add(bMini);

        this.setImage(image);
    }

    /**
     * Returns the live image object, including any text drawn into it in place by the corner-text
     * action.
     */
    public BufferedImage getImage() { return image; }

    public void actionPerformed(final ActionEvent e)
    {
        // Crop trims the selection to the image in place first, so a drag that ran past the edge
        // still crops; an empty result shows a hint instead.
        if ( e.getSource() == bCrop )
        {
            clip(selection, true);
            if ( selection.width == 0 || selection.height == 0 )
                JOptionPane.showMessageDialog(this, I18n.AToms.tr("Vous devez d'abord sélectionner une zone rectangulaire avec la souris"));
            else if ( JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Souhaitez-vous recadrer l'image en ne gardant que le rectangle sélectionné ?")) == JOptionPane.YES_OPTION )
            {
                // getSubimage receives the already-clipped bounds, so x, y, width and height lie
                // inside the image.
                setImage(image.getSubimage(selection.x, selection.y, selection.width, selection.height));
            }
        }
        else if ( e.getSource() == bScale )
        {
            // DialogScale is modal and its constructor shows it, so output is read only after the
            // user closes it; it stays null on cancel or window close.
            final Dimension output;

            {
                final java.awt.Window window = Utils.getFirstFrameOrDialog(this);
                // The owner must be a JFrame or JDialog; with any other window, or none, the
                // action ends silently.
                if ( window instanceof JFrame )
                    output = new DialogScale((JFrame) window, dimension).output;
                else if ( !(window instanceof JDialog) )
                    return;
                else
                    output = new DialogScale((JDialog) window, dimension).output;
            }

            // Nothing happens when the dialog was cancelled or the size is unchanged, e.g. 800x600
            // confirmed as 800x600.
            if ( output == null || (output.width == dimension.width && output.height == dimension.height) )
                return;

            // The new size is shown as WIDTHxHEIGHT, e.g. 400x300, before the scaled image
            // replaces the current one.
            if ( JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Souhaitez-vous redimensionner l''image en {0} ?", new Object[]{output.width + "x" + output.height})) == JOptionPane.YES_OPTION )
                setImage(ImageHelper.buildScaledImage(image, output.width, output.height));
        }
        else if ( e.getSource() == bSmooth )
        {
            // Smoothing and sharpening each ask for confirmation, then replace the image with a
            // new one built by ImageHelper.
            if ( JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Souhaitez-vous estomper les détails de l'image ?")) == JOptionPane.YES_OPTION )
                setImage(ImageHelper.buildSmoothImage(image));
        }
        else if ( e.getSource() == bSharpen )
        {
            if ( JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Souhaitez-vous renforcer les détails de l'image ?")) == JOptionPane.YES_OPTION )
                setImage(ImageHelper.buildSharpenedImage(image));
        }
        else if ( e.getSource() == bCopyright )
        {
            final String output = JOptionPane.showInputDialog(this, I18n.AToms.tr("Texte du copyright"), copyright);
            if ( output != null && output.trim().length() > 0 )
            {
                copyright = output.trim();
                setImage(ImageHelper.drawCopyright(image, copyright));
            }
        }
        else if ( e.getSource() == bMini )
        {
            // Both the text prompt and the colour chooser can cancel this action, but a colour
            // cancel comes after the new text has already been saved.
            final String output = JOptionPane.showInputDialog(this, I18n.AToms.tr("Texte à afficher"), text);
            if ( output == null || output.trim().length() == 0 )
                return;

            text = output.trim();

            final Color newColor = JColorChooser.showDialog(this, I18n.AToms.tr("Couleur du texte"), color);
            if ( newColor == null )
                return;

            color = newColor;

            // Unlike the other actions, this draws directly on the current image; the Graphics is
            // disposed in finally even if drawing fails.
            final Graphics2D g = image.createGraphics();
            try
            {
                g.setColor(color);
                final int width = image.getWidth(), height = image.getHeight();
                g.setFont(MINI_FONT);
                final FontMetrics metrics = g.getFontMetrics(MINI_FONT);
                final int textWidth = metrics.stringWidth(text);
                // The text ends 4 px from the right edge and its baseline sits max descent plus 1
                // px above the bottom so descenders stay inside; e.g. an 800x600 image, 50 px text
                // and descent 3 give drawString at (746, 596).
                final int textDecent = metrics.getMaxDescent();
                g.drawString(text, width - textWidth - 4, height - textDecent - 1);
            }
            finally
            {
                g.dispose();
            }

            // Passing the same image back through setImage refreshes the status line and repaints
            // the new text; it also clears the selection.
            this.setImage(image);
        }
    }

    /**
     * Releases the held image and drops the reference; the finally nulls the field even if flush
     * throws.
     */
    private void flush()
    {
        if ( image != null )
            try
            {
                image.flush();
            }
            finally
            {
                image = null;
            }
    }

    /**
     * dimension is updated first because clip and setStatusBar read it; the old image is flushed
     * before the new one is stored, and minimum, maximum, preferred and actual size are all set so
     * the scroll pane sizes the canvas exactly to the image.
     */
    private void setImage(final BufferedImage image)
    {
        dimension.setSize(image.getWidth(), image.getHeight());
        this.selection.setBounds(0, 0, 0, 0);
        this.flush();
        this.image = image;

        canvas.setMinimumSize(dimension);
        canvas.setMaximumSize(dimension);
        canvas.setPreferredSize(dimension);
        canvas.setSize(dimension);
        setStatusBar();
        this.repaint();
    }

    /**
     * Also flushes the image when the panel is finalised.
     */
    protected void finalize() throws Throwable
    {
        flush();
        super.finalize();
    }

    /**
     * Paints the image with the selection outline on top and maintains selection from mouse
     * presses, drags and releases.
     */
    private final class Canvas extends JComponent implements MouseListener, MouseMotionListener
    {
        Canvas()
        {
            // Crosshair cursor; the component listens to its own mouse and motion events.
            this.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            this.addMouseListener(this);
            this.addMouseMotionListener(this);
        }

        protected void paintComponent(final Graphics g)
        {
            super.paintComponent(g);
            // The image is drawn unscaled at 0,0, matching the canvas size set in setImage, so
            // mouse coordinates equal pixel coordinates.
            g.drawImage(image, 0, 0, this);
            if ( selection.width != 0 && selection.height != 0 )
            {
                // The selection is copied to the scratch rectangle and normalised without
                // trimming, so while dragging the outline can follow the pointer past the image
                // edge.
                rectangle.setBounds(selection);
                clip(rectangle, false);
                // getClipBounds fills the scratch clip rectangle; the outline is drawn only when
                // it crosses the region being repainted.
                if ( g.getClipBounds(clip).intersects(rectangle) )
                {
                    // A copy of the Graphics takes XOR mode so the setting does not leak into the
                    // caller's painting; XOR keeps the outline visible over light and dark pixels.
                    final Graphics2D g2 = (Graphics2D) g.create();
                    try
                    {
                        g2.setXORMode(Color.DARK_GRAY);
                        g2.setColor(Color.LIGHT_GRAY);
                        g2.draw(rectangle);
                    }
                    finally
                    {
                        g2.dispose();
                    }
                }
            }
        }

        public void mouseMoved(final MouseEvent e) { }

        public void mousePressed(final MouseEvent e)
        {
            // A press replaces the selection with a zero-size rectangle anchored at the pointer,
            // which hides the old outline until the mouse moves.
            selection = new Rectangle(e.getX(), e.getY(), 0, 0);
            Canvas.this.repaint();
            setStatusBar();
        }

        public void mouseReleased(final MouseEvent e)
        {
            // The release point is applied like a final drag, then the selection is normalised and
            // trimmed in place, so afterwards it has non-negative sizes within the image.
            mouseDragged(e);
            clip(selection, true);
            setStatusBar();
        }

        public void mouseDragged(final MouseEvent e)
        {
            // Sizes are measured from the anchor and go negative when dragging left or up; e.g.
            // press at (100,80), drag to (60,120) gives width -40, height 40.
            selection.width = e.getX() - selection.x;
            selection.height = e.getY() - selection.y;
            // repaint(200) asks for a repaint within 200 ms, letting Swing merge the many requests
            // a drag produces.
            Canvas.this.repaint(200);
            setStatusBar();
        }

        public void mouseEntered(final MouseEvent e) { }

        public void mouseExited(final MouseEvent e) { }

        public void mouseClicked(final MouseEvent e) { }
    }

    // Turns negative sizes into positive ones; with limitToCanvas, also trims the rectangle to the image bounds
    private Rectangle clip(final Rectangle r, final boolean limitToCanvas)
    {
        // Example: x 100 with width -40 becomes x 60 with width 40, covering the same pixels.
        if ( r.width < 0 )
        {
            r.x += r.width;
            r.width = -r.width;
        }
        if ( r.height < 0 )
        {
            r.y += r.height;
            r.height = -r.height;
        }

        // Trimming starts at the low edges, e.g. x -10 with width 50 becomes x 0 with width 40.
        if ( limitToCanvas )
        {
            if ( r.x < 0 )
            {
                r.width += r.x;
                r.x = 0;
            }
            if ( r.y < 0 )
            {
                r.height += r.y;
                r.y = 0;
            }
            // A rectangle starting beyond the image collapses to zero size at the edge, which crop
            // then treats as no selection.
            if ( r.x > dimension.width )
            {
                r.x = dimension.width;
                r.width = 0;
            }
            if ( r.y > dimension.height )
            {
                r.y = dimension.height;
                r.height = 0;
            }

            // Overflow past the far edge is cut off, e.g. with an 800 px wide image, x 780 and
            // width 50 become width 20.
            if ( r.x + r.width > dimension.width )
                r.width -= r.x + r.width - dimension.width;
            if ( r.y + r.height > dimension.height )
                r.height -= r.y + r.height - dimension.height;
        }
        return r;
    }

    /**
     * Builds WIDTHxHEIGHT, followed, when a selection exists, by its trimmed corners and size,
     * e.g. "800x600 : (60,80) (100,120) : 40x40"; the selection is copied first so it keeps its
     * raw drag values.
     */
    private void setStatusBar()
    {
        final StringBuffer buffer = new StringBuffer(64);
        buffer.append(dimension.width + "x" + dimension.height);
        if ( selection.height != 0 && selection.width != 0 )
        {
            rectangle.setBounds(selection);
            clip(rectangle, true);
            buffer.append(" : (").append(rectangle.x).append(',').append(rectangle.y).append(") (").append(rectangle.x + rectangle.width).append(',').append(rectangle.y + rectangle.height).append(") : ").append(rectangle.width).append('x').append(rectangle.height);
        }
        status.setText(buffer.toString());
    }

    /**
     * Modal size dialog whose constructor returns only after it closes, leaving the chosen size in
     * output, or null when cancelled or closed.
     */
    private final class DialogScale extends JDialog implements ActionListener, ChangeListener, DocumentListener
    {
        private JIntegerField iWidth, iHeight;
        private JCheckBox cbRatio;
        private JButton bOk, bCancel;
        private Dimension output;
        /**
         * Width divided by height of the image when the dialog opened, e.g. 800x600 gives about
         * 1.333; every proportional update uses this fixed value.
         */
        private final float ratio;
        /**
         * Set while changed rewrites one field, so the document events caused by that rewrite are
         * ignored instead of bouncing back.
         */
        private volatile boolean locked;

        DialogScale(final JDialog parent, final Dimension dimension)
        {
            super(parent, I18n.AToms.tr("Redimensionner"), true);
            // Both constructors assign the ratio before init, because init shows the modal dialog
            // and does not return until it closes.
            this.ratio = (float) dimension.width / (float) dimension.height;
            init(dimension);
        }

        DialogScale(final JFrame parent, final Dimension dimension)
        {
            super(parent, I18n.AToms.tr("Redimensionner"), true);
            this.ratio = (float) dimension.width / (float) dimension.height;
            init(dimension);
        }

        private void init(final Dimension dimension)
        {
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            this.getContentPane().setLayout(new java.awt.BorderLayout());

            final JPanel label, values;

            // Labels and values sit in two one-column grids side by side, so each label lines up
            // with its field row.
            this.getContentPane().add(label = new JPanel(new java.awt.GridLayout(0, 1)), java.awt.BorderLayout.WEST);
            this.getContentPane().add(values = new JPanel(new java.awt.GridLayout(0, 1)), java.awt.BorderLayout.CENTER);

            label.add(new JLabel(I18n.AToms.tr("Largeur") + " : ", SwingConstants.RIGHT));
            values.add(iWidth = new JIntegerField(1, 10000, dimension.width));

            label.add(new JLabel(I18n.AToms.tr("Hauteur") + " : ", SwingConstants.RIGHT));
            values.add(iHeight = new JIntegerField(1, 10000, dimension.height));

            label.add(new JLabel(I18n.AToms.tr("Ratio") + " : ", SwingConstants.RIGHT));
            // The checkbox starts from the static keepAspectRatio, so the last choice is
            // remembered.
            values.add(cbRatio = new JCheckBox(I18n.AToms.tr("Proportionnel"), keepAspectRatio));
            cbRatio.addChangeListener(this);

            // Listeners are added after both fields hold their starting values, so building the
            // dialog triggers no recalculation.
            iWidth.getDocument().addDocumentListener(this);
            iHeight.getDocument().addDocumentListener(this);

            final JPanel bottom;
            this.getContentPane().add(bottom = new JPanel(new java.awt.FlowLayout()), java.awt.BorderLayout.SOUTH);

            bottom.add(bOk = ToolkitHelper.createButton("OK"));
            bOk.addActionListener(this);

            bottom.add(bCancel = ToolkitHelper.createButton("CANCEL"));
            bCancel.addActionListener(this);

            // setVisible on a modal dialog blocks here until dispose is called, so it must stay
            // the last step of init.
            Utils.pack(this);
            setVisible(true);
        }

        public void actionPerformed(final ActionEvent e)
        {
            if ( e.getSource() == bOk )
            {
                // The non-short-circuit & runs check on both fields even when the first fails;
                // output is set and the dialog closed only when both pass.
                if ( iWidth.check() & iHeight.check() )
                {
                    output = new Dimension(iWidth.get(), iHeight.get());
                    this.dispose();
                }
            }
            else if ( e.getSource() == bCancel )
                this.dispose();
        }

        /**
         * field is null when the checkbox changed; the shared flag is then updated and, if
         * proportional is on, the height is recomputed from the width.
         */
        private void changed(final JIntegerField field)
        {
            if ( locked )
                return;

            locked = true;

            try
            {
                if ( field == null )
                    keepAspectRatio = cbRatio.isSelected();

                // Editing the height sets width to round(height * ratio); every other case sets
                // height to round(width / ratio). With 800x600, typing width 400 gives height 300,
                // typing height 450 gives width 600.
                if ( keepAspectRatio )
                {
                    if ( field == iHeight )
                        iWidth.set(Math.round((float) iHeight.get(false) * ratio));
                    else
                        iHeight.set(Math.round((float) iWidth.get(false) / ratio));
                }
            }
            finally
            {
                // Released in finally so an exception during the update cannot leave later edits
                // ignored.
                locked = false;
            }
        }

        public void stateChanged(final ChangeEvent e) { changed((JIntegerField) null); }

        /**
         * Maps the event's document to its field so changed knows which side the user edited.
         */
        private void changed(final DocumentEvent e)
        {
            if ( e.getDocument() == iWidth.getDocument() )
                changed(iWidth);
            else if ( e.getDocument() == iHeight.getDocument() )
                changed(iHeight);
        }

        /**
         * All three document callbacks, attribute changes included, lead to the same
         * recalculation.
         */
        public void changedUpdate(final DocumentEvent e) { changed(e); }

        public void insertUpdate(final DocumentEvent e) { changed(e); }

        public void removeUpdate(final DocumentEvent e) { changed(e); }
    }

    /**
     * Shared by every editor and dialog; true until a user clears the checkbox.
     */
    private static boolean keepAspectRatio = true;
}
