/*
 * Builds a modal statistics dialog for newsletter mailings, either for every member or only for
 * the member whose idn is given. Both constructors call init, which first fetches the log list
 * from params.clientNEWS, opens each log through Client.proxy and parses it line by line with
 * load. Each matching line goes to loadSend, loadReturn or loadError, which fill the counters,
 * maps and lists held in the fields. Only after every log is loaded does init build the summary
 * panel and the chart buttons. The buttons then open non-modal Dialog windows with bar or pie
 * charts built from the same collected data.
 */
package be.belvino.stats;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.graph.BarChart;
import be.belvino.graph.Graph;
import be.belvino.graph.PieChart;
import be.belvino.remote.Client;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.ListLong;
import be.belvino.util.data.MapLongInt;
import be.belvino.util.data.MapObjectInt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

final class DialogStats extends JDialog implements ActionListener, MouseListener {
	private final Params params;
	private final String idn;

	/**
	 * Shared by the hour and day charts; each handler resets it from lectureMin before using it.
	 */
	private final GregorianCalendar calendar = new GregorianCalendar();
	
	private final DateFormat DATE_FORMAT;
	private final DateFormat TIME_FORMAT;
	private final DateFormat FULL_FORMAT;
	
	/**
	 * Counts SEND lines, not distinct addresses, so an address that was sent two mails adds 2.
	 */
	private int sentCount;
	private int unreadCount;
	private int readCount;
	private int readingCount;
	private int unsubscribeCount;
	private int clickCount;
	/**
	 * Addresses that were sent a mail and have not yet shown an R return; init reads its size as
	 * the unread count and then sets it to null, so load must not run after init.
	 */
	private Set destinataires = new HashSet();
	private Vector errors = new Vector();
	/**
	 * Send timestamp mapped to the number of sends logged with that exact timestamp.
	 */
	private MapLongInt envois = new MapLongInt();
	/**
	 * One entry per R return, kept in the order the logs were read.
	 */
	private ListLong lectures = new ListLong();
	private MapObjectInt clics = new MapObjectInt();
	/**
	 * Start inverted so that lectureMin <= lectureMax only once an R or C return has widened them;
	 * init uses this to enable the time charts.
	 */
	private long lectureMin = Long.MAX_VALUE;
	private long lectureMax = Long.MIN_VALUE;

	private JButton buttonHours;
	private JButton buttonDay;
	private JButton buttonClicks;
	private JButton buttonOk;

