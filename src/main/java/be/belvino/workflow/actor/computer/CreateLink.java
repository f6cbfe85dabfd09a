/*
 * Computer action, never a start action, that keeps a list of category ids, saved as one category
 * element with an id attribute per entry.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Action to create links in other categories.
 *
 */
public abstract class CreateLink extends ActorComputer {

	protected ArrayList<String> categories;

	public CreateLink() {
		super();
		// Initialised here because loadConfig and saveConfig use the list without a null check.
		categories = new ArrayList<String>();
	}

	@Override
	public final Object clone() throws CloneNotSupportedException {
		CreateLink copy = null;
		try {
			copy = (CreateLink)create(getBaseClassName());
			// A shallow list copy is enough because the entries are strings, and the two lists can
			// then change independently.
			copy.categories = (ArrayList<String>)this.categories.clone();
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
		return I18n.AToms.tr("Créér des liens");
	}

	@Override
	protected String getBaseClassName() {
		return "be.belvino.workflow.actor.computer.CreateLink";
	}

	@Override
	protected void loadConfig(Element e) {
		// Cleared first so that reloading replaces the list instead of appending to it; category
		// elements without an id are skipped and duplicates are kept.
		categories.clear();
		final List<Element> catElts = e.getChildren("category");
		for (final Element catElt : catElts) {
			final String catid = catElt.getAttributeValue("id");
			if (catid != null) {
				categories.add(catid);
			}
		}
	}

	@Override
	protected void saveConfig(Element e) {
		for (final String cat : categories) {
			final Element catElt = new Element("category");
			catElt.setAttribute("id", cat);
			e.addContent(catElt);
		}
	}
}
