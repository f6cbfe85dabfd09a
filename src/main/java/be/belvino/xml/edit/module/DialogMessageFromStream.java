/*
 * A modal dialog that shows lines from a BufferedReader as they arrive. init starts a Loader
 * thread before opening, and the thread appends each line until the end of the stream, an error,
 * or the running flag clears. Its finally block then enables OK and disables Cancel. Cancelling
 * clears running and interrupts the thread.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.Params;
import be.belvino.util.StringHelper;
import be.belvino.util.swing.SimpleDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class DialogMessageFromStream extends SimpleDialog {

	private BufferedReader reader;
	private JTextArea text;
	private Loader loader;
	/**
	 * volatile so the loader thread sees a cancel made on the event thread.
	 */
	private volatile boolean running;

	public DialogMessageFromStream(Dialog owner, Params params, BufferedReader reader) {
		super(owner, params, true);
		init(reader);
	}

	public DialogMessageFromStream(Frame owner, Params params, BufferedReader reader) {
		super(owner, params, true);
		init(reader);
	}

	public static void open(Window owner, Params params, BufferedReader reader) {
		if (owner instanceof Frame)
			new DialogMessageFromStream((Frame) owner, params, reader);
		else if (owner instanceof Dialog)
			new DialogMessageFromStream((Dialog) owner, params, reader);
		else
			throw new IllegalArgumentException("invalis owner " + owner);
	}

	private void init(BufferedReader reader) {
		this.reader = reader;
		text = new JTextArea(24, 60);
		text.setEditable(false);
		panelMain.add(new JScrollPane(text), BorderLayout.CENTER);
		bOk.setEnabled(false);
		loader = new Loader();
		running = true;
		loader.start();
		text.append("reading messages...");
		text.append(StringHelper.CRLF);
		open();
	}

	protected String close(boolean ok) throws Exception {
		if (!ok) {
			bCancel.setEnabled(false);
			running = false;
			loader.interrupt();
			return "";
		}
		return null;
	}

	final class Loader extends Thread {

		public void run() {
			try {
				String line;
				while (running) {
					line = reader.readLine();
					// The end of the stream ends the thread normally, and its finally block
					// enables OK.
					if (line == null)
						return;
					text.append(line);
					text.append(StringHelper.CRLF);
				}
			} catch (Exception exc) {
				// After a cancel, the exception caused by the interrupt is not printed.
				if (running) {
					StringWriter writer = new StringWriter();
					exc.printStackTrace(new PrintWriter(writer));
					text.append(writer.toString());
				}
			} finally {
				bOk.setEnabled(true);
				bCancel.setEnabled(false);
			}
		}
	}

}
