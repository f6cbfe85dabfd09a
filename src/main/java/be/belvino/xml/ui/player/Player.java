/*
 * Dialog that edits one stored XML document through a form built from a remote template, together
 * with the document's name and category links. edit() fetches the document, cleans it and hands a
 * clone to init, which builds the window and shows it. The dialog is modal by default, so
 * setVisible blocks until dispose; edit then returns isChanged and calls unlock in its finally
 * block when writable. shouldSave compares the form's output with the last saved state
 * (currentDocument, currentName, lv and idv), save pushes it to the server and resets that state,
 * and close and preview both ask before dropping unsaved changes.
 */
package be.belvino.xml.ui.player;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.users.RightConstants;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.TruncatedComboBoxRenderer;
import be.belvino.xml.text.Toolbar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class Player extends XmlEditor implements ActionListener, WindowListener, ItemListener {

	private XmlForm form;

	String id_langue;
	private boolean editable;

	private JTextField tfName;

	private JButton bSave;
	private JButton bClose;
	private JButton bDelCat;
	private JButton bPreview;

	private JComboBox cbCategories;

	/**
	 * Constructeur
	 *
	 */
	public Player(Window owner) {

		super(owner);
	}

	@Override
	protected boolean edit(Params params, String tag, int id_document, int id_version, String[] args, boolean lock, boolean modal) throws Exception {

		// Writable only when the caller did not ask for read-only and the user holds WRITE on the
		// document; the same flag goes to getDocument and decides whether unlock runs.
		editable = !lock && params.clientXML.hasRightOnDocument(id_document, RightConstants.WRITE);

		currentDocument = params.clientXML.getDocument(id_document, id_version, editable);
		try {
			// lv stays -1 only when the editor was opened with version -1; otherwise it is the
			// server's last version, and shouldSave saves whenever lv differs from idv, e.g.
			// opening version 3 when the last is 5 forces a save even without edits.
			if (id_version == -1)
				lv = -1;
			else
				lv = params.clientXML.getLastVersionID(id_document);

			JDomHelper.clean(currentDocument.getRootElement());
			// The form works on a clone, so currentDocument keeps the loaded content as the base
			// for JDomHelper.equals in shouldSave; cleaning first makes both copies start from the
			// same cleaned tree.
			init(params, tag, id_document, (Document) currentDocument.clone(), editable, null);
			// Reached only after the modal dialog has been disposed, because setVisible in init
			// blocks until then.
			return isChanged();
		}

		finally {
			// Runs even when init throws, as well as after a normal close.
			if (editable)
				params.clientXML.unlock(id_document);
		}
	}

	private void init(Params params, String tag, int idd, Document document, boolean editable, String remarks) throws Exception {

		this.editable = editable;
		this.params = params;
		this.idd = idd;
		setTitle(I18n.AToms.tr("Editer") + " (" + this.idd + ")");
		getContentPane().setLayout(new BorderLayout());

		JPanel contenu = new JPanel(new BorderLayout());
		Toolbar toolbar = new Toolbar(params);
		getContentPane().add(toolbar, BorderLayout.NORTH);
		getContentPane().add(contenu, BorderLayout.CENTER);

		// The template is chosen by tag, e.g. tag "newsletter" reads "/template/newsletter.xml".
		Document template = new SAXBuilder().build(params.getRemoteFile("/template/" + tag + ".xml"));

		// Blank remarks become null so no remarks row is built; edit always passes null here.
		if (remarks != null) {
			remarks = remarks.trim();
			if (remarks.length() == 0)
				remarks = null;
		}

		form = new XmlForm(toolbar, template, document, editable);
		JComponent c = form.getComponent();
		JScrollPane jscp = new JScrollPane(c, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		contenu.add(jscp, BorderLayout.CENTER);

		JPanel panelHaut = new JPanel(new TableLayout(3));

		contenu.add(panelHaut, BorderLayout.NORTH);
		if (remarks != null) {
			panelHaut.add(new JLabel(I18n.AToms.tr("Remarques") + " : "));
			JTextArea ta;
			panelHaut.add(new JScrollPane(ta = new JTextArea(remarks, 4, 40)), "COLS=2");
			ta.setLineWrap(true);
			ta.setWrapStyleWord(true);
			ta.setEditable(false);
		}

		panelHaut.add(new JLabel(I18n.AToms.tr("Nom") + " : "));
		// The name loaded here is the base for detecting a rename in shouldSave.
		currentName = params.clientXML.getDocumentName(idd);

		panelHaut.add(tfName = new JTextField(currentName), "COLS=2");

		panelHaut.add(new JLabel(I18n.AToms.tr("Catégories") + " : "));

		Vector vCategories = new Vector();
		vCategories.addAll(params.clientXML.getCategoryNames(idd));

		panelHaut.add(cbCategories = new JComboBox(vCategories));

		cbCategories.setFont(Params.FONT_MINI);
		cbCategories.addItemListener(this);

		cbCategories.setRenderer(new TruncatedComboBoxRenderer(320));

		panelHaut.add(bDelCat = new JButton(I18n.AToms.tr("Supprimer"), ToolkitHelper.getIcon("images/delete_cat.gif")));

		// Stays disabled until itemStateChanged sees an entry above index 0 selected; index 0 can
		// never be removed.
		bDelCat.setEnabled(false);

		bDelCat.addActionListener(this);

		// Fixes the width at 100 while keeping the button's natural height.
		Dimension d = new Dimension(100, bDelCat.getPreferredSize().height);
		bDelCat.setPreferredSize(d);
		bDelCat.setSize(d);

		JPanel buttons = new JPanel(new FlowLayout());
		contenu.add(buttons, BorderLayout.SOUTH);

		buttons.add(bSave = ToolkitHelper.createButton("SAVE"));
		bSave.addActionListener(this);
		bSave.setEnabled(editable);
		buttons.add(bClose = ToolkitHelper.createButton("CLOSE"));
		bClose.addActionListener(this);

		try {
			// The preview address is looked up first by the root element's name, then globally; an
			// exception or a blank value leaves previewURL null and no Preview button is added.
			previewURL = params.clientXML.getDocumentTypeMeta(currentDocument.getRootElement().getName(), "PREVIEW");
			if (previewURL == null)
				previewURL = params.clientXML.getATomsMeta("PREVIEW");
		}

		catch (Exception x) {
			x.printStackTrace();
			previewURL = null;
		}

		if (previewURL != null) {
			previewURL = previewURL.trim();
			if (previewURL.length() == 0)
				previewURL = null;
		}

		if (previewURL != null) {
			buttons.add(new JSeparator());
			buttons.add(bPreview = ToolkitHelper.createButton("PREVIEW"));
			bPreview.addActionListener(this);
		}

		// Closing the window is routed through windowClosing to close(), so unsaved changes are
		// offered for saving first.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		Utils.pack(this, true, false);
		setResizable(false);

		addWindowListener(this);

		setVisible(true);
	}

	/*
	 * WINDOWS
	 */

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {

		close();
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	/*
	 * Call back
	 */

	private Document currentDocument;
	private String currentName;
	private String previewURL;

	private int lv;

	public Document getCurrentDocument() {

		// Returns a clone of the form's output.
		return (Document) form.save().clone();
	}

	public String getCurrentName() {

		// Both shouldSave and save normalize the name this same way, so the rename check compares
		// like with like.
		return StringHelper.clear32(tfName.getText().trim());
	}

	protected Document shouldSave() {

		// A read-only dialog never has anything to save.
		if (!editable)
			return null;

		Document xml = getCurrentDocument();
		JDomHelper.clean(xml.getRootElement());

		Element root = xml.getRootElement();
		// A newsletter's message child is detached before comparing and saving, so it is neither
		// stored nor counted as a change.
		if (root.getName().equals("newsletter")) {
			Element e = root.getChild("message");
			if (e != null)
				e.detach();
		}

		// Si la dernière version n'est pas celle en cours, on sauve

		if (lv != idv)
			return xml;

		// A rename alone is enough to save, even when the content is unchanged.
		String name = getCurrentName();

		if (!currentName.equals(name))
			return xml;

		// Null means nothing to save; callers treat it as no prompt and no update.
		if (JDomHelper.equals(currentDocument, xml))
			return null;

		return xml;
	}

	protected boolean save(Document document) {

		try {

			// With null (nothing changed) the update is skipped, but lv and idv are still reset
			// and the saved message still shown.
			if (document != null) {

				String name = StringHelper.clear32(tfName.getText().trim());

				// Freezing happens once, on the first save that carries a document, then the flag
				// is cleared.
				if (freeze) {
					params.clientXML.freezeDocument(idd, -1);
					freeze = false;
				}

				// setChanged runs only when the server reports success, while the saved name and
				// document become the new comparison base either way.
				if (params.clientXML.updateDocument(idd, name, document))
					setChanged(false);
				currentName = name;
				currentDocument = document;
			}

			// Setting both to -1 makes lv equal idv, so later checks rest only on the name and
			// content, e.g. lv 5 and idv 3 stop forcing a save after the first one.
			lv = -1;
			idv = -1;

			JOptionPane.showMessageDialog(bSave, "Document sauvé");
			return true;
		}

		catch (Exception x) {
			params.showErrorMessage(this, x);
			return false;
		}
	}

	private void close() {

		Document xml = shouldSave();

		if (xml != null) {
			// Yes saves and closes only if the save succeeded, No closes and discards, Cancel or
			// dismissing the prompt keeps the dialog open.
			int answer = JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Le document a été modifié, souhaitez-vous le sauver ?"), I18n.AToms.tr("Sauver"),
					JOptionPane.YES_NO_CANCEL_OPTION);
			if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION)
				return;
			if (answer == JOptionPane.YES_OPTION)
				if (!save(xml))
					return;
		}

		dispose();
	}

	/*
	 * Actions
	 */

	public void actionPerformed(ActionEvent e) {

		try {

			Object source = e.getSource();

			if (source == bSave) {
				// Clicking Save with nothing changed passes null, which still shows the saved
				// message.
				save(shouldSave());
			}

			else if (source == bClose) {
				close();
			}

			else if (source == bDelCat) {

				if (!editable) {
					return;
				}

				be.belvino.util.Item item = (be.belvino.util.Item) cbCategories.getSelectedItem();

				// Index 0 is never removable, matching the rule that enables the delete button.
				if (item == null || cbCategories.getSelectedIndex() <= 0) {
					return;
				}

				int isSure = JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Souhaitez-vous supprimer ce lien ?"), I18n.AToms.tr("Confirmation"), JOptionPane.YES_NO_OPTION);

				if (isSure != JOptionPane.YES_OPTION) {
					return;
				}

				// The document is flagged changed and the owner notified before the server call,
				// so a failed removal still leaves it flagged.
				setChanged(false);

				params.clientXML.removeLink(idd, item.id);
				((DefaultComboBoxModel) cbCategories.getModel()).removeElement(item);
				// Returns the selection to the first entry, which cannot be deleted.
				cbCategories.setSelectedIndex(0);
			}

			else if (source == bPreview) {

				if (previewURL == null) {
					return;
				}

				if (editable) {

					// Only writable dialogs ask to save before previewing, with the same three
					// answers as close.
					Document xml = shouldSave();

					if (xml != null) {
						int answer = JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Le document a été modifié, souhaitez-vous le sauver ?"), I18n.AToms.tr("Sauver"),
								JOptionPane.YES_NO_CANCEL_OPTION);
						if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION)
							return;
						if (answer == JOptionPane.YES_OPTION)
							if (!save(xml))
								return;
					}
				}

				// The "[:ID]" placeholder becomes the document id, e.g. "view?doc=[:ID]" with idd
				// 42 gives "view?doc=42", which is then made authenticated and resolved against
				// the client host.
				String url = previewURL.replace("[:ID]", String.valueOf(idd));

				ToolkitHelper.showDocument(new URL(params.clientXML.host, params.clientXML.getAuthenticatedURL(url)));
			}
		}

		catch (Exception x) {
			// Any failure from the button actions is shown in an error dialog rather than thrown.
			params.showErrorMessage(this, x);
		}
	}

	/*
	 * ItemListener
	 */

	public void itemStateChanged(ItemEvent e) {

		// Deselection events are ignored, and a read-only dialog never enables the delete button.
		if (editable)
			if (e.getStateChange() == ItemEvent.SELECTED)
				if (e.getSource() == cbCategories)
					bDelCat.setEnabled(editable && cbCategories.getSelectedIndex() > 0);
	}
}
