/*
 * A small Swing component that shows the current locale of a shared LocaleChooserGroup as a boxed
 * label, coloured by the value status its bound TranslatedComponent reports for that locale. The
 * group supplies the mouse and wheel listener, the current locale and the label width. On a locale
 * change, localeChanged forwards the event to the bound component and repaints. Swapping the group
 * or the component happens under the chooser's own lock, while callbacks and repaints run after
 * the lock is released. The first paint only measures and resizes; later paints draw.
 */
package be.belvino.util.swing.translate;

import be.belvino.util.Helper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Locale;

import javax.swing.JComponent;

/**
 * Each add overload below throws, so the chooser holds no children and paints only its own label.
 */
public class LocaleChooser extends JComponent implements LocaleChanger {
    private LocaleChooserGroup group;

    /**
     * False until the first paint has measured the text; dx (label text width) and dy1 (ascent
     * plus one) are only valid once it is set.
     */
    private boolean widthSet;
    private int dx, dy1;

    private TranslatedComponent translatedComponent;

    /**
     * Defaults to a new group that allows only French, with the flag passed as true.
     */
    public LocaleChooser() {
        this(new LocaleChooserGroup(new Locale[]{Locale.FRENCH}, true));
    }

    public LocaleChooser(final Locale[] allowedLocales,
                         final boolean controlsTranslateComponent) {
        this(new LocaleChooserGroup(allowedLocales, controlsTranslateComponent));
    }

    /**
     * A null group leaves the chooser unattached; it then paints the label for a null locale in
     * the REMOVED colour.
     */
    public LocaleChooser(final LocaleChooserGroup group) {
        this.group = group;
        if (this.group != null) {
            this.addMouseListener(group.mouseListener);
            this.addMouseWheelListener(group.mouseListener);
            group.add(this);
        }
        // 20 by 20 is only a starting size; the first paint replaces it with the measured text
        // size.
        final Dimension minimum = new Dimension(20, 20);
        setMinimumSize(minimum);
        setPreferredSize(minimum);
    }

    /**
     * The bound component is read under the lock but notified outside it, so its handler never
     * runs while this chooser's monitor is held.
     */
    void localeChanged(final LocaleChangeEvent evt) {
        final TranslatedComponent tc;
        synchronized (this) {
            tc = translatedComponent;
        }
        if (tc != null) {
            tc.localeChanged(evt);
        }
        repaint();
    }

    public Component add(final Component comp) {
        throw new UnsupportedOperationException("LocaleChooser may not contain children");
    }

    public Component add(final Component comp, final int index) {
        throw new UnsupportedOperationException("LocaleChooser may not contain children");
    }

    public void add(final Component comp, final Object constraints) {
        throw new UnsupportedOperationException("LocaleChooser may not contain children");
    }

    public void add(final Component comp, final Object constraints, final int index) {
        throw new UnsupportedOperationException("LocaleChooser may not contain children");
    }

    public Component add(final String name, final Component comp) {
        throw new UnsupportedOperationException("LocaleChooser may not contain children");
    }

    public synchronized LocaleChooserGroup getLocaleChooserGroup() {
        return group;
    }

    public void setLocaleChooserGroup(final LocaleChooserGroup group) {
        final Locale old;
        final Locale neew;
        final TranslatedComponent tc;
        synchronized (this) {
            // Same group: there is nothing to detach, attach or announce.
            if (group == this.group) {
                return;
            }
            if (this.group != null) {
                old = this.group.getCurrentLocale();
                this.removeMouseListener(this.group.mouseListener);
                this.removeMouseWheelListener(this.group.mouseListener);
                this.group.remove(this);
            }
            else {
                old = null;
            }
            this.group = group;
            if (this.group != null) {
                this.addMouseListener(this.group.mouseListener);
                this.addMouseWheelListener(this.group.mouseListener);
                this.group.add(this);
                // Reusing old when it equals the new group's locale makes the later comparison
                // skip the event, e.g. moving from one French group to another fires nothing.
                if (Helper.equals(old, this.group.getCurrentLocale())) {
                    neew = old;
                }
                else {
                    neew = this.group.getCurrentLocale();
                }
            }
            else {
                neew = null;
            }
            tc = translatedComponent;
        }
        // An event is sent only when the effective locale differs, which includes detaching from a
        // group (new locale null) and attaching from none (old locale null).
        if (!Helper.equals(old, neew)) {
            if (tc != null) {
                tc.localeChanged(new LocaleChangeEvent(old, neew));
            }
            repaint();
        }
    }

    public Locale getCurrentLocale() {
        // Read into a local so that the null check and the call use the same group.
        final LocaleChooserGroup g = group;
        return g == null ? null : g.getCurrentLocale();
    }

    public synchronized TranslatedComponent getTranslatedComponent() {
        return translatedComponent;
    }

    public void setTranslatedComponent(final TranslatedComponent translatedComponent) {
        // Unbinding is announced to the outgoing component before binding to the incoming one, and
        // both events name this chooser as the source.
        synchronized (this) {
            if (this.translatedComponent == translatedComponent) {
                return;
            }
            if (this.translatedComponent instanceof LocaleChooserBindListener) {
                ((LocaleChooserBindListener) this.translatedComponent)
                    .componentUnbound(
                        new LocaleChooserBindEvent(this));
            }
            if (translatedComponent instanceof LocaleChooserBindListener) {
                ((LocaleChooserBindListener) translatedComponent)
                    .componentBound(new LocaleChooserBindEvent(this));
            }
            this.translatedComponent = translatedComponent;
        }
        repaint();
    }

    public void paint(final Graphics g) {
        if (!widthSet) {
            // First paint only measures the text, resizes the component and schedules a repaint
            if (this.group == null) {
                final FontMetrics metrics = g.getFontMetrics();
                // With no group the width is that of the null-locale label; otherwise it is
                // whatever width the group computes for this Graphics.
                dx = metrics.stringWidth(LocaleChooserGroup.getLocaleDisplay(null));
            }
            else {
                dx = group.calculateMaxWidth(g);
            }
            widthSet = true;
            final FontMetrics metrics = g.getFontMetrics();
            dy1 = metrics.getAscent() + 1;
            final int dy2 = metrics.getDescent();
            final Dimension minimumSize = getMinimumSize();
            // Width adds 3 pixels for the frame, and height is ascent + 1 + descent + 1; e.g. dx
            // 40, ascent 11 and descent 3 give 43 by 16.
            minimumSize.width = dx + 3;
            minimumSize.height = dy1 + dy2 + 1;
            setMinimumSize(minimumSize);
            setPreferredSize(minimumSize);
            revalidate();
            repaint();
        }
        else {
            final ValueStatus vs;
            synchronized (this) {
                // With no bound component or no group, the background uses the REMOVED status
                // colour.
                if (translatedComponent == null || group == null) {
                    vs = ValueStatus.REMOVED;
                }
                else {
                    vs = translatedComponent.getValueStatus(group.getCurrentLocale());
                }
            }
            final Dimension dim = getSize();
            g.setColor(vs.color);
            // The label sits at the right edge: the fill covers the last dx + 2 pixels and the
            // frame starts one pixel further left, e.g. width 60 and dx 40 fill from x 18 and
            // frame from x 17.
            g.fillRect(dim.width - dx - 2, 0, dx + 2, dim.height);
            g.setColor(Color.black);
            g.drawString(LocaleChooserGroup.getLocaleDisplay(group == null ? null : group.getCurrentLocale()),
                dim.width - dx - 1, dy1 - 1);
            g.drawRect(dim.width - dx - 3, 0, dx + 2, dim.height - 1);
        }
    }
}
