/*
 * Start action configured to read mails and create documents from them, using mail credentials and
 * a subject, target categories, a root element name, mail properties and two flags. The
 * constructor sets defaults, including a pop3 store, deleteAfter on, tidy off and the root name
 * mail. loadConfig replaces every setting from the config element, and saveConfig writes them back
 * in the same layout.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.workflow.actor.ActorComputer;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom.Element;

/**
 * Action to create a document from a mail box.
 *
 */
public class CreateFromMail extends ActorComputer {

	protected String mailuser;

	protected String mailpassword;

	protected String mailsubject;

	protected String idc;

	protected String idcmm;

	protected String rootname;

	protected Properties mailprops;

	protected boolean deleteafter;

	protected boolean tidy;

	public CreateFromMail() {
		super();
		mailprops = new Properties();
		mailprops.setProperty("mail.store.protocol", "pop3");
		mailprops.setProperty("mail.host", "127.0.0.1");
		deleteafter = true;
		tidy = false;
		rootname = "mail";
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		try {
			final CreateFromMail c = (CreateFromMail) create(getBaseClassName());
			c.mailuser = mailuser;
			c.mailpassword = mailpassword;
			c.mailsubject = mailsubject;
			c.idc = idc;
			c.idcmm = idcmm;
			c.rootname = rootname;
			// The Properties are cloned so the copy's settings can change without touching this
			// actor; the other fields are strings or primitives.
			c.mailprops = (Properties) mailprops.clone();
			c.deleteafter = deleteafter;
			c.tidy = tidy;
			return c;
		} catch (Exception e) {
			throw new CloneNotSupportedException(e.getMessage());
		}
	}

	@Override
	public boolean isStart() {
		return true;
	}

	@Override
	protected void loadConfig(Element e) {
		// Each text goes through getStringOrNull, and only rootname falls back to mail when that
		// gives null.
		mailuser = StringHelper.getStringOrNull(JDomHelper.getChildText(e, "user"));
		mailpassword = StringHelper.getStringOrNull(JDomHelper.getChildText(e, "password"));
		mailsubject = StringHelper.getStringOrNull(JDomHelper.getChildText(e, "subject"));
		idc = StringHelper.getStringOrNull(JDomHelper.getChildText(e, "category"));
		idcmm = StringHelper.getStringOrNull(JDomHelper.getChildText(e, "category_media"));
		rootname = StringHelper.getStringOrNull(JDomHelper.getChildText(e, "rootName"));
		if (rootname == null) {
			rootname = "mail";
		}
		// Flags are stored by the presence of an empty element, so a config without deleteAfter
		// turns off the constructor's default of true.
		deleteafter = e.getChild("deleteAfter") != null;
		tidy = e.getChild("tidy") != null;
		// Clearing drops the constructor defaults, so after a load only the entry elements under
		// properties remain, and with no properties element the set is empty.
		mailprops.clear();
		final Element propsel = e.getChild("properties");
		if (propsel != null) {
			final List<Element> eprops = propsel.getChildren("entry");
			for (final Element prop : eprops) {
				mailprops.setProperty(prop.getAttributeValue("key"), prop.getText());
			}
		}
	}

	@Override
	protected String getBaseClassName() {
		return "be.belvino.workflow.actor.computer.CreateFromMail";
	}


	@Override
	protected void saveConfig(final Element e) {
		if (mailuser != null) {
			e.addContent(new Element("user").setText(mailuser));
		}
		if (mailpassword != null) {
			e.addContent(new Element("password").setText(mailpassword));
		}
		if (mailsubject != null) {
			e.addContent(new Element("subject").setText(mailsubject));
		}
		if (idc != null) {
			e.addContent(new Element("category").setText(idc));
		}
		if (idcmm != null) {
			e.addContent(new Element("category_media").setText(idcmm));
		}
		// rootName is written unconditionally; both the constructor and loadConfig keep rootname
		// non-null.
		e.addContent(new Element("rootName").setText(rootname));
		if (deleteafter) {
			e.addContent(new Element("deleteAfter"));
		}
		if (tidy) {
			e.addContent(new Element("tidy"));
		}
		// properties
		final Element propsel = new Element("properties").setAttribute("version", "1.0");
		// Each property becomes an entry element with a key attribute and text value, the shape
		// loadConfig reads; loadConfig does not read the version attribute back.
		for (final Map.Entry<Object, Object> prop : mailprops.entrySet()) {
			propsel.addContent(new Element("entry").setAttribute("key", (String)prop.getKey()).setText((String)prop.getValue()));
		}
		e.addContent(propsel);
	}

	@Override
	public String toString() {
		return I18n.AToms.tr("Création de fiche depuis un mail");
	}
}
