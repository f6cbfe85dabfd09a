/*
 * Opens a frame with a native browser that previews a module's publication hosts and can overlay
 * links for editing the categories and documents shown on a page. The constructor collects
 * candidate hosts from the server, restores the last chosen host and the window bounds from client
 * properties, and loads a bundled script. When a page has fully loaded, loadingProgressChanged
 * scans its span tags for edit markers. It then asks the server for rights and names in batched
 * calls, and stores a JavaScript prefix plus the script in code. execute runs that code once when
 * the checkbox is selected. Navigation to atoms.edit links is intercepted and passed to the
 * module's editPreview.
 */
package be.belvino.browser;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.remote.Client;
import be.belvino.remote.MethodCall;
import be.belvino.remote.MultipleSendIterator;
import be.belvino.remote.RunnableClient;
import be.belvino.users.RightConstants;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.IntIterator;
import be.belvino.util.io.FileHelper;
import be.belvino.util.net.URLHelper;
import be.belvino.util.swing.CompositeImageIcon;
import be.belvino.xml.edit.module.ModuleXML;

import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserCommandEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserNavigationEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserWindowOpeningEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserWindowWillOpenEvent;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;

public class PreviewBrowser extends JFrame implements WebBrowserListener {
	
	private final ModuleXML module;

	private final JWebBrowser browser;

	private final String script;
	private final JComboBox combobox;
	private final JCheckBox check;
	/**
	 * True for admins or holders of the MANAGE right on the XML module; then the per-span right
	 * checks in loadingProgressChanged are skipped.
	 */
	private final boolean skipCheckRight;
	private boolean versionsLogged;
	/**
	 * Set while loadingProgressChanged builds code, so a repeated 100% progress event during the
	 * server calls returns at once.
	 */
	private volatile boolean locked;
	/**
	 * Script pending for execution: written by loadingProgressChanged, cleared by execute and by
	 * each new navigation.
	 */
	private volatile String code;
	/**
	 * Accepted preview hosts: each publication URL plus its protocol/host/port root, which
	 * locationChanging compares against.
	 */
	private LinkedHashSet<URL> hosts;

