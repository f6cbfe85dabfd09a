/*
 * Computer action, never a start action, configured by a single URL stored as the trimmed text of
 * the config element itself.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import org.jdom.Element;

/**
 * Action to call an URL.
 *
 */
public abstract class CallURL extends ActorComputer {

	protected String url;

	@Override
	public final Object clone() throws CloneNotSupportedException {
		CallURL copy = null;
		try {
			copy = (CallURL)create(getBaseClassName());
			copy.url = this.url;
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
		return I18n.AToms.tr("Appel d''URL : {0}", url);
	}

	@Override
	protected String getBaseClassName() {
		return "be.belvino.workflow.actor.computer.CallURL";
	}

	@Override
	protected void loadConfig(Element e) {
		// An empty config element yields an empty string here, not null, so toString and later
		// saves see an empty URL.
		url = e.getTextTrim();
	}

	@Override
	protected void saveConfig(Element e) {
		if (url != null) {
			e.setText(url);
		}
	}
}
