/*
 * Stand-in for the TWAIN library's TwainSource, a scanner whose scan is an ImageProducer. TWAIN
 * and a scanner are a device and are not served here: this source produces one plain white page
 * (A4 at 100 dpi).
 */
package SK.gnome.twain;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.util.Arrays;

public final class TwainSource implements ImageProducer {

	private final MemoryImageSource page;

	TwainSource() {
		final int width = 827, height = 1169;
		final int[] pixels = new int[width * height];
		Arrays.fill(pixels, 0xFFFFFFFF);
		page = new MemoryImageSource(width, height, pixels, 0, width);
	}

	public void addConsumer(ImageConsumer ic) {
		page.addConsumer(ic);
	}

	public boolean isConsumer(ImageConsumer ic) {
		return page.isConsumer(ic);
	}

	public void removeConsumer(ImageConsumer ic) {
		page.removeConsumer(ic);
	}

	public void startProduction(ImageConsumer ic) {
		page.startProduction(ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		page.requestTopDownLeftRightResend(ic);
	}
}
