package be.belvino.util.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.zip.Adler32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileHelper
{
   /**
    * Compare deux dates de fichiers.<br>
    * Renvoie vrai si les deux fichiers ont sensiblement la même date (précision de 2 secondes).
    */
   public static boolean sameFileDate(long date1, long date2)
   {
      // E.g. 10000 and 11999 match, 10000 and 12000 do not.
      return Math.abs(date1 - date2) < 2000L;
   }
   
   /**
    * Copie un fichier ou un répertoire.<br>
    * Les fichiers sont remplacés systématiquement, aucune vérification n'est faite.
    * 
    * @param from fichier original
    * @param to fichier ciblé
    */
   public static long copy(File from, File to) throws IOException
   {
      // If either side is a directory the whole tree is copied, and both must already be
      // directories.
      if (from.isDirectory() || to.isDirectory()) return copyDirectory(from, to);
      else
      {
         FileInputStream fin = new FileInputStream(from);
         try
         {
            FileOutputStream fout = new FileOutputStream(to);
            try
            {
               return copy(fin, fout);
            }
            finally
            {
               fout.close();
            }
         }
         finally
         {
            fin.close();
         }
      }
   }
   
   /**
    * Copie un répertoire récursivement.<br>

    * @param from répertoire original
    * @param to répertoire ciblé
    * @return octets copiés
    */
   public static long copyDirectory(File from, File to) throws IOException
   {
      long bytes = 0;
      if (!from.isDirectory()) throw new IOException("not a directory " + from);
      if (!to.isDirectory()) throw new IOException("not a directory " + to);
      
      String[] names = from.list();
      for (int a = 0, b = names.length; a < b; a++)
      {
         File ff = new File(from, names[a]);
         File tt = new File(to, names[a]);
         // If the subdirectory cannot be made, the recursive copy throws "not a directory".
         if (ff.isDirectory()) tt.mkdir();
         bytes += copy(ff, tt);
      }
      
      return bytes;
   }
   
   /**
    * Déplace un fichier ou un répertoire.<br>
    * Si la méthode "File.renameTo" échoue alors la méthode fait
    * une recopie suivie un effacement.
    * 
    * @param from fichier ou répertoire d'origine
    * @param to fichier ou répertoire ciblé
    */
   public static void move(File from, File to) throws IOException
   {
      // Rename first; the copy path is only a fallback.
      if (from.renameTo(to)) return;
      // The fallback handles plain files only; a directory that cannot be renamed raises
      // FileNotFoundException.
      if (!from.isFile()) throw new FileNotFoundException(from.toString());
      
      if (to.exists())
      {
         // Le fichier de destination peut être identique à celui d'origine.
         // Dans ce cas la méthode doit simplement ignorer l'appel.
         // Sinon on l'efface.
         if (to.isFile() && from.getCanonicalPath().equals(to.getCanonicalPath())) return;
         to.delete();
         if (to.exists()) throw new FileNotFoundException("could not delete " + to);
      }
      
      // Nouvel essai une fois la destination effacée.
      if (from.renameTo(to)) return;
      
      // Sinon copier, effacer puis vérifier que le fichier a bien été effacé.
      copy(from, to);
      // The source is deleted only after the copy returned normally.
      from.delete();
      if (from.exists()) throw new FileNotFoundException("could not delete " + from);
   }
   
   /**
    * Ecrit un fichier gzippé.
    * @param input Fichier originel.
    * @param output Stream d'écriture.
    * @throws IOException Une erreur est survenue.
    */
   public static void gzip(File input, OutputStream output) throws IOException
   {
      GZIPOutputStream gzip = new GZIPOutputStream(output, 4096);
      copy(input, gzip);
      // finish writes the gzip trailer but leaves output open for the caller.
      gzip.finish();
   }
   
   /**
    * Compresse un fichier en gzip.
    * @param input Fichier à comprimer.
    * @param output Fichier compressé.
    * @throws IOException Une erreur est survenue.
    */
   public static void gzip(File input, File output) throws IOException
   {
      OutputStream gzip = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(output)));
      try
      {
         copy(input, gzip);
      }
      finally
      {
         // Closing the buffered stream flushes it and closes the gzip and file streams beneath.
         gzip.close();
      }
   }
   
   /**
    * Décompresse un fichier gzip.
    * @param input Fichier compressé.
    * @param output Fichier décompressé.
    * @throws IOException Une erreur est survenue.
    */
   public static void gunzip(File input, File output) throws IOException
   {
      InputStream gzip = new BufferedInputStream(new GZIPInputStream(new FileInputStream(input)));
      try
      {
         copy(gzip, output);
      }
      finally
      {
         gzip.close();
      }
   }
   
   /**
    * Copie une portion d'un fichier dans un outputstream.
    * @param input Fichier original.
    * @param offset Offset de départ.
    * @param length Nombre de octets à copier.
    * @param output Stream d'écriture.
    * @return Nombre de octets copiés.
    * @throws IOException Une erreur est survenue.
    */
   public static long copy(File input, long offset, int length, OutputStream output) throws IOException
   {
      FileInputStream fis = new FileInputStream(input);
      try
      {
         fis.skip(offset);
         // Copies at most length bytes, fewer if the file ends first.
         return copy(fis, output, length);
      }
      finally
      {
         fis.close();
      }
   }
   
   public static long copy(File from, OutputStream to) throws IOException
   {
      FileInputStream fin = new FileInputStream(from);
      try
      {
         return copy(fin, to);
      }
      finally
      {
         fin.close();
      }
   }
   
   /**
    * This overload is chosen for FileOutputStream targets so the channel copy can apply.
    */
   public static long copy(File from, FileOutputStream to) throws IOException
   {
      FileInputStream fin = new FileInputStream(from);
      try
      {
         return copy(fin, to);
      }
      finally
      {
         fin.close();
      }
   }
   
   public static long copy(File from, Writer to) throws IOException
   {
      // FileReader decodes with the platform default charset.
      Reader from_ = new FileReader(from);
      try
      {
         return copy(from_, to);
      }
      finally
      {
        from_.close();
      }
   }
   
   public static long copy(URL from, File to) throws IOException
   {
      return copy(from.openConnection(), to);
   }
   
   public static long copy(URL from, OutputStream to) throws IOException
   {
      return copy(from.openConnection(), to);
   }
   
   public static long copy(URL from, Writer to) throws IOException
   {
      return copy(from.openConnection(), to);
   }

   /**
    * Copie le résultat d'une connexion réseau dans un fichier.
    * 
    * @param from connexion réseau
    * @param to nom du fichier local
    * @return octets copiés
    */
   public static long copy(URLConnection from, File to) throws IOException
   {
      InputStream in = from.getInputStream();
      try
      {
         return copy(in, to);
      }
      finally
      {
         in.close();
      }
   }

   /**
    * Copie le résultat d'une connexion réseau dans un outputstream.
    * 
    * @param from connexion réseau
    * @param to outputstream
    * @return octets copiés
    */
   public static long copy(URLConnection from, OutputStream to) throws IOException
   {
      InputStream in = from.getInputStream();
      try
      {
         return copy(in, to);
      }
      finally
      {
         in.close();
      }
   }

   /**
    * Copie le résultat d'une connexion réseau dans un writer.
    * 
    * @param from connexion réseau
    * @param to writer local
    * @return caractères copiés
    */
   public static long copy(URLConnection from, Writer to) throws IOException
   {
      String enc = from.getContentEncoding();
      // UTF-8 is used when the connection reports no encoding.
      if (enc == null) enc = "UTF-8";
      InputStream in = from.getInputStream();
      try
      {
         return copy(new InputStreamReader(in, enc), to);
      }
      finally
      {
         in.close();
      }
   }

   public static void copy(byte[] bytes, File to) throws IOException
   {
      FileOutputStream os = new FileOutputStream(to);
      try
      {
         os.write(bytes);
      }
      finally
      {
         os.close();
      }
   }

   public static long copy(InputStream from, File to) throws IOException
   {
      FileOutputStream fout = new FileOutputStream(to);
      try
      {
         return copy(from, fout);
      }
      finally
      {
         fout.close();
      }
   }

   public static long copy(FileInputStream from, File to) throws IOException
   {
      FileOutputStream fout = new FileOutputStream(to);
      try
      {
         return copy(from, fout);
      }
      finally
      {
         fout.close();
      }
   }

   public static long copy(Reader from, File to) throws IOException
   {
      // FileWriter encodes with the platform default charset.
      Writer out = new FileWriter(to);
      try
      {
         return copy(from, out);
      }
      finally
      {
         out.close();
      }
   }
   
   public static long copy(InputStream from, OutputStream to) throws IOException
   {
      // Exact classes only; subclasses go through the buffer loop.
      if (from.getClass() == FileInputStream.class && to.getClass() == FileOutputStream.class)
      {
         return copy((FileInputStream)from, (FileOutputStream)to);
      }
      byte[] buffer = new byte[16384];
      long bytes = 0;
      // A read of 0 or -1 ends the copy.
      for (int b = from.read(buffer); b > 0; b = from.read(buffer))
      {
         to.write(buffer, 0, b);
         bytes += b;
      }

      return bytes;
   }
   
   public static int copy(InputStream from, OutputStream to, int maxBytes) throws IOException
   {
      // maxBytes 0 copies nothing; a negative value throws NegativeArraySizeException.
      byte[] buffer = new byte[Math.min(16384, maxBytes)];
      int bytes = 0;
      // bytes grows only after each write, e.g. maxBytes 20000 reads 16384 then 3616.
      for (int b = 0; bytes < maxBytes && b >= 0; bytes += b)
      {
         b = from.read(buffer, 0, Math.min(16384, maxBytes - bytes));
         if (b <= 0) break;
         to.write(buffer, 0, b);
      }
      return bytes;
   }
   
   public static long copy(FileInputStream from, FileOutputStream to) throws IOException
   {
      // Checked again since this overload can be called directly with subclasses.
      if (from.getClass() == FileInputStream.class && to.getClass() == FileOutputStream.class)
      {
         FileChannel in = from.getChannel();
         FileChannel out = to.getChannel();
         // Transfers from the current stream position to the end and returns that count; both
         // streams stay open, the input positioned after the copied bytes.
         long start = in.position();
         long size = Math.max(0, in.size() - start);
         // Nothing left to copy gives count 0 and the loop never runs.
         long count = Math.min(65536, size);
         for (long i = 0; i < size; i += in.transferTo(start + i, count, out));
         in.position(start + size);
         return size;
      }
      else
      {
         return copy((InputStream)from, (OutputStream)to);
      }
   }

   public static long copy(Reader from, Writer to) throws IOException
   {
      return copy(from, to, 4096);
   }
   
   public static long copy(Reader from, Writer to, int bufferLength) throws IOException
   {
      char[] buffer = new char[bufferLength];
      long chars = 0;
      // A read of 0 or -1 ends the copy.
      for (int c = from.read(buffer); c > 0; c = from.read(buffer))
      {
         to.write(buffer, 0, c);
         chars += c;
      }

      return chars;
   }

   public static boolean looksLikeZip(File file)
   {
      if (file == null) return false;
      try
      {
         // Any error, including an unreadable file, gives false.
         if (!file.isFile()) return false;
         FileInputStream fis = new FileInputStream(file);
         try
         {
            // Vérifier la signature du fichier zip xxx .jar .zip yyy
            if (fis.read() != 80) return false;
            if (fis.read() != 75) return false;
            if (fis.read() != 3) return false;
            if (fis.read() != 4) return false;
         }
         finally
         {
            fis.close();
         }
      }
      catch (Exception ignore)
      {
         return false;
      }
      return true;
   }
   
   /**
    * Efface un fichier ou récursivement un répertoire.
    */
   public static void delete(File f)
   {
      delete(f, true);
   }
   
   public static void delete(File f, boolean includeGivenFile)
   {
      // Children are deleted before their directory; with includeGivenFile false the directory is
      // emptied but kept.
      if (f.isDirectory())
      {
         String[] list = f.list();
         if (list != null)
            for (int b = list.length - 1; b >= 0; b--)
               delete(new File(f, list[b]), true);
      }
      else if (!f.isFile()) return;

      if (includeGivenFile) f.delete();
   }
   
   /**
    * Nettoie un nom de fichier de ses caractères interdits.
    */
   public static String filterName(String source)
   {
      char[] chars = source.toCharArray();
      for (int b = 0; b < chars.length; b++)
      {
         char c = chars[b];
         // E.g. a:b/c on a system using '/' becomes a_b-c.
         if (c < 32 || c == '"' || c == '*' || c == ':' || c == '<' || c == '>' || c == '?' || c == '|') chars[b] = '_';
         if (chars[b] == File.separatorChar) chars[b] = '-';
      }
      return new String(chars);
   }

   public static void append(File from, File to) throws IOException
   {
      FileInputStream fin = new FileInputStream(from);
      try
      {
         // Opened in append mode, so existing content is kept.
         FileOutputStream fout = new FileOutputStream(to, true);
         try
         {
            copy(fin, fout);
         }
         finally
         {
            fout.close();
         }
      }
      finally
      {
         fin.close();
      }
   }
   
   public static int getCRC(File f) throws IOException
   {
      Adler32 a = new Adler32();
      FileInputStream fin = new FileInputStream(f);
      try
      {
         byte buffer[] = new byte[4096];
         for (int b = fin.read(buffer); b > 0; b = fin.read(buffer))
            a.update(buffer, 0, b);

         // The checksum is Adler-32; its 32-bit value is cast to int and may be negative.
         return (int)a.getValue();
      }
      finally
      {
         fin.close();
      }
   }

   public static String readFully(URL url) throws IOException
   {
      StringWriter output = new StringWriter();
      copy(url, output);
      return output.toString();
   }

   public static String readFully(File file) throws IOException
   {
      StringWriter output = new StringWriter();
      copy(file, output);
      return output.toString();
   }

   public static String readFully(Reader input) throws IOException
   {
      StringWriter output = new StringWriter();
      copy(input, output);

      return output.toString();
   }
   
   public static long lastModified(File path) throws IOException
   {
      // Returns the newest timestamp in the tree; a missing path gives 0.
      long modifyTime = path.lastModified();
      if (path.isDirectory())
      {
         String[] children = path.list();
         if (children != null)
            for (int b = 0; b < children.length; b++)
               modifyTime = Math.max(modifyTime, lastModified(new File(path, children[b])));
      }
      return modifyTime;
   }
}
