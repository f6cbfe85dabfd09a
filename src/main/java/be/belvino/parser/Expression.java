package be.belvino.parser;

import be.belvino.util.StringHelper;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class Expression {

    private static final double EPSILON = 0.000001;

    protected static final Double ZERO = new Double(0.0);

    protected static final Double ONE = new Double(1.0);

    protected static final String TABS = "    ";

    protected static final String CRLF = "\n";

    private static final DecimalFormat SIMPLE_DECIMAL = new DecimalFormat();
    static {
        StringHelper.setSimpleFormat(SIMPLE_DECIMAL);
    }

    /**
     * Returns the type returned by this expression.
     *
     */
    public Class<?> getType() {
        return Object.class;
    }

    /**
     * emits pseudo-code (jasmin)
     */
    public void emitPseudoCode(Compiler.Context ctx) throws Exception {
        throw new Exception("already compiled");
    }

    public final Set<String> listVariables() {
        return listVariables(new HashSet<String>());
    }

    public abstract <C extends Collection<String>> C listVariables(C collection);

    public int getStackSize() {
        return 1;
    }

    public abstract Object evaluate(VariableSet dataSet) throws NoSuchMethodException, NoSuchFieldException;

    public boolean evaluateToBoolean(VariableSet dataSet) throws NoSuchMethodException, NoSuchFieldException {
        return toBoolean(evaluate(dataSet)).booleanValue();
    }

    public double evaluateToDouble(VariableSet dataSet) throws NoSuchMethodException, NoSuchFieldException {
        return toDouble(evaluate(dataSet)).doubleValue();
    }

    public String evaluateToString(VariableSet dataSet) throws NoSuchMethodException, NoSuchFieldException {
        return toString(evaluate(dataSet));
    }

    public static Double toDouble(Object o) {
        if(o instanceof Double)
            return (Double)o;
        if(o instanceof Number)
            return new Double(((Number) o).doubleValue());
        if(o instanceof String)
            return new Double(StringHelper.parseDouble((String)o, 0.0));
        if(o instanceof Boolean)
            return ((Boolean) o).booleanValue() ? ONE : ZERO;
        return ZERO;
    }

    public static Boolean toBoolean(Object o) {
        if(o instanceof Boolean)
            return (Boolean)o;
        if(o instanceof Number) {
            return Boolean.valueOf(Math.abs(((Number) o).doubleValue()) > EPSILON);
        }
        if(o instanceof String) {
            String s = (String)o;
            return Boolean.valueOf(s.length() > 0 && !s.equals("0") && !s.equals("0.0") && !s.equalsIgnoreCase("false"));
        }
        return Boolean.FALSE;
    }

    public static String toString(Object o) {
        if(o == null)
            return null;
        if(o instanceof Number)
            return toString(((Number)o).doubleValue());
        return o.toString();
    }

    public static String toString(double d) {
        synchronized(SIMPLE_DECIMAL) {
            return SIMPLE_DECIMAL.format(d);
        }
    }

    @Override
    public abstract String toString();

    /**
     * Emits code that evaluates the expression and push the result of the evaluation on the stack as a String.
     *
     * @param ctx
     * @throws Exception
     */
    public final void emitAsString(Compiler.Context ctx) throws Exception {
        emitPseudoCode(ctx);
        Class<?> t = getType();
        if(t == Boolean.class) {
            // top of the stack contains a boolean
            ctx.emit("; convert boolean to String");
            final String toZero = ctx.createLabel();
            final String endDecision = ctx.createLabel();
            ctx.emit("ifeq "+toZero);
            // value is 1
            emitString(ctx, "1.0");
            ctx.emit("goto "+endDecision);
            // value is 0
            ctx.emit(toZero+":");
            emitString(ctx, "0.0");
            // got the result on the stack
            ctx.emit(endDecision+":");
        } else {
            if(t == String.class) {
                // ok!
            } else {
                ctx.emit("; convert Object to String");
                ctx.emit("invokestatic be/belvino/parser/Expression/toString(Ljava/lang/Object;)Ljava/lang/String;");
            }
        }
    }

    public static final void convertBooleanToDouble(Compiler.Context ctx) throws Exception {
        ctx.emit("; convert boolean to double");
        final String toZero = ctx.createLabel();
        final String endDecision = ctx.createLabel();
        ctx.emit("ifeq "+toZero);
        // value is 1.0
        ctx.emit("dconst_1");
        ctx.emit("goto "+endDecision);
        // value is 0.0
        ctx.emit(toZero+":");
        ctx.emit("dconst_0");
        // got the result on the stack
        ctx.emit(endDecision+":");
    }

    /**
     * Emits code that evaluates the expression and push the result of the evaluation on the stack as a double.
     *
     * @param ctx
     * @throws Exception
     */
    public final void emitAsDouble(Compiler.Context ctx) throws Exception {
        emitPseudoCode(ctx);
        Class<?> t = getType();
        if(t == Boolean.class) {
            // top of the stack contains a boolean
            convertBooleanToDouble(ctx);
        } else {
            if(t == Double.class) {
                // ok!
            } else {
                ctx.emit("; convert Object to double");
                ctx.emit("invokestatic be/belvino/parser/Expression/toDouble(Ljava/lang/Object;)Ljava/lang/Double;");
                ctx.emit("invokevirtual java/lang/Double/doubleValue()D");
            }
        }
    }

    /**
     * Emits code that evaluates the expression and push the result of the evaluation on the stack as a boolean.
     *
     * @param ctx
     * @throws Exception
     */
    public final void emitAsBoolean(Compiler.Context ctx) throws Exception {
        emitPseudoCode(ctx);
        Class<?> t = getType();
        if(t == Double.class) {
            // top of the stack contains a double
            ctx.emit("; convert double to boolean");
            ctx.emit("invokestatic java/lang/Math/abs(D)D");
            ctx.emit("ldc2_w "+EPSILON);
            ctx.emit("dcmpg");
            ctx.emit("ldc -1");
            final String toZero = ctx.createLabel();
            final String endDecision = ctx.createLabel();
            ctx.emit("if_icmpeq "+toZero);
            // value is true
            ctx.emit("iconst_1");
            ctx.emit("goto "+endDecision);
            // value is false
            ctx.emit(toZero+":");
            ctx.emit("iconst_0");
            // got the result on the stack
            ctx.emit(endDecision+":");
        } else {
            if(t == Boolean.class) {
                // ok!
            } else {
                ctx.emit("; convert Object to boolean");
                ctx.emit("invokestatic be/belvino/parser/Expression/toBoolean(Ljava/lang/Object;)Ljava/lang/Boolean;");
                ctx.emit("invokevirtual java/lang/Boolean/booleanValue()Z");
            }
        }
    }

    public final void convertToObject(Compiler.Context ctx) throws Exception {
        Class<?> t = getType();
        if(t == Double.class) {
            // top of the stack contains a double
            ctx.emit("; convert double to Object");
            ctx.emit("new java/lang/Double");
            ctx.emit("dup_x2");
            ctx.emit("dup_x2");
            ctx.emit("pop");
            ctx.emit("invokespecial java/lang/Double/<init>(D)V");
        } else {
            if(t == Boolean.class) {
                // top of the stack contains a boolean
                ctx.emit("; convert boolean to Object");
                ctx.emit("invokestatic java/lang/Boolean/valueOf(Z)Ljava/lang/Boolean;");
            }
        }
    }

    /**
     * Emits a 'ldc' statement that loads 'what' on the stack. Handles null and injects escape characters when appropriate.
     */
    protected final void emitString(Compiler.Context ctx, String what) throws Exception {
        if(what == null)
            ctx.emit("aconst_null");
        else {
            ctx.emit("ldc \""+what.replace("\\", "\\\\").replace("\"", "\\\"")+"\"");
        }
    }

}
