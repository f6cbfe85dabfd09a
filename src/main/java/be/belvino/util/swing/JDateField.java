package be.belvino.util.swing;

import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Text field holding a date written with its format, kept between an optional min and max. A
 * double click opens a CalendarPopup. When nullable, an empty field means no date; otherwise an
 * empty date is today.
 */
public class JDateField extends JTextField implements ChangeListener
{
	private Date min, max;
	private SimpleDateFormat format;
	private boolean withTime;
	private final boolean nullable;
	private CalendarPopup popup;

	public JDateField()
	{
		this(null, null, null, null, false, true);
	}

	/**
	 * A null format gives "HH:mm dd/MM/yyyy" with time and "dd/MM/yyyy" without.
	 */
	public JDateField(Date value, Date min, Date max, SimpleDateFormat format, boolean withTime, boolean nullable)
	{
		this.min = min;
		this.max = max;
		this.withTime = withTime;
		this.nullable = nullable;
		this.format = format != null ? format : new SimpleDateFormat(withTime ? "HH:mm dd/MM/yyyy" : "dd/MM/yyyy");
		setColumns(this.format.toPattern().length() + 1);
		setDate(value);
	}

	public void setMin(Date min) {this.min = min;}
	public void setMax(Date max) {this.max = max;}

	public void setWithTime(boolean withTime)
	{
		this.withTime = withTime;
		popup = null;
	}

	/**
	 * The date shown is written again with the new mask.
	 */
	public void setMask(String mask)
	{
		Date date = getDate();
		format = new SimpleDateFormat(mask);
		setColumns(mask.length() + 1);
		setDate(date);
	}

	/**
	 * The text as a date within min and max; null when it is not a date of the format, or empty
	 * and nullable.
	 */
	public Date getDate()
	{
		String text = getText().trim();
		if (text.length() == 0)
			return nullable ? null : clamp(today());
		ParsePosition position = new ParsePosition(0);
		Date date;
		synchronized (format) {date = format.parse(text, position);}
		if (date == null || position.getIndex() != text.length())
			return null;
		return clamp(date);
	}

	/**
	 * Shows date, moved within min and max. null empties a nullable field and shows today
	 * otherwise.
	 */
	public void setDate(Date date)
	{
		String text;
		if (date == null && nullable)
			text = "";
		else
			synchronized (format) {text = format.format(clamp(date == null ? today() : date));}
		// Unchanged text is not set again, so document listeners hear only real changes.
		if (!text.equals(getText()))
			setText(text);
	}

	private Date today()
	{
		Calendar c = Calendar.getInstance();
		if (!withTime)
		{
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
		}
		return c.getTime();
	}

	private Date clamp(Date date)
	{
		if (min != null && date.before(min))
			return new Date(min.getTime());
		if (max != null && date.after(max))
			return new Date(max.getTime());
		return date;
	}

	public boolean popupIsShowing()
	{
		return popup != null && popup.isVisible();
	}

	protected void processMouseEvent(MouseEvent e)
	{
		super.processMouseEvent(e);
		if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 2 && isEnabled() && isEditable())
		{
			if (popup == null)
			{
				popup = new CalendarPopup(withTime);
				popup.setChangeListener(this);
			}
			Date date = getDate();
			popup.show(this, 0, getHeight(), date == null ? today() : date, min, max);
		}
	}

	/**
	 * A valid date is written again with the format when the field loses focus, showing the bounds
	 * it was moved to.
	 */
	protected void processFocusEvent(FocusEvent e)
	{
		if (e.getID() == FocusEvent.FOCUS_LOST && !popupIsShowing())
		{
			Date date = getDate();
			if (date != null)
				setDate(date);
		}
		super.processFocusEvent(e);
	}

	/**
	 * From the popup: Boolean.TRUE for a picked date, Boolean.FALSE for clear.
	 */
	public void stateChanged(ChangeEvent e)
	{
		setDate(Boolean.TRUE.equals(e.getSource()) ? popup.get() : null);
	}
}
