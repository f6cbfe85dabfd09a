/*
 * Lets the user paint freehand strokes, stamp text and outline a crop area on a BufferedImage,
 * drawing straight into that image through one Graphics2D. Right or middle button drags outline
 * the crop area. Left drags draw lines when text mode is off, and a click in text mode asks for a
 * string and draws it. The owner calls crop() to apply the outline and dispose() to release the
 * graphics. Colour, thickness and the last text are static, so they carry over to the next
 * instance.
 */
package be.belvino.bugs.player;

import be.belvino.atoms.I18n;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.Scrollable;

class Drawing extends JComponent implements ImageObserver, Scrollable, MouseListener, MouseMotionListener {

    public static final Font FONT = new Font("SansSerif", Font.BOLD, 20);
    /**
     * Shared by every instance and set from the editor toolbar; both are read on each press, so a
     * change applies to the next stroke.
     */
    static Color color = Color.RED;
    static int thickness = 3;
    /**
     * Cached pen, rebuilt in mousePressed only when its width no longer matches thickness.
     */
    private BasicStroke stroke;
    /**
     * Dashed one-pixel outline, 3 pixels on and 2 off, painted only on screen for the crop area
     * and never into the image.
     */
    private static BasicStroke cropStroke = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1,
            new float[] { 3, 2 }, 0);

    /**
     * Edits land in this object itself because graphics targets it; crop() replaces it with a
     * sub-image.
     */
    BufferedImage image;
    private Graphics2D graphics;
    /**
     * One object serves as the minimum, maximum, preferred and viewport size; crop() resizes it in
     * place.
     */
    private final Dimension dimension;
    /**
     * Last pen position in a left drag; null means no stroke, so mouseDragged draws nothing.
     */
    private Point point;
    private boolean textMode;
    /**
     * Anchor and extent in image pixels; width and height go negative when the drag runs left or
     * up.
     */
    private Rectangle crop;
    private static String text;

    Drawing(BufferedImage image) {
        this.image = image;
        graphics = image.createGraphics();
        dimension = new Dimension(image.getWidth(), image.getHeight());
        setMinimumSize(dimension);
        setMaximumSize(dimension);
        setPreferredSize(dimension);
        setAutoscrolls(true);
        addMouseListener(this);
        addMouseMotionListener(this);
        setText(false);
    }

    void dispose() {
        try {
            graphics.dispose();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void paintComponent(Graphics graphics) {
        graphics.drawImage(image, 0, 0, this);
        // The outline is drawn over the image on screen only, so it never becomes part of the
        // picture.
        if (crop != null && (crop.width > 0 || crop.height > 0)) {
            ((Graphics2D) graphics).setStroke(cropStroke);
            graphics.drawRect(crop.x, crop.y, crop.width, crop.height);
        }
    }

    // Scrollable

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return dimension;
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 16;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 80;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return false;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        if (!textMode) {
            return;
        }
        // The dialog is prefilled with the last text; cancelling returns null and leaves the image
        // unchanged.
        String s = JOptionPane.showInputDialog(this, I18n.AToms.tr("Texte :"), text);
        if (s != null) {
            text = s;
            graphics.setColor(color);
            graphics.setFont(FONT);
            // The click point is where the text baseline starts, so the letters rise above it.
            graphics.drawString(text, event.getX(), event.getY());
            repaint(200);
        }
    }

    @Override
    public void mousePressed(MouseEvent event) {
        // isMetaDown is true for the right button, so right or middle presses start a fresh
        // zero-size selection that replaces any earlier one.
        if (event.isMetaDown() || (event.getModifiersEx() & InputEvent.BUTTON2_DOWN_MASK) != 0) {
            crop = new Rectangle(event.getX(), event.getY(), 0, 0);
            repaint(100);
            return;
        } else if (textMode) {
            return;
        }
        graphics.setColor(color);
        // getLineWidth is a float; comparing it with the int thickness rebuilds the stroke only
        // after another pen was picked.
        if (stroke == null || stroke.getLineWidth() != thickness) {
            stroke = new BasicStroke(thickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);
        }
        graphics.setStroke(stroke);
        point = new Point(event.getX(), event.getY());
        // A zero-length line with round caps leaves a dot, so a plain click marks the image.
        graphics.drawLine(point.x, point.y, point.x, point.y);
        repaint(100);
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        point = null;
    }

    @Override
    public void mouseEntered(MouseEvent event) {
    }

    @Override
    public void mouseExited(MouseEvent event) {
    }

    @Override
    public void mouseDragged(MouseEvent event) {
        int x = event.getX(), y = event.getY();
        if (event.isMetaDown() || (event.getModifiersEx() & InputEvent.BUTTON2_DOWN_MASK) != 0) {
            // The corner moves only while the pointer is inside the image; e.g. press at (10,10),
            // drag to (60,40) gives 50x30.
            if (crop != null && x >= 0 && y >= 0 && x < dimension.width && y < dimension.height) {
                crop.setSize(x - crop.x, y - crop.y);
                repaint(100);
            }
        } else if (!textMode) {
            scrollRectToVisible(new Rectangle(x, y, 1, 1));
            if (point != null) {
                // Joins the previous and current points, then advances the anchor, turning the
                // drag into a polyline.
                graphics.drawLine(point.x, point.y, x, y);
                point.setLocation(x, y);
                repaint(200);
            }
        }
    }

    @Override
    public void mouseMoved(MouseEvent event) {
    }

    void setText(boolean on) {
        textMode = on;
        if (on) {
            setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        } else {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        point = null;
    }

    boolean crop() {
        // Refuses no selection or one under 16 pixels either way, which also rejects negative
        // sizes from left or upward drags.
        if (crop == null || crop.width < 16 || crop.height < 16) {
            return false;
        }
        try {
            graphics.dispose();
        } catch (Exception ignored) {
        }
        // The old Graphics2D targets the full image, so a new one is made for the sub-image before
        // any further drawing.
        image = image.getSubimage(crop.x, crop.y, crop.width, crop.height);
        graphics = image.createGraphics();
        dimension.setSize(image.getWidth(), image.getHeight());
        setMinimumSize(dimension);
        setMaximumSize(dimension);
        setPreferredSize(dimension);
        // The shared dimension was resized above; revalidating lets the scroll pane lay out the
        // smaller picture.
        revalidate();
        crop = null;
        repaint(200);
        return true;
    }
}
