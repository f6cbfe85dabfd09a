/*
 * Turns a series of string blocks from next() into a character stream, putting a space before each
 * block. A null from next() ends the stream.
 */
package be.belvino.xml.io;

import java.io.IOException;
import java.io.Reader;

public abstract class BlockReader extends Reader
{
	private String string;
	private int index, length;

	public final int read() throws IOException
	{
		while (true)
		{
			if (string == null)
			{
				string = next();
				if (string == null)
				{
					return -1;
				}
				index = 0;
				length = string.length();
				// each block is preceded by a space
				return 32;
			}
			else if (index < length)
			{
				// An empty block still yields its leading space; once a block is used up, string
				// becomes null and the loop fetches the next one.
				return string.charAt(index++);
			}
			else
			{
				string = null;
			}
		}
	}

	public final int read(char[] buf, int off, int len) throws IOException
	{
		int count = 0;
		while (count < len)
		{
			int c = read();
			if (c == -1)
			{
				break;
			}
			buf[off + count] = (char) c;
			count++;
		}
		return (count == 0) ? -1 : count;
	}

	protected abstract String next() throws IOException;
}
