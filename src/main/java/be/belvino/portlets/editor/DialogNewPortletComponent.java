/*
 * Lets the user choose what kind of portlet component to insert and returns it as a JDOM element.
 * pick finds the enclosing Dialog or Frame and builds the dialog. The constructor lays out four
 * radio buttons, each with its chooser, and then opens the dialog. Radio changes go through
 * itemStateChanged, which enables only the matching chooser and the OK button, and may open the
 * XML picker at once. On confirmation, close turns the selection into an XML snippet, parses it
 * into element and stores the choice in static fields that preselect it the next time the dialog
 * is built.
 */
package be.belvino.portlets.editor;

import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.JLabelListCellRenderer;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.xml.edit.DialogPickXML;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.StringReader;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

final class DialogNewPortletComponent extends SimpleDialog implements ItemListener, ActionListener {

	/**
	 * Result read by pick; it stays null unless close ran with confirmation and every step
	 * succeeded.
	 */
	private Element element = null;

	private final PortletEditorComponent	editor;

	private JRadioButton					rbLayout;

	private JRadioButton					rbPortlet;

	private JRadioButton					rbLink;

	private JRadioButton					rbInclude;

	private JComboBox						cbLayouts;

	private JComboBox						cbPortlets;

	private JButton							bLink;

	private JButton							bInclude;

	/**
	 * Static, so the choice is remembered across dialog instances; each last* field is written
	 * only by close after a successful choice and is read by init to preselect.
	 */
	private static Class<?>					lastLayout;

	private static String					lastPortlet;

	/**
	 * Holds the idd string as written by set, which is String.valueOf of an int, so the
	 * Integer.parseInt in init can read it back.
	 */
	private static String					lastLink;

	private static String					lastInclude;

	private DialogNewPortletComponent(Dialog d, Component comp, PortletEditorComponent e) {
		super(d, e.params, true);
		this.editor = e;
		this.init(comp);
	}

	private DialogNewPortletComponent(Frame f, Component comp, PortletEditorComponent e) {
		super(f, e.params, true);
		this.editor = e;
		this.init(comp);
	}

