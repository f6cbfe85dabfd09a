/*
 * Shows a modal dialog with a syntax-highlighting text area, either editable with OK and Cancel or
 * read-only with a single close button. Each private constructor calls init, which builds the
 * menu, area and buttons and ends with setVisible(true); because the dialog is modal, that call
 * blocks until dispose, so the static entry points read the result field straight after
 * construction. The load and store listeners share one file chooser and act on the same area.
 */
package be.belvino.util.swing;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.util.swing.syntax.JEditTextArea;
import be.belvino.util.swing.syntax.tokenmarker.TokenMarker;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class EditTextDialog extends JDialog implements ActionListener {

	private JEditTextArea area;
	private JButton ok;
	private JButton cancel;
	private JFileChooser choose;
	/**
	 * Set from the area only when OK is pressed; otherwise it stays null, so Cancel or closing the
	 * window makes editText return null.
	 */
	private String text;

	private EditTextDialog(JFrame owner, String text, TokenMarker tm, boolean edit) {
		super(owner, true);
		init(text, tm, edit);
	}

	private EditTextDialog(JDialog owner, String text, TokenMarker tm, boolean edit) {
		super(owner, true);
		init(text, tm, edit);
	}

	private void init(String text, TokenMarker tm, boolean edit) {
		choose = new JFileChooser();
		choose.setMultiSelectionEnabled(false);

		JMenuBar mb = new JMenuBar();
		JMenu file = new JMenu(I18n.AToms.tr("Fichier"));
		file.setMnemonic('f');
		// Loading from files is offered only in edit mode, while saving is available in both
		// modes.
		if (edit) {
			JMenuItem add = new JMenuItem(I18n.AToms.tr("Ajouter le contenu d'un fichier"));
			add.addActionListener(new LoadListener(false));
			add.setMnemonic('a');
			file.add(add);
			JMenuItem replace = new JMenuItem(I18n.AToms.tr("Remplacer par le contenu d'un fichier"));
			replace.addActionListener(new LoadListener(true));
			replace.setMnemonic('r');
			file.add(replace);
		}
		JMenuItem store = new JMenuItem(I18n.AToms.tr("Enregistrer dans un fichier"));
		store.addActionListener(new StoreListener());
		store.setMnemonic('e');
		file.add(store);
		mb.add(file);
		setJMenuBar(mb);

		Container pane = getContentPane();
		pane.setLayout(new GridBagLayout());
		// The area spans both button columns and takes all extra space in both directions.
		pane.add(area = new JEditTextArea(true), new GridBagConstraints(1, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		area.setText(text);
		if (tm != null) {
			area.setTokenMarker(tm);
		}
		area.setFirstLine(0);
		area.setEditable(edit);

		// With weightx 1 and an EAST anchor this cell takes the extra width, pushing OK right
		// against the Cancel cell.
		pane.add(ok = new JButton(edit ? I18n.AToms.tr("OK") : I18n.AToms.tr("Fermer")), new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
			new Insets(4, 0, 4, 2), 0, 0));
		ok.addActionListener(this);

		if (edit) {
			pane.add(cancel = new JButton(I18n.AToms.tr("Annuler")), new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 2, 4, 0), 0, 0));
			cancel.addActionListener(this);
		}
		Utils.pack(this);
		// Must stay last: on a modal dialog this blocks until dispose, and the callers expect the
		// result set by then.
		setVisible(true);
	}

	/**
	 * Edit a text frame with syntax highlighting.
	 * 
	 * @param owner
	 *           owner of this dialog, must be a {@link JFrame} or a {@link JDialog}
	 * @param text
	 *           initial text
	 * @param tm
	 *           a {@link TokenMarker} instance, may be <code>null</code> to use none
	 * @return the edited text: if the user cancelled, <code>null</code> is returned
	 * 
	 */
	public static String editText(Window owner, String text, TokenMarker tm) {
		EditTextDialog dialog;
		if (owner instanceof JFrame) {
			dialog = new EditTextDialog((JFrame) owner, text, tm, true);
		} else if (owner instanceof JDialog) {
			dialog = new EditTextDialog((JDialog) owner, text, tm, true);
		} else {
			throw new IllegalArgumentException("owner must be a JFrame or JDialog");
		}
		// Reached only after the modal dialog has closed, because the constructor does not return
		// before that.
		return dialog.text;
	}

	/**
	 * Display a text frame with syntax highlighting.
	 * 
	 * @param owner
	 *           owner of this dialog, must be a {@link JFrame} or a {@link JDialog}
	 * @param text
	 *           initial text
	 * @param tm
	 *           a {@link TokenMarker} instance, may be <code>null</code> to use none
	 * 
	 */
	public static void displayText(Window owner, String text, TokenMarker tm) {
		if (owner instanceof JFrame) {
			new EditTextDialog((JFrame) owner, text, tm, false);
		} else if (owner instanceof JDialog) {
			new EditTextDialog((JDialog) owner, text, tm, false);
		} else {
			throw new IllegalArgumentException("owner must be a JFrame or JDialog");
		}
	}

	/**
	 * In read-only mode cancel is null, which no event source equals, so the close button (ok)
	 * stores the text and disposes.
	 */
	public final void actionPerformed(ActionEvent e) {
		if (e.getSource() == ok) {
			text = area.getText();
		} else if (e.getSource() == cancel) {
			text = null;
		}
		dispose();
	}

	private class LoadListener implements ActionListener {

		/**
		 * true replaces the whole area text, and false appends the file content at the end of the
		 * document.
		 */
		private boolean replace;

		LoadListener(boolean replace) {
			this.replace = replace;
		}

		public void actionPerformed(ActionEvent e) {
			if (choose.showOpenDialog(EditTextDialog.this) == JFileChooser.APPROVE_OPTION) {
				try {
					StringBuffer sb = new StringBuffer();
					// FileReader decodes with the platform default charset; the file is read one
					// char at a time, and the reader is closed even if reading fails.
					Reader r = new FileReader(choose.getSelectedFile());
					try {
						int c;
						while ((c = r.read()) > -1) {
							sb.append((char) c);
						}
					} finally {
						r.close();
					}
					if (replace) {
						area.setText(sb.toString());
					} else {
						area.getDocument().insertString(area.getDocumentLength(), sb.toString(), null);
					}
				} catch (Exception ex) {
					// Errors are only reported, and if reading fails the area is left unchanged.
					JOptionPane.showMessageDialog(EditTextDialog.this, I18n.AToms.tr("Une erreur s'est produite") + '\n' + ex, I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	private class StoreListener implements ActionListener {

		StoreListener() {
		}

		public void actionPerformed(ActionEvent e) {
			if (choose.showSaveDialog(EditTextDialog.this) == JFileChooser.APPROVE_OPTION) {
				try {
					// FileWriter writes the area text in the platform default charset and replaces
					// any existing file; the writer is closed even if the write fails.
					Writer w = new FileWriter(choose.getSelectedFile());
					try {
						w.write(area.getText());
					} finally {
						w.close();
					}
				} catch (IOException ie) {
					JOptionPane.showMessageDialog(EditTextDialog.this, I18n.AToms.tr("Une erreur s'est produite") + '\n' + ie, I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
}
