/*
 * Stand-in for the native browser library's JWebBrowser. The native (SWT) browser is not served
 * here, so this is a plain Swing panel: a JEditorPane that loads and shows the page or HTML it is
 * given, follows links, and fires the listener events its callers use. It runs no JavaScript.
 */
package chrriis.dj.nativeswing.swtimpl.components;

import java.awt.BorderLayout;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;

public class JWebBrowser extends JPanel {

	private final JEditorPane pane = new JEditorPane();
	private final List<WebBrowserListener> listeners = new ArrayList<WebBrowserListener>();
	private String location = "about:blank";
	private String html = "";
	private int progress = 100;

	public JWebBrowser(Object... options) {
		super(new BorderLayout());
		pane.setEditable(false);
		pane.setContentType("text/html");
		pane.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) navigate(e.getURL().toExternalForm());
		});
		add(new JScrollPane(pane), BorderLayout.CENTER);
	}

	public static Object constrainVisibility() {
		return "constrainVisibility";
	}

	public void addWebBrowserListener(WebBrowserListener listener) {
		listeners.add(listener);
	}

	public boolean navigate(String resourceLocation) {
		WebBrowserNavigationEvent e = new WebBrowserNavigationEvent(this, resourceLocation);
		for (WebBrowserListener l : new ArrayList<WebBrowserListener>(listeners))
			l.locationChanging(e);
		if (e.isConsumed()) {
			for (WebBrowserListener l : new ArrayList<WebBrowserListener>(listeners))
				l.locationChangeCanceled(e);
			return false;
		}
		progress = 0;
		String text;
		try {
			URLConnection c = new URL(resourceLocation).openConnection();
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				text = out.toString(StandardCharsets.UTF_8);
			}
			String type = c.getContentType();
			if (type != null && !type.startsWith("text/html")) text = "<html><body><pre>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</pre></body></html>";
		}
		catch (Exception ex) {
			text = "<html><body>" + ex + "</body></html>";
		}
		location = resourceLocation;
		show(text);
		for (WebBrowserListener l : new ArrayList<WebBrowserListener>(listeners))
			l.locationChanged(e);
		return true;
	}

	public void setHTMLContent(String content) {
		location = "about:blank";
		show(content);
	}

	private void show(String content) {
		html = content == null ? "" : content;
		try {
			// relative links of the page resolve against its location
			((HTMLDocument) pane.getDocument()).setBase(new URL(location));
		}
		catch (Exception ex) {
			// not a page of a URL
		}
		try {
			pane.setText(html);
			pane.setCaretPosition(0);
		}
		catch (RuntimeException ex) {
			pane.setContentType("text/plain");
			pane.setText(html);
			pane.setContentType("text/html");
		}
		progress = 100;
		WebBrowserEvent e = new WebBrowserEvent(this);
		for (WebBrowserListener l : new ArrayList<WebBrowserListener>(listeners)) {
			l.titleChanged(e);
			l.statusChanged(e);
			l.loadingProgressChanged(e);
		}
	}

	public void reloadPage() {
		if ("about:blank".equals(location)) show(html);
		else navigate(location);
	}

	public String getResourceLocation() {
		return location;
	}

	public String getHTMLContent() {
		return html;
	}

	public String getPageTitle() {
		Object title = pane.getDocument().getProperty(Document.TitleProperty);
		return title == null ? "" : title.toString();
	}

	public int getLoadingProgress() {
		return progress;
	}

	/** The stand-in has no script engine: the script is not run. */
	public void executeJavascript(String javascript) {
	}

	/**
	 * Ignored here; the library's browser turns JavaScript on or off.
	 */
	public void setJavascriptEnabled(boolean enabled) {
	}

	/**
	 * This and the three bar setters below do nothing in this stub, which shows only the page
	 * pane; the library's browser shows or hides each bar.
	 */
	public void setMenuBarVisible(boolean visible) {
	}

	public void setButtonBarVisible(boolean visible) {
	}

	public void setLocationBarVisible(boolean visible) {
	}

	public void setStatusBarVisible(boolean visible) {
	}

	public String getBrowserType() {
		// A fixed text here; the library names the native engine in use.
		return "Swing JEditorPane";
	}

	public String getBrowserVersion() {
		return System.getProperty("java.version");
	}
}
