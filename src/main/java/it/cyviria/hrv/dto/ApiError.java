package it.cyviria.hrv.dto;

/**
 * Errore restituito dalla web api, anche come body JSON di una risposta fallita.
 */
public class ApiError {

	private String code;
	private String message;
	private int status;

	/**
	 * Package-private no-arg constructor used when reading JSON; JsonUtils then fills the fields
	 * directly.
	 */
	ApiError() {
	}

	public ApiError(String code, String message, int status) {
		this.code = code;
		this.message = message;
		this.status = status;
	}

	/**
	 * Only the message is set: code stays null and status stays 0.
	 */
	public ApiError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
