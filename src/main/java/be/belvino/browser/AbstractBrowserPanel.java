/*
 * Embeds a native web browser in a Swing panel, but creates it only on the first show or paint of
 * the panel, guarded by a one-shot flag. Until then, setURL and setHTML just keep a pending URL or
 * HTML string, and init applies it to the new browser. After init, the setters and getters act on
 * the live browser instead. Subclasses answer the browser listener through four hooks: setTitle
 * for title changes, close for script window closing, mayGoTo to veto navigation and mayOpen to
 * choose how popup windows open.
 */
package be.belvino.browser;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;

import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserCommandEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserNavigationEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserWindowOpeningEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserWindowWillOpenEvent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class AbstractBrowserPanel extends JPanel {

	private JWebBrowser browser;
	/**
	 * One-shot guard: compareAndSet lets only the first of componentShown or paint run init, so
	 * the browser is built once.
	 */
	private final AtomicBoolean shoudInit = new AtomicBoolean(true);
	private String content;
	private URL url;
	private final boolean menu;
	private final boolean buttons;
	private final boolean location;
	
	/**
	 * When true, init builds the browser with JWebBrowser.constrainVisibility() as its option.
	 */
	private final boolean clip;

	public AbstractBrowserPanel(URL url, boolean menu, boolean buttons, boolean location) {
		this(url, menu, buttons, location, false);
	}

	/**
	 * Starts the panel at half the screen size, e.g. a 1920x1080 screen gives 960x540 as both
	 * preferred and current size.
	 */
	public AbstractBrowserPanel(URL url, final boolean menu, final boolean buttons, final boolean location, boolean clip) {
		super(new BorderLayout());
		this.url = url;
		this.menu = menu;
		this.buttons = buttons;
		this.location = location;
		this.clip = clip;

		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		d.width /= 2;
		d.height /= 2;
		setPreferredSize(d);
		setSize(d);
		
		// Building the browser is deferred to the first show, so a panel that is never displayed
		// never creates a native browser.
		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				if (shoudInit.compareAndSet(true, false)) init();
			}
		});

	}

	/**
	 * Shared with PreviewBrowser, which shows this label instead of a browser under the same
	 * platform condition.
	 */
	public static JComponent createBrowserDisabledMessage() {
		return new JLabel(I18n.AToms.tr("<html>Malheureusement, le composant browser n'est compatible qu'avec java 6 sous MacOSX.<br>" + 
				"Si vous disposez encore de java 6 essayez de démarrer AToms avec celui-là.</html>"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Component#paint(java.awt.Graphics)
	 */
	public void paint(Graphics g) {
		// The first paint builds the browser instead of painting; every later paint falls through
		// to the normal Swing painting.
		if (shoudInit.compareAndSet(true, false)) init();
		else super.paint(g);
	}

	private void init() {
		// Under this condition no browser is built, browser stays null, and setURL and setHTML
		// keep storing values in the fields.
		if (Params.isOnMacOSX && !Params.isJava1_6) {
			add(createBrowserDisabledMessage(), BorderLayout.CENTER);
			shoudInit.set(false);
			return;
		}
		if (clip) {
			browser = new JWebBrowser(JWebBrowser.constrainVisibility());
		}
		else {
			browser = new JWebBrowser();
		}
		browser.setMenuBarVisible(menu);
		browser.setButtonBarVisible(buttons);
		browser.setLocationBarVisible(location);
		browser.setJavascriptEnabled(true);
		// The status bar is hidden only when the menu, button and location bars are all hidden.
		if (!menu && !buttons && !location) browser.setStatusBarVisible(false);
		
		// setURL and setHTML each clear the other pending field, so at most one of url and content
		// is usually set here.
		if (url != null) browser.navigate(url.toExternalForm());
		if (content != null) browser.setHTMLContent(content);

		browser.addWebBrowserListener(new WebBrowserListener() {

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener#commandReceived(chrriis.dj.nativeswing.
			 * swtimpl.components.WebBrowserCommandEvent)
			 */
			public void commandReceived(WebBrowserCommandEvent e) {
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener#loadingProgressChanged(chrriis.dj.
			 * nativeswing.swtimpl.components.WebBrowserEvent)
			 */
			public void loadingProgressChanged(WebBrowserEvent e) {
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener#locationChangeCanceled(chrriis.dj.
			 * nativeswing.swtimpl.components.WebBrowserNavigationEvent)
			 */
			public void locationChangeCanceled(WebBrowserNavigationEvent e) {
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener#locationChanged(chrriis.dj.nativeswing
			 * .swtimpl.components.WebBrowserNavigationEvent)
			 */
			public void locationChanged(WebBrowserNavigationEvent e) {
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener#statusChanged(chrriis.dj.nativeswing
			 * .swtimpl.components.WebBrowserEvent)
			 */
			private boolean printed;
			// Logs the browser type and version on the first status change only.
			public void statusChanged(WebBrowserEvent e) {
				if (!printed) {
					printed = true;
					System.out.println("Browser: " + browser.getBrowserType() + " " + browser.getBrowserVersion());
				}
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener#windowOpening(chrriis.dj.nativeswing.
			 * swtimpl.components.WebBrowserWindowOpeningEvent)
			 */
			public void windowOpening(WebBrowserWindowOpeningEvent e) {
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener#titleChanged(chrriis.dj.nativeswing.
			 * swtimpl.components.WebBrowserEvent)
			 */
			public void titleChanged(WebBrowserEvent e) {
				setTitle(browser.getPageTitle());
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener#windowClosing(chrriis.dj.nativeswing
			 * .swtimpl.components.WebBrowserEvent)
			 */
			public void windowClosing(WebBrowserEvent e) {
				close();
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener#windowWillOpen(chrriis.dj.nativeswing
			 * .swtimpl.components.WebBrowserWindowWillOpenEvent)
			 */
			public void windowWillOpen(WebBrowserWindowWillOpenEvent e) {
				// mayOpen has three outcomes: null makes the new window load inside this same
				// browser, FALSE consumes the event to block the window, TRUE leaves the event
				// alone so the library opens its own window.
				Boolean b = mayOpen();
				if (b == null)  {
					e.setNewWebBrowser(browser);
					return;
				}
				if (!b) e.consume();
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener#locationChanging(chrriis.dj.nativeswing
			 * .swtimpl.components.WebBrowserNavigationEvent)
			 */
			public void locationChanging(WebBrowserNavigationEvent e) {
				String s = e.getNewResourceLocation();
				System.out.println("location " + s);
				// javascript: and about: locations skip mayGoTo, because java.net.URL throws for
				// protocols it doesn't know. Any other unparsable location is printed and not
				// consumed, so that navigation goes ahead.
				if (s.startsWith("javascript:")) return;
				if (s.startsWith("about:")) return;
				try {
					if (!mayGoTo(new URL(s))) e.consume();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
		});
		add(browser, BorderLayout.CENTER);
		// The browser is added after the panel already has its size, so that size is copied onto
		// it by hand before revalidate and repaint.
		browser.setSize(getSize());
		browser.revalidate();
		browser.repaint();
	}

	/**
	 * @param url the url to set
	 */
	public void setURL(URL url) {
		// Once the browser exists, a null URL is passed on as a null navigate target. Before that,
		// the URL is kept and any pending HTML is dropped.
		if (browser != null)
			browser.navigate(url == null ? null : url.toExternalForm());
		else {
			this.url = url;
			content = null;
		}
	}

	/**
	 * @param content the content to set
	 */
	public void setHTML(String content) {
		// Once the browser exists, null becomes an empty page. Before that, the content is kept
		// and any pending URL is dropped.
		if (browser != null)
			browser.setHTMLContent(content == null ? "" : content);
		else {
			url = null;
			this.content = content;
		}
	}

	public URL getURL() throws MalformedURLException {
		// Parses the browser's current location, so a location that java.net.URL can't parse
		// throws MalformedURLException.
		if (browser != null) return new URL(browser.getResourceLocation());
		return this.url;
	}

	public String getHTML() {
		if (browser != null) return browser.getHTMLContent();
		return content;
	}

	public abstract void setTitle(String title);

	public abstract void close();
	
	/**
	 * Returning false consumes the navigation event, which cancels the move to that URL.
	 */
	public abstract boolean mayGoTo(URL url);
	
	/**
	 * @return TRUE = ok - FALSE = not allowed - NULL = show embedded
	 */
	public abstract Boolean mayOpen();

}
