import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Writes a blank placeholder under src/main/resources for every image or sound that the code
 * loads by a literal path and that is not there yet (the art is not part of the sources).
 * Run from the project root: java .ci/Placeholders.java
 */
public class Placeholders {
	/** Paths named in full, and overlay names that AbstractModule.getDecoratedIcon loads under images/. */
	static final Pattern FULL = Pattern.compile("\"((?:images|be/belvino|components)/[\\w./-]+\\.(?:gif|png|wav))\"");
	static final Pattern OVERLAY = Pattern.compile("\"(mini_\\w+\\.gif|16x16/\\w+\\.png|/mini/\\w+\\.png)\"");
	static final Pattern REPLACE = Pattern.compile("replaceIcon\\.put\\(\"([^\"]+)\", \"([^\"]+)\"\\)");

	public static void main(String[] args) throws Exception {
		final TreeSet<String> paths = new TreeSet<>();
		final Map<String, String> replace = new TreeMap<>();
		final StringBuilder all = new StringBuilder();
		try (Stream<Path> s = Files.walk(Path.of("src/main/java"))) {
			for (Path p : (Iterable<Path>) s.filter(f -> f.toString().endsWith(".java"))::iterator)
				all.append(Files.readString(p)).append('\n');
		}
		Matcher m = REPLACE.matcher(all);
		while (m.find())
			replace.put(m.group(1), m.group(2));
		for (m = FULL.matcher(all); m.find();)
			paths.add(m.group(1));
		for (m = OVERLAY.matcher(all); m.find();)
			paths.add(("images/" + replace.getOrDefault(m.group(1), m.group(1))).replace("//", "/"));
		int written = 0;
		for (String path : paths) {
			final File file = new File("src/main/resources", path);
			if (file.exists())
				continue;
			file.getParentFile().mkdirs();
			final String ext = path.substring(path.lastIndexOf('.') + 1);
			if (ext.equals("wav"))
				writeSilence(file);
			else
				ImageIO.write(blank(path), ext, file);
			written++;
		}
		System.out.println(paths.size() + " paths, " + written + " placeholders written");
	}

	/** A transparent square (side from an NxN folder, else 16), or a white splash of its painted size. */
	static BufferedImage blank(String path) {
		if (path.endsWith("splash.png")) {
			final BufferedImage image = new BufferedImage(500, 380, BufferedImage.TYPE_INT_RGB);
			final Graphics g = image.getGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 500, 380);
			g.dispose();
			return image;
		}
		final Matcher m = Pattern.compile("/(\\d+)x\\1/").matcher(path);
		final int side = m.find() ? Integer.parseInt(m.group(1)) : 16;
		final byte[] zero = new byte[2];
		final IndexColorModel model = new IndexColorModel(1, 2, zero, zero, zero, 0);
		return new BufferedImage(side, side, BufferedImage.TYPE_BYTE_BINARY, model);
	}

	/** A tenth of a second of silence. */
	static void writeSilence(File file) throws Exception {
		final AudioFormat format = new AudioFormat(8000f, 8, 1, true, false);
		final byte[] data = new byte[800];
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length),
				AudioFileFormat.Type.WAVE, file);
	}
}
