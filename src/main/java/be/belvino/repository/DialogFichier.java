/*
 * Edits one media resource on the server in a modal dialog. edit builds the dialog, whose
 * constructor reads the languages and qualities once and then calls load, so the texts, keywords
 * and file list all come from the language held in the language field. Typing sets dirty, and save
 * writes texts and keywords and clears it. Each file action makes its server call, then
 * touchRessource, sets changed, and refills files through loadFiles, which backs the FileModel
 * table. Changing language or closing goes through askSave first, and edit returns changed to the
 * caller.
 */
package be.belvino.repository;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.ExtensionFileFilter;
import be.belvino.awt.Utils;
import be.belvino.util.Item;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.image.ImageHelper;
import be.belvino.util.scan.Scanner;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.jdom.Element;

/**
 * Modal editor of a media resource: its name, texts and keywords in each language, and its files.
 * <p>
 * Server calls: getMetaInfo(idr, lang) gives the languages and qualities; getRessourceInfo(idr,
 * lang) gives a root with attributes idc, name (its description) and online ("1" or "0"), the
 * children description, remarque, author and info in that language, and one element file
 * (attributes idf, ext, quality, width, height, size, lang, name, media, selected "true" or
 * "false", and pere, the idf of the file a thumbnail is made from) per file of the resource. The texts are written by save(idr,
 * description, remark, author, lang, idc, online, login, info), the keywords by setKeywords(idr,
 * lang, words).
 */
