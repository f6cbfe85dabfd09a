/*
 * A flow layout whose saved XML carries an EncapsulateLayout layout element with optional class
 * and id children, which are read from the layout element at construction and edited in its
 * dialog. PortletFlowLayout manages the child wrappers; save takes the flow output and puts the
 * layout element at the front of its container. In the dialog, pressing delete while there is
 * exactly one child and confirming sets the dialog's element to that child's saved XML before
 * closing.
 */
package be.belvino.portlets.editor;

import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.jdom.Element;

class PortletEncapsulateLayout extends PortletFlowLayout {
	public static final String NAME = "Encapsulation";

	public static final String CLASS = "be.belvino.portlets.layout.EncapsulateLayout";

	public static final String DEF = "<component><container><layout class=\"be.belvino.portlets.layout.EncapsulateLayout\"/></container></component>";

	public static final String ICON = "images/state_3.gif";

	/**
	 * Null when the child element is absent or blank after trimming; save omits the matching
	 * element when null.
	 */
	private String elementclass, elementid;

	PortletEncapsulateLayout(final PortletEditorComponent editor, final Element layout, final Iterator<Element> wrappers, final Element wrapper, final String zone) throws Exception {
		super(editor, wrappers, wrapper, zone);

		elementclass = StringHelper.getStringTrimOrNull(layout.getChildText("class"));
		elementid = StringHelper.getStringTrimOrNull(layout.getChildText("id"));
	}

	@Override
	Icon getIcon() {
		return ToolkitHelper.getIcon(ICON);
	}

	@Override
	String getComponentName() {
		return NAME;
	}

	@Override
	Element save() throws Exception {
		final Element rs = super.save();
		final Element container = rs.getChild("container");
		// Built fresh on every save, so only the current elementclass and elementid values are
		// written.
		final Element layout = new Element("layout").setAttribute("class", CLASS);
		if (elementclass != null) {
			layout.addContent(new Element("class").setText(elementclass));
		}
		if (elementid != null) {
			layout.addContent(new Element("id").setText(elementid));
		}
		// Index 0 puts the layout element before the child components that the flow save added to
		// the container.
		container.addContent(0, layout);
		return rs;
	}

	@Override
	protected AbstractPortletComponent.DialogConfig getEditDialog(final AbstractPortletLayout layout, final Wrapper wrapper) throws Exception {
		return new DialogConfigEncapsulate(layout, wrapper);
	}

	protected class DialogConfigEncapsulate extends AbstractPortletLayout.DialogConfigLayout {
		private final JTextField tfClass, tfId;

		DialogConfigEncapsulate(final AbstractPortletLayout layout, final Wrapper wrapper) throws Exception {
			super(layout, wrapper);
			addToGeneralPanel("Classe : ", tfClass = new JTextField(elementclass), 0.0);
			addToGeneralPanel("Id : ", tfId = new JTextField(elementid), 0.0);
			setVisible();
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			try {
				// The extract path applies only when exactly one child exists and the user answers
				// yes; any other case falls through to the normal layout handling.
				if (event.getSource() == bDelete && wrappers.size() == 1 && JOptionPane.showConfirmDialog(this, "Extraire le composant interne ?") == JOptionPane.YES_OPTION) {
					element = wrappers.get(0).save();
					close(null);
				} else {
					super.actionPerformed(event);
				}
			} catch (final Exception e) {
				params.showErrorMessage(this, e);
			}
		}

		@Override
		protected String close(final boolean apply) throws Exception {
			// The parent close checks first; a non-null string is an error message and the stored
			// class and id stay as they were.
			final String rs = super.close(apply);
			if (rs != null) {
				return rs;
			}
			if (apply) {
				// Text fields are trimmed and blanks turned into null, so clearing a field removes
				// its element on the next save.
				elementclass = StringHelper.getStringTrimOrNull(tfClass.getText());
				elementid = StringHelper.getStringTrimOrNull(tfId.getText());
			}
			return null;
		}
	}
}
