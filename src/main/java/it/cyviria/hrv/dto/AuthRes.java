package it.cyviria.hrv.dto;

import java.util.Date;

/**
 * Risposta del login: il token del client e la sua scadenza.
 */
public class AuthRes {

	private String clientToken;
	private Date expDateTime;

	/**
	 * Empty constructor used when reading JSON; the fields are filled directly, since there are no
	 * setters.
	 */
	AuthRes() {
	}

	public AuthRes(String clientToken, Date expDateTime) {
		this.clientToken = clientToken;
		this.expDateTime = expDateTime;
	}

	public String getClientToken() {
		return clientToken;
	}

	public Date getExpDateTime() {
		return expDateTime;
	}
}
