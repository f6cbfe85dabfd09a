/*
 * Provides the translation entry point through the single static instance AToms, chosen when the
 * class loads. Unless the system property be.belvino.i18n.impl is exactly "client", it tries to
 * build I18nServer by reflection. If that class is missing or construction fails, it falls back to
 * I18nSimple. Each method forwards to the xnap-commons object from getI18n(), wrapping int counts
 * and totals into an Object array of format arguments.
 */
package be.belvino.atoms;

import java.text.MessageFormat;
import java.util.Locale;

public abstract class I18n {

    /**
     * AToms client localizations
     */

    public static final I18n AToms;

    static {
        // may choose simple or server from system property

        I18n l10n = null;

        // An unset property also takes this branch, so the server variant is tried by default.
        if (!"client".equals(System.getProperty("be.belvino.i18n.impl"))) {
            // default, unless client set explicitly
            try {
                // The assignment happens only after construction succeeds, so any exception leaves
                // l10n null and triggers the fallback; a missing class is ignored silently, while
                // other failures print a stack trace.
                l10n = (I18n) Class.forName("be.belvino.atoms.I18nServer").asSubclass(I18n.class)
                        .getDeclaredConstructor(String.class).newInstance("i18n.server.AToms");
            } catch (final ClassNotFoundException cnfex) {
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }

        if (l10n == null) {
            l10n = new I18nSimple("i18n.AToms");
        }

        AToms = l10n;
    }

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    I18n() {
    }

    abstract org.xnap.commons.i18n.I18n getI18n();

    public Locale getLocale() {
        return getI18n().getLocale();
    }

    /**
     * Returns its argument untranslated, so the call only marks a string while leaving it as
     * written.
     */
    public String marktr(final String s) {
        return s;
    }

    public String tr(final String s) {
        return getI18n().tr(s);
    }

    public String tr(final String s, final Object... args) {
        return getI18n().tr(s, args);
    }

    public String tr(final String s, final int count) {
        return getI18n().tr(s, new Object[]{count});
    }

    public String tr(final String s, final int count, final int total) {
        return getI18n().tr(s, new Object[]{count, total});
    }

    public String trc(final String s, final String context) {
        return getI18n().trc(s, context);
    }

    public String trc(final String s, final String context, final Object... args) {
        // The context translation is formatted here with MessageFormat rather than in the
        // delegate; for example, trc("{0} of {1}", ctx, 3, 7) gives "3 of 7" when the string has
        // no translation. The int overloads below go through this method.
        return MessageFormat.format(getI18n().trc(s, context), args);
    }

    public String trc(final String s, final String context, final int count) {
        return trc(s, context, new Object[]{count});
    }

    public String trc(final String s, final String context, final int count, final int total) {
        return trc(s, context, new Object[]{count, total});
    }

    public String trn(final String s, final String p, final long n) {
        // n picks the singular or plural form, which is separate from the count and total
        // overloads below that only supply format arguments.
        return getI18n().trn(s, p, n);
    }

    public String trn(final String s, final String p, final long n, final Object... as) {
        return getI18n().trn(s, p, n, as);
    }

    public String trn(final String s, final String p, final long n, final int count) {
        return getI18n().trn(s, p, n, new Object[]{count});
    }

    public String trn(final String s, final String p, final long n, final int count, final int total) {
        return getI18n().trn(s, p, n, new Object[]{count, total});
    }

    public String trnc(final String context, final String s, final String p, final long n) {
        return getI18n().trnc(context, s, p, n);
    }

    public String trnc(final String context, final String s, final String p, final long n, final Object... as) {
        return getI18n().trnc(context, s, p, n, as);
    }

    public String trnc(final String context, final String s, final String p, final long n, final int count) {
        return getI18n().trnc(context, s, p, n, new Object[]{count});
    }

    public String trnc(final String context, final String s, final String p, final long n, final int count,
            final int total) {
        return getI18n().trnc(context, s, p, n, new Object[]{count, total});
    }
}
