/*
 * Base for special computer actions whose configuration is a className text plus an arbitrary
 * specialConfig element, kept as a detached copy. Subclasses supply getRealClassName, which picks
 * the class to instantiate on clone and is also written as the class attribute on save.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import org.jdom.Element;

/**
 * Base for special actions, configured by a class name and a free
 * <code>specialConfig</code> element.
 */
public abstract class AbstractSpecial extends ActorComputer {

	protected String className;
	protected Element specialConfig;

	protected abstract String getRealClassName();

	@Override
	public final Object clone() throws CloneNotSupportedException {
		AbstractSpecial copy = null;
		try {
			copy = (AbstractSpecial)create(getRealClassName());
			copy.className = this.className;
			copy.specialConfig = (Element)this.specialConfig.clone();
		} catch (Exception e) {
			throw new CloneNotSupportedException(e.toString());
		}
		return copy;
	}

	@Override
	public final String toString() {
		return I18n.AToms.tr("Action spéciale : {0}", className);
	}

	@Override
	protected String getBaseClassName() {
		return getRealClassName();
	}

	@Override
	protected void loadConfig(Element e) {
		// specialConfig is cloned so it is detached from the source document and can later be
		// added to another element; a missing one becomes an empty element.
		className = e.getChildTextTrim("className");
		specialConfig = e.getChild("specialConfig");
		if (specialConfig == null) {
			specialConfig = new Element("specialConfig");
		} else {
			specialConfig = (Element)specialConfig.clone();
		}
	}

	@Override
	protected final void saveConfig(Element e) {
		// Without a className nothing is written, so specialConfig is dropped from the saved
		// config.
		if (className != null) {
			if (specialConfig == null) {
				specialConfig = new Element("specialConfig");
			}
			e.addContent(new Element("className").setText(className)).addContent((Element)specialConfig.clone());
		}
	}
}
