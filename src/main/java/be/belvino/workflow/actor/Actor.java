package be.belvino.workflow.actor;

import java.util.Locale;

import org.jdom.Element;

/**
 * An element that can perform action.
 */
public abstract class Actor implements Cloneable {

	/**
	 * Set only by create(ClassLoader, Class, boolean); create(String) reuses it to build the same
	 * side's variant.
	 */
	private boolean server;

	/**
	 * To prevent instantiation from other package.
	 */
	Actor() {}

	@Override
	public abstract Object clone() throws CloneNotSupportedException;

	/**
	 * Return the priority of this actor.
	 */
	public int getPriority() {
		// Default priority is 0 unless a subclass overrides it.
		return 0;
	}

	/**
	 * Return true if this actor can perform by itself the related action.
	 *
	 * @return true if action can perform by itself.
	 */
	public abstract boolean isAutomatic();

	/**
	 * Return true if this actor can start the workflow.
	 * 
	 * @return true if this actor can start the workflow.
	 */
	public abstract boolean isStart();

	@Override
	public abstract String toString();

	/**
	 * Load the element only.
	 * 
	 * @param e the element with resources to load the actor.
	 */
	public abstract void load(Element e);

	/**
	 * Return the base class name, written as the <code>class</code> attribute on save.
	 * 
	 * @return the base class name.
	 */
	protected abstract String getBaseClassName();

	/**
	 * Save the element only.
	 * 
	 * @param e the element where to load informations to save the actor.
	 */
	public abstract void save(Element e);

	/**
	 * Edit the properties of the actor.
	 * 
	 * @param parentComponent the parent component.
	 * @param owner the connection/doc menu item which have asked us to edit.
	 * 
	 * @exception Exception it something fail.
	 */
	public void edit(final Object parentComponent, Object owner) throws Exception {}

	/**
	 * Return true if the user must confirm to perform the action.
	 * 
	 * @return true if the user must confirm to perform the action.
	 */
	public boolean shouldConfirm() {
		return false;
	}

	/**
	 * Return the message for confirm box before performing the action.
	 * This method return null if {@link #shouldConfirm()} return false.
	 * 
	 * @param locale the local for which to get the translation.
	 * 
	 * @return the message
	 */
	public String getConfirmMessage(final Locale locale) {
		return null;
	}

	/**
	 * Load an actor from an element.
	 * The actor is created as its server or client variant depending on the
	 * <code>server</code> flag.
	 * 
	 * @param loader the class loader to use, can be <code>null</code> to use default class loader.
	 * @param e the element to load from.
	 * @param server <code>true</code> if you are on server side
	 * 
	 * @return the actor or <code>null</code> if it can't be loaded
	 * 
	 * @throws Exception
	 */
	public static Actor load(ClassLoader loader, final Element e, final boolean server) throws Exception {
		final String className = e.getAttributeValue("class");
		// A missing class attribute is thrown from outside the try block, unlike an unknown class
		// name, which returns null.
		if (className == null) {
			throw new ClassNotFoundException("Error on element " + e.getName() + " : for id=" + e.getAttributeValue("id"));
		}
		if (loader == null) {
			loader = Actor.class.getClassLoader();
		}
		try {
			final Class<? extends Actor> c = Class.forName(className, true, loader).asSubclass(Actor.class);
			final Actor actor = create(loader, c, server);
			// The config child is optional; without it the actor keeps its constructor defaults.
			final Element config = e.getChild("config");
			if (config != null) {
				actor.load(config);
			}
			return actor;
		} catch (ClassNotFoundException ex) {
			System.err.println(ex);
			return null;
		}
	}

	/** Create an actor depending on the server flag. */
	public static Actor create(final ClassLoader loader, final Class<? extends Actor> c, final boolean server) throws Exception {
		// Maps a base class to its side variant by inserting a package segment. For example,
		// a.b.CallURL with server false becomes a.b.client.CallURL, since end keeps the leading
		// dot. c must be in a package, because lastIndexOf returns -1 otherwise and substring
		// fails.
		final String cname = c.getName();
		final int pos = cname.lastIndexOf('.');
		final String pack = cname.substring(0, pos);
		final String end = cname.substring(pos);
		final Class<?> actC = Class.forName(pack + (server ? ".server" : ".client") + end, true, loader);
		// The variant must extend Actor and have an accessible no-argument constructor.
		final Actor actor = actC.asSubclass(Actor.class).newInstance();
		actor.server = server;
		return actor;
	}

	/** Create an actor on the same side as this one, depending on class name. */
	protected final Actor create(final String className) throws Exception {
		// Uses this class's loader and this actor's server flag, so clones stay on the same side.
		final ClassLoader loader = getClass().getClassLoader();
		final Class<? extends Actor> c = Class.forName(className, true, loader).asSubclass(Actor.class);
		return create(loader, c, server);
	}
}