	public PreviewBrowser(final ModuleXML module) throws Exception {
		super("AToms browser");
		this.module = module;
		this.setIconImage(new CompositeImageIcon(ToolkitHelper.getIcon("images/32x32/atoms.png"))
		    .add(0, 0, ToolkitHelper.getIcon("images/32x32/wand.png")).getImage());

		skipCheckRight = module.params.isAdmin() || module.params.clientXML.hasRightOnModule("XML", RightConstants.MANAGE);

		hosts = new LinkedHashSet<URL>();
		hosts.add(module.params.host);
		// For each category with a PUBLICATION meta, adds its root and its full URL. The
		// LinkedHashSet drops duplicates and keeps insertion order, so params.host stays first and
		// is the default combobox choice.
		module.params.clientXML.multipleSend(new RunnableClient() {
			public void runClient() throws Exception {
				IntIterator it = module.params.clientXML.findCategoriesByMeta("PUBLICATION", null).iterator();
				while (it.hasNext()) {
					int idc = it.next();
					URL url = new URL(module.params.clientXML.getCategoryMeta(idc, "PUBLICATION"));
					hosts.add(new URL(url.getProtocol(), url.getHost(), url.getPort(), ""));
					hosts.add(url);
				}
			}
		});
		combobox = new JComboBox(hosts.toArray(new URL[hosts.size()]));
		getContentPane().setLayout(new BorderLayout());
		JToolBar bar = new JToolBar();
		getContentPane().add(bar, BorderLayout.NORTH);

		bar.add(check = new JCheckBox(I18n.AToms.tr("Montrer les liens permettant l'édition")));
		// The combobox is shown only when there is more than one host, but it still supplies the
		// initial URL either way.
		if (hosts.size() > 1) bar.add(combobox);

		bar.add(Box.createHorizontalGlue());
		JButton b;
		bar.add(b = new JButton(I18n.AToms.tr("Ouvrir dans le navigateur par défaut"), ToolkitHelper
			.getFileSystemIcon(".html")));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Turns the current location into an authenticated URL, resolves it against
					// the client host and opens it in the system's default browser.
					String url = module.params.clientXML.getAuthenticatedURL(browser.getResourceLocation());
					ToolkitHelper.showDocument(new URL(module.params.clientXML.host, url));
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		final Properties props = Client.loadProperties();
		String v = props.getProperty("preview.host");
		URL initialURL;
		// A saved preview.host is used only if it is still one of the hosts; otherwise the first
		// host is used.
		if (v == null) initialURL = (URL) combobox.getSelectedItem();
		else {
			initialURL = new URL(v);
			if (!hosts.contains(initialURL)) initialURL = (URL) combobox.getSelectedItem();
			else combobox.setSelectedItem(initialURL);
		}
		// Registered after the restoring setSelectedItem, so restoring the saved host neither
		// navigates nor saves again. Each later change navigates and saves the choice.
		combobox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				URL url = (URL) combobox.getSelectedItem();
				goTo(url);
				props.setProperty("preview.host", url.toExternalForm());
				Client.saveProperties();
			}
		});

		if (Params.isOnMacOSX && !Params.isJava1_6) {
			getContentPane().add(AbstractBrowserPanel.createBrowserDisabledMessage(), BorderLayout.CENTER);
			browser = null;
		}
		else {
			browser = new JWebBrowser();
			browser.setMenuBarVisible(false);
			getContentPane().add(browser, BorderLayout.CENTER);
			// The first page is requested before this frame starts listening to the browser.
			goTo(initialURL);

			browser.addWebBrowserListener(this);
		}

		String cn = getClass().getName();
		// Builds the script path in the class's package, e.g. be.belvino.browser.PreviewBrowser
		// becomes be/belvino/browser/previewscript.js. The file is then read whole as UTF-8.
		cn = cn.substring(0, cn.lastIndexOf('.') + 1).replace('.', '/') + "previewscript.js";
		Reader rd = new InputStreamReader(getClass().getClassLoader().getResource(cn).openStream(), "UTF-8");
		try {
			script = FileHelper.readFully(rd);
		}
		finally {
			rd.close();
		}

		// Unchecking reloads the page, which removes the overlay. The reload builds code again
		// without running it, so checking the box again can execute it.
		check.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) execute();
				else if (browser != null) browser.reloadPage();
			}
		});
		
		pack();
		try {
			Properties saved = Client.loadProperties();
			// Missing or non-numeric saved bounds make parseInt throw, which falls through to the
			// default packing below.
			Rectangle bounds = new Rectangle(Integer.parseInt(saved.getProperty("preview.browser.bounds.x")), //
			    Integer.parseInt(saved.getProperty("preview.browser.bounds.y")), //
			    Integer.parseInt(saved.getProperty("preview.browser.bounds.width")), //
			    Integer.parseInt(saved.getProperty("preview.browser.bounds.height")));
			Utils.moveInScreen(bounds);
			pack();
			setBounds(bounds);
		}
		catch (Exception ex) {
			Utils.pack(this, false, false);
		}
		setLocationRelativeTo(null);
		setVisible(true);
		
	}

	/**
	 * Navigates to the authenticated form of the URL, resolved against the client host; failures
	 * are only printed.
	 */
	private void goTo(URL url) {
		if (browser != null) {
			try {
				String v = module.params.clientXML.getAuthenticatedURL(url.toExternalForm());
				url = new URL(module.params.clientXML.host, v);
				browser.navigate(url.toExternalForm());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Window#dispose()
	 */
	public void dispose() {
		// Bounds are read before super.dispose. Empty bounds are not saved, so the next window
		// falls back to default packing.
		Rectangle bounds = getBounds();
		super.dispose();
		try {
			if (!bounds.isEmpty()) {
				Properties props = Client.loadProperties();
				props.setProperty("preview.browser.bounds.x", String.valueOf(bounds.x));
				props.setProperty("preview.browser.bounds.y", String.valueOf(bounds.y));
				props.setProperty("preview.browser.bounds.width", String.valueOf(bounds.width));
				props.setProperty("preview.browser.bounds.height", String.valueOf(bounds.height));
				Client.saveProperties();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the pending code and clears it, so each built script runs at most once; with nothing
	 * pending it does nothing.
	 */
	private void execute() {
		final String back = code;
		if (back == null) return;
		code = null;
		Runnable r = new Runnable() {
			public void run() {
				browser.executeJavascript(back);
			}
		};
		// The script always runs on the Swing event thread, directly or queued.
		if (SwingUtilities.isEventDispatchThread()) r.run();
		else SwingUtilities.invokeLater(r);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener#locationChanging(chrriis.dj.nativeswing.swtimpl
	 * .components.WebBrowserNavigationEvent)
	 */
	public void locationChanging(WebBrowserNavigationEvent e) {
		// A new navigation drops any script built for the previous page.
		code = null;
		String s = e.getNewResourceLocation();
		System.out.println("locationChanging " + s);
		int i = s.indexOf("atoms.edit?");
		if (i < 0) return;
		// Every location containing atoms.edit? is consumed, so such links never load in the
		// preview, even from a host that isn't accepted.
		e.consume();
		try {
			URL url = new URL(s);
			// Reduces the location to its protocol, host and port with an empty file, the same
			// form as the roots added to hosts.
			url = new URL(url.getProtocol(), url.getHost(), url.getPort(), "");
			if (!hosts.contains(url)) return;
			// 11 is the length of "atoms.edit?", so parsing starts right after the question mark.
			Map params = URLHelper.parseRequestString(s.substring(i + 11));
			final int idc = StringHelper.parseInt((String) params.get("IDC"), -1);
			final int idd = StringHelper.parseInt((String) params.get("IDD"), -1);
			// Missing IDC or IDD parse as -1; editPreview is queued on the Swing event thread only
			// if either id is positive.
			if (idc > 0 || idd > 0) SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					module.editPreview(idc, idd);
				}
			});
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener#commandReceived(chrriis.dj.nativeswing
	 * .swtimpl.components.WebBrowserCommandEvent)
	 */
	public void commandReceived(WebBrowserCommandEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener#loadingProgressChanged(chrriis.dj.nativeswing
	 * .swtimpl.components.WebBrowserEvent)
	 */
	public void loadingProgressChanged(WebBrowserEvent e) {
		// Acts only once loading reaches 100 and no build is in progress.
		if (browser.getLoadingProgress() < 100 || locked) return;
		locked = true;
		try {
			String html = browser.getHTMLContent();
			// Pages without the atomsEdit marker are skipped before any parsing or server call.
			if (html.indexOf("atomsEdit") < 0) return;

			code = null;
			ArrayList<int[]> list = null;
			String lower = html.toLowerCase();
			int i = 0;
			// collect the spans whose class marks them as editable: atomsEdit plus C<idc> and/or D<idd>
			int sp = lower.indexOf("<span");
			while (sp >= 0) {
				// Ends the scan if a span tag has no closing '>'. The attribute text st is cut
				// from the original html, so class values keep their case.
				int ep = lower.indexOf('>', sp + 5);
				if (ep < 0) break;
				String st = html.substring(sp + 5, ep);
				// Spans without the marker are skipped but still counted in i.
				if (st.indexOf("atomsEdit") < 0) {}
				else {
					int j = st.indexOf(" class");
					if (j >= 0) {
						int l = st.length();
						// The opening quote is whichever of ' or " comes first after " class"; l
						// stands for "not found".
						int a = st.indexOf('\'', j + 6);
						if (a < 0) a = l;
						int b = st.indexOf('"', j + 6);
						if (b < 0) b = l;
						int av = Math.min(a, b);
						if (av < l) {
							a = st.indexOf('\'', av + 1);
							if (a < 0) a = l;
							b = st.indexOf('"', av + 1);
							if (b < 0) b = l;
							int bv = Math.min(a, b);
							// The closing quote is the next quote of either kind; a tag without
							// one is ignored.
							if (bv < l) {
								int category = -1;
								int document = -1;
								boolean ok = false;
								String v = st.substring(av + 1, bv).trim();
								// For class="atomsEdit C12 D34" this gives ok true, category 12
								// and document 34; only the first C and the first D token count.
								String[] values = v.split(" ");
								for (String value : values) {
									if (value.isEmpty()) continue;
									if (value.equals("atomsEdit")) ok = true;
									else if (category == -1 && value.charAt(0) == 'C') category = StringHelper.parseInt(
										value.substring(1), -1);
									else if (document == -1 && value.charAt(0) == 'D') document = StringHelper
										.parseInt(value.substring(1), -1);
								}
								if (ok && (category > 0 || document > 0)) {
									if (list == null) list = new ArrayList<int[]>();
									// i is the tag's position among all span tags on the page,
									// e.g. the third span gives index 2.
									list.add(new int[] { i, category, document });
								}
							}
						}
					}
				}
				sp = lower.indexOf("<span", ep + 1);
				i++;
			}
			if (list == null) return;
			try {
				int size = list.size();
				final ArrayList<MethodCall> calls = new ArrayList<MethodCall>(size);
				// One right check per entry: on the document if it has a positive id, otherwise on
				// the category. The constant 2 is the second argument.
				if (!skipCheckRight) {
					Integer constant = Integer.valueOf(2);
					ArrayList<MethodCall> calls2 = new ArrayList<MethodCall>(size);
					for (i = 0; i < size; i++) {
						int[] ints = list.get(i);
						if (ints[2] > 0) calls2.add(new MethodCall("hasRightOnDocument", Integer.valueOf(ints[2]),
							constant));
						else calls2.add(new MethodCall("hasRightOnCategory", Integer.valueOf(ints[1]), constant));
					}
					MultipleSendIterator it = module.params.clientXML.multipleSend(calls2);
					try {
						i = 0;
						while (it.hasNext()) {
							// Results come back in request order. A granted entry queues its name
							// call and moves i on; a denied one is removed at i without moving i,
							// so list stays aligned with calls. E.g. rights true,false,true over
							// A,B,C leave A and C.
							boolean b = ((Boolean) it.next().getResult()).booleanValue();
							if (b) {
								int[] ints = list.get(i++);
								if (ints[2] > 0) calls.add(new MethodCall("getDocumentName", Integer.valueOf(ints[2])));
								else calls.add(new MethodCall("getCategoryName", Integer.valueOf(ints[1])));
							}
							else {
								list.remove(i);
							}
						}
					}
					finally {
						it.close();
					}

					// If every right is denied, no script is built.
					if (list.isEmpty()) return;

				}
				else {
					for (i = 0; i < size; i++) {
						int[] ints = list.get(i);
						if (ints[2] > 0) calls.add(new MethodCall("getDocumentName", Integer.valueOf(ints[2])));
						else calls.add(new MethodCall("getCategoryName", Integer.valueOf(ints[1])));
					}
				}

				StringBuilder sb = null;
				MultipleSendIterator it = module.params.clientXML.multipleSend(calls);
				try {
					i = 0;
					while (it.hasNext()) {
						// A null name skips the entry but i still advances, keeping results
						// aligned with list.
						String n = (String) it.next().getResult();
						if (n != null) {
							if (sb == null) sb = new StringBuilder(2048).append("var spans=[");
							else sb.append(",\r\n");
							int[] ints = list.get(i);
							// Each entry reads "index;IDC=12&IDD=34;name". Quotes, backslashes,
							// line breaks, ampersands, angle brackets and semicolons in the name
							// become spaces so they cannot break the string literal or the ';'
							// fields. A blank name is omitted.
							sb.append('"').append(ints[0]).append(';');
							// The id part is IDC=12&IDD=34 when both ids are present, otherwise
							// just the one that is present.
							if (ints[1] > 0) {
								sb.append("IDC=").append(ints[1]);
								if (ints[2] > 0) sb.append('&');
							}
							if (ints[2] > 0) sb.append("IDD=").append(ints[2]);
							n = n.replace('"', ' ');
							n = n.replace('\'', ' ');
							n = n.replace('&', ' ');
							n = n.replace('<', ' ');
							n = n.replace('>', ' ');
							n = n.replace(';', ' ');
							n = n.replace('\\', ' ');
							n = n.replace('\r', ' ');
							n = n.replace('\n', ' ');
							n = n.replace('\u2028', ' ');
							n = n.replace('\u2029', ' ');
							String s = StringHelper.getStringTrimOrNull(n);
							if (s != null) sb.append(';').append(s);
							sb.append('"');
						}
						i++;
					}
				}
				finally {
					it.close();
				}
				if (sb == null) return;
				sb.append("];");
				// The spans array comes first, so the bundled script that follows can read it.
				sb.append("\r\n\r\n").append(script);
				code = sb.toString();
				// If the box is already checked, the overlay runs now; otherwise it waits for the
				// checkbox.
				if (check.isSelected()) execute();
			}
			catch (Exception ex) {
				module.params.showErrorMessage(this, ex);
			}
		}
		finally {
			// Released in finally so the early returns above never leave the guard set.
			locked = false;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener#locationChangeCanceled(chrriis.dj.nativeswing
	 * .swtimpl.components.WebBrowserNavigationEvent)
	 */
	public void locationChangeCanceled(WebBrowserNavigationEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener#locationChanged(chrriis.dj.nativeswing.swtimpl
	 * .components.WebBrowserNavigationEvent)
	 */
	public void locationChanged(WebBrowserNavigationEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener#statusChanged(chrriis.dj.nativeswing.swtimpl
	 * .components.WebBrowserEvent)
	 */
	public void statusChanged(WebBrowserEvent e) {
		// Logs the SWT platform and version and the browser type on the first status change only.
		if (!versionsLogged) {
			versionsLogged = true;
			System.out.println("SWT: " + SWT.getPlatform() + '/' + SWT.getVersion());
			System.out.println("Browser: " + browser.getBrowserType() + " " + browser.getBrowserVersion());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener#titleChanged(chrriis.dj.nativeswing.swtimpl.
	 * components.WebBrowserEvent)
	 */
	public void titleChanged(WebBrowserEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener#windowClosing(chrriis.dj.nativeswing.swtimpl
	 * .components.WebBrowserEvent)
	 */
	public void windowClosing(WebBrowserEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener#windowOpening(chrriis.dj.nativeswing.swtimpl
	 * .components.WebBrowserWindowOpeningEvent)
	 */
	public void windowOpening(WebBrowserWindowOpeningEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener#windowWillOpen(chrriis.dj.nativeswing.swtimpl
	 * .components.WebBrowserWindowWillOpenEvent)
	 */
	public void windowWillOpen(WebBrowserWindowWillOpenEvent e) {
	}

}
