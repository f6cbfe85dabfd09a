package be.belvino.util.swing;

import java.awt.Component;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Rendu dans une table de date courte.
 * <p>
 * La date est affichée de manière condensée.
 * Si la date est aujourd'hui, on n'affiche que l'heure.
 * Sinon, la date est au format court de DateFormat.SHORT.
 * <p>
 * Les valeurs qui ne sont pas des dates sont affichées vides.
 */
public class ShortDateTableCellRenderer extends DefaultTableCellRenderer {
	/** Instance partagée. */
	public static ShortDateTableCellRenderer RENDERER = new ShortDateTableCellRenderer();

	/**
	 * The shared instance reuses one Calendar and the formats on every call, so it must only be
	 * used from a single thread, as Swing rendering is.
	 */
	private final Calendar calendar;
	private final DateFormat format_date = DateFormat.getDateInstance(DateFormat.SHORT);
	private final DateFormat format_time = new SimpleDateFormat("    HH:mm");
	/**
	 * "Today" is read again on each call, so the current day follows the clock.
	 */
	private int todayY, todayM, todayD;

	private ShortDateTableCellRenderer() {
		calendar = Calendar.getInstance();
		todayY = calendar.get(Calendar.YEAR);
		todayM = calendar.get(Calendar.MONTH);
		todayD = calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Enregistre cette classe pour traiter tous les appels d'une table.
	 * @param table la table à modifier.
	 */
	public static void register(JTable table) {
		table.setDefaultRenderer(Date.class, RENDERER);
	}

	/*====================================
	 * Surcharge.
	 *====================================*/
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Called first for colors, border and font; the text is then replaced.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (value instanceof Date) {
			Date date = (Date) value;
			calendar.setTimeInMillis(System.currentTimeMillis());
			todayY = calendar.get(Calendar.YEAR);
			todayM = calendar.get(Calendar.MONTH);
			todayD = calendar.get(Calendar.DAY_OF_MONTH);
			calendar.setTime(date);
			if (calendar.get(Calendar.DAY_OF_MONTH) == todayD && calendar.get(Calendar.MONTH) == todayM && calendar.get(Calendar.YEAR) == todayY) this.setText(format_time.format(date));
			else this.setText(format_date.format(date));
		}
		else setText(null);
		return this;
	}
}
