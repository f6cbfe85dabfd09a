package be.belvino.util.swing.translate;

import be.belvino.util.Helper;
import be.belvino.util.LocaleMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

/**
 * Partial implementation of a {@link TranslatedComponent}.
 */
public abstract class AbstractTranslatedComponent<C extends JComponent,V> 
                                                    implements StatusComponent, 
                                                        LocaleChooserBindListener {

    
    /**
     * Creates an AbstractTranslatedComponent associated with the given 
     * JComponent.
     */
    protected AbstractTranslatedComponent(C component) {
        if (component == null) throw new NullPointerException("component may not be null");
        this.component = component;
        this.values = new HashMap<Locale, V>();
        this.statuses = new HashMap<Locale, ValueStatus>();
        // Starts non-editable; this call reaches the subclass override before the subclass
        // constructor body has run.
        setEditable(false);
    } // AbstractTranslatedComponent()
    
    /**
     * Creates an AbstractTranslatedComponent associated with the given 
     * JComponent, and using the given Locales.
     */
    protected AbstractTranslatedComponent(C component, Locale[] locales) {
        this(component);
        // Every given Locale starts with the default value and status INVALID; a duplicate Locale
        // just overwrites its own entry.
        for (int i = locales.length - 1; i >= 0; --i) {
            values.put(locales[i], getDefaultValue());
            statuses.put(locales[i], ValueStatus.INVALID);
        }
        // currentLocale is still null here, so the default is shown unless null itself was among
        // the Locales.
        refreshCurrentValue();
    } // AbstractTranslatedComponent()
    
    /**
     * Creates an AbstractTranslatedComponent associated with the given 
     * JComponent, and using the given Locales and values.
     */
    protected AbstractTranslatedComponent(
                                        C component, 
                                        Map<Locale,V> values) {
        // With no statuses given, every non-null value ends up VALID.
        this(component, values, Collections.EMPTY_MAP);
    } // AbstractTranslatedComponent()
    
    /**
     * Creates an AbstractTranslatedComponent associated with the given 
     * JComponent, and using the given Locales, values and statuses.
     */
    protected AbstractTranslatedComponent(
                                    C component, 
                                    Map<Locale, V> values, 
                                    Map<Locale, ValueStatus> statuses) 
             {
        this(component);
        // Copied first so explicit statuses win over the VALID implied by a value.
        this.statuses.putAll(statuses);
        for (Map.Entry<Locale, V> en: values.entrySet()) {
            // A null value is skipped; its Locale keeps at most the status it was given.
            if (en.getValue() == null) continue;
            this.values.put(en.getKey(), en.getValue());
            if (this.statuses.containsKey(en.getKey())) {
                // Statuses must not map to null, since switching on a null enum throws
                // NullPointerException. A Locale that has a value cannot stay DEFAULT or REMOVED,
                // so it becomes INVALID.
                switch (this.statuses.get(en.getKey())) {
                    // If this status has been overwritten to 
                    // DEFAULT or REMOVED, reset it:
                    case DEFAULT:
                    case REMOVED:
                        this.statuses.put(en.getKey(), ValueStatus.INVALID);
                }
            } else {
                this.statuses.put(en.getKey(), ValueStatus.VALID);
            }
        }
        // Make sure each key in statuses is accompanied by a value:
        for (Map.Entry<Locale, ValueStatus> en: this.statuses.entrySet()) {
            switch (en.getValue()) {
                case VALID:
                case INVALID:
                    if (! this.values.containsKey(en.getKey())) 
                                this.values.put(en.getKey(), getDefaultValue());
                    break;
            }
        }
        refreshCurrentValue();
    } // AbstractTranslatedComponent()
    
    
    /**
     * Refreshes this component to display the 
     * value corresponding to the current
     * Locale, if any.
     */
    private void refreshCurrentValue() {
        // values never holds null, because null values are skipped or removed, so containsKey
        // agrees with a non-null get.
        if (values.containsKey(currentLocale)) {
            setCurrentValue(values.get(currentLocale));
            setEditable(true);
        } else {
            setCurrentValue(getDefaultValue());
            setEditable(false);
        }
    } // refreshCurrentValue()    
    
    
    public synchronized void componentBound(LocaleChooserBindEvent event) {
        LocaleChooserGroup group = event.getSource().getLocaleChooserGroup();
        // Without a group the previous currentLocale is kept and only the display is refreshed.
        if (group != null) currentLocale = group.getCurrentLocale();
        refreshCurrentValue();
    } // componentBound()
    
    public void componentUnbound(LocaleChooserBindEvent event) {
    }
    
    
    /**
     * The (component) of this TranslatedComponent.
     */
    protected final C component;
    
    /**
     * The values, mapped to their respective Locales.
     */
    private final HashMap<Locale, V> values;
    
    /**
     * The statuses for all the Locales.
     */
    private final HashMap<Locale, ValueStatus> statuses;
    
    /**
     * The Locale of the translation whose value is currently 
     * displayed.
     */
    private Locale currentLocale;
    
    /*
     * ******************************
     * Methods to be plugged in by
     * subclasses.
     * ******************************
     */
    
    /**
     * Returns a V representing the default value.
     */
    protected abstract V getDefaultValue();
    
    /**
     * Returns the value (V) represented by the current state of the
     * component (getText() etc.).
     */
    protected abstract V getCurrentValue();
    
    /**
     * Sets the current value of the component that displays the
     * translations.
     */
    protected abstract void setCurrentValue(V value);
    
    /**
     * Sets the editability of the component.
     */
    protected abstract void setEditable(boolean b);
    
    
    /**
     * Sync the values HashMap with the actual value
     * being edited in the GUI.
     */
    private void updateValues() {
        // Only VALID and INVALID Locales take the edited value back; for DEFAULT or REMOVED the
        // shown default is not stored. getValueStatus may record a status for currentLocale as a
        // side effect.
        switch (getValueStatus(currentLocale)) {
            case VALID:
            case INVALID:
                V v = getCurrentValue();
                values.put(currentLocale, v);
        }
    } // updateValues()
    
    
    /**
     * Callback for reacting to changes in the chosen Locale.
     * <p>If the current value is not marked REMOVED or DEFAULT, it 
     * is stored in the map of values.</p>
     */
    public synchronized void localeChanged(LocaleChangeEvent event) {
        // Saves the edits of the outgoing Locale before switching; reversing these lines would
        // store the old text under the new Locale.
        updateValues();
        currentLocale = event.getLocale();
        V newval = values.get(currentLocale);
        if (newval == null) {
            setCurrentValue(getDefaultValue());
            setEditable(false);
        } else {
            setCurrentValue(newval);
            setEditable(true);
        }
    } // localeChanged()
    
    
    /**
     * Sets the current Locale and refreshes the displayed value
     * if it has changed.
     */
    void setCurrentLocale(Locale newLocale) {
        if (! Helper.equals(currentLocale, newLocale)) {
            currentLocale = newLocale;
            refreshCurrentValue();
        }
    } // setCurrentLocale()
    
    
    /**
     * Returns the current value for the given Locale or {@code null}
     * if no value occurs for the given Locale.
     */
    public synchronized V getValue(Locale locale) {
        // Flushes pending edits first so the result includes text typed but not yet saved.
        updateValues();
        return values.get(locale);
    } // getValue()
    
    /**
     * Returns a copy of the map of the current values, mapped to their
     * respective Locales.
     */
    public synchronized Map<Locale,V> getValues() {
        updateValues();
        // HashMap.clone is shallow: the map is new but the V objects are shared.
        return (Map)values.clone();
    } // getValues()
    
    /**
     * Returns the map of Locales with valid values to their respective values.
     */
   public synchronized Map<Locale,V> getValidValues() {
       updateValues();
       HashMap<Locale,V> valid = new HashMap<Locale, V>();
       for (Map.Entry<Locale,V> en: values.entrySet()) {
           ValueStatus status = statuses.get(en.getKey());
           // A Locale with no recorded status counts as VALID.
           if (status == null || status == ValueStatus.VALID) {
               valid.put(en.getKey(), en.getValue());
           }
       }
       return valid;
   }
    
    /**
     * Returns the set of Locales whose values are marked REMOVED.
     */
    public synchronized Set<Locale> getRemovedLocales() {
        // Only Locales with an explicit REMOVED status are reported; those with no status entry at
        // all are not.
        HashSet<Locale> res = new HashSet<Locale>();
        for (Map.Entry<Locale, ValueStatus> en: statuses.entrySet()) {
            if (en.getValue() == ValueStatus.REMOVED) res.add(en.getKey());
        }
        return res;
    } // getRemovedLocales()
    
    /**
     * Sets the value for the given Locale.
     * <p>
     * If {@code value} is {@code null}, the value is considered to 
     * have been removed and the associated status is set to REMOVED.
     * </p><p>
     * If {@code value} is not {@code null} and the current status is DEFAULT
     * or REMOVED, the status is automatically set to VALID.
     * </p>
     */
    public synchronized void setValue(Locale locale, V value) {
        if (value == null) {
            values.remove(locale);
            statuses.put(locale, ValueStatus.REMOVED);
        } else {
            values.put(locale, value);
            ValueStatus vs = statuses.get(locale);
            // Automatically set status to VALID.
            if (vs == null || vs == ValueStatus.DEFAULT || 
                                                    vs == ValueStatus.REMOVED) {
                // An INVALID status is kept when a new value is set.
                statuses.put(locale, ValueStatus.VALID);
            }
        }
        // Only the displayed Locale touches the GUI; a null value shows the default, read-only.
        if (Helper.equals(locale, currentLocale)) {
            setCurrentValue((value == null) ? getDefaultValue() : value);
            setEditable(value != null);
        }
    } // setValue()
    
    /**
     * Sets the given values as valid values for this component,
     * clearing any previous values. If an entry in {@code values}
     * is {@code null}, it is ignored.
     */
    public void setValues(Map<Locale,V> values) {
        setValues(values, ValueStatus.VALID);
    } // setValues()
    
    /**
     * Sets the given values with status {@code status}
     * for this component, clearing any previous values. If an entry in 
     * {@code values} is {@code null}, it is ignored.
     *
     * @param values
     *          The values.
     * @param status 
     *        Expected to be one of VALID or INVALID. If another value is 
     *        given, it IS set, and may be displayed in appropriate color.
     */
    public void setValues(Map<Locale,V> values, ValueStatus status) {
        setValues(values.entrySet(), status);
    } // setValues()
    
    /**
     * Sets the given values as valid values for this component,
     * clearing any previous values. If an entry in {@code values}
     * is {@code null}, it is ignored.
     */
    public void setValues(LocaleMap<V> values) {
        setValues(values, ValueStatus.VALID);
    } // setValues()
    
    /**
     * Sets the given values with status {@code status}
     * for this component, clearing any previous values. If an entry in 
     * {@code values} is {@code null}, it is ignored.
     *
     * @param values
     *          The values.
     * @param status 
     *        Expected to be one of VALID or INVALID. If another value is 
     *        given, it IS set, and may be displayed in appropriate color.
     */
    public void setValues(LocaleMap<V> values, ValueStatus status) {
        // The raw cast assumes LocaleMap yields Map.Entry<Locale,V> elements; it is unchecked, so
        // a mismatch fails as ClassCastException inside the loop.
        setValues((Iterable)values, status);
    } // setValues()
    
    /**
     * Sets the given values with status {@code status}
     * for this component, clearing any previous values. If an entry in 
     * {@code values} is {@code null}, it is ignored.
     *
     * @param values
     *          The values.
     * @param status 
     *        Expected to be one of VALID or INVALID. If another value is 
     *        given, it IS set, and may be displayed in appropriate color.
     */
    private synchronized void setValues(Iterable<Map.Entry<Locale,V>> values, 
                                        ValueStatus status) {
        // Pending edits are not flushed: both maps are wiped, and a Locale with a null value ends
        // with neither value nor status, reading back as DEFAULT.
        this.values.clear();
        this.statuses.clear();
        for (Map.Entry<Locale,V> en: values) {
            if (en.getValue() == null) continue;
            this.values.put(en.getKey(), en.getValue());
            this.statuses.put(en.getKey(), status);
        }
        refreshCurrentValue();
    } // setValues()
    
    
    /**
     * Initializes this component to use a default value
     * for the current Locale of the given group.
     */
    public synchronized void initValues(LocaleChooserGroup group) {
        // Leaves exactly one Locale, the group's current one, with the default value and the
        // group's default status for it.
        values.clear();
        statuses.clear();
        Locale locale = group.getCurrentLocale();
        V v = getDefaultValue();
        values.put(locale, v);
        statuses.put(locale, group.getDefaultStatus(locale));
        setCurrentValue(v);
        setEditable(true);
    } // initValues()
    
    /**
     * Clears all values. The component shows the default value.
     */
    public synchronized void clearValues() {
        values.clear();
        statuses.clear();
        // currentLocale is kept; it now has no value, so the component stays read-only until a
        // value or status is set.
        setCurrentValue(getDefaultValue());
        setEditable(false);
    } // clearValues()
    
    
    
    /**
    * {@inheritDoc}
    */
   public synchronized String getDisplayValue(Locale locale) {
        updateValues();
        V v = values.get(locale);
        // A REMOVED or DEFAULT Locale has no value, so null is returned without calling
        // getDisplayValue(V).
        return (v == null) ? null : getDisplayValue(v);
    } // getDisplayValue()

    /**
     * Returns a string representation of a value. Called by 
     * {@link #getDisplayValue(java.util.Locale)}. If {@code value} 
     * is {@code null}, or if the status of the Locale is REMOVED,
     * {@code getDisplayValue(Locale)} returns {@code null} and this
     * method is not called.
     * <br/>The default implementation calls {@link String#valueOf(Object)}.
     */
    protected String getDisplayValue(V value) {
        return String.valueOf(value);
    } // getDisplayValue()
    
    
    public synchronized ValueStatus getValueStatus(Locale locale) {
        // A missing status is derived once and then recorded, so this getter can change statuses.
        // Example: a Locale with a value gives VALID, null without a value gives REMOVED, any
        // other gives DEFAULT.
        ValueStatus status = statuses.get(locale);
        if (status == null) {
            if (values.containsKey(locale)) {
                status = ValueStatus.VALID;
            } else if (locale == null) {
                status = ValueStatus.REMOVED;
            } else {
                status = ValueStatus.DEFAULT;
            }
            statuses.put(locale, status);
        }
        return status;
    } // getValueStatus()
    
    

    public synchronized void setValueStatus(
                                    Locale locale, 
                                    ValueStatus status) {
        // A null status throws NullPointerException here. DEFAULT and REMOVED drop the value so
        // that they keep having none.
        switch (status) {
            case DEFAULT:
            case REMOVED:
                values.remove(locale);
                break;
            case VALID:
            case INVALID:
                // An existing value survives a change between VALID and INVALID.
                if (! values.containsKey(locale)) {
                    V v = getDefaultValue();
                    values.put(locale, v);
                    // Only the displayed Locale's value is shown:
                    if (Helper.equals(currentLocale, locale)) {
                        setCurrentValue(v);
                    }
                }
                break;
        }
        statuses.put(locale, status);
        if (Helper.equals(currentLocale, locale)) {
            // The status is stored in every case; the displayed Locale is editable exactly when it
            // is VALID or INVALID.
            setEditable(
                status == ValueStatus.VALID || status == ValueStatus.INVALID);
        }
    } // setValueStatus()
    
    
    /**
     * Sets the value status for the given Locales.
     * <br/>If a value is currently being edited and its status is 
     * set to VALID or INVALID, the value becomes editable.
     */
    public synchronized void setValuesStatuses(
            Collection<Locale> locales,
            ValueStatus status) {
        // Holding the lock for the whole loop keeps other synchronized calls from seeing a partly
        // updated set.
        for (Locale locale: locales)
            setValueStatus(locale, status);
    } // setValuesStatuses()
    

} // class AbstractTranslatedComponent
