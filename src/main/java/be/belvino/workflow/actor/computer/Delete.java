/*
 * Computer action, never a start action, whose only setting is the destroy flag.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import org.jdom.Element;

/**
 * Action to delete a document.
 *
 */
public abstract class Delete extends ActorComputer {

	protected boolean destroy;

	@Override
	public final boolean isStart() {
		return false;
	}

	@Override
	public final String toString() {
		return I18n.AToms.tr("Supprimer un document");
	}

	@Override
	protected String getBaseClassName() {
		return "be.belvino.workflow.actor.computer.Delete";
	}

	@Override
	protected void loadConfig(Element e) {
		// Only the exact value true sets the flag; saveConfig writes the attribute only when it is
		// true, so an absent attribute round-trips as false.
		destroy = "true".equals(e.getAttributeValue("destroy"));
	}

	@Override
	public final Object clone() throws CloneNotSupportedException {
		Delete copy = null;
		try {
			copy = (Delete)create(getBaseClassName());
			copy.destroy = this.destroy;
		} catch (Exception e) {
			throw new CloneNotSupportedException(e.toString());
		}
		return copy;
	}

	@Override
	protected void saveConfig(Element e) {
		if (destroy) {
			e.setAttribute("destroy", "true");
		}
	}
}
