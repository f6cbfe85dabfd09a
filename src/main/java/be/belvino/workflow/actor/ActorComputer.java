package be.belvino.workflow.actor;

import org.jdom.Element;

/**
 * An code that can run automatically to perform an action on a document.
 */
public abstract class ActorComputer extends Actor {

	/**
	 * Final, so every computer actor is automatic.
	 */
	@Override
	public final boolean isAutomatic() {
		return true;
	}

	@Override
	public final void load(final Element e) {
		loadConfig(e);
	}

	/**
	 * Load the element's config only.
	 * 
	 * @param e the element with config to load the action.
	 */
	protected abstract void loadConfig(Element e);

	@Override
	public final void save(final Element e) {
		e.setAttribute("class", getBaseClassName());
		final Element config = new Element("config");
		saveConfig(config);
		e.addContent(config);
	}

	/**
	 * Save the element's config only.
	 * The element passed in argument is the config element, unlike to {@link #save(Element)}.
	 * 
	 * @param e the element where to load informations to save the action.
	 */
	protected abstract void saveConfig(Element e);

	/**
	 * Perform the action on the server side.
	 * 
	 * @param data the workflow or action place containing the document.
	 * @param idd the idd of document to handle
	 * @param login the login of the user who create/move/update the document
	 * @param rightsgroup the rights group to save the document
	 * 
	 * @return <code>false</code> if actions must stop after this actor (user task)
	 * 
	 * @exception UnsupportedOperationException if it is an action place not implementing this method.
	 */
	public boolean executeOnServer(final Object data, final int idd, final String login, final String rightsgroup) throws Exception {
		// Actors run on the server must override this; the default always throws.
		throw new UnsupportedOperationException("executeOnServer not implemented for class " + getClass().getName());
	}
}
