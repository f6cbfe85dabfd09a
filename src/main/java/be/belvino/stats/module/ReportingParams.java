/*
 * Services a report asks of its host, whether it is an embedded panel or a full view: parameters,
 * windows, reload, button state, module and new documents.
 */
package be.belvino.stats.module;

import be.belvino.atoms.Params;
import be.belvino.editor.AbstractWindow;

import java.awt.Window;

import org.jdom.Document;

public interface ReportingParams {
	public Params getParams();
	public Window getWindow();
	public AbstractWindow getMainWindow();
	public void reload(boolean all);
	public void setEnabled(String command,boolean b);
	public ModuleReporting getModule();
    public Document createDocument(String name);
    public boolean hasPreview();
}
