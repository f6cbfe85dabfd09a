/*
 * Shows a link's href and name in two text fields, with a button that opens the href in a browser.
 * The constructor fills the fields from the link element's attributes, get() writes the trimmed
 * field values back onto the inherited element, and actionPerformed opens the typed address. When
 * no link element is given, both fields and the button are disabled and the button gets no
 * listener.
 */
package be.belvino.xml.ui.player;

import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.jdom.Element;

final class ItemURL extends Item implements ActionListener {

	URL def;
	JPanel panel;
	JTextField fieldHref;
	JTextField fieldName;
	JButton button;

	private String href;
	private String name;

	ItemURL(XmlForm form, Element title, Element link, boolean editable) {

		super(title, link);
		// Fallback address opened when the href text cannot be parsed as a URL.
		def = form.toolbar.params.host;

		panel = new JPanel(new BorderLayout());
		panel.setBorder(new TitledBorder(title.getTextNormalize()));

		JPanel left = new JPanel(new GridLayout(2, 1));
		panel.add(left, BorderLayout.WEST);
		JPanel center = new JPanel(new GridLayout(2, 1));
		panel.add(center, BorderLayout.CENTER);
		button = new JButton(ToolkitHelper.getIcon("images/link.gif"));
		panel.add(button, BorderLayout.EAST);

		left.add(new JLabel(" ", ToolkitHelper.getIcon("images/chain.gif"), JLabel.LEFT));
		left.add(new JLabel(" ", ToolkitHelper.getIcon("images/config.gif"), JLabel.LEFT));
		center.add(fieldHref = new JTextField());
		center.add(fieldName = new JTextField());

		if (link != null) {

			href = link.getAttributeValue("href");
			name = link.getAttributeValue("name");

			if (href != null)
				fieldHref.setText(href.trim());
			if (name != null)
				fieldName.setText(name.trim());

			// The listener is added only when a link exists, so without one the button can never
			// open anything.
			button.addActionListener(this);

			// When not editable, the href field is disabled outright, while the name field stays
			// enabled but read-only.
			fieldHref.setEnabled(editable);
			fieldName.setEditable(editable);
			button.setEnabled(editable);
		}

		else {
			fieldHref.setEnabled(false);
			fieldName.setEditable(false);
			button.setEnabled(false);
		}
	}

	@Override
	JComponent getComponent() {

		return panel;
	}

	@Override
	void get() {

		if (element != null) {
			this.href = fieldHref.getText().trim();
			// Blank text becomes null, so the attribute is removed rather than stored as an empty
			// string.
			if (href.length() == 0)
				href = null;
			if (href != null)
				element.setAttribute("href", href);
			else
				element.removeAttribute("href");

			this.name = fieldName.getText().trim();
			if (name.length() == 0)
				name = href;
			if (name != null)
				element.setAttribute("name", name);
			else
				element.removeAttribute("name");
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		URL url;
		href = fieldHref.getText().trim();
		try {
			url = new URL(href);
		} catch (Exception x) {
			url = def;
		}

		fieldHref.selectAll();
		fieldHref.requestFocusInWindow();
		ToolkitHelper.showDocument(url);
	}
}
