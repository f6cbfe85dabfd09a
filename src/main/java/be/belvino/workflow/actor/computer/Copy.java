/*
 * Computer action, never a start action, that keeps the id of a target category, saved as the id
 * attribute of a category child element.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import org.jdom.Element;

/**
 * Action to copy a document in an other category.
 *
 */
public abstract class Copy extends ActorComputer {

	protected String category;

	@Override
	public final Object clone() throws CloneNotSupportedException {
		Copy copy = null;
		try {
			copy = (Copy)create(getBaseClassName());
			copy.category = this.category;
		} catch (Exception e) {
			throw new CloneNotSupportedException(e.toString());
		}
		return copy;
	}

	@Override
	public final boolean isStart() {
		return false;
	}

	@Override
	public final String toString() {
		return I18n.AToms.tr("Dupliquer un document");
	}

	@Override
	protected String getBaseClassName() {
		return "be.belvino.workflow.actor.computer.Copy";
	}

	@Override
	protected void loadConfig(Element e) {
		// Reset before reading so a config without a category child leaves category null, and
		// saveConfig then writes no child.
		category = null;
		final Element catElt = e.getChild("category");
		if (catElt != null) {
			category = catElt.getAttributeValue("id");
		}
	}

	@Override
	protected void saveConfig(Element e) {
		if (category != null) {
			e.addContent(new Element("category").setAttribute("id", category));
		}
	}
}
