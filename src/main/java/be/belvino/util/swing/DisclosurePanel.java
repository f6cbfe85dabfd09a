package be.belvino.util.swing;

import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Disclosure panel : something that you can open and close....
 */
public class DisclosurePanel extends TitledComponentPanel {

	private final JComponent componentOn;
	private final JComponent componentOff;
	private final JCheckBox cb;

	/**
	 * Null components become empty labels, so setOpen can toggle both without null checks.
	 */
	public DisclosurePanel(String title, boolean open, JComponent on, JComponent off) {
		super(new JCheckBox(title, open), new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)));
		if (on == null) {
			on = new JLabel();
		}
		if (off == null) {
			off = new JLabel();
		}
		componentOn = on;
		componentOff = off;

		JPanel center = (JPanel) this.center;
		center.add(componentOn);
		center.add(componentOff);
		// The casts hold because these are the components passed to the super constructor.
		cb = (JCheckBox) top;
		cb.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				setOpen(cb.isSelected());
			}
		});
		// The listener reacts only to changes, so the initial state is applied here.
		setOpen(open);
	}

	/**
	 * Add an item listener on the checkbox
	 * 
	 * @param listener
	 */
	public void addItemListener(ItemListener listener) {
		cb.addItemListener(listener);
	}

	/**
	 * Remove an item listener on the checkbox
	 * 
	 * @param listener
	 */
	public void removeItemListener(ItemListener listener) {
		cb.removeItemListener(listener);
	}

	/**
	 * Set open or not
	 * 
	 * @param open
	 *           open (<code>true</code>) or close (<code>false</code>)
	 */
	public void setOpen(boolean open) {
		cb.setSelected(open);
		componentOn.setVisible(open);
		componentOff.setVisible(!open);
		// Revalidate so the layout follows the swapped component's size.
		revalidate();
	}

	/**
	 * Is it open ?
	 * 
	 * @return <code>true</code> if open
	 */
	public boolean isOpen() {
		return cb.isSelected();
	}
}
