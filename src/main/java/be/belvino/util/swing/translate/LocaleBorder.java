package be.belvino.util.swing.translate;

import be.belvino.util.Helper;
import be.belvino.util.swing.TransferScrollEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
 * This class is responsible for painting the box showing the chosen
 * language for each component.
 */
public class LocaleBorder implements Border, LocaleChanger {
    
    /**
     * Client property key for a Component that stores the
     * associated LocaleBorder.
     * @see LocaleBorder#bind(javax.swing.JComponent) 
     * @see LocaleBorder#getBorderFromComponent(javax.swing.JComponent) 
     */
    private static final String LOCALE_BORDER_KEY =
                                    LocaleBorder.class.getName() + ".key";
    
    
    /**
     * Creates a LocaleBorder belonging to a new LocaleChooserGroup
     * that offers the given Locales and is bound to the given component.
     *
     * @param locales
     *          The Locales to offer.
     * @param addAutomaticTranslator 
     *          Passed on to the new LocaleChooserGroup.
     * @param component
     *          The JComponent to associate with this LocaleBorder.
     *          <br/>This call is equivalent to 
     *          {@code new LocaleBorder(new LocaleChooserGroup(locales, addAutomaticTranslator), component)}
     */
    public LocaleBorder(Locale[] locales, 
                        boolean addAutomaticTranslator, 
                        JComponent component) {
        this(new LocaleChooserGroup(locales, addAutomaticTranslator), 
                                                                component);
    } // LocaleBorder()
    
    
    /**
     * Creates a LocaleBorder belonging to the given LocaleChooserGroup
     * and associated with the given component.
     * @param group
     *          The group to add the new instance to.
     * @param component 
     *          The JComponent to associate with this LocaleBorder.
     */
    public LocaleBorder(LocaleChooserGroup group, JComponent component) {
        // Any stored client property blocks a second LocaleBorder, even a stale one that
        // getBorderFromComponent would clear.
        if (component.getClientProperty(LOCALE_BORDER_KEY) != null) 
                throw new IllegalArgumentException("There is already a LocaleBorder associated with this component");
        // Must be set before bind(), since addListeners() attaches the group's listeners only when
        // a group is present.
        this.group = group;
        // 17 pixels on the right is the initial room for the box; the first paintBorder call
        // replaces it with dx + 3.
        insets = new Insets(0, 0, 0, 17);
        // Bind this instance to the given component:
        bind(component);
        // Joins the group only after the component is bound.
        if (group != null) group.add(this);
    } // LocaleBorder()
    
    
    
    /**
     * Returns the LocaleBorder currently bound to the given Component.
     * <p>If {@code component} does not have a LocaleBorder associated with 
     * it, {@code null} is returned. A stored LocaleBorder that is bound to
     * another component is cleared from {@code component}.</p>
     *
     * @param component
     *           The Component, possibly bound to a LocaleBorder.
     * @return   
     *           The LocaleBorder currently bound to {@code component}.
     */
    static LocaleBorder getBorderFromComponent(JComponent component) {
        Object o = component.getClientProperty(LOCALE_BORDER_KEY);
        if (! (o instanceof LocaleBorder)) {
            return null;
        } 
        // A stale entry left by a border that moved to another component is cleared here.
        if (((LocaleBorder)o).component != component) {
            component.putClientProperty(LOCALE_BORDER_KEY, null);
            return null;
        }
        return (LocaleBorder) o;
    } // getBorderFromComponent()
    
    
    
   
    /**
     * Repaints the component upon a locale change.
     */
    void localeChanged(LocaleChangeEvent event) {
        TranslatedComponent translatedComponent;
        JComponent component; 
        // Fields are copied under the lock and listeners are called outside it, so callbacks do
        // not run while this monitor is held.
        synchronized (this) {
            translatedComponent = this.translatedComponent;
            component = this.component;
        }
        if (translatedComponent != null) {
            translatedComponent.localeChanged(event);
        }
        // Don't notify twice if the outer component
        // implements LocaleChangeListener:
        if (component != translatedComponent 
                && component instanceof LocaleChangeListener) {
            ((LocaleChangeListener)component).localeChanged(event);
        }
        if (component != null) component.repaint();
    } // localeChanged()
    
    
    /**
     * The LocaleChooserGroup this LocaleBorder belongs to, if any.
     */
    private LocaleChooserGroup group;
            