	/**
	 * Statistiques du membre dont l'idn est donné.
	 */
	DialogStats(JDialog parent, Params params, String idn) throws Exception {
		super(parent, I18n.AToms.tr("Statistiques"), true);
		this.params = params;
		this.idn = idn;
		DATE_FORMAT = new SimpleDateFormat("dd/MM/yy");
		TIME_FORMAT = new SimpleDateFormat("HH'h - 'dd/MM");
		FULL_FORMAT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, I18n.AToms.getLocale());
		init();
	}

	/**
	 * Statistiques générales.
	 */
	DialogStats(JFrame parent, Params params) throws Exception {
		super(parent, I18n.AToms.tr("Statistiques"), true);
		this.params = params;
		idn = null;
		DATE_FORMAT = new SimpleDateFormat("dd/MM/yy");
		TIME_FORMAT = new SimpleDateFormat("HH'h - 'dd/MM");
		FULL_FORMAT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, I18n.AToms.getLocale());
		init();
	}

	private void init() throws Exception {
		// traitement des logs
		String[] logs = params.clientNEWS.getLogList(0, 0, 0, 9999, 99, 99);
		// Sorting puts the logs in name order, both for the cache scan below and for the order in
		// which they are loaded.
		java.util.Arrays.sort(logs);
		int logsLen = logs.length;
		// dernier log déjà présent dans le proxy
		int old = logsLen - 1;
		while (old >= 0 && !Client.proxy.contains(params.clientNEWS, logs[old]))
			--old;
		for (int i = 0; i < logsLen; i++)
			load(Client.proxy.get(params.clientNEWS, logs[i], i >= old));
		// Only addresses that never had a read remain in the set, so its size is the unread count.
		unreadCount = destinataires.size();
		destinataires = null;
		logs = null;

		// Unread is counted by distinct address but sent by line, e.g. 10 SEND lines to 8
		// addresses with 3 still unread give 10 - 3 = 7 read.
		readCount = sentCount - unreadCount;
		getContentPane().setLayout(new java.awt.BorderLayout());
		JPanel panel = new JPanel(new TableLayout(2));
		getContentPane().add(panel, BorderLayout.CENTER);
		// envois
		int envoisLen = envois.size();
		// Keys are sorted so the mail list shows sends in chronological order, each entry reading
		// as the formatted date followed by its count, e.g. " (3)".
		ListLong envoisKey = envois.keys();
		envoisKey.sort();
		String[] envoisArray = new String[envoisLen];
		for (int i = 0; i < envoisLen; i++) {
			long date = envoisKey.get(i);
			envoisArray[i] = FULL_FORMAT.format(new Date(date)) + " (" + envois.get(date, 0) + ")";
		}
		panel.add(new JLabel(I18n.AToms.tr("Mails")+" : ", SwingConstants.RIGHT));
		JList mails = new JList(envoisArray);
		panel.add(new JScrollPane(mails));
		// envois
		JTextField field;
		panel.add(new JLabel(I18n.AToms.tr("Mails envoyés")+" : ", SwingConstants.RIGHT));
		panel.add(field = new JTextField(String.valueOf(sentCount)));
		field.setEditable(false);
		panel.add(new JLabel(I18n.AToms.tr("Mails lus")+" : ", SwingConstants.RIGHT));
		panel.add(field = new JTextField(String.valueOf(readCount)));
		field.setEditable(false);
		panel.add(new JLabel(I18n.AToms.tr("Mails non lus")+" : ", SwingConstants.RIGHT));
		panel.add(field = new JTextField(String.valueOf(unreadCount)));
		field.setEditable(false);
		// lectures
		panel.add(new JLabel(I18n.AToms.tr("Nombre de lectures")+" : ", SwingConstants.RIGHT));
		panel.add(field = new JTextField(String.valueOf(readingCount)));
		field.setEditable(false);
		panel.add(new JLabel(I18n.AToms.tr("Moyenne par lecteur")+" : ", SwingConstants.RIGHT));
		// Divides by readers, not by sent mails, and shows 0.0 when nobody read, which avoids a
		// division by zero.
		panel.add(field = new JTextField(String.valueOf(readCount == 0 ? 0f : (float)readingCount / readCount)));
		field.setEditable(false);
		// désinscriptions
		panel.add(new JLabel(I18n.AToms.tr("Nombre de désinscriptions")+" : ", SwingConstants.RIGHT));
		panel.add(field = new JTextField(String.valueOf(unsubscribeCount)));
		field.setEditable(false);
		// clicks
		panel.add(new JLabel(I18n.AToms.tr("Nombre de clics")+" : ", SwingConstants.RIGHT));
		panel.add(field = new JTextField(String.valueOf(clickCount)));
		field.setEditable(false);
		panel.add(new JLabel(I18n.AToms.tr("Moyenne par lecteur")+" : ", SwingConstants.RIGHT));
		panel.add(field = new JTextField(String.valueOf(readCount == 0 ? 0f : (float) clickCount / readCount)));
		field.setEditable(false);
		// erreurs
		panel.add(new JLabel(I18n.AToms.tr("Erreurs")+" : ", SwingConstants.RIGHT));
		// Reuses the mails variable; the JList shows each error line as it was logged.
		mails = new JList(errors);
		panel.add(new JScrollPane(mails));
		// panel buttons
		panel = new JPanel(new FlowLayout());
		getContentPane().add(panel, BorderLayout.SOUTH);
		panel.add(buttonHours = new JButton(
					I18n.AToms.tr("Heures"),
					ToolkitHelper.getIcon("images/graph.gif")));
		buttonHours.addActionListener(this);
		// Both time charts need at least one dated R or C return, otherwise the sentinels are
		// still inverted and the button stays disabled.
		buttonHours.setEnabled(lectureMin <= lectureMax);
		panel.add(buttonDay = new JButton(
					I18n.AToms.tr("Jour"),
					ToolkitHelper.getIcon("images/graph.gif")));
		buttonDay.addActionListener(this);
		buttonDay.setEnabled(lectureMin <= lectureMax);
		panel.add(buttonClicks = new JButton(
					I18n.AToms.tr("Clics"),
					ToolkitHelper.getIcon("images/graph.gif")));
		buttonClicks.addActionListener(this);
		buttonClicks.setEnabled(clics.size() > 0);
		panel.add(buttonOk = ToolkitHelper.createButton("OK"));
		buttonOk.addActionListener(this);
		// The dialog is modal, so setVisible blocks and the constructor returns only after the
		// window is closed.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		Utils.pack(this);
		setVisible(true);
	}

	/**
	 * Each line is split on ';' as date;type;category;idn;mail followed by type-specific fields,
	 * and only lines whose category is NEWS and whose idn matches the filter (or any idn when idn
	 * is null) are used.
	 */
	private void load(File file) throws IOException {
		String line, date;
		Tokenizer tokenizer;
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			while ((line = br.readLine()) != null) {
				try {
					tokenizer = new Tokenizer(line, ';');
					date = tokenizer.nextToken();
					String type = tokenizer.nextToken();
					line = tokenizer.nextToken();
					if (line.equals("NEWS")) {
						line = tokenizer.nextToken();
						if (idn == null || idn.equals(line)) {
							line = tokenizer.nextToken();
							// The line date is the read or click time for RETURN lines; SEND lines
							// carry their own send time in a later token instead.
							long time = Long.parseLong(date);
							if (type.equals("RETURN"))
								loadReturn(time, line, tokenizer.nextToken(), tokenizer.nextToken());
							else if (type.equals("SEND"))
								loadSend(Long.parseLong(tokenizer.nextToken()), line);
							else if (type.equals("ERROR"))
								loadError(line);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			// Closing in finally releases the file even when readLine throws.
			br.close();
		}
	}

	private void loadError(String line) {
		errors.add(line);
	}

	private void loadSend(long time, String mail) {
		++sentCount;
		destinataires.add(mail);
		envois.put(time, envois.get(time, 0) + 1);
	}

	/**
	 * Action C counts a click for the url and widens the time range; R marks the address as read,
	 * records the time and widens the range; D counts an unsubscribe; any other action is ignored.
	 */
	private void loadReturn(long time, String mail, String action, String url) {
		if (action.equals("C")) {
			++clickCount;
			clics.put(url, 1 + clics.get(url, 0));
			if (time > lectureMax)
				lectureMax = time;
			if (time < lectureMin)
				lectureMin = time;
		}
		else if (action.equals("R")) {
			destinataires.remove(mail);
			lectures.add(time);
			if (time > lectureMax)
				lectureMax = time;
			if (time < lectureMin)
				lectureMin = time;
			++readingCount;
		}
		else if (action.equals("D")) {
			++unsubscribeCount;
		}
	}

	/**
	 * Each branch compares the source by identity, so one event runs at most one chart; any chart
	 * error is shown through params instead of propagating.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		try {
			if (source == buttonOk)
				dispose();
			if (source == buttonHours) {
				BarChart hour = new BarChart(Color.GREEN, Color.BLACK);
				int count = 0;
				int lectAll = lectures.size();
				// The first bucket starts on the hour of the earliest return at one second past,
				// and next is the start of the following hour.
				calendar.setTimeInMillis(lectureMin);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 1);
				calendar.set(Calendar.MILLISECOND, 0);
				String key = TIME_FORMAT.format(new Date(calendar.getTimeInMillis()));
				calendar.add(Calendar.HOUR_OF_DAY, 1);
				long next = calendar.getTimeInMillis();
				for (int i = 0; i < lectAll; i++) {
					long time = lectures.get(i);
					// Every bucket that is passed is emitted, including empty ones, and buckets
					// only move forward, so the counts are right only when lectures are ascending;
					// e.g. reads at 14:10, 14:50 and 16:05 give bars 14h=2, 15h=0 and 16h=1.
					while (time >= next) {
						hour.add(key, count);
						count = 0;
						key = TIME_FORMAT.format(new Date(calendar.getTimeInMillis()));
						calendar.add(Calendar.HOUR_OF_DAY, 1);
						next = calendar.getTimeInMillis();
					}
					++count;
				}
				// The bucket still open after the loop holds the last reads and has to be added
				// separately.
				hour.add(key, count);
				// Dialog is non-modal, so this returns at once and the user can keep several
				// charts open.
				new Dialog(I18n.AToms.tr("Lectures par heure"), new Graph(hour, 200), null);
			}
			if (source == buttonDay) {
				BarChart day = new BarChart(Color.RED, Color.BLACK);
				int count = 0;
				int lectAll = lectures.size();
				calendar.setTimeInMillis(lectureMin);
				// Same bucketing as the hour chart, but each bucket starts at the day's midnight
				// plus one second and covers one calendar day.
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 1);
				calendar.set(Calendar.MILLISECOND, 0);
				String key = DATE_FORMAT.format(new Date(calendar.getTimeInMillis()));
				calendar.add(Calendar.DATE, 1);
				long next = calendar.getTimeInMillis();
				for (int i = 0; i < lectAll; i++) {
					long time = lectures.get(i);
					while (time >= next) {
						day.add(key, count);
						count = 0;
						key = DATE_FORMAT.format(new Date(calendar.getTimeInMillis()));
						calendar.add(Calendar.DATE, 1);
						next = calendar.getTimeInMillis();
					}
					++count;
				}
				day.add(key, count);
				new Dialog(I18n.AToms.tr("Lectures par jour"), new Graph(day, 200), null);
			}
			if (source == buttonClicks) {
				// One slice per clicked url; the label passed to PieChart is used for whatever the
				// chart groups as others.
				String[] clicsKey = (String[]) clics.keys(new String[clics.size()]);
				PieChart pie = new PieChart(I18n.AToms.tr("autres"));
				for (int i = 0; i < clicsKey.length; i++)
					pie.add(clicsKey[i], clics.get(clicsKey[i], 0));
				Graph graph = new Graph(pie, 200);
				JList liste = new JList(pie.getArray());
				new Dialog(I18n.AToms.tr("Répartition des clics"), graph, liste);
				// The listener is attached after the chart window exists, which is possible
				// because that window does not block.
				liste.addMouseListener(this);
			}
		} catch (Exception ex) {
			params.showErrorMessage(this, ex);
		}
	}

	/**
	 * A double click on a list entry opens the URL that params.clientNEWS builds from the entry's
	 * text; single clicks and empty selections do nothing.
	 */
	public void mouseClicked(MouseEvent e) {
		try {
			if (e.getSource() instanceof JList && e.getClickCount() == 2) {
				Object selected = ((JList) e.getSource()).getSelectedValue();
				if (selected != null)
					ToolkitHelper.showDocument(params.clientNEWS.getURL(selected.toString()));
			}
		} catch (Exception ex) {
			params.showErrorMessage(this, ex);
		}

	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}  

	/**
	 * Non-modal child of the statistics dialog that shows a graph, a list or both, and closes on
	 * OK.
	 */
	private final class Dialog extends JDialog implements ActionListener {

		Dialog(String title, JComponent graph, JComponent list) {
			super(DialogStats.this, title, false);
			getContentPane().setLayout(new java.awt.BorderLayout());
			// With both components they share a horizontal split; a graph alone fills the center;
			// a list alone sits on the east side.
			if (graph != null && list != null) {
				getContentPane().add(
					new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(graph, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),
						new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED)),
					BorderLayout.CENTER);
			}
			else if (graph != null)
				getContentPane().add(new JScrollPane(graph, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
			else if (list != null)
				getContentPane().add(new JScrollPane(list), BorderLayout.EAST);
			JPanel buttons = new JPanel(new java.awt.FlowLayout());
			getContentPane().add(buttons, java.awt.BorderLayout.SOUTH);
			JButton btn;
			buttons.add(btn = ToolkitHelper.createButton("OK"));
			btn.addActionListener(this);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			Utils.pack(this);
			setVisible(true);
		}
		public void actionPerformed(ActionEvent e) {
			dispose();
		}
	}
}
