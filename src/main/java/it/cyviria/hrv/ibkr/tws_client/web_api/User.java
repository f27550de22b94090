package it.cyviria.hrv.ibkr.tws_client.web_api;

/**
 * Credenziali dell'utente, inviate come body JSON del login.
 */
public class User {

	/**
	 * Serialized from its fields, so the JSON names are exactly userId and password.
	 */
	private String userId;
	private String password;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
