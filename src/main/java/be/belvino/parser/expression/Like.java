package be.belvino.parser.expression;

import be.belvino.parser.Compiler.Context;
import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;
import be.belvino.util.StringHelper;

import java.text.ParseException;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class Like extends LogicalOperator {

    private Pattern pattern;

    /**
     * A literal pattern is compiled once here. An invalid regex is reported as a ParseException at
     * offset 0 while parsing, not at evaluation.
     */
    public Like(final Expression e1, final Expression e2) throws ParseException {
        super(e1, e2);
        if (e2 instanceof StringValue) {
            String regex = ((StringValue) e2).value;
            if (regex != null) {
                try {
                    pattern = Pattern.compile(regex);
                } catch (final PatternSyntaxException e) {
                    throw new ParseException(e.toString(), 0);
                }
            }
        }
    }

    @Override
    public final boolean evaluateToBoolean(final VariableSet variables) throws NoSuchMethodException, NoSuchFieldException {
        final String value = e1.evaluateToString(variables);
        // Without a precompiled pattern the pattern is evaluated, as the compiled code does. A null
        // value never matches, and matches() requires the whole string to match.
        if (pattern != null) {
            return value == null ? false : pattern.matcher(value).matches();
        }

        return evaluate(value, e2.evaluateToString(variables));
    }

    /**
     * Matches a value against a pattern that is not a string literal, interpreted and compiled.
     * A null value or pattern never matches.
     */
    public static boolean evaluate(final String value, final String regex) {
        return value != null && regex != null && StringHelper.getPattern(regex).matcher(value).matches();
    }

    @Override
    protected final String getOperator() {
        return "LIKE";
    }

    @Override
    public final void emitPseudoCode(final Context context) throws Exception {
        context.emit("; like");

        if (!(e2 instanceof StringValue) || (((StringValue) e2).value == null)) {
            e1.emitAsString(context);
            e2.emitAsString(context);
            context.emit("invokestatic be/belvino/parser/expression/Like/evaluate(Ljava/lang/String;Ljava/lang/String;)Z");
        } else {
            final String regex = ((StringValue) e2).value;
            // The pattern is built once in the definition code and stored in a field per
            // expression. Backslashes and double quotes are escaped so the ldc literal stays intact.
            final String fieldName = context.createField("pattern", "Ljava/util/regex/Pattern;");
            
            context.emitDef("aload_0");
            context.emitDef("ldc \"" + regex.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            context.emitDef("invokestatic be/belvino/util/StringHelper/getPattern(Ljava/lang/String;)Ljava/util/regex/Pattern;");
            context.emitDef("putfield " + context.name + "/" + fieldName + " Ljava/util/regex/Pattern;");
            
            final String falseString = context.createLabel();
            final String retVal = context.createLabel();
            
            e1.emitAsString(context);
            context.emit("dup");
            // ifnull consumes the duplicated copy. On null, the remaining reference is popped and
            // 0 is pushed.
            context.emit("ifnull " + falseString);
            context.emit("aload_0");
            context.emit("getfield " + context.name + "/" + fieldName + " Ljava/util/regex/Pattern;");
            // Moves the pattern below the string so it becomes the receiver of matcher.
            context.emit("swap");
            context.emit("invokevirtual java/util/regex/Pattern/matcher(Ljava/lang/CharSequence;)Ljava/util/regex/Matcher;");
            context.emit("invokevirtual java/util/regex/Matcher/matches()Z");
            context.emit("goto " + retVal);
            context.emit(falseString + ":");
            context.emit("pop");
            context.emit("iconst_0");
            context.emit(retVal + ":");
        }
    }
}
