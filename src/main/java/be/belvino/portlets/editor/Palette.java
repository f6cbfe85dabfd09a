/*
 * Toolbar from which XML snippets for new components are dragged. It holds one label per portlet
 * class and one per layout class, then a header button unless the document type is pageFragment.
 * Each label carries its snippet in the d&d client property. mousePressed starts a copy drag
 * through a shared TransferHandler, which exports that snippet as a string and lowers the label's
 * border until the drag ends. The header element is kept as a private copy, edited through a form
 * dialog and handed out as a clone by getHeader.
 */
package be.belvino.portlets.editor;

import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.CompositeIcon;
import be.belvino.xml.edit.XMLSwingFormEditor;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.TransferHandler;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

final class Palette extends JToolBar implements MouseListener, ActionListener {

	private PortletEditorComponent		editor;
	private final JButton				bHeader;
	/**
	 * False for pageFragment documents; then bHeader and header stay null, and getHeader returns
	 * null.
	 */
	private final boolean				withheader;
	private Element						header;

	Palette(PortletEditorComponent editor, Element header) {
		this.editor = editor;
		this.withheader = !"pageFragment".equals(editor.documentType);
		final Border raised = new BevelBorder(BevelBorder.RAISED);
		final Border lowered = new BevelBorder(BevelBorder.LOWERED);
		// Shared by all labels: it exports only, as COPY, and never accepts drops.
		TransferHandler th = new TransferHandler() {
			@Override public int getSourceActions(JComponent c) {
				return COPY;
			}

			@Override public boolean importData(JComponent c, Transferable t) {
				return false;
			}

			@Override protected Transferable createTransferable(JComponent c) {
				try {
					// A label without a d&d property makes toString throw; the exception is
					// printed and null is returned, so no transfer is created.
					Transferable t = new StringSelection(c.getClientProperty("d&d").toString());
					c.setBorder(lowered);
					return t;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}

			@Override public boolean canImport(JComponent c, DataFlavor[] flavors) {
				return false;
			}

			@Override protected void exportDone(JComponent c, Transferable data, int action) {
				// Restores the raised border whatever the outcome of the drag.
				c.setBorder(raised);
			}
		};
		String[] portletClasses = editor.getPortletClasses();
		for (int i = 0; i < portletClasses.length; i++) {
			String portletClass = portletClasses[i];
			String iconLocation = "be/belvino/portlets/editor/images/" + portletClass + ".png";
			// Falls back to the generic icon when no image named after the portlet class exists on
			// the class path.
			if (this.getClass().getClassLoader().getResource(iconLocation) == null) {
				iconLocation = "images/attribute.gif";
			}
			ImageIcon icon = ToolkitHelper.getIcon(iconLocation);
			JLabel label = new JLabel(icon);
			label.setToolTipText(editor.getPortletName(portletClass));
			label.setBorder(raised);
			// Same snippet that DialogNewPortletComponent builds for a new portlet.
			label.putClientProperty("d&d", "<component>" + "<portletConfig>" + "<portletClass>" + portletClass
					+ "</portletClass>" + "</portletConfig>" + "</component>");
			label.setTransferHandler(th);
			label.addMouseListener(this);
			this.add(label);
		}
		this.addSeparator();
		for (int i = 0; i < AbstractPortletLayout.CLASSES.length; i++) {
			// Each layout is read by reflection inside its own try, so a class missing ICON, NAME
			// or DEF loses only its own label.
			try {
				Class clazz = AbstractPortletLayout.CLASSES[i];
				ImageIcon icon = ToolkitHelper.getIcon((String) clazz.getField("ICON").get(null));
				JLabel label = new JLabel((new CompositeIcon(32, 32)).add(CompositeIcon.CENTER, icon));
				label.setToolTipText((String) clazz.getField("NAME").get(null));
				label.setBorder(raised);
				label.putClientProperty("d&d", clazz.getField("DEF").get(null));
				label.setTransferHandler(th);
				label.addMouseListener(this);
				this.add(label);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.addSeparator();
		if (this.withheader) {
			if (header == null) {
				this.header = new Element("header");
			} else {
				// Cloned so that later edits here never touch the caller's element.
				this.header = (Element) header.clone();
			}
			this.bHeader = new JButton("En-tête");
			this.bHeader.addActionListener(this);
			this.add(this.bHeader);
		} else {
			this.bHeader = null;
		}
	}

	Element getHeader() {
		if (this.withheader) {
			// Returns a copy so callers cannot change the stored header.
			return (Element) this.header.clone();
		}
		return null;
	}

	@Override public void mouseClicked(MouseEvent e) {}

	@Override public void mouseReleased(MouseEvent e) {}

	@Override public void mouseEntered(MouseEvent e) {}

	@Override public void mouseExited(MouseEvent e) {}

	/**
	 * Pressing any label starts the drag at once; every label shares the palette as its mouse
	 * listener.
	 */
	@Override public void mousePressed(MouseEvent e) {
		JLabel label = (JLabel) e.getSource();
		label.getTransferHandler().exportAsDrag(label, e, TransferHandler.COPY);
	}

	@Override public void actionPerformed(ActionEvent e) {
		try {
			if (this.withheader && e.getSource() == this.bHeader) {
				// The form description is loaded from the class path on each click, and the
				// current header is edited as a copy.
				Document xml = (new SAXBuilder()).build(this.getClass().getClassLoader().getResource(
						"be/belvino/portlets/editor/forms/portletConfigHeaders.xml"));
				Document edited = XMLSwingFormEditor.edit(this.editor.params, Utils.getFirstFrameOrDialog(this), xml,
						new Document((Element) this.header.clone()));
				if (edited != null) {
					// Only a confirmed edit replaces header; the root is detached so it no longer
					// belongs to the edited document.
					this.header = (Element) edited.getRootElement().detach();
				}
			}
		} catch (Exception ex) {
			// Any failure while loading or editing is shown to the user through the editor's
			// params instead of propagating.
			this.editor.params.showErrorMessage(this, ex);
		}
	}

}
