/*
 * Base dialog for document editors, with a static launcher that creates the editor class named in
 * args[0] by reflection, fills in its shared fields and calls the subclass's edit. A static map of
 * document id to editor gives in-process locking. setChanged records changes and notifies the
 * owner window, and dispose starts a workflow when the document type asks for one.
 */
package be.belvino.xml.ui.player;

import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.data.Memory;
import be.belvino.xml.edit.module.ATomsDocumentListener;

import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JDialog;

import org.jdom.Document;

public abstract class XmlEditor extends JDialog {

	/**
	 * Shared by every editor in the process; each access synchronizes on the map itself.
	 */
	private static final Memory<Integer, XmlEditor> lockeds = new Memory<Integer, XmlEditor>();

	// API Access

	public Params params;
	protected String tag;
	protected String[] args;

	protected int idd;
	protected int idv;

	protected boolean readOnly;
	protected boolean modal;

	protected boolean freeze;

	private boolean changed;
	private boolean deleted;

	/**
	 *
	 * Constructeurs
	 *
	 */

	public XmlEditor(Window owner, boolean modal) {
		super(Utils.getFirstFrame(owner), modal);
	}

	public XmlEditor(JDialog owner, boolean modal) {
		super(owner, modal);
	}

	public XmlEditor(Window owner) {
		this(owner, true);
	}

	public XmlEditor(JDialog owner) {
		this(owner, true);
	}

	protected abstract boolean edit(Params params, String tag, int id_document, int id_version, String[] args, boolean lock, boolean modal) throws Exception;

	/*
	 * 
	 * LAUNCHER
	 */

	public static boolean edit(String[] args, Window owner, Params params, String tag, int id_document, int id_version, boolean lock, boolean modal,
			boolean freeze) throws Exception {

		// args[0] must name an XmlEditor subclass, or asSubclass throws; it needs a public
		// (Window) constructor for modal launches and a (Window, boolean) one for non-modal
		// launches.
		Class<? extends XmlEditor> editorClass = Class.forName(args[0]).asSubclass(XmlEditor.class);

		XmlEditor xe;

		if (modal)
			xe = editorClass.getConstructor(Window.class).newInstance(owner);
		else
			xe = editorClass.getConstructor(Window.class, boolean.class).newInstance(owner, false);

		// Set before edit runs so the subclass can read them, e.g. idv is compared with lv when
		// deciding to save.
		xe.params = params;
		xe.tag = tag;
		xe.idd = id_document;
		xe.idv = id_version;
		xe.args = args;
		xe.readOnly = lock;
		xe.modal = modal;
		xe.freeze = freeze;

		xe.setSize(new Dimension(1024, 768));

		// The result is whatever the subclass's edit reports.
		return xe.edit(params, tag, id_document, id_version, args, lock, modal);
	}

	protected boolean lock(int id) {

		synchronized (lockeds) {

			Integer key = new Integer(id);

			// Re-locking by the editor already holding the id succeeds; another editor holding it
			// gets false.
			XmlEditor xe = lockeds.get(key);
			if (xe != null)
				return xe == this;

			lockeds.put(key, this);
			return true;
		}
	}

	protected void unlock(int id) {

		synchronized (lockeds) {

			Integer key = new Integer(id);

			// Only the editor holding the lock may release it; any other caller gets
			// IllegalStateException.
			if (lockeds.get(key) != this)
				throw new IllegalStateException("not owner");

			lockeds.remove(key);
		}
	}

	public int getID() {

		return idd;
	}

	public String getTag() {

		return tag;
	}

	/**
	 * The parameter only adds the deleted mark; changed is always set, and owner notification
	 * failures are printed, not thrown.
	 */
	protected final void setChanged(boolean delete) {

		changed = true;
		if (delete)
			deleted = true;

		try {
			if (getOwner() instanceof ATomsDocumentListener)
				((ATomsDocumentListener) getOwner()).documentChanged("XML", idd);
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected final boolean isChanged() {

		return changed;
	}

	public final void dispose() {

		super.dispose();

		// The workflow starts only when tag is set, the document changed and was not deleted, and
		// the type's TRIGGER_WF meta equals "true" ignoring case; failures are printed after the
		// window is already gone.
		try {
			if (tag != null) {
				if (!deleted)
					if (changed) {
						if ("true".equalsIgnoreCase(params.clientXML.getDocumentTypeMeta(tag, "TRIGGER_WF")))
							params.clientWF.trigger(idd);
					}
			}

		}

		catch (Exception xx) {
			xx.printStackTrace();
		}
	}

	/*
	 * Call Back
	 */

	public String getCurrentName() throws Exception {

		// Default returns null; subclasses such as Player override it.
		return null;
	}

	public Document getCurrentDocument() throws Exception {

		return null;
	}
}
