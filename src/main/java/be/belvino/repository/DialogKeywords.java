/*
 * Adds or removes keywords on several resources at once in a modal dialog. load asks the server
 * for all keywords of the resources, and filter shows those whose text starts with the typed word.
 * The renderer colours each keyword by how many of the resources have it, compared with the number
 * of resources. The add and remove buttons change every selected keyword on all resources, then
 * reload so the counts and colours follow.
 */
package be.belvino.repository;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdom.Element;

/**
 * Modal dialog adding keywords to, or removing them from, several resources at once. getKeywords
 * lists every keyword with, in its count attribute, how many of the resources have it.
 */
final class DialogKeywords extends JDialog implements ActionListener, DocumentListener {
	private final Params params;
	/**
	 * Ids of the resources edited together; their count sets the black, gray and red limits.
	 */
	private final String[] idrs;
	private final DefaultListModel listModel = new DefaultListModel();
	private final JList list = new JList(listModel);
	private final JTextField tfFilter = new JTextField(12);
	private final JButton bAdd, bRemove, bClose;
	/**
	 * Replaced by each load; filter reads only from it.
	 */
	private List<Element> keywords;

	static void edit(Window owner, Params params, String[] idrs) throws Exception {
		// The dialog is modal, so this returns once it is closed; constructor errors reach the
		// caller.
		new DialogKeywords(owner, params, idrs).setVisible(true);
	}

	private DialogKeywords(Window owner, Params params, String[] idrs) throws Exception {
		super(owner, I18n.AToms.tr("Mots-cl\u00e9s des ressources"), Dialog.ModalityType.APPLICATION_MODAL);
		this.params = params;
		this.idrs = idrs;
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JLabel(I18n.AToms.tr("<html><p>Les mots-cl\u00e9s en <font color=\"black\">noir</font> sont d\u00e9finis pour toutes les ressources.</p><p>Les mots-cl\u00e9s en <font color=\"gray\">gris</font> sont d\u00e9finis pour certaines des ressources.</p><p>Les mots-cl\u00e9s en <font color=\"red\">rouge</font> ne sont d\u00e9finis pour aucune ressource.</p></html>")),
				BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		list.setVisibleRowCount(16);
		list.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList l, Object value, int index, boolean selected, boolean focus) {
				super.getListCellRendererComponent(l, keywordText((Element) value), index, selected, focus);
				// Selected rows keep the selection colours so they stay readable.
				if (!selected) setForeground(getColor((Element) value));
				return this;
			}
		});
		JPanel south = new JPanel(new FlowLayout());
		getContentPane().add(south, BorderLayout.SOUTH);
		south.add(new JLabel(I18n.AToms.tr("Mot") + ":"));
		south.add(tfFilter);
		tfFilter.getDocument().addDocumentListener(this);
		south.add(bAdd = new JButton(I18n.AToms.tr("Ajouter"), ToolkitHelper.getIcon("images/16x16/add.png")));
		south.add(bRemove = new JButton(I18n.AToms.tr("Retirer"), ToolkitHelper.getIcon("images/16x16/delete.png")));
		south.add(bClose = ToolkitHelper.createButton("CLOSE"));
		bAdd.addActionListener(this);
		bRemove.addActionListener(this);
		bClose.addActionListener(this);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		load();
		Utils.pack(this);
	}

	@SuppressWarnings("unchecked")
	private void load() throws Exception {
		// Also refilters with the current filter text, so a reload keeps the user's filter.
		keywords = params.clientMM.getKeywords(idrs).getRootElement().getChildren("keyword");
		filter();
	}

	/** Shows the keywords starting with the filter text (keywords are upper case). */
	private void filter() {
		// The filter is trimmed and upper-cased; an empty filter shows all keywords, "oa" shows
		// those starting with OA.
		String word = tfFilter.getText().trim().toUpperCase();
		listModel.clear();
		for (Element keyword : keywords) {
			if (keywordText(keyword).startsWith(word)) listModel.addElement(keyword);
		}
	}

	/** The keyword in the user's language, else its first text. */
	private String keywordText(Element keyword) {
		// Takes the text child whose id is the user's language.
		Element text = JDomHelper.getChildWithAttribute(keyword, "text", "id", params.id_langue);
		if (text == null) text = keyword.getChild("text");
		// A keyword with no text gives "", which shows only while the filter is empty.
		return text == null ? "" : text.getText();
	}

	/** black when every resource has the keyword, gray when some have it, red when none has it */
	Color getColor(Element keyword) {
		int count = StringHelper.parseInt(keyword.getAttributeValue("count"), 0);
		// With 3 resources, a count of 3 is black, 1 or 2 gray, and 0 or a missing count red.
		if (count >= idrs.length) return Color.black;
		return count > 0 ? Color.gray : Color.red;
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == bClose) dispose();
			else {
				// Every selected keyword is added when the source is bAdd, otherwise removed, on
				// all resources at once.
				Object[] selected = list.getSelectedValues();
				for (Object keyword : selected)
					params.clientMM.changeKeyword(idrs, ((Element) keyword).getAttributeValue("id"), e.getSource() == bAdd);
				// Reloads only when something was changed.
				if (selected.length > 0) load();
			}
		} catch (Exception ex) {
			params.showErrorMessage(this, ex);
		}
	}

	/**
	 * Every change in the filter field refilters the list.
	 */
	public void insertUpdate(DocumentEvent e) {
		filter();
	}

	public void removeUpdate(DocumentEvent e) {
		filter();
	}

	public void changedUpdate(DocumentEvent e) {
		filter();
	}
}