    /**
     * The TranslatedComponent, if any, represented by this LocaleBorder.
     * If {@code component} is a TranslatedComponent, it is used as
     * {@code translatedComponent}.
     */
    private TranslatedComponent translatedComponent;
    
    /**
     * The component for which this is the LocaleBorder.
     */
    private JComponent component;
    
    /**
     * Whether the width of the box representing the currently chosen
     * locale has already been set (depends on Graphics settings and
     * hence can only be evaluated after a call to paint()).
     */
    private boolean widthSet;
    
    /**
     * Whether the component has to take the full height available
     * in the box. Useful for TextComponents.
     */
    private boolean fillVertical;
    
    /**
     * The Insets object representing the insets of this border.
     */
    private final Insets insets;
    
    /**
     * The width of the box containing the chosen language.
     */
    private int dx;
    
    /**
     * The height of the box containing the chosen language.
     */
    private int dy1;
    
    /**
     * The extra height between the bottom of the text and
     * the bottom of the box containing the chosen language.
     */
    private int dy2;
    
    /**
     * Whether the mouse is inside the button representing the currently
     * chosen locale.
     */
    private boolean mouseIn = false;
    
    /**
     * The tooltip before the mouse entered the button representing the 
     * currently chosen locale.
     */
    private String originalTooltip;
    
    /**
     * The cursor before the mouse entered the button representing the 
     * currently chosen locale.
     */
    private Cursor originalCursor;
    
    /**
     * Checks whether the mouse is inside the locale box and, if so, sets
     * a default cursor and the group's tooltip; restores both when the
     * mouse leaves.
     */
    synchronized void mouseMoved(MouseEvent e) {
        JComponent jc = (JComponent)e.getSource();
        if (isMouseIn(e)) {
            if (! mouseIn) {
                mouseIn = true;
                // Tooltip and cursor are saved only on entering, so repeated moves inside the box
                // do not overwrite the originals.
                originalTooltip = jc.getToolTipText();
                originalCursor = jc.getCursor();
                if (translatedComponent != null && group != null) {
                    group.setTooltip(translatedComponent, jc);
                }
                jc.setCursor(Cursor.getDefaultCursor());
            }
        } else if (mouseIn) {
            mouseIn = false;
            // Restoring and then clearing the saved values keeps the next entry from reusing stale
            // ones.
            jc.setToolTipText(originalTooltip);
            jc.setCursor(originalCursor);
            originalTooltip = null;
            originalCursor = null;
        }
    } // mouseMoved()
    
    /**
     * Answers true if the mouse is inside this button.
     */
    protected boolean isMouseIn(MouseEvent e) {
        JComponent jc;
        synchronized (this) {
            jc = component;
        }
        int x = e.getX();
        int y = e.getY();
        // The box spans from width - (dx + 2), exclusive, to width, exclusive, and from the top to
        // dy1 + dy2 or the full height. Example: width 200 and dx 30 give x from 169 to 199.
        return (y >= 0 && (y < (fillVertical ? jc.getHeight() : dy1+dy2)) &&
                x > (jc.getWidth() - (dx+2)) && x < jc.getWidth());
    } // isMouseIn()
    
    
    
    /**
     * Returns the LocaleChooserGroup to which this button 
     * belongs.
     */
    public synchronized LocaleChooserGroup getLocaleChooserGroup() {
        return group;
    } // getLocaleChooserGroup()
    
    
    /**
     * Changes the LocaleChooserGroup associated with this LocaleBorder.
     */
    public void setLocaleChooserGroup(LocaleChooserGroup newgroup) {
        JComponent comp = null;
        Locale prevLocale = null;
        Locale locale = null;
        synchronized (this) {
            // Same group: nothing to detach, reattach or notify.
            if (newgroup == group) return;
            if (group != null) {
                prevLocale = group.getCurrentLocale();
                if (component != null) {
                    // The old group's listeners are detached before it drops this border.
                    component.removeMouseListener(group.mouseListener);
                    component.removeMouseWheelListener(group.mouseListener);
                    component.removeMouseMotionListener(group.mouseListener);
                }
                group.remove(this);
            }
            group = newgroup;
            if (group != null) {
                if (component != null) {
                    addListeners();
                }
                group.add(this);
                Locale newLocale = group.getCurrentLocale();
                locale = newLocale;
                // The event and repaint happen only when the visible Locale differs; prevLocale is
                // null when there was no previous group.
                if (! Helper.equals(prevLocale, newLocale)) {
                    comp = component;
                }
            }
        }
        // Listeners are notified outside the lock; the component is notified before a separate
        // translatedComponent, and never twice when they are the same object.
        if (! Helper.equals(prevLocale, locale)) {
            LocaleChangeEvent event = new LocaleChangeEvent(prevLocale, locale);
            if (component instanceof LocaleChangeListener) {
                ((LocaleChangeListener)component).localeChanged(event);
            }
            if (translatedComponent != null 
                    && translatedComponent != component) {
                translatedComponent.localeChanged(event);
            }
        }
        if (comp != null) comp.repaint();
    } // setLocaleChooserGroup()
    
    
    /**
     * Returns the chosen Locale of the group, or null if there is
     * no group.
     */
    public synchronized Locale getCurrentLocale() {
        return group == null ? null : group.getCurrentLocale();
    } // getCurrentLocale()
    
