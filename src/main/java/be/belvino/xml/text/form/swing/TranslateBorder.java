/*
 * Keeps one XML element's per-locale translations in step with a Swing form item and draws the
 * locale border around that item. On first use, doFirst splits the element into child entries, one
 * per locale, and keeps them in map; the form then edits only the entry for the current language.
 * The statuses map inside translatedItem records each locale's state. After a save, applyStatuses
 * rebuilds the root's children and its noTranslate attribute from those states. CopyButton copies
 * the current language's content, across every TranslateBorder and AutoTable listener in the
 * group, into one chosen locale.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.I18n;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.Helper;
import be.belvino.util.JDomHelper;
import be.belvino.util.LocaleMap;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.Pair;
import be.belvino.util.swing.translate.LocaleBorder;
import be.belvino.util.swing.translate.LocaleChangeEvent;
import be.belvino.util.swing.translate.LocaleChangeListener;
import be.belvino.util.swing.translate.LocaleChooserGroup;
import be.belvino.util.swing.translate.StatusComponent;
import be.belvino.util.swing.translate.ValueStatus;
import be.belvino.xml.text.SwingEditor;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Namespace;

final class TranslateBorder extends LocaleBorder {
	/**
	 * Label shown in the copy dialog for the null locale, which holds the untranslated default
	 * content.
	 */
	final static String DEFAULT_LONG = "-def-";
	final static Color COLOR_OK = new Color(100, 255, 100);
	final static Color COLOR_KO = new Color(255, 100, 100);
	final static Color COLOR_CURRENT = new Color(255, 255, 100);
	final static Color COLOR_DISABLED = new Color(200, 200, 200);
	/**
	 * Private key under which the editor caches its single CopyButton, so getCopyButton hands back
	 * the same instance each time.
	 */
	private final static Object BUTTON_PROPERTY = new Object();

	/**
	 * Locale whose entry is currently being edited; starts as the group's current locale and
	 * changes in localeChanged.
	 */
	private Locale language;
	private SwingEditor editor;
	private SwingItem item;
	/**
	 * Element last passed to doFirst; filterSetContent compares against it by identity to decide
	 * whether to rebuild map.
	 */
	private Element root;
	/**
	 * Locale to entry element; the null key holds the default-content element, which is stored
	 * even when the group lists no null locale, provided def is set.
	 */
	private HashMap<Locale, Element> map;
	private final TranslatedItem translatedItem;
	/**
	 * Client's default locale; when non-null, the null-locale entry is refilled from this locale's
	 * entry on save.
	 */
	private final Locale def;

	TranslateBorder(SwingEditor editor, SwingItem item) {
		super(editor.getLocaleChooserGroup(true), item.getContainer());
		this.editor = editor;
		this.item = item;
		this.translatedItem = new TranslatedItem();
		super.setTranslatedComponent(translatedItem);
		def = editor.getParams().clientXML.getDefaultLocale();
		language = getLocaleChooserGroup().getCurrentLocale();
	}

	/**
	 * Drops the references to the group, editor and item; after this, check and copyTo throw or
	 * return early because the group is null.
	 */
	void clear() {
		setLocaleChooserGroup(null);
		editor = null;
		item = null;
	}

	SwingEditor getEditor() {
		return editor;
	}

	/**
	 * An element counts as empty when it has no child elements, its trimmed text is empty and
	 * every attribute is either in the XML namespace (such as xml:lang) or is the AToms "valid"
	 * flag.
	 */
	static boolean isEmpty(Element e) {
		for (Iterator it = e.getAttributes().iterator(); it.hasNext();) {
			Attribute a = (Attribute) it.next();
			if (Namespace.XML_NAMESPACE.equals(a.getNamespace())) {
				continue;
			}
			if (ATomsNamespaceHelper.NAMESPACE.equals(a.getNamespace())) {
				if (a.getName().equals("valid")) {
					continue;
				}
			}
			return false;
		}
		if (!e.getChildren().isEmpty()) {
			return false;
		}
		if (e.getTextTrim().length() > 0) {
			return false;
		}
		return true;
	}

	/**
	 * For locales where validation is not allowed, the valid flag follows content: a non-empty
	 * entry loses "valid" and an empty one gets valid="false". The null entry is skipped when a
	 * default locale exists.
	 */
	private void check() {
		LocaleChooserGroup lcgroup = this.getLocaleChooserGroup();
		if (lcgroup == null) {
			return;
		}
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Locale, Element> en = (Map.Entry) it.next();

			if (def != null && en.getKey() == null) {
				continue;
			}
			Element lang = en.getValue();

			if (!lcgroup.isValidationAllowed(en.getKey())) {
				if (!isEmpty(lang)) {
					lang.removeAttribute("valid", ATomsNamespaceHelper.NAMESPACE);
				} else {
					lang.setAttribute("valid", "false", ATomsNamespaceHelper.NAMESPACE);
				}
			}
		}
		item.getContainer().repaint();
	}

	/**
	 * True only when the current language's entry is attached to a parent, that is, currently a
	 * child of root.
	 */
	boolean isPresent() {
		Element lang = map.get(language);
		if (lang == null) {
			return false;
		}
		return lang.getParent() != null;
	}

	@Override
	protected boolean isMouseIn(MouseEvent evt) {
		// For a click on an item whose container is the component itself, the point is shifted by
		// the container's origin before the base hit test runs.
		if (evt.getID() == MouseEvent.MOUSE_CLICKED && item.getContainer() == item.getComponent()) {
			evt.translatePoint(-item.getContainer().getX(), -item.getContainer().getY());
		}
		return super.isMouseIn(evt);
	}

	/**
	 * Builds map and statuses from e. An element not yet marked translate="true" is converted; a
	 * marked one is read back from its children.
	 */
	private void doFirst(Element e) {
		if (e == null) {
			throw new NullPointerException("invalid content");
		}
		root = e;
		LocaleChooserGroup lcgroup = this.getLocaleChooserGroup();
		if (lcgroup == null) {
			throw new NullPointerException("Missing LocaleChooserGroup, cannot initialize translations");
		}
		Locale[] locales = lcgroup.getLocales();
		Element lang;
		String data;
		Locale l;

		map = new HashMap<Locale, Element>(locales.length);
		translatedItem.statuses.clear();
		if (!"true".equals(root.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE))) {
			// The original content and attributes survive in copy, without the translation
			// markers, and become the null-locale entry.
			Element copy = (Element) root.clone();
			copy.removeAttribute("translate", ATomsNamespaceHelper.NAMESPACE);
			copy.removeAttribute("valid", ATomsNamespaceHelper.NAMESPACE);
			copy.removeAttribute("lang", Namespace.XML_NAMESPACE);

			root.getContent().clear();
			root.getAttributes().clear();
			// marquage de l'element
			root.setAttribute("translate", "true", ATomsNamespaceHelper.NAMESPACE);

			for (int i = 0; i < locales.length; i++) {
				// construction de l'entree pour nouvelle la locale
				if (locales[i] == null) {
					lang = copy;
				} else {
					lang = new Element(root.getName(), root.getNamespace()).setAttribute("lang", StringHelper.localeToString(locales[i]), Namespace.XML_NAMESPACE);
					if (lcgroup.getDefaultStatus(locales[i]) == ValueStatus.INVALID) {
						lang.setAttribute("valid", "false", ATomsNamespaceHelper.NAMESPACE);
					}
				}

				ValueStatus status;
				// Only the current language's new entry is attached to root at once; the others
				// stay detached with DEFAULT status until applyStatuses attaches them.
				if (Helper.equals(language, locales[i])) {
					root.addContent(lang);
					status = lcgroup.getDefaultStatus(locales[i]);
				} else {
					status = ValueStatus.DEFAULT;
				}
				map.put(locales[i], lang);
				translatedItem.statuses.put(locales[i], status);
			}
			// This overwrites any null-locale entry set in the loop, though both point to the same
			// copy element.
			if (def != null) {
				map.put(null, copy);
			}
		} else {
			// Locales listed in noTranslate get detached placeholder entries marked REMOVED, so a
			// later save writes them back into the attribute.
			data = StringHelper.getStringTrimOrNull(root.getAttributeValue("noTranslate", ATomsNamespaceHelper.NAMESPACE));
			if (data != null) {
				for (Tokenizer t = new Tokenizer(data, ' '); t.hasMoreTokens();) {
					data = t.nextToken();
					l = StringHelper.parseLocale(data);
					translatedItem.statuses.put(l, ValueStatus.REMOVED);
					map.put(l, new Element(root.getName(), root.getNamespace()).setAttribute("lang", data, Namespace.XML_NAMESPACE));
				}
			}
			// parcours des entrees existantes
			for (Iterator it = root.getChildren(root.getName(), root.getNamespace()).iterator(); it.hasNext();) {
				lang = (Element) it.next();
				data = lang.getAttributeValue("lang", Namespace.XML_NAMESPACE);
				if (data == null) {
					l = null;
				} else {
					// Underscore forms become hyphen forms before parsing, so "fr_BE" is read as
					// "fr-BE"; a leading underscore (index 0) is left alone.
					if (data.indexOf('_') > 0) {
						data = data.replace('_', '-');
					}
					l = StringHelper.parseLocale(data);
				}
				// A child without xml:lang is stored under the null key. A child whose locale was
				// also listed in noTranslate replaces that placeholder and takes VALID or INVALID.
				map.put(l, lang);
				if ("false".equals(lang.getAttributeValue("valid", ATomsNamespaceHelper.NAMESPACE))) {
					translatedItem.statuses.put(l, ValueStatus.INVALID);
				} else {
					translatedItem.statuses.put(l, ValueStatus.VALID);
				}
			}

			// Every locale of the group ends up with an entry, so filterSetContent finds the
			// current language unless it is missing from the group.
			for (int i = 0; i < locales.length; i++) {
				if (!map.containsKey(locales[i])) {
					// construction d'une entree par defaut
					lang = new Element(root.getName(), root.getNamespace());
					if (locales[i] != null) {
						lang.setAttribute("lang", StringHelper.localeToString(locales[i]), Namespace.XML_NAMESPACE);
					}
					map.put(locales[i], lang);
					translatedItem.statuses.put(locales[i], ValueStatus.DEFAULT);
				}
			}
		}
		check();
	}

	/**
	 * Rebuilds only when a different root object arrives, then returns the current language's
	 * entry for the form to edit; throws if the language has no entry.
	 */
	Element filterSetContent(Element root) {
		if (this.root != root) {
			doFirst(root);
		}

		Element lang = map.get(language);
		if (lang == null) {
			throw new IllegalStateException("language not found " + language);
		}
		return lang;
	}

	void afterSave() {
		translatedItem.applyStatuses();
	}

	/**
	 * Makes cible a deep copy of source while keeping cible's own xml:lang. Attributes and content
	 * are cloned, so the two elements share no nodes afterwards.
	 */
	static void copy(Element source, Element cible) {
		if (source == null || cible == null || source == cible) {
			return;
		}
		for (Iterator it = cible.getAttributes().iterator(); it.hasNext();) {
			Attribute a = (Attribute) it.next();
			if (Namespace.XML_NAMESPACE.equals(a.getNamespace())) {
				if (a.getName().equals("lang")) {
					continue;
				}
			}
			it.remove();
		}
		List c = cible.getContent();
		c.clear();
		for (Iterator it = source.getAttributes().iterator(); it.hasNext();) {
			Attribute a = (Attribute) it.next();
			if (Namespace.XML_NAMESPACE.equals(a.getNamespace())) {
				if (a.getName().equals("lang")) {
					continue;
				}
			}
			cible.setAttribute((Attribute) a.clone());
		}
		for (Iterator it = source.getContent().iterator(); it.hasNext();) {
			c.add(((Content) it.next()).clone());
		}
	}

	/**
	 * Copies the current entry into l's entry and carries over the status. A VALID source becomes
	 * INVALID where validation is allowed for l, so copied text needs its own validation there.
	 */
	void copyTo(Locale l) {
		if (map == null) {
			return;
		}
		Element src = map.get(language);
		Element dst = map.get(l);
		copy(src, dst);
		ValueStatus status = translatedItem.statuses.get(language);
		LocaleChooserGroup lcgroup = this.getLocaleChooserGroup();
		if (lcgroup == null) {
			throw new NullPointerException("Missing LocaleChooserGroup, cannot copy");
		}
		if (status == ValueStatus.VALID && lcgroup.isValidationAllowed(l)) {
			status = ValueStatus.INVALID;
		}
		translatedItem.statuses.put(l, status);
	}

	ValueStatus getValueStatus(Locale l) {
		return translatedItem.getValueStatus(l);
	}

	private class TranslatedItem implements StatusComponent {
		private final Map<Locale, ValueStatus> statuses;

		private TranslatedItem() {
			statuses = new HashMap<Locale, ValueStatus>();
		}

		/**
		 * Retire tous les elements qui ne seront pas importes
		 */
		private void applyStatuses() {
			// Entries are detached and re-added in LOCALE_COMPARATOR order, so the children's
			// order is stable after each save. DEFAULT entries are left out, and REMOVED ones are
			// only named in noTranslate.
			if (map == null) {
				return;
			}
			List<Locale> languages = new ArrayList<Locale>(map.keySet());
			languages.remove(null);
			Collections.sort(languages, LocaleMap.LOCALE_COMPARATOR);
			StringBuilder removed = null;
			for (Locale l : languages) {
				Element e = map.get(l);
				e.detach();
				switch (getValueStatus(l)) {
					case INVALID:
						e.setAttribute("valid", "false", ATomsNamespaceHelper.NAMESPACE);
						root.addContent(e);
						break;
					case VALID:
						e.removeAttribute("valid", ATomsNamespaceHelper.NAMESPACE);
						root.addContent(e);
						break;
					case REMOVED:
						if (removed == null) {
							removed = new StringBuilder();
						} else {
							removed.append(' ');
						}
						removed.append(StringHelper.localeToString(l));
						break;
					case DEFAULT:
						break;
				}
			}

			// Handled after the loop so that the def locale's entry is already re-attached when
			// its parent is tested. If def has no attached entry, the default element stays
			// detached.
			Element e = map.get(null);
			if (e != null) {
				e.detach();
				Element strong;
				if (def == null) {
					if (this.getValueStatus(null) == ValueStatus.VALID) {
						e.removeAttribute("valid", ATomsNamespaceHelper.NAMESPACE);
						root.addContent(e);
					}
				} else {
					strong = map.get(def);
					if (strong != null && strong.getParent() != null) {
						copy(strong, e);
						e.removeAttribute("valid", ATomsNamespaceHelper.NAMESPACE);
						root.addContent(e);
					}
				}
			}

			if (removed == null) {
				root.removeAttribute("noTranslate", ATomsNamespaceHelper.NAMESPACE);
			} else {
				// Example: REMOVED states for fr and nl give noTranslate="fr nl", space separated
				// and in sorted order.
				root.setAttribute("noTranslate", removed.toString(), ATomsNamespaceHelper.NAMESPACE);
			}
		}

		@Override
		public void localeChanged(LocaleChangeEvent evt) {
			if (root == null) {
				return;
			} else if (Helper.equals(evt.getLocale(), language)) {
				return;
			}
			// The content is read while the old language is still current and set again once
			// language has changed, so the edit is stored in the old entry before the new one is
			// shown.
			item.getContent(true);
			language = evt.getLocale();
			item.setContent(root);
			check();
		}

		@Override
		public String getDisplayValue(Locale l) {
			if (map == null) {
				return null;
			}
			Element lang = map.get(l);
			if (lang == null) {
				return null;
			}
			String data = JDomHelper.getAllTexts(lang).trim();
			if (data.length() == 0) {
				return null;
			}
			// Longer texts are cut to 297 characters plus "...", 300 in total.
			if (data.length() > 300) {
				data = data.substring(0, 297) + "...";
			}
			return data;
		}

		@Override
		public ValueStatus getValueStatus(Locale l) {
			if (map == null) {
				return ValueStatus.REMOVED;
			}
			ValueStatus status;
			// A status looked up for the first time is cached: VALID for any key already in map,
			// REMOVED for an unknown null locale, DEFAULT otherwise.
			status = statuses.get(l);
			if (status == null) {
				if (map.containsKey(l)) {
					status = ValueStatus.VALID;
				} else if (l == null) {
					status = ValueStatus.REMOVED;
				} else {
					status = ValueStatus.DEFAULT;
				}
				statuses.put(l, status);
			}
			return status;
		}

		@Override
		public void setValueStatus(Locale l, ValueStatus state) {
			if (map == null) {
				return;
			}
			Element lang = map.get(l);
			if (lang == null) {
				return;
			}

			// Marking VALID is refused, with a message, when validation is allowed for l and the
			// item reports invalid content; the status is then left unchanged.
			if (state == ValueStatus.VALID) {
				LocaleChooserGroup lcgroup = getLocaleChooserGroup();
				if (lcgroup != null && lcgroup.isValidationAllowed(l)) {
					if (!item.isComponentValid()) {
						JOptionPane.showMessageDialog(item.getComponent(), I18n.AToms.tr("Contenu manquant ou incorrect, ce contenu ne peut pas être validé."));
						return;
					}
				}
			}

			statuses.put(l, state);
			item.setEnabled(state);
		}
	}

	private static class CopyButton extends JButton {
		private final LocaleChooserGroup lcgroup;

		private CopyButton(LocaleChooserGroup lcgroup) {
			super(I18n.AToms.tr("Copie"), ToolkitHelper.getIcon("images/32x32/locate.png"));
			this.lcgroup = lcgroup;
			this.setToolTipText(I18n.AToms.tr("Copier les traductions de la langue en cours vers une autre langue"));
			this.enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		}

		@Override
		public void processMouseEvent(MouseEvent evt) {
			// Only clicks open the dialog; other mouse events return without any handling.
			if (evt.getID() != MouseEvent.MOUSE_CLICKED) {
				return;
			}

			Locale[] locales = lcgroup.getLocales();
			List<Pair<Locale>> list = new ArrayList<Pair<Locale>>(locales.length - 1);
			for (int i = 0; i < locales.length; i++) {
				if (!Helper.equals(locales[i], lcgroup.getCurrentLocale())) {
					list.add(new Pair<Locale>(locales[i], locales[i] == null ? DEFAULT_LONG : StringHelper.localeToString(locales[i])));
				}
			}

			Pair<Locale> p = (Pair<Locale>) JOptionPane.showInputDialog(this, I18n.AToms.tr("Choisissez la langue de destination :"),
							I18n.AToms.tr("Copie des traductions"), JOptionPane.QUESTION_MESSAGE, null, list.toArray(), null);

			if (p == null) {
				return;
			}

			// manquant is set when any border has no content for the target (REMOVED or DEFAULT),
			// and existant when any border has content there (VALID or INVALID).
			boolean manquant = false;
			boolean existant = false;
			LocaleBorder[] borders = lcgroup.getAllBorders();
			for (int i = 0; i < borders.length; i++) {
				if (borders[i] instanceof TranslateBorder) {
					switch (((TranslateBorder) borders[i]).translatedItem.getValueStatus(p.object)) {
						case REMOVED:
						case DEFAULT:
							manquant = true;
							continue;
						case INVALID:
						case VALID:
							existant = true;
							continue;
					}
				}
			}

			boolean remplacer = true;
			if (existant) {
				final Object[] options;
				String message;
				if (manquant) {
					options = new Object[3];
					options[0] = I18n.AToms.tr("Remplacer les contenus existants");
					options[1] = I18n.AToms.tr("Copier les contenus manquants");
					options[2] = I18n.AToms.tr("Annuler");

					message = I18n.AToms.tr("Certains contenus sont déjà présents pour la langue {0}.\nVous pouvez copier uniquement les contenus qui ne sont pas présents, ou remplacer également les contenus déjà présents.\nQue voulez-vous faire?", p.object);
				} else {
					options = new Object[2];
					options[0] = I18n.AToms.tr("Remplacer les contenus existants");
					options[1] = I18n.AToms.tr("Annuler");

					message = I18n.AToms.tr("Les contenus sont déjà présents pour la langue {0}.\nVoulez-vous les remplacer par les contenus de cette langue?", p.object);
				}
				// The option index decides the outcome: 0 (YES_OPTION) replaces everything, and 1
				// (NO_OPTION) copies only missing content when there is some, otherwise it is
				// Cancel; closing the dialog also cancels.
				switch (JOptionPane.showOptionDialog(this, message, I18n.AToms.tr("Remplacer les contenus"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1])) {
					case JOptionPane.YES_OPTION:
						remplacer = true;
						break;
					case JOptionPane.NO_OPTION:
						// sans contenus manquants, le second choix est "Annuler"
						if (!manquant) {
							return;
						}
						remplacer = false;
						break;
					default:
						return;
				}
			}
			for (int i = 0; i < borders.length; i++) {
				if (borders[i] instanceof TranslateBorder) {
					// In missing-only mode, borders whose target already has content are skipped.
					if (!remplacer) {
						switch (((TranslateBorder) borders[i]).translatedItem.getValueStatus(p.object)) {
							case INVALID:
							case VALID:
								continue;
						}
					}
					((TranslateBorder) borders[i]).copyTo(p.object);
				}
			}

			LocaleChangeListener[] listeners = lcgroup.getAllListeners();
			for (int i = 0; i < listeners.length; i++) {
				if (listeners[i] instanceof AutoTable) {
					((AutoTable) listeners[i]).copyTo(p.object);
				}
			}
		}
	}

	/**
	 *
	 * @return the JButton which can be used to call the copy feature or null
	 * if you have no LocaleBorders in your current editor
	 */
	static JButton getCopyButton(SwingEditor editor) {
		// Passes false, so no group is created here; without one, no button is made.
		LocaleChooserGroup lcgroup = editor.getLocaleChooserGroup(false);
		if (lcgroup == null) {
			return null;
		}
		JButton button = (JButton) editor.getClientProperty(BUTTON_PROPERTY);
		if (button != null) {
			return button;
		}
		button = new CopyButton(lcgroup);
		editor.putClientProperty(BUTTON_PROPERTY, button);
		return button;
	}
}
