/*
 * Builds a registry of metadata names and their rules once, when the class loads, by reflecting
 * over the public static final String constants of the nested cat, form, doc, type and atoms
 * classes and reading their runtime annotations. The static block runs getMetas for each class,
 * which fills shared static maps keyed by class plus name (predefined values, rights, info text,
 * compiled regexes, uniqueness) or by name alone (inherited category names, type restrictions,
 * unique-by-type and non-indexed names). Most public lookups try the exact name first, then fall
 * back to the part before the first colon, so DESCRIPTION_TEXT:fr gets the rules of
 * DESCRIPTION_TEXT. check, shouldIndex and the isValidMeta methods combine several maps into one
 * answer. The maps are written only by getMetas during class initialization and are only read
 * afterwards.
 */
package be.belvino.util;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * La classe qui va nous donner des infos sur les valeurs definies par les Meta.
 */
public final class MetaHelper {

	/**
	 * Keyed by owning class plus exact constant value; getMetas guarantees each stored array is
	 * non-empty and holds no null. An empty-string entry turns the list into suggestions: check
	 * then lets unlisted values through to the regex instead of rejecting them.
	 */
	private static final Map<Key, String[]> PREFINED_VALUES = new HashMap<Key, String[]>();
	/**
	 * Only names carrying a RightToModify annotation get an entry; every other name falls back to
	 * MANAGE in getRightToModify.
	 */
	private static final Map<Key, Meta.RIGHT_LEVEL> RIGHT_TO_MODIFY = new HashMap<Key, Meta.RIGHT_LEVEL>();
	/**
	 * Only names carrying a RightToRead annotation get an entry; getRightToRead falls back to
	 * READ, and shouldIndexName scans the doc entries here to decide indexing.
	 */
	private static final Map<Key, Meta.RIGHT_LEVEL> RIGHT_TO_READ = new HashMap<Key, Meta.RIGHT_LEVEL>();
	private static final Map<Key, String> INFOS = new HashMap<Key, String>();
	/**
	 * Patterns are compiled once in getMetas, so a malformed regex annotation fails during class
	 * initialization rather than on the first check call.
	 */
	private static final Map<Key, Pattern> REGEX = new HashMap<Key, Pattern>();
	/**
	 * Keyed by name alone and filled only from cat fields annotated Herited; read by
	 * cat.isHerited.
	 */
	private static final Set<String> HERITED_CAT_METAS = new HashSet<String>();
	/**
	 * Maps a doc name to the document types allowed to carry it, from its Types annotation; a name
	 * without an entry is allowed on every type.
	 */
	private static final Map<String, Set<String>> RESTRICTED_DOC_METAS = new HashMap<String, Set<String>>();
	/**
	 * Same as the doc map but for type names; read by type.isValidMeta.
	 */
	private static final Map<String, Set<String>> RESTRICTED_TYPE_METAS = new HashMap<String, Set<String>>();
	/**
	 * Holds names marked Unique and also doc names marked UniqueByType, so isUnique is true for
	 * both.
	 */
	private static final Set<Key> UNIQUES = new HashSet<Key>();
	/**
	 * Keyed by name alone, without the owning class, and filled only from doc fields marked
	 * UniqueByType.
	 */
	private static final Set<String> UNIQUES_BY_TYPE = new HashSet<String>();
	/**
	 * Names from doc fields marked NotIndexed; shouldIndexName rejects them, and shouldIndex also
	 * rejects any suffixed name whose prefix is here.
	 */
	private static final Set<String> NOT_INDEXED = new HashSet<String>();

	/**
	 * Must stay identical to the literal inside UNIQUE_META_EXCEPTION_PATTERN, since messages
	 * built with this prefix are parsed back with that pattern.
	 */
	public static final String UNIQUE_META_EXCEPTION_PREFIX = "#UNIQUE_META:";
	/**
	 * Captures three groups after the prefix: text up to the next colon, text up to the first '=',
	 * then the rest. For "x #UNIQUE_META:doc:OWNER=bob" the groups are "doc", "OWNER" and "bob".
	 * The leading ".*" is greedy, so the last occurrence of the prefix wins, and since '.' does
	 * not match line breaks by default, matches() fails on a message that spans several lines.
	 */
	public static final Pattern UNIQUE_META_EXCEPTION_PATTERN = Pattern.compile(".*#UNIQUE_META:([^:]*):([^=]+)=(.*)");

	/**
	 * Returns the array held in the map itself, not a copy, or null when neither the exact name
	 * nor its prefix has a Values annotation.
	 */
	public static String[] getPredefinedValues(Class<? extends Meta> cl, String m) {
		if ((m == null) || (m.length() == 0))
			return null;
		String[] res = PREFINED_VALUES.get(new Key(cl, m));
		if (res != null)
			return res;
		// Only the first colon counts: "A:B:C" falls back to "A". A name starting with a colon
		// (pos1 == 0) or without one gets no fallback.
		int pos1 = m.indexOf(':');
		if (pos1 <= 0)
			return null;
		return PREFINED_VALUES.get(new Key(cl, m.substring(0, pos1)));
	}

	/**
	 * Same exact-then-prefix lookup as getPredefinedValues, returning the Info text or null.
	 */
	public static String getInfo(Class<? extends Meta> cl, String m) {
		if ((m == null) || (m.length() == 0))
			return null;
		String res = INFOS.get(new Key(cl, m));
		if (res != null)
			return res;
		int pos1 = m.indexOf(':');
		if (pos1 <= 0)
			return null;

		return INFOS.get(new Key(cl, m.substring(0, pos1)));
	}

	/**
	 * Same exact-then-prefix lookup, returning the compiled Pattern or null; check treats null as
	 * "no format constraint".
	 */
	public static Pattern getRegex(Class<? extends Meta> cl, String m) {
		if ((m == null) || (m.length() == 0))
			return null;
		Pattern res = REGEX.get(new Key(cl, m));
		if (res != null)
			return res;
		int pos1 = m.indexOf(':');
		if (pos1 <= 0)
			return null;

		return REGEX.get(new Key(cl, m.substring(0, pos1)));
	}

	/**
	 * Falls back to MANAGE whenever the name is null, empty, or neither it nor its prefix is
	 * annotated. For example getRightToModify(type.class, "STORE_META_LAST:OTHER") misses the
	 * exact key, finds the STORE_META_LAST prefix and returns ADMIN, while cat.DESCRIPTION_TEXT +
	 * ":fr" yields WRITE.
	 */
	public static Meta.RIGHT_LEVEL getRightToModify(Class<? extends Meta> cl, String m) {
		if ((m == null) || (m.length() == 0))
			return Meta.RIGHT_LEVEL.MANAGE;
		Meta.RIGHT_LEVEL res = RIGHT_TO_MODIFY.get(new Key(cl, m));
		if (res != null)
			return res;
		int pos1 = m.indexOf(':');
		if (pos1 <= 0)
			return Meta.RIGHT_LEVEL.MANAGE;
		Meta.RIGHT_LEVEL res2 = RIGHT_TO_MODIFY.get(new Key(cl, m.substring(0, pos1)));
		if (res2 != null)
			return res2;
		return Meta.RIGHT_LEVEL.MANAGE;
	}

	/**
	 * The default differs by case: a null or empty name yields MANAGE, while an unannotated name
	 * yields READ. getRightToRead(atoms.class, "CRYPTO_KEY") returns ADMIN, and
	 * getRightToRead(atoms.class, "MODULE_NAME") returns READ.
	 */
	public static Meta.RIGHT_LEVEL getRightToRead(Class<? extends Meta> cl, String m) {
		if ((m == null) || (m.length() == 0))
			return Meta.RIGHT_LEVEL.MANAGE;
		Meta.RIGHT_LEVEL res = RIGHT_TO_READ.get(new Key(cl, m));
		if (res != null)
			return res;
		int pos1 = m.indexOf(':');
		if (pos1 <= 0)
			return Meta.RIGHT_LEVEL.READ;
		Meta.RIGHT_LEVEL res2 = RIGHT_TO_READ.get(new Key(cl, m.substring(0, pos1)));
		if (res2 != null)
			return res2;
		return Meta.RIGHT_LEVEL.READ;
	}

	/**
	 * Methode qui permet de verifier qu'un tuple meta / valeur est valide.
	 * On verifie d'abord la presence dans les valeurs predefinies, puis si des expressions regulieres
	 * sont definies on verifie que la valeur matche bien l'expression.
	 * 
	 * @return false si la methode detecte une erreur dans le couple methode/valeur.
	 */
	public static boolean check(Class<? extends Meta> cl, String m, String v) {
		// An empty or null name can never be valid, whatever the value.
		if ((m == null) || (m.length() == 0))
			return false;
		// Rejects names with leading or trailing whitespace, such as " OWNER", so they cannot slip
		// past the exact-key lookups.
		if (!m.trim().equals(m))
			return false;
		// A null value is checked as the empty string, both against the list and against the
		// regex.
		if (v == null)
			v = "";
		// The list lookup goes through getPredefinedValues, so "SEARCH:x" for cat uses the SEARCH
		// list through the prefix fallback.
		String[] pv = getPredefinedValues(cl, m);
		if (pv != null) {
			boolean emptyOk = false;
			// A value equal to any non-empty listed entry is accepted at once, skipping the regex.
			// An empty entry only records that unlisted values may still be tried against the
			// regex.
			for (int i = 0; i < pv.length; i++) {
				if (pv[i].length() == 0)
					emptyOk = true;
				else if (pv[i].equals(v))
					return true;
			}
			// With no empty entry the list is closed: for cat.COMPUTE_SIMPLE_NAME only "auto" and
			// "manual" pass. For cat.RIGHT_VIEW_CLASS, which lists "", the value "a.b.MyView" is
			// not listed but goes on to JAVA_CLASS_REGEX and matches.
			if (!emptyOk)
				return false;
		}
		// ICI, on sait que le champ est libre !
		Pattern p = getRegex(cl, m);
		// No regex means any value is accepted here, including when an empty list entry opened the
		// list. For doc.MAPPING_FS_TEMPORARY, with values "" and "true" and no regex, every value
		// passes.
		if (p == null)
			return true;
		// matches() requires the whole value to match. For atoms.MM_DEFAULT_QUALITY, "20" is
		// listed and accepted directly, "25" matches [1-9][0-9]? and is accepted, and "100" is
		// rejected.
		return p.matcher(v).matches();
	}