public final class DialogFichier extends JDialog implements ActionListener, ItemListener, ListSelectionListener,
		DocumentListener {
	private final Params params;
	private final String idr;
	private final boolean hires;
	/**
	 * Category id read by load from the root's idc attribute and sent back by save, parsed to -1
	 * when it is not a number.
	 */
	private String idc;
	/** language ids and names, the language-neutral entry "." included */
	private final Map<String, String> languages = new HashMap<String, String>();
	/**
	 * Rows of the table, in server order, with thumbnails left out unless cbThumbnails is ticked;
	 * table row indexes are indexes into this list, so it is refilled only by loadFiles, which
	 * also fires the table change.
	 */
	private final List<Element> files = new ArrayList<Element>();
	private final FileModel model = new FileModel();
	private final JTable table = new JTable(model);
	/**
	 * Both hold Item entries; cbQuality also gives FileModel the names of the quality column,
	 * presets included.
	 */
	private final JComboBox cbLanguage = new JComboBox(), cbQuality = new JComboBox();
	private final JTextField tfName = new JTextField(32), tfRemark = new JTextField(32), tfAuthor = new JTextField(32);
	private final JTextArea taInfo = new JTextArea(3, 32),
			taKeywords = new JTextArea(4, 32), taUsage = new JTextArea(4, 32);
	private final JCheckBox cbOnline = new JCheckBox(), cbThumbnails;
	private final JButton bAdd, bReplace, bDelete, bUp, bDown, bImage, bScan, bSave, bClose;
	/** language whose texts are shown */
	private Item language;
	/** texts edited since they were loaded or saved */
	private boolean dirty;
	/** something was written to the server */
	private boolean changed;

	/**
	 * @param idf null to edit the whole resource, "" to add its first file at once, else the file
	 *            to select
	 * @param thumbnails whether the thumbnails (quality 10) are listed
	 * @param hires whether the user may work on the full images (right PHOTO_HIRES)
	 * @return true when something was changed on the server
	 */
	public static boolean edit(Window owner, Params params, String idr, String idf, boolean thumbnails, boolean hires) {
		// Stays null when the constructor throws, so edit then returns false after the error is
		// shown.
		DialogFichier dialog = null;
		try {
			dialog = new DialogFichier(owner, params, idr, idf, thumbnails, hires);
			// The dialog is application-modal, so this blocks until close disposes it.
			dialog.setVisible(true);
		} catch (Exception e) {
			params.showErrorMessage(owner, e);
		}
		return dialog != null && dialog.changed;
	}

	/**
	 * Sends an 80-pixel thumbnail of an image file as a quality-10 file made from idf. Nothing is
	 * sent for a file that is no image.
	 */
	static void sendThumbnail(Params params, String idr, String idf, File file) throws Exception {
		// A null result is taken as a file that cannot be scaled, and nothing is sent.
		File thumbnail = ImageHelper.buildScaledImageFile(file, ClientMM.THUMB_SIZE);
		if (thumbnail == null) return;
		try {
			// Sent with no language and with idf as its source; replaceFile finds thumbnails again
			// through that value in the pere attribute.
			params.clientMM.newFile(thumbnail, "JPG", idr, null, String.valueOf(InterfaceMM.THUMB_QUALITY), params.login,
					"thumbnail.jpg", idf, ImageHelper.isColorImage(thumbnail));
		} finally {
			// The scaled temporary file is removed even when the upload fails.
			thumbnail.delete();
		}
	}

	/** e.g. "photo.jpg (jpg, 640x480)" */
	static String getLabel(Element file) {
		// name and ext are required, ext is lower-cased; e.g. name photo.jpg, ext JPG, width 640,
		// height 480 gives "photo.jpg (jpg, 640x480)".
		StringBuilder sb = new StringBuilder(file.getAttributeValue("name")).append(" (").append(
				file.getAttributeValue("ext").toLowerCase());
		// A missing or unparsable size gives -1, so the size part is dropped, e.g. "notice.pdf
		// (pdf)".
		int width = StringHelper.parseInt(file.getAttributeValue("width"), -1);
		int height = StringHelper.parseInt(file.getAttributeValue("height"), -1);
		if (width > 0 && height > 0) sb.append(", ").append(width).append('x').append(height);
		return sb.append(')').toString();
	}

	/**
	 * Builds the controls, reads languages and qualities from getMetaInfo, then loads the
	 * resource; language must be set before load(idf) runs.
	 */
	@SuppressWarnings("unchecked")
	private DialogFichier(Window owner, Params params, String idr, String idf, boolean thumbnails, boolean hires)
			throws Exception {
		super(owner, I18n.AToms.tr("\u00c9diter la ressource") + " (" + idr + ")", Dialog.ModalityType.APPLICATION_MODAL);
		this.params = params;
		this.idr = idr;
		this.hires = hires;

		// languages and qualities
		Element meta = params.clientMM.getMetaInfo(idr, params.id_langue).getRootElement();
		for (Element e : (List<Element>) meta.getChild("langues").getChildren("langue")) {
			String id = e.getAttributeValue("id");
			// The language-neutral entry only goes into languages, for the table's language
			// column; it is never offered in cbLanguage.
			if (".".equals(e.getAttributeValue("code"))) {
				languages.put(id, I18n.AToms.tr("langue non d\u00e9finie"));
				continue;
			}
			String locale = e.getAttributeValue("locale");
			// The locale attribute is preferred, else the language code, and the name is shown in
			// the user's interface locale.
			Locale l = StringHelper.parseLocale(locale == null ? e.getAttributeValue("code") : locale);
			Item item = new Item(Integer.parseInt(id), l.getDisplayName(I18n.AToms.getLocale()));
			languages.put(id, item.name);
			cbLanguage.addItem(item);
			if (id.equals(params.id_langue)) language = item;
		}
		// Falls back to the first listed language when the user's own language is not among them.
		if (language == null && cbLanguage.getItemCount() > 0) language = (Item) cbLanguage.getItemAt(0);
		cbLanguage.setSelectedItem(language);
		String defaultQuality = StringHelper.getStringTrimOrNull(params.clientXML.getATomsMeta("MM_DEFAULT_QUALITY"));
		List<String> qualities = new ArrayList<String>();
		for (Element e : (List<Element>) meta.getChild("qualites").getChildren("qualite")) {
			Item item = new Item(Integer.parseInt(e.getAttributeValue("id")), e.getTextTrim());
			qualities.add(e.getAttributeValue("id"));
			cbQuality.addItem(item);
			// Preselects the quality set in MM_DEFAULT_QUALITY, or quality "20" when that is not
			// set.
			if (e.getAttributeValue("id").equals(defaultQuality == null ? "20" : defaultQuality)) cbQuality.setSelectedItem(item);
		}
		// the image presets the server may not list
		for (Item item : RepositoryHelper.getPresets()) {
			// Presets are added only when their id is not already a server quality, so no quality
			// appears twice.
			if (!qualities.contains(String.valueOf(item.id))) cbQuality.addItem(item);
		}

		// texts
		getContentPane().setLayout(new BorderLayout());
		JPanel texts = new JPanel(new GridBagLayout());
		addField(texts, I18n.AToms.tr("Langue"), cbLanguage);
		addField(texts, I18n.AToms.tr("Nom"), tfName);
		addField(texts, I18n.AToms.tr("Texte alternatif"), tfRemark);
		addField(texts, I18n.AToms.tr("Copyright"), tfAuthor);
		addField(texts, I18n.AToms.tr("Informations"), new JScrollPane(taInfo));
		addField(texts, I18n.AToms.tr("En ligne"), cbOnline);
		addField(texts, I18n.AToms.tr("Mots-cl\u00e9s"), new JScrollPane(taKeywords));
		// Any edit in these fields marks the texts dirty; load resets dirty after filling them,
		// since its setText calls fire these listeners too.
		for (JTextField tf : new JTextField[] { tfName, tfRemark, tfAuthor })
			tf.getDocument().addDocumentListener(this);
		for (JTextArea ta : new JTextArea[] { taInfo, taKeywords })
			ta.getDocument().addDocumentListener(this);
		cbOnline.addItemListener(this);
		cbLanguage.addItemListener(this);

		// files
		JPanel pFiles = new JPanel(new BorderLayout());
		pFiles.add(new JScrollPane(table), BorderLayout.CENTER);
		table.setShowGrid(true);
		table.setRowHeight(20);
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(this);
		table.setPreferredScrollableViewportSize(new Dimension(480, 160));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(bAdd = new JButton(I18n.AToms.tr("Ajouter"), ToolkitHelper.getIcon("images/16x16/add.png")));
		buttons.add(new JLabel(I18n.AToms.tr("Qualit\u00e9") + " :"));
		buttons.add(cbQuality);
		buttons.add(bReplace = new JButton(I18n.AToms.tr("Remplacer")));
		buttons.add(bDelete = new JButton(I18n.AToms.tr("Supprimer"), ToolkitHelper.getIcon("images/16x16/delete.png")));
		buttons.add(bUp = new JButton(I18n.AToms.tr("Monter")));
		buttons.add(bDown = new JButton(I18n.AToms.tr("Descendre")));
		buttons.add(bImage = new JButton(I18n.AToms.tr("\u00c9diter le fichier")));
		buttons.add(bScan = new JButton(I18n.AToms.tr("Scanner")));
		// Its initial state comes from the caller and must be set before load, because loadFiles
		// filters on it.
		buttons.add(cbThumbnails = new JCheckBox(I18n.AToms.tr("Afficher les imagettes"), thumbnails));
		cbThumbnails.addItemListener(this);
		for (JButton b : new JButton[] { bAdd, bReplace, bDelete, bUp, bDown, bImage, bScan })
			b.addActionListener(this);
		JPanel south = new JPanel(new BorderLayout());
		south.add(buttons, BorderLayout.NORTH);
		south.add(new JScrollPane(taUsage), BorderLayout.CENTER);
		taUsage.setEditable(false);
		pFiles.add(south, BorderLayout.SOUTH);
		getContentPane().add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, texts, pFiles), BorderLayout.CENTER);

		JPanel panel = new JPanel(new FlowLayout());
		panel.add(bSave = ToolkitHelper.createButton("SAVE"));
		panel.add(bClose = ToolkitHelper.createButton("CLOSE"));
		bSave.addActionListener(this);
		bClose.addActionListener(this);
		getContentPane().add(panel, BorderLayout.SOUTH);
		// Closing the window goes through close so edited texts can still be saved or the close
		// cancelled.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		load(idf);
		Utils.pack(this, true, true);
		// With idf "" no row matches, and once the modal dialog is showing, the add file chooser
		// opens at once.
		if ("".equals(idf)) SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				actionPerformed(new ActionEvent(bAdd, 0, null));
			}
		});
	}

	/** One row of the texts: a label, then the field, which takes the width left. */
	private static void addField(JPanel panel, String label, java.awt.Component field) {
		// Each row adds two components, so the fourth call sees 6 components and lays out row 3.
		int row = panel.getComponentCount() / 2;
		Insets insets = new Insets(1, 2, 1, 2);
		panel.add(new JLabel(label + " : ", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0, 0,
				GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, insets, 0, 0));
		// Only the field column has weightx 1, so it takes all extra width while labels keep their
		// size.
		panel.add(field, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
	}

	/** Loads the texts and keywords in the chosen language, and the files. */
	private void load(String idf) throws Exception {
		// loadFiles fetches the resource info in the current language, and its root also gives the
		// texts below.
		Element root = loadFiles(idf);
		idc = root.getAttributeValue("idc");
		tfName.setText(root.getAttributeValue("name"));
		tfRemark.setText(root.getChildText("remarque"));
		tfAuthor.setText(root.getChildText("author"));
		taInfo.setText(root.getChildText("info"));
		cbOnline.setSelected("1".equals(root.getAttributeValue("online")));
		StringBuilder sb = new StringBuilder();
		String[] keywords = params.clientMM.getKeywords(idr, String.valueOf(language.id));
		if (keywords != null) for (String keyword : keywords)
			sb.append(keyword).append('\n');
		taKeywords.setText(sb.toString());
		// The setText calls above and cbOnline.setSelected fire the dirty listeners, so the flag
		// is cleared only after all fields are filled.
		dirty = false;
	}

	/** Reloads the files and selects the given one. */
	@SuppressWarnings("unchecked")
	private Element loadFiles(String idf) throws Exception {
		// Called again after every file action, so the list always reflects the server after a
		// change.
		Element root = params.clientMM.getRessourceInfo(idr, String.valueOf(language.id)).getRootElement();
		files.clear();
		for (Element file : (List<Element>) root.getChildren("file")) {
			if (cbThumbnails.isSelected() || !String.valueOf(InterfaceMM.THUMB_QUALITY).equals(file.getAttributeValue("quality")))
				files.add(file);
		}
		// Fired before select so row indexes refer to the new list.
		model.fireTableDataChanged();
		select(idf);
		return root;
	}

	private void select(String idf) {
		for (int i = 0; i < files.size(); i++) {
			// The full data change clears the table selection, so null or an unknown idf leaves no
			// row selected.
			if (files.get(i).getAttributeValue("idf").equals(idf)) table.getSelectionModel().setSelectionInterval(i, i);
		}
		// Called directly so the buttons and usage text are refreshed even when no selection event
		// fires.
		valueChanged(null);
	}

	private Element getSelectedFile() {
		int row = table.getSelectedRow();
		return row < 0 ? null : files.get(row);
	}

	/**
	 * Writes the texts and keywords of the current language only; the other languages keep what
	 * the server has.
	 */
	private void save() throws Exception {
		String lang = String.valueOf(language.id);
		String newName = tfName.getText().trim();
		params.clientMM.save(idr, newName, tfRemark.getText().trim(), tfAuthor.getText().trim(), lang,
				StringHelper.parseInt(idc, -1), cbOnline.isSelected(), params.login, taInfo.getText().trim());
		List<String> keywords = new ArrayList<String>();
		// One keyword per line: blank lines are dropped and the rest trimmed and upper-cased, e.g.
		// " oak \n\nBarrel" sends OAK and BARREL.
		for (String keyword : taKeywords.getText().split("\n")) {
			if (keyword.trim().length() > 0) keywords.add(keyword.trim().toUpperCase());
		}
		params.clientMM.setKeywords(idr, lang, keywords.toArray(new String[keywords.size()]));
		changed = true;
		dirty = false;
	}

	/** Asks whether to save edited texts: false when the user cancels. */
	private boolean askSave() throws Exception {
		// YES saves and returns true, NO returns true without saving, and CANCEL or closing the
		// prompt returns false; a failing save throws, so the caller neither closes nor switches
		// language.
		if (!dirty) return true;
		int answer = JOptionPane.showConfirmDialog(this, I18n.AToms.tr("La ressource a \u00e9t\u00e9 modifi\u00e9e, souhaitez-vous la sauver ?"),
				I18n.AToms.tr("Confirmation"), JOptionPane.YES_NO_CANCEL_OPTION);
		if (answer == JOptionPane.YES_OPTION) save();
		return answer == JOptionPane.YES_OPTION || answer == JOptionPane.NO_OPTION;
	}

	/**
	 * Errors from askSave are shown and the dialog stays open.
	 */
	private void close() {
		try {
			if (askSave()) dispose();
		} catch (Exception ex) {
			params.showErrorMessage(this, ex);
		}
	}

	/** Sends a new file in the chosen language and quality, with its thumbnail. */
	private String addFile(File file, String fileName) throws Exception {
		// Extension after the last dot, upper-cased, e.g. "photo.Jpg" gives "JPG"; a name with no
		// dot yields the whole name.
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toUpperCase();
		String quality = String.valueOf(((Item) cbQuality.getSelectedItem()).id);
		// Files that are not images count as colour; images are inspected.
		boolean colour = !ImageHelper.isImageFromExtension(ext) || ImageHelper.isColorImage(file);
		// The new file takes the current language and the quality chosen in cbQuality, and has no
		// source file.
		String idf = params.clientMM.newFile(file, ext, idr, String.valueOf(language.id), quality, params.login, fileName, null,
				colour);
		// A file sent at thumbnail quality gets no thumbnail of its own.
		if (!String.valueOf(InterfaceMM.THUMB_QUALITY).equals(quality)) sendThumbnail(params, idr, idf, file);
		return idf;
	}

	/** Sends new content for a file and makes its thumbnails again. */
	@SuppressWarnings("unchecked")
	private void replaceFile(String idf, File file, String fileName) throws Exception {
		// The file list is read again after sending, so it includes the replaced file.
		params.clientMM.sendFile(file, idf, fileName);
		boolean thumbnail = false;
		for (Element e : (List<Element>) params.clientMM.getRessourceInfo(idr, String.valueOf(language.id)).getRootElement()
				.getChildren("file")) {
			// Deletes every thumbnail made from the replaced file; when the file is itself a
			// thumbnail, no new thumbnail is made for it.
			if (idf.equals(e.getAttributeValue("pere"))) params.clientMM.deleteFile(e.getAttributeValue("idf"));
			else if (idf.equals(e.getAttributeValue("idf"))
					&& String.valueOf(InterfaceMM.THUMB_QUALITY).equals(e.getAttributeValue("quality"))) thumbnail = true;
		}
		if (!thumbnail) sendThumbnail(params, idr, idf, file);
	}

	/** Edits an image in ImageEditor, then replaces the file with it or adds it as a new file. */
	private String editImage(Element file) throws Exception {
		String idf = file.getAttributeValue("idf"), ext = file.getAttributeValue("ext").toLowerCase();
		// The downloaded copy is removed right after reading, even when reading fails.
		File local = params.clientMM.getFile(idf);
		BufferedImage image;
		try {
			image = ImageIO.read(local);
		} finally {
			local.delete();
		}
		// ImageIO.read gives null when no reader handles the format, and then nothing is done.
		if (image == null) return null;
		ImageEditor editor = new ImageEditor(image);
		editor.setPreferredSize(new Dimension(640, 480));
		Object[] options = { I18n.AToms.tr("Sauver l'image"), I18n.AToms.tr("Annuler") };
		// Anything but the first option, closing the window included, cancels the edit.
		if (JOptionPane.showOptionDialog(this, editor, I18n.AToms.tr("\u00c9diter le fichier"), JOptionPane.DEFAULT_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, options, options[0]) != 0) return null;
		int answer = JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Souhaitez-vous remplacer l'image s\u00e9lectionn\u00e9e ?\nSi vous choisissez NON, une nouvelle image sera ajout\u00e9e dans la ressource."),
				I18n.AToms.tr("Confirmation"), JOptionPane.YES_NO_CANCEL_OPTION);
		// YES replaces the file, NO adds the edited image as a new file, and anything else stops
		// here.
		if (answer != JOptionPane.YES_OPTION && answer != JOptionPane.NO_OPTION) return null;
		// The temporary file keeps the original extension, so addFile and replaceFile see the same
		// type.
		File edited = ImageHelper.saveImageToTempFile(editor.getImage(), "." + ext);
		try {
			// The copy gets the original file's name, with the current language and the quality
			// chosen in cbQuality.
			if (answer == JOptionPane.NO_OPTION) return addFile(edited, file.getAttributeValue("name"));
			replaceFile(idf, edited, file.getAttributeValue("name"));
			return idf;
		} finally {
			edited.delete();
		}
	}

	/**
	 * After the save and close buttons, every branch either returns early or ends with the refresh
	 * after the chain; idf there names the row to select after reloading.
	 */
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		try {
			if (source == bSave) {
				save();
				return;
			}
			if (source == bClose) {
				close();
				return;
			}
			Element file = getSelectedFile();
			String idf = file == null ? null : file.getAttributeValue("idf");
			if (source == bAdd) {
				JFileChooser chooser = new JFileChooser();
				chooser.setMultiSelectionEnabled(true);
				if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
				// With several files chosen, each is sent in turn and the last one is selected
				// afterwards.
				for (File f : chooser.getSelectedFiles())
					idf = addFile(f, f.getName());
			} else if (source == bScan) {
				// A null result means no scan was made; the scanned file is deleted after its
				// upload, even on failure.
				File scan = Scanner.scan();
				if (scan == null) return;
				try {
					idf = addFile(scan, "scan.jpg");
				} finally {
					scan.delete();
				}
			} else if (file == null) {
				return;
			} else if (source == bReplace) {
				String ext = file.getAttributeValue("ext");
				JFileChooser chooser = new JFileChooser();
				chooser.setAcceptAllFileFilterUsed(false);
				// The chooser only offers files with the same extension as the file being
				// replaced.
				chooser.setFileFilter(new ExtensionFileFilter(ext, ext));
				chooser.setApproveButtonText(I18n.AToms.tr("Remplacer le fichier"));
				if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
				replaceFile(idf, chooser.getSelectedFile(), chooser.getSelectedFile().getName());
			} else if (source == bDelete) {
				String message = I18n.AToms.tr("Voulez-vous supprimer ce fichier ?");
				// Deleting the file marked as selected version leaves its language without one, so
				// the user is warned.
				if ("true".equals(file.getAttributeValue("selected")))
					message += "\n" + I18n.AToms.tr("Attention, si ce fichier est supprim\u00e9, il n'y aura plus de version s\u00e9lectionn\u00e9e.");
				if (JOptionPane.showConfirmDialog(this, message, I18n.AToms.tr("Confirmation"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION
						|| !ModuleMM.deleteFile(this, params, Integer.parseInt(idf))) return;
				idf = null;
			} else if (source == bUp || source == bDown) {
				// Swaps with the row above or below; idf is kept so the moved file stays selected
				// after reloading.
				int row = table.getSelectedRow() + (source == bUp ? -1 : 1);
				if (row < 0 || row >= files.size()) return;
				params.clientMM.moveFile(Integer.parseInt(idf), Integer.parseInt(files.get(row).getAttributeValue("idf")));
			} else if (source == bImage) {
				// null means the edit was cancelled or the file could not be read as an image.
				if ((idf = editImage(file)) == null) return;
			}
			// Reached only when an action went through.
			params.clientMM.touchRessource(idr);
			changed = true;
			loadFiles(idf);
		} catch (Exception ex) {
			params.showErrorMessage(this, ex);
		}
	}

	/**
	 * Errors from a reload or save here are shown and the dialog stays open.
	 */
	public void itemStateChanged(ItemEvent event) {
		try {
			// Also fired by load's setSelected, after which load resets dirty.
			if (event.getSource() == cbOnline) dirty = true;
			else if (event.getSource() == cbThumbnails) {
				Element file = getSelectedFile();
				loadFiles(file == null ? null : file.getAttributeValue("idf"));
			} else if (event.getSource() == cbLanguage && event.getStateChange() == ItemEvent.SELECTED && cbLanguage.getSelectedItem() != language) {
				if (askSave()) {
					language = (Item) cbLanguage.getSelectedItem();
					// Texts, keywords and files are reloaded in the new language with no file
					// selected.
					load(null);
				} else cbLanguage.setSelectedItem(language);
			}
		} catch (Exception ex) {
			params.showErrorMessage(this, ex);
		}
	}

	/** Shows where the resource and the selected file are used, and enables the file buttons. */
	public void valueChanged(ListSelectionEvent event) {
		// Skips adjusting events; select passes null to force a refresh.
		if (event != null && event.getValueIsAdjusting()) return;
		Element file = getSelectedFile();
		int row = table.getSelectedRow();
		boolean image = file != null && ImageHelper.isImageFromExtension(file.getAttributeValue("ext").toUpperCase());
		bReplace.setEnabled(file != null);
		bDelete.setEnabled(file != null);
		// Up needs a row above, down needs a selected row that is not the last.
		bUp.setEnabled(row > 0);
		bDown.setEnabled(file != null && row < files.size() - 1);
		// Editing the image also needs the hires right given to edit.
		bImage.setEnabled(image && hires);
		try {
			StringBuilder sb = new StringBuilder();
			// Queried on every selection change; a failure is shown in the usage area instead of
			// in a dialog.
			List<Item> links = params.clientXML.getLinksToMediaWithName(Integer.parseInt(idr));
			appendLinks(sb, links, I18n.AToms.tr("Le m\u00e9dia est utilis\u00e9 explicitement par"),
					I18n.AToms.tr("Le m\u00e9dia n'est pas utilis\u00e9 explicitement."));
			if (file != null) {
				links = params.clientXML.getLinksToFileWithName(Integer.parseInt(file.getAttributeValue("idf")));
				appendLinks(sb.append('\n'), links, I18n.AToms.tr("Le fichier s\u00e9lectionn\u00e9 est utilis\u00e9 par"),
						I18n.AToms.tr("Le fichier n'est pas utilis\u00e9."));
			}
			taUsage.setText(sb.toString());
		} catch (Exception ex) {
			taUsage.setText(String.valueOf(ex));
		}
	}

	private static void appendLinks(StringBuilder sb, List<Item> links, String used, String unused) {
		// A null or empty list gives the unused text alone; otherwise one " - name" line per link.
		if (links == null || links.isEmpty()) sb.append(unused);
		else {
			sb.append(used);
			for (Item item : links)
				sb.append("\n - ").append(item.name);
		}
	}

	/**
	 * Any change to a text document marks the texts as edited.
	 */
	public void insertUpdate(DocumentEvent e) {
		dirty = true;
	}

	public void removeUpdate(DocumentEvent e) {
		dirty = true;
	}

	public void changedUpdate(DocumentEvent e) {
		dirty = true;
	}

	/** Files of the resource: name, quality, language, size and the selected version flag. */
	private final class FileModel extends AbstractTableModel {
		/**
		 * Rows are the files list, so the table follows each loadFiles.
		 */
		public int getRowCount() {
			return files.size();
		}

		public int getColumnCount() {
			return 5;
		}

		public String getColumnName(int column) {
			switch (column) {
			case 0: return I18n.AToms.tr("Nom du fichier");
			case 1: return I18n.AToms.tr("Qualit\u00e9");
			case 2: return I18n.AToms.tr("Langue");
			case 3: return I18n.AToms.tr("Taille");
			default: return I18n.AToms.tr("S\u00e9lectionn\u00e9");
			}
		}

		public Class<?> getColumnClass(int column) {
			// Column 4 is Boolean, so JTable shows it as a check box, and it is the only editable
			// column.
			return column == 4 ? Boolean.class : String.class;
		}

		public boolean isCellEditable(int row, int column) {
			return column == 4;
		}

		public Object getValueAt(int row, int column) {
			Element file = files.get(row);
			switch (column) {
			case 0: return getLabel(file);
			case 1: return qualityName(file.getAttributeValue("quality"));
			// languages includes the neutral entry; an unknown language id shows an empty cell.
			case 2: return languages.get(file.getAttributeValue("lang"));
			case 3: return file.getAttributeValue("size");
			default: return Boolean.valueOf("true".equals(file.getAttributeValue("selected")));
			}
		}

		/**
		 * Looks the id up in cbQuality, presets included, and falls back to the raw id.
		 */
		private String qualityName(String id) {
			for (int i = 0; i < cbQuality.getItemCount(); i++) {
				Item item = (Item) cbQuality.getItemAt(i);
				if (String.valueOf(item.id).equals(id)) return item.name;
			}
			return id;
		}

		/** Marks the file as the selected version (or not) in its own language. */
		public void setValueAt(Object value, int row, int column) {
			// Marks or unmarks the file as selected version in its own language, then reloads so
			// the flags of the other files come from the server.
			Element file = files.get(row);
			try {
				params.clientMM.setSelected(file.getAttributeValue("idf"), file.getAttributeValue("lang"), (Boolean) value);
				changed = true;
				loadFiles(file.getAttributeValue("idf"));
			} catch (Exception ex) {
				params.showErrorMessage(DialogFichier.this, ex);
			}
		}
	}
}
