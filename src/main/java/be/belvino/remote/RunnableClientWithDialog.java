/*
 * RunnableClient that is also handed a JDialog through setDialog.
 */
package be.belvino.remote;

import javax.swing.JDialog;

public interface RunnableClientWithDialog extends RunnableClient {
	public void setDialog(JDialog dialog);
}
