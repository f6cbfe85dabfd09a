package be.belvino.util.swing;

/**
 * Interface for filter changes notification
 */
public interface FilterListener {

	/**
	 * Filter changed
	 */
	public void filterChanged();

}
