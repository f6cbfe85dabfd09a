/*
 * Hashes a string with a named MessageDigest algorithm and returns the digest as lowercase
 * hexadecimal, two characters per byte. The three convenience methods fix the character set used
 * to turn the string into bytes and rethrow the charset exception as IllegalStateException. That
 * leaves only NoSuchAlgorithmException for the caller.
 */
package be.belvino.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoHelper
{
	private CryptoHelper() {}
	
	public static String hash(String algorithm, String value) throws java.security.NoSuchAlgorithmException
	{
		try
		{
			return CryptoHelper.hash(algorithm, value, "UTF-8");
		}
		catch (UnsupportedEncodingException cause)
		{
			throw new IllegalStateException("Unable to locate UTF-8 encoding!!!", cause);
		}
	}
	
	public static String hashASCII(String algorithm, String value) throws java.security.NoSuchAlgorithmException
	{
		try
		{
			return CryptoHelper.hash(algorithm, value, "ASCII");
		}
		catch (UnsupportedEncodingException cause)
		{
			throw new IllegalStateException("Unable to locate ASCII encoding!!!", cause);
		}
	}
	
	public static String hashISO(String algorithm, String value) throws java.security.NoSuchAlgorithmException
	{
		try
		{
			return CryptoHelper.hash(algorithm, value, "ISO-8859-1");
		}
		catch (UnsupportedEncodingException cause)
		{
			throw new IllegalStateException("Unable to locate ISO-8859-1 encoding!!!", cause);
		}
	}
	
	public static String hash(String algorithm, String value, String encoding) throws java.security.NoSuchAlgorithmException, UnsupportedEncodingException
	{
		MessageDigest sha = MessageDigest.getInstance(algorithm);
		sha.update(value.getBytes(encoding));
		StringBuilder sb = new StringBuilder();
		for (int a:sha.digest())
		{
			// Each byte arrives sign-extended, so -1 becomes 255 and is written "ff"; values below
			// 16 get a leading zero, so 5 is written "05".
			if (a<0)
				a+=256;
			if (a<16)
				sb.append('0');
			sb.append(Integer.toHexString(a));
		}
		return sb.toString();
	}
}
