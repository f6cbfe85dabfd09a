/*
 * Builds a text validator from an editor XML element and the editor's type name; callers then pass
 * strings to verify. getVerifier reads an optional verifier child, whose trimmed text is a regex
 * and whose required attribute makes blank text fail. It then picks a subclass: a numeric range
 * check for spinners and sliders, a date check for JDateField, a boolean check for JCheckBox, and
 * otherwise the regex verifier or one that accepts everything. The date and boolean checks keep
 * the regex verifier as parent and consult it, while the numeric check ignores it.
 */
package be.belvino.xml.edit.module.export;

import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.jdom.Element;

abstract class Verifier
{
	/**
	 * A null editor gives an accept-all verifier; otherwise type must be non-null. For example, a
	 * verifier element with empty text and required="true" yields a pattern-less RegexVerifier
	 * that only rejects blank text.
	 */
	static Verifier getVerifier(String type, Element editor)
	{
		if (editor == null)
		{
			return new NullVerifier();
		}
		Verifier.RegexVerifier verifier = null;
		Element verifierElement = editor.getChild("verifier");
		if (verifierElement != null)
		{
			String regex = verifierElement.getTextTrim();
			boolean required = "true".equals(verifierElement.getAttributeValue("required"));
			// With no pattern and no required flag, verifier stays null, so later branches fall
			// back to accept-all or plain type checks.
			if (regex.length() > 0 || required)
			{
				verifier = new RegexVerifier(regex, required);
			}
		}

		if (type.equals("JDoubleSpinner") || type.equals("JIntegerSpinner") || type.equals("JSlider"))
		{
			// These bounds are the defaults when a property is absent; non-numeric property text
			// makes parseDouble throw NumberFormatException out of getVerifier.
			double min = 0.0, max = 100.0;
			Element minElement = JDomHelper.findFromAttribute(editor, "property", "Minimum");
			if (minElement != null)
			{
				min = Double.parseDouble(minElement.getText());
			}
			Element maxElement = JDomHelper.findFromAttribute(editor, "property", "Maximum");
			if (maxElement != null)
			{
				max = Double.parseDouble(maxElement.getText());
			}
			return new NumberVerifier(min, max);
		}

		if (type.equals("JDateField"))
		{
			Date min = null, max = null;
			String mask = "dd/MM/yyyy";
			Element e = JDomHelper.findFromAttribute(editor, "property", "Min");
			if (e != null)
			{
				// Min and Max property texts are read as epoch milliseconds.
				min = new Date(Long.parseLong(e.getText()));
			}
			e = JDomHelper.findFromAttribute(editor, "property", "Max");
			if (e != null)
			{
				max = new Date(Long.parseLong(e.getText()));
			}
			e = JDomHelper.findFromAttribute(editor, "property", "Mask");
			if (e != null)
			{
				mask = e.getTextTrim();
			}
			return new DateVerifier(verifier, min, max, mask);
		}

		if (type.equals("JCheckBox"))
		{
			return new BooleanVerifier(verifier);
		}

		if (verifier != null)
		{
			return verifier;
		}
		return new NullVerifier();
	}

	abstract boolean verify(String text);

	private static final class NullVerifier extends Verifier
	{
		boolean verify(String text)
		{
			return true;
		}
	}

	private static final class BooleanVerifier extends Verifier
	{
		private final Verifier.RegexVerifier parent;

		BooleanVerifier(Verifier.RegexVerifier parent)
		{
			this.parent = parent;
		}

		/**
		 * A required parent means only "true" passes, so the box must be checked; otherwise only
		 * exactly "true" or "false" passes, without trimming or case folding. Null fails, and the
		 * parent's pattern is never used.
		 */
		boolean verify(String text)
		{
			if (parent != null && parent.required)
			{
				return "true".equals(text);
			}
			else if ("true".equals(text) || "false".equals(text))
			{
				return true;
			}
			return false;
		}
	}

	private static final class RegexVerifier extends Verifier
	{
		private final Pattern pattern;
		private final boolean required;

		RegexVerifier(String regex, boolean required)
		{
			if (regex.length() > 0)
			{
				this.pattern = Pattern.compile(regex);
			}
			else
			{
				this.pattern = null;
			}
			this.required = required;
		}

		/**
		 * Null counts as empty and text is trimmed first. Non-empty text must match the whole
		 * pattern. With pattern \d+, " 42 " passes and "4a" fails, and "" passes unless required.
		 */
		boolean verify(String text)
		{
			String copy = (text == null) ? "" : text.trim();
			if (copy.length() > 0)
			{
				if (pattern != null)
				{
					return pattern.matcher(copy).matches();
				}
			}
			else if (required)
			{
				return false;
			}
			return true;
		}
	}

	private static final class NumberVerifier extends Verifier
	{
		private final double min, max;

		NumberVerifier(double min, double max)
		{
			this.min = min;
			this.max = max;
		}

		/**
		 * Null or empty text fails, and the text is not trimmed here. The bounds are inclusive:
		 * with 0 and 100, "100" passes and "100.5" fails.
		 */
		boolean verify(String text)
		{
			if (text == null || text.length() == 0)
			{
				return false;
			}
			// The NaN fallback marks text the helper cannot parse, so such text is rejected.
			double d = StringHelper.parseApproxDouble(text, Double.NaN);
			return (!Double.isNaN(d) && !(d < min) && !(d > max));
		}
	}

	private static final class DateVerifier extends Verifier
	{
		private final Verifier.RegexVerifier parent;
		private final Date min, max;
		private final DateFormat format;

		DateVerifier(Verifier.RegexVerifier parent, Date min, Date max, String mask)
		{
			this.parent = parent;
			this.min = min;
			this.max = max;
			this.format = new SimpleDateFormat(mask);
			this.format.setLenient(false);
		}

		boolean verify(String text)
		{
			// The regex parent sees the raw text first, so a required flag or pattern is enforced
			// before any date parsing.
			if (parent != null && !parent.verify(text))
			{
				return false;
			}
			String copy = (text == null) ? "" : text.trim();
			if (copy.length() == 0)
			{
				return true;
			}
			try
			{
				// Parsing is strict and must consume the whole text, so "32/01/2020" fails.
				ParsePosition pos = new ParsePosition(0);
				Date d = format.parse(copy, pos);
				// A null result or a parse that stops short of the end rejects the text, so
				// trailing characters after a valid date fail.
				if (d == null || pos.getIndex() != copy.length())
				{
					return false;
				}
				// before and after make both bounds inclusive; a date equal to min or max passes.
				if (min != null && d.before(min))
				{
					return false;
				}
				if (max != null && d.after(max))
				{
					return false;
				}
				return true;
			}
			catch (Exception ignore)
			{
				return false;
			}
		}
	}
}
