package be.belvino.util.swing;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.util.JDomHelper;
import be.belvino.util.jdom.SortedOutputter;
import be.belvino.util.swing.editor.HighlightTextPane;
import be.belvino.util.swing.editor.xml.XmlHighlighter;
import be.belvino.util.swing.editor.xml.dtd.DTD;
import be.belvino.xml.edit.XMLEditor;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;

/**
 * Modal: each constructor shows the dialog and returns only after it is disposed or init gives up.
 */
public class EditXMLDialog extends JDialog implements ActionListener {

	private HighlightTextPane textpane;
	private XmlHighlighter highlighter;
	private JButton ok;
	private JButton cancel;
	private JFileChooser choose;
	private Document document;

	private EditXMLDialog(JFrame owner, Document doc) {
		super(owner, true);
		init(doc);
	}

	private EditXMLDialog(JDialog owner, Document doc) {
		super(owner, true);
		init(doc);
	}

	private void init(Document doc) {
		choose = new JFileChooser();
		choose.setMultiSelectionEnabled(false);

		JMenuBar mb = new JMenuBar();
		JMenu file = new JMenu(I18n.AToms.tr("Fichier"));
		file.setMnemonic('f');

		JMenuItem replace = new JMenuItem(I18n.AToms.tr("Ouvrir un fichier"));
		replace.addActionListener(new LoadListener());
		replace.setMnemonic('o');
		file.add(replace);

		JMenuItem store = new JMenuItem(I18n.AToms.tr("Enregistrer dans un fichier"));
		store.addActionListener(new StoreListener());
		store.setMnemonic('e');
		file.add(store);

		mb.add(file);
		setJMenuBar(mb);

		highlighter = new XmlHighlighter();
		textpane = new HighlightTextPane(highlighter);
		textpane.setEditable(true);

		// A failed DTD lookup is only printed; editing goes on without DTD highlighting.
		DTD _dtd = null;
		try {
			_dtd = XMLEditor.getDTDFor(doc.getRootElement().getName());
		} catch (Exception t) {
			t.printStackTrace();
		}
		if (_dtd != null) {
			highlighter.setDTD(_dtd);
			// Only a document whose root has no content and no attributes is replaced by the DTD
			// template; if building it fails, the given document is kept.
			if (doc.getRootElement().getContent().isEmpty() && doc.getRootElement().getAttributes().isEmpty()) {
				try {
					SAXBuilder builder = new SAXBuilder();
					Document template = builder.build(new StringReader(_dtd.create()));
					doc = JDomHelper.clean(template);
				} catch (Exception t) {
					t.printStackTrace();
				}
			}
		}

		try {
			// If the document cannot be loaded, init returns before setVisible, so the dialog is
			// never shown and edit returns null.
			highlighter.setDocument(doc);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, I18n.AToms.tr("Impossible de charger le document") + '\n' + e, I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
			this.document = null;
			return;
		}

		Container pane = getContentPane();
		pane.setLayout(new GridBagLayout());
		pane.add(new JScrollPane(textpane), new GridBagConstraints(1, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		pane.add(ok = new JButton(I18n.AToms.tr("OK")), new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 0, 4, 2), 0, 0));
		ok.addActionListener(this);

		pane.add(cancel = new JButton(I18n.AToms.tr("Annuler")), new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 2, 4, 0), 0, 0));
		cancel.addActionListener(this);

		Utils.pack(this);
		setVisible(true);
	}

	/**
	 * On OK with text that cannot be turned back into a document, the error is shown and the
	 * method returns before dispose, so the dialog stays open.
	 */
	public final void actionPerformed(ActionEvent e) {
		if (e.getSource() == ok) {
			try {
				document = highlighter.getDocument();
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this, I18n.AToms.tr("Impossible de r\u00e9cup\u00e9rer le document") + '\n' + ex, I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
				return;
			}
		} else if (e.getSource() == cancel) {
			document = null;
		}
		dispose();
	}

	private class LoadListener implements ActionListener {

		LoadListener() {
		}

		public void actionPerformed(ActionEvent e) {
			if (choose.showOpenDialog(EditXMLDialog.this) == JFileChooser.APPROVE_OPTION) {
				try {
					SAXBuilder builder = new SAXBuilder();
					// Replaces the whole edited content with the file's document.
					Document doc = builder.build(choose.getSelectedFile());
					highlighter.setDocument(doc);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(EditXMLDialog.this, I18n.AToms.tr("Une erreur s'est produite") + '\n' + ex, I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	private class StoreListener implements ActionListener {

		StoreListener() {
		}

		public void actionPerformed(ActionEvent e) {
			if (choose.showSaveDialog(EditXMLDialog.this) == JFileChooser.APPROVE_OPTION) {
				try {
					OutputStream w = new BufferedOutputStream(new FileOutputStream(choose.getSelectedFile()));
					try {
						new SortedOutputter().output(highlighter.getDocument(), w);
					} finally {
						w.close();
					}
				} catch (Exception ioe) {
					JOptionPane.showMessageDialog(EditXMLDialog.this, I18n.AToms.tr("Une erreur s'est produite") + '\n' + ioe, I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Edite a JDOM document as XML, using the DTD found for its root element
	 * for syntax highlighting.
	 * 
	 * @param owner
	 *           owner of this dialog, must be a {@link JFrame} or a {@link JDialog}
	 * @param doc
	 *           the document to edit
	 * @return a new (might be not modified) document or <code>null</code> if the
	 *         action was cancelled.
	 */
	public static Document edit(Window owner, Document doc) {
		EditXMLDialog dialog;
		if (owner instanceof JFrame) {
			// Edits a clone, so the caller's document stays unchanged whether the user confirms or
			// cancels.
			dialog = new EditXMLDialog((JFrame) owner, (Document) doc.clone());
		} else if (owner instanceof JDialog) {
			dialog = new EditXMLDialog((JDialog) owner, (Document) doc.clone());
		} else {
			throw new IllegalArgumentException("owner must be a JFrame or JDialog");
		}
		return dialog.document;
	}

	/**
	 * Same as {@link #edit(Window, Document)} but with an element
	 */
	public static Element edit(Window owner, Element elem) {
		// The element is cloned into a new document; detaching the root returns it free of any
		// parent.
		Document doc = edit(owner, new Document((Element) elem.clone()));
		if (doc == null) {
			return null;
		}
		return doc.detachRootElement();
	}

	/**
	 * Same as {@link #edit(Window, Document)} but the edited document is guaranteed
	 * to be an XSL transformation. If verification fails, an error is shown to the
	 * user and the dialog is shown again until it's valid or cancelled.
	 * 
	 * @param owner
	 *           owner of this dialog, must be a {@link JFrame} or a {@link JDialog}
	 * @param doc
	 *           the document to edit
	 * @return a new (might be not modified) document or <code>null</code> if the
	 *         action was cancelled.
	 */
	public static Document editXSLT(Window owner, Document doc) {
		// One listener is shared across retries; its message is cleared after each failure.
		XSLTError err = new XSLTError();
		TransformerFactory fact = TransformerFactory.newInstance();
		fact.setErrorListener(err);
		for (;;) {
			// Each retry reopens the dialog with the last edited document, so the user's edits are
			// kept.
			doc = edit(owner, doc);
			if (doc == null) {
				return null;
			}
			try { // Test if that's a decent XSLT doc
				Transformer trans = fact.newTransformer(new JDOMSource(doc));
				// Compiles the stylesheet and runs it on a trivial document to catch errors that
				// appear only at transform time; the output is discarded.
				trans.transform(new JDOMSource(new Document(new Element("root"))), new JDOMResult());
				return doc;
			} catch (TransformerException e) {
				// The message lists the errors collected by the listener, separated by "<br>".
				JOptionPane.showMessageDialog(owner, I18n.AToms.tr("Erreur d'analyse XSLT") + '\n' + err.message, I18n.AToms.tr("Erreur XSLT"), JOptionPane.ERROR_MESSAGE);
				err.message.setLength(0);
			}
		}
	}

	private static class XSLTError implements ErrorListener {

		StringBuffer message;

		{
			message = new StringBuffer();
		}

		/**
		 * Errors are recorded, not rethrown; the failure then reaches the caller through the
		 * exception from newTransformer or transform.
		 */
		public void error(TransformerException exception) throws TransformerException {
			if (message.length() > 0) {
				message.append("<br>");
			}
			message.append(exception.toString());
		}

		public void fatalError(TransformerException exception) throws TransformerException {
			if (message.length() > 0) {
				message.append("<br>");
			}
			message.append(exception.toString());
		}

		/**
		 * Warnings are ignored and never block acceptance.
		 */
		public void warning(TransformerException exception) throws TransformerException {
		}
	}
}
