/*
 * Stand-in for the native browser library's NativeInterface. The native browser is not served
 * here; the stand-in JWebBrowser is plain Swing, so there is nothing to open and no pump to run.
 */
package chrriis.dj.nativeswing.swtimpl;

public final class NativeInterface {

	private NativeInterface() {
	}

	public static void open() {
	}

	public static void runEventPump() {
	}
}
