/*
 * Computer action, never a start action, that holds an XPath test on a document: an xpath, a
 * condition, a negation flag, metas, and whether to evaluate against the last version. loadConfig
 * and saveConfig map these fields to child elements and attributes of the config element.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Action to evaluate an XPath on document.
 *
 */
public abstract class Condition extends ActorComputer {

	protected String xpath;
	protected String condition;
	protected boolean neg;
	protected String metas;
	protected boolean lastVersion;

	@Override
	public final Object clone() throws CloneNotSupportedException {
		Condition copy = null;
		try {
			copy = (Condition)create(getBaseClassName());
			copy.xpath = this.xpath;
			copy.condition = this.condition;
			copy.neg = this.neg;
			copy.metas = this.metas;
			copy.lastVersion = this.lastVersion;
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
		return I18n.AToms.tr("Condition");
	}

	@Override
	protected String getBaseClassName() {
		return "be.belvino.workflow.actor.computer.Condition";
	}

	@Override
	protected void loadConfig(Element e) {
		// Reset first so a config without an xpath element clears values left from an earlier
		// load; lastVersion is read only from that element.
		xpath = null;
		lastVersion = false;
		final Element xpathElt = e.getChild("xpath");
		if (xpathElt != null) {
			xpath = xpathElt.getTextTrim();
			// Empty strings are normalised to null here and below, which matches saveConfig
			// skipping null and empty values.
			if (xpath != null && xpath.length() == 0) {
				xpath = null;
			}
			lastVersion = "last".equals(xpathElt.getAttributeValue("version"));
		}
		condition = e.getChildTextTrim("condition");
		if (condition != null && condition.length() == 0) {
			condition = null;
		}
		neg = "true".equals(e.getAttributeValue("neg"));
		metas = e.getChildTextTrim("metas");
		if (metas != null && metas.length() == 0) {
			metas = null;
		}
	}

	@Override
	protected void saveConfig(Element e) {
		if (xpath != null && xpath.length() > 0) {
			final Element xpathElt = new Element("xpath").setText(xpath);
			if (lastVersion) {
				xpathElt.setAttribute("version", "last");
			}
			e.addContent(xpathElt);
		}
		if (condition != null && condition.length() > 0) {
			e.addContent(new Element("condition").setText(condition));
		}
		// neg is always written, so a reload always finds it; a missing attribute reads as false.
		e.setAttribute("neg", String.valueOf(neg));
		if (metas != null && metas.length() > 0) {
			// metas is marked xml:space=preserve to keep its whitespace in the saved XML, although
			// loadConfig reads it trimmed.
			e.addContent(new Element("metas").setAttribute("space", "preserve", Namespace.XML_NAMESPACE).setText(metas));
		}
	}
}
