package be.belvino.util;

import java.net.InetAddress;
import java.util.Random;

/**
 * UUID generates unique 64-bit identifiers.
 * <p>
 * A key is composed of a hash of the host name and address (bits 52-62), a per-millisecond
 * counter (bits 44-51) and the current time in milliseconds (low 44 bits). The sign bit is
 * always clear.
 * 
 */
public final class UUID
{
	/**
	 * Holds the host bits 52-62. In the initializer, shifts bind tighter than &, so it evaluates
	 * to (fold << 52) & Long.MAX_VALUE and only the fold's low 11 bits survive.
	 */
	private static final long hi;
	private static long time;
	private static long counter;

	static
	{
		// Random seed.
		time = System.currentTimeMillis() & 0xfffffffffffL;
		Random random = new Random(time);
		// This matters only when the first get() falls in this same millisecond; that key then
		// takes a counter of 0-15.
		counter = random.nextInt(16);

		// Host hash from the host name and IP address.
		long m;
		try
		{
			InetAddress localhost = InetAddress.getLocalHost();
			m = localhost.getCanonicalHostName().hashCode();
			byte[] arr = localhost.getAddress();
			for( int i = 0; i < arr.length; i++ )
				m = 31 * m + arr[i];
		}
		catch( Exception e )
		{
			m = random.nextLong();
		}

		// Fold the hash into the high bits, keeping the sign bit clear.
		hi = (m >> 52 ^ m >> 40 ^ m >> 28 ^ m >> 16 ^ m >> 4 ^ (m & 15)) << 52 & -1L >>> 1;
	}

	/**
	 * Return a 64-bit unique key. When the per-millisecond counter is exhausted, waits for the
	 * next millisecond.
	 */
	public static synchronized long get()
	{
		for( ;; )
		{
			long current = System.currentTimeMillis() & 0xfffffffffffL;
			if( time != current )
			{
				time = current;
				counter = 1;
				// The first key of a millisecond carries counter 0. The following ones take 1 to
				// 255 in bits 44-51, and after that get() sleeps.
				return hi | current;
			}
			else if( counter < (1 << 8) )
			{
				return hi | counter++ << 44 | current;
			}

			try
			{
				Thread.sleep(1);
			}
			catch( Exception e )
			{
			}
		}
	}
}
