/*
 * Keeps one sorted set of locales and a single current locale for a group of translated Swing
 * components. setCurrentLocale sends a LocaleChangeEvent to every registered chooser, then every
 * border, then every listener. The inner mouse handler lets the user change the locale with the
 * wheel or the popup menu. It also sets a component's per-locale ValueStatus through Ctrl+Alt
 * clicks or the popup's radio items. forceValidation holds the validation policy: null turns
 * validation off, an empty map allows it for every locale, and a filled map decides per locale.
 * The group's monitor guards registration and locale state.
 */
package be.belvino.util.swing.translate;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.util.Helper;
import be.belvino.util.StringHelper;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public class LocaleChooserGroup
{
    /**
     * Orders by language, then country, then variant, with null (the default-locale entry) before
     * any real locale; for example null sorts before fr_BE, and fr_BE sorts before fr_FR.
     */
    private static final Comparator<Locale> LOCALE_COMPARATOR=new Comparator<Locale>()
        {
            @Override
            public int compare(Locale l1, Locale l2)
            {
                if (l1==null) return l2==null ? 0 : -1;
                else if (l2==null) return 1;
                int i=l1.getLanguage().compareTo(l2.getLanguage());
                if (i!=0) return i;
                i=l1.getCountry().compareTo(l2.getCountry());
                if (i!=0) return i;
                return l1.getVariant().compareTo(l2.getVariant());
            }
        };

    /**
     * The sort order drives the popup items, tooltip rows, width measurement and wheel cycling.
     * The set holds null when a default locale is enabled, and it is only filled in the
     * constructor.
     */
    private final SortedSet<Locale>     locales;

    /**
     * Created lazily on the first registration; null means nothing is registered yet.
     */
    private Set<LocaleChangeListener>   listeners;
    private List<LocaleChooser>         choosers;
    private List<LocaleBorder>          borders;
    /**
     * A null map means validation is off; an empty map allows it for every locale; otherwise each
     * key maps to whether validation is allowed for that locale.
     */
    private Map<Locale, Boolean>        forceValidation;

    /**
     * One handler is shared by every component of the group, and it owns the popup menu built from
     * the locales at construction.
     */
    final MouseListener                 mouseListener;

	/**
	 * Null stands for the default locale, and stays null when a default is enabled and no locale
	 * has been set.
	 */
	private Locale                      currentLocale;

    public LocaleChooserGroup(Locale[] locales, boolean defaultLocale)
    {
        // Validation is disabled for groups built this way.
        this(locales, defaultLocale, false);
    }

    public LocaleChooserGroup(Locale[] locales, boolean defaultLocale, boolean allowedValidation) throws IllegalArgumentException
    {
        // true becomes an empty map, which allows validation for every locale; false becomes null,
        // which disables it.
        this(locales, defaultLocale, allowedValidation ? Collections.<Locale, Boolean>emptyMap() : null);
    }

    public LocaleChooserGroup(Locale[] locales, boolean defaultLocale, Map<Locale, Boolean> allowedValidation) throws IllegalArgumentException
    {
        // The group would otherwise have no locale at all.
        if ((locales.length==0) && !defaultLocale) throw new IllegalArgumentException("You must provide at least one locale, or enable default");
        this.locales=new TreeSet<Locale>(LOCALE_COMPARATOR);
        // Locales with equal language, country and variant collapse into one entry; insertion
        // order does not matter because the set sorts.
        for (int i=locales.length-1;i>=0;--i) this.locales.add(locales[i]);
        // With a default, null joins the set and stays current; otherwise the first array element
        // becomes current without any event, since nothing is registered yet.
        if (defaultLocale) this.locales.add(null);
        else currentLocale=locales[0];
        // Copies the map, so later changes to the caller's map have no effect here.
        setUseValidation(allowedValidation);
        mouseListener=new MouseListener();
    }

    /**
     * When the client configuration names a default locale, the group has no null entry and that
     * locale is made current (if it is one of the translator's locales). Otherwise the group gets
     * a null entry and tries the translator's match for the application locale.
     */
    public static LocaleChooserGroup fromParams(Params params) throws Exception
    {
        LocaleChooserGroup localeChooserGroup;
        Locale defaultLocale=params.clientXML.getDefaultLocale();
        // Per-locale auto-validation rules apply only when translation validation is required.
        if (params.clientXML.isTranslationValidationRequired()) localeChooserGroup=new LocaleChooserGroup(params.clientTranslator.getLocales(), defaultLocale==null, params.clientXML.getTranslationAutoValidation());
        else localeChooserGroup=new LocaleChooserGroup(params.clientTranslator.getLocales(), defaultLocale==null);
        if (defaultLocale!=null) localeChooserGroup.setCurrentLocale(defaultLocale);
        else
        {
            Locale l=params.clientTranslator.getLocale(I18n.AToms.getLocale());
            if (l!=null) localeChooserGroup.setCurrentLocale(l);
        }
        return localeChooserGroup;
    }

    public synchronized void addListener(LocaleChangeListener localeChangeListener)
    {
        // Public registration also pushes the current locale into AbstractTranslatedComponent
        // listeners.
        addListener(localeChangeListener, true);
    }

    private void addListener(LocaleChangeListener localeChangeListener, boolean setLocale)
    {
        if (listeners==null) listeners=new HashSet<LocaleChangeListener>();
        // A duplicate add returns here, so no locale is pushed a second time.
        if (!listeners.add(localeChangeListener)) return;
        // Only AbstractTranslatedComponent instances are synced at once; other listeners hear only
        // of later changes.
        if (setLocale && localeChangeListener instanceof AbstractTranslatedComponent<?, ?>) ((AbstractTranslatedComponent<?, ?>)localeChangeListener).setCurrentLocale(currentLocale);
    }

    public synchronized void removeListener(LocaleChangeListener localeChangeListener)
    {
        if (listeners==null) return;
        listeners.remove(localeChangeListener);
    }

    synchronized void add(LocaleChooser localeChooser)
    {
        if (choosers==null) choosers=new ArrayList<LocaleChooser>();
        choosers.add(localeChooser);
    }

    synchronized void remove(LocaleChooser localeChooser)
    {
        if (choosers==null) return;
        choosers.remove(localeChooser);
    }

    synchronized void add(LocaleBorder localeBorder)
    {
        if (borders==null) borders=new ArrayList<LocaleBorder>();
        borders.add(localeBorder);
    }

    synchronized void remove(LocaleBorder localeBorder)
    {
        if (borders==null) return;
        borders.remove(localeBorder);
    }

    /**
     * Attention : marque ce LocaleChooserGroup comme le propriétaire des composants.
     */
    public synchronized void moveFrom(LocaleChooserGroup localeChooserGroup)
    {
        // Locks this group, then the source group. The while loops end only because
        // setLocaleChooserGroup(this) removes each chooser or border from the source list.
        if (localeChooserGroup==this) throw new IllegalArgumentException("Cannot move from a group to itself");
        synchronized(localeChooserGroup)
        {
	        if (localeChooserGroup.choosers!=null) while (!localeChooserGroup.choosers.isEmpty()) localeChooserGroup.choosers.get(0).setLocaleChooserGroup(this);
	        if (localeChooserGroup.borders!=null) while (!localeChooserGroup.borders.isEmpty()) localeChooserGroup.borders.get(0).setLocaleChooserGroup(this);
	        if (localeChooserGroup.listeners!=null)
	        {

	        	// Moved listeners get this group's locale pushed only when the two groups' current
	        	// locales differ.
	        	boolean setLocale=!Helper.equals(currentLocale, localeChooserGroup.currentLocale);

	        	for (LocaleChangeListener localeChangeListener : localeChooserGroup.listeners) addListener(localeChangeListener, setLocale);
	        	localeChooserGroup.listeners.clear();
	        }
        }
    }

    public synchronized LocaleChangeListener[] getAllListeners()
    {
        // Each getter returns a fresh array, and an empty one when nothing was ever registered.
        if (listeners==null) return new LocaleChangeListener[0];
        return listeners.toArray(new LocaleChangeListener[listeners.size()]);
    }

    public synchronized LocaleChooser[] getAllChoosers()
    {
        if (choosers==null) return new LocaleChooser[0];
        return choosers.toArray(new LocaleChooser[choosers.size()]);
    }

    public synchronized LocaleBorder[] getAllBorders()
    {
        if (borders==null) return new LocaleBorder[0];
        return borders.toArray(new LocaleBorder[borders.size()]);
    }

    public synchronized boolean isUseValidation()
    {
        return forceValidation!=null;
    }

    public synchronized void setUseValidation(boolean allowedValidation)
    {
        // No-op when the state already matches, so setUseValidation(true) keeps an existing
        // per-locale map; only a switch from off to on installs an empty map.
        if (isUseValidation()==allowedValidation) return;
        if (allowedValidation) forceValidation=Collections.emptyMap();
        else forceValidation=null;
    }

    public synchronized void setUseValidation(Map<Locale, Boolean> allowedValidation)
    {
        if (allowedValidation==null)
        {
            // The copy is assigned only after every entry passes the null checks, so a
            // NullPointerException leaves the previous policy in place.
            forceValidation=null;
        }
        else if (allowedValidation.isEmpty())
        {
            forceValidation=Collections.emptyMap();
        }
        else
        {
            Map<Locale, Boolean> copy=new HashMap<Locale, Boolean>();
            for (Map.Entry<Locale, Boolean> entry : allowedValidation.entrySet())
            {
                if (entry.getKey()==null) throw new NullPointerException("null key not allowed");
                if (entry.getValue()==null) throw new NullPointerException("null value for key "+entry.getKey());
                copy.put(entry.getKey(), entry.getValue());
            }
            forceValidation=copy;
        }
    }

    /**
     * Status for a value with no explicit status. It is VALID for the default locale, when
     * validation is off, or when the locale has any entry in the map, true or false. Otherwise it
     * is INVALID; for example, with an empty map, fr gives INVALID.
     */
    public ValueStatus getDefaultStatus(Locale locale)
    {
        if (locale==null) return ValueStatus.VALID;
        if (forceValidation==null) return ValueStatus.VALID;
        if (forceValidation.containsKey(locale)) return ValueStatus.VALID;
        return ValueStatus.INVALID;
    }

    /**
     * A locale without an entry is allowed, so an empty map allows all locales. For example, with
     * {nl=false}, nl gives false and fr gives true.
     */
    public boolean isValidationAllowed(Locale locale)
    {
        if (locale==null) return false;
        if (forceValidation==null) return false;
        Boolean result=forceValidation.get(locale);
        if (result==null) return true;
        else return result.booleanValue();
    }

    public synchronized Locale[] getLocales()
    {
        // Comes back in comparator order, with null first when present.
        return locales.toArray(new Locale[locales.size()]);
    }

    public synchronized boolean hasLocale(Locale locale)
    {
    	return locales.contains(locale);
    }

    public synchronized Locale getCurrentLocale()
    {
        return currentLocale;
    }

    /**
     * Ignores a locale equal to the current one and any locale not in the set. The set includes
     * null only when a default is enabled. Events go out while the group's lock is held.
     */
    public synchronized void setCurrentLocale(Locale locale)
    {
        if (Helper.equals(currentLocale, locale)) return;
        if (!locales.contains(locale)) return;
        Locale old=currentLocale;
        currentLocale=locale;
        // Skips building an event when nothing is registered.
        if ((choosers==null) && (borders==null) && (listeners==null)) return;
        LocaleChangeEvent event=new LocaleChangeEvent(old, currentLocale);
        if (choosers!=null) for (LocaleChooser chooser : choosers) chooser.localeChanged(event);
        if (borders!=null) for (LocaleBorder border : borders) border.localeChanged(event);
        if (listeners!=null) for (LocaleChangeListener listener : listeners) listener.localeChanged(event);
    }

    static String getLocaleDisplay(Locale locale)
    {
        // The default locale is shown as "?".
        if (locale==null) return "?";
        return StringHelper.localeToString(locale);
    }

    /**
     * Returns the widest locale label in the font of g, using the same labels as getLocaleDisplay.
     */
    int calculateMaxWidth(Graphics g)
    {
        int result=0;
        FontMetrics fm=g.getFontMetrics();
        for (Locale locale : locales) result=Math.max(result, fm.stringWidth(getLocaleDisplay(locale)));
        return result;
    }

    /**
     * Builds an HTML table with one row per locale that has a display value, showing the default
     * locale as "*". Values go through StringHelper.toHtmlP with 80.
     */
    void setTooltip(TranslatedComponent translatedComponent, JComponent c)
    {
        StringBuilder sb=new StringBuilder();
        for (Locale locale : locales)
        {
            String str=translatedComponent.getDisplayValue(locale);
            if (str==null) continue;
            sb.append("<tr><td><b>").append(locale==null ? "*" : StringHelper.localeToString(locale)).append("</b></td><td>:</td><td>");
            StringHelper.toHtmlP(sb, str, 80);
            sb.append("</td></tr>");
        }
        // An empty builder means no locale had a value, so the tooltip is cleared.
        if (sb.length()==0) c.setToolTipText(null);
        else
        {
            sb.insert(0, "<html><table>");
            sb.append("</table\t></html>");
            c.setToolTipText(sb.toString());
        }
    }

    public void showPopup(StatusComponent c, Component parent, int x, int y)
    {
        // parent serves as both the popup source and the anchor. After a STATE choice it is
        // repainted only if it is a LocaleChooser or carries a LocaleBorder.
        mouseListener.showPopup(c, parent, parent, x, y);
    }

    private class MouseListener extends MouseAdapter implements ActionListener, MouseWheelListener, MouseMotionListener
    {
        private final JPopupMenu                popup;
        private final JRadioButtonMenuItem      itemValid;
        private final JRadioButtonMenuItem      itemInvalid;
        private final JRadioButtonMenuItem      itemDefault;
        private final JRadioButtonMenuItem      itemRemoved;
        /**
         * One item per locale, in sorted order. Each item carries its Locale in the "LOCALE"
         * client property, null for the default.
         */
        private final JRadioButtonMenuItem[]    itemLocales;

        /**
         * Both fields are set each time the popup is built and read when a STATE item is picked.
         */
        private StatusComponent                 currentComponent;
        private Object                          popupSource;

        private MouseListener()
        {
            super();

            popup=new JPopupMenu();
            itemValid=new JRadioButtonMenuItem(I18n.AToms.tr("Valid\u00e9"));
            itemValid.setActionCommand("STATE");
            // The item name holds the ValueStatus constant name, so actionPerformed can map back
            // through valueOf.
            itemValid.setName(ValueStatus.VALID.name());
            itemValid.addActionListener(this);
            popup.add(itemValid);
            itemInvalid=new JRadioButtonMenuItem(I18n.AToms.tr("Non valid\u00e9"));
            itemInvalid.setActionCommand("STATE");
            itemInvalid.setName(ValueStatus.INVALID.name());
            itemInvalid.addActionListener(this);
            popup.add(itemInvalid);
            itemDefault=new JRadioButtonMenuItem(I18n.AToms.tr("Par d\u00e9faut (en attente de traduction)"));
            itemDefault.setActionCommand("STATE");
            itemDefault.setName(ValueStatus.DEFAULT.name());
            itemDefault.addActionListener(this);
            popup.add(itemDefault);
            itemRemoved=new JRadioButtonMenuItem(I18n.AToms.tr("Par d\u00e9faut (ne pas traduire)"));
            itemRemoved.setActionCommand("STATE");
            itemRemoved.setName(ValueStatus.REMOVED.name());
            itemRemoved.addActionListener(this);
            popup.add(itemRemoved);
            popup.addSeparator();
            int index=0;
            // The array is sized once; since locales is only filled in the constructor, the item
            // indices stay aligned with the set.
            itemLocales=new JRadioButtonMenuItem[locales.size()];
            for (Locale locale : locales)
            {
                itemLocales[index]=new JRadioButtonMenuItem(locale==null ? "-def-" : StringHelper.localeToString(locale));
                itemLocales[index].setActionCommand("LANGUAGE");
                itemLocales[index].putClientProperty("LOCALE", locale);
                itemLocales[index].addActionListener(this);
                popup.add(itemLocales[index]);
                ++index;
            }
            Utils.setFont(popup, AbstractModule.MICRO_FONT);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            JRadioButtonMenuItem item;
            if (!(e.getSource() instanceof JRadioButtonMenuItem)) return;
            item=(JRadioButtonMenuItem)e.getSource();
            // LANGUAGE items switch the group locale; STATE items apply their status, at the
            // current locale, to the component the popup was last built for.
            if (item.getActionCommand().equals("LANGUAGE")) setCurrentLocale((Locale)item.getClientProperty("LOCALE"));
            else if (item.getActionCommand().equals("STATE"))
            {
                synchronized(LocaleChooserGroup.this)
                {
                    // The field is null when the popup was opened for a component that is not a
                    // StatusComponent.
                    if (currentComponent==null) return;
                    currentComponent.setValueStatus(getCurrentLocale(), ValueStatus.valueOf(item.getName()));
                }
                // The repaint runs outside the group lock.
                if (popupSource instanceof LocaleChooser) ((LocaleChooser)popupSource).repaint();
                else if ((popupSource instanceof JComponent) && (LocaleBorder.getBorderFromComponent((JComponent)popupSource)!=null)) ((JComponent)popupSource).repaint();
            }
        }

        @Override
        public synchronized void mouseClicked(MouseEvent e)
        {
            TranslatedComponent translatedComponent;
            boolean action;
            if (e.getSource() instanceof LocaleChooser) translatedComponent=((LocaleChooser)e.getSource()).getTranslatedComponent();
            else if (e.getSource() instanceof JComponent)
            {
                LocaleBorder localeBorder=LocaleBorder.getBorderFromComponent((JComponent)e.getSource());
                if (localeBorder==null) return;
                if (!localeBorder.isMouseIn(e)) return;
                translatedComponent=localeBorder.getTranslatedComponent();
            }
            else return;
            // Consumed so that other listeners on the component can skip the click.
            e.consume();
            // Tests only the Ctrl and Alt bits, so a click with Shift added still counts.
            if ((e.getModifiersEx()&(MouseEvent.CTRL_DOWN_MASK|MouseEvent.ALT_DOWN_MASK))==(MouseEvent.CTRL_DOWN_MASK|MouseEvent.ALT_DOWN_MASK))
            {
                if (translatedComponent instanceof StatusComponent)
                {
                    StatusComponent component=(StatusComponent)translatedComponent;
                    action=true;
                    synchronized(LocaleChooserGroup.this)
                    {
                        Locale currentLocale=getCurrentLocale();
                        switch(e.getButton())
                        {
                            case MouseEvent.BUTTON3 :
                                // action becomes false when the status already matches, which
                                // skips the repaint.
                                if (component.getValueStatus(currentLocale)==ValueStatus.DEFAULT) action=false;
                                else component.setValueStatus(currentLocale, ValueStatus.DEFAULT);
                            break;
                            case MouseEvent.BUTTON2 :
                                if (component.getValueStatus(currentLocale)==ValueStatus.INVALID) action=false;
                                else
                                {
                                    // INVALID is set only when validation is allowed; otherwise
                                    // nothing changes, but action stays true, so the chooser still
                                    // repaints.
                                    if (isValidationAllowed(currentLocale)) component.setValueStatus(currentLocale, ValueStatus.INVALID);
                                }
                            break;
                            case MouseEvent.BUTTON1 :
                                if (component.getValueStatus(currentLocale)==ValueStatus.VALID) action=false;
                                else component.setValueStatus(currentLocale, ValueStatus.VALID);
                            break;
							default:
								action = false;
						}
                    }
                    // Bordered components are not repainted on this path.
                    if (action && (e.getSource() instanceof LocaleChooser)) ((LocaleChooser)e.getSource()).repaint();
                }
            }
            else
            {
                // Anchored at the click point within the event's component.
                showPopup(translatedComponent, e.getSource(), e.getComponent(), e.getX(), e.getY());
            }
        }

        private void showPopup(TranslatedComponent translatedComponent, Object source, Component parent, int x, int y)
        {
            StatusComponent component;
            boolean validationAllowed;
            ValueStatus valueStatus;
            // Refreshes every item for this component and the current locale under the group lock,
            // then shows the popup outside it.
            synchronized(LocaleChooserGroup.this)
            {
                Locale currentLocale=getCurrentLocale();
                boolean isStatusComponent=(translatedComponent instanceof StatusComponent);
                if (isStatusComponent) component=(StatusComponent)translatedComponent;
                else component=null;
                validationAllowed=isValidationAllowed(currentLocale);
                valueStatus=translatedComponent==null ? null : translatedComponent.getValueStatus(currentLocale);
                if (component!=null)
                {
                    // Normalises the status before showing it: INVALID becomes VALID where
                    // validation is not allowed, and DEFAULT becomes REMOVED at the default
                    // locale. Both changes are written back to the component.
                    if ((valueStatus==ValueStatus.INVALID) && !validationAllowed)
                    {
                        valueStatus=ValueStatus.VALID;
                        component.setValueStatus(currentLocale, valueStatus);
                    }
                    else if ((valueStatus==ValueStatus.DEFAULT) && (currentLocale==null))
                    {
                        valueStatus=ValueStatus.REMOVED;
                        component.setValueStatus(currentLocale, valueStatus);
                    }
                }
                StringBuilder stringBuilder=null;
                Locale locale;
                // Each locale label is coloured by the component's status for that locale,
                // followed by its display value. A value under 13 characters is shown whole; a
                // 15-character value shows its first 10 characters plus "...".
                for (int i=0;i<itemLocales.length;++i)
                {
                    locale=(Locale)itemLocales[i].getClientProperty("LOCALE");
                    itemLocales[i].setSelected(Helper.equals(currentLocale, locale));
                    if (translatedComponent==null) itemLocales[i].setText(locale==null ? "-def-" : StringHelper.localeToString(locale));
                    else
                    {
                        if (stringBuilder==null) stringBuilder=new StringBuilder();
                        else stringBuilder.setLength(0);
                        stringBuilder.append("<html><font color='black' bgcolor='").append(StringHelper.forColor(translatedComponent.getValueStatus(locale).color)).append("'>&nbsp;");
                        if (locale==null) stringBuilder.append("*");
                        else stringBuilder.append(StringHelper.localeToString(locale));
                        stringBuilder.append("&nbsp;</font>");
                        String str=translatedComponent.getDisplayValue(locale);
                        if (str!=null)
                        {
                            stringBuilder.append("&nbsp;(");
                            if (str.length()<13) stringBuilder.append(str);
                            else stringBuilder.append(str.substring(0, 10)).append("...");
                            stringBuilder.append(')');
                        }
                        stringBuilder.append("</html>");
                        itemLocales[i].setText(stringBuilder.toString());
                    }
                }
                // VALID is labelled differently when validation is not allowed for the current
                // locale.
                if (validationAllowed) itemValid.setText(I18n.AToms.tr("Valid\u00e9")); else itemValid.setText(I18n.AToms.tr("Pr\u00e9sent"));
                itemValid.setVisible(isStatusComponent);
                itemValid.setEnabled(isStatusComponent);
                itemValid.setSelected(valueStatus==ValueStatus.VALID);
                // The INVALID item appears only where validation is allowed. The DEFAULT item is
                // hidden at the default locale, where REMOVED gets its own label instead.
                itemInvalid.setVisible(isStatusComponent && validationAllowed);
                itemInvalid.setEnabled(isStatusComponent && validationAllowed);
                itemInvalid.setSelected(valueStatus==ValueStatus.INVALID);
                itemDefault.setVisible(isStatusComponent && (currentLocale!=null));
                itemDefault.setEnabled(isStatusComponent && (currentLocale!=null));
                itemDefault.setSelected(valueStatus==ValueStatus.DEFAULT);
                itemRemoved.setVisible(isStatusComponent);
                itemRemoved.setEnabled(isStatusComponent);
                itemRemoved.setSelected(valueStatus==ValueStatus.REMOVED);
                if (currentLocale==null) itemRemoved.setText(I18n.AToms.tr("Pas de valeur par d\u00e9faut"));
                else itemRemoved.setText(I18n.AToms.tr("Par d\u00e9faut (ne pas traduire)"));
                // Stored under the lock so that actionPerformed sees the component the popup was
                // built for.
                currentComponent=component;
                popupSource=source;
            }
            popup.show(parent, x, y);
        }

        @Override
        public void mouseEntered(MouseEvent e)
        {
            // The tooltip is rebuilt on each entry, so it reflects the current values.
            if (!(e.getSource() instanceof LocaleChooser)) return;
            TranslatedComponent component=((LocaleChooser)e.getSource()).getTranslatedComponent();
            if (component==null) ((LocaleChooser)e.getSource()).setToolTipText(null);
            else setTooltip(component, (LocaleChooser)e.getSource());
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e)
        {
            Locale locale;
            // Skips events that another listener has already handled.
            if (e.isConsumed()) return;
            if (!(e.getSource() instanceof LocaleChooser))
            {
                if (!(e.getSource() instanceof JComponent)) return;
                LocaleBorder localeBorder=LocaleBorder.getBorderFromComponent((JComponent)e.getSource());
                if (localeBorder==null) return;
                if (!localeBorder.isMouseIn(e)) return;
            }
            e.consume();
            Locale currentLocale=getCurrentLocale();
            if (e.getWheelRotation()>0)
            {
                Iterator<Locale> iterator=locales.iterator();
                while(iterator.hasNext())
                {
                    if (Helper.equals(currentLocale, iterator.next())) break;
                }
                // A current locale that is last, or not found, wraps to the first locale.
                if (iterator.hasNext()) locale=iterator.next();
                else locale=locales.first();
            }
            else
            {
                Iterator<Locale> iterator=locales.iterator();
                // Starts at the last locale, so a current locale that is first wraps to the end.
                locale=locales.last();
                Locale before;
                while(iterator.hasNext())
                {
                    before=iterator.next();
                    if (Helper.equals(currentLocale, before)) break;
                    locale=before;
                }
            }
            setCurrentLocale(locale);
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
        }

        @Override
        public void mouseMoved(MouseEvent e)
        {
            if (e.getSource() instanceof JComponent)
            {
                LocaleBorder localeBorder=LocaleBorder.getBorderFromComponent((JComponent)e.getSource());
                // Hover tracking is left to the border under the cursor.
                if (localeBorder!=null) localeBorder.mouseMoved(e);
            }
        }
    }

    private static final int VALID_MASK=InputEvent.CTRL_DOWN_MASK|InputEvent.ALT_DOWN_MASK;
}
