/*
 * Stacks child Wrappers top to bottom in a panel with no layout manager, each laid out at the full
 * given width, and keeps one trailing empty slot while the editor is editable. The constructor
 * builds one Wrapper per component element; check then removes every empty wrapper except the last
 * and appends an empty one when editing and the list is empty or ends with a filled wrapper.
 * layout places visible wrappers one below the other and returns the total size; save writes the
 * children's XML into the container and wraps it in a component element through addTransform.
 * Subclasses reuse the wrapper list, the check rules and the isVisible hook.
 */
package be.belvino.portlets.editor;

import be.belvino.util.ToolkitHelper;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.jdom.Element;

class PortletFlowLayout extends AbstractPortletLayout {
	public static final String NAME = "Séquence";

	public static final String CLASS = "be.belvino.portlet.container.DefaultLayout";

	public static final String DEF = "<component><container/></component>";

	public static final String ICON = "images/down16.gif";

	protected final JPanel panelContent;

	/**
	 * List order is both the top-to-bottom display order and the order of children in the saved
	 * XML.
	 */
	protected final ArrayList<Wrapper> wrappers = new ArrayList<Wrapper>();

	PortletFlowLayout(final PortletEditorComponent editor, final Iterator<Element> wrappers, final Element wrapper, final String zone) throws Exception {
		// The null layout manager means child positions come only from layout(int).
		super(editor, new JPanel(null), wrapper, zone);

		panelContent = (JPanel) container;

		if (wrappers != null) {
			Element e;
			Wrapper w;
			while (wrappers.hasNext()) {
				e = wrappers.next();
				if (!e.getName().equals("component")) {
					// Any child that is not a component element stops construction with an
					// IOException.
					throw new IOException("invalid content " + e);
				}
				w = new Wrapper(editor, e);
				this.wrappers.add(w);
				panelContent.add(w);
			}
		}

		check();
	}

	@Override
	String getComponentName() {
		return NAME;
	}

	@Override
	Icon getIcon() {
		return ToolkitHelper.getIcon(ICON);
	}

	@Override
	boolean shouldEncapsulatePortlets() {
		return false;
	}

	@Override
	String[] getZones() {
		return null;
	}

	@Override
	JComponent getComponent() {
		return panelContent;
	}

	@Override
	boolean contains(final Wrapper wrapper) {
		for (final Wrapper w : wrappers) {
			// True if any child wrapper reports that it contains the given wrapper.
			if (w.contains(wrapper)) {
				return true;
			}
		}
		return false;
	}

	@Override
	void changeState() {
		// Children are updated first; check then runs, so turning editing on appends the trailing
		// empty slot.
		for (final Wrapper wrapper : wrappers) {
			wrapper.changeState();
		}
		try {
			check();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	Element save() throws Exception {
		final Element rs = super.save();
		for (final Wrapper wrapper : wrappers) {
			final Element w = wrapper.save();
			// Wrappers that save to null are left out of the XML.
			if (w != null) {
				rs.addContent(w);
			}
		}
		return addTransform(new Element("component").addContent(rs));
	}

	/**
	 * Hook for subclasses; in this class every child is shown.
	 */
	protected boolean isVisible(final Wrapper wrapper) {
		return true;
	}

	@Override
	Dimension layout(final int width) {
		// Example: children of 200x40 and 300x60 are placed at y=0 and y=40, and the result is
		// 300x100.
		int mw = 0, h = 0;
		final int max = wrappers.size();
		Wrapper wrapper;
		Dimension d;
		for (int i = 0; i < max; i++) {
			wrapper = wrappers.get(i);
			if (!isVisible(wrapper)) {
				// Hidden wrappers take no height and do not widen the result.
				wrapper.setVisible(false);
			} else {
				wrapper.setVisible(true);
				d = wrapper.layout(width);
				wrapper.setBounds(0, h, d.width, d.height);
				h += d.height;
				mw = Math.max(mw, d.width);
			}
		}
		d = new Dimension(mw, h);
		panelContent.setSize(d);
		panelContent.setPreferredSize(d);
		return d;
	}

	@Override
	protected void changed(final Wrapper wrapper) throws Exception {
		// Only an exact PortletFlowLayout clears the zone; subclasses keep the wrapper's zone.
		if (getClass() == PortletFlowLayout.class) {
			wrapper.zone = null;
		}
		check();
	}

	/**
	 * Drops empty wrappers; if the last one is not already empty, appends an
	 * empty slot when the editor is editable.
	 */
	private void check() throws Exception {
		int i = 0;
		int max = wrappers.size();
		Wrapper wrapper;
		while (i < max) {
			wrapper = wrappers.get(i);
			if (wrapper.isEmpty()) {
				// An empty last wrapper stays as the slot; this return skips both the append and
				// the editor.touch below.
				if (i == max - 1) {
					return;
				} else {
					wrappers.remove(i);
					panelContent.remove(wrapper);
					// i does not move after a removal because the next wrapper has shifted into
					// index i.
					max--;
				}
			} else {
				i++;
			}
		}
		// Reached only when the list is empty or its last wrapper is not empty.
		if (editor.isEditable()) {
			wrapper = new Wrapper(editor);
			wrappers.add(wrapper);
			panelContent.add(wrapper);
			wrapper.revalidate();
		}
		editor.touch(false);
	}

	void add(final Element element) throws Exception {
		final Wrapper wrapper = new Wrapper(editor, element);
		// The new element goes after the current trailing slot and check tidies up, e.g. [A,
		// empty] plus B becomes [A, empty, B], then [A, B], then [A, B, empty] when editing.
		changed(wrapper);
		wrappers.add(wrapper);
		panelContent.add(wrapper);
		editor.touch(false);
		check();
	}

	@Override
	protected AbstractPortletComponent.DialogConfig getEditDialog(final AbstractPortletLayout layout, final Wrapper wrapper) throws Exception {
		return new DialogConfigFlow(layout, wrapper);
	}

	protected class DialogConfigFlow extends AbstractPortletLayout.DialogConfigLayout {
		DialogConfigFlow(final AbstractPortletLayout layout, final Wrapper wrapper) throws Exception {
			super(layout, wrapper);
			setVisible();
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			try {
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
	}
}
