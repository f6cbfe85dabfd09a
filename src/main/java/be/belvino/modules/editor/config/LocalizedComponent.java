/*
 * A Swing panel that edits one value in several locales while showing only one locale at a time.
 * It holds one editor component, a state icon and a flag button, and keeps a value per locale in
 * its own map. Subclasses supply the value type and how values are loaded, saved, read from and
 * written to the editor. All live instances share one selected locale and one popup menu, so
 * choosing a locale in the popup switches every panel. Static helpers also merge translation
 * elements fetched from a web service and convert JDOM translation elements to and from the
 * translator.
 */
package be.belvino.modules.editor.config;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.remote.RunnableClient;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.CompositeIcon;
import be.belvino.util.swing.CompositeImageIcon;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

public abstract class LocalizedComponent<T> extends JPanel
{

    /**
     * Label whose icon shows how many locale slots hold a value: none, all of them, or only some,
     * as decided in check().
     */
    protected final JLabel	lState;
    protected final JComponent	component;
    private static final ImageIcon icon0	= ToolkitHelper.getIcon("images/sel0.gif");
    private static final ImageIcon icon1	= ToolkitHelper.getIcon("images/sel1.gif");
    private static final ImageIcon iconx	= ToolkitHelper.getIcon("images/selx.gif");
    /**
     * Client-property keys for the popup items. They are private objects, so no string key
     * elsewhere can clash with them.
     */
    private static final Object	   LOCALE_PROPERTY	= new Object();
    private static final Object	   COMPONENT_PROPERTY	= new Object();
    /**
     * Registry of live panels, held weakly so an unreferenced panel can still be collected.
     * Cleared entries are pruned in setSharedLocale and removeNotify.
     */
    private static final ArrayList<WeakReference<LocalizedComponent<?>>> components = new ArrayList<WeakReference<LocalizedComponent<?>>>();
    private static Params				 params;
    private static String				 translationWebService;
    private static String				 language;
    private static Locale[]				 locales;
    private static Locale				 def;
    private static Locale				 selected;
    private static JPopupMenu			 popup;
    /**
     * True while the shared locale is switching or the popup is refreshing. The menu listener
     * ignores any action that arrives while it is set, so one switch cannot start another.
     */
    private static boolean				 locked;

    /**
     * Must run before any panel is built, because the constructor throws while locales is null.
     * Locales, language, default and selected locale are set only on the first call that finds
     * them null. Params and the web-service address are replaced on every call. Exceptions are
     * printed, not thrown; the return value only tells whether locales are known.
     */
    public static boolean init (Params params)
    {
        try
        {
            LocalizedComponent.params = params;
            if (LocalizedComponent.locales == null)
            {
                LocalizedComponent.locales = LocalizedComponent.params.getLocales();
            }
            if (LocalizedComponent.language == null)
            {
                LocalizedComponent.language = LocalizedComponent.params.clientXML.getDefaultLanguage();
                if (LocalizedComponent.language == null)
                {
                    // An empty language leaves def null, so panels then keep a separate slot under
                    // the null key instead of mirroring the default locale.
                    LocalizedComponent.language = "";
                }
            }
            if (LocalizedComponent.def == null && LocalizedComponent.language.length() > 0)
            {
                LocalizedComponent.def = LocalizedComponent.params.clientTranslator.getLocale(StringHelper.parseLocale(LocalizedComponent.language));
                if (LocalizedComponent.selected == null)
                {
                    LocalizedComponent.selected = LocalizedComponent.def;
                }
            }
            LocalizedComponent.translationWebService = LocalizedComponent.params.clientXML.getATomsMeta("TRANSLATION_WEBSERVICE");
        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
        }
        return LocalizedComponent.locales != null;
    }

    public static Locale getDefaultLocale ()
    {
        return LocalizedComponent.def;
    }

