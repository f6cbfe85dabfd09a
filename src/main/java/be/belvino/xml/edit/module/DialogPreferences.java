/*
 * A modal dialog of checkboxes that choose which symbols the category tree draws on its icons,
 * stored as "1"/"0" client properties. Each checkbox writes and saves its property and reloads the
 * tree renderer as soon as it changes, so the tree updates live. OK just closes, while Cancel
 * writes back each box's starting value, kept as its action command, and reloads again. Admin
 * rights add four options and turn on the link option by default.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.remote.Client;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.CompositeIcon;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

final class DialogPreferences extends JDialog implements ActionListener {

	private final ModuleXML m;
	private Properties props = Client.loadProperties();
	private final JButton bOk, bCancel;
	private ArrayList<JCheckBox> checkboxes = new ArrayList<JCheckBox>();

	DialogPreferences(ModuleXML m) {
		super(Utils.getFirstFrame(m.main.owner), I18n.AToms.tr("Préférences"), true);
		this.m = m;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		Box b = Box.createVerticalBox();
		b.setBorder(new TitledBorder(I18n.AToms.tr("Symboles sur les icônes de catégories")));
		getContentPane().add(b, "Center");

		// Admin rights decide which options appear and the default for linked categories.
		boolean priv = m.params.isAdmin();

		b.add(createCheckbox("xml.icon.pictos.sort", true, "Ordre de tri",
				"images/mini_alpha.gif", "images/mini_up.gif"));
		// The classification option appears only when the classifier is available.
		if (m.params.clientClassifier.isAvailable())
			b.add(createCheckbox("xml.icon.pictos.classify", true, "Classement automatique",
					"images/mini/box.png"));
		if (priv)
			b.add(createCheckbox("xml.icon.pictos.meta", true, "Catégories au contenu restreint",
					"images/mini_plus.gif"));
		if (priv)
			b.add(createCheckbox("xml.icon.pictos.hidden", true, "Catégories cachées",
					"images/mini_caution.gif"));
		if (priv)
			b.add(createCheckbox("xml.icon.pictos.alias", true, "Catégories nommées",
					"images/mini_alias.gif"));
		if (priv)
			b.add(createCheckbox("xml.icon.pictos.locked", true, "Catégories verrouillées",
					"images/mini/lock.png"));
		// Shown to everyone, but on by default only for admins.
		b.add(createCheckbox("xml.icon.pictos.link", priv, "Catégories liées (via un folder)",
				"images/mini/shortcut.png"));
		b.add(createCheckbox("xml.icon.pictos.translate", true, "Catégories traduites",
				"images/16x16/locate.png"));
		// The strut keeps the dialog at least 360 pixels wide.
		b.add(Box.createHorizontalStrut(360));

		JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(p, "South");
		p.add(bOk = ToolkitHelper.createButton("OK"));
		bOk.addActionListener(this);
		p.add(bCancel = ToolkitHelper.createButton("CANCEL"));
		bCancel.addActionListener(this);

		Utils.setFont(this, AbstractModule.MINI_FONT);
		setResizable(false);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	private JPanel createCheckbox(String key, boolean dvalue, String label, String... icons) {
		JPanel p = new JPanel(new BorderLayout());
		String value = props.getProperty(key, (dvalue ? "1" : "0"));

		// the initial value is kept as action command so that cancel can restore it
		final JCheckBox cb = new JCheckBox("", "1".equals(value));
		cb.setActionCommand(value);
		checkboxes.add(cb);
		cb.setName(key);
		p.add(cb, BorderLayout.WEST);
		JLabel l = new JLabel(I18n.AToms.tr(label));
		p.add(l, BorderLayout.CENTER);
		// One icon is set directly. Two or more sit side by side: the width is the sum, the height
		// the maximum, and each is centred vertically. Example: 10x16 and 12x8 give 22x16, with
		// the second at x = 10, y = 4.
		if (icons.length == 1) {
			l.setIcon(ToolkitHelper.getIcon(icons[0]));
		} else if (icons.length >= 2) {
			int w = 0, h = 0;
			Icon[] i = new Icon[icons.length];
			for (int n = 0; n < icons.length; n++) {
				i[n] = ToolkitHelper.getIcon(icons[n]);
				w += i[n].getIconWidth();
				h = Math.max(h, i[n].getIconHeight());
			}
			CompositeIcon ci = new CompositeIcon(w, h);
			int x = 0;
			for (int n = 0; n < icons.length; n++) {
				ci.add(x, (h - i[n].getIconHeight()) / 2, i[n]);
				x += i[n].getIconWidth();
			}
			l.setIcon(ci);
		}
		l.setLabelFor(cb);
		// Clicking the label toggles the box, which fires the item listener below.
		l.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				cb.setSelected(!cb.isSelected());
			}
		});

		cb.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				// Every change is saved at once and the tree repainted, so OK has nothing left to
				// store.
				if (!(evt.getSource() instanceof JCheckBox))
					return;
				JCheckBox cb = (JCheckBox) evt.getSource();
				props.setProperty(cb.getName(), cb.isSelected() ? "1" : "0");
				Client.saveProperties();
				m.tree.reloadRenderer();
			}
		});

		return p;
	}

	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == bOk) {
			dispose();
		} else if (evt.getSource() == bCancel) {
			// Restores each starting value captured in createCheckbox, undoing the changes already
			// saved live.
			for (JCheckBox cb : checkboxes)
				props.setProperty(cb.getName(), cb.getActionCommand());
			Client.saveProperties();
			m.tree.reloadRenderer();
			dispose();
		}
	}

}