	private void init(Component comp) {
		// Children are added in pairs, a radio button followed by its chooser, one pair per
		// option.
		this.panelMain.setLayout(new TableLayout(2));
		// One group keeps the four options mutually exclusive, and each button reports to
		// itemStateChanged.
		final ButtonGroup bg = new ButtonGroup();
		this.panelMain.add(this.rbLayout = new JRadioButton("Mise en page"));
		bg.add(this.rbLayout);
		this.rbLayout.addItemListener(this);
		this.cbLayouts = new JComboBox(AbstractPortletLayout.CLASSES);
		if (lastLayout != null) {
			this.cbLayouts.setSelectedItem(lastLayout);
		}
		// Layout entries are Class objects; their icon and label come from the public static
		// fields ICON and NAME, read by reflection.
		this.cbLayouts.setRenderer(new JLabelListCellRenderer(this.cbLayouts) {
			@Override
			protected Icon getIcon(Object o) throws Exception {
				return ToolkitHelper.getIcon((String) ((Class) o).getField("ICON").get(null));
			}

			@Override
			protected String getString(Object o) throws Exception {
				return (String) ((Class) o).getField("NAME").get(null);
			}
		});
		this.panelMain.add(this.cbLayouts, "H=FILL");
		this.panelMain.add(this.rbPortlet = new JRadioButton("Nouveau portlet"));
		bg.add(this.rbPortlet);
		this.rbPortlet.addItemListener(this);
		this.cbPortlets = new JComboBox(this.editor.getPortletClasses());
		if (lastPortlet != null) {
			this.cbPortlets.setSelectedItem(lastPortlet);
		}
		this.cbPortlets.setRenderer(new JLabelListCellRenderer(this.cbPortlets) {
			@Override
			protected Icon getIcon(Object o) throws Exception {
				// Entries are portlet class strings; an icon named after the string is used when
				// that resource exists on the class path, otherwise the generic attribute icon.
				String filename = "be/belvino/portlets/editor/images/" + o + ".png";
				if (this.getClass().getClassLoader().getResource(filename) != null) {
					return ToolkitHelper.getIcon(filename);
				}
				return ToolkitHelper.getIcon("images/attribute.gif");
			}

			@Override
			protected String getString(Object o) throws Exception {
				String portletClass = (String) o;
				// Shows the editor's display name for the class rather than the raw string.
				return DialogNewPortletComponent.this.editor.getPortletName(portletClass);
			}
		});
		this.panelMain.add(this.cbPortlets, "H=FILL");
		this.panelMain.add(this.rbLink = new JRadioButton("Lien vers portlet existant"));
		bg.add(this.rbLink);
		this.rbLink.addItemListener(this);
		this.panelMain.add(this.bLink = new JButton(ToolkitHelper.getIcon("images/attribute.gif")), "H=FILL");
		this.bLink.addActionListener(this);
		// A remembered id is resolved again through set, so if its name can no longer be fetched
		// the button is cleared.
		if (lastLink != null) {
			this.set(Integer.parseInt(lastLink), this.bLink);
		}
		this.panelMain.add(this.rbInclude = new JRadioButton("Lien vers page existante"));
		bg.add(this.rbInclude);
		this.rbInclude.addItemListener(this);
		this.panelMain.add(this.bInclude = new JButton(ToolkitHelper.getIcon("images/attribute.gif")), "H=FILL");
		this.bInclude.addActionListener(this);
		if (lastInclude != null) {
			this.set(Integer.parseInt(lastInclude), this.bInclude);
		}
		// Every chooser and OK start disabled; itemStateChanged enables them once an option is
		// picked.
		this.cbLayouts.setEnabled(false);
		this.cbPortlets.setEnabled(false);
		this.bLink.setEnabled(false);
		this.bInclude.setEnabled(false);
		this.bOk.setEnabled(false);
		Utils.setFont(this, Wrapper.FONT);
		// Called last, after every field is built, because the listeners and close read them.
		this.open(comp);
	}

	/**
	 * Walks up from c to its first window so the dialog gets an owner; any other window type is
	 * rejected with IllegalArgumentException. element is read as soon as the constructor returns,
	 * so it is null unless close stored an element during open.
	 */
	static Element pick(Component c, PortletEditorComponent editor) {
		Window w = Utils.getFirstWindow(c);
		if (w instanceof Dialog) {
			return (new DialogNewPortletComponent((Dialog) w, c, editor)).element;
		}
		if (w instanceof Frame) {
			return (new DialogNewPortletComponent((Frame) w, c, editor)).element;
		}
		throw new IllegalArgumentException("invalid parent " + w);
	}

	@Override
	protected String close(boolean c) throws Exception {
		// Cancelling yields no element and no message.
		if (!c) {
			return null;
		}
		String xml;
		// Each branch returns a message instead of building XML when its chooser holds no value;
		// null is returned only after element is set.
		if (this.rbLayout.isSelected()) {
			Class<?> clazz = (Class<?>) this.cbLayouts.getSelectedItem();
			if (clazz == null) {
				return "Sélectionnez une mise en page";
			}
			// Layout classes supply their whole XML template in the static DEF field.
			xml = (String) clazz.getField("DEF").get(null);
			lastLayout = clazz;
		} else if (this.rbPortlet.isSelected()) {
			String name = (String) this.cbPortlets.getSelectedItem();
			if (name == null) {
				return "Sélectionnez un type portlet";
			}
			// Same snippet the palette offers for dragging a portlet class, so both paths create
			// identical components.
			xml = "<component>" + "<portletConfig>" + "<portletClass>" + name + "</portletClass>" + "</portletConfig>"
					+ "</component>";
			lastPortlet = name;
		} else if (this.rbLink.isSelected()) {
			String idd = (String) this.bLink.getClientProperty("idd");
			if (idd == null) {
				return "Sélectionnez un portlet existant";
			}
			// The id is written twice, as the plain atoms_idd attribute and as the namespaced idd
			// attribute; with idd 42 both hold 42.
			xml = "<component>" + "<portletConfig type=\"atoms\" atoms_idd=\"" + idd + "\" " + "xmlns:"
					+ "atoms" + "=\"" + "http://www.atoms.example/atoms" + "\" "
					+ "atoms" + ":" + "idd" + "=\""
					+ idd + "\"" + "/>" + "</component>";
			lastLink = idd;
		} else if (this.rbInclude.isSelected()) {
			String idd = (String) this.bInclude.getClientProperty("idd");
			if (idd == null) {
				return "Sélectionnez une page existante";
			}
			// Built like the link case, but with an include element and no type attribute,
			// matching what Include.save writes.
			xml = "<component>" + "<include atoms_idd=\"" + idd
					+ "\" xmlns:" + "atoms" + "=\"" + "http://www.atoms.example/atoms"
					+ "\" " + "atoms" + ":" + "idd"
					+ "=\"" + idd + "\"" + "/>" + "</component>";
			lastInclude = idd;
		} else {
			return "Choix incorrect";
		}
		// save
		this.element = (new SAXBuilder()).build(new StringReader(xml)).detachRootElement();
		return null;
	}

