package be.belvino.crypto;

import java.io.UnsupportedEncodingException;

/**
 * A random generator that uses the Mersenne-Twister 19937 algorithm.
 */
public final class Random19937 {
 
  /* Period parameters */  
  private final static int N = 624;
  private final static int M = 397;
  private final static long MATRIX_A = 0x9908b0dfL;   /* constant vector a */  
  private final static long UMASK = 0x80000000L; /* most significant w-r bits */
  private final static long LMASK = 0x7fffffffL; /* least significant r bits */

  private static long MIXBITS(long u, long v) {
    return ( u & UMASK ) | ( v & LMASK );
  }

  private static long TWIST(long u, long v) {
    return ((MIXBITS(u,v) >> 1) ^ (((v & 0x01) == 0 ? 0 : MATRIX_A)));
  }
       
  private long state[] = new long[N]; /* the array for the state vector  */
  private int left, next;
   
  /**
   * Create a new Random19937 seeded with the current time
   */
  public Random19937() {
    this(System.currentTimeMillis());
  }
  
  /**
   * Create a new Random19937 with given seed
   */
  public Random19937(long seed) {
    setSeed(seed);
  }
    
  /**
   * Create a new Random19937 with given string seed
   */
  public Random19937(String seed) {
    setSeed(seed);
  }
    
  /**
   * Create a new Random19937 with given seed
   */
  public Random19937(int[] seed) {
    setSeed(seed);
  }
  
  /**
   * Initialize the state with given string seed
   */ 
  public void setSeed(String seed) {
    try {
      setSeed(seed.getBytes("UTF-8"));
    } 
    catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * initializes the state with a seed
   */
  public synchronized void setSeed(long seed) {
    int i = 0;
    state[i++] = seed  & 0xffffffffL;
    
    for (; i < N; i++) {
      state[i] =  (1812433253L * (state[i-1] ^ (state[i-1] >> 30)) + i);        
      state[i] &= 0xffffffffL; /* keep the low 32 bits */
    }
    left = 1;
  }
  
  
  
  /**
   * Pack the given bytes into big-endian ints, zero-padding the last one.
   */ 
  public static int[] toInt(byte[] key) {
    int klen = key.length;      
    int l = (klen+3)/4;
    int[] k = new int[l];      
    int p = 0;
    for (int i = 0; i < l; i++) {
      int j = 0;
      if (p < klen) j |= (0xff & key[p++]) << 24;
      if (p < klen) j |= (0xff & key[p++]) << 16;
      if (p < klen) j |= (0xff & key[p++]) << 8;
      if (p < klen) j |= (0xff & key[p++]);
      k[i] = j;
    }
    return k;
  }
  
  public synchronized void setSeed(byte[] seed) {
    setSeed(toInt(seed));        
  }
    
    
   /* Initialize the state with given int array seed.    
   */      
  public synchronized void setSeed(int[] init_key) {
    setSeed(19650218L);
    int i = 1, j = 0;
    int key_length = init_key.length;

    if (key_length > 0) {
      int k = Math.max(N,  key_length);
      for (; k > 0; k--) {
        state[i] = (state[i] ^ ((state[i-1] ^ (state[i-1] >> 30)) * 1664525L)) + ( (init_key[j] & 0xffffffffL ) + j);
        state[i] &= 0xffffffffL; /* keep the low 32 bits */
        i++; j++;        
        if (i >= N) { 
          state[0] = state[N-1]; 
          i=1; 
        }
        if (j >= key_length) j=0;
      }
      for (k = N - 1; k > 0; k--) {
        state[i] = (state[i] ^ ((state[i-1] ^ (state[i-1] >> 30)) * 1566083941L)) - i;
        state[i] &= 0xffffffffL; /* keep the low 32 bits */
        i++;
        if (i>=N) { 
          state[0] = state[N-1]; 
          i=1; 
        }
      }
      state[0] = UMASK; /* MSB is 1; assuring non-zero initial array */ 
    }
  }

  /* generates a next state vector */
  private void next_state() {
    int p = 0;
    int n = N-M;
    int r = n + 1;
    while (--r > 0) {
      state[p] = state[p+M] ^ TWIST(state[p], state[p+1]);
      p++;
    }
    
    r = M;
    while (--r > 0) {
      state[p] = state[p+M-N] ^ TWIST(state[p], state[p+1]);
      p++;
    }
  
    state[p] = state[p+M-N] ^ TWIST(state[p], state[0]);
  
    left = N;
    next = 0;
  }
  
  public synchronized long next32() {
    if (--left <= 0) next_state();

    long y = state[next++];
    
    /* Tempering */
    y ^= (y >> 11);
    y ^= (y <<  7) & 0x9d2c5680L;
    y ^= (y << 15) & 0xefc60000L;
    y ^= (y >> 18);

    return (y & 0xffffffffL);
  }
  
  /**
   * Create a random long value between Long.MIN_VALUE and Long.MAX_VALUE
   */
  public long nextLong() {
	return (next32()<<32) | next32();
  }
  
  /**
   * Create a random positive integer between 0 (inclusive) and maxval (exclusive)
   */
  public int next(int maxval) {
    if (maxval <= 0) return 0;
    return (int)( (next32() & 0x7fffffffL) % maxval);
  }
  
  /**
   * Create a random integer value between Integer.MIN_VALUE and Integer.MAX_VALUE
   */
  public int nextInt() {
    return (int) next32();
  }
  
  /**
   * Create a random float value between 0 and 1 (inclusive)
   */
  public float nextFloat() {
    return next32() / 4294967296.0f;
  }
  
  /**
   * Create a random double value between 0 (inclusive) and 1 (exclusive)
   */
  public double nextDouble() {
    return ((next32() >> 5)*67108864L + (next32() >> 6)) / 9007199254740992.0;	
  }

  /**
   * Create a random "spice" string of 8 alphabetic characters
   */
  public String nextSpice() {
	StringBuffer sb = new StringBuffer(8);
	int rndval = nextInt();
	sb.append((char)('A'+(0x0F&(rndval>>28))));
	sb.append((char)('A'+(0x0F&(rndval>>24))));
	sb.append((char)('A'+(0x0F&(rndval>>20))));
	sb.append((char)('A'+(0x0F&(rndval>>16))));
	sb.append((char)('A'+(0x0F&(rndval>>12))));
	sb.append((char)('A'+(0x0F&(rndval>> 8))));
	sb.append((char)('A'+(0x0F&(rndval>> 4))));
	sb.append((char)('A'+(0x0F&(rndval    ))));
	return sb.toString();
  }
    
  /**
   * Wipe the state
   */
  public synchronized void clear() {
    for (int i = 0; i < N; i++) state[i] = 0;
    next = 0;
    left = 0;    
  }


}
