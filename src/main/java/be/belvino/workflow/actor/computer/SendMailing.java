/*
 * Configures a workflow step for a mailing: the mailing itself, by alias or numeric id, explicit
 * recipients, users or groups, and XPath expressions. loadConfig resets every field from a JDOM
 * config element, and saveConfig writes back only the parts that are set. clone copies the fields
 * into a fresh instance obtained through create with the base class name. On load, recipients and
 * users become arrays sorted by email or id, with duplicates dropped.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.util.StringHelper;
import be.belvino.workflow.actor.ActorComputer;

import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.filter.Filter;

public abstract class SendMailing
extends ActorComputer
{
	/**
	 * Stays -1 when no numeric id is configured or when aliasMailing is set, since the alias takes
	 * precedence; saveConfig writes it only when it is 0 or more.
	 */
	protected int iddMailing = -1;

	protected String aliasMailing;

	/**
	 * Sorted by email with one entry per email, as built in loadConfig through a TreeSet; null
	 * when the config has no recipients element.
	 */
	protected Recipient[] recipients;

	protected User[] users;

	protected Locale usersLocale;

	protected String recipientsXpath;

	protected String emailXpath;

	protected String firstNameXpath;

	protected String lastNameXpath;

	protected String langXpath;

	@Override
    public Object clone()
	throws CloneNotSupportedException
	{
		try
		{
			// The copy starts from a new instance from create rather than Object.clone, so every
			// field below must be copied by hand; a field left out here is lost on clone.
			SendMailing ret = (SendMailing) create(getBaseClassName());

			ret.iddMailing = iddMailing;
			ret.aliasMailing = aliasMailing;
			if(recipients != null)
			{
				ret.recipients = new Recipient[recipients.length];
				for(int i = 0; i < recipients.length; i++)
				{
					ret.recipients[i] = recipients[i].clone();
				}
			}
			if(users != null)
			{
				// The locale is copied only inside this branch, so cloning an instance without
				// users leaves the copy's usersLocale at whatever the new instance starts with.
				ret.usersLocale = usersLocale;
				ret.users = new User[users.length];
				for (int i = 0; i < users.length; i++)
				{
					ret.users[i] = users[i].clone();
				}
			}

			ret.recipientsXpath = recipientsXpath;
			ret.emailXpath = emailXpath;
			ret.firstNameXpath = firstNameXpath;
			ret.lastNameXpath = lastNameXpath;
			ret.langXpath = langXpath;
			
			return ret;
		}
		catch (Exception e)
		{
			CloneNotSupportedException e2 = new CloneNotSupportedException(e.toString());
			e2.initCause(e);
			throw e2;
		}
	}

	@Override
    public boolean isStart()
	{
		return false;
	}

	@Override
    public String toString()
	{
		return I18n.AToms.tr("Envoyer un mailing");
	}

	@Override
    protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.computer.SendMailing";
	}

	@Override
    protected void loadConfig(Element config)
	{
		// Reset first so that an alias leaves iddMailing at -1 instead of a value kept from an
		// earlier load.
		iddMailing = -1;
		aliasMailing = StringHelper.getStringOrNull(config.getChildText("aliasMailing"));
		if(aliasMailing == null)
		{
			iddMailing = StringHelper.parseInt(config.getChildText("iddMailing"), -1);
		}

		Element recipientsE = config.getChild("recipients");
		if(recipientsE == null)
		{
			recipients = null;
		}
		else
		{
			// TreeSet orders by Recipient.compareTo, that is by email, and ignores a later entry
			// whose email is already present: with two recipient elements for "a@x" only the first
			// one's names and lang are kept. The comparison is case-sensitive, so "A@x" and "a@x"
			// both stay.
			TreeSet<Recipient> list = new TreeSet<Recipient>();
			@SuppressWarnings("unchecked")
			List<Element> l = recipientsE.getChildren("recipient");
			for(Element e : l)
			{
				String email = e.getAttributeValue("email");
				// An element without an email attribute is skipped, since the Recipient
				// constructor rejects a null email.
				if(email == null)
				{
					continue;
				}
				Recipient recipient = new Recipient(email);
				recipient.setFirstName(e.getAttributeValue("firstName"));
				recipient.setLastName(e.getAttributeValue("lastName"));
				recipient.setLang(e.getAttributeValue("lang"));
				recipient.setTranslate("true".equals(e.getAttributeValue("translate")));

				list.add(recipient);
			}
			recipients = list.toArray(new Recipient[list.size()]);
		}

		Element usersE = config.getChild("users");
		// Without a users element only users is cleared; usersLocale keeps its previous value.
		if(usersE == null)
		{
			users = null;
		}
		else
		{
			String lang = usersE.getAttributeValue("lang", Namespace.XML_NAMESPACE);
			if(lang == null)
			{
				usersLocale = null;
			}
			else
			{
				usersLocale = StringHelper.parseLocale(lang);
			}

			TreeSet<User> list = new TreeSet<User>();
			@SuppressWarnings("unchecked")
			List<Element> l = usersE.getContent(USER_GROUP);
			for(Element e : l)
			{
				// Users compare by id alone, so a user and a group that share an id collapse into
				// whichever comes first in the document.
				list.add(new User(e.getTextTrim(), "group".equals(e.getName())));
			}
			users = list.toArray(new User[list.size()]);
		}

		// Without an xpaths element every XPath field is cleared, so nothing from an earlier load
		// survives.
		Element e2 = config.getChild("xpaths");
		if(e2 != null)
		{
			recipientsXpath = e2.getAttributeValue("recipients");
			emailXpath = e2.getAttributeValue("email");
			firstNameXpath = e2.getAttributeValue("firstName");
			lastNameXpath = e2.getAttributeValue("lastName");
			langXpath = e2.getAttributeValue("lang");
		}
		else
		{
			recipientsXpath = null;
			emailXpath = null;
			firstNameXpath = null;
			lastNameXpath = null;
			langXpath = null;
		}
	}
	
	protected void saveConfig(Element el)
	{
		if(aliasMailing != null)
		{
			el.addContent(new Element("aliasMailing").setText(aliasMailing));
		}
		else if(iddMailing >= 0)
		{
			el.addContent(new Element("iddMailing").setText(String.valueOf(iddMailing)));
		}

		// An empty array is not written, so after a save and reload it comes back as null rather
		// than empty.
		if(recipients != null && recipients.length > 0)
		{
			Element recipientsE = new Element("recipients");
			for(int i = 0; i < recipients.length; i++)
			{
				Element recipient = new Element("recipient");
				recipient.setAttribute("email", recipients[i].email);
				if(recipients[i].firstName != null)
				{
					recipient.setAttribute("firstName", recipients[i].firstName);
				}
				if(recipients[i].lastName != null)
				{
					recipient.setAttribute("lastName", recipients[i].lastName);
				}
				if(recipients[i].lang != null)
				{
					recipient.setAttribute("lang", recipients[i].lang);
				}
				if(recipients[i].translate)
				{
					recipient.setAttribute("translate", "true");
				}

				recipientsE.addContent(recipient);
			}
			el.addContent(recipientsE);
		}

		if(users != null && users.length > 0)
		{
			Element usersE = new Element("users");
			if(usersLocale != null)
			{
				usersE.setAttribute("lang", StringHelper.localeToString(usersLocale), Namespace.XML_NAMESPACE);
			}
			for(int i = 0; i < users.length; i++)
			{
				Element user = new Element(users[i].group ? "group" : "user");
				user.setText(users[i].id);
				usersE.addContent(user);
			}
			el.addContent(usersE);
		}

		// The xpaths element is written only when recipientsXpath is set; without it the other
		// four expressions are dropped, and a reload then clears them.
		if(recipientsXpath != null)
		{
			Element e = new Element("xpaths");
			e.setAttribute("recipients", recipientsXpath);
			if(emailXpath != null)
			{
				e.setAttribute("email", emailXpath);
			}
			if(firstNameXpath != null)
			{
				e.setAttribute("firstName", firstNameXpath);
			}
			if(lastNameXpath != null)
			{
				e.setAttribute("lastName", lastNameXpath);
			}
			if(langXpath != null)
			{
				e.setAttribute("lang", langXpath);
			}
			el.addContent(e);
		}
	}

	/**
	 * Holds one explicit address; ordering and equality rest on the email alone, so names, lang
	 * and translate play no part in deduplication.
	 */
	public static class Recipient implements Cloneable, Comparable<Recipient>
	{
		private String email;

		private String firstName;

		private String lastName;

		private String lang;

		private boolean translate;

		public Recipient(String email)
		{
			if(email == null)
			{
				throw new NullPointerException("email cannot be null");
			}
			this.email = email;
		}

		@Override
        protected Recipient clone()
		throws CloneNotSupportedException
		{
			return (Recipient) super.clone();
		}

		@Override
        public boolean equals(Object obj)
		{
			if(!(obj instanceof Recipient))
			{
				return false;
			}
			return email.equals(((Recipient) obj).email);
		}

		public int compareTo(Recipient other)
		{
			return this.email.compareTo(other.email);
		}

		public String getEmail()
		{
			return email;
		}

		public void setEmail(String email)
		{
			if(email == null)
			{
				throw new NullPointerException("email cannot be null");
			}
			this.email = email;
		}

		public String getFirstName()
		{
			return firstName;
		}

		public void setFirstName(String firstName)
		{
			this.firstName = firstName;
		}

		public String getLastName()
		{
			return lastName;
		}

		public void setLastName(String lastName)
		{
			this.lastName = lastName;
		}

		public String getLang()
		{
			return lang;
		}

		public void setLang(String lang)
		{
			this.lang = lang;
		}

		public boolean isTranslate()
		{
			return translate;
		}

		public void setTranslate(boolean translate)
		{
			this.translate = translate;
		}
	}

	/**
	 * Immutable reference to a user or group id; group decides which element name saveConfig
	 * writes.
	 */
	public static class User implements Cloneable, Comparable<User>
	{
		private final String id;

		private final boolean group;

		public User(String id, boolean group)
		{
			if(id == null)
			{
				throw new NullPointerException("id cannot be null");
			}
			this.id = id;
			this.group = group;
		}

		@Override
        protected User clone()
		throws CloneNotSupportedException
		{
			return (User) super.clone();
		}

		public int compareTo(User other)
		{
			return this.id.compareTo(other.id);
		}

		public String getId()
		{
			return id;
		}

		public boolean isGroup()
		{
			return group;
		}
	}

	/**
	 * Filter for getContent that accepts only Element children named user or group, skipping text,
	 * comments and other elements.
	 */
	private static Filter USER_GROUP = new Filter()
	{
        public boolean matches(Object obj)
		{
        	if(!(obj instanceof Element))
        	{
        		return false;
        	}
        	String name = ((Element) obj).getName();        	
        	return "user".equals(name) || "group".equals(name);
		}
	};
}
