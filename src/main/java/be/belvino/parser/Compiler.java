/*
 * Turns an Expression into a generated Expression subclass. Context gathers Jasmin assembly text
 * in three buffers (class header with fields, constructor, and body), which the expression appends
 * to while emitting; getBytes joins them in that order. compile fills a Context, assembles it
 * through JasminWrapper, defines the class in a shared in-memory loader and instantiates it with
 * the expression's text. If Jasmin is absent or any step throws, the expression is returned
 * unchanged.
 */
package be.belvino.parser;

import be.belvino.util.UUID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple-minded Java Bytecode compilation. Better than no
 * bytecode at all.
 */
public class Compiler {

    /**
     * Charset for writing the assembly text here and for reading it back in JasminWrapper; both
     * sides must agree.
     */
    static final String ENCODING      = "ISO-8859-1";

    public static final class Context {
        public final String name;
        private ByteArrayOutputStream bosHeader;
        private ByteArrayOutputStream bosConstructor;
        private ByteArrayOutputStream bosBody;
        private final PrintWriter printerHeader;
        private final PrintWriter printerConstructor;
        private final PrintWriter printerBody;
        private int label = 0;
        private int field = 0;

        private Context(String name, Collection<String> variables) throws IOException {
            this.name               = name;
            // header
            bosHeader               = new ByteArrayOutputStream(1024);
            printerHeader           = new PrintWriter(new OutputStreamWriter(bosHeader, ENCODING), true);
            printerHeader.println(".class public "+name);
            printerHeader.println(".super be/belvino/parser/Expression");
            printerHeader.println(".field private final string Ljava/lang/String;");
            bosConstructor          = new ByteArrayOutputStream(1024);
            printerConstructor      = new PrintWriter(new OutputStreamWriter(bosConstructor, ENCODING), true);
            // The constructor opens here and is closed only by getBytes, so lines added through
            // emitDef during emission land before its return.
            emitDef(".method public <init>(Ljava/lang/String;)V");
            emitDef(".limit locals 8");
            emitDef(".limit stack 8");
            emitDef("aload_0");
            emitDef("invokespecial be/belvino/parser/Expression/<init>()V");
            emitDef("aload_0");
            emitDef("aload_1");
            emitDef("putfield "+name+"/string Ljava/lang/String;");
            // body (where the evaluation of the expression goes)
            bosBody                 = new ByteArrayOutputStream(2048);
            printerBody             = new PrintWriter(new OutputStreamWriter(bosBody, ENCODING), true);

            emit(".method public toString()Ljava/lang/String;");
            emit("aload_0");
            emit("getfield "+name+"/string Ljava/lang/String;");
            emit("areturn");
            emit(".end method");

            // listVariables adds the variables of the compiled expression, as it listed them
            emit(".method public listVariables(Ljava/util/Collection;)Ljava/util/Collection;");
            emit(".limit locals 2");
            emit(".limit stack 2");
            for (String variable : variables) {
                emit("aload_1");
                // Backslashes are escaped before quotes so that the added backslashes are not
                // doubled again; a variable named a"b becomes ldc "a\"b".
                emit("ldc \""+variable.replace("\\", "\\\\").replace("\"", "\\\"")+"\"");
                emit("invokeinterface java/util/Collection/add(Ljava/lang/Object;)Z 2");
                emit("pop");
            }
            emit("aload_1");
            emit("areturn");
            emit(".end method");

            // evaluate stays open: compile appends its stack limit and code, and getBytes closes
            // it with areturn.
            emit(".method public evaluate(Lbe/belvino/parser/VariableSet;)Ljava/lang/Object;");
            emit(".limit locals 8");
        }

        public String createLabel() {
            return "label"+(label++);
        }

        public String createField(String prefix, String type) {
            // For example createField("c", "D") declares c0 in the header and returns that name;
            // labels are numbered the same way, label0, label1.
            String name = prefix+(field++);
            printerHeader.println(".field private final "+name+" "+type);
            return name;
        }

        public void emitDef(String s) {
            printerConstructor.println(s);
        }

        public void emit(String s) {
            printerBody.println(s);
        }

        /**
         * Call once, after all emission: it closes every printer and nulls the buffers, so later
         * emits are lost and a second call fails.
         */
        byte[] getBytes() throws IOException {
            printerHeader.close();
            // Constructor
            emitDef("return");
            emitDef(".end method");
            printerConstructor.close();
            // body
            emit("areturn");
            emit(".end method");
            printerBody.close();
            ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
            bosHeader.writeTo(bos);
            bosConstructor.writeTo(bos);
            bosBody.writeTo(bos);
            bosBody = bosConstructor = bosHeader = null;
            return bos.toByteArray();
        }

    }

    private static final class MemoryClassLoader extends ClassLoader {

        private final ConcurrentHashMap<String, byte[]> table = new ConcurrentHashMap<String, byte[]>();

        void register(String name, byte[] code) {
            table.put(name, code);
        }

        void forget(String name) {
            table.remove(name);
        }

        MemoryClassLoader() {
            // The parent is this package's loader, so generated code resolves Expression and
            // VariableSet.
            super(Compiler.class.getClassLoader());
        }

        @Override
        public Class<?> findClass(String name) {
            byte[] code = table.get(name);
            return defineClass(name, code, 0, code.length);
        }

    }

    /**
     * One loader serves all compilations; its concurrent table holds each class's bytes only until
     * the class is loaded.
     */
    private static final MemoryClassLoader classLoader = new MemoryClassLoader();

    public static Expression compile(Expression expression) {
        if (!JasminWrapper.loaded)
            return expression;
        try {
            // A base-36 rendering of UUID.get names the class, e.g. 46655 gives Expression_zzz.
            String uuid = Long.toString(UUID.get(), 36);
            String name = "Expression_"+uuid;
            // The Context constructor writes the variable list. The stack limit (the expression's
            // own need plus 8), the evaluation code and the conversion to Object then fill
            // evaluate.
            Context ctx = new Context(name, expression.listVariables(new ArrayList<String>()));
            // register stack requirements
            ctx.emit(".limit stack "+(expression.getStackSize() + 8));
            // create jasmin pseudo-code
            expression.emitPseudoCode(ctx);
            // convert the result to an Object
            expression.convertToObject(ctx);
            // compile to Java Bytecode
            byte[] binary = JasminWrapper.compile(ctx.getBytes(), name);
            // load the new class
            classLoader.register(name, binary);
            try {

                Class<? extends Expression> loaded = classLoader.loadClass(name).asSubclass(Expression.class);

                // The String constructor stores the text that toString later returns.
                return loaded.getConstructor(String.class).newInstance(expression.toString());
            } finally {
                // drop the bytecode once the class is defined
                classLoader.forget(name);
            }
        } catch(Exception e) {
            e.printStackTrace();
            return expression;
        }
    }

}
