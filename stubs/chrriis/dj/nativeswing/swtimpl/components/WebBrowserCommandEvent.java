/*
 * Stand-in for the native browser library's WebBrowserCommandEvent (see JWebBrowser). The
 * stand-in runs no JavaScript, so no command is ever received.
 */
package chrriis.dj.nativeswing.swtimpl.components;

public class WebBrowserCommandEvent extends WebBrowserEvent {

	public WebBrowserCommandEvent(JWebBrowser webBrowser) {
		super(webBrowser);
	}
}