    /**
     * Returns the TranslatedComponent represented by this LocaleBorder.
     */
    public synchronized TranslatedComponent getTranslatedComponent() {
        return translatedComponent;
    } // getTranslatedComponent()
    
    /**
     * Sets the TranslatedComponent for this LocaleBorder.
     */
    public void setTranslatedComponent(TranslatedComponent tc) {
        JComponent c = setTranslatedComponent_(tc);
        if (c != null) c.repaint();
    } // setTranslatedComponent()
    
    private synchronized JComponent setTranslatedComponent_(
                                                TranslatedComponent tc) {
        // Returns null when nothing changes, so the caller skips the repaint. The old component is
        // unbound before the new one is bound, both while holding this monitor.
        if (translatedComponent == tc) return null;
        if (translatedComponent instanceof LocaleChooserBindListener) {
            ( (LocaleChooserBindListener)translatedComponent).componentUnbound(
                                    new LocaleChooserBindEvent(this));
        }
        if (tc instanceof LocaleChooserBindListener) {
            ( (LocaleChooserBindListener)tc).componentBound(
                                    new LocaleChooserBindEvent(this));
        }
        translatedComponent = tc;
        return component;
    } // setTranslatedComponent_()
    
    /**
     * Returns whether the component inside this LocaleBorder should
     * take up the full height of the component.
     * If {@code false}, the height of the component is simply
     * that of the text inside the LocaleBorder's box.
     */
    public boolean isFillVertical() {
        return fillVertical;
    } // isFillVertical()
    
    /**
     * Sets whether the component inside this LocaleBorder should
     * take up the full height of the component.
     * If {@code false}, the height of the component is simply
     * that of the text inside the LocaleBorder's box.
     */
    public void setFillVertical(boolean b) {
        fillVertical = b;
    } // setFillVertical()
    
    /* **********
     * Border implementation:
     * **********
     */
    /**
     * Returns the insets of this border; the right inset leaves room
     * for the box showing the chosen locale.
     */
    public Insets getBorderInsets(Component c) {
        // The same Insets object is returned each time, so the right inset that paintBorder sets
        // reaches every caller.
        return insets;
    } // getBorderInsets()
    
    public boolean isBorderOpaque() {
        return false;
    }
    
    
    public void remove() {
        JComponent comp = remove_();
        if (comp != null) comp.repaint();
    } // remove()
    
    private synchronized JComponent remove_() {
        if (component == null) return null;
        Border b = component.getBorder();
        // Only unwraps when this border is the outer one; a border that has since been wrapped
        // again stays in place.
        if (b == this) {
            component.setBorder(null);
        } else if (b instanceof CompoundBorder) {
            if (((CompoundBorder)b).getOutsideBorder() == this) {
                component.setBorder(((CompoundBorder)b).getInsideBorder());
            }
        }
        component.putClientProperty(LOCALE_BORDER_KEY, null);
        if (group != null) {
            component.removeMouseListener(group.mouseListener);
            component.removeMouseWheelListener(group.mouseListener);
            component.removeMouseMotionListener(group.mouseListener);
        }
        // A component that acts as its own TranslatedComponent is detached with it; a separately
        // set TranslatedComponent stays.
        if (translatedComponent == component) setTranslatedComponent_(null);
        JComponent c = component;
        component = null;
        return c;
    } // remove_()
    
