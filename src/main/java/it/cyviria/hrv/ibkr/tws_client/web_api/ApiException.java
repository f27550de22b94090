package it.cyviria.hrv.ibkr.tws_client.web_api;

import it.cyviria.hrv.dto.ApiError;

/**
 * Errore della web api: il messaggio e' quello dell'ApiError.
 */
public class ApiException extends RuntimeException {

	private final ApiError apiError;

	public ApiException(ApiError apiError) {
		// A null ApiError gives a null message instead of a NullPointerException.
		super(apiError == null ? null : apiError.getMessage());
		this.apiError = apiError;
	}

	public ApiError getApiError() {
		return apiError;
	}
}
