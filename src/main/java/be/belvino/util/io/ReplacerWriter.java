/*
 * Character counterpart of ReplacerOutputStream, running every char written through the same
 * three-state marker machine with nested brackets. When withExpressions is true, the marker text
 * is parsed by Parser and evaluated against the VariableSet. Otherwise it is looked up as a
 * variable name. Lookup and parse errors are rethrown as IllegalArgumentException.
 */
package be.belvino.util.io;

import be.belvino.parser.Expression;
import be.belvino.parser.Parser;
import be.belvino.parser.VariableSet;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;

public class ReplacerWriter extends FilterWriter {
	private final VariableSet	replacer;
	private final boolean		withExpressions;
	/**
	 * Non-null only while a marker is being collected.
	 */
	private StringBuffer		sb;
	private int			state	= 0;
	private int			count	= 0;

	public ReplacerWriter(final Writer out, final VariableSet replacer) {
		this(out, replacer, false);
	}

	public ReplacerWriter(final Writer out, final VariableSet replacer, final boolean withExpressions) {
		super(out);
		this.replacer = replacer;
		this.withExpressions = withExpressions;
	}

	private void output(final String text) throws IOException {
		if ((text != null) && (text.length() > 0))
			out.write(text);
	}

	@Override
	public void write(final char[] cbuf, final int off, final int len) throws IOException {
		// Writing char by char lets a marker split across several calls still be recognized.
		for (int i = 0; i < len; ++i)
			write(cbuf[off + i]);
	}

	@Override
	public void write(final String str, final int off, final int len) throws IOException {
		for (int i = 0; i < len; ++i)
			write(str.charAt(off + i));
	}

	@Override
	public void write(final int by) throws IOException {
		final char ch = (char) by;
		switch (state) {
			case 0:
				if (ch == '[')
					state = 1;
				else
					out.write(ch);
				break;
			case 1:
				if (ch == ':') {
					state = 2;
					sb = new StringBuffer();
					count = 0;
				} else {
					out.write('[');
					if (ch == '[')
						break;
					state = 0;
					out.write(ch);
				}
				break;
			case 2:
				// Checked on each char, the closing ']' included, so a name of 256 characters
				// fails as soon as it is complete.
				if (sb.length() >= 256)
					throw new IOException("more than 256 characters in variable");
				if (ch != ']') {
					sb.append(ch);
					if (ch == '[')
						++count;
				} else if (--count >= 0)
					sb.append(ch);
				else {
					// An empty marker "[:]" writes nothing.
					if (sb.length() > 0)
						try {
							final String expression = sb.toString();
							if (withExpressions)
								output(Expression.toString(Parser.parse(expression).evaluate(replacer)));
							else
								output(Expression.toString(replacer.get(expression)));
						} catch (final NoSuchFieldException e) {
							throw new IllegalArgumentException(e);
						} catch (final ParseException e) {
							throw new IllegalArgumentException(e);
						} catch (final NoSuchMethodException e) {
							throw new IllegalArgumentException(e);
						}
					state = 0;
					sb = null;
				}
				break;
			default:
				throw new IllegalStateException("state=" + state);
		}
	}

	@Override
	public void close() throws IOException {
		// On close, an unfinished marker is written back as literal text.
		if (state == 2) {
			out.write('[');
			out.write(':');
			if (sb.length() > 0)
				out.write(sb.toString());
		} else if (state == 1)
			out.write('[');
		super.close();
	}
}