	/**
	 * Exact key only, with no colon fallback: "MAPPING_FS_FILENAME:x" for doc returns false even
	 * though MAPPING_FS_FILENAME is unique.
	 */
	public static boolean isUnique(Class<? extends Meta> cl, String m) {
		if ((m == null) || (m.length() == 0))
			return false;
		return UNIQUES.contains(new Key(cl, m));
	}

	/**
	 * Looks up the name without any class, so a cat or type constant with the same string as a
	 * UniqueByType doc name would also return true.
	 */
	public static boolean isUniqueByType(String m) {
		if ((m == null) || (m.length() == 0))
			return false;
		return UNIQUES_BY_TYPE.contains(m);
	}

	/**
	 * The STORE_META_LAST and STORE_META_CURRENT tests are plain startsWith, so any name beginning
	 * with those letters is excluded, with or without a colon after them.
	 */
	public static boolean shouldIndex(String m) {
		// ne jamais indexer pour les metas commencant par STORE_META_LAST ou
		// STORE_META_CURRENT !
		if ((m == null) || (m.length() == 0) || m.startsWith(type.STORE_META_LAST)
				|| m.startsWith(type.STORE_META_CURRENT))
			return false;
		if (!shouldIndexName(m)) return false;
		// si la partie avant les ':' ne doit pas etre intexee, alors ne pas intexter le champ complet !
		int pos1 = m.indexOf(':');
		// The full name and its prefix must both pass. For "VIEWS:fr" the full name is not in
		// NOT_INDEXED, but the prefix VIEWS is, so the field is not indexed.
		if (pos1 > 0) {
			return shouldIndexName(m.substring(0, pos1));
		}
		return true;
	}

	/**
	 * Decides from the name alone; read rights are looked up only among doc entries, whatever
	 * class the name came from.
	 */
	private static boolean shouldIndexName(String m) {
		if ((m == null) || (m.length() == 0))
			return false;
		// A NotIndexed doc name is excluded before its read rights are even looked at.
		if (NOT_INDEXED.contains(m))
			return false;
		// si ce n'est pas lisible public, ne pas l'indexer
		for (Map.Entry<Key, Meta.RIGHT_LEVEL> entry : RIGHT_TO_READ.entrySet()) {
			// The loop scans every read-right entry on each call, since RIGHT_TO_READ is keyed by
			// class plus name and cannot be looked up by name only here.
			Key k = entry.getKey();
			// Comparing the class by identity is enough, because doc.class is a single Class
			// object.
			if ((k.cl == doc.class) && k.meta.equals(m)) {
				// verifier le right-to-read
				Meta.RIGHT_LEVEL rl = entry.getValue();
				// Only ANYONE and READ count as publicly readable; doc.HYBRID_GENERATED_METAS,
				// readable only by ADMIN, is therefore not indexed.
				if (rl != Meta.RIGHT_LEVEL.ANYONE && rl != Meta.RIGHT_LEVEL.READ)
					return false;
				// At most one entry can match, since keys are unique per class and name, so
				// stopping here changes nothing but speed.
				break;
			}
		}
		// A doc name without a RightToRead annotation, or a name not declared at all, is indexed.
		return true;
	}

	/**
	 * Map key pairing the owning class with a name, so the same string, such as SIMPLE_NAME in cat
	 * and doc, can carry different rules per class.
	 */
	private static final class Key {
		private final Class<? extends Meta> cl;
		private final String meta;

		/**
		 * Callers must pass a non-null class and name: hashCode and equals dereference both, and
		 * every public lookup already returns early on a null or empty name.
		 */
		Key(Class<? extends Meta> cl, String meta) {
			this.cl = cl;
			this.meta = meta;
		}

