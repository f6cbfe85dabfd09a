/*
 * Runs an external command and reports only failure. While the caller waits for the process to
 * exit, two daemon reader threads drain its standard output and error. A zero exit code yields
 * null. Any other code yields a message with the code and whatever text each stream produced. The
 * process is destroyed on every exit path, including exceptions.
 */
package be.belvino.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class ProcessHelper {

  public static String execute(String cmd) throws IOException,
      InterruptedException {
    return execute(Tokenizer.toArray(cmd, ' '));
  }

  public static String execute(String[] cmd) throws IOException,
      InterruptedException {
    Process process = Runtime.getRuntime().exec(cmd);
    try {
      InputHandler stdout = null;
      InputHandler stderr = null;
      int ret = -1;
      try {
        stdout = new InputHandler(process.getInputStream());
        stderr = new InputHandler(process.getErrorStream());
        ret = process.waitFor();
        // Success returns before the readers are joined; the finally block still closes them.
        if (ret == 0)
          return null;
        // Joining waits until each reader has reached end of stream, so the message carries the
        // complete output.
        stdout.join();
        stderr.join();
      } finally {
        if (stdout != null)
          stdout.close();

        if (stderr != null)
          stderr.close();
      }

      StringBuilder sb = new StringBuilder(80 + stdout.getLength()
          + stderr.getLength());
      sb.append("error during execute: ");
      sb.append(ret);
      if (stdout.getLength() > 0)
        sb.append(StringHelper.CRLF).append("stdout: ").append(
            stdout.toString());
      if (stderr.getLength() > 0)
        sb.append(StringHelper.CRLF).append("stderr: ").append(
            stderr.toString());
      return sb.toString();
    } finally {
      process.destroy();
    }
  }

  /**
   * Starts itself in its constructor and copies one stream into a buffer until end of stream or a
   * read failure, whichever comes first.
   */
  private static final class InputHandler extends Thread {
    private final Reader reader;
    private final StringBuilder sb;

    InputHandler(InputStream input) {
      reader = new InputStreamReader(input);
      sb = new StringBuilder(80);

      setDaemon(true);
      start();
    }

    @Override
    public String toString() {
      return sb.toString();
    }

    public int getLength() {
      return sb.length();
    }

    public void close() {
      if (this.isAlive())
        this.interrupt();
      try {
        reader.close();
      } catch (IOException ignored) {}
     }

    @Override
    public void run() {
      try {
        char[] buffer = new char[80];
        for (;;) {
          int len = reader.read(buffer);
          if (len < 0)
            break;
          if (len > 0)
            sb.append(buffer, 0, len);
        }
      } catch (Exception ignore) {
      }
    }
  }

}
