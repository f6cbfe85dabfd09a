package be.belvino.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A crypted input stream is a FilterInputStream that decrypts the underlying stream of data
 */
public class CryptedInputStream extends FilterInputStream {
  
  private CryptedStream filter;
    
  /**
   * Creates a decrypting input stream over the given stream, keyed with the given byte seed.
   */
  public CryptedInputStream(InputStream in, byte[] seed) {
    this(in, Random19937.toInt(seed));
  }
  
  /**
   * Creates a decrypting input stream over the given stream, keyed with the given int seed.
   */
  public CryptedInputStream(InputStream in, int[] seed) {
    super(in);
    filter = new CryptedStream(seed);
  }


  /**
   * Checks if the InputStream supports the mark and reset methods.
   * Not supported.
   */
  public boolean markSupported() {
    return false;
  }
  
  /**
   * Reads the next decrypted byte of data from the input stream.
   */
  public int read() throws IOException {    
    int b = in.read();
    if (b < 0) return b;
    return filter.filter(b);
  }

  /**
   * Reads the next decrypted data to an array of bytes.
   */
  public int read(byte[] b, int off, int len) throws IOException        {
	if (len <= 0) return 0;
	int l;
	do {
	  l = in.read(b, off, len);
	  if (l > 0) {
	    filter.filter(b, off, l);
	    return l;    
	  }
	} while(l >= 0);
	return -1;
  }
  
  /**
   * Skips over and discards n bytes of decrypted data from the input stream.
   */
  public long skip(long n) throws IOException {
    if (n <= 0) return 0;
    byte[] buf = new byte[(int) Math.min(n, 2048)];
    long remaining = n;
    while (remaining > 0) {
      int l = read(buf, 0, (int) Math.min(remaining, buf.length));
      if (l < 0) break;
      remaining -= l;
    }
    return n - remaining;
  }

  /**
   * Closes this input stream and releases any system resources associated with the stream.
   */
  public void close() throws IOException {
    filter.close();
    super.close();
  }

    
 
}
