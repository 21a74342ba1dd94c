/*
 * Plain mutable holder for one server's settings: Activator.convert builds it from the stored
 * preference, and setServersPreference and getActiveServerData read it back through the getters.
 */
package de.dordavan.editor;

/**
 * One entry of the servers preference: whether it is the active server, its description, URL, login and
 * password.
 */
public class ServerWrapper {
	private boolean active;
	private String description;
	private String url;
	private String login;
	private String password;

	/**
	 * Values are kept as given and not checked; setServersPreference calls replace on each string,
	 * so none should be null when the list is saved.
	 */
	public ServerWrapper(boolean active, String description, String url, String login, String password) {
		this.active = active;
		this.description = description;
		this.url = url;
		this.login = login;
		this.password = password;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
