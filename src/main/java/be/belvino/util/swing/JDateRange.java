package be.belvino.util.swing;

import be.belvino.atoms.Params;
import be.belvino.util.data.StringPair;

import java.awt.FlowLayout;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Two optional dates, from and to, for a search on a date. The range is a StringPair of epoch
 * milliseconds as text: s1 the start of the first day, s2 the last millisecond of the second
 * day; null for an end left empty.
 */
public class JDateRange extends JPanel
{
	private final JDateField from = new JDateField(), to = new JDateField();

	public JDateRange(Params params)
	{
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		add(from);
		add(new JLabel(" - "));
		add(to);
	}

	public StringPair get()
	{
		Date d1 = from.getDate(), d2 = to.getDate();
		return new StringPair(d1 == null ? null : String.valueOf(d1.getTime()),
			d2 == null ? null : String.valueOf(endOfDay(d2)));
	}

	public void set(StringPair range)
	{
		from.setDate(toDate(range == null ? null : range.s1));
		to.setDate(toDate(range == null ? null : range.s2));
	}

	private static long endOfDay(Date d)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.DATE, 1);
		return c.getTimeInMillis() - 1;
	}

	private static Date toDate(String ms)
	{
		try
		{
			return ms == null ? null : new Date(Long.parseLong(ms));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
