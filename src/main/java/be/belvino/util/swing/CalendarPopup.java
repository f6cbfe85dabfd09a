/*
 * Pops up a month calendar, hour-minute spinners, or both, which all edit one shared Calendar and
 * report to a single ChangeListener. Day clicks, month and year spinner steps, time spinner
 * changes, show and set all modify calendar and then call changed. That call refreshes the
 * spinners, rebuilds the day grid and notifies the listener with source TRUE; the clear button
 * notifies with FALSE instead. The min and max passed to show also bound later day clicks, set
 * calls and spinner steps. get reads the result, zeroing the time of day in date-only mode.
 */
package be.belvino.util.swing;

import be.belvino.atoms.I18n;
import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.AbstractSpinnerModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CalendarPopup extends JPopupMenu implements ActionListener, ChangeListener {
  /**
   * When true, show returns at once, so no instance ever appears.
   */
  public static boolean disabled = false;

  Locale locale;
  Calendar calendar;
  private SimpleDateFormat formatDay;

  /**
   * Bounds from the last show call, reused by set, day clicks and the spinners; either may be
   * null, meaning no bound on that side.
   */
  Date min;
  Date max;

  SpinnerModelMonth mMonth;
  SpinnerModelYear mYear;
  JIntegerSpinner ifHour;
  JIntegerSpinner ifMin;
  JButton bClear;
  JButton bClose;

  private DateListener listener;
  private ChangeListener changeListener;

  private boolean withDate;
  private boolean withTime;

  JPanel panel;

  public CalendarPopup(boolean withTime) {
    this(Locale.getDefault(), true, withTime);
  }

  public CalendarPopup(boolean withDate, boolean withTime) {
    this(Locale.getDefault(), withDate, withTime);
  }

  public CalendarPopup(Locale locale, boolean withDate, boolean withTime) {
    // At least one of date or time must be requested.
    if (!withDate && !withTime) {
      throw new IllegalArgumentException("date or time requested");
    }

    this.locale = locale;

    this.withDate = withDate;
    this.withTime = withTime;

    listener = new DateListener();

    formatDay = new SimpleDateFormat("E", locale);
    calendar = Calendar.getInstance(locale);

    setLayout(new BorderLayout());

    JPanel north = new JPanel(new BorderLayout());
    add(north, BorderLayout.NORTH);

    if (withDate) {
      JPanel top = new JPanel(new GridLayout(1, 0));
      north.add(top, BorderLayout.CENTER);

      top.add(new JLabel(I18n.AToms.tr("Mois :"), SwingConstants.RIGHT));
      mMonth = new SpinnerModelMonth();
      top.add(new JSpinner(mMonth));

      top.add(new JLabel(I18n.AToms.tr("Ann\u00e9e :"), SwingConstants.RIGHT));
      mYear = new SpinnerModelYear();
      top.add(new JSpinner(mYear));

      // Seven columns: the first row holds weekday initials and the rows below hold the days.
      panel = new JPanel(new GridLayout(7, 7));
      add(panel, BorderLayout.CENTER);

      fill(new java.util.Date());
    } else {
      // Time-only mode works in GMT, so hours and minutes are read and written in that zone.
      calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    JPanel buttons = new JPanel(new GridLayout(1, 0));
    north.add(buttons, BorderLayout.EAST);
    Icon icon = ToolkitHelper.getIcon("images/mini_del.gif");
    buttons.add(bClear = new JButton(icon));
    bClear.setPreferredSize(new Dimension(icon.getIconWidth() + 4, icon.getIconHeight() + 4));
    bClear.setToolTipText("Clear");
    icon = ToolkitHelper.getIcon("images/mini_ok.gif");
    buttons.add(bClose = new JButton(icon));
    bClose.setPreferredSize(new Dimension(icon.getIconWidth() + 4, icon.getIconHeight() + 4));
    bClose.setToolTipText("Close");

    bClear.addActionListener(this);
    bClose.addActionListener(this);

    if (withTime) {
      JPanel time;
      if (withDate) {
        time = new JPanel(new FlowLayout());
        add(time, BorderLayout.SOUTH);
      } else {
        time = new JPanel(new FlowLayout());
        north.add(time, BorderLayout.CENTER);
      }
      time.add(new JLabel(I18n.AToms.tr("Heure :"), SwingConstants.RIGHT));
      time.add(ifHour = new JIntegerSpinner(0, 23));
      time.add(new JLabel(":", SwingConstants.CENTER));
      time.add(ifMin = new JIntegerSpinner(0, 59));

      ifHour.addChangeListener(this);
      ifMin.addChangeListener(this);
    }

    pack();
  }

  public void setChangeListener(ChangeListener listener) {
    changeListener = listener;
  }

  private class DateListener extends MouseAdapter {
    public void mouseClicked(MouseEvent event) {
      if (event.getSource() instanceof JLabel) {
        // Header and blank cells carry no listener; a day label's text is its day number, which
        // becomes the day of the current month.
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(((JLabel)event.getSource()).getText()));

        // Clamped to the bounds, so a click on a day before min selects min itself, time of day
        // included.
        if (min != null || max != null) {
          Date date = calendar.getTime();
          if (min != null) {
            if (date.before(min)) {
              calendar.setTime(min);
              date = min;
            }
          }
          if (max != null) {
            if (date.after(max)) {
              calendar.setTime(max);
              date = max;
            }
          }
        }
        changed();
      }
    }
  }

  /**
   * This mutates calendar: without time, the hour, minute, second and millisecond are zeroed, so a
   * date-only pick comes back as midnight in the calendar's zone.
   */
  public Date get() {
    if (!withTime) {
      calendar.set(Calendar.MILLISECOND, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
    }
    return calendar.getTime();
  }

  public void show(Component invoker, int x, int y, Date date) {
    show(invoker, x, y, date, null, null);
  }

  public void show(Component invoker, int x, int y, Date date, Date min, Date max) {
    if (disabled) {
      return;
    }

    // A reversed pair is swapped, so min on the 10th and max on the 5th bound the range from the
    // 5th to the 10th.
    if (min != null && max != null) {
      if (!max.after(min)) {
        Date tmp = min;
        min = max;
        max = tmp;
      }
    }

    this.min = min;
    this.max = max;

    // The starting date is clamped into the range before the popup opens.
    if (min != null) {
      if (date.before(min)) {
        date = min;
      }
    }
    if (max != null) {
      if (date.after(max)) {
        date = max;
      }
    }

    calendar.setTime(date);

    changed();

    super.show(invoker, x, y);
  }

  /**
   * Uses the bounds kept from the last show; before any show both are null and the date is taken
   * as given.
   */
  public void set(Date date) {
    if (min != null || max != null) {
      if (min != null) {
        if (date.before(min)) {
          date = min;
        }
      }
      if (max != null) {
        if (date.after(max)) {
          date = max;
        }
      }
    }

    calendar.setTime(date);

    changed();
  }

  /**
   * Rebuilds the grid from scratch; because building moves calendar, it is reset to date before
   * counting days and again at the end.
   */
  void fill(Date date) {
    if (panel == null) {
      return;
    }

    panel.removeAll();

    calendar.setTime(date);
    // Headers follow the Calendar day constants 1 to 7, the same numbering used below for the
    // leading blanks, so day numbers line up under their weekday.
    for (int i = 1; i <= 7; i++) {
      calendar.set(Calendar.DAY_OF_WEEK, i);
      JLabel label = new JLabel(formatDay.format(calendar.getTime()).toUpperCase().substring(0, 1), JLabel.CENTER);
      panel.add(label);
      label.setOpaque(true);
      label.setBackground(Color.GRAY);
      label.setForeground(Color.WHITE);
    }

    calendar.setTime(date);
    int currentDay = calendar.get(Calendar.DATE);
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    // Leading blanks number one fewer than the weekday of the 1st: a month starting on weekday 4
    // with 30 days gets 3 blanks and 30 day labels, leaving x at 34, then 8 trailing blanks.
    int jour = calendar.get(Calendar.DAY_OF_WEEK);
    int x = jour;
    for (int i = 1; i < jour; i++) {
      panel.add(new JLabel());
    }

    int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    for (int i = 1; i <= max; i++) {
      JLabel label = new JLabel(String.valueOf(i), JLabel.CENTER);
      if (currentDay == i) {
        label.setOpaque(true);
        label.setBackground(Color.BLACK);
        label.setForeground(Color.WHITE);
      }
      panel.add(label);
      label.addMouseListener(listener);
      x++;
    }
    // Pads with empty cells until x reaches 42, so the grid has the same cell count whatever the
    // month.
    for (int i = x; i < 42; i++) {
      panel.add(new JLabel());
    }
    calendar.setTime(date);
    panel.revalidate();
  }

  /**
   * Spinner models are fired so their JSpinners reread the month and year text, and the time
   * spinners are set from calendar. The grid is then rebuilt around the current day.
   */
  protected void changed() {
    if (withDate) {
      mMonth.fire();
      mYear.fire();
    }
    if (withTime) {
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int minute = calendar.get(Calendar.MINUTE);
      ifHour.setIntegerValue(hour);
      ifMin.setIntegerValue(minute);
    }
    fill(calendar.getTime());
    if (changeListener != null) {
      changeListener.stateChanged(new ChangeEvent(Boolean.TRUE));
    }
  }

  private class SpinnerModelMonth extends AbstractSpinnerModel {
    private SimpleDateFormat format;

    SpinnerModelMonth() {
      format = new SimpleDateFormat("MMM", locale);
    }

    /**
     * Exposes fireStateChanged so changed can make the spinner reread getValue.
     */
    void fire() {
      fireStateChanged();
    }

    /**
     * The value is only the formatted month of calendar; the model keeps no state of its own.
     */
    public Object getValue() {
      return format.format(calendar.getTime());
    }

    /**
     * JSpinner passes back what getNextValue or getPreviousValue returned; calendar has already
     * moved, so only a refresh is needed.
     */
    public void setValue(Object o) {
      changed();
    }

    /**
     * Moves calendar itself, and add keeps the day inside the new month, so 31 January plus one
     * month gives the last day of February. A forward step is checked only against max.
     */
    public Object getNextValue() {
      calendar.add(Calendar.MONTH, 1);
      if (max != null) {
        if (calendar.getTime().after(max)) {
          calendar.setTime(max);
        }
      }
      return getValue();
    }

    /**
     * A backward step is checked only against min.
     */
    public Object getPreviousValue() {
      calendar.add(Calendar.MONTH, -1);
      if (min != null) {
        if (calendar.getTime().before(min)) {
          calendar.setTime(min);
        }
      }
      return getValue();
    }
  }

  private class SpinnerModelYear extends AbstractSpinnerModel {
    private SimpleDateFormat format;

    SpinnerModelYear() {
      format = new SimpleDateFormat("yyyy", locale);
    }

    void fire() {
      fireStateChanged();
    }

    public Object getValue() {
      return format.format(calendar.getTime());
    }

    public void setValue(Object o) {
      changed();
    }

    /**
     * Works like the month model but by whole years, so 29 February plus one year gives 28
     * February.
     */
    public Object getNextValue() {
      calendar.add(Calendar.YEAR, 1);
      if (max != null) {
        if (calendar.getTime().after(max)) {
          calendar.setTime(max);
        }
      }
      return getValue();
    }

    public Object getPreviousValue() {
      calendar.add(Calendar.YEAR, -1);
      if (min != null) {
        if (calendar.getTime().before(min)) {
          calendar.setTime(min);
        }
      }
      return getValue();
    }
  }

  /**
   * Clear tells the listener the value was removed (source FALSE) before hiding; close only hides,
   * since the listener has already seen each change.
   */
  public void actionPerformed(ActionEvent event) {
    if (event.getSource() == bClear) {
      if (changeListener != null) {
        changeListener.stateChanged(new ChangeEvent(Boolean.FALSE));
      }
      setVisible(false);
    } else if (event.getSource() == bClose) {
      setVisible(false);
    }
  }

  /**
   * Copies the spinner hour and minute into calendar and refreshes; the date part is unchanged.
   */
  private void getTime() {
    calendar.set(Calendar.HOUR_OF_DAY, ifHour.getIntegerValue());
    calendar.set(Calendar.MINUTE, ifMin.getIntegerValue());
    changed();
  }

  /**
   * Called for every hour or minute spinner change.
   */
  public void stateChanged(ChangeEvent event) {
    getTime();
  }
}
