package be.belvino.repository;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.jdom.Element;

/**
 * Modal choice of one file of a resource, once the resource is picked. The files are the file
 * elements of getRessourceInfo; thumbnails (quality 10) are listed only on demand.
 */
final class DialogChooseFile extends JDialog implements ActionListener {
	private final String types;
	private final List<Element> files;
	private final DefaultListModel listModel = new DefaultListModel();
	private final JList list = new JList(listModel);
	private final JCheckBox cbThumbnails = new JCheckBox(I18n.AToms.tr("Afficher les imagettes"));
	private final JButton bOk, bNone, bCancel;
	/** null on cancel, "" for no file, else the chosen idf */
	private String result;

	/**
	 * @param types the media letters (I, A, V, D, X) the file may have, null for any
	 * @return null on cancel, "" for no file (never when forceFile), else the idf of the file
	 */
	static String select(JDialog owner, Params params, boolean forceFile, String idr, String prevIdf, String types) {
		try {
			DialogChooseFile dialog = new DialogChooseFile(owner, params, forceFile, idr, prevIdf, types);
			dialog.setVisible(true);
			return dialog.result;
		} catch (Exception e) {
			params.showErrorMessage(owner, e);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private DialogChooseFile(JDialog owner, Params params, boolean forceFile, String idr, String prevIdf, String types)
			throws Exception {
		super(owner, I18n.AToms.tr("Choix d'un fichier particulier de la ressource"), true);
		this.types = types;
		this.files = params.clientMM.getRessourceInfo(idr, params.id_langue).getRootElement().getChildren("file");
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(cbThumbnails, BorderLayout.NORTH);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList l, Object value, int index, boolean selected, boolean focus) {
				Element file = (Element) value;
				super.getListCellRendererComponent(l, DialogFichier.getLabel(file), index, selected, focus);
				setIcon(ModuleMM.SubModuleMM.getIconForExtension(file.getAttributeValue("ext")));
				return this;
			}
		});
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) actionPerformed(new ActionEvent(bOk, 0, null));
			}
		});
		cbThumbnails.addActionListener(this);
		JPanel south = new JPanel(new FlowLayout());
		getContentPane().add(south, BorderLayout.SOUTH);
		south.add(bOk = ToolkitHelper.createButton("OK"));
		south.add(bNone = new JButton(I18n.AToms.tr("Aucun")));
		south.add(bCancel = ToolkitHelper.createButton("CANCEL"));
		bOk.addActionListener(this);
		bNone.addActionListener(this);
		bNone.setVisible(!forceFile);
		bCancel.addActionListener(this);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		fill(prevIdf);
		Utils.pack(this);
	}

	/** Lists the files of the wanted types and selects the one with the given idf. */
	private void fill(String idf) {
		listModel.clear();
		for (Element file : files) {
			if (!cbThumbnails.isSelected() && String.valueOf(InterfaceMM.THUMB_QUALITY).equals(file.getAttributeValue("quality")))
				continue;
			String media = file.getAttributeValue("media");
			if (types != null && (media == null || types.indexOf(media) < 0)) continue;
			listModel.addElement(file);
			if (file.getAttributeValue("idf").equals(idf)) list.setSelectedValue(file, true);
		}
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == cbThumbnails) {
			Element file = (Element) list.getSelectedValue();
			fill(file == null ? null : file.getAttributeValue("idf"));
			return;
		}
		if (source == bOk) {
			Element file = (Element) list.getSelectedValue();
			if (file == null) return;
			result = file.getAttributeValue("idf");
		} else if (source == bNone) result = "";
		dispose();
	}
}
