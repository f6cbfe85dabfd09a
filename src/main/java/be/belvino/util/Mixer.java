/*
 * Deterministic integer scrambling plus random values. NOISE is filled from a Random seeded with
 * SIZE, so it is identical on every run, and randomize gives the same output for the same input.
 * random and generate draw from a SecureRandom instead.
 */
package be.belvino.util;

import java.security.SecureRandom;
import java.util.Random;

public class Mixer {
	private static final int[] NOISE;
	private static final int SIZE = 1999;
	private static final Random random = new SecureRandom();
	static {
		NOISE = new int[SIZE];
		final Random noise = new Random(SIZE);
		for (int i=0;i<SIZE;i++) {
			int j;
			do j = noise.nextInt(); while (j==0);
			NOISE[i] = j;
		}
	}

	/**
	 * The result lies in 0..b-1 for positive b: modulo(-3, 5) is 2, where -3 % 5 is -3, which
	 * keeps NOISE indices in range for negative n.
	 */
	public static int modulo(int n,int b){
		int i = n % b;
		return i>=0 ? i : b+i;
	}

	public static long modulo(long n,long b){
		long i = n % b;
		return i>=0 ? i : b+i;
	}

	public static int randomize(int n){
		return NOISE[modulo(n,SIZE)] ^ (n*(n*n*15731+789221))+1376312589; 
	}

	public static int randomize(int r,int s){
		return randomize(r^NOISE[modulo(r^s,SIZE)]) ^ randomize(s^NOISE[modulo(r+s,SIZE)]);
	}

	public static int randomize(long n){
		return randomize((int)(n>>32),(int)n);
	}

	public static long random(){
		return random.nextLong();
	}

	public static String generate(char[] characters,int length){
		char[] cs = new char[length];
		for(int i=0;i<length;i++){
			cs[i] = characters[random.nextInt(characters.length)];
		}
		return new String(cs);
	}
}
