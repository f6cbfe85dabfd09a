/*
 * Stand-in for the native browser library's WebBrowserEvent (see JWebBrowser).
 */
package chrriis.dj.nativeswing.swtimpl.components;

import java.util.EventObject;

public class WebBrowserEvent extends EventObject {

	private boolean consumed;

	public WebBrowserEvent(JWebBrowser webBrowser) {
		super(webBrowser);
	}

	public void consume() {
		consumed = true;
	}

	public boolean isConsumed() {
		return consumed;
	}
}
