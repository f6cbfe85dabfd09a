package be.belvino.crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A crypted output stream is a FilterOutputStream that encrypts the underlying stream of data
 */
public class CryptedOutputStream extends FilterOutputStream {
  
  private CryptedStream filter;
  
  private byte[] buffer = new byte[512];
  
  /**
   * Creates an encrypting output stream over the given stream, keyed with the given byte seed.
   */      
  public CryptedOutputStream(OutputStream out, byte[] seed) {
    this(out, Random19937.toInt(seed));
  }
  
  /**
   * Creates an encrypting output stream over the given stream, keyed with the given int seed.
   */      
  public CryptedOutputStream(OutputStream out, int[] seed) {
    super(out);
    filter = new CryptedStream(seed);
  }

  /**
   * Writes the specified byte to this output stream.
   */
  public void write(int b) throws IOException {    
    out.write(filter.filter(b));
  }
 
  /**
   * Writes len bytes from the specified byte array, starting at off, to this output stream.
   */  
  public void write(byte[] b, int off, int len) throws IOException {
	if (off < 0 || len < 0 || b.length - (off + len) < 0 || off+len < 0)  throw new IndexOutOfBoundsException();
	int l = 0;
	while(l < len) {
	  int s = Math.min(len - l, buffer.length);
	  System.arraycopy(b, off + l, buffer, 0, s);
	  filter.filter(buffer, 0, s);
	  out.write(buffer, 0, s);
	  l += s;
	}
  }
    

  public void finish() {
    if (filter != null) {
      filter.close();
      filter = null;
    }
  }

  /**
   * Closes this output stream and releases the underlying filter.
   */
  public void close() throws IOException {
    try {
      super.close();
    } finally {
      finish();
    }
  }
    

}
