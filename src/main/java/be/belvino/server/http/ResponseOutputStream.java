/*
 * Declares the stream that request handlers write a response body to: a byte OutputStream extended
 * with print and println overloads for primitives and objects, each of which may throw
 * IOException. Subclasses decide how text is encoded and which line ending is written.
 */
package be.belvino.server.http;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ResponseOutputStream extends OutputStream {
   public abstract void print(boolean b) throws IOException;

   public abstract void print(char c) throws IOException;

   public abstract void print(int i) throws IOException;

   public abstract void print(long l) throws IOException;

   public abstract void print(float f) throws IOException;

   public abstract void print(double d) throws IOException;

   public abstract void print(Object o) throws IOException;

   /**
    * Writes only the line terminator that the subclass chooses.
    */
   public abstract void println() throws IOException;

   public abstract void println(boolean b) throws IOException;

   public abstract void println(char c) throws IOException;

   public abstract void println(int i) throws IOException;

   public abstract void println(long l) throws IOException;

   public abstract void println(float f) throws IOException;

   public abstract void println(double d) throws IOException;

   public abstract void println(Object o) throws IOException;
}