    /**
     * Associates this LocaleBorder with the given component.
     * Multiple calls to bind(JComponent) or the constructor
     * with arguments (LocaleChooserGroup, JComponent)
     * are valid, only the last call
     * will be taken into account.
     */
    public void bind(JComponent c) {
        if (c == null) throw new NullPointerException("Cannot bind to null");
        synchronized (this) {
            // Rebinding the same component is a no-op; otherwise the previous component is fully
            // detached first.
            if (component == c) return;
            remove_();
            component = c;
            Border border = component.getBorder();
            if (border == null) {
                component.setBorder(this);
            } else {
                // The existing border is kept inside this one, the layout remove_() expects when
                // unwrapping.
                component.setBorder(new CompoundBorder(this, border));
            }
            component.putClientProperty(LOCALE_BORDER_KEY, this);
            addListeners();
            if (c instanceof TranslatedComponent) {
                setTranslatedComponent_((TranslatedComponent)component);
            }
        }
        // Repaint now so that the new border is painted:
        c.repaint();
    } // bind()
    
    
    /**
     * Subroutine. This method may only be called if 
     * component is non-null.
     */
    private void addListeners() {
        // Called while holding this monitor; without a group no listeners are attached.
        if (group != null) {
            component.addMouseListener(group.mouseListener);
            // Add the group's mouse wheel listener before any
            // TransferScrollEvent of a JScrollPane:
            TransferScrollEvent tse = null;
            if (component instanceof JScrollPane) {
                // Searching from the end, it is the last registered TransferScrollEvent that is
                // moved behind the group's listener.
                MouseWheelListener[] mwl = component.getMouseWheelListeners();
                // Remove the first TransferScrollEvent found
                // and add it back after the group's listener.
                for (int i = mwl.length - 1; i >= 0; --i) {
                    if (mwl[i] instanceof TransferScrollEvent) {
                        tse = ( (TransferScrollEvent)mwl[i]);
                        component.removeMouseWheelListener(tse);
                        break;
                    }
                }
            }
            component.addMouseWheelListener(group.mouseListener);
            if (tse != null) component.addMouseWheelListener(tse);
            component.addMouseMotionListener(group.mouseListener);
        }
    } // addListeners()
    
    
    /**
     * Paints the small box in the upper-right
     * corner.
     */
    public void paintBorder(
                        Component c, 
                        Graphics g, 
                        int x, 
                        int y, 
                        int width, 
                        int height) {
        synchronized (this) {
            if (c != component) {
                // A border bound to one component refuses to paint any other.
                throw new IllegalArgumentException("LocaleBorder is bound to component " + component + " and may not be used with another component");
            }
        }
        // The first call only measures, because widths need the Graphics font metrics; it updates
        // the insets, revalidates, paints nothing and schedules the repaint that shows the box.
        if (! widthSet) {
            if (group == null) {
                dx = g.getFontMetrics().stringWidth(
                                      LocaleChooserGroup.getLocaleDisplay(null));
            } else {
                dx = group.calculateMaxWidth(g);
            }
            insets.right = dx + 3;
            widthSet = true;
            FontMetrics fm = g.getFontMetrics();
            // dy1 is the ascent plus one pixel, so the text baseline at y + dy1 - 1 sits at y +
            // ascent.
            dy1 = fm.getAscent() + 1;
            dy2 = fm.getDescent();
            ((JComponent)c).revalidate();
            c.repaint();
            return;
        }
        ValueStatus status;
        synchronized (this) {
            // Without a TranslatedComponent or group, the box uses the REMOVED color.
            status = (translatedComponent == null || group == null) ? 
                    ValueStatus.REMOVED :
                    translatedComponent.getValueStatus(group.getCurrentLocale());
            
        }
        g.setColor(status.color);
        
        // Example: x 0, width 200 and dx 30 fill columns 168 to 199 and draw the text from column
        // 169.
        g.fillRect(x + width - dx - 2, y, dx + 2, 
                                        fillVertical ? height : dy1 + dy2);
        g.setColor(Color.black);
        g.drawString(LocaleChooserGroup.getLocaleDisplay(
                    group == null ? null : group.getCurrentLocale()), 
                            x + width - dx - 1, y + dy1 - 1);
        // The outline starts one pixel further left; drawRect covers width + 1 pixels, so it spans
        // columns 167 to 199.
        g.drawRect(x + width - dx - 3, y, dx + 2, 
                                        fillVertical ? height - 1 : dy1 + dy2);
    } // paintBorder()

} // class LocaleBorder
