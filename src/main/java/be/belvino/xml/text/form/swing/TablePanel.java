/*
 * Lays components out on a GridBagLayout, putting each one in the column given by the current
 * component count modulo columns. One shared constraints object is reset for every add. Labels
 * stay at their natural size, anchored top-right. Other components stretch horizontally or in both
 * directions.
 */
package be.belvino.xml.text.form.swing;

/**
 * Panel laying out its components in a grid with a fixed number of columns.
 */
public class TablePanel extends javax.swing.JPanel
{
	/**
	 * Must be positive, because the column index is computed with a modulo by this value.
	 */
	public final int columns;
	private final java.awt.GridBagConstraints constraint;

	public TablePanel(final int columns)
	{
		super(new java.awt.GridBagLayout());
		this.columns = columns;
		constraint = new java.awt.GridBagConstraints();
	}

	public javax.swing.JLabel add(final String label)
	{
		constraint.weightx = 0.0;
		constraint.weighty = 0.0;
		// For example, with columns = 2 the third component added gets gridx 0.
		constraint.gridx = getComponentCount() % columns;
		constraint.fill = java.awt.GridBagConstraints.NONE;
		constraint.anchor = java.awt.GridBagConstraints.NORTHEAST;
		final javax.swing.JLabel comp = new javax.swing.JLabel(label);
		add(comp, constraint);
		return comp;
	}

	public java.awt.Component add(final java.awt.Component comp)
	{
		return add(comp, true);
	}

	public java.awt.Component add(final java.awt.Component comp,
		final boolean isNewRow)
	{
		return add(comp, isNewRow, false);
	}

	public java.awt.Component add(final java.awt.Component comp,
		final boolean isNewRow, final boolean multiline)
	{
		// Components added with isNewRow take the extra width. Multiline components also take the
		// extra height and fill both ways.
		constraint.weightx = isNewRow ? 1 : 0;
		constraint.weighty = multiline ? 1 : 0;
		constraint.gridx = getComponentCount() % columns;
		constraint.fill = multiline ? java.awt.GridBagConstraints.BOTH
			: java.awt.GridBagConstraints.HORIZONTAL;
		constraint.anchor = java.awt.GridBagConstraints.NORTH;
		add(comp, constraint);
		return comp;
	}
}
