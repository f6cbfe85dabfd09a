/*
 * Stand-in for the native browser library's WebBrowserWindowWillOpenEvent (see JWebBrowser).
 */
package chrriis.dj.nativeswing.swtimpl.components;

public class WebBrowserWindowWillOpenEvent extends WebBrowserEvent {

	/**
	 * Nothing in the stub browser reads this, so no new window opens in it.
	 */
	private JWebBrowser newWebBrowser;

	public WebBrowserWindowWillOpenEvent(JWebBrowser webBrowser) {
		super(webBrowser);
	}

	public void setNewWebBrowser(JWebBrowser newWebBrowser) {
		this.newWebBrowser = newWebBrowser;
	}

	public JWebBrowser getNewWebBrowser() {
		return newWebBrowser;
	}
}
