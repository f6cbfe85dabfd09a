package be.belvino.workflow.actor;

import org.jdom.Element;

/**
 * An actor whose action on a document is performed by a user.
 */
public abstract class ActorHuman extends Actor {

	/**
	 * Stored as an attribute of the config element. When it is null, the attribute is removed on
	 * save.
	 */
	private String saveUser;

	@Override
	public final boolean isAutomatic() {
		return false;
	}

	/**
	 * Get the application user to simulate.
	 * 
	 * @return the application user to simulate.
	 */
	public String getSaveUser() {
		return saveUser;
	}

	/**
	 * Set the application user to simulate.
	 * 
	 * @param saveUser the application user to simulate.
	 */
	public void setSaveUser(String saveUser) {
		this.saveUser = saveUser;
	}

	@Override
	public final void load(final Element e) {
		// Read from the element given to load, which Actor.load passes as the config child, the
		// same place save writes it.
		saveUser = e.getAttributeValue("saveUser");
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
		// Applied after saveConfig, so it overrides or removes any saveUser attribute the subclass
		// wrote.
		if (saveUser != null) {
			config.setAttribute("saveUser", saveUser);
		} else {
			config.removeAttribute("saveUser");
		}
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
	 * Return the right flag to modify the document managed by this action.
	 * 
	 * @return the right flag to modify the document managed by this action.
	 */
	public abstract int getRight();

	/**
	 * Return true if you can edit the file and the xml at the same time
	 * (with Edit).
	 * 
	 * @return true if you can edit the file and the xml at the same time.
	 */
	public boolean mayMergeEdit() {
		return false;
	}

	/**
	 * Get the form to contribute the workflow, if any.
	 * 
	 * @return the form to contribute the workflow, if any.
	 */
	public String getForm() {
		return null;
	}

	/**
	 * Get the id of form to contribute the workflow, if any.
	 * 
	 * @return the id of form to contribute the workflow, if any, -1 otherwise.
	 */
	public int getFormId() {
		// -1 means there is no form.
		return -1;
	}
}
