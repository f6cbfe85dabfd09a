/*
 * Edits the tabs of a JTabbedPane: title, mnemonic and icon of the selected tab, plus adding,
 * moving and deleting tabs. Work happens on sample, a copy made from component in init; copy()
 * pushes sample's tabs back to component on updateComponent and after a tab is added or moved.
 * Title, mnemonic and icon edits touch only sample until then, while move and delete act on both
 * panes at once so their tab contents stay in the same positions. changeComponent both fills the
 * controls when sample's selection changes and writes control edits back into sample.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.I18n;
import be.belvino.repository.DialogRessource;
import be.belvino.repository.MM;
import be.belvino.util.Item;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.xml.text.Editor;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

final class DialogConfigTabbedPane extends be.belvino.xml.text.form.swing.DialogConfig {
	/**
	 * Holds 37 entries: an empty item with id -1 for no mnemonic, then 'A' to 'Z' (26) and '0' to
	 * '9' (10), each with its character code as id, e.g. 'A' is 65.
	 */
	private Item[] MNEMOS;
	private JComboBox cbTabMnemo;
	private JTextField tfTabText;
	private JButton bTabIcon, bTabNew, bTabLeft, bTabRight, bTabDel;

	public DialogConfigTabbedPane(Editor editor, Frame owner, JComponent comp) throws Exception {
		super(editor, owner, comp);
	}

	public DialogConfigTabbedPane(
		Editor editor,
		Dialog owner,
		JComponent comp)
		throws Exception {
		super(editor, owner, comp);
	}

	protected void init(TablePanel boxLabelField) {
		/* ONGLET */
		boxLabelField.add(I18n.AToms.tr("Onglet :"));
		JPanel bp;
		boxLabelField.add(bp = new JPanel(new FlowLayout()));
		boxLabelField.add(new JLabel());
		bp.add(tfTabText = new JTextField(8));
		MNEMOS = new Item[37];
		int i = 0;
		MNEMOS[i++] = new Item(-1, "");
		for (char c = 'A'; c <= 'Z'; c++) {
			MNEMOS[i++] = new Item(c, String.valueOf(c));
		}
		for (char c = '0'; c <= '9'; c++) {
			MNEMOS[i++] = new Item(c, String.valueOf(c));
		}
		bp.add(cbTabMnemo = new JComboBox(MNEMOS));
		bp.add(bTabIcon = new JButton(I18n.AToms.tr("Ic\u00f4ne")));
		bp.add(bTabNew = new JButton(ToolkitHelper.getIcon("images/new24.gif")));
		bp.add(bTabLeft = new JButton(ToolkitHelper.getIcon("images/left.gif")));
		bp.add(bTabRight = new JButton(ToolkitHelper.getIcon("images/right.gif")));
		bp.add(bTabDel = new JButton(ToolkitHelper.getIcon("images/delete.gif")));
		// The sample gets component's titles, mnemonics and icons before any listener is attached.
		copy((JTabbedPane) component, (JTabbedPane) sample);
		changeComponent(sample); // fills the tab controls from the selected tab

		((JTabbedPane) sample).addChangeListener(this);
		bTabIcon.addActionListener(this);
		bTabNew.addActionListener(this);
		bTabLeft.addActionListener(this);
		bTabRight.addActionListener(this);
		bTabDel.addActionListener(this);
		cbTabMnemo.addItemListener(this);
		tfTabText.getDocument().addDocumentListener(this);
	}

	/** {@inheritDoc} */
	protected void updateComponent() {
		copy((JTabbedPane) sample, (JTabbedPane) component);
	}

	public void actionPerformed(ActionEvent e) {
		boolean handled = false;
		if (e.getSource() instanceof JButton) {
			JButton jb = (JButton) e.getSource();
			if (jb == bTabIcon) {
				handled = true;
				JTabbedPane tp = (JTabbedPane) sample;
				// The icon's description is split on '/' into two ids, the text "null" meaning no
				// id; for example "12/null" gives idr "12" and idf null.
				ImageIcon ii = (ImageIcon) tp.getIconAt(tp.getSelectedIndex());
				String idr = null, idf = null;
				if (ii != null) {
					String s = ii.getDescription();
					if (s != null) {
						Tokenizer t = new Tokenizer(s, '/');
						idr = t.nextToken();
						if (idr.equals("null"))
							idr = null;
						idf = t.nextToken();
						if (idf.equals("null"))
							idf = null;
					}
				}
				// The chooser starts from the current ids; a null result clears the icon on both
				// the button and the tab.
				MM mm = DialogRessource.select(this, params, idr, idf);
				if (mm == null)
					ii = null;
				else
					ii = getIcon(params, mm.idr + "/" + mm.idf);
				jb.setIcon(ii);
				tp.setIconAt(tp.getSelectedIndex(), ii);
			} else if (jb == bTabNew) {
				handled = true;
				JTabbedPane tp = (JTabbedPane) sample;
				// The new tab is titled with the new count, so with 3 tabs it sits at index 3
				// titled "4"; copying at once lets copy() prepare the tab added to component.
				int s = tp.getTabCount();
				tp.addTab(String.valueOf(s + 1), new JLabel("tab"));
				tp.setSelectedIndex(s);
				copy((JTabbedPane) sample, (JTabbedPane) component);
			} else if (jb == bTabLeft) {
				handled = true;
				JTabbedPane tpS = (JTabbedPane) sample;
				JTabbedPane tpC = (JTabbedPane) component;
				// The index is clamped to the last position both panes share, so the swap is valid
				// on each; the first tab cannot move left, hence idx > 0.
				int max = Math.min(tpS.getTabCount(), tpC.getTabCount()) - 1;
				int idx = Math.min(max, tpS.getSelectedIndex());
				if (idx > 0) {
					swap(tpS, idx - 1, idx);
					swap(tpC, idx - 1, idx);
					tpS.setSelectedIndex(idx - 1);
					copy(tpS, tpC);
				}
			} else if (jb == bTabRight) {
				handled = true;
				JTabbedPane tpS = (JTabbedPane) sample;
				JTabbedPane tpC = (JTabbedPane) component;
				int s = Math.min(tpS.getTabCount(), tpC.getTabCount());
				int max = s - 1;
				int idx = Math.min(max, tpS.getSelectedIndex());
				// idx >= 0 excludes the no-selection index -1, and idx < max keeps the last tab
				// from moving right.
				if (idx >= 0 && idx < max) {
					swap(tpS, idx, idx + 1);
					swap(tpC, idx, idx + 1);
					tpS.setSelectedIndex(idx + 1);
					copy(tpS, tpC);
				}
			} else if (jb == bTabDel) {
				handled = true;
				JTabbedPane tpS = (JTabbedPane) sample;
				JTabbedPane tpC = (JTabbedPane) component;
				int s = Math.min(tpS.getTabCount(), tpC.getTabCount());
				int max = s - 1;
				int idx = Math.min(max, tpS.getSelectedIndex());
				// Deletion is refused when it would leave no tab, so at least one tab remains.
				if (s > 1) {
					tpS.removeTabAt(idx);
					tpC.removeTabAt(idx);
				}
			}
		}
		// Actions from any other source fall through to the superclass.
		if (!handled) {
			super.actionPerformed(e);
		}
	}

	/** copies the contents of a tabbed pane into another one.
	 * @param src the source
	 * @param trg the destination
	 */
	private void copy(JTabbedPane src, JTabbedPane trg) {
		// Only titles, mnemonics, icons and the selection are copied; the tab contents stay those
		// of each pane.
		int s = src.getTabCount();
		int m = trg.getTabCount();
		// tabs added to the edited component need special preparation
		boolean HACK = (s > m);
		for (int i = 0; i < s; i++) {
			// Missing target tabs are appended as placeholders and then overwritten below; with 3
			// source and 1 target tab, two are added and HACK is true.
			if (i >= m)
				trg.addTab(String.valueOf(m++), new JLabel("tab"));
			trg.setTitleAt(i, src.getTitleAt(i));
			trg.setMnemonicAt(i, src.getMnemonicAt(i));
			trg.setIconAt(i, src.getIconAt(i));
		}
		// Surplus target tabs are removed from the end, e.g. 2 of 5 when the source has 3.
		while (m > s) {
			m--;
			trg.removeTabAt(m);
		}
		trg.setSelectedIndex(src.getSelectedIndex());
		// Special preparation runs only when the edited component itself grew, not when the sample
		// did.
		if (HACK) {
			if (trg == component) {
				SwingItem.prepareSpecial(editor, component);
			}
		}
	}

	private void swap(JTabbedPane tp, int idx1, int idx2) {
		int s = tp.getTabCount();
		// Out-of-range or equal indexes leave the pane unchanged.
		if (idx1 < 0 || idx2 < 0 || idx1 >= s || idx2 >= s || idx1 == idx2)
			return;
		int min = Math.min(idx1, idx2);
		int max = Math.max(idx1, idx2);
		Component cMin = tp.getComponentAt(min);
		Component cMax = tp.getComponentAt(max);
		String sMin = tp.getTitleAt(min);
		String sMax = tp.getTitleAt(max);
		Icon iMin = tp.getIconAt(min);
		Icon iMax = tp.getIconAt(max);
		int mMin = tp.getMnemonicAt(min);
		int mMax = tp.getMnemonicAt(max);
		// The higher index is removed first so the lower index still names the same tab; the max
		// tab's data is then inserted at min and the min tab's at max, without tooltips.
		tp.removeTabAt(max);
		tp.removeTabAt(min);
		tp.insertTab(sMax, iMax, cMax, null, min);
		tp.setMnemonicAt(min, mMax);
		tp.insertTab(sMin, iMin, cMin, null, max);
		tp.setMnemonicAt(max, mMin);
	}

	/** {@inheritDoc} */
	protected boolean changeComponent(Object source) {
		if (source instanceof JTabbedPane) {
			JTabbedPane tp = (JTabbedPane) source;
			int idx = tp.getSelectedIndex();
			if (idx >= 0) {
				// Controls are filled only when a tab is selected, i.e. the index is not -1.
				bTabIcon.setIcon(tp.getIconAt(idx));
				int i = tp.getMnemonicAt(idx);
				Item selItem;
				// Mnemonics of zero or below, including the -1 of the empty entry, map to the
				// empty item.
				if (i <= 0)
					selItem = new Item(-1, "");
				else
					selItem = new Item(i, String.valueOf((char) i));
				cbTabMnemo.setSelectedItem(selItem);
				tfTabText.setText(tp.getTitleAt(idx));
			}
		} else if (source == cbTabMnemo) {
			JTabbedPane tp = (JTabbedPane) sample;
			int idx = tp.getSelectedIndex();
			Item item = (Item) cbTabMnemo.getSelectedItem();
			if (item != null)
				tp.setMnemonicAt(idx, item.id);
		} else if (source == tfTabText.getDocument()) {
			JTabbedPane tp = (JTabbedPane) sample;
			int idx = tp.getSelectedIndex();
			if (idx >= 0)
				tp.setTitleAt(idx, tfTabText.getText());
		} else
			return false;
		return true;
	}
}
