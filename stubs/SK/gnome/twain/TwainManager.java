/*
 * Stand-in for the TWAIN library's TwainManager. TWAIN and a scanner are a device and are not
 * served here: the only source is the stand-in TwainSource, and selecting a source returns it
 * without asking.
 */
package SK.gnome.twain;

public final class TwainManager {

	private TwainManager() {
	}

	public static TwainSource selectSource(TwainSource source) {
		return source != null ? source : new TwainSource();
	}
}
