/*
 * Base of a small HTTP server: the constructor opens the listening socket and starts a thread
 * running run(), which accepts connections and hands each one, wrapped in a Client, to a pool of
 * eight worker threads. Subclasses implement execute to answer a request and can call serveFile to
 * stream a file with caching and gzip support. A static block loads the default extension-to-MIME
 * table and the status-code messages from resources next to this class, and each instance layers
 * its own MIME table over those defaults. close() clears the running flag, stops the pool and
 * closes the socket.
 */
package be.belvino.server.http;

import be.belvino.util.ThreadPool;
import be.belvino.util.data.MapIntObject;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

public abstract class Server implements Runnable {
   static final int SOCKET_TIMEOUT = 30 * 1000;
   /**
    * Block size shared by the response streams and by serveFile's copy loop.
    */
   static final int BUFFER = 4096;

   /**
    * Because accept waits at most this long, the accept loop rechecks running about once a second
    * after close().
    */
   private static final int WAIT_TIMEOUT = 1000;

   private final ServerSocket server;
   private volatile boolean running = true;
   private final ThreadPool pool;
   private static final Properties defMime = new Properties();
   static final MapIntObject codes = new MapIntObject();

   final Properties mime;
   boolean debug;

   static {
      ClassLoader cl = Server.class.getClassLoader();
      String lc = Server.class.getPackage().getName().replace('.', '/');
      try {
         InputStream in = cl.getResourceAsStream(lc + "/mime.properties");
         try {
            defMime.load(in);
         } finally {
            in.close();
         }
      } catch (Exception x) {
         x.printStackTrace();
      }
      try {
         BufferedReader in = new BufferedReader(new InputStreamReader(cl.getResourceAsStream(lc + "/message.properties"),
               "ISO-8859-1"));
         try {
            while (true) {
               String line = in.readLine();
               if (line == null)
                  break;
               // Lines with no '=' or starting with it are skipped; a code part that is not a
               // number throws, which ends loading through the catch below.
               int ix = line.indexOf('=');
               if (ix > 0) {
                  int code = Integer.parseInt(line.substring(0, ix).trim());
                  String msg = line.substring(ix + 1).trim();
                  codes.put(code, msg);
               }
            }
         } finally {
            in.close();
         }
      } catch (Exception x) {
         x.printStackTrace();
      }
   }

   public Server(int port) throws IOException {
      this.server = new ServerSocket(port);
      this.server.setSoTimeout(WAIT_TIMEOUT);
      // Lookups fall back to the shared defaults, while registerContentType changes only this
      // instance's table.
      this.mime = new Properties(defMime);
      this.pool = new ThreadPool(8);
      new Thread(this).start();
   }

   public final InetAddress getInetAddress() {
      return this.server.getInetAddress();
   }

   public final int getPort() {
      return this.server.getLocalPort();
   }

   public void setDebug(boolean b) {
      this.debug = b;
   }

   public boolean isDebug() {
      return this.debug;
   }

   public void close() throws IOException {
      this.running = false;
      this.pool.stop();
      this.server.close();
   }

   protected void registerContentType(String ext, String type) {
      this.mime.setProperty(ext.toLowerCase(), type);
   }

   protected abstract void execute(Request req, Response res) throws IOException, Exception;

   protected void serveFile(File file, Request req, Response res, boolean isAttach) throws IOException {
      if (!file.isFile()) {
         res.sendError(404, "file not found " + file);
         return;
      }

      long lastModified = file.lastModified();
      String contentType = res.getContentType(file.getName());
      res.setContentType(contentType);
      if (lastModified != 0)
         res.setDateHeader("Last-Modified", lastModified / 1000 * 1000);
      long dataLength = file.length();
      String encoding = req.getHeader("accept-encoding");
      // Gzip is used only for text types over 500 bytes when the client accepts it, and never for
      // HEAD.
      boolean useGzip = encoding != null && dataLength > 500 && encoding.indexOf("gzip") >= 0
            && contentType.startsWith("text/") && !req.getMethod().equals("HEAD");
      // The length is set only without gzip, since the compressed size is not known in advance,
      // and only below one billion, so the int cast cannot overflow.
      if (!useGzip && dataLength < 1000000000L)
         res.setContentLength((int) (dataLength));
      if (isAttach)
         res.setHeader("Content-Disposition", "attachment; filename=" + file.getName());
      if (useGzip)
         res.setHeader("Content-Encoding", "gzip");
      long ims = req.getDateHeader("if-modified-since", Long.MIN_VALUE);
      // Compared in whole seconds to match the rounded Last-Modified; an equal time answers 304
      // with no body.
      if (ims != Long.MIN_VALUE && lastModified != 0 && lastModified / 1000 == ims / 1000) {
         res.setStatus(304);
         return;
      }
      OutputStream out = res.getOutputStream();
      // Flushing sends the headers first, which is all a HEAD request gets.
      out.flush();
      if (req.getMethod().equals("HEAD"))
         return;
      GZIPOutputStream gzout = null;
      if (useGzip) {
         gzout = new GZIPOutputStream(out);
         out = gzout;
      }
      InputStream in = new FileInputStream(file);
      try {
         long total = 0;
         byte[] buffer = new byte[BUFFER];
         // Copies until end of file; a size differing from the length read earlier, as when the
         // file changes during the copy, ends in EOFException.
         while (total <= dataLength) {
            int n = in.read(buffer);
            if (n < 0)
               break;
            if (n > 0) {
               out.write(buffer, 0, n);
               total += n;
            }
         }
         if (total != dataLength)
            throw new EOFException();
      } finally {
         in.close();
      }
      // finish writes the gzip trailer without closing the response stream.
      if (gzout != null)
         gzout.finish();
   }

   @Override
   public void run() {
      while (this.running) {
         try {
            // A timeout from accept arrives as an IOException and is ignored, so the loop simply
            // checks running again.
            Socket s = this.server.accept();
            try {
               this.pool.invokeLater(new Client(this, s));
            } catch (IllegalThreadStateException ex) {
               ex.printStackTrace();
               s.close();
            }
         } catch (IOException ex) {
            // ignore
         }
      }
   }
}
