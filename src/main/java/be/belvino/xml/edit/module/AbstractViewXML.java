/*
 * Base for a module's item view that reloads on a schedule and acts as a drag source. A 150 ms
 * Swing timer runs between select and deselect and calls reload once a deadline set by
 * askForReload has passed and the module owner is active. getViewFor picks the view class from
 * category metadata, reusing the current view when it already fits. Dragging selected items sends
 * an XmlTransferable that carries the source category, the items and the chosen command.
 */
package be.belvino.xml.edit.module;

import be.belvino.remote.StateConstants;
import be.belvino.stats.module.ReportingViewXML;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.Timer;

import org.jdom.Element;

public abstract class AbstractViewXML implements ActionListener, DragGestureListener, DragSourceListener {

	public final ModuleXML module;
	private final Timer timer;
	private long nextReload;
	private int idc;

	protected Structure structure;

	public AbstractViewXML(ModuleXML module) {
		this.module = module;
		timer = new Timer(150, this);
		// Starting at the current time makes the first timer tick after select trigger a reload.
		nextReload = System.currentTimeMillis();
	}

	protected int getIDC() {
		return idc;
	}

	protected void init(Properties props) {
	}

	protected void end(Properties props) {
	}

	/**
	 * Tries RIGHT_VIEW_CLASS first, then REPORTING, then falls back to DefaultViewXML. REPORTING
	 * holds "name;format" split at the first semicolon, so "sales;pdf" gives name "sales" and
	 * format "pdf". A value without a semicolon makes substring throw, which is caught and leads
	 * to the default view. Any reflection failure is handled the same way.
	 */
	public static AbstractViewXML getViewFor(ModuleXML module, Category cat, AbstractViewXML view) {
		try {
			String className = cat.getMeta("RIGHT_VIEW_CLASS", true);
			if (className != null && !className.equals("be.belvino.xml.edit.module.DefaultViewXML")) {
				Class<?> clazz = Class.forName(className).asSubclass(AbstractViewXML.class);
				// isInstance also accepts subclasses of the configured class.
				if (view != null && clazz.isInstance(view))
					return view;
				return (AbstractViewXML) clazz.getConstructor(ModuleXML.class).newInstance(module);
			}
			className = cat.getMeta("REPORTING", false);
			if (className != null) {
				int i = className.indexOf(';');
				String name = className.substring(0, i);
				String format = className.substring(i + 1);
				return view instanceof ReportingViewXML && ((ReportingViewXML) view).equals(name, format) ? view : new ReportingViewXML(module, name, format);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return view instanceof DefaultViewXML ? view : new DefaultViewXML(module);
	}

	public boolean getSearchAllowed() {
		return true;
	}

	public void select() {
		timer.start();
	}

	public void deselect() {
		timer.stop();
		// Stops pending reloads and then lets the subclass cancel its own work.
		cancel();
	}

	public abstract void reload();

	public abstract AbstractItemXML[] getSelectedItems();
	public abstract AbstractItemXML[] getAllItems();

	/**
	 * Reloads the tables if necessary.
	 * @param delay in ms
	 * @param idc the category
	 */
	public void askForReload(int delay, int idc) {
		// A delay of zero or less reloads at once. Otherwise a nextReload of 0 means nothing is
		// pending, and an existing deadline is only moved earlier. For example, a reload pending
		// at now+500 stays there when asked again with 2000.
		this.idc = idc;
		if (delay <= 0) {
			nextReload = 0;
			reload();
		}
		else if (nextReload == 0)
			nextReload = System.currentTimeMillis() + delay;
		else
			nextReload = Math.min(System.currentTimeMillis() + delay, nextReload);
	}

	/**
	 * Executes a special command.
	 * @return true if the command was executed, false otherwise
	 */
	public boolean executeCommand(String command) throws Exception {
		return false;
	}

	/**
	 * Returns true to allow link reordering.
	 * @param selectedItem the link
	 * @return true if link can be ordered, false otherwise
	 */
	public boolean allowLinkReordering(AbstractItemXML selectedItem) {
		return selectedItem.isLink();
	}

	public abstract JComponent getMainPanel();

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == timer)
			if (nextReload > 0 && module.main.owner.isActive() && System.currentTimeMillis() >= nextReload) {
				// Reset before reload so reload can schedule a new deadline without it being
				// cleared.
				nextReload = 0;
				reload();
			}
	}

	public abstract void cancel();

	public abstract void updateStructure();

	public abstract boolean isReversed();

	public abstract AbstractItemXML select(int idd);

	protected void setLabels(Element e) {
		Structure structure2 = new Structure(module.params, e, module.searchContext);
		// An unchanged structure leaves the search panel and view untouched.
		if (structure2.equals(structure))
			return;
		Structure oldStructure = structure;
		structure = structure2;
		// The old structure is passed so fill can compare against it.
		structure.fill(module.searchPanel, oldStructure);
		updateStructure();
	}

	public boolean allowCreateDoc(Category cat) {
		// A category id must be positive and allow either documents or folders.
		return cat != null && cat.getID() > 0 && (cat.allows(StateConstants.ALLOW_DOC) || cat.allows(StateConstants.ALLOW_FOLDER));
	}

	public void dragGestureRecognized(DragGestureEvent dge) {
		AbstractItemXML[] selected = module.getSelectedItems(true, true, true, true, false);
		if (selected == null || selected.length == 0) return;
		Category selectedCategory = module.getSelectedCategory();
		if (selectedCategory == null) return;
		// MOVE wins over STRUCTURE, which wins over LINK; with none selected no drag starts.
		if (module.isSelected("MOVE"))
			dge.startDrag(DragSource.DefaultMoveDrop, new XmlTransferable(selectedCategory.getID(), selected, "MOVE"), this);
		else if (module.isSelected("STRUCTURE"))
			dge.startDrag(DragSource.DefaultCopyDrop, new XmlTransferable(selectedCategory.getID(), selected, "STRUCTURE"), this);
		else if (module.isSelected("LINK"))
			dge.startDrag(DragSource.DefaultLinkDrop, new XmlTransferable(selectedCategory.getID(), selected, "LINK"), this);
	}

	public void dragEnter(DragSourceDragEvent dsde) {
	}

	public void dragOver(DragSourceDragEvent dsde) {
	}

	public void dropActionChanged(DragSourceDragEvent dsde) {
	}

	public void dragExit(DragSourceEvent dse) {
	}

	public void dragDropEnd(DragSourceDropEvent dsde) {
	}

	/**
	 * Transferable data flavor for documents and categories.
	 */
	public static final DataFlavor xmlFlavor = new DataFlavor(XmlTransferable.class, "XML data");

	/**
	 * Transferable object which contains the source category, the selected items and the command,
	 * which can be used for drag-and-drop.
	 */
	public static final class XmlTransferable implements Transferable {

		public final int idc;
		public final AbstractItemXML[] items;
		public final String command;

		XmlTransferable(int idc, AbstractItemXML[] items, String command) {
			this.idc = idc;
			this.items = items;
			this.command = command;
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if (flavor != xmlFlavor)
				throw new UnsupportedFlavorException(flavor);
			// Returns itself, so the drop target reads idc, items and command directly.
			return this;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { xmlFlavor };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return flavor == xmlFlavor;
		}

	}

}