    public static void setSharedLocale (final Locale selected)
    {
        // Comparison is by reference. Only the exact same Locale object counts as no change.
        if (selected == LocalizedComponent.selected)
        {
            return;
        }
        LocalizedComponent.locked = true;
        try
        {
            final Locale old = LocalizedComponent.selected;
            LocalizedComponent.selected = selected;
            // Each panel stores its editor's current value under the old locale before showing the
            // new one. A panel that throws is skipped so the others still switch.
            for (final Iterator<WeakReference<LocalizedComponent<?>>> it = LocalizedComponent.components.iterator(); it.hasNext();)
            {
                final LocalizedComponent localizedComponent = it.next().get();
                if (localizedComponent == null)
                {
                    it.remove();
                }
                else
                {
                    try
                    {
                        localizedComponent.setLocale(old, selected);
                    }
                    catch (final Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }
        finally
        {
            LocalizedComponent.locked = false;
        }
    }

    private static final ActionListener listener = new ActionListener()
                                                 {
                                                     @Override
                                                     public void actionPerformed (final ActionEvent ae)
                                                     {
                                                         if (LocalizedComponent.locked)
                                                         {
                                                             return;
                                                         }
                                                         // JCheckBoxMenuItem is a subclass of JMenuItem, so
                                                         // it has to be tested first. The item built without
                                                         // a locale property passes null here, which selects
                                                         // the default slot.
                                                         if (ae.getSource() instanceof JCheckBoxMenuItem)
                                                         {
                                                             LocalizedComponent
                                                                     .setSharedLocale((Locale) ((JComponent) ae.getSource()).getClientProperty(LocalizedComponent.LOCALE_PROPERTY));
                                                         }
                                                         else if (ae.getSource() instanceof JMenuItem)
                                                         {
                                                             final JComponent source = (JComponent) ae.getSource();
                                                             if (JOptionPane.showConfirmDialog(source, I18n.AToms
                                                                     .tr("Recharger toutes les traductions à partir du webservice, y compris les traductions modifiées ?"),
                                                                     I18n.AToms.tr("Traduction"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
                                                             {
                                                                 return;
                                                             }
                                                             final WeakReference wr = (WeakReference) ((JComponent) ae.getSource())
                                                                     .getClientProperty(LocalizedComponent.COMPONENT_PROPERTY);
                                                             if (wr == null)
                                                             {
                                                                 return;
                                                             }
                                                             final LocalizedComponent<?> c = (LocalizedComponent<?>) wr.get();
                                                             if (c == null)
                                                             {
                                                                 return;
                                                             }
                                                             final Element element = (Element) c.getClientProperty(ConfigPanel.ELEMENT);
                                                             if (element == null)
                                                             {
                                                                 return;
                                                             }
                                                             // Only elements already marked translate="true" with
                                                             // a translate_alias can be refreshed. Any other case
                                                             // returns silently.
                                                             if (!"true".equals(element.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE)))
                                                             {
                                                                 return;
                                                             }
                                                             final String alias = element.getAttributeValue("translate_alias", ATomsNamespaceHelper.NAMESPACE);
                                                             if (alias == null)
                                                             {
                                                                 return;
                                                             }
                                                             try
                                                             {
                                                                 // A holder object is used because the anonymous
                                                                 // client below cannot assign to a local variable.
                                                                 final AtomicInteger count = new AtomicInteger();
                                                                 LocalizedComponent.params.clientXML
                                                                         .multipleSend(LocalizedComponent.translationWebService, new RunnableClient()
                                                                         {
                                                                             @Override
                                                                             public void runClient () throws Exception
                                                                             {
                                                                                 LocalizedComponent.params.clientXML.setDialogTitle(alias);
                                                                                 // get translations from translation server for this alias:
                                                                                 final URLConnection c = new URL(LocalizedComponent.translationWebService
                                                                                         + "?command=get&id="
                                                                                         + URLEncoder.encode(alias, "UTF-8")).openConnection();
                                                                                 c.setUseCaches(false);
                                                                                 c.setDoInput(true);
                                                                                 c.setDoOutput(false);
                                                                                 final InputStream is = c.getInputStream();
                                                                                 Element textElement;
                                                                                 try
                                                                                 {
                                                                                     final SAXBuilder builder = new SAXBuilder();
                                                                                     // external entities in the server response are not resolved
                                                                                     builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                                                                     builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                                                                     textElement = builder.build(is).getRootElement().getChild("text");
                                                                                 }
                                                                                 finally
                                                                                 {
                                                                                     is.close();
                                                                                 }
                                                                                 // The response root must have a "text" child that
                                                                                 // holds one "text" element per language.
                                                                                 if (textElement == null)
                                                                                 {
                                                                                     throw new IllegalArgumentException("alias not found " + alias);
                                                                                 }
                                                                                 count.addAndGet(LocalizedComponent.loadTranslation(element, textElement, alias,
                                                                                         new HashSet(Arrays.asList(LocalizedComponent.locales)), true));
                                                                             }
                                                                         });
                                                                 JOptionPane.showMessageDialog(source, I18n.AToms.trn("{0} texte mis à jour", "{0} textes mis à jour",
                                                                         count.longValue(), count.intValue()));
                                                                 // The panel reloads from its element only when
                                                                 // something changed, so the editor picks up the new
                                                                 // texts.
                                                                 if (count.get() > 0)
                                                                 {
                                                                     c.load();
                                                                 }
                                                             }
                                                             catch (final Exception ex)
                                                             {
                                                                 LocalizedComponent.params.showErrorMessage(source, ex);
                                                             }
                                                         }
                                                     }
                                                 };

    /**
     * Merges the per-language children of textElement into targetElement and returns how many were
     * replaced or added. Example: targets en and fr exist, incoming texts are en, fr and de, fr
     * carries translate_modified, overwrite is false, and locales holds de. Then en is replaced,
     * fr is kept and is not re-added, and de is appended, so the result is 2.
     */
    public static int loadTranslation (final Element targetElement, final Element textElement, final String alias, final Set<Locale> locales,
            final boolean overwrite)
    {
        int count = 0;
        final Map<Locale, Element> map = new HashMap<Locale, Element>();
        // Incoming elements are cloned so that moving their content later leaves textElement
        // unchanged.
        for (final Element e : (List<Element>) textElement.getChildren("text"))
        {
            map.put(StringHelper.parseLocale(e.getAttributeValue("lang", Namespace.XML_NAMESPACE)), (Element) e.clone());
        }
        // Only children named like the target itself are translation entries. A child without
        // xml:lang is never replaced.
        for (final Element e : (List<Element>) targetElement.getChildren(targetElement.getName()))
        {
            final String langString = e.getAttributeValue("lang", Namespace.XML_NAMESPACE);
            if (langString == null)
            {
                continue;
            }
            // The entry is removed from the map before the modified check, so a protected entry is
            // not appended again by the next loop.
            final Element replacement = map.remove(StringHelper.parseLocale(langString));
            if (replacement == null)
            {
                continue;
            }
            if (!overwrite && "true".equals(e.getAttributeValue("translate_modified", ATomsNamespaceHelper.NAMESPACE)))
            {
                continue;
            }
            // The modified flag is dropped because the text now matches the server again.
            e.removeAttribute("translate_modified", ATomsNamespaceHelper.NAMESPACE);
            e.getContent().clear();
            JDomHelper.moveContent(replacement, e);
            count++;
        }
        // Languages with no matching child are added as new elements, but only for locales the
        // caller allows.
        for (final Map.Entry<Locale, Element> entry : map.entrySet())
        {
            if (!locales.contains(entry.getKey()))
            {
                continue;
            }
            // xml:space="preserve" keeps the whitespace of the moved text.
            final Element newElement = new Element(targetElement.getName()).setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
            newElement.setAttribute("lang", entry.getKey().toString(), Namespace.XML_NAMESPACE);
            JDomHelper.moveContent(entry.getValue(), newElement);
            targetElement.addContent(newElement);
            count++;
        }
        // The target is marked as translated under this alias, so the web-service refresh can find
        // it later.
        targetElement.setAttribute("translate", "true", ATomsNamespaceHelper.NAMESPACE);
        targetElement.setAttribute("translate_alias", alias, ATomsNamespaceHelper.NAMESPACE);
        return count;
    }

    /**
     * The popup is built once and then shared by every panel. Its items therefore reflect def,
     * locales and the "nodef" property as they were at the first call. Each later call only
     * refreshes the labels, check marks and info entry for panel c.
     */
    private static <O> JPopupMenu getPopupMenu (final LocalizedComponent<O> c)
    {
        if (LocalizedComponent.popup == null)
        {
            LocalizedComponent.popup = new JPopupMenu();
            // A default item is offered only when there is no default locale, because a default
            // locale already fills the null slot.
            if (LocalizedComponent.def == null && c.getClientProperty("nodef") == null)
            {
                final JCheckBoxMenuItem item = new JCheckBoxMenuItem("", LocalizedComponent.getIcon(null, false), false);
                LocalizedComponent.popup.add(item);
                item.addActionListener(LocalizedComponent.listener);
            }
            for (int i = 0; i < LocalizedComponent.locales.length; i++)
            {
                final Locale locale = LocalizedComponent.locales[i];
                final JCheckBoxMenuItem item = new JCheckBoxMenuItem("", LocalizedComponent.getIcon(locale, true), false);
                LocalizedComponent.popup.add(item);
                item.addActionListener(LocalizedComponent.listener);
                item.putClientProperty(LocalizedComponent.LOCALE_PROPERTY, locale);
            }
            final JMenuItem info = new JMenuItem("");
            info.addActionListener(LocalizedComponent.listener);
            LocalizedComponent.popup.add(info).setEnabled(false);
            Utils.setFont(LocalizedComponent.popup, AbstractModule.MICRO_FONT);
        }
        LocalizedComponent.locked = true;
        try
        {
            // The refresh runs under the lock so that changes made while updating items are not
            // handled as user choices.
            for (int i = 0, n = LocalizedComponent.popup.getComponentCount(); i < n; i++)
            {
                final Component item = LocalizedComponent.popup.getComponent(i);
                if (item instanceof JCheckBoxMenuItem)
                {
                    final JCheckBoxMenuItem mItem = (JCheckBoxMenuItem) item;
                    final Locale locale = (Locale) mItem.getClientProperty(LocalizedComponent.LOCALE_PROPERTY);
                    mItem.setText(c.getDisplayName(locale));
                    // A locale is ticked when c's value for it is not empty under the strict test.
                    mItem.setSelected(!c.isEmpty(c.map.get(locale), true));
                }
                else if (item instanceof JMenuItem)
                {
                    final JMenuItem mItem = (JMenuItem) item;
                    final String info = c.getInfo();
                    // The info entry is hidden unless the panel supplies text for it. When shown,
                    // it holds the panel weakly so an open menu does not keep the panel alive.
                    if (info == null)
                    {
                        mItem.putClientProperty(LocalizedComponent.COMPONENT_PROPERTY, null);
                        mItem.setText("");
                        mItem.setVisible(false);
                        mItem.setEnabled(false);
                    }
                    else
                    {
                        mItem.putClientProperty(LocalizedComponent.COMPONENT_PROPERTY, new WeakReference<LocalizedComponent<?>>(c));
                        mItem.setText(info);
                        mItem.setVisible(true);
                        mItem.setEnabled(true);
                    }
                }
            }
        }
        finally
        {
            LocalizedComponent.locked = false;
        }
        return LocalizedComponent.popup;
    }

    /**
     * Names are written in the default locale's language when one exists, otherwise in the
     * locale's own language.
     */
    protected String getDisplayName (final Locale locale)
    {
        return locale == null ? "<def>" : locale.getDisplayName(LocalizedComponent.def != null ? LocalizedComponent.def : locale);
    }

    /**
     * Returns null by default, which hides the popup's reload entry. A subclass returns text to
     * show that entry.
     */
    protected String getInfo ()
    {
        return null;
    }

    /**
     * A null locale gets the all.png flag. In composite mode the icon is twice as wide, and the
     * default locale also shows all.png beside its own flag, which marks it as the default in the
     * menu.
     */
    private static ImageIcon getIcon (final Locale locale, final boolean composite)
    {
        String resource = null;
        if (locale == null)
        {
            resource = "images/locales/" + "all.png";
        }
        else
        {
            final String country = StringHelper.getStringOrNull(locale.getCountry());
            resource = "images/locales/"
                    + (country == null ? locale.getLanguage() : locale.getLanguage()) + ".png";
        }
        ImageIcon icon = ToolkitHelper.getIcon(resource);
        if (composite)
        {
            icon = new CompositeImageIcon(icon.getIconWidth() * 2, icon.getIconHeight()).add(CompositeIcon.NEXT, icon);
            if (LocalizedComponent.def != null && LocalizedComponent.def.equals(locale))
            {
                ((CompositeImageIcon) icon).add(CompositeIcon.NEXT, ToolkitHelper.getIcon("images/locales/all.png"));
            }
        }
        return icon;
    }

    public static Locale getSelectedLocale ()
    {
        return LocalizedComponent.selected;
    }

    private final JButton		   bFlag;
    private final HashMap<Locale, T> map = new HashMap<Locale, T>();

    /**
     * Builds the editor, the state label and the flag button in one row, with only the editor
     * stretching horizontally. Then it registers the panel for shared locale switches.
     */
    public LocalizedComponent (final JComponent component, final float alignmentX)
    {
        super(new GridBagLayout());
        if (LocalizedComponent.locales == null)
        {
            throw new IllegalStateException("locales not initialized");
        }
        this.component = component;
        int x = 0;
        this.add(component, new GridBagConstraints(x++, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.lState = new JLabel("", LocalizedComponent.icon0, SwingConstants.CENTER);
        this.add(this.lState, new GridBagConstraints(x++, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.bFlag = new JButton(LocalizedComponent.getIcon(LocalizedComponent.selected, false));
        this.add(this.bFlag, new GridBagConstraints(x++, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        LocalizedComponent.components.add(new WeakReference(this));
        // The popup is shown 16 pixels below the button's top, which lines up with its 17-pixel
        // height.
        this.bFlag.setPreferredSize(new Dimension(22, 17));
        this.bFlag.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed (final ActionEvent ae)
            {
                // Before the popup opens, the editor's current value is stored under the selected
                // locale, so the check marks include unsaved edits.
                if (ae.getSource() == LocalizedComponent.this.bFlag)
                {
                    LocalizedComponent.this.set(LocalizedComponent.selected, LocalizedComponent.this.getValue());
                    LocalizedComponent.this.check();
                    LocalizedComponent.getPopupMenu(LocalizedComponent.this).show(LocalizedComponent.this.bFlag, 0, 16);
                }
            }
        });
    }

    private void set (final Locale locale, final T value)
    {
        set(map, locale, value);
    }

    /**
     * Writing to the default locale also writes the null slot, so both always hold the same value.
     * A null locale is stored only when there is no default locale. Example: with def=fr, set(fr,
     * v) fills both fr and null, while set(null, v) stores nothing.
     */
    private void set (final Map<Locale, T> map, final Locale locale, final T value)
    {
        if (locale != null || LocalizedComponent.def == null)
        {
            map.put(locale, value);
        }
        if (LocalizedComponent.def != null && LocalizedComponent.def.equals(locale))
        {
            map.put(null, value);
        }
    }

    /**
     * Loads the null slot first and then every locale. With a default locale, the null result is
     * discarded and the default locale's value fills that slot.
     */
    public void load ()
    {
        set(null, load(null));
        for (int i = 0; i < LocalizedComponent.locales.length; i++)
        {
            set(LocalizedComponent.locales[i], load(LocalizedComponent.locales[i]));
        }
        this.setValue(this.map.get(LocalizedComponent.selected));
        this.check();
    }

    /**
     * Counts non-empty slots, with the null slot counted as one of locales.length + 1 slots.
     * Example: with three locales and def=fr, only fr filled gives 2 (fr plus the mirrored null
     * slot), so the partial icon is shown.
     */
    private void check ()
    {
        int count = 0;
        if (!isEmpty(map.get(null), true))
        {
            count++;
        }
        for (int i = 0; i < LocalizedComponent.locales.length; i++)
        {
            if (!isEmpty(map.get(LocalizedComponent.locales[i]), true))
            {
                count++;
            }
        }
        if (count == 0)
        {
            this.lState.setIcon(LocalizedComponent.icon0);
        }
        else if (count == LocalizedComponent.locales.length + 1)
        {
            this.lState.setIcon(LocalizedComponent.icon1);
        }
        else
        {
            this.lState.setIcon(LocalizedComponent.iconx);
        }
    }

    /**
     * With strict=true the value must have real content to count as filled. It is used for the
     * state icon and the popup check marks.
     */
    protected abstract boolean isEmpty (T value, boolean strict);

    @Override
    public void setEnabled (final boolean enabled)
    {
        super.setEnabled(enabled);
        // For a scroll pane, the enabled state is passed to the view it wraps, since that view is
        // the real editor.
        if (this.component instanceof JScrollPane)
        {
            ((JScrollPane) this.component).getViewport().getView().setEnabled(enabled);
        }
        else
        {
            this.component.setEnabled(enabled);
        }
        this.bFlag.setEnabled(enabled);
    }

    protected abstract T load (Locale locale);

    protected abstract void save (Locale locale, T value);

    protected abstract T getValue ();

    protected abstract void setValue (T value);

    /**
     * Called only from setSharedLocale. The editor value is first written back to the old locale
     * so that it is not lost, then the new locale's value is shown.
     */
    private final void setLocale (final Locale old, final Locale locale)
    {
        this.bFlag.setIcon(LocalizedComponent.getIcon(locale, false));
        this.set(old, this.getValue());
        this.setValue(this.map.get(locale));
        this.check();
    }

    /**
     * Unregisters the panel, and prunes cleared references on the way, when it leaves the
     * component hierarchy.
     */
    @Override
    public final void removeNotify ()
    {
        super.removeNotify();
        for (final Iterator<WeakReference<LocalizedComponent<?>>> it = LocalizedComponent.components.iterator(); it.hasNext();)
        {
            final LocalizedComponent x = it.next().get();
            if (x == null || x == this)
            {
                it.remove();
            }
        }
    }

    /**
     * The editor value is stored first, so the read-only map includes unsaved edits.
     */
    public final Map<Locale, T> getMap ()
    {
        this.set(this.map, LocalizedComponent.selected, this.getValue());
        return Collections.unmodifiableMap(this.map);
    }

    protected final T get (final Locale locale)
    {
        return this.map.get(locale);
    }

    /**
     * Stores the current edit, then hands every slot to the subclass: first null, then each locale
     * in order.
     */
    public final void save ()
    {
        this.set(LocalizedComponent.selected, this.getValue());
        this.save(null, this.map.get(null));
        for (int i = 0; i < LocalizedComponent.locales.length; i++)
        {
            this.save(LocalizedComponent.locales[i], this.map.get(LocalizedComponent.locales[i]));
        }
        this.check();
    }

    /**
     * Only child elements count. An element that holds text but no child elements is reported as
     * empty.
     */
    public static boolean isElementEmpty (final Element element)
    {
        if (element == null)
        {
            return true;
        }
        return element.getChildren().isEmpty();
    }

    /**
     * Builds an element marked translate="true" with one same-named child per translation. The
     * text under the null locale becomes a child without xml:lang.
     */
    public static Element loadTranslation (final Params params, final int id, final String name) throws Exception
    {
        final Map<Locale, String> map = params.clientTranslator.getTranslationMapLocaleToString(id);
        final Element element = new Element(name).setAttribute("translate", "true", ATomsNamespaceHelper.NAMESPACE);
        for (final Map.Entry<Locale, String> entry : map.entrySet())
        {
            final Locale locale = entry.getKey();
            final Element tElement = new Element(name).setText(entry.getValue());
            if (locale != null)
            {
                tElement.setAttribute("lang", StringHelper.localeToString(locale), Namespace.XML_NAMESPACE);
            }
            element.addContent(tElement);
        }
        return element;
    }

    /**
     * The inverse of the loader above: a child without xml:lang maps to the null locale, and text
     * is trimmed. It returns null when the translator rejects the update, and otherwise returns
     * the map that was sent.
     */
    public static Map<Locale, String> saveTranslation (final Params params, final int id, final Element element) throws Exception
    {
        final Map<Locale, String> map = new HashMap<Locale, String>();
        for (final Element e : (List<Element>) element.getChildren(element.getName()))
        {
            final String locale = e.getAttributeValue("lang", Namespace.XML_NAMESPACE);
            map.put((locale == null) ? null : StringHelper.parseLocale(locale), e.getTextTrim());
        }
        if (!params.clientTranslator.updateText(id, map))
        {
            return null;
        }
        return map;
    }

}