		@Override
		public int hashCode() {
			// Mixes the class hash, scaled by a constant multiplier, with the name hash by XOR, so
			// the same name under two classes usually lands in different buckets.
			return ((cl.hashCode()) * 104723) ^ meta.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Key))
				return false;
			Key k = (Key) o;
			// Classes are compared by identity and names by content, matching the fields used in
			// hashCode.
			return (k.cl == cl) && k.meta.equals(meta);
		}
	}

	/**
	 * Returns the set of all constant values of the class and, as a side effect, records each
	 * annotated rule into the shared static maps; it must run once per class, from the static
	 * block.
	 */
	private static Set<String> getMetas(Class<? extends Meta> cl) {
		Set<String> metas = new HashSet<String>();
		// getFields returns only public fields, including inherited ones; Meta declares none, so
		// only the subclass's own constants are seen.
		for (Field field : cl.getFields()) {
			int modifiers = field.getModifiers();
			// Non-constant or non-public fields are skipped, so helpers such as the int
			// TEMPLATE_STATUS_* flags never become names.
			if (!Modifier.isPublic(modifiers) || !Modifier.isStatic(modifiers) || !Modifier.isFinal(modifiers))
				continue;
			// si ce n'est pas une string, ce n'est pas une meta pour nous.
			if (!String.class.equals(field.getType()))
				continue;
			String key = null;
			try {
				// Static fields are read with a null target; the stored value, not the field name,
				// becomes the meta name.
				key = (String) field.get(null);
			} catch (Exception e) {
				// A field that cannot be read is reported and skipped, so its name gets no rules
				// at all.
				e.printStackTrace();
				continue;
			}
			// Every String constant is added here, even one without annotations, such as
			// form.REMOTE_VALIDATION.
			metas.add(key);
			// Only cat fields are checked for Herited; the annotation is ignored elsewhere.
			if ((cl == cat.class) && null != field.getAnnotation(cat.Herited.class))
				HERITED_CAT_METAS.add(key);
			// Types is read only for doc and type fields; on cat, form or atoms fields it would be
			// ignored.
			if ((cl == doc.class) || (cl == type.class)) {
				Meta.Types metaTypes = field.getAnnotation(Meta.Types.class);
				if (metaTypes != null) {
					String[] types = metaTypes.types();
					// A Types annotation with an empty array leaves the name unrestricted, like
					// having no annotation.
					if ((types != null) && (types.length > 0)) {
						Set<String> s = new HashSet<String>(Arrays.asList(types));
						if (cl == doc.class)
							RESTRICTED_DOC_METAS.put(key, s);
						else if (cl == type.class)
							RESTRICTED_TYPE_METAS.put(key, s);
					}
				}
			}
			// The same key object is reused for every per-class map filled below.
			Key k = new Key(cl, key);

			Meta.Values metaValues = field.getAnnotation(Meta.Values.class);
			if (metaValues != null) {
				String[] values = metaValues.values();
				if (values != null) {
					// An empty Values array is refused by throwing inside class initialization,
					// which the JVM reports as ExceptionInInitializerError; MetaHelper is then
					// unusable, so such a declaration must be fixed before the code can run.
					if (values.length == 0)
						throw new IllegalStateException("la meta '" + key
								+ "' contient un tableau vide de valeurs pr\u00e9d\u00e9finies");
					for (int i = 0; i < values.length; i++) {
						// A null entry is refused the same way, which check relies on when it
						// calls pv[i].length().
						if (values[i] == null)
							throw new NullPointerException("la meta '" + key
									+ "' contient une valeur pr\u00e9d\u00e9finie nulle");
					}
					PREFINED_VALUES.put(k, values);
				}
			}

			Meta.RightToModify rightToModifyAnnotation = field.getAnnotation(Meta.RightToModify.class);
			if (rightToModifyAnnotation != null) {
				Meta.RIGHT_LEVEL right = rightToModifyAnnotation.right();
				// A null right leaves no entry, so the default from the getter applies.
				if (null != right)
					RIGHT_TO_MODIFY.put(k, right);
			}

			Meta.RightToRead rightToReadAnnotation = field.getAnnotation(Meta.RightToRead.class);
			if (rightToReadAnnotation != null) {
				Meta.RIGHT_LEVEL right = rightToReadAnnotation.right();
				if (null != right)
					RIGHT_TO_READ.put(k, right);
			}

			Meta.Info info = field.getAnnotation(Meta.Info.class);
			if (info != null) {
				INFOS.put(k, info.info());
			}
			Meta.Regex regex = field.getAnnotation(Meta.Regex.class);
			if (regex != null) {
				// The regex is compiled here, so an invalid expression also breaks class
				// initialization.
				REGEX.put(k, Pattern.compile(regex.regex()));
			}
			Meta.Unique is_unique = field.getAnnotation(Meta.Unique.class);
			if (is_unique != null)
				UNIQUES.add(k);
			if (cl == doc.class) {
				// UniqueByType is looked at only on doc fields; the name goes both into UNIQUES,
				// with its class, and into UNIQUES_BY_TYPE, without it.
				doc.UniqueByType unique_by_type = field.getAnnotation(doc.UniqueByType.class);
				if (unique_by_type != null) {
					UNIQUES.add(k);
					UNIQUES_BY_TYPE.add(key);
				}
				// NotIndexed also counts only on doc fields.
				if (null != field.getAnnotation(doc.NotIndexed.class))
					NOT_INDEXED.add(key);
			}
		}
		return metas;
	}

	/**
	 * Common base of the constant holders; the Class<? extends Meta> parameters restrict every
	 * lookup to these subclasses, and the annotations declared inside are the vocabulary getMetas
	 * reads.
	 */
	public static abstract class Meta {

		/**
		 * RUNTIME retention is required: getMetas reads these annotations through reflection, and
		 * with a shorter retention getAnnotation would return null and every map would stay empty.
		 */
		@Target(FIELD)
		@Retention(RUNTIME)
		@Documented
		public @interface Values {
			String[] values();
		}

		@Target(FIELD)
		@Retention(RUNTIME)
		@Documented
		public @interface Info {
			String info();
		}

		/**
		 * The shown code only compares these levels by identity, never by order; ANYONE and READ
		 * are the two levels shouldIndexName treats as public.
		 */
		public enum RIGHT_LEVEL {
			ANYONE, READ, WRITE, MANAGE, ADMIN, ATOMS
		}

		@Target(FIELD)
		@Retention(RUNTIME)
		@Documented
		public @interface RightToModify {
			RIGHT_LEVEL right();
		}

		@Target(FIELD)
		@Retention(RUNTIME)
		@Documented
		public @interface RightToRead {
			RIGHT_LEVEL right();
		}

		@Target(FIELD)
		@Retention(RUNTIME)
		@Documented
		public @interface Regex {
			String regex();
		}

		@Target(FIELD)
		@Retention(RUNTIME)
		@Documented
		public @interface Unique {
		}

		/**
		 * Lists document types allowed to carry the name; read only on doc and type fields, into
		 * the restricted maps used by isValidMeta.
		 */
		@Target(FIELD)
		@Retention(RUNTIME)
		@Documented
		public @interface Types {
			String[] types();
		}

	}

	/**
	 * This matches a dotted Java identifier in ASCII only. "be.belvino.Foo" and "Foo$1" match;
	 * "1Foo" does not.
	 */
	private static final String JAVA_CLASS_REGEX = "[a-zA-Z_$][a-zA-Z0-9_$]*(\\.[a-zA-Z_$][a-zA-Z0-9_$]*)*";
	private static final String URL_REGEX = "^([-+.a-z0-9]+://([^:@/]+(:[^:@/]+)?@)?([-_a-zA-Z0-9]+\\.)+[a-z]{2,5}(:\\d{1,5})?)?(/[^\\s?]*(\\?\\S*)?)?$";
	/**
	 * A type name starting with a letter, '_' or ':', followed by letters, digits, '-', ':', '_'
	 * or '.': "pageContent" matches, "1page" does not.
	 */
	private static final String DOCTYPE_REGEX = "[:_a-zA-Z]([-:_a-zA-Z0-9.])*";
	/**
	 * One or more letters, digits or any of - : _ . / < > @ |, with no spaces.
	 */
	private static final String ALIAS_REGEX = "[-:_a-zA-Z0-9./<>@|]+";
	/**
	 * A value is a run of characters other than '=', ';' and backslash, where a backslash escapes
	 * any single following character. So "a\;b" (backslash before the semicolon) is one value, and
	 * an unescaped ';' ends it.
	 */
	private static final String ENCODED_MAP_VALUE_REGEX = "[^=;\\\\]*(\\\\.[^=;\\\\]*)*";

	/**
	 * Each set holds every constant value of its class, annotated or not, wrapped read-only so
	 * callers cannot change it after loading.
	 */
	public static final Set<String> PREFINED_CAT_METAS;
	public static final Set<String> PREFINED_FORM_METAS;
	public static final Set<String> PREFINED_DOC_METAS;
	public static final Set<String> PREFINED_TYPE_METAS;
	public static final Set<String> PREFINED_ATOMS_METAS;

	static {
		// The static maps are declared higher up and therefore initialized before this block runs;
		// moving the block above them would make getMetas write into null maps.
		PREFINED_CAT_METAS = Collections.unmodifiableSet(getMetas(cat.class));
		PREFINED_FORM_METAS = Collections.unmodifiableSet(getMetas(form.class));
		PREFINED_DOC_METAS = Collections.unmodifiableSet(getMetas(doc.class));
		PREFINED_TYPE_METAS = Collections.unmodifiableSet(getMetas(type.class));
		PREFINED_ATOMS_METAS = Collections.unmodifiableSet(getMetas(atoms.class));

	}

	/**
	 * Category names; Herited marks the ones cat.isHerited reports.
	 */
	public static class cat extends Meta {

		/**
		 * Private constructors in these holders keep them from being instantiated; they only carry
		 * constants and static helpers.
		 */
		private cat() {
		}

		/**
		 * Recorded only by getMetas for cat fields, into the name-only set HERITED_CAT_METAS.
		 */
		@Target(FIELD)
		@Retention(RUNTIME)
		@Documented
		public @interface Herited {
		}

		@Herited
		@Info(info = "Liste séparée par ';' des Id ou alias de formulaires acceptés dans une catégorie")
		public static final String FORMS = "FORMS";

		@Info(info = "Nom simplifié")
		public static final String SIMPLE_NAME = "SIMPLE_NAME";

		/**
		 * No empty entry in the list, so check accepts only "auto" and "manual".
		 */
		@Values(values = { "auto", "manual" })
		@Info(info = "Indique comment le nom simplifié est construit")
		public static final String COMPUTE_SIMPLE_NAME = "COMPUTE_SIMPLE_NAME";

		@Values(values = { "normal", "always" })
		@Info(info = "Permet de forcer la recherche sur une catégorie")
		public static final String SEARCH = "SEARCH";

		@Info(info = "Icône 'expanded' sur mesure (URL relative au site web, ou 'jar:' suivi d'une image du classpath)")
		public static final String ICON_OPEN = "ICON_OPEN";

		@Info(info = "Icône 'not expanded' sur mesure (URL relative au site web, ou 'jar:' suivi d'une image du classpath)")
		public static final String ICON_CLOSED = "ICON_CLOSED";

		@Herited
		@Info(info = "Permet de spécifier une expression XPath utilisée pour trier les liens vers des documents")
		public static final String SORT_XPATH = "SORT_XPATH";

		@Herited
		@Values(values = { "false", "true" })
		@Info(info = "Permet de désactiver l'unicité des noms des éléments contenus dans une catégorie")
		public static final String ACCEPT_SAME_NAMES = "ACCEPT_SAME_NAMES";

		@Herited
		@Info(info = "Un identifiant (ou un alias) de fiche de type pageFragment ou pageFragments à utiliser par le portlet container")
		public static final String PORTLET_FRAGMENT = "PORTLET_FRAGMENT";

		/**
		 * Lists "" next to the default class, so any other dotted Java class name also passes
		 * through JAVA_CLASS_REGEX.
		 */
		@Herited
		@Values(values = { "be.belvino.xml.edit.module.DefaultViewXML", "" })
		@Info(info = "Le nom de la classe java utilisée pour afficher la zone de droite")
		@Regex(regex = JAVA_CLASS_REGEX)
		public static final String RIGHT_VIEW_CLASS = "RIGHT_VIEW_CLASS";

		@Info(info = "Permet de préciser qu'une catégorie gère la classification automatique")
		public static final String CLASSIFICATION = "CLASSIFICATION";

		@RightToModify(right = RIGHT_LEVEL.MANAGE)
		@Info(info = "Pour définir l'extension à utiliser")
		public static final String EXTENSION_FOR_URL = "EXTENSION_FOR_URL";

		/**
		 * Exactly two tokens without spaces or ';', separated by one ';', such as "alias;42".
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Pour définir le reporting à utilise à la place de la catégorie (alias;id_reporting)")
		@Regex(regex = "^[^\\s;]+;[^\\s;]+$")
		public static final String REPORTING = "REPORTING";

		/**
		 * Marked Unique without a colon fallback, so isUnique holds only for the bare name; the
		 * regex takes one or more characters from the listed URL-safe set.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Préfix pour le ShortURLFromMeta")
		@Herited
		@Unique
		@Regex(regex = "^[a-zA-Z0-9$.+!*'(),_%-]+$")
		public static final String SHORT_URL_PREFIX = "SHORT_URL_PREFIX";

		/**
		 * Requires a scheme, an optional user:password@ part, a host that is either a dotted name
		 * with a 2–5 letter lowercase top-level domain or localhost, an optional port of up to 5
		 * digits and an optional path; a query part is not accepted.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "URL de publication")
		@Regex(regex = "^[-+.a-z0-9]+://([^:@/]+(:[^:@/]+)?@)?((([-_a-zA-Z0-9]+\\.)+[a-z]{2,5})|localhost)(:\\d{1,5})?(/[^\\s?]*)?$")
		@Unique
		public static final String PUBLICATION = "PUBLICATION";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Expression rationnelle permettant de définir les hostnames acceptables comme alternatives à PUBLICATION")
		public static final String PUBLICATION_ALTERNATIVE_HOSTS = "PUBLICATION_ALTERNATIVE_HOSTS";

		/**
		 * Because the list includes "", an unlisted locale such as "pt-BR" is still accepted
		 * through the regex: lowercase language of two or more letters, optional uppercase region,
		 * then optional alphabetic variants.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Associe une locale à une catégorie de publication")
		@Values(values = { "", "fr", "nl", "en", "de" })
		@Regex(regex = "[a-z]{2,}(-[A-Z]{2,}(-\\p{Alpha}+)*)?")
		@Herited
		public static final String PUBLICATION_LANGUAGE = "PUBLICATION_LANGUAGE";

		/**
		 * The single listed value and no empty entry mean only "true" passes check.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Marque une catégorie contenant des destinataires pour le mailing")
		@Values(values = "true")
		public static final String MAILING_RECIPIENTS = "MAILING_RECIPIENTS";

		/**
		 * A ';'-separated list of key=value pairs whose keys come from the fixed set; for example
		 * "name=Title;width=120" matches, and "color=red" does not.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Les colonnes personnalisées")
		@Regex(regex = "(name|tag|type|width|multi|editable)=" + ENCODED_MAP_VALUE_REGEX
				+ "(;(name|tag|type|width|multi|editable)=" + ENCODED_MAP_VALUE_REGEX + ")*")
		@Herited
		public static final String COLUMNS = "COLUMNS";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Les critères de recherche")
		@Regex(regex = "(name|tag|values|advanced)=" + ENCODED_MAP_VALUE_REGEX + "(;(name|tag|values|advanced)="
				+ ENCODED_MAP_VALUE_REGEX + ")*")
		@Herited
		public static final String SEARCH_FIELDS = "SEARCH_FIELDS";

		/**
		 * Comma-separated locales, each in the same form as PUBLICATION_LANGUAGE; a trailing comma
		 * or an empty string fails.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Liste de locales non détectées à partir du navigateur, séparées par des virgules")
		@Regex(regex = "([a-z]{2,}(-[A-Z]{2,}(-\\p{Alpha}+)*)?)(,([a-z]{2,}(-[A-Z]{2,}(-\\p{Alpha}+)*)?))*")
		@Herited
		public static final String EXCLUDED_BROWSER_LOCALES = "EXCLUDED_BROWSER_LOCALES";

		/**
		 * Readable at READ and editable at WRITE; cat names are not consulted by shouldIndexName,
		 * which checks only doc rights.
		 */
		@RightToRead(right = RIGHT_LEVEL.READ)
		@RightToModify(right = RIGHT_LEVEL.WRITE)
		@Info(info = "Texte de description longue (par langue)")
		public static final String DESCRIPTION_TEXT = "DESCRIPTION_TEXT";

		@RightToRead(right = RIGHT_LEVEL.READ)
		@RightToModify(right = RIGHT_LEVEL.WRITE)
		@Info(info = "Texte HTML de description longue (par langue)")
		public static final String DESCRIPTION_HTML = "DESCRIPTION_HTML";

		@RightToRead(right = RIGHT_LEVEL.READ)
		@RightToModify(right = RIGHT_LEVEL.WRITE)
		@Info(info = "Identifiant d'un fichier image (idr:idf:name, par langue)")
		public static final String DESCRIPTION_ICON = "DESCRIPTION_ICON";

		/**
		 * A Java class name followed by optional comma-separated arguments, with further groups
		 * separated by ';'. For example "a.B,x,y;c.D" matches.
		 */
		private static final String CUSTOM_ACTION_REGEX = JAVA_CLASS_REGEX + "(,[^,;]*)*(;" + JAVA_CLASS_REGEX
				+ "(,[^,;]*)*)*";

		@RightToRead(right = RIGHT_LEVEL.READ)
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Liste, séparée par des points-virgules, de classes qui implémentent be.belvino.xml.edit.module.CustomAction")
		@Regex(regex = CUSTOM_ACTION_REGEX)
		public static final String CUSTOM_CLIENT_ACTION = "CUSTOM_CLIENT_ACTION";

		/**
		 * The leading "|" adds an empty alternative to the whole pattern, so the empty string
		 * passes here, unlike the non-inherited variant.
		 */
		@RightToRead(right = RIGHT_LEVEL.READ)
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Herited
		@Info(info = "Liste, séparée par des points-virgules, de classes qui implémentent be.belvino.xml.edit.module.CustomAction")
		@Regex(regex = "|" + CUSTOM_ACTION_REGEX)
		public static final String CUSTOM_CLIENT_ACTION_HERITED = "CUSTOM_CLIENT_ACTION_HERITED";

		/**
		 * Takes a full name and matches exactly, so "FORMS:x" is not reported as inherited even
		 * though FORMS is.
		 */
		public static boolean isHerited(String m) {
			return HERITED_CAT_METAS.contains(m);
		}

	}

	/**
	 * Form names are lowercase strings; all are registered even when unannotated, as with
	 * REMOTE_VALIDATION, which then has no rules and the default rights.
	 */
	public static class form extends Meta {

		private form() {
		}

		public static final String REMOTE_VALIDATION = "remote_validation";

		@Info(info = "Permet de spécifier une transformation XSL à faire juste après le chargement des données")
		public static final String TRANSFORM_AT_LOAD = "transform_at_load";

		@Info(info = "Permet de spécifier une transformation XSL à faire juste avant de sauver des données")
		public static final String TRANSFORM_AT_SAVE = "transform_at_save";

		@Info(info = "Permet de spécifier une url retournant le document à injecter dans un nouveau document créé")
		public static final String INITIAL_DOCUMENT = "initial_document";

		@Info(info = "Mettre à 'true' pour désactiver l'édition à partir des dialogues ajax")
		public static final String AJAX_READONLY_DIALOG = "ajax_readonly_dialog";

	}

	/**
	 * Document names; NotIndexed and UniqueByType apply only here, and Types entries feed
	 * doc.isValidMeta.
	 */
	public static class doc extends Meta {

		private doc() {
		}

		/**
		 * Read only for doc fields; the name goes into NOT_INDEXED for shouldIndex.
		 */
		@Target(FIELD)
		@Retention(RUNTIME)
		@Documented
		public @interface NotIndexed {
		}

		/**
		 * Marks a name that is unique per document type; getMetas records it in UNIQUES and
		 * UNIQUES_BY_TYPE.
		 */
		@Target(FIELD)
		@Retention(RUNTIME)
		@Documented
		public @interface UniqueByType {
		}

		/**
		 * Same string as cat.SIMPLE_NAME, but the class-keyed maps keep its rules apart.
		 */
		@RightToModify(right = RIGHT_LEVEL.MANAGE)
		@Info(info = "Nom simplifié")
		public static final String SIMPLE_NAME = "SIMPLE_NAME";

		@Values(values = { "auto", "manual" })
		@RightToModify(right = RIGHT_LEVEL.MANAGE)
		@Info(info = "Indique comment le nom simplifié est construit")
		public static final String COMPUTE_SIMPLE_NAME = "COMPUTE_SIMPLE_NAME";

		@RightToModify(right = RIGHT_LEVEL.MANAGE)
		@Info(info = "Permet de définir l'extension à utiliser")
		public static final String EXTENSION_FOR_URL = "EXTENSION_FOR_URL";

		/**
		 * Restricted by Types to documents of type swingForm; isValidMeta refuses it, and any
		 * "SWING_FORM_TAG:..." name, on other types.
		 */
		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "Tag du swingForm")
		@Types(types = "swingForm")
		public static final String SWING_FORM_TAG = "SWING_FORM_TAG";

		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "Différents usages du swingForm")
		@Types(types = "swingForm")
		public static final String SWING_FORM_USE = "SWING_FORM_USE";

		/**
		 * Semicolon-separated NAME=KIND pairs where NAME is Q plus digits or D plus word
		 * characters, such as "Q1=STRING;Dfoo=DATE_LONG"; the whole pattern is optional, so the
		 * empty string also matches.
		 */
		@RightToModify(right = RIGHT_LEVEL.WRITE)
		@Info(info = "Colonnes supplémentaires des statistiques du QCM, ne pas modifier directement.")
		@Regex(regex = "((Q\\d+|D\\w+)=(STRING|INTEGER|DOUBLE|DATE_LONG|DATE_SHORT)(;(Q\\d+|D\\w+)=(STRING|INTEGER|DOUBLE|DATE_LONG|DATE_SHORT))*)?")
		@NotIndexed
		public static final String QCM_ADDITIONNAL_COLUMNS = "QCM_ADDITIONNAL_COLUMNS";

		@RightToModify(right = RIGHT_LEVEL.WRITE)
		@Info(info = "Stocke le type d'une question de type \"infotype\"")
		public static final String QCM_INFO_TYPE = "QCM_INFO_TYPE";

		@RightToModify(right = RIGHT_LEVEL.WRITE)
		@Info(info = "Stocke les types ds séquences dans un document de séquence de questions")
		public static final String QCM_SEQUENCE_TYPE = "QCM_SEQUENCE_TYPE";

		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "Les classifications dont fait partie le document, séparées par des virgules")
		public static final String CLASSIFICATIONS = "CLASSIFICATIONS";

		/**
		 * Digits, a colon, then anything, such as "12:report.pdf"; Unique holds for the exact name
		 * only.
		 */
		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "Utilisé par le mapping FileSystem pour stocker le nom du fichier lié.")
		@Regex(regex = "\\d+:.*")
		@Unique
		public static final String MAPPING_FS_FILENAME = "MAPPING_FS_FILENAME";

		/**
		 * Listing "" with no regex leaves the value unconstrained in check, despite the two listed
		 * values.
		 */
		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "Document en cours de création.")
		@Values(values = { "", "true" })
		@NotIndexed
		public static final String MAPPING_FS_TEMPORARY = "MAPPING_FS_TEMPORARY";

		/**
		 * Closed list with no empty entry; Types limits the name to html documents.
		 */
		@Values(values = { "transitional", "strict", "frameset", "html5" })
		@RightToModify(right = RIGHT_LEVEL.MANAGE)
		@Info(info = "le doctype d'un template")
		@Types(types = "html")
		public static final String DOC_TYPE = "DOC_TYPE";

		/**
		 * Allowed only on stylesheet and swingForm documents; the value must be a type name in
		 * DOCTYPE_REGEX form.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Indique au module displayCurrent comment afficher le type de document donné.")
		@Regex(regex = DOCTYPE_REGEX)
		@Types(types = { "stylesheet", "swingForm" })
		@Unique
		public static final String MODULE_DISPLAYCURRENT_STYLESHEET = "MODULE_DISPLAYCURRENT_STYLESHEET";

		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "L'email de l'abonné pour le mailing")
		public static final String MAILING_EMAIL = "MAILING_EMAIL";

		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "Le prénom de l'abonné pour le mailing")
		public static final String MAILING_FIRST_NAME = "MAILING_FIRST_NAME";

		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "Le nom de l'abonné pour le mailing")
		public static final String MAILING_LAST_NAME = "MAILING_LAST_NAME";

		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "La locale de l'abonné pour le mailing")
		@Regex(regex = "[a-z]{2,}(-[A-Z]{2,}(-\\p{Alpha}+)*)?")
		public static final String MAILING_LANGUAGE = "MAILING_LANGUAGE";

		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "Les centres d'intérêt de l'abonné")
		public static final String MAILING_INTEREST = "MAILING_INTEREST";

		/**
		 * Accepts doc:ID, doc:ID:ID, cat:ID, mm:ID or mmf:ID with an optional "?UTM" suffix, or
		 * "url:" plus a lowercase scheme and a colon followed by anything, such as "doc:12:3?UTM".
		 */
		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Regex(regex = "(doc:\\d+(:\\d+)?|cat:\\d+|mm:\\d+|mmf:\\d+)(\\?UTM)?|url:[a-z]+:.*")
		@Types(types = "mailing-newsletter")
		@Info(info = "Lien pour les mailing envoyés")
		@NotIndexed
		public static final String MAILING_LINK = "MAILING_LINK";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Variable utilisateur pour l'envoit de mailing")
		public static final String MAILING_USER_VARIABLE = "MAILING_USERVAR";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Regex(regex = "\\d+")
		@Info(info = "Identifiant de la catégorie dans laquelle un abonné est en attente de validation")
		public static final String MAILING_VALIDATING_CATEGORY = "MAILING_VALIDATING_CATEGORY";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Regex(regex = "\\d+")
		@Info(info = "Identifiant de la catégorie dans laquelle un abonné en attente de validation doit être déplacé lorsqu'il est validé")
		public static final String MAILING_VALIDATED_CATEGORY = "MAILING_VALIDATED_CATEGORY";

		/**
		 * Closed list of "true" and "false", and only on documents of type user.
		 */
		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "'false' tant que l'utilisateur n'a pas confirmé son inscription")
		@Values(values = { "true", "false" })
		@Types(types = "user")
		public static final String USER_VALIDATED = "USER_VALIDATED";

		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "idu correspondant à la fiche")
		@Regex(regex = "\\d+")
		@Types(types = "user")
		public static final String IDU_LOGIN = "IDU_LOGIN";

		/**
		 * Each listed value is a sum of the flags described in the Info text and the
		 * TEMPLATE_STATUS_* constants: 35 = 32 + 2 + 1 and 5 = 4 + 1. The list has no empty entry
		 * and there is no regex, so any other sum is rejected by check.
		 */
		@RightToModify(right = RIGHT_LEVEL.MANAGE)
		@Values(values = { "35", "1", "2", "3", "5", "6", "7", "9", "10", "11", "13", "14", "15", "17", "18", "19",
				"21", "22", "23", "33", "34", "37", "38", "39" })
		@Info(info = "1=local, 2=hérité, 4=inactif, 8=mobile, 16=tablette, 32=tout device")
		@Types(types = { "html", "zone", "pageContent" })
		@NotIndexed
		public static final String TEMPLATE_STATUS = "TEMPLATE_STATUS";
		/**
		 * Bit values to combine with bitwise OR; they are int fields, so getMetas skips them and
		 * they never become names.
		 */
		public static final int TEMPLATE_STATUS_LOCAL = 1;
		public static final int TEMPLATE_STATUS_HERITED = 2;
		public static final int TEMPLATE_STATUS_INACTIVE = 4;
		public static final int TEMPLATE_STATUS_MOBILE = 8;
		public static final int TEMPLATE_STATUS_TABLET = 16;
		public static final int TEMPLATE_STATUS_ANY = 32;

		/**
		 * Between 1 and 10 digits.
		 */
		@RightToModify(right = RIGHT_LEVEL.WRITE)
		@Regex(regex = "[0-9]{1,10}")
		@Info(info = "Compteur de vues")
		@NotIndexed
		public static final String VIEWS = "VIEWS";

		/**
		 * The only UniqueByType field here; it is also restricted to documentTypeDefinition
		 * documents.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Associe une DTD à un type de document")
		@Types(types = { "documentTypeDefinition" })
		@UniqueByType
		public static final String DTD_FOR = "DTD_FOR";

		@RightToModify(right = RIGHT_LEVEL.MANAGE)
		@Info(info = "Exclure le document de l'import/export")
		@Values(values = { "false", "true" })
		public static final String IMEX_EXCLUDE = "IMEX_EXCLUDE";

		/**
		 * Between 3 and 60 printable ASCII characters.
		 */
		@RightToModify(right = RIGHT_LEVEL.MANAGE)
		@Info(info = "Login du propriétaire de la fiche")
		@Regex(regex = "^\\p{Print}{3,60}$")
		public static final String OWNER = "OWNER";

		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "Contient le décompte des traductions de la dernière version d'un document")
		@Regex(regex = "\\d+")
		@NotIndexed
		public static final String TRANSLATED_CONTENT_COUNT = "TRANSLATED_CONTENT_COUNT";

		@RightToModify(right = RIGHT_LEVEL.MANAGE)
		@Info(info = "La date de première publication du document")
		@Regex(regex = "\\d+")
		public static final String FIRST_PUBLICATION_DATE = "FIRST_PUBLICATION_DATE";

		@RightToModify(right = RIGHT_LEVEL.MANAGE)
		@Info(info = "La date de publication la plus récente du document")
		@Regex(regex = "\\d+")
		public static final String LAST_PUBLICATION_DATE = "LAST_PUBLICATION_DATE";

		/**
		 * ADMIN-only reading makes shouldIndexName exclude it from indexing.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@RightToRead(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Liste (séparée par des points-virgules) de noms de métas du document qui ont été créées par le mapping hybride")
		public static final String HYBRID_GENERATED_METAS = "HYBRID_GENERATED_METAS";


		/**
		 * Lookups use the string value "KEYWORD_FR", not the field name KEYWORDS_WORD_FR; the
		 * type.STORE_CURRENT_KEYWORDS_* constants are built from these values.
		 */
		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "Mot-clé (FR) pour le composant swingForm")
		public static final String KEYWORDS_WORD_FR = "KEYWORD_FR";

		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "Mot-clé (NL) pour le composant swingForm")
		public static final String KEYWORDS_WORD_NL = "KEYWORD_NL";

		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "Mot-clé (EN) pour le composant swingForm")
		public static final String KEYWORDS_WORD_EN = "KEYWORD_EN";

		/**
		 * The prefix before the first colon is checked first by a recursive call, which recurses
		 * only once because the prefix has no colon. For dt "html", "SWING_FORM_TAG:x" fails on
		 * the prefix, while an unrestricted name such as "OWNER" is valid on any type.
		 */
		public static boolean isValidMeta(String dt, String meta) {
			if ((meta == null) || (dt == null))
				return false;
			// le prefixe avant ':' doit aussi etre valide
			int pos1 = meta.indexOf(':');
			if (pos1 > 0) {
				if (!isValidMeta(dt, meta.substring(0, pos1)))
					return false;
			}
			// The full name is looked up as given; a suffixed name whose prefix passed has no
			// entry of its own and so ends up allowed.
			Set<String> types = RESTRICTED_DOC_METAS.get(meta);
			if (types == null)
				return true;
			return (types.contains(dt));
		}
	}

	/**
	 * Document-type names; composed constants such as STORE_LAST_MAILING_EMAIL are registered with
	 * their full "STORE_META_LAST:MAILING_EMAIL" value.
	 */
	public static class type extends Meta {

		private type() {
		}

		@Values(values = { "false", "true" })
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Ce type de document est aussi un folder")
		public static final String IS_FOLDER = "IS_FOLDER";

		/**
		 * The ANYONE read level is kept here, but shouldIndexName only reads doc entries, so it
		 * does not affect indexing of type names.
		 */
		@RightToModify(right = RIGHT_LEVEL.WRITE)
		@RightToRead(right = RIGHT_LEVEL.ANYONE)
		@Info(info = "xpath utilisé pour calculer le nom du document (utiliser éventuellement XPATH_NAME:fr,... )")
		public static final String XPATH_NAME = "XPATH_NAME";

		@RightToModify(right = RIGHT_LEVEL.WRITE)
		@RightToRead(right = RIGHT_LEVEL.ANYONE)
		@Info(info = "xpath utilisé pour calculer le nom du document dans toutes les locales définies (sauf la locale par défaut)")
		public static final String XPATH_NAME_ALL = "XPATH_NAME_ALL";

		/**
		 * Also used as a prefix: shouldIndex never indexes names starting with it, and
		 * getRightToModify gives ADMIN to any "STORE_META_LAST:..." name through the colon
		 * fallback.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Préfixe de métas calculées automatiquement sur la dernière version")
		public static final String STORE_META_LAST = "STORE_META_LAST";

		/**
		 * Built from compile-time constants, so the value is the literal
		 * "STORE_META_LAST:MAILING_EMAIL" and can be used in annotations and switch labels.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Stocker l'email pour les mailings depuis la dernière version")
		public static final String STORE_LAST_MAILING_EMAIL = STORE_META_LAST + ":" + doc.MAILING_EMAIL;

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Stocker le prénom pour les mailings depuis la dernière version")
		public static final String STORE_LAST_MAILING_FIRST_NAME = STORE_META_LAST + ":" + doc.MAILING_FIRST_NAME;

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Stocker le nom pour les mailings depuis la dernière version")
		public static final String STORE_LAST_MAILING_LAST_NAME = STORE_META_LAST + ":" + doc.MAILING_LAST_NAME;

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Stocker la langue pour les mailings depuis la dernière version")
		public static final String STORE_LAST_MAILING_LANGUAGE = STORE_META_LAST + ":" + doc.MAILING_LANGUAGE;

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Stocker les centres d'intérêt pour les mailings depuis la dernière version")
		public static final String STORE_LAST_MAILING_INTEREST = STORE_META_LAST + ":" + doc.MAILING_INTEREST;

		/**
		 * Plays the same prefix role as STORE_META_LAST for the current version, both for indexing
		 * and for rights.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Préfixe de métas calculées automatiquement sur la version courant")
		public static final String STORE_META_CURRENT = "STORE_META_CURRENT";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Stocker l'email pour les mailings depuis la version courante")
		public static final String STORE_CURRENT_MAILING_EMAIL = STORE_META_CURRENT + ":" + doc.MAILING_EMAIL;

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Stocker le prénom pour les mailings depuis la version courante")
		public static final String STORE_CURRENT_MAILING_FIRST_NAME = STORE_META_CURRENT + ":"
				+ doc.MAILING_FIRST_NAME;

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Stocker le nom pour les mailings depuis la version courante")
		public static final String STORE_CURRENT_MAILING_LAST_NAME = STORE_META_CURRENT + ":" + doc.MAILING_LAST_NAME;

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Stocker la langue pour les mailings depuis la version courante")
		public static final String STORE_CURRENT_MAILING_LANGUAGE = STORE_META_CURRENT + ":" + doc.MAILING_LANGUAGE;

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Stocker les centres d'intérêt pour les mailings depuis la dernière version")
		public static final String STORE_CURRENT_MAILING_INTEREST = STORE_META_CURRENT + ":" + doc.MAILING_INTEREST;

		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "Date en millisecondes de la dernière modification d'une fiche de ce type")
		public static final String MODIFIED = "MODIFIED";

		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "Date en millisecondes de la dernière indexation d'une fiche de ce type")
		public static final String INDEXED = "INDEXED";

		@RightToModify(right = RIGHT_LEVEL.MANAGE)
		@Info(info = "Permet de définir l'extension à utiliser")
		public static final String EXTENSION_FOR_URL = "EXTENSION_FOR_URL";

		@Values(values = { "false", "true" })
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Permet de déclencher le Workflow en quittant la fiche si on l'a modifiée")
		public static final String TRIGGER_WF = "TRIGGER_WF";

		/**
		 * A Java class name optionally followed by ';'-separated parameters of any other
		 * characters.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Permet de définir un éditeur spécial pour un type de document")
		@Regex(regex = JAVA_CLASS_REGEX + "(;[^;]*)*")
		public static final String XML_EDITOR = "XML_EDITOR";

		/**
		 * Uses URL_REGEX, so relative paths and the empty string are accepted as well as absolute
		 * URLs.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "URL de prévisualisation des fiches")
		@Regex(regex = URL_REGEX)
		public static final String PREVIEW = "PREVIEW";

		@Values(values = { "true", "false" })
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Bouton 'Imprimer' dans les formulaires")
		public static final String PRINT = "PRINT";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Expression XPATH utilisée par le mailing pour avoir une introduction pour les documents liés")
		public static final String MAILING_INTRO_XPATH = "MAILING_INTRO_XPATH";

		/**
		 * Types limits VERSION to config types when type.isValidMeta is used.
		 */
		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "N° de version du module")
		@Types(types = "config")
		public static final String VERSION = "VERSION";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "xpath donnant le champ résumé lucene (SUMMARY ou SUMMARY:fr,...)")
		public static final String SUMMARY = "SUMMARY";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Colonnes personnalisées")
		@Regex(regex = "(name|tag|type|width|multi|editable)=" + ENCODED_MAP_VALUE_REGEX
				+ "(;(name|tag|type|width|multi|editable)=" + ENCODED_MAP_VALUE_REGEX + ")*")
		public static final String COLUMNS = "COLUMNS";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Critères de recherche")
		@Regex(regex = "(name|tag|values|advanced)=" + ENCODED_MAP_VALUE_REGEX + "(;(name|tag|values|advanced)="
				+ ENCODED_MAP_VALUE_REGEX + ")*")
		public static final String SEARCH_FIELDS = "SEARCH_FIELDS";

		/**
		 * One or more type names in DOCTYPE_REGEX form separated by ';'.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Les types contenus dans les folders de ce type")
		@Regex(regex = DOCTYPE_REGEX + "(;" + DOCTYPE_REGEX + ")*")
		public static final String FOLDER_CONTENT = "FOLDER_CONTENT";


		/**
		 * Value is "STORE_META_CURRENT:KEYWORD_FR", which shouldIndex never indexes because of its
		 * prefix.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Stocker le mot-clé pour le composant KeyWords depuis la version courante")
		public static final String STORE_CURRENT_KEYWORDS_WORD_FR = STORE_META_CURRENT
				+ ":" + doc.KEYWORDS_WORD_FR;

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Stocker le mot-clé pour le composant KeyWords depuis la version courante")
		public static final String STORE_CURRENT_KEYWORDS_WORD_EN = STORE_META_CURRENT
				+ ":" + doc.KEYWORDS_WORD_EN;

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Stocker le mot-clé pour le composant KeyWords depuis la version courante")
		public static final String STORE_CURRENT_KEYWORDS_WORD_NL = STORE_META_CURRENT
				+ ":" + doc.KEYWORDS_WORD_NL;


		/**
		 * Same recursion as doc.isValidMeta, but against the type restriction map.
		 */
		public static boolean isValidMeta(String dt, String meta) {
			if ((meta == null) || (dt == null))
				return false;
			// le prefixe avant ':' doit aussi etre valide
			int pos1 = meta.indexOf(':');
			if (pos1 > 0) {
				if (!isValidMeta(dt, meta.substring(0, pos1)))
					return false;
			}
			Set<String> types = RESTRICTED_TYPE_METAS.get(meta);
			if (types == null)
				return true;
			return (types.contains(dt));
		}
	}

	/**
	 * Instance-level settings; most can only be modified at ADMIN level, schema versions only at
	 * ATOMS level.
	 */
	public static class atoms extends Meta {

		private atoms() {
		}

		/**
		 * One or more dotted Java class names separated by ';'.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Liste des modules d'export qui sont proposés")
		@Regex(regex = JAVA_CLASS_REGEX + "(;" + JAVA_CLASS_REGEX + ")*")
		public static final String EXPORT_MODULES = "EXPORT_MODULES";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Liste des modules d'import qui sont proposés")
		@Regex(regex = JAVA_CLASS_REGEX + "(;" + JAVA_CLASS_REGEX + ")*")
		public static final String IMPORT_MODULES = "IMPORT_MODULES";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Liste, séparée par des points-virgules, de types pour les conclusions de type message")
		public static final String QCM_CONCLUSION_MESSAGE_TYPES = "QCM_CONCLUSION_MESSAGE_TYPES";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Liste, séparée par des points-virgules, de types pour les conclusions de type message")
		public static final String QCM_QUESTION_INFO_TYPES = "QCM_QUESTION_INFO_TYPES";

		/**
		 * The list contains "", so unlisted qualities from 1 to 99 also pass the regex.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Qualité par défaut lors de l'ajout de médias")
		@Values(values = { "20", "10", "15", "30", "40", "50", "60", "" })
		@Regex(regex = "[1-9][0-9]?")
		public static final String MM_DEFAULT_QUALITY = "MM_DEFAULT_QUALITY";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Clé google map utilisée par le composant Geo")
		public static final String GOOGLE_MAPS_KEY = "GOOGLE_MAPS_KEY";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Thème jquery-ui utilisé par le module JQuery")
		@Values(values = { "Lightness", "-None-" })
		public static final String JQUERY_THEME = "JQUERY_THEME";

		/**
		 * Letters, digits, '-' or '_', with one or more anchors separated by ';'.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Une liste d'ancres, séparées par des points-virgules, définies globalement dans la page")
		@Regex(regex = "[\\p{Alnum}[-_]]+(;[\\p{Alnum}[-_]]+)*")
		public static final String LINK_GLOBAL_ANCHORS = "LINK_GLOBAL_ANCHORS";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Activer les formulaires v1 dans les liens HTML (nécessite ENABLE_V1_FORMS=true)")
		@Values(values = { "false", "true" })
		public static final String LINK_AUTOFORM = "LINK_AUTOFORM";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Filtre des types de fiches dans les liens dans les contenus HTML")
		@Regex(regex = DOCTYPE_REGEX + "(,"+DOCTYPE_REGEX+")*")
		public static final String LINK_XML_FILTER = "LINK_XML_FILTER";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Racines des liens de documents dans les contenus HTML")
		@Regex(regex = ALIAS_REGEX + "(,"+ALIAS_REGEX+")*")
		public static final String LINK_XML_TOP = "LINK_XML_TOP";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Filtre des liens de catégories dans les contenus HTML")
		@Regex(regex = DOCTYPE_REGEX + "(;"+ DOCTYPE_REGEX+")*")
		public static final String LINK_CAT_FILTER = "LINK_CAT_FILTER";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Racines des liens de catégories dans les contenus HTML")
		@Regex(regex = ALIAS_REGEX + "(;"+ALIAS_REGEX+")*")
		public static final String LINK_CAT_ROOTS = "LINK_CAT_ROOTS";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Indexer les PDF page par page")
		@Values(values = { "false", "true" })
		public static final String PDF_INDEX_PER_PAGE = "PDF_INDEX_PER_PAGE";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "URL de prévisualisation des fiches")
		@Regex(regex = URL_REGEX)
		public static final String PREVIEW = "PREVIEW";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Classe du module dans le menu outils")
		@Regex(regex = JAVA_CLASS_REGEX)
		public static final String MODULE_CLASS = "MODULE_CLASS";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Icône du module dans le menu outils")
		@Values(values = { "images/attribute.gif", "images/atoms.gif", "images/book.gif", "images/calcul.gif",
				"images/camera.gif", "images/caution.gif", "images/chain.gif", "images/computer.gif",
				"images/config.gif", "images/folder_closed.gif", "images/folder_opened.gif", "images/graph.gif",
				"images/hammer.gif", "images/info.gif", "images/magnify.gif", "images/translate.gif",
				"images/view.gif", "images/write.gif", "" })
		public static final String MODULE_ICON = "MODULE_ICON";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Nom du module dans le menu outils")
		public static final String MODULE_NAME = "MODULE_NAME";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Paramètres passés au constructeur du module, numéroté à partir de 0")
		public static final String MODULE_ARG = "MODULE_ARG";

		/**
		 * The listed value is accepted directly; others must be a positive integer without leading
		 * zeros.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Nombre maximum de résultats rendus par Lucene")
		@Values(values = { "5000", "" })
		@Regex(regex = "[1-9][0-9]*")
		public static final String MAX_SEARCH_RESULTS = "MAX_SEARCH_RESULTS";

		/**
		 * The list holds only the empty string, so no value is accepted from it directly; each
		 * goes to the regex, which takes a single identifier without dots, such as MyFilter.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Nom d'une classe java pour faire un filter spécial sur les requêtes")
		@Values(values = { "" })
		@Regex(regex = "[a-zA-Z_$][a-zA-Z0-9_$]*")
		public static final String REQUEST_SPECIAL_FILTER_CLASSNAME = "REQUEST_SPECIAL_FILTER_CLASSNAME";

		/**
		 * A positive integer without leading zeros, or exactly "0".
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@RightToRead(right = RIGHT_LEVEL.ANYONE)
		@Info(info = "Timeout (ms) pour la connection du ClientXML")
		@Values(values = { "60000", "" })
		@Regex(regex = "[1-9][0-9]*|0")
		public static final String CLIENT_XML_TIMEOUT = "CLIENT_XML_TIMEOUT";

		/**
		 * Still registered like any other constant: getFields returns deprecated fields too.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Langue non éditable et par défaut pour les traductions")
		@Values(values = { "", "fr", "nl", "en", "de" })
		@Regex(regex = "[a-z]{2,}(-[A-Z]{2,}(-\\p{Alpha}+)*)?")
		@Deprecated
		public static final String LOCK_LANG = "LOCK_LANG";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Values(values = { "", "fr", "nl", "en", "de" })
		@Info(info = "Langue par défaut")
		@Regex(regex = "[a-z]{2,}(-[A-Z]{2,}(-\\p{Alpha}+)*)?")
		public static final String DEF_LANGUAGE = "DEF_LANGUAGE";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Values(values = { "true", "false" })
		@Info(info = "La validation est requise pour les champs traduits")
		public static final String TRANSLATION_VALIDATION = "TRANSLATION_VALIDATION";

		/**
		 * Semicolon-separated locales, each optionally prefixed by ':', such as "fr;:nl-BE".
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@RightToRead(right = RIGHT_LEVEL.ANYONE)
		@Info(info = "Liste (séparée par des points-virgules) d'une ou plusieurs locales " +
				"pour lesquelles les contenus sont automatiquement validés")
		@Values(values = { "", "fr", "nl", "en", "de" })
		@Regex(regex = ":?[a-z]{2,}(-[A-Z]{2,}(-\\p{Alpha}+)*)?(;:?[a-z]{2,}(-[A-Z]{2,}(-\\p{Alpha}+)*)?)*")
		public static final String TRANSLATION_AUTO_VALIDATION = "TRANSLATION_AUTO_VALIDATION";

		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "Liste des modules instanciables disponibles")
		public static final String MODULES = "MODULES";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Values(values = { "false", "true" })
		@Info(info = "Pour préciser qu'un site est en développement")
		public static final String DEVELOPMENT_MODE = "DEVELOPMENT_MODE";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Values(values = { "false", "true" })
		@Info(info = "Utiliser la compression gzip (en général pas nécessaire car automatique)")
		public static final String SEND_GZIP = "SEND_GZIP";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Values(values = { "http://translation.vendor.example/servlet/WebService", "" })
		@Info(info = "URL du webservice de traductions atoms")
		public static final String TRANSLATION_WEBSERVICE = "TRANSLATION_WEBSERVICE";

		/**
		 * The listed default passes directly; other values need exactly one '@' with text on both
		 * sides.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Regex(regex = "[^@]+@[^@]+")
		@Values(values = { "noreply@vendor.example", "" })
		@Info(info = "Adresse email par défaut pour l'envoi de mail")
		public static final String DEFAULT_MAIL_FROM = "DEFAULT_MAIL_FROM";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Regex(regex = JAVA_CLASS_REGEX + "(;" + JAVA_CLASS_REGEX + ")*")
		@Info(info = "Une liste de classes, séparées par des points-virgules, à ajouter à celles proposées par l'éditeur de swingForm")
		public static final String SWINGFORM_EDITOR_CONTROLS = "SWINGFORM_EDITOR_CONTROLS";

		/**
		 * Listed entries, placeholders included, pass without the regex; unlisted values must be
		 * "DISABLE" or contain exactly one '@' with text on both sides.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Regex(regex = "[^@]+@[^@]+|DISABLE")
		@Info(info = "Adresse email de retour pour les mailings qui ne peuvent pas être délivrés")
		@Values(values = { "DISABLE", "[:idLog]_[:idMailing]@return.[:hostname]",
				"[:idLog]-[:hostname]@mailing.vendor.example", "" })
		public static final String MAILING_RETURN_PATH = "MAILING_RETURN_PATH";

		/**
		 * Read and modify both require ADMIN.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@RightToRead(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Une chaîne de caractère utilisée pour \"saler\" le hash calculé pour le retour de mail")
		public static final String MAILING_RETURNED_SALT = "MAILING_RETURNED_SALT";

		/**
		 * One or more key=value pairs separated by ';', with no '=' in keys and no ';' anywhere
		 * inside a pair.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@RightToRead(right = RIGHT_LEVEL.ADMIN)
		@Regex(regex = "[^;=]+=[^;]+(;[^;=]+=[^;]+)*")
		@Info(info = "Informations pour Activer le relevé des mails retournés")
		public static final String MAILING_RETURNED_STORE = "MAILING_RETURNED_STORE";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Regex(regex = "[^@]+@[^@]+")
		@Info(info="email de destination des warnings de désinscription")
		public static final String MAILING_UNREGISTER_WARNING = "MAILING_UNREGISTER_WARNING";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Values(values = { "Demande de désinscription du mailing", "" })
		@Info(info = "Sujet du mail de warning de désenregistrement")
		public static final String MAILING_UNREGISTER_WARNING_SUBJECT = "MAILING_UNREGISTER_WARNING_SUBJECT";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Values(values = { "L'abonné [:EMAIL] souhaite être désinscrit du mailing.\n\n" +
				"Il est présent dans la fiche [:NAME] ([ID])", "" })
		@Info(info = "Contenu du mail de warning de désenregistrement")
		public static final String MAILING_UNREGISTER_WARNING_MESSAGE = "MAILING_UNREGISTER_WARNING_MESSAGE";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "paramètres à ajouter aux URLs d'un mailing qui renvoient vers des docuemnts ou catégories")
		public static final String MAILING_INTERNAL_LINK_PARAMETERS = "MAILING_INTERNAL_LINK_PARAMETERS";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Liste des modules séparés par des ';' pour le gestionnaire de droits (ordre alphabétique)")
		public static final String MANAGER_MODULES = "MANAGER_MODULES";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Taille du résumé stocké dans lucene")
		@Values(values = { "200", "" })
		@Regex(regex = "[1-9][0-9]*")
		public static final String LUCENE_SUMMARY = "LUCENE_SUMMARY";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Expression rationnelle indiquant les champs à ne pas indexer")
		public static final String DO_NOT_INDEX = "DO_NOT_INDEX";

		/**
		 * Closed list with no empty entry: only the listed schema numbers pass check.
		 */
		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "Version de schéma de la base de données USER")
		@Values(values = { "0", "1", "2", "3" })
		public static final String DATABASE_USER_VERSION = "DATABASE_USER_VERSION";

		/**
		 * Same closed-list rule; "9" would be rejected.
		 */
		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "Version du schéma de la base de donnée XML")
		@Values(values = { "0", "1", "2", "3", "4", "5", "6", "7", "8" })
		public static final String DATABASE_XML_VERSION = "DATABASE_XML_VERSION";

		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "Version du schéma de la base de donnée des traductions")
		@Values(values = { "0", "1", "2", "3" })
		@Deprecated
		public static final String DATABASE_TRANSLATE_VERSION = "DATABASE_TRANSLATE_VERSION";

		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "Version du schéma de la base de donnée des traductions")
		@Values(values = { "0", "1", "2", "3" })
		public static final String DATABASE_TRANSLATOR_VERSION = "DATABASE_TRANSLATOR_VERSION";

		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "Version du schéma de la base de donnée des médias")
		@Values(values = { "0", "1", "2" })
		public static final String DATABASE_MM_VERSION = "DATABASE_MM_VERSION";

		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@Info(info = "Version du schéma de la base de donnée QCM")
		@Values(values = { "0", "1", "2", "3" })
		public static final String DATABASE_QCM_VERSION = "DATABASE_QCM_VERSION";

		/**
		 * Exactly 16 printable ASCII characters, readable and editable only at ADMIN level.
		 */
		@RightToRead(right = RIGHT_LEVEL.ADMIN)
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Clé de cryptage spécifique à l'instance, 16 caractères")
		@Regex(regex = "^\\p{Print}{16}$")
		public static final String CRYPTO_KEY = "CRYPTO_KEY";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Métas de catégories dont les valeurs doivent être uniques")
		public static final String UNIQUE_CATEGORY_METAS = "UNIQUE_CATEGORY_METAS";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Métas de documents dont les valeurs doivent être uniques")
		public static final String UNIQUE_DOCUMENT_METAS = "UNIQUE_DOCUMENT_METAS";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Métas de documents dont les valeurs doivent être uniques")
		public static final String UNIQUE_DOCUMENT_METAS_BY_TYPE = "UNIQUE_DOCUMENT_METAS_BY_TYPE";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "URL pour le site d'aide")
		@Values(values = { "http://www.vendor.example/",
				"http://help.product.example/xml/login_aide_fr.html?LOGIN=login&PASSWORD=pass", "" })
		@Regex(regex = URL_REGEX)
		public static final String HELP_URL = "HELP_URL";

		/**
		 * A single listed value and no empty entry, so check accepts that value and nothing else.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "L'URL du web serivce (par défaut : http://updatemodules.vendor.example")
		@Values(values = { "http://updatemodules.vendor.example/update" })
		public static final String URL_UPDATE_MODULES = "URL_UPDATE_MODULES";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@RightToRead(right = RIGHT_LEVEL.ANYONE)
		@Info(info = "La zone horaire à positionner pour le client")
		@Values(values = { "Europe/Paris", "" })
		public static final String CLIENT_TIME_ZONE = "CLIENT_TIME_ZONE";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@RightToRead(right = RIGHT_LEVEL.ANYONE)
		@Info(info = "URL relative au site courant de la CSS pour l'éditeur HTML")
		@Values(values = { "/styles/atoms.css", "" })
		public static final String STYLES_ATOMS_CSS = "STYLES_ATOMS_CSS";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Classe pour le drag'n'drop de médias, doit étendre be.belvino.repository.DropFilter")
		@Regex(regex = JAVA_CLASS_REGEX)
		public static final String MM_DROP_FILTER = "MM_DROP_FILTER";

		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@RightToRead(right = RIGHT_LEVEL.ANYONE)
		@Info(info = "La version du serveur")
		public static final String ATOMS_SERVER_VERSION = "ATOMS_SERVER_VERSION";

		@RightToModify(right = RIGHT_LEVEL.ATOMS)
		@RightToRead(right = RIGHT_LEVEL.ANYONE)
		@Info(info = "L'URL interne du serveur auquel on est connecté")
		public static final String ATOMS_SERVER_INTERNAL = "ATOMS_SERVER_INTERNAL";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "L'URL appelée par le module de newsletter pour générer le pré-contenu HTML")
		@Regex(regex = URL_REGEX)
		public static final String NEWSLETTER_BUILD_URL = "NEWSLETTER_BUILD_URL";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "Un look de newsletter")
		public static final String NEWSLETTER_LOOK = "NEWSLETTER_LOOK";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@Info(info = "désactiver les statistiques d'envoi de newsletter première version")
		@Values(values = { "false", "true" })
		public static final String NEWSLETTER_DISABLE_STATS = "NEWSLETTER_DISABLE_STATS";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@RightToRead(right = RIGHT_LEVEL.ANYONE)
		@Info(info= "Le nom du client pour le système de news AToms")
		public static final String NEWS_ATOMS_CLIENT = "NEWS_ATOMS_CLIENT";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@RightToRead(right = RIGHT_LEVEL.ANYONE)
		@Info(info= "L'URL de base du site où récupérer les news AToms")
		@Values(values={"http://www.vendor.example/", ""})
		public static final String NEWS_ATOMS_HOST = "NEWS_ATOMS_HOST";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@RightToRead(right = RIGHT_LEVEL.ANYONE)
		@Info(info = "Les bookmarks créés par défaut s'il n'en existe pas déjà. Exemple : Mes actualités,236;Config. modules,24")
		public static final String BOOKMARKS = "BOOKMARKS";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@RightToRead(right = RIGHT_LEVEL.ANYONE)
		@Info(info = "Les types de fiche que l'on ne veut pas voir dans l'interface (séparés par des ;) Par défaut : zone;html. Attention le site doit-être redémarré pour que la méta soit prise en compte.")
		@Values(values = { "zone;html", "" })
		public static final String EXCLUDED_TAGS = "EXCLUDED_TAGS";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@RightToRead(right = RIGHT_LEVEL.ANYONE)
		@Info(info = "Les liens vers des ressources MM sont pris en charge dans l'interface AToms")
		@Values(values={"false", "true"})
		public static final String MM_LINKS = "MM_LINKS";

		/**
		 * "0" is listed; any other value must be a positive integer without leading zeros.
		 */
		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@RightToRead(right = RIGHT_LEVEL.ANYONE)
		@Info(info = "Nombre maximum de tentatives de log (ou zéro pour désactiver)")
		@Values(values={"0", ""})
		@Regex(regex = "[1-9][0-9]*|0")
		public static final String MAX_BAD_LOGS = "MAX_BAD_LOGS";

		@RightToModify(right = RIGHT_LEVEL.WRITE)
		@RightToRead(right = RIGHT_LEVEL.READ)
		@Info(info = "Liste des urls utilisées dans l'onglet web")
		public static final String URLS_WEB_TOOL = "URLS_WEB_TOOL";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@RightToRead(right = RIGHT_LEVEL.ANYONE)
		@Info(info = "URL de redirection des modules dans le cas d'un contenu non trouvé")
		@Values(values = { "/", "" })
		public static final String NOT_FOUND = "NOT_FOUND";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@RightToRead(right = RIGHT_LEVEL.ANYONE)
		@Info(info = "Indique s'il faut activer les formulaires version 1")
		@Values(values = { "false", "true" })
		public static final String ENABLE_V1_FORMS = "ENABLE_V1_FORMS";

		@RightToModify(right = RIGHT_LEVEL.ADMIN)
		@RightToRead(right = RIGHT_LEVEL.ANYONE)
		@Info(info = "URL pour l'export spécifique")
		public static final String EXPORT_URL = "EXPORT_URL";

	}

	/**
	 * Private so the helper is never instantiated; all of its state and methods are static.
	 */
	private MetaHelper() {
	}
}
