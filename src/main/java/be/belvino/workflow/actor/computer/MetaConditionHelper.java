package be.belvino.workflow.actor.computer;

import be.belvino.parser.NoFunctionVariableSet;
import be.belvino.parser.Parser;
import be.belvino.parser.VariableSet;
import be.belvino.util.StringHelper;
import be.belvino.xml.remote.InterfaceXMLMetas;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper class to parse and convert conditions / sql where clause.<br/>
 * Variables (with $) in conditions are replaced:<ul>
 * <li>by the conventions of {@link be.belvino.parser.Parser}
 * <li>by the corresponding SQL columns or values
 * </ul>
 *
 */
public class MetaConditionHelper {

    /**
     * These are the fixed variables accepted in conditions. Each one maps to an SQL column or
     * value in convertMetasCondition.
     */
    public static final Set<String> VARIABLES;

    static {
        HashSet<String> set = new HashSet<String>();
        set.add("$TIME"); // Les "$TIME" sont remplaces explicitement par l'heure courante
        set.add("$IDD"); // Les "$IDD" sont remplaces par IDD du document
        set.add("$NAME"); // Les "$NAME" sont remplaces par le nom du document
        set.add("$META"); // Les "$META" sont remplaces par le nom de la meta courante (resultat dans $STRING ou $DOUBLE)
        set.add("$STRING"); // Les "$STRING" sont remplaces par la valeur de la meta courante
        set.add("$DOUBLE"); // Les "$DOUBLE" sont remplaces par la valeur numerique de la meta courante
        VARIABLES = Collections.unmodifiableSet(set);
    }

    public static String HELP_MESSAGE;

    static {
        // This block reads VARIABLES, so it must stay after the block that fills that set. HashSet
        // gives no fixed order, so the listed variables can appear in any order.
        StringBuilder sb = new StringBuilder(512);
        sb.append("<html>");
        sb.append("<p>Condition logique avec AND, OR, LIKE, =, != sur :</p>");
        sb.append("<ul>");
        sb.append("<li>les variables de m\u00e9tas de document, avec $META et $STRING ou $DOUBLE</li>");
        sb.append("<li>les variables de m\u00e9tas atoms du type $ATOMS.STRING.nom ou $ATOMS.DOUBLE.nom</li>");
        sb.append("<li>");
        for (String variable : VARIABLES)
            sb.append(variable).append(' ');
        sb.append("</li></ul></html>");
        HELP_MESSAGE = sb.toString();
    }

    private static final VariableSet SET = new NoFunctionVariableSet() {

        // Checks names only. Any fixed variable or $ATOMS.DOUBLE./$ATOMS.STRING. name evaluates to
        // TRUE, in any case; everything else fails.
        public Object get(String key) throws NoSuchFieldException {
            if (key.charAt(0) == '$') {
                key = key.toUpperCase();
                if (MetaConditionHelper.VARIABLES.contains(key) || key.startsWith("$ATOMS.DOUBLE.") || key.startsWith("$ATOMS.STRING."))
                    return Boolean.TRUE;
            }
            throw new NoSuchFieldException(key);
        }
    };

    public static VariableSet getVariableSet() {
        return SET;
    }

    /**
     * Fixed variables and the $ATOMS prefixes match in any case. Matching
     * words are wrapped in [: ] before StringHelper.replace sees them.
     */
    private static String convertWord(String word) {
        if (VARIABLES.contains(word.toUpperCase()))
            word = "[:" + word + "]";
        else {
            String test = word.toUpperCase();
            if (test.startsWith("$ATOMS.STRING.") || test.startsWith("$ATOMS.DOUBLE."))
                word = "[:" + word + "]";
        }
        return word;
    }

    /**
     * Words start with a letter or $ and go on with letters, digits, '.', '_' or $. Every other
     * char is copied as is. Example: "$IDD = 5 AND $ATOMS.STRING.x != 'a'" becomes "[:$IDD] = 5
     * AND [:$ATOMS.STRING.x] != 'a'".
     */
    private static String convertPhrase(String phrase) {
        int length = phrase.length();
        StringBuilder sb = new StringBuilder(length + 32);
        char car;
        int type;
        StringBuilder word = null;

        for (int i = 0; i < length; i++) {
            car = phrase.charAt(i);
            // TODO a simplifier
            type = -1; // searching for start of word
            if (car >= 'a' && car <= 'z' || car >= 'A' && car <= 'Z' || car == '$')
                type = 0; // beginning / word char
            else if (car >= '0' && car <= '9' || car == '.' || car == '_')
                type = 1; // word char

            if (word == null) {
                if (type == 0) // start of word found !
                    word = new StringBuilder(32).append(car);
                else
                    sb.append(car);
            } else if (type == -1) { // end of word, convert it
                sb.append(convertWord(word.toString())).append(car);
                word = null;
            } else // continue word
                word.append(car);
        }
        // A word running to the end of the text has no closing char to trigger its conversion.
        if (word != null) // take care of last word
            sb.append(convertWord(word.toString()));
        return sb.toString();
    }

    public static String convertMetasCondition(final InterfaceXMLMetas xmlMetas, String condition) throws ParseException {
        // Anything that does not evaluate to a boolean is rejected before any SQL is produced.
        if (Parser.parse(condition, false).getType() != Boolean.class)
            throw new IllegalArgumentException("not a logical expression: " + condition);
        // Read once, so every $TIME in one condition gets the same millisecond value.
        final String time = String.valueOf(System.currentTimeMillis());
        // Before substitution, != and == are turned into the SQL forms <> and =.
        return StringHelper.replace(convertPhrase(condition).replace("!=", "<>").replace("==", "="), // conversion des operateurs
            new NoFunctionVariableSet() {

                @Override
                public Object get(final String key) throws NoSuchFieldException {
                    if (key.charAt(0) == '$') {
                        final String test = key.toUpperCase();
                        if (test.equals("$TIME"))
                            return time;
                        if (test.equals("$IDD"))
                            return "M.IDD";
                        if (test.equals("$NAME"))
                            return "D.NAME";
                        if (test.equals("$META"))
                            return "M.NAME";
                        if (test.equals("$STRING"))
                            return "M.\"VALUE\"";
                        if (test.equals("$DOUBLE"))
                            return "M.DOUBLE_VALUE";
                        if (test.startsWith("$ATOMS.STRING.") || test.startsWith("$ATOMS.DOUBLE."))
                            try {
                                // Both prefixes are 14 chars long, so this keeps the meta name in
                                // its original case.
                                final String value = xmlMetas.getATomsMeta(key.substring(14));
                                // Numeric metas are emitted as a bare number. String metas are
                                // quoted with single quotes doubled, e.g. it's gives 'it''s'. A
                                // null string value or any lookup error falls through to
                                // NoSuchFieldException.
                                if (test.startsWith("$ATOMS.DOUBLE.")) {
                                    return String.valueOf(StringHelper.parseApproxDouble(value, 0d));
                                } else if (value != null)
                                    return "'" + value.replace("'", "''") + "'";
                            } catch (Exception ignored) {
                            }
                    }
                    throw new NoSuchFieldException(key);
                }
            });
    }
}
