/*
 * Checks 12-digit numbers whose last two digits equal the first ten modulo 97. Static helpers
 * strip the number to its digits or reformat it, and the instance check delegates to them.
 */
package be.belvino.util.swing.verifier;

import javax.swing.text.JTextComponent;

/**
 * Input verifier for 12-digit numbers whose last two digits are the
 * first ten digits modulo 97.
 */
public class Modulo97InputVerifier extends TextComponentInputVerifier
{
	public Modulo97InputVerifier(JTextComponent component, boolean required)
	{
		super(component, required);
	}
	
	public static String toSimpleForm(String value)
	{
		int i, c, len = value.length();
		StringBuffer buf = new StringBuffer(len);
		
		for (i=0; i<len; i++)
		{
			c = value.charAt(i);
			
			if (c >= '0' && c <= '9')
			{
				buf.append((char)c);
			}
			else if (c == ' ' || c == '-' || c == '/')
			{
				// ignored
			}
			else
			{
				// Any character other than a digit, space, dash or slash rejects the whole value
				// with null.
				return null;
			}
		}
		// Exactly 12 digits must remain. For example, "123-4567890-02" becomes "123456789002".
		if (buf.length() != 12)
			return null;
		
		return buf.toString();
	}
	
	public static String toCanonicalForm(String value)
	{
		value = toSimpleForm(value);
		if (value == null)
			return null;
		
		// Groups the digits as 3-7-2, so 123456789002 becomes 123-4567890-02.
		return value.substring(0, 3)+"-"+value.substring(3, 10)+"-"+value.substring(10, 12);
	}
	
	public static boolean verifyString(String value)
	{
		value = toSimpleForm(value);
		if (value == null)
			return false;
		
		// Ten digits can exceed the int range, hence the long.
		long n = Long.parseLong(value.substring(0, 10));
		int c = Integer.parseInt(value.substring(10));
		
		// 1234567890 % 97 is 2, so 123456789002 passes. A remainder of 0 requires check digits 00.
		return ((n % 97) == c);
	}
	
	protected boolean verify(String content)
	{
		return verifyString(content);
	}
}
