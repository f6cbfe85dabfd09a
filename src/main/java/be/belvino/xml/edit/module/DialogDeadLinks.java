/*
 * Opens a non-modal dialog that asks the server for the dead links under a category, fills a
 * read-only table with one row per link, and shows itself from the constructor. The Open button
 * and a double click both go through open(), which takes the document id from column 0 of the
 * selected row.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;
import be.belvino.xml.edit.Editor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Lists the dead links found by the server under a category, one row per link, and opens the
 * document that holds the selected one (button or double click).
 * The server's answer (findDeadLinks) is read as:
 * &lt;deadLinks&gt;&lt;document id name&gt;&lt;link to|href&gt;text&lt;/link&gt;...&lt;/document&gt;...&lt;/deadLinks&gt;.
 */
final class DialogDeadLinks extends JDialog implements ActionListener {

	private final Params params;
	private final JTable table;
	private final DefaultTableModel model;
	private final JButton bOpen, bClose;

	DialogDeadLinks(Frame owner, Params params, Category category) throws Exception {
		super(owner, I18n.AToms.tr("Recherche des liens morts") + " : " + category, false);
		this.params = params;

		// Cells refuse editing, so a double click does not start an edit and reaches the mouse
		// listener.
		model = new DefaultTableModel(new Object[] { "ID", I18n.AToms.tr("Document"), I18n.AToms.tr("Lien mort") }, 0) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		Document result = params.clientXML.findDeadLinks(category.getID());
		// A null answer leaves the table empty.
		if (result != null) {
			for (Iterator it = result.getRootElement().getChildren("document").iterator(); it.hasNext();) {
				Element document = (Element) it.next();
				// A missing or non-numeric id throws NumberFormatException out of the constructor.
				Integer idd = Integer.valueOf(document.getAttributeValue("id"));
				String name = document.getAttributeValue("name");
				for (Iterator links = document.getChildren("link").iterator(); links.hasNext();) {
					Element link = (Element) links.next();
					// The target is read from "to", then from "href", then from the trimmed text
					// of the element.
					String to = link.getAttributeValue("to");
					if (to == null)
						to = link.getAttributeValue("href");
					if (to == null)
						to = link.getTextTrim();
					model.addRow(new Object[] { idd, name, to });
				}
			}
		}

		table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Exactly two clicks are needed; a triple click does not open the document again.
				if (e.getClickCount() == 2)
					open();
			}
		});

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel south = new JPanel(new FlowLayout());
		south.add(bOpen = ToolkitHelper.createButton("EDIT"));
		bOpen.addActionListener(this);
		south.add(bClose = ToolkitHelper.createButton("CLOSE"));
		bClose.addActionListener(this);
		getContentPane().add(south, BorderLayout.SOUTH);

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		Utils.pack(this);
		// The dialog shows itself here, so a caller only constructs it.
		setVisible(true);
	}

	/**
	 * Opens the selected row's document in its usual editor.
	 */
	private void open() {
		int row = table.getSelectedRow();
		if (row < 0)
			return;
		try {
			// Column 0 holds the Integer written at construction.
			Editor.edit(this, params, null, ((Integer) model.getValueAt(row, 0)).intValue(), -1);
		} catch (Exception x) {
			// Failures go to the error dialog instead of out of the event handler.
			params.showErrorMessage(this, x);
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == bOpen)
			open();
		else if (e.getSource() == bClose)
			dispose();
	}
}
