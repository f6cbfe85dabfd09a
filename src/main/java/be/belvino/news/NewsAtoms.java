/*
 * Checks in the background whether the remote news feed has a new item and, if so, opens a dialog
 * showing the current news and the archives in embedded browser tabs. The constructor builds three
 * addresses on one host: an HTML and an XML page for current news and an HTML archive page, all
 * sharing the same query string. displayLater() starts a daemon thread whose run() fetches the XML
 * page and compares its root id with the one saved in the client properties. It queues
 * showDialog() on the event thread only when that id has changed.
 */
package be.belvino.news;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.browser.AbstractBrowserPanel;
import be.belvino.remote.Client;
import be.belvino.util.StringHelper;
import be.belvino.util.net.URLConnectionHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class NewsAtoms implements Runnable {
	/**
	 * Timeout in milliseconds (30 s), passed to URLConnectionHelper.setTimeOut for the XML fetch
	 * in lastNewsId().
	 */
	private static final int TIMEOUT = 30 * 1000;

	public static boolean autostart = true;

	private String htmlPageActives = null;
	private String xmlPageActives = null;
	private String htmlPageArchives = null;
	private JFrame parent = null;

	private Params params = null;

	private Thread thread;

	public NewsAtoms(JFrame parent, Params params) {
		this.parent = parent;
		this.params = params;
		String client;
		try {
			// If the client meta cannot be read, the client value falls back to empty, so each
			// query string then carries an empty client parameter.
			client = StringHelper.getStringNotNull(this.params.clientXML.getATomsMeta("NEWS_ATOMS_CLIENT"));
		} catch (Exception e) {
			e.printStackTrace();
			client = "";
		}
		String host = null;
		try {
			host = this.params.clientXML.getATomsMeta("NEWS_ATOMS_HOST");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A missing host uses the built-in default; a configured host gets a trailing slash so the
		// page paths below can be appended directly.
		if (host == null)
			host = "http://www.vendor-news.example/";
		else if (!host.endsWith("/"))
			host += "/";
		StringBuffer sbArg = new StringBuffer(host);
		sbArg.append("newsAtoms/index.html");
		sbArg.append("?client=").append(client);
		sbArg.append("&major=").append(2);
		sbArg.append("&minor=").append(4);
		sbArg.append("&urgent=").append(-1);
		sbArg.append("&year=").append(2017);
		sbArg.append("&month=").append(4);
		sbArg.append("&date=").append(11);
		sbArg.append("&sub=").append('a');
		this.htmlPageActives = sbArg.toString();

		sbArg = new StringBuffer(host);
		sbArg.append("newsAtoms/index.xml");
		sbArg.append("?client=").append(client);
		sbArg.append("&major=").append(2);
		sbArg.append("&minor=").append(4);
		sbArg.append("&urgent=").append(-1);
		sbArg.append("&year=").append(2017);
		sbArg.append("&month=").append(4);
		sbArg.append("&date=").append(11);
		sbArg.append("&sub=").append('a');
		this.xmlPageActives = sbArg.toString();

		sbArg = new StringBuffer(host);
		sbArg.append("newsAtoms/archives/index.html");
		sbArg.append("?client=").append(client);
		sbArg.append("&major=").append(2);
		sbArg.append("&minor=").append(4);
		sbArg.append("&urgent=").append(-1);
		sbArg.append("&year=").append(2017);
		sbArg.append("&month=").append(4);
		sbArg.append("&date=").append(11);
		sbArg.append("&sub=").append('a');
		this.htmlPageArchives = sbArg.toString();

		// The thread is created once here, so displayLater() may be called only once: a second
		// Thread.start() throws IllegalThreadStateException. As a daemon it does not keep the JVM
		// alive while the fetch is pending.
		this.thread = new Thread(this);
		this.thread.setDaemon(true);
	}

	public void showDialog() {
		// Non-modal, so the parent frame stays usable while the news are shown.
		JDialog dialog = new JDialog(this.parent, I18n.AToms.tr("Nouveautés Atoms"), false);
		JPanel contentPane = (JPanel) dialog.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.setPreferredSize(new Dimension(400, 100));
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab("News", null, buildContent(this.htmlPageActives), "News");
		contentPane.add(tabbedPane, BorderLayout.CENTER);
		tabbedPane.addTab("Archives", null, buildContent(this.htmlPageArchives), "Archives");
		contentPane.add(tabbedPane, BorderLayout.CENTER);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.pack();
		// The explicit size set after pack() replaces the packed preferred size of 400x100.
		dialog.setSize(800, 600);
		dialog.setVisible(true);
	}

	private JComponent buildContent(String address) {
		// The anonymous panel ignores title and close requests, answers FALSE to mayOpen() and
		// accepts navigation to any URL.
		AbstractBrowserPanel browser = new AbstractBrowserPanel(null, false, false, false) {
			public void setTitle(String title) {
			}

			public Boolean mayOpen() {
				return Boolean.FALSE;
			}

			public boolean mayGoTo(URL url) {
				return true;
			}

			public void close() {
			}
		};
		// A malformed address is only printed; the panel is still returned, with no page loaded.
		try {
			browser.setURL(new URL(address));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return browser;
	}

	private String lastNewsId(String urlString) {
		try {
			SAXBuilder builder = new SAXBuilder();
			// External entities are turned off, so the parser resolves nothing outside the fetched
			// document.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			URL url = new URL(urlString);
			URLConnection connexion = url.openConnection();
			URLConnectionHelper.setTimeOut(connexion, TIMEOUT);
			Document doc = builder.build(connexion.getInputStream());
			Element root = doc.getRootElement();
			// Only the root element's id attribute is read. Any failure here (network, timeout,
			// parse) is printed and yields null, which isThereNewNews() treats as "no news".
			return StringHelper.getStringOrNull(root.getAttributeValue("id"));
		} catch (Exception ex) {
			System.out.println("Erreur recup lastNewsId : " + ex.toString());
			return null;
		}
	}

	public boolean isThereNewNews() {
		// Récupération du dernier identifiant de news
		String currentNewsId = lastNewsId(this.xmlPageActives);
		if (currentNewsId == null)
			// On ne connait pas le dernier identifiant de news
			return false;
		// On récupère celui qui a été sauvegarde précédemment
		String key = "newsAtoms.lastNewsId." + this.params.clientXML.login;
		Properties properties = Client.loadProperties();
		String lastNewsId = properties.getProperty(key);
		// With no per-login entry, the older key that also holds the host is read as the previous
		// value, and the current id is saved under the per-login key at once. On a first run with
		// neither key, lastNewsId stays null, the comparison below fails and the method reports
		// new news.
		if (lastNewsId == null) {
			lastNewsId = properties.getProperty("newsAtoms.lastNewsId." + this.params.clientXML.host.getHost() + "."
					+ this.params.clientXML.login);
			properties.setProperty(key, currentNewsId);
			Client.saveProperties();
		}
		if (currentNewsId.equals(lastNewsId))
			// Les identifiants sont identiques, il n'y a pas de nouvelle news
			return false;
		// Le dernier identifiant a changé, il y a une nouvelle news
		// On sauvegarde le nouveau identifiant pour la prochaine utilisation
		properties.setProperty(key, currentNewsId);
		Client.saveProperties();
		return true;
	}

	public void run() {
		// The network check runs on this background thread; only building and showing the dialog
		// is handed to the event thread.
		if (isThereNewNews())
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					showDialog();
				}
			});
	}

	public void displayLater() {
		this.thread.start();
	}
}
