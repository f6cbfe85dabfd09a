/*
 * Stand-in for the native browser library's WebBrowserWindowOpeningEvent (see JWebBrowser).
 */
package chrriis.dj.nativeswing.swtimpl.components;

public class WebBrowserWindowOpeningEvent extends WebBrowserEvent {

	public WebBrowserWindowOpeningEvent(JWebBrowser webBrowser) {
		super(webBrowser);
	}
}
