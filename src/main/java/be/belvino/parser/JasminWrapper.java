/*
 * Gives the compiler optional access to the Jasmin assembler through reflection. The static block
 * looks up jasmin.ClassFile and its readJasmin, errorCount and write methods once, and loaded
 * records whether all of them were found. compile creates a fresh ClassFile per call, reads the
 * assembly text, checks the error count, writes the class bytes and checks the count again.
 */
package be.belvino.parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Method;

/**
 * Jasmin wrapper, to avoid any direct dependency on jasmin.jar, and
 * also to allow the environment to run without.
 *
 */
final class JasminWrapper {

    /**
     * Must be true before compile is called; otherwise the reflective fields are null.
     */
    static final boolean loaded;
    private static Class<?> jasminClass;
    private static Method readJasmin;
    private static Method errorCount;
    private static Method write;

    static {
        boolean b = false;
        try {
            jasminClass = Class.forName("jasmin.ClassFile");
            readJasmin = jasminClass.getMethod("readJasmin", new Class[] {Reader.class, String.class, Boolean.TYPE});
            errorCount = jasminClass.getMethod("errorCount", (Class<?>[])null);
            write = jasminClass.getMethod("write", new Class[] {OutputStream.class});
            b = true;
        } catch(Exception e) {
            System.err.println("jasmin not loaded");
        }
        loaded = b;
    }

    static byte[] compile(byte[] jasminSource, String className) throws Exception {
        Object cf = jasminClass.newInstance();

        // readJasmin

        Reader r = new InputStreamReader(new ByteArrayInputStream(jasminSource), Compiler.ENCODING);
        // The text is decoded with Compiler.ENCODING, the charset it was written in, and the
        // reader is closed even when reading fails.
        try {
            readJasmin.invoke(cf, new Object[] {r, className, Boolean.FALSE});
        } finally {
            r.close();
        }

        // errorCount

        int errors = ((Integer)errorCount.invoke(cf, (Object[])null)).intValue();

        if(errors > 0) {
            throw new Exception("jasmin read : "+errors+" error(s)");
        }

        // write

        ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
        write.invoke(cf, new Object[] {bos});

        // errorCount

        errors = ((Integer)errorCount.invoke(cf, (Object[])null)).intValue();

        if(errors > 0) {
            throw new Exception("jasmin write : "+errors+" error(s)");
        }

        return bos.toByteArray();
    }

}
