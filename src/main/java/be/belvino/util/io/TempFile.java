/*
 * Creates one shared working directory, named by PREFIX, inside the JVM's temp folder when the
 * class loads, and deletes stale entries found there. The folder is found by creating and deleting
 * a throwaway temp file and taking its parent. Every later factory method creates its file or
 * directory inside that root.
 */
package be.belvino.util.io;

import java.io.File;
import java.io.IOException;

public final class TempFile {

  private static final String PREFIX = "atoms-tmp-dir";
  /**
   * Age limit for purge: one day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000.
   */
  private static final long TIMEOUT = 24L * 60 * 60 * 1000;

  private static final File root;

  static {
  	getSystemTempDir();
    File dir;
    try {
      File temp = File.createTempFile(PREFIX, ".tmp");
      dir = new File(temp.getParentFile(), PREFIX);
      temp.delete();
      // mkdir returns false when the directory already exists, so the isDirectory check decides
      // whether the root can be used.
      dir.mkdir();
      if (!dir.isDirectory()) {
        throw new IOException("invalid directory " + dir.getAbsolutePath());
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException("could not create directory", e);
    }
    root = dir;
    purge(root, System.currentTimeMillis() - TIMEOUT);
  }
  
  public static File getSystemTempDir() {
    return new File(System.getProperty("java.io.tmpdir"));
  }

  public static File getTempDir() {
    return root;
  }

  /**
   * Returns the bytes still kept under a path. An unlistable directory, or an entry that is
   * neither file nor directory, counts as 1 so that its parents are kept. A directory other than
   * root is removed only when nothing is left in it and it is older than time.
   */
  private static long purge(File dir, long time) {
    long size;
    if (dir.isDirectory()) {
      String[] files = dir.list();
      if (files == null) {
        return 1;
      }
      size = 0;
      for (int i = files.length - 1; i >= 0; i--) {
        size += purge(new File(dir, files[i]), time);
      }
      if (dir != root && size <= 0 && dir.lastModified() < time) {
        dir.delete();
      }
    } else if (dir.isFile()) {
      size = dir.length();
      // A zero-length file is deleted whatever its age.
      if (dir.lastModified() < time || size == 0) {
        dir.delete();
        size = 0;
      }
    } else {
      size = 1;
    }
    return size;
  }

  public static File createTempFile(String prefix, String suffix) throws IOException {
    return File.createTempFile(prefix, suffix, root);
  }

  public static File createTempDirectory(String prefix, String suffix) throws IOException {
    File temp = createTempFile(prefix, suffix);
    temp.delete();
    if (!temp.mkdir()) {
      throw new IOException("could not create directory " + temp.getAbsolutePath());
    }
    return temp;
  }

  public static File getFile(String name) throws IOException {
    return new File(root, name);
  }

}