	/**
	 * Stores the id as text in the button's idd property and shows the document's name; set(42, b)
	 * stores "42". If the name lookup throws, the property and text are cleared, so close reports
	 * the missing choice.
	 */
	private void set(int idd, JButton b) {
		try {
			b.putClientProperty("idd", String.valueOf(idd));
			b.setText(this.editor.params.clientXML.getDocumentName(idd));
		} catch (Exception e) {
			e.printStackTrace();
			b.putClientProperty("idd", null);
			b.setText("");
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == this.bLink) {
			// The picker is limited to portletConfig documents under the editor's category and
			// preselects the current id.
			String browserTreeRoot = String.valueOf(this.editor.getPortletCategory());
			String idd = (String) this.bLink.getClientProperty("idd");
			String result = DialogPickXML.select(this.bLink, this.params, "portletConfig", null, browserTreeRoot, idd);
			// The id is taken after the first colon: a result of x:42 gives 42; with no colon,
			// indexOf is -1, so the whole string is parsed.
			if (result != null) {
				this.set(Integer.parseInt(result.substring(result.indexOf(':') + 1)), this.bLink);
			}
		} else if (e.getSource() == this.bInclude) {
			String idd = (String) this.bInclude.getClientProperty("idd");
			// Either page type is accepted, with no tree root restriction.
			String result = DialogPickXML.select(this.bInclude, this.params, "pageConfig,pageDescription", null, null,
					idd);
			if (result != null) {
				this.set(Integer.parseInt(result.substring(result.indexOf(':') + 1)), this.bInclude);
			}
		} else {
			// All other sources go to the base dialog's own handling.
			super.actionPerformed(e);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Switching radios also fires a DESELECTED event for the old button; only SELECTED events
		// are handled, so the work runs once per switch.
		if (e.getStateChange() != ItemEvent.SELECTED) {
			return;
		}
		// select ends true when any option is on, and each chooser is enabled only together with
		// its own radio.
		boolean select = false;
		select |= this.rbLayout.isSelected();
		this.cbLayouts.setEnabled(this.rbLayout.isSelected());
		select |= this.rbPortlet.isSelected();
		this.cbPortlets.setEnabled(this.rbPortlet.isSelected());
		select |= this.rbLink.isSelected();
		this.bLink.setEnabled(this.rbLink.isSelected());
		select |= this.rbInclude.isSelected();
		this.bInclude.setEnabled(this.rbInclude.isSelected());
		// Choosing link or include with no id yet opens the picker right away, through a synthetic
		// event on that button.
		if (this.rbLink.isSelected() && this.bLink.getClientProperty("idd") == null) {
			this.actionPerformed(new ActionEvent(this.bLink, 0, null));
		} else if (this.rbInclude.isSelected() && this.bInclude.getClientProperty("idd") == null) {
			this.actionPerformed(new ActionEvent(this.bInclude, 0, null));
		}
		this.bOk.setEnabled(select);
	}

}
