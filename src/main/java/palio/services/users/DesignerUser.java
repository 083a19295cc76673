package palio.services.users;

import torn.omea.net.User;

/**
 * A user of the designer (a row of DS_USERS) logged into one instance, with the system ids of his
 * designer roles (DS_ROLES).
 */
public class DesignerUser implements User {
	private static final long serialVersionUID = 1L;

	private final Long id;
	private final String login;
	private final String instance;
	private final String name;
	private final String[] roles;

	public DesignerUser(Long id, String login, String instance, String name, String[] roles) {
		this.id = id;
		this.login = login;
		this.instance = instance;
		this.name = name;
		this.roles = roles;
	}

	/**
	 * DS_USERS.ID.
	 */
	public Long getId() {
		return id;
	}

	public String getLogin() {
		return login;
	}

	/**
	 * Name of the instance the user is logged into.
	 */
	public String getInstance() {
		return instance;
	}

	/**
	 * First and last name.
	 */
	public String getName() {
		return name;
	}

	public String[] getRoles() {
		return roles.clone();
	}

	public String toString() {
		return login + "@" + instance;
	}
}
