/*
 * XORs data with a keystream that is kept in a 512-byte buffer and refilled from a Mersenne
 * Twister generator seeded with an int key. Since XOR undoes itself, the same seed both encrypts
 * and decrypts. Generators are taken from a shared pool, and close wipes the generator and returns
 * it, so close must be the last call.
 */
package be.belvino.crypto;

import be.belvino.util.data.Pool;

import java.io.InterruptedIOException;

final class CryptedStream {

  private static final Pool<Random19937> randoms = new Pool<Random19937>(16);

  private Random19937 random;
  private byte[] buffer = new byte[512];
  private int position;
  
  /**
   * When the pool hands back null, a new generator is built from the seed; otherwise the pooled
   * one is reseeded.
   */
  CryptedStream(int[] seed) {       
    random = randoms.get();
    if (random == null) random = new Random19937(seed);
    else random.setSeed(seed);
  }
  
  private void refill() {
	int p = 0;
	while (p < buffer.length) {
	  int v = random.nextInt();
	  // Bytes are stored big-endian, so v = 0x01020304 yields 01, 02, 03, 04; 512 is a multiple of
	  // 4, so the loop fills exactly 128 ints.
	  buffer[p++] = (byte)(v >> 24);
	  buffer[p++] = (byte)(v >> 16);
	  buffer[p++] = (byte)(v >> 8);
	  buffer[p++] = (byte)(v);
	}
	position = 0;
  }

  int filter(int b) throws InterruptedIOException {
    // This only checks the flag, without clearing it.
    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
    if (position >= buffer.length) {
      refill();
    }
    // The mask keeps the result in 0..255, so 0x41 XOR buffer byte -1 gives 0xBE.
    return (b ^ buffer[position++]) & 0xff;
  }
  
  void filter(byte[] b, int off, int len) {
    if (off < 0 || len < 0 || b.length - (off+len) < 0 || off+len < 0) throw new IndexOutOfBoundsException();
    int l = 0;
    while (l < len) {
      if (position >= buffer.length) refill();
      // Each chunk stops at the buffer's end; with position 500, a length of 600 splits into 12,
      // 512 and 76 bytes.
      int s = Math.min(len - l, buffer.length - position);
      for (int p = 0; p < s; p++) {
        b[off+l+p] = (byte)(b[off+l+p] ^ buffer[position++]);
      }
      l += s;
    }
  }
  
  void close() {
    if (random != null) {
      // The state is wiped before pooling, and the next user reseeds it.
      random.clear();
      randoms.release(random);
      random = null;
    }
  }

}
